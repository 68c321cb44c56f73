/*
 * Shows a list of fixed USD coupon amounts with their price in the wallet currency, computed from
 * an exchange rate fetched from the server. The list, rate label and icon start hidden behind the
 * progress bar. Once getRate succeeds, a CouponAdapter is built with the rate and all three are
 * shown. A Buy click travels from the row's ViewHolder to this fragment, which opens
 * BuyCouponConfirmFragment with the chosen amount; the hosting activity then handles the
 * confirmation.
 */
package co.ixmelix.wallet.client;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A coupon purchase fragment containing a list of items and an exchange rate display.
 */
public class BuyCouponActivityFragment extends Fragment implements OnBuyButtonClickListener {

    private RecyclerView mRecyclerView;
    private TextView mRateLabel;
    private ProgressBar mProgressBar;
    private ImageView mIxmeLixIcon;
    /**
     * Null until getRate succeeds; no adapter exists before then, so no Buy click can arrive
     * earlier.
     */
    private BigDecimal mExchangeRate;

    public BuyCouponActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_buy_coupon, container, false);
        final Context context = inflater.getContext();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mRateLabel = (TextView) rootView.findViewById(R.id.rateLabel);
        mIxmeLixIcon = (ImageView) rootView.findViewById(R.id.ixmeLixIcon);

        // Hidden until the rate arrives, since every row's price depends on it.
        mRecyclerView.setVisibility(View.INVISIBLE);
        mRateLabel.setVisibility(View.INVISIBLE);
        mIxmeLixIcon.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final APIClient client = APIClient.getInstance();
        client.getAPI().getRate(new Callback<BigDecimal>() {
            @Override
            public void success(BigDecimal rate, Response response) {
                mExchangeRate = rate;
                // Formatted with two decimals in the default locale, e.g. 1.5 shows as 1.50.
                mRateLabel.setText(String.format("%.2f", mExchangeRate));
                mRecyclerView.setAdapter(new CouponAdapter(mExchangeRate, BuyCouponActivityFragment.this));
                mRateLabel.setVisibility(View.VISIBLE);
                mIxmeLixIcon.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // The request can finish after the fragment is detached; without an activity,
                // getString and Toast have no context, so the error is only logged.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.label_could_not_get_rate) + error, Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onBuyButtonClick(View view, int position) {
        // The adapter here is always a CouponAdapter because it is only set in the rate callback;
        // position indexes mFiatAmounts.
        int amount = ((CouponAdapter) mRecyclerView.getAdapter()).getItem(position);
        showConfirmDialog(amount);
    }

    private void showConfirmDialog(int amount) {
        final DialogFragment dialogFragment = new BuyCouponConfirmFragment();
        Bundle args = new Bundle();
        // The key must match the one BuyCouponActivity reads from the dialog's arguments.
        args.putInt("amount", amount);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "BuyCouponConfirm");
    }

    /**
     * Adapter over a fixed set of fiat amounts; it only converts and displays them, and forwards
     * Buy clicks to the listener given at construction.
     */
    public static class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {

        /**
         * The five USD amounts offered; getItemCount and getItem both index this array, so adding
         * an entry adds a row.
         */
        private static int[] mFiatAmounts = {5, 10, 15, 30, 50};
        private final BigDecimal mExchangeRate;
        private final OnBuyButtonClickListener mOnBuyButtonClickListener;

        public CouponAdapter(BigDecimal exchangeRate, OnBuyButtonClickListener onBuyButtonClickListener) {
            mExchangeRate = exchangeRate;
            mOnBuyButtonClickListener = onBuyButtonClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_buy_coupon_item, parent, false);
            return new ViewHolder(v, mOnBuyButtonClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int fiatAmount = mFiatAmounts[position];
            // Divides the fiat amount by the rate, keeping two decimals with half-even rounding;
            // e.g. 10 at rate 3 is 3.333… and becomes 3.33. A zero rate would throw
            // ArithmeticException.
            BigDecimal ixmeLixAmount = new BigDecimal(fiatAmount).divide(mExchangeRate, 2, BigDecimal.ROUND_HALF_EVEN);
            // TODO use string resources
            holder.mFiatCcyLabel.setText(String.format("USD %d", fiatAmount));
            holder.mIxmeLixLabel.setText(String.format("%.2f", ixmeLixAmount));
        }

        @Override
        public int getItemCount() {
            return mFiatAmounts.length;
        }

        public int getItem(int position) {
            return mFiatAmounts[position];
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView mFiatCcyLabel;
            private final TextView mIxmeLixLabel;
            private final OnBuyButtonClickListener mOnBuyButtonClickListener;

            public ViewHolder(View itemView, OnBuyButtonClickListener onBuyButtonClickListener) {
                super(itemView);
                mFiatCcyLabel = (TextView) itemView.findViewById(R.id.fiatCcyLabel);
                mIxmeLixLabel = (TextView) itemView.findViewById(R.id.ixmeLixLabel);
                final Button buyButton = (Button) itemView.findViewById(R.id.buyButton);
                buyButton.setOnClickListener(this);
                mOnBuyButtonClickListener = onBuyButtonClickListener;
            }

            @Override
            public void onClick(View view) {
                // Reports the row's current adapter position, so a click maps to the right amount
                // even after the holder is reused for another row.
                if (mOnBuyButtonClickListener != null) {
                    mOnBuyButtonClickListener.onBuyButtonClick(view, getAdapterPosition());
                }
            }
        }
    }

}
