/*
 * A stateless utility that computes one-time codes; callers supply the key, the step number and
 * the digit count, and must name a MAC algorithm that the platform provides.
 */
package co.ixmelix.wallet.client.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238) over the HOTP computation of RFC 4226.
 */
public final class TOTP {
    private TOTP() {
    }

    /**
     * Returns the code for the given time step: HMAC of the step as 8 big-endian bytes, dynamic
     * truncation to 31 bits, then modulo 10^digits.
     */
    public static int generateTOTP(byte[] key, long timeStep, int digits, String algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, "RAW"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeStep).array());
            // The low 4 bits of the last byte give an offset of 0..15, so offset + 3 is at most
            // 18, inside a 20-byte SHA-1 MAC.
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // With digits 8 the modulus is 100000000; the 31-bit value keeps the result
            // non-negative.
            return (int) (binary % (long) Math.pow(10, digits));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
