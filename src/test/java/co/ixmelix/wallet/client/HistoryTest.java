/*
 * Robolectric tests of the history screen, reached from the main menu. A successful load lists
 * three coupons in black, except the expired unused one in red, and hides the progress bar. A
 * failing shop shows the HTTP status in a toast. Leaving the screen before the reply arrives must
 * not crash.
 */
package co.ixmelix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends WalletHarness {

    private HistoryActivity openHistory(boolean shopDown) throws Exception {
        MainActivity main = loginAs("alice", "alice-pass").get();
        // The shop's state is set after login, so only the history call is affected.
        shop.setDown(shopDown);
        shadowOf(main).clickMenuItem(R.id.action_history);
        return startNext(main, HistoryActivity.class).get();
    }

    @Test
    public void historyListsAllCouponsWithExpiredUnusedInRed() throws Exception {
        HistoryActivity history = openHistory(false);
        final RecyclerView list = (RecyclerView) history.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        List<TextView> lines = column(list, android.R.id.text2);
        assertEquals(3, lines.size());
        assertEquals(Color.BLACK, lines.get(0).getCurrentTextColor());
        assertTrue(lines.get(1).getText().toString().startsWith("Purchased Jan 10, 2025"));
        assertTrue(lines.get(1).getText().toString().endsWith("\nExpires Jul 10, 2025"));
        assertEquals(Color.RED, lines.get(1).getCurrentTextColor());
        assertTrue(lines.get(2).getText().toString().contains("\nRedeemed Feb 3, 2026"));
        // The redeemed row is black: only expired unused coupons are red.
        assertEquals(Color.BLACK, lines.get(2).getCurrentTextColor());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void failedCallIsShown() throws Exception {
        HistoryActivity history = openHistory(true);
        final View progressBar = history.findViewById(R.id.progressBar);
        await(() -> progressBar.getVisibility() == View.INVISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("503"));
    }

    @Test
    public void leavingBeforeTheAnswerDoesNotCrash() throws Exception {
        MainActivity main = loginAs("alice", "alice-pass").get();
        shadowOf(main).clickMenuItem(R.id.action_history);
        synchronized (shop) { // the shop answers once the screen is gone
            startNext(main, HistoryActivity.class).pause().stop().destroy();
        }
        // Once the lock is released, the sleep gives the reply time to arrive and idle runs its
        // callback on the main looper; the test passes if nothing throws.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
