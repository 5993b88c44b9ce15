/*
 * Encrypts text to Base64 or decrypts Base64 back to text with DES in ECB mode and PKCS5 padding,
 * both directions going through one method.
 */
package com.daldetec.basepluginlibrary.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具类，密文以Base64文本保存
 */
public class DESUtil {

    /**
     * @param value 明文或密文
     * @param key   密钥，取前8个字节
     * @param mode  1加密，2解密
     * @return 结果文本，失败返回null
     */
    public static String des(String value, String key, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // mode goes straight to Cipher.init, so 1 and 2 are Cipher.ENCRYPT_MODE and
            // DECRYPT_MODE; DESKeySpec throws when the key has fewer than 8 bytes, which ends in
            // null.
            cipher.init(mode, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            if (mode == Cipher.ENCRYPT_MODE) {
                // Padding always adds 1 to 8 bytes: 5 plaintext bytes become 8 cipher bytes and 12
                // Base64 characters, while 8 bytes become 16 and 24.
                return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            }
            // Malformed Base64, a wrong key or bad padding throw here and give null.
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.e("DES处理失败：" + e);
            return null;
        }
    }
}
