/*
 * Hashes text with a salt into a hex MD5 string.
 */
package com.fenlarix.duoyinsu.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Lower-case hex MD5 of the text followed by the salt.
     */
    public String toMd5(String text, String salt) {
        try {
            // Text and salt are joined with no separator, so (ab, c) and (a, bc) give the same
            // digest.
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking and %02x keep leading zeros, so the result is always 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
