/*
 * Base for Robolectric tests of the wallet app. Before each test it starts the shop server with
 * its state reloaded from its data file and empties the wallet's coupons, so tests start from the
 * same data. Tests drive the screens with loginAs and startNext, and call await to pump the main
 * looper until asynchronous work has had its effect. They read list rows with column after forcing
 * a layout.
 */
package co.ixmelix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.ixmelix.wallet.client.model.Wallet;

import couponshop.ShopServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a phone does, against the coupon shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletHarness {
    protected ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start();
        // Resets the wallet's coupons along with the shop's state, so coupons left by an earlier
        // test are not shown.
        Wallet.getInstance().setCoupons(null);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give the 10 s bound. Idling first runs the tasks posted
        // so far, so the condition sees their effects. The sleep lets work on other threads, such
        // as the shop server's answers, arrive before the next round.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Builds the activity that the given one asked the host to start. */
    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> activityClass) {
        // getNextStartedActivity consumes the recorded intent, so each call checks the next start.
        // If nothing was started it gives null, and this line fails with a NullPointerException
        // rather than an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Starts the app, logs in on the login screen that it opens, and returns to the main screen. */
    protected static ActivityController<MainActivity> loginAs(String username, String password) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final OldLoginActivity login = startNext(main.get(), OldLoginActivity.class).get();
        // Main is paused while the login screen is in front and resumed once login finishes, so
        // its onResume runs after the login, as on a device.
        main.pause();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // Login waits for the shop's answer, so finish() comes later; await pumps the looper until
        // then.
        await(login::isFinishing);
        main.resume();
        return main;
    }

    /** Lays the list out and returns the text of the given view of each row. */
    protected static List<TextView> column(RecyclerView list, int textViewId) {
        // A RecyclerView creates its rows only when laid out, so without this fixed 1080×4000
        // layout it would have no children. Rows that don't fit in 4000 px are not bound, so a
        // longer list returns fewer cells.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cells.add((TextView) list.getChildAt(i).findViewById(textViewId));
        }
        return cells;
    }
}
