/*
 * Hosts a two-tab screen for coupons and merchants and keeps its data fresh from the server. Each
 * onResume either sends a logged-out user to the login screen, or fetches coupons and balance
 * through the APIClient singleton. Fetched coupons go into the Wallet singleton, which the coupon
 * tab observes. Merchant rows live in Realm: on a background thread they are seeded from bundled
 * resources when the table is empty, then refreshed from the server at most once a day, with the
 * last fetch time kept in default SharedPreferences. The options menu offers history, merchant
 * application (merchants tab only), terms and logout; a 403 on the coupon fetch also logs out.
 */
package co.ixmelix.wallet.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import co.ixmelix.wallet.client.model.Coupon;
import co.ixmelix.wallet.client.model.Merchant;
import co.ixmelix.wallet.client.model.Wallet;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the login screen, used by both onResume and logout. When that screen
     * finishes, onResume runs again and, if the user is now logged in, loads coupons and balance.
     */
    private static final int LOGIN_REQUEST = 56944;

    /**
     * Tab index 0 is coupons and 1 is merchants, following the addTab order below;
     * onPrepareOptionsMenu relies on that index.
     */
    private FragmentTabHost mTabHost;
    /**
     * Written only by getBalanceFromServer's success callback.
     */
    private TextView mBalanceLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must come before any addTab call; it binds tab fragments to the support fragment
        // manager and the tabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mBalanceLabel = (TextView) findViewById(R.id.balanceLabel);

        TabWidget tabWidget = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
        // The order of these two addTab calls fixes the tab indices that onPrepareOptionsMenu
        // checks.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(createTabIndicatorView(tabWidget, R.string.tab_coupons)),
                MainCouponFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(createTabIndicatorView(tabWidget, R.string.tab_merchants)),
                MainMerchantFragment.class, null);
        // The menu is prepared again only when invalidated, so each tab change invalidates it.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Inflates the indicator with the TabWidget as parent so it gets that widget's layout params,
     * but with attachToRoot false so the tab host can attach it itself.
     */
    private View createTabIndicatorView(TabWidget tabWidget, int labelId) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabWidget, false);
        final TextView tv = (TextView)tabIndicator.findViewById(android.R.id.title);
        tv.setText(getString(labelId));
        return tabIndicator;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first start and again on every return, including from the login screen,
        // so data is reloaded each time the screen comes back.
        APIClient apiClient = APIClient.getInstance();
        if (!apiClient.isLoggedIn()) {
            Intent intent = new Intent(MainActivity.this, OldLoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST);
        } else {
            getCouponsFromServer(apiClient);
            getBalanceFromServer(apiClient);
        }
        // Runs in both branches, so bundled merchants are seeded and the daily refresh is checked
        // even while logged out.
        checkMerchantsDB(apiClient);
    }

    /**
     * Sends an asynchronous coupon request with the stored username and token. On success with no
     * error field, each server record becomes a model Coupon (pk becomes the hash) and the whole
     * list replaces the Wallet's coupons. A response carrying an error leaves the Wallet
     * unchanged.
     */
    private void getCouponsFromServer(APIClient apiClient) {
        apiClient.getAPI().getCoupons(apiClient.getUsername(), apiClient.getToken(), new Callback<APIService.GetCouponsResponse>() {
            @Override
            public void success(APIService.GetCouponsResponse getCouponsResponse, Response response) {
                if (getCouponsResponse.error == null) {
                    List<Coupon> coupons = new ArrayList<>();
                    for (APIService.GetCouponsResponse.Coupon c: getCouponsResponse.coupons) {
                        Coupon coupon = new Coupon();
                        coupon.hash = c.pk;
                        coupon.ccy = c.fields.ccy;
                        coupon.amt = c.fields.amt;
                        coupon.purchaseTime = c.fields.time;
                        coupon.expireDate = c.fields.expireDate;
                        coupons.add(coupon);
                    }
                    Wallet.getInstance().setCoupons(coupons);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                Response resp = error.getResponse();
                // A 403 is treated as rejected credentials, so logout clears them and reopens
                // login; any other failure, or one with no HTTP response, is only printed.
                if (resp != null && resp.getStatus() == 403) {
                    logout();
                }
            }
        });
    }

    private void getBalanceFromServer(APIClient apiClient) {
        apiClient.getAPI().getIxmeLixBalance(apiClient.getUsername(), apiClient.getToken(), new Callback<APIService.GetIxmeLixBalanceResponse>() {
            @Override
            public void success(APIService.GetIxmeLixBalanceResponse getIxmeLixBalanceResponse, Response response) {
                if (getIxmeLixBalanceResponse.error == null) {
                    // Uses the default locale with at most two fraction digits, for example 1234.5
                    // shows as "1,234.5" and 0.126 as "0.13" in an English locale. An error
                    // response leaves the previous label text.
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setMaximumFractionDigits(2);
                    mBalanceLabel.setText(nf.format(getIxmeLixBalanceResponse.balance));
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("BigWallet", "Could not get balance: " + error.toString());
                error.printStackTrace();
            }
        });
    }

    /**
     * Runs on a new thread so the Realm seeding and preference read do not block the UI thread.
     * lastFetch defaults to 0, so the first run always fetches. Otherwise a fetch happens only
     * when the last one is over 24 hours old: last fetch at 10:00 yesterday and now 11:00 today
     * means fetch. The timestamp is saved as soon as the list arrives, before it is written, so a
     * failed write still waits a day.
     */
    private void checkMerchantsDB(final APIClient apiClient) {
        final Context context = getApplicationContext();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Seeding runs first so the table has rows while the network call is pending; its
                // boolean result is not used here.
                loadMerchantsFromResourcesIfNeeded();
                final long now = System.currentTimeMillis();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final long lastFetch = prefs.getLong("LastMerchantFetchTime", 0);
                if (lastFetch < now - TimeUnit.DAYS.toMillis(1)) {
                    apiClient.getAPI().getMerchants(new Callback<APIService.GetMerchantsResponseItem[]>() {
                        @Override
                        public void success(final APIService.GetMerchantsResponseItem[] merchants, Response response) {
                            Log.w("BigWallet", "got merchants " + merchants.length);
                            prefs.edit().putLong("LastMerchantFetchTime", now).apply();
                            // Realm instances are confined to the thread that opened them, so the
                            // write opens its own instance on this second thread and closes it in
                            // finally.
                            final Thread t2 = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Realm realm = null;
                                    try {
                                        realm = Realm.getInstance(MainActivity.this);
                                        realm.beginTransaction();
                                        // A merchant's id is its index in the server array, so
                                        // server order defines identity. The bundled seed uses the
                                        // same 0-based ids, so the server list overwrites those
                                        // rows in place through copyToRealmOrUpdate.
                                        for (int i = 0; i < merchants.length; i++) {
                                            Merchant m = realm.where(Merchant.class).equalTo("merchantId", i).findFirst();
                                            if (m == null) {
                                                m = new Merchant();
                                                m.setMerchantId(i);
                                            }
                                            APIService.GetMerchantsResponseItem item = merchants[i];
                                            m.setName(item.name);
                                            m.setAddress(item.address);
                                            m.setAddressEng(item.engAddress);
                                            byte[] imgBytes = Base64.decode(item.image, Base64.DEFAULT);
                                            m.setImage(imgBytes);
                                            realm.copyToRealmOrUpdate(m);
                                        }
                                        // Drop merchants no longer present in the server list
                                        RealmResults<Merchant> r = realm.where(Merchant.class).greaterThanOrEqualTo("merchantId", merchants.length).findAll();
                                        r.clear();
                                        realm.commitTransaction();
                                    } catch (RuntimeException e) {
                                        // A merchant image that is missing or not base64 keeps the stored merchants
                                        Log.w("BigWallet", "Could not store merchants: " + e.toString());
                                        if (realm != null) {
                                            // Cancelling rolls back every merchant written so far,
                                            // so nothing from this fetch is committed.
                                            realm.cancelTransaction();
                                        }
                                    } finally {
                                        if (realm != null) {
                                            realm.close();
                                        }
                                    }
                                }
                            });
                            t2.start();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.w("BigWallet", "Could not get balance: " + error.toString());
                            error.printStackTrace();
                            prefs.edit().putLong("LastMerchantFetchTime", lastFetch).apply();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Seeds merchants from three parallel resource arrays only when the table is empty, giving ids
     * 0 to n-1 and an empty English address. Each image is read from a raw resource; a missing
     * resource id leaves the image unset, and a read failure for one image is only printed, with
     * the merchant still stored. Any other exception, such as an addresses array shorter than
     * names, cancels the whole seed. Returns true only when the seed was committed.
     */
    private boolean loadMerchantsFromResourcesIfNeeded() {
        boolean didLoad = false;
        Realm realm = null;
        try {
            realm = Realm.getInstance(MainActivity.this);
            if (realm.where(Merchant.class).count() == 0) {
                realm.beginTransaction();
                Resources res = getApplicationContext().getResources();
                String[] names = res.getStringArray(R.array.merchant_names);
                String[] address = res.getStringArray(R.array.merchant_addresses);
                TypedArray images = res.obtainTypedArray(R.array.merchant_images);
                for (int i=0; i<names.length; i++) {
                    Merchant m = new Merchant();
                    m.setMerchantId(i);
                    m.setName(names[i]);
                    m.setAddress(address[i]);
                    m.setAddressEng("");
                    // getResourceId returns the default 0 when the entry is not a resource
                    // reference, which is what the check below skips.
                    int imageResId = images.getResourceId(i, 0);
                    if (imageResId != 0) {
                        try {
                            byte[] buf = new byte[4096];
                            InputStream is = res.openRawResource(imageResId);
                            ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
                            copyStream(is, os, buf);
                            m.setImage(os.toByteArray());
                            is.close();
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    realm.copyToRealm(m);
                }
                images.recycle();
                didLoad = true;
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if (realm != null) {
                realm.cancelTransaction();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return didLoad;
    }

    /**
     * Copies in chunks until read returns -1, writing only the n bytes read so a short final chunk
     * is handled; for example, 10000 bytes go as 4096, 4096 and 1808. It does not close either
     * stream; the caller does.
     */
    private void copyStream(InputStream is, OutputStream os, byte[] buf) throws IOException {
        while(true){
            int n = is.read(buf);
            if(-1 == n) {
                break;
            }
            os.write(buf, 0, n);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning super's value unchanged means a false result still hides the menu.
        final boolean showMenu = super.onPrepareOptionsMenu(menu);
        if (showMenu) {
            // Index 1 is the merchants tab, so the apply-merchant item shows only there; the
            // tab-change listener invalidates the menu so this runs again after each switch.
            final boolean enable = mTabHost.getCurrentTab() == 1;
            MenuItem applyMerchantItem = menu.findItem(R.id.action_apply_merchant);
            // findItem returns null when the inflated menu has no item with this id.
            if (applyMerchantItem != null) {
                applyMerchantItem.setVisible(enable);
            }
        }
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Known items return true; any other id falls through to the superclass, which handles
        // items such as Home/Up.
        boolean handled;

        switch (id) {
            case R.id.action_history:
                showHistory();
                handled = true;
                break;
            case R.id.action_apply_merchant:
                showApplyMerchant();
                handled = true;
                break;
            case R.id.action_terms:
                showTerms();
                handled = true;
                break;
            case R.id.action_logout:
                logout();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Clears the stored credentials, passes null to the Wallet's coupon list, then opens the login
     * screen with the same request code as onResume.
     */
    private void logout() {
        APIClient.getInstance().clearUsernameAndToken();
        Wallet.getInstance().setCoupons(null);
        Intent intent = new Intent(MainActivity.this, OldLoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    private void showHistory() {
        Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
        startActivity(intent);
    }

    private void showTerms() {
        // Opens a fixed terms page through any app that handles ACTION_VIEW for the URL, normally
        // a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coinvendor.example/tnc/"));
        startActivity(browserIntent);
    }

    private void showApplyMerchant() {
        // The path comes from string resources, so it can vary with the device locale while the
        // host stays fixed.
        String url = "https://coinvendor.example/" + getString(R.string.apply_merchant_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
