/*
 * Robolectric tests of the coupon list and the payment screen. They check row labels and expiry
 * colours, and the empty view for an account without coupons. They also check that PayActivity
 * shows a QR code whose text carries a TOTP code derived from the session token, and that the code
 * changes when the 30-second step does. A last test pins TOTP.generateTOTP to published SHA-1
 * vectors.
 */
package co.ixmelix.wallet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixmelix.wallet.client.util.TOTP;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class CouponsAndPayTest extends WalletHarness {

    /**
     * Waits for the adapter, so callers read rows only after the coupons have loaded.
     */
    private static RecyclerView couponList(MainActivity main) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        return list;
    }

    private static String decodeQRCode(PayActivity pay) throws Exception {
        // Reads the bitmap behind the QR ImageView, copies its pixels into an int array and
        // decodes them with ZXing, so the test checks what a scanner would read.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) pay.findViewById(R.id.qrCodeView)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void listShowsCouponsWithExpiredInRed() throws Exception {
        RecyclerView list = couponList(loginAs("alice", "alice-pass").get());
        List<TextView> amounts = column(list, android.R.id.text1);
        List<TextView> expiries = column(list, R.id.text3);
        assertEquals(2, amounts.size());
        assertEquals("USD 10.00", amounts.get(0).getText().toString());
        assertTrue(column(list, android.R.id.text2).get(0).getText().toString().startsWith("Purchased Mar 1, 2026"));
        assertEquals("Expires Mar 1, 2099", expiries.get(0).getText().toString());
        assertEquals(Color.BLACK, expiries.get(0).getCurrentTextColor());
        assertEquals("Expires Jul 10, 2025", expiries.get(1).getText().toString());
        assertEquals(Color.RED, expiries.get(1).getCurrentTextColor());
    }

    @Test
    public void emptyWalletShowsEmptyView() throws Exception {
        final MainActivity main = loginAs("bob", "bob-pass").get();
        await(() -> main.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void tappedCouponIsPaidWithTotpQRCode() throws Exception {
        MainActivity main = loginAs("alice", "alice-pass").get();
        ((View) column(couponList(main), android.R.id.text1).get(0).getParent()).performClick();
        // The TOTP step follows the wall clock: start well inside a step, then wait for the next.
        TotpClock clock = new TotpClock(main);
        // In the last 2 s of a step, the test sleeps until 100 ms into the next one. At 29000 ms
        // into a step it sleeps 30000 - 29000 + 100 = 1100 ms, so the step read here matches the
        // one PayActivity uses.
        if (clock.currentTimeMillis() % 30000 > 28000) {
            Thread.sleep(30000 - clock.currentTimeMillis() % 30000 + 100);
        }
        long step = clock.currentTimeMillis() / 30000;
        PayActivity pay = startNext(main, PayActivity.class).get();
        assertEquals("USD 10.00", ((TextView) pay.findViewById(R.id.amountLabel)).getText().toString());
        // The token's bytes serve as the HMAC key; the expected text zero-pads the code to 9
        // digits.
        byte[] key = APIClient.getInstance().getToken().getBytes();
        String first = decodeQRCode(pay);
        assertEquals(String.format("bigwallet:1:%09d:a1f0c3", TOTP.generateTOTP(key, step, 9, "HmacSHA1")), first);

        // This is the time until 100 ms past the next step boundary. Thread.sleep moves the real
        // clock that TotpClock reads, while idleFor runs the main-looper posts that redraw the QR
        // code.
        long wait = (step + 1) * 30000 + 100 - clock.currentTimeMillis();
        Thread.sleep(wait);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        String next = decodeQRCode(pay);
        assertNotEquals(first, next);
        assertEquals(String.format("bigwallet:1:%09d:a1f0c3", TOTP.generateTOTP(key, step + 1, 9, "HmacSHA1")), next);

        pay.findViewById(R.id.finishedButton).performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void totpMatchesRfc6238Vectors() {
        byte[] key = "12345678901234567890".getBytes();
        // Steps are seconds / 30 by integer division: 59 gives step 1, and 1111111109 gives step
        // 37037036.
        assertEquals(94287082, TOTP.generateTOTP(key, 59 / 30, 8, "HmacSHA1"));
        assertEquals(7081804, TOTP.generateTOTP(key, 1111111109 / 30, 8, "HmacSHA1"));
    }
}
