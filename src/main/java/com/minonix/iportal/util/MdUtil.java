/*
 * MD5 hashes the UTF-8 bytes of a string and hex-encodes the 16 result bytes, two digits each;
 * MD5_key only adds the empty-input check in front.
 */
package com.minonix.iportal.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits (file names of downloads, the device key).
 */
public class MdUtil {

    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Using UTF-8 gives the same digest on every device whatever its default charset; a
            // null text throws NullPointerException here.
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xf keeps each nibble in 0..15, so every byte yields exactly two
                // digits and the result is always 32 characters long.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** digest of a key such as the device serial; "" when there is no key */
    public static String MD5_key(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        return MD5(key);
    }
}
