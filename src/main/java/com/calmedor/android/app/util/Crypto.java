package com.calmedor.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calmedor.android.app.WMApp;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for values kept on the device. The key comes from a pin made once per
 * install; the IV travels in front of the cipher text, and the whole is Base64.
 */
public class Crypto {
    private static final String PREFS_NAME = "crypto";
    private static final String PREF_PIN = "pin";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] sPin;

    private Crypto() {
    }

    /**
     * This install's pin: random bytes made on first use and kept in private preferences (only
     * in memory when there is no application context).
     */
    public static synchronized byte[] getPin() {
        if (sPin == null) {
            Context context = WMApp.getApp();
            SharedPreferences prefs = context != null
                    ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
            String stored = prefs != null ? prefs.getString(PREF_PIN, null) : null;
            if (stored != null) {
                sPin = Base64.decode(stored, Base64.NO_WRAP);
            } else {
                sPin = new byte[32];
                RANDOM.nextBytes(sPin);
                if (prefs != null) {
                    prefs.edit().putString(PREF_PIN, Base64.encodeToString(sPin, Base64.NO_WRAP)).commit();
                }
            }
        }
        return sPin.clone();
    }

    /**
     * AES-256 key from the pin: its SHA-256 digest.
     */
    public static SecretKey deriveKeyPad(byte[] pin) {
        try {
            return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pin), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts the UTF-8 text. The salt, when given, is used as the IV (its first 16 bytes,
     * zero-padded); otherwise a random IV is used.
     */
    public static String encrypt(String plainText, SecretKey key, byte[] salt) {
        try {
            byte[] iv = salt != null ? Arrays.copyOf(salt, IV_LENGTH) : new byte[IV_LENGTH];
            if (salt == null) {
                RANDOM.nextBytes(iv);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't encrypt", e);
        }
    }

    /**
     * Decrypts what {@link #encrypt} made, reading the IV from the text itself.
     *
     * @throws IllegalArgumentException when the text is missing, malformed or made with another key
     */
    public static String decryptNoSalt(String encrypted, SecretKey key) {
        if (encrypted == null) {
            throw new IllegalArgumentException("Nothing to decrypt");
        }
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted text is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Can't decrypt", e);
        }
    }
}
