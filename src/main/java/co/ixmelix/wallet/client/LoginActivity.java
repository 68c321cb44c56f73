/*
 * Runs an OAuth authorization-code sign-in inside a WebView. onCreate loads the authorization page
 * with a random UUID as state. LoginWebViewClient watches every navigation: once the browser is
 * sent to the fixed completion URL, it checks that the returned state equals the one it sent and
 * reads the code parameter, reporting each outcome as a toast. Other URLs get the default
 * WebViewClient handling, and page load progress is shown in the window's progress bar.
 */
package co.ixmelix.wallet.client;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Login
 */
public class LoginActivity extends ActionBarActivity {

    private static final String BIGWALLET_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String BIGWALLET_AUTH_URL = "https://192.168.1.158:8000/o/authorize/";

    private WebView mWebView = null;
    /**
     * Replaced in onCreate with a fresh UUID each time the activity is created; the redirect is
     * accepted only when its state matches.
     */
    private String mStateString = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress window feature must be requested before the content view is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the window progress bar runs to 10000, so 50
                // becomes 5000.
                setProgress(progress * 100);
            }
        });
        mWebView.setWebViewClient(new LoginWebViewClient());

        mStateString = UUID.randomUUID().toString();
        try {
            // Only the client id is URL-encoded; the UUID state holds only hex digits and hyphens,
            // so it needs no encoding.
            mWebView.loadUrl(BIGWALLET_AUTH_URL + "?state=" + mStateString + "&response_type=code"
                    + "&client_id=" + URLEncoder.encode(BIGWALLET_CLIENT_ID, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private final class LoginWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            Toast.makeText(LoginActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://authdone.example/done/")) {
                // Authentication is complete
                final Uri uri = Uri.parse(url);
                final String state = uri.getQueryParameter("state");
                // A missing or different state is rejected, so a reply this activity instance did
                // not start is not used.
                if (state != null && state.equals(mStateString)) {
                    final String code = uri.getQueryParameter("code");
                    if (code != null) {
                        // Got auth code!
                        Toast.makeText(LoginActivity.this,
                                "Got OAuth code: " + code, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this,
                                "Could not get OAuth code!!! " + url,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this,
                            "State is not what we supplied, cross site attack!!! " + state,
                            Toast.LENGTH_LONG).show();
                }
                // Returning true keeps the WebView from loading the completion URL itself.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
