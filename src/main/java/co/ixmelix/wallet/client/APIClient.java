/*
 * Holds one process-wide client that builds the Retrofit service and keeps the logged-in username
 * and API token both in fields and in default shared preferences. The instance is created eagerly
 * when the class loads, so getInstance never returns null. onApplicationCreate must run before the
 * setters or clearUsernameAndToken, since those write through mSharedPreferences, which stays null
 * until then. It also reloads the saved credentials, so getUsername, getToken and isLoggedIn
 * reflect the last session.
 */
package co.ixmelix.wallet.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class APIClient {

    private static final String KEY_USERNAME = "username";
    private static final String KEY_TOKEN = "apitoken";

    private static APIClient ourInstance = new APIClient();

    public static APIClient getInstance() {
        return ourInstance;
    }

    private final APIService mAPI;

    private SharedPreferences mSharedPreferences;

    private String mUsername;
    private String mToken;

    /**
     * Registers Joda DateTime and LocalDate adapters on Gson so response fields of those types in
     * APIService parse directly; the endpoint comes from Config.API_URL.
     */
    private APIClient() {
        final GsonBuilder builder = new GsonBuilder();
        Converters.registerDateTime(builder);
        Converters.registerLocalDate(builder);
        Gson gson = builder.create();

        // Requests carry passwords and tokens, so they are not logged
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Config.API_URL)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("APIClient"))
                .build();
        mAPI = restAdapter.create(APIService.class);
    }

    public APIService getAPI() {
        return mAPI;
    }

    public void onApplicationCreate(Context context) {
        // Don't lose any context on configuration changes
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Get username and token from storage
        mUsername = mSharedPreferences.getString(KEY_USERNAME, null);
        mToken = mSharedPreferences.getString(KEY_TOKEN, null);
    }

    public String getUsername() {
        return mUsername;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Updates the fields first so readers see the new values at once; apply() writes to storage
     * asynchronously, so saving does not block the caller.
     */
    public void setUsernameAndToken(String username, String token) {
        mUsername = username;
        mToken = token;
        // Save username and token to storage
        mSharedPreferences.edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_TOKEN, token)
                .apply();
    }

    public void clearUsernameAndToken() {
        mUsername = null;
        mToken = null;
        mSharedPreferences.edit()
                .remove(KEY_USERNAME)
                .remove(KEY_TOKEN)
                .apply();
    }

    /**
     * True only when both values are present, e.g. a saved username with no token still counts as
     * logged out.
     */
    public boolean isLoggedIn() {
        return mUsername != null && mToken != null;
    }
}
