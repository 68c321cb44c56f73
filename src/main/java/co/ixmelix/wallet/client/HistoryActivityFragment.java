/*
 * Lists the user's past coupons, fetched with getCouponHistory each time the fragment resumes, so
 * returning to the screen reloads it. A progress bar shows until the reply arrives. The list is
 * then shown whether the call succeeded, the server reported an error or the request failed, and
 * errors appear as a toast. CouponHistoryAdapter turns each coupon into two lines: currency and
 * amount, then purchase, redemption and expiry dates, coloured red when the coupon expired unused.
 */
package co.ixmelix.wallet.client;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryActivityFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;

    public HistoryActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // The list stays hidden until the first reply; the two callbacks are the only places that
        // make it visible.
        mRecyclerView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final APIClient client = APIClient.getInstance();
        // Uses the credentials held by APIClient; the reply can arrive after the fragment has
        // detached, hence the activity checks in both callbacks.
        client.getAPI().getCouponHistory(client.getUsername(), client.getToken(), new Callback<APIService.GetCouponHistoryResponse>() {
            @Override
            public void success(APIService.GetCouponHistoryResponse getCouponHistoryResponse, Response response) {
                if (getActivity() == null) {
                    return;
                }
                // A null error means the coupons array holds the data; Arrays.asList wraps it
                // without copying, so the adapter reads the same array.
                if (getCouponHistoryResponse.error == null) {
                    mRecyclerView.setAdapter(new CouponHistoryAdapter(getActivity(), Arrays.asList(getCouponHistoryResponse.coupons)));
                } else {
                    Toast.makeText(getActivity(), getCouponHistoryResponse.error, Toast.LENGTH_SHORT).show();
                }
                // Shown on both branches so the screen never stays stuck on the progress bar.
                mRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                mRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

    }

    public static final class CouponHistoryAdapter extends RecyclerView.Adapter<CouponHistoryAdapter.ViewHolder> {

        private final List<APIService.GetCouponHistoryResponse.Coupon> mCoupons;
        /**
         * Joda medium styles follow the default locale; timestamps get date and time, while the
         * expiry, a LocalDate, gets only a date.
         */
        private final DateTimeFormatter mDateTimeFormatter;
        private final DateTimeFormatter mDateFormatter;

        // Localized labels
        private final String mLabelPurchasedString;
        private final String mLabelRedeemedString;
        private final String mLabelExpiresString;

        public CouponHistoryAdapter(Context context, List<APIService.GetCouponHistoryResponse.Coupon> coupons) {
            mCoupons = coupons;
            mDateTimeFormatter = DateTimeFormat.mediumDateTime();
            mDateFormatter = DateTimeFormat.mediumDate();

            // A space is appended once here so each label can be followed directly by its date.
            mLabelPurchasedString = context.getString(R.string.label_purchased) + " ";
            mLabelRedeemedString = context.getString(R.string.label_redeemed) + " ";
            mLabelExpiresString = context.getString(R.string.label_expires) + " ";
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            APIService.GetCouponHistoryResponse.Coupon coupon = mCoupons.get(position);
            // First line, e.g. ccy USD with amt 15 gives USD 15.00.
            holder.mText1.setText(String.format("%s %.2f",
                    coupon.fields.ccy,
                    coupon.fields.amt));

            // Each part is added only when its value is non-null; the redeemed and expiry parts
            // are each preceded by a newline.
            StringBuilder sb = new StringBuilder();
            if (coupon.fields.time != null) {
                sb.append(mLabelPurchasedString);
                sb.append(mDateTimeFormatter.print(coupon.fields.time));
            }
            if (coupon.fields.redeemTime != null) {
                sb.append("\n");
                sb.append(mLabelRedeemedString);
                sb.append(mDateTimeFormatter.print(coupon.fields.redeemTime));
            }
            if (coupon.fields.expireDate != null) {
                sb.append("\n");
                sb.append(mLabelExpiresString);
                sb.append(mDateFormatter.print(coupon.fields.expireDate));
            }
            holder.mText2.setText(sb.toString());

            // Red unused coupons past expiration
            if (coupon.fields.redeemTime == null && coupon.fields.expireDate != null
                    && coupon.fields.expireDate.isBefore(new LocalDate())) {
                holder.mText2.setTextColor(Color.RED);
            } else {
                holder.mText2.setTextColor(Color.BLACK);
            }
        }

        @Override
        public int getItemCount() {
            return mCoupons.size();
        }

        /**
         * Binds the two text views of the platform two-line list item layout.
         */
        public static final class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView mText1;
            private final TextView mText2;

            public ViewHolder(View itemView) {
                super(itemView);
                mText1 = (TextView) itemView.findViewById(android.R.id.text1);
                mText2 = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
