/*
 * Robolectric tests of the merchants tab and its local store. With the shop down, three merchants
 * seeded from resources are shown and no fetch time is stored; once the shop answers, its two
 * merchants replace them. A server merchant without an image leaves the stored rows alone and
 * causes no crash. A stored fetch time less than a day old skips the fetch, and the stored list
 * survives a restart with the shop down. The apply-merchant menu item shows only on the merchants
 * tab.
 */
package co.ixmelix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MerchantsTest extends WalletHarness {
    private static final List<String> SERVER_MERCHANTS = Arrays.asList("Blue Books", "Rose Bakery");

    /** Shows the merchants tab anew and returns its list. */
    private static RecyclerView merchantList(MainActivity main) {
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        // Switching away and back shows the merchant fragment again, so its onResume reloads from
        // Realm; idle then runs the pending main-thread work.
        tabHost.setCurrentTab(0);
        tabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's view is the RecyclerView itself, since MainMerchantFragment returns it
        // from onCreateView.
        return (RecyclerView) main.getSupportFragmentManager().findFragmentByTag("tab2").getView();
    }

    private static List<String> merchantNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (TextView name : column(merchantList(main), android.R.id.text1)) {
            names.add(name.getText().toString());
        }
        return names;
    }

    private static int firstImageWidth(MainActivity main) {
        RecyclerView list = merchantList(main);
        column(list, android.R.id.text1);
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.merchantImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static long lastFetch() {
        // 0, the default, means no fetch time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("LastMerchantFetchTime", 0);
    }

    @Test
    public void seededFromResourcesThenReplacedByServerList() throws Exception {
        shop.setDown(true);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> merchantNames(main.get()).size() == 3);
        assertEquals(Arrays.asList("Corner Cafe", "Green Grocer", "Book Nook"), merchantNames(main.get()));
        assertEquals(48, firstImageWidth(main.get()));
        // The failed fetch stores no time, which is why the next resume tries again.
        assertEquals(0, lastFetch());

        // The failed fetch is tried again on the next resume; rows past the server's list are dropped.
        shop.setDown(false);
        main.pause().resume();
        await(() -> merchantNames(main.get()).equals(SERVER_MERCHANTS));
        // Image widths tell the sources apart: 48 for the seeded first merchant, 8 for the
        // server's.
        assertEquals(8, firstImageWidth(main.get()));
    }

    @Test
    public void serverMerchantWithoutImageKeepsStoredMerchants() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are collected instead of ending the test, and the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            shop.merchants().get(1).remove("image");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A stored fetch time shows that the server reply was handled; the sleep leaves time
            // for any work still running after it.
            await(() -> lastFetch() > 0);
            Thread.sleep(500);
            assertEquals(Arrays.asList("Corner Cafe", "Green Grocer", "Book Nook"), merchantNames(main));
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void refreshedAtMostOnceADayAndKeptOverRestart() throws Exception {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> merchantNames(main.get()).equals(SERVER_MERCHANTS));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // Less than a day old: resuming must not fetch, so the stored time stays exactly as
        // written.
        long hoursAgo23 = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23);
        prefs.edit().putLong("LastMerchantFetchTime", hoursAgo23).commit();
        main.pause().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hoursAgo23, lastFetch());

        // More than a day old: resuming fetches again and stores a time within the last minute.
        prefs.edit().putLong("LastMerchantFetchTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit();
        main.pause().resume();
        await(() -> lastFetch() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1));

        shop.setDown(true);
        // A fresh activity with the shop down can show the server's names only if they were kept
        // in the store.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SERVER_MERCHANTS, merchantNames(restarted));
    }

    private static boolean applyMerchantVisible(MainActivity main) {
        // Idling for 100 ms lets the menu be rebuilt after a tab change before the item's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar actionBar = (Toolbar) main.findViewById(R.id.action_bar);
        return actionBar.getMenu().findItem(R.id.action_apply_merchant).isVisible();
    }

    @Test
    public void applyMerchantOnlyOnMerchantsTabAndMenuOpensBrowser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the login screen started at launch, so the later getNextStartedActivity calls
        // return the browser intents.
        shadowOf(main).getNextStartedActivity();
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        assertFalse(applyMerchantVisible(main));
        tabHost.setCurrentTab(1);
        assertTrue(applyMerchantVisible(main));
        tabHost.setCurrentTab(0);
        assertFalse(applyMerchantVisible(main));

        shadowOf(main).clickMenuItem(R.id.action_apply_merchant);
        // Each menu item starts an activity with a fixed web address as its data.
        assertEquals("https://coinvendor.example/merchant/apply/", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.action_terms);
        assertEquals("https://www.coinvendor.example/tnc/", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
