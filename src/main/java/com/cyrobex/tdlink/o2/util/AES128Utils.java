/*
 * AES-128 helpers in ECB mode. doEncrypt and doDecrypt work as a pair. doEncrypt pads the UTF-8
 * text with zero bytes to whole 16-byte blocks and encrypts it without cipher padding. doDecrypt
 * decrypts, drops the trailing zero bytes and decodes the rest as UTF-8, and both wrap any failure
 * in a RuntimeException. Encrypt stands apart: it uses PKCS5 padding with a key built from a
 * 16-character string and returns Base64 text.
 */
package com.cyrobex.tdlink.o2.util;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128Utils {
    private static final String TAG = "AES128Utils";

    /**
     * aes128 解密, 去除結尾補的 0x00
     */
    public static String doDecrypt(byte[] keyBytes, byte[] decryptBytes) {
        if (keyBytes != null) {
            // A key of any length other than 16 bytes is rejected before a cipher is built.
            if (keyBytes.length != 16) {
                throw new RuntimeException("key length must be 16");
            }
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // NoPadding needs input that is a whole number of 16-byte blocks; otherwise doFinal
            // throws, and the catch below rethrows the error.
            byte[] original = cipher.doFinal(decryptBytes);
            int dataLength = 0;
            // Scans back from the end for the last nonzero byte. A block holding 5 text bytes then
            // 11 zeros gives dataLength 5. If every byte is zero, dataLength stays 0 and the
            // result is an empty string.
            for (int i = original.length - 1; i >= 0; i--) {
                if (original[i] != 0x00) {
                    dataLength = i + 1;
                    break;
                }
            }
            byte[] newOriinal = new byte[dataLength];

            for (int i = 0; i < newOriinal.length; i++) {
                newOriinal[i] = original[i];
            }

            return new String(newOriinal, "UTF-8");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * aes128 加密, 內容以 0x00 補齊至 16 的倍數
     */
    public static byte[] doEncrypt(byte[] keyBytes, String resource) {
        if (keyBytes != null) {
            if (keyBytes.length != 16) {
                throw new RuntimeException("key length must be 16");
            }
        }
        try {
            byte[] originalBytes = resource.getBytes("UTF-8");
            // Rounds up to whole blocks. A 20-byte text gives ceil(1.25) = 2 blocks, which is 32
            // bytes with 12 zero bytes after the text. A 16-byte text stays one block, and an
            // empty string gives an empty result.
            int length = (int) Math.ceil(originalBytes.length / 16.0);

            byte[] encodeBytes = new byte[length * 16];

            for (int i = 0; i < originalBytes.length; i++) {
                encodeBytes[i] = originalBytes[i];
            }

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return cipher.doFinal(encodeBytes);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    public static String Encrypt(String sSrc, String sKey) throws Exception {
        if (sKey == null) {
            System.out.print("Key为空null");
            // Returns null instead of throwing when the key is missing or isn't 16 characters
            // long; the message goes only to standard output.
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            System.out.print("Key长度不是16位");
            return null;
        }
        byte[] raw = sKey.getBytes("utf-8");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");//"算法/模式/补码方式"
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

        // Base64.DEFAULT wraps long output into lines and ends it with a newline, so the receiver
        // has to accept that form.
        return Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);//此处使用BASE64做转码功能
    }

}
