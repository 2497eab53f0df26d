/*
 * Decodes URL-safe Base64 text and decrypts it with AES (ECB mode, PKCS7 padding) using the bytes
 * of a caller-supplied key string, returning the plaintext as a string. The byte-level private
 * helpers each build a fresh Cipher per call, so nothing is shared between calls.
 */
package com.oblatix.opensdk.base;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

    public static String decrypt(String key, String encData) {

        // Null or empty input is returned unchanged, with no decode attempt.
        if (TextUtils.isEmpty(encData)) {
            return  encData;
        }

        try {
            byte[] data = Base64.decode(encData, Base64.URL_SAFE);
            // The key string is turned into bytes with the platform default charset, and AES
            // accepts only 16, 24 or 32 of them; any other length makes cipher initialisation
            // throw.
            byte[] result = decrypt(key.getBytes(), data);
            return new String(result);
        } catch (Exception e) {
            // Bad Base64, a rejected key or a padding mismatch is logged here, and the method then
            // returns null. Callers must expect null as well as the plaintext.
            LogUtil.printErrStackTrace("AESCipher",e.fillInStackTrace());
        }

        return null;
    }

    private static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] encryptData = cipher.doFinal(data);
        return encryptData;
    }

    private static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        byte[] decryptData = cipher.doFinal(data);
        return decryptData;
    }
}
