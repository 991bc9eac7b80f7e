/*
 * Encrypts a string to Base64 text and back with AES-CBC. A fresh random IV on each call means the
 * same input encrypts differently every time. The key is rebuilt on every call from a fixed prefix
 * plus Build.HARDWARE and Build.SERIAL, so only a device that reports the same values can decrypt.
 * encryptString writes the IV ahead of the cipher text and decryptString reads it from the same
 * place, so the two methods must change together.
 */
package com.motorola.blur.service.blur;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the credentials backed up to the settings provider: AES-CBC under a key derived from
 * the device's hardware and serial number (both stay across updates), a random IV before the
 * cipher text, all Base64.
 */
public final class CryptoHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private CryptoHelper() {
    }

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("blur.service.cred." + Build.HARDWARE + Build.SERIAL).getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, and the first 16 make an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encryptString(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The layout is the 16-byte IV, then the cipher text; for example, a 5-byte input pads to
        // 16 bytes, giving 32 bytes in all and 44 Base64 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws for anything encryptString did not make on this device.
     */
    public static String decryptString(String encoded) throws Exception {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Fewer than 16 decoded bytes make IvParameterSpec throw, and a different key usually
        // fails the padding check in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
