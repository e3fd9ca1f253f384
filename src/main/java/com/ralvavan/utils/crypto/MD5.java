/*
 * Hashes a string with MessageDigest and returns the digest as hex.
 */
package com.ralvavan.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * @return the MD5 of the UTF-8 bytes of the text, in lower-case hexadecimal.
     */
    public static String getHashString(String text) {
        try {
            StringBuilder hash = new StringBuilder();
            // Taking the UTF-8 bytes gives the same hash on every device, whatever the default
            // charset.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps a leading zero for each byte, so every byte gives two characters and
                // the result is always 32 characters long.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
