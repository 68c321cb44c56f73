/*
 * Robolectric tests for buying a coupon end to end from the main screen. The buy helper drives the
 * main screen, the buy list, the confirmation dialog and the return to main. Each test then checks
 * the outcome against the harness's shop data. One account can afford the purchase, so its balance
 * drops and a new coupon appears; another is refused and keeps its balance.
 */
package co.ixmelix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyCouponTest extends WalletHarness {

    /** From the main screen: opens the buy screen, taps Buy on the given USD amount and confirms. */
    private static BuyCouponActivity buy(final ActivityController<MainActivity> main, int usd) throws Exception {
        final TextView balance = (TextView) main.get().findViewById(R.id.balanceLabel);
        // Waiting for a non-empty balance makes sure the main screen has loaded before the buy
        // button is pressed.
        await(() -> balance.getText().length() > 0);
        main.get().findViewById(R.id.buyCouponButton).performClick();
        final BuyCouponActivity buy = startNext(main.get(), BuyCouponActivity.class).get();
        // Main is paused here and resumed only after the buy screen finishes, following the real
        // lifecycle, so the main screen shows fresh data on resume.
        main.pause();
        final RecyclerView list = (RecyclerView) buy.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        assertEquals("0.50", ((TextView) buy.findViewById(R.id.rateLabel)).getText().toString());
        List<TextView> amounts = column(list, R.id.fiatCcyLabel);
        List<TextView> prices = column(list, R.id.ixmeLixLabel);
        assertEquals(5, amounts.size());
        int row = 0;
        // Scans for the row labelled with the requested amount; an amount that isn't offered runs
        // past the five rows and fails on get.
        while (!amounts.get(row).getText().toString().equals("USD " + usd)) {
            row++;
        }
        // At rate 0.50 the price is usd / 0.5, so 15 USD shows 30.00.
        assertEquals(String.format("%.2f", usd / 0.5), prices.get(row).getText().toString());
        ((View) amounts.get(row).getParent()).findViewById(R.id.buyButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(buy::isFinishing);
        main.resume();
        return buy;
    }

    @Test
    public void boughtCouponIsListedAndCharged() throws Exception {
        ActivityController<MainActivity> main = loginAs("alice", "alice-pass");
        buy(main, 15);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pk="));
        final TextView balance = (TextView) main.get().findViewById(R.id.balanceLabel);
        // 30.00 is deducted: the balance of 1,234.57 before the purchase becomes 1,204.57.
        await(() -> balance.getText().toString().equals("1,204.57"));
        final RecyclerView list = (RecyclerView) main.get().findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("USD 15.00", column(list, android.R.id.text1).get(2).getText().toString());
    }

    @Test
    public void refusalIsShownAndBalanceKept() throws Exception {
        ActivityController<MainActivity> main = loginAs("carol", "carol-pass");
        buy(main, 5);
        assertEquals("{error=Not enough coins}", ShadowToast.getTextOfLatestToast());
        final TextView balance = (TextView) main.get().findViewById(R.id.balanceLabel);
        await(() -> balance.getText().length() > 0);
        // A 5 USD coupon costs 10.00, more than the balance of 3, so the balance stays unchanged.
        assertEquals("3", balance.getText().toString());
    }
}
