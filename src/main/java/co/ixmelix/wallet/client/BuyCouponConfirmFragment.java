/*
 * Builds a two-button confirmation dialog whose message embeds the integer "amount" argument, and
 * forwards the Buy or Cancel press to the hosting activity through BuyCouponConfirmDialogListener.
 * The fragment passes itself, so the activity can tell which dialog answered. The host must
 * implement the listener, and arguments must be set before the dialog is shown.
 */
package co.ixmelix.wallet.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks to confirm buying a coupon of the amount in the "amount" argument; the answer goes to the
 * hosting activity.
 */
public class BuyCouponConfirmFragment extends DialogFragment {

    public interface BuyCouponConfirmDialogListener {
        void onConfirmDialogPositiveClick(DialogFragment dialog);

        void onConfirmDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast happens when the dialog is created: a host that doesn't implement the listener
        // fails here with ClassCastException, before any button exists.
        final BuyCouponConfirmDialogListener listener = (BuyCouponConfirmDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.confirm_buy_coupon, getArguments().getInt("amount")))
                .setPositiveButton(R.string.action_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmDialogPositiveClick(BuyCouponConfirmFragment.this);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmDialogNegativeClick(BuyCouponConfirmFragment.this);
                    }
                })
                .create();
    }
}
