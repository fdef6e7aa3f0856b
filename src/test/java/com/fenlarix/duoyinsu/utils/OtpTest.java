/*
 * Checks GetOTP.getHOTP against the RFC 4226 codes and checks its empty result for a secret that
 * is not Base32. It also checks Base32String.decode on padded, unpadded, lowercase and invalid
 * input.
 */
package com.fenlarix.duoyinsu.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenlarix.duoyinsu.entity.Base32String;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class OtpTest {
    /** RFC 4226's secret "12345678901234567890" in Base32. */
    private static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void codesFollowTheRfcVectors() {
        // A period longer than the epoch's age gives counter 0; two thirds of it gives counter 1.
        assertEquals("755224", new GetOTP().getHOTP(Integer.MAX_VALUE, RFC_SECRET));
        int period = (int) (System.currentTimeMillis() / 1000 * 2 / 3);
        // Lowercasing the secret also shows that getHOTP accepts lowercase Base32.
        assertEquals("287082", new GetOTP().getHOTP(period, RFC_SECRET.toLowerCase()));
    }

    @Test
    public void aSecretThatIsNoBase32HasNoCode() {
        // A seed outside the Base32 alphabet gives an empty string, not an exception.
        assertEquals("", new GetOTP().getHOTP(30, "YOUR_OTP_SEED"));
    }

    @Test
    public void base32FollowsRfc4648() throws Exception {
        assertArrayEquals("foobar".getBytes(StandardCharsets.US_ASCII), Base32String.decode("MZXW6YTBOI======"));
        // Lowercase input without padding still decodes, here to four bytes.
        assertArrayEquals("foob".getBytes(StandardCharsets.US_ASCII), Base32String.decode("mzxw6yq"));
    }

    @Test(expected = Base32String.DecodingException.class)
    public void base32RefusesOtherCharacters() throws Exception {
        // The digit 1 is outside the Base32 alphabet, which has only A–Z and 2–7.
        Base32String.decode("MZXW1YQ");
    }
}
