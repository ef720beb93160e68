/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters, two for each of
 * the 16 digest bytes.
 */
package com.sellalor.pocketdoctor.util;

import java.security.MessageDigest;

/**
 * MD5 摘要，小写十六进制（环信登录密码）。
 */
public class MD5Encrypt {

    public static String encryptMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a negative byte into 0 to 255, so byte -1 prints as ff, not as a
                // sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null input, comes back wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
