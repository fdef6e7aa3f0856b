/*
 * Computes a time-based one-time code: the current time step becomes an 8-byte big-endian counter,
 * which is signed with HMAC-SHA1 under the Base32-decoded secret, truncated to an int and reduced
 * to mDigits zero-padded digits. Any failure gives an empty string.
 */
package com.fenlarix.duoyinsu.utils;

import com.fenlarix.duoyinsu.entity.Base32String;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetOTP {
	/** hmac算法 */
	String mAlgorithm = "sha1";
	int mDigits = 6;

	public String getHOTP(int period, String secret) {
		String otp = "";
		// Time step is whole seconds since the epoch divided by period, e.g. 90 s with period 30
		// gives counter 3.
		long counter = (System.currentTimeMillis() / 1000) / period;
		byte[] key = null;
		try {
			key = Base32String.decode(secret);
		} catch (Base32String.DecodingException e1) {
			// A secret that is no Base32 has no code.
			return otp;
		}
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.putLong(counter);

		// div ends as 10^mDigits, which is 1,000,000 for six digits.
		int div = 1;
		for (int i = mDigits; i > 0; i--) {
			div *= 10;
		}
		try {
			Mac mac = Mac.getInstance("Hmac" + mAlgorithm);
			mac.init(new SecretKeySpec(key, "Hmac" + mAlgorithm));
			byte[] tmp = mac.doFinal(bb.array());
			// The low four bits of the last byte pick an offset from 0 to 15, so with SHA-1's
			// 20-byte output, offset+3 stays in range.
			int offset = tmp[tmp.length - 1] & 0xf;
			int binary = ((tmp[offset + 0] & 0x7f) << 24)
					| ((tmp[offset + 1] & 0xff) << 16)
					| ((tmp[offset + 2] & 0xff) << 8)
					| (tmp[offset + 3] & 0xff);

			int selfCode = binary % div;
			otp = Integer.toString(selfCode);
			// Pads with zeros on the left, e.g. 4321 becomes "004321".
			while (otp.length() != mDigits) {

				otp = "0" + otp;
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return otp;
	}

}
