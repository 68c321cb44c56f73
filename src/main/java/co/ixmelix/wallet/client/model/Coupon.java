/*
 * A plain coupon record that can pass between activities as a Parcelable. writeToParcel writes the
 * two strings, then the amount, purchase time and expiry as Serializable values. The private
 * Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package co.ixmelix.wallet.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * A coupon in the user's wallet; passed to PayActivity as a parcel.
 */
public class Coupon implements Parcelable {
    public String hash;
    public String ccy;
    public BigDecimal amt;
    public DateTime purchaseTime;
    public LocalDate expireDate;

    public Coupon() {
    }

    /**
     * The reads must follow writeToParcel's order exactly; reordering either side mixes up fields
     * or fails the casts.
     */
    private Coupon(Parcel in) {
        hash = in.readString();
        ccy = in.readString();
        amt = (BigDecimal) in.readSerializable();
        purchaseTime = (DateTime) in.readSerializable();
        expireDate = (LocalDate) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hash);
        dest.writeString(ccy);
        dest.writeSerializable(amt);
        dest.writeSerializable(purchaseTime);
        dest.writeSerializable(expireDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
