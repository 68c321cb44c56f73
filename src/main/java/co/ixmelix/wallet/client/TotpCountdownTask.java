/*
 * A self-rescheduling Runnable on a main-looper Handler. startAndNotifyListener clears the stop
 * flag and runs once immediately on the caller's thread. Each run then posts itself again after
 * the refresh period until stop is called. Each run derives the 30-second step number from
 * TotpClock and reports a step change before the remaining time.
 */
package co.ixmelix.wallet.client;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its listener, every refresh period on the main thread, how long the current 30-second
 * TOTP step has left, and when a new step begins.
 */
public class TotpCountdownTask implements Runnable {
    private static final long TIME_STEP_MILLIS = 30000;

    public interface Listener {
        void onTotpCountdown(long millisRemaining);

        void onTotpCounterValueChanged();
    }

    private final TotpClock mClock;
    private final long mRefreshPeriodMillis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    /**
     * -1 matches no real step, so the first run after construction always reports a counter
     * change.
     */
    private long mLastCounter = -1;
    private boolean mStopped;

    public TotpCountdownTask(TotpClock clock, long refreshPeriodMillis) {
        mClock = clock;
        mRefreshPeriodMillis = refreshPeriodMillis;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startAndNotifyListener() {
        mStopped = false;
        run();
    }

    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (mStopped) {
            return;
        }
        long now = mClock.currentTimeMillis();
        long counter = now / TIME_STEP_MILLIS;
        if (mListener != null) {
            if (counter != mLastCounter) {
                mListener.onTotpCounterValueChanged();
            }
            // The remaining time is 1..30000 ms; at now = 65000 the step is 2, and 30000 - 5000 =
            // 25000 ms remain.
            mListener.onTotpCountdown(TIME_STEP_MILLIS - now % TIME_STEP_MILLIS);
        }
        mLastCounter = counter;
        mHandler.postDelayed(this, mRefreshPeriodMillis);
    }
}
