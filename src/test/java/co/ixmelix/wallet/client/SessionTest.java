/*
 * Robolectric tests of session handling. A fresh start shows the Coupons and Merchants tabs and
 * launches OldLoginActivity. A login shows the balance and survives a simulated restart. A wrong
 * password shows the server's message and keeps the login screen. A stored token that the server
 * rejects is dropped on resume, and logout clears the stored token. The OAuth screen accepts a
 * redirect only when it carries the state it sent.
 */
package co.ixmelix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends WalletHarness {

    @Test
    public void startShowsBothTabsAndAsksForLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowTabHost tabHost = shadowOf((TabHost) main.findViewById(android.R.id.tabhost));
        assertEquals("Coupons", tabTitle(tabHost.getSpecByTag("tab1")));
        assertEquals("Merchants", tabTitle(tabHost.getSpecByTag("tab2")));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab1") instanceof MainCouponFragment);
        // The next started activity is the login screen, because no session is stored yet.
        assertEquals(OldLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static CharSequence tabTitle(TabHost.TabSpec spec) {
        // Reads the tab title from the indicator view that Robolectric kept for the spec.
        return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(android.R.id.title)).getText();
    }

    @Test
    public void loginShowsBalanceAndSurvivesRestart() throws Exception {
        final MainActivity main = loginAs("alice", "alice-pass").get();
        final TextView balance = (TextView) main.findViewById(R.id.balanceLabel);
        await(() -> balance.getText().length() > 0);
        assertEquals("1,234.57", balance.getText().toString());

        // Calling onApplicationCreate again acts as a process restart: the session must be read
        // back from storage.
        APIClient.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication());
        assertEquals("alice", APIClient.getInstance().getUsername());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No started activity means the restored session skipped the login screen.
        assertNull(shadowOf(restarted).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsMessageAndStays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final OldLoginActivity login = startNext(main, OldLoginActivity.class).get();
        ((TextView) login.findViewById(R.id.username)).setText("bob");
        ((TextView) login.findViewById(R.id.password)).setText("guess");
        login.findViewById(R.id.loginButton).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        // The screen hasn't finished and no one is logged in: a reply without a token leaves
        // everything as it was.
        assertFalse(login.isFinishing());
        assertFalse(APIClient.getInstance().isLoggedIn());
    }

    @Test
    public void unknownTokenIsLoggedOutOnResume() throws Exception {
        // The token is stored only locally and the server doesn't know it, so the first
        // authenticated call on resume fails and the session is logged out.
        APIClient.getInstance().setUsernameAndToken("alice", "stale-token");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !APIClient.getInstance().isLoggedIn());
        assertEquals(OldLoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuLogoutShowsLoginAndClearsSession() throws Exception {
        MainActivity main = loginAs("bob", "bob-pass").get();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertFalse(APIClient.getInstance().isLoggedIn());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getAll().get("apitoken") == null);
        assertEquals(OldLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oauthScreenChecksStateAndShowsCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = (WebView) login.findViewById(R.id.webView);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The state query parameter generated by the screen is reused to build both matching and
        // forged redirects.
        String state = loaded.getQueryParameter("state");
        assertEquals("https", loaded.getScheme());
        assertEquals("YOUR_CLIENT_ID", loaded.getQueryParameter("client_id"));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A redirect with the right state and a code is handled by the client, which returns true
        // and shows the code in a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://authdone.example/done/?state=" + state + "&code=c0de"));
        assertEquals("Got OAuth code: c0de", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "http://authdone.example/done/?state=" + state);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not get OAuth code"));
        // A different state is refused even though a code is present.
        client.shouldOverrideUrlLoading(webView, "http://authdone.example/done/?state=forged&code=c0de");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("State is not what we supplied"));
    }
}
