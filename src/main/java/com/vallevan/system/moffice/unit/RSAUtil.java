/*
 * Turns a Base64 X.509 public key into an RSAPublicKey and then encrypts UTF-8 text with it. The
 * output is Base64 on one line. Callers call getPublicKey first and pass its result to
 * publicEncrypt.
 */
package com.vallevan.system.moffice.unit;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加密（登录密码）。
 */
public class RSAUtil {
    private static final String RSA = "RSA";
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * 由 Base64 的 X.509 公钥得到 RSA 公钥。
     */
    public static RSAPublicKey getPublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes;
        try {
            // Bad Base64 is rethrown as InvalidKeySpecException, so callers handle one checked
            // type for a bad key.
            bytes = Base64.decode(publicKey, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * 公钥加密，结果为 Base64 文本；明文为 null 时返回 null。
     */
    public static String publicEncrypt(String data, RSAPublicKey publicKey) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 padding limits the input to the key size minus 11 bytes: a 2048-bit key takes
            // at most 256-11 = 245 bytes. Longer text throws, and the error is rethrown below as
            // unchecked.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the ciphertext on one line with no newline characters.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("加密失败", e);
        }
    }
}
