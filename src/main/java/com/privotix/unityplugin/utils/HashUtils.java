/*
 * Turns text or bytes into an MD5 hex string. The string form encodes as UTF-8 and defers to the
 * byte form.
 */
package com.privotix.unityplugin.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * MD5 of the string's UTF-8 bytes, as 32 upper-case hex digits.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException {
        return MD5(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of the bytes, as 32 upper-case hex digits.
     */
    public static String MD5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        // A new MessageDigest is made per call, so calls share no state. For a Byte argument, %02X
        // prints two digits: -1 becomes FF.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
