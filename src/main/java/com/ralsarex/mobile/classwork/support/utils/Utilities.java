/*
 * md5 hashes the UTF-8 bytes of text into 32 lowercase hex characters, and logs and returns null
 * on failure.
 */
package com.ralsarex.mobile.classwork.support.utils;

import java.security.MessageDigest;

public class Utilities {

    /** MD5，小写十六进制 */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask makes each byte 0 to 255, so -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            L.e("Utilities", e);
            return null;
        }
    }
}
