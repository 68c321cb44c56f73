/*
 * A Realm-persisted merchant row keyed by merchantId, holding the name, the addresses and raw
 * image bytes; MainMerchantFragment sorts on the key and decodes the bytes into a bitmap.
 */
package co.ixmelix.wallet.client.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A merchant stored on the phone; the id is its position in the server's list.
 */
public class Merchant extends RealmObject {
    /**
     * As the primary key, merchantId is unique among stored merchants, and the fragment's query
     * sorts by this field name.
     */
    @PrimaryKey
    private int merchantId;
    private String name;
    private String address;
    private String addressEng;
    private byte[] image;

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressEng(String addressEng) {
        this.addressEng = addressEng;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
