/*
 * Returns the system wall-clock time in milliseconds, the time that TOTP steps are counted from.
 */
package co.ixmelix.wallet.client;

import android.content.Context;

/**
 * The clock that TOTP codes are computed from.
 */
public class TotpClock {

    public TotpClock(Context context) {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
