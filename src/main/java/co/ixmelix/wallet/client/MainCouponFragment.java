/*
 * Lists the wallet's coupons in a RecyclerView, or shows an empty view, and re-renders whenever
 * the Wallet singleton notifies the registered DataSetObserver. The observer is registered in
 * onViewCreated and unregistered in onDestroyView, so it never runs against a destroyed view.
 * CouponAdapter wraps the coupon list, and its ViewHolder reports clicks by adapter position,
 * which the adapter turns into a Coupon for the fragment's listener. Tapping a coupon opens
 * PayActivity with the coupon as an extra; the buy button opens BuyCouponActivity. Both are
 * started through the host activity with a scale-up animation on Jelly Bean and later.
 */
package co.ixmelix.wallet.client;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.ixmelix.wallet.client.model.Coupon;
import co.ixmelix.wallet.client.model.Wallet;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment listing the user's coupons.
 */
public class MainCouponFragment extends Fragment {
    /**
     * Both codes are used through ActivityCompat.startActivityForResult on the host activity, so
     * results arrive at the activity's onActivityResult, not this fragment's.
     */
    static final int PAY_REQUEST = 2;  // The request code
    static final int BUY_COUPON_REQUEST = 3;  // The request code

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Stays false until the Wallet first notifies a change. Until then an empty list means "not
     * loaded yet", so onViewCreated keeps both views hidden instead of showing the empty message.
     * It is an instance field, so it carries over when only the view is recreated.
     */
    private boolean mSynced;

    /**
     * Builds a new adapter on each change instead of updating the old one. The empty view uses
     * INVISIBLE, keeping its layout space, while the list uses GONE, and the adapter is cleared
     * when there are no coupons.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            List<Coupon> coupons = Wallet.getInstance().getCoupons();
            if (coupons.size() > 0) {
                mRecyclerView.setAdapter(new CouponAdapter(getActivity(), coupons, mOnCouponClickListener));
                mEmptyView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mRecyclerView.setAdapter(null);
            }
            mSynced = true;
        }
    };

    private final CouponAdapter.OnCouponClickListener mOnCouponClickListener = new CouponAdapter.OnCouponClickListener() {
        @Override
        public void onCouponClick(View view, int position, Coupon coupon) {
            // Starts the scale-up animation from the row's text1 child when the row has one, and
            // from the whole row otherwise.
            View innerView = view.findViewById(android.R.id.text1);
            if (innerView != null) {
                view = innerView;
            }
            Intent intent = new Intent(getActivity(), PayActivity.class);
            intent.putExtra(PayActivity.COUPON_ARG, coupon);
            Bundle opts = null;
            // Animation options are built only on Jelly Bean or later; older devices get null
            // options and a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                opts = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
            }
            ActivityCompat.startActivityForResult(getActivity(), intent, PAY_REQUEST, opts);
        }
    };

    public MainCouponFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        // Promises that content changes never resize the RecyclerView itself, so it can skip
        // re-measuring on item changes.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(inflater.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mEmptyView = rootView.findViewById(android.R.id.empty);
        // Both views start hidden until onViewCreated or the observer knows whether coupons exist.
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Coupon> coupons = Wallet.getInstance().getCoupons();
        // Requires getCoupons to return a non-null list here, because size() is called directly on
        // it.
        if (coupons.size() > 0) {
            mRecyclerView.setAdapter(new CouponAdapter(getActivity(), coupons, mOnCouponClickListener));
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
        } else if (mSynced) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        // Registered after the first render, so later Wallet changes re-render through
        // mDataSetObserver.
        Wallet.getInstance().registerDataSetObserver(mDataSetObserver);
        Button buyCouponButton = (Button)view.findViewById(R.id.buyCouponButton);
        buyCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BuyCouponActivity.class);
                Bundle opts = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    opts = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
                }
                ActivityCompat.startActivityForResult(getActivity(), intent, BUY_COUPON_REQUEST, opts);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so the observer cannot touch the views being torn down.
        Wallet.getInstance().unregisterDataSetObserver(mDataSetObserver);
        super.onDestroyView();
    }

    /**
     * Keeps a reference to the caller's list and reads it directly for each bind and click.
     */
    public static final class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {

        private final List<Coupon> mCoupons;
        private final ViewHolder.OnItemClickListener mOnItemClickListener;
        private final DateTimeFormatter mDateTimeFormatter;
        private final DateTimeFormatter mDateFormatter;
        private final String mPurchasedLabelString;
        private final String mExpiresLabelString;

        public interface OnCouponClickListener {
            void onCouponClick(View view, int position, Coupon coupon);
        }

        public CouponAdapter(Context context, List<Coupon> coupons, final OnCouponClickListener onCouponClickListener) {
            mCoupons = coupons;
            // Turns the ViewHolder's position-only click into a coupon click by looking the
            // position up in the same list the adapter binds from.
            mOnItemClickListener = new ViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Coupon coupon = mCoupons.get(position);
                    onCouponClickListener.onCouponClick(view, position, coupon);
                }
            };
            // Medium date styles follow the device locale. The labels get a trailing space so, for
            // example, "Purchased " is directly followed by the formatted time.
            mDateTimeFormatter = DateTimeFormat.mediumDateTime();
            mDateFormatter = DateTimeFormat.mediumDate();
            mPurchasedLabelString = context.getString(R.string.label_purchased) + " ";
            mExpiresLabelString = context.getString(R.string.label_expires) + " ";
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon, parent, false);
            return new ViewHolder(v, mOnItemClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Coupon coupon = mCoupons.get(position);
            // Currency code, a space, then the amount with two decimals in the default locale, for
            // example "HKD 100.00".
            holder.mText1.setText(String.format("%s %.2f", coupon.ccy, coupon.amt));
            if (coupon.purchaseTime != null) {
                holder.mText2.setText(mPurchasedLabelString + mDateTimeFormatter.print(coupon.purchaseTime));
            } else {
                // Clearing the text matters because views are recycled; otherwise a row could keep
                // a previous coupon's purchase time.
                holder.mText2.setText(null);
            }
            if (coupon.expireDate != null) {
                holder.mText3.setText(mExpiresLabelString + mDateFormatter.print(coupon.expireDate));
                LocalDate now = new LocalDate();
                // isAfter is false for today itself, so a coupon whose expiry date is today
                // already shows in red.
                if (coupon.expireDate.isAfter(now)) {
                    holder.mText3.setTextColor(Color.BLACK);
                } else {
                    holder.mText3.setTextColor(Color.RED);
                }
            } else {
                holder.mText3.setText(null);
            }
        }

        @Override
        public int getItemCount() {
            return mCoupons.size();
        }

        /**
         * Registers itself as the row's click listener in its constructor, so every created row
         * forwards taps.
         */
        public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public interface OnItemClickListener {
                void onItemClick(View view, int position);
            }

            private final TextView mText1;
            private final TextView mText2;
            private final TextView mText3;
            private final OnItemClickListener mOnItemClickListener;

            public ViewHolder(View itemView, OnItemClickListener onItemClickListener) {
                super(itemView);
                mText1 = (TextView)itemView.findViewById(android.R.id.text1);
                mText2 = (TextView)itemView.findViewById(android.R.id.text2);
                mText3 = (TextView)itemView.findViewById(R.id.text3);
                mOnItemClickListener = onItemClickListener;
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the row's current position in the adapter, so it stays
                // correct after items move.
                mOnItemClickListener.onItemClick(view, getAdapterPosition());
            }

        }
    }

}
