/*
 * Symmetric encryption helper. encode turns text into UTF-8 bytes, encrypts them with Triple DES
 * in CBC mode and returns Base64 without line breaks; decode reverses this. Both build a fresh
 * Cipher on each call through cipher, so no cipher state is shared between calls.
 */
package com.sellalor.pocketdoctor.common;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密：请求参数和响应体都经过它（DESede/CBC/PKCS5Padding，UTF-8，Base64 文本）。
 */
public class Des3 {
    // 24 字节密钥和 8 字节向量
    private static final String SECRET_KEY = "pocketdoctor3deskey2016!";
    private static final String IV = "pd0cIV19";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(SECRET_KEY.getBytes(UTF_8), "DESede"),
                new IvParameterSpec(IV.getBytes(UTF_8)));
        return cipher;
    }

    /**
     * 加密：明文 → Base64 密文
     */
    public static String encode(String plainText) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any crypto or encoding failure is rethrown unchecked, so callers never get null and
            // have no fallback value; a null input fails here too.
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密：Base64 密文 → 明文
     */
    public static String decode(String encryptText) {
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptText, Base64.DEFAULT));
            return new String(data, UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
