/*
 * Shows a coupon as a QR code that changes with a time-based one-time password. The coupon arrives
 * as a Parcelable extra, and its hash is encoded with a 9-digit TOTP computed from the session
 * token. A TotpCountdownTask, built with a 100 ms refresh period, starts in onStart and stops in
 * onStop. Its listener updates the countdown indicator on each tick and regenerates the QR bitmap
 * when the counter changes. Full screen brightness is requested for this window.
 */
package co.ixmelix.wallet.client;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixmelix.wallet.client.model.Coupon;
import co.ixmelix.wallet.client.util.TOTP;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class PayActivity extends AppCompatActivity {
    public static final String COUPON_ARG = "coupon";

    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 100;

    private ImageView mQRCodeView;
    private String mHash;

    private TotpClock mTotpClock;
    private double mTotpCountdownPhase;
    private CountdownIndicator mCountdownIndicator;
    private TotpCountdownTask mTotpCountdownTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowManager.LayoutParams wa = getWindow().getAttributes();
        // The brightness override applies only to this activity's window and is set before the
        // content view is created.
        wa.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(wa);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        mQRCodeView = (ImageView)findViewById(R.id.qrCodeView);
        mCountdownIndicator = (CountdownIndicator) findViewById(R.id.countdownIndicator);

        Button finishedButton = (Button)findViewById(R.id.finishedButton);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Coupon coupon = getIntent().getParcelableExtra(COUPON_ARG);
        TextView amountLabel = (TextView)findViewById(R.id.amountLabel);
        amountLabel.setText(String.format("%s %.2f", coupon.ccy, coupon.amt));
        mHash = coupon.hash;

        mTotpClock = new TotpClock(this);
    }

    private Bitmap generateQRCode() throws WriterException {
        // The key is the session token's bytes in the platform default charset, used as the
        // HMAC-SHA1 key.
        byte[] key = APIClient.getInstance().getToken().getBytes();
        // 30-second TOTP time step, 9 digits
        int totp = TOTP.generateTOTP(key, mTotpClock.currentTimeMillis() / 30000, 9, "HmacSHA1");
        // %09d zero-pads the code to nine digits, for example 1234 becomes "000001234", followed
        // by the coupon hash.
        String data = String.format("bigwallet:1:%09d:%s", totp, mHash);
        Writer writer = new QRCodeWriter();
        // 250x250 is the requested size; the loop below reads the actual size back from the
        // matrix.
        BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, 250, 250);
        final int width = bitMatrix.getWidth();
        final int height = bitMatrix.getHeight();
        final int[] pixels = new int[width * height];
        for (int y=0; y<height; y++) {
            int offset = y*width;
            for (int x=0; x<width; x++) {
                // Row-major index: with width 250, pixel (x=3, y=2) lands at 2*250+3 = 503.
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTotpCountdownTask();
    }

    @Override
    protected void onStop() {
        stopTotpCountdownTask();
        super.onStop();
    }

    private void startTotpCountdownTask() {
        // Stopping first ensures a repeated onStart never leaves two tasks running.
        stopTotpCountdownTask();
        mTotpCountdownTask = new TotpCountdownTask(mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long millisRemaining) {
                if (isFinishing()) {
                    // Activity is being destroyed - do not update the UI
                    return;
                }
                setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
            }
            @Override
            public void onTotpCounterValueChanged() {
                if (isFinishing()) {
                    // Activity is being destroyed - do not update the UI
                    return;
                }
                // The QR image is set only through refreshQRCode, which runs only from this
                // counter-change callback.
                refreshQRCode();
            }
        });
        mTotpCountdownTask.startAndNotifyListener();
    }

    private void stopTotpCountdownTask() {
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    private void setTotpCountdownPhase(double counterPhase) {
        mTotpCountdownPhase = counterPhase;
        updateCountdownIndicator();
    }
    private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
        // Phase is the fraction of the 30-second step still left, for example 15000 ms remaining
        // gives 0.5.
        setTotpCountdownPhase(millisRemaining / 30000.);
    }

    private void refreshQRCode() {
        try {
            Bitmap bitmap = generateQRCode();
            mQRCodeView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Resets the indicator to a full step after a new code, even when encoding failed and the
        // old image stays.
        setTotpCountdownPhase(1.);
    }

    private void updateCountdownIndicator() {
        mCountdownIndicator.setPhase(mTotpCountdownPhase);
    }


}
