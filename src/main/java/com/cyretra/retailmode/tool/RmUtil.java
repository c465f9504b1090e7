package com.cyretra.retailmode.tool;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivation and text encryption of the tool: a 128-bit AES key from a password by
 * PBKDF2WithHmacSHA1 over RMSALT with RMCOUNTER rounds, used with RMALGORITHM and the IV RMIVSTR.
 * The native library derives the same key for the content files.
 */
public class RmUtil {

    private static final int KEY_LENGTH = 128;

    public static SecretKey generateKey(String password) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(RmConstants.RMKEYGENALGORITHM);
        KeySpec spec = new PBEKeySpec(password.toCharArray(), RmConstants.RMSALT.getBytes("UTF-8"),
                RmConstants.RMCOUNTER, KEY_LENGTH);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /** Encrypts text with the key derived from password; Base64 of the cipher text. */
    public static String encrypt(String text, String password) throws Exception {
        Cipher cipher = Cipher.getInstance(RmConstants.RMALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, generateKey(password),
                new IvParameterSpec(RmConstants.RMIVSTR.getBytes("UTF-8")));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), 0);
    }
}
