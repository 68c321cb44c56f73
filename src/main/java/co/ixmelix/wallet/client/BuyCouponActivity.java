/*
 * Hosts the coupon purchase screen and listens to the confirm dialog: a positive click sends a
 * buyCoupon request for the amount in the dialog's arguments, while a negative click does nothing.
 */
package co.ixmelix.wallet.client;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BuyCouponActivity extends AppCompatActivity implements BuyCouponConfirmFragment.BuyCouponConfirmDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coupon);

    }

    @Override
    public void onConfirmDialogPositiveClick(DialogFragment dialog) {
        // The progress dialog is not cancelable, so the user cannot leave while the request runs;
        // it is dismissed in both callbacks.
        final ProgressDialog pd = ProgressDialog.show(dialog.getActivity(), null,
                getString(R.string.label_buying_coupon), true, false);
        final int amount = dialog.getArguments().getInt("amount");
        // Send buy coupon API request
        final APIClient client = APIClient.getInstance();
        client.getAPI().buyCoupon(new APIService.BuyCouponParams(client.getUsername(), client.getToken(), "USD", amount), new Callback<HashMap<String, String>>() {
            @Override
            public void success(HashMap<String, String> result, Response response) {
                Toast.makeText(BuyCouponActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
                pd.dismiss();
                // Closes the screen only on success; on failure it stays open so the user can pick
                // again.
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(BuyCouponActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        });
    }

    @Override
    public void onConfirmDialogNegativeClick(DialogFragment dialog) {
        // Do nothing
    }
}
