/*
 * Process-wide holder of the current coupon list. setCoupons swaps the list and calls
 * notifyChanged on a DataSetObservable, which calls onChanged on every registered DataSetObserver.
 * Observers keep receiving calls until they are unregistered.
 */
package co.ixmelix.wallet.client.model;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupons of the logged-in user. Observers are told on every change.
 */
public class Wallet {
    private static final Wallet ourInstance = new Wallet();

    public static Wallet getInstance() {
        return ourInstance;
    }

    private final DataSetObservable mObservable = new DataSetObservable();
    private List<Coupon> mCoupons = new ArrayList<>();

    private Wallet() {
    }

    /**
     * Never null; empty when no coupons are known.
     */
    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    /**
     * Replaces the coupons; null clears them.
     */
    public void setCoupons(List<Coupon> coupons) {
        // The caller's list is kept as it is, not copied. A notification is sent on every call,
        // even when the same list is passed again.
        mCoupons = coupons != null ? coupons : new ArrayList<Coupon>();
        mObservable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
