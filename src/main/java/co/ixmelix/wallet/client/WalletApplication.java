/*
 * Initialises the shared APIClient with this Application when the process starts, before any
 * activity runs.
 */
package co.ixmelix.wallet.client;

import android.app.Application;

/**
 * Hands the application context to the API client, which restores the stored session.
 */
public class WalletApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        APIClient.getInstance().onApplicationCreate(this);
    }
}
