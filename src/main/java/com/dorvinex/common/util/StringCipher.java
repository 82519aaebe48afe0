/*
 * Encrypts strings with AES-CBC under a key hashed from a passphrase; encrypt puts a fresh random
 * IV before the cipher text, and decrypt splits the decoded bytes at sixteen to read it back.
 */
package com.dorvinex.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of values the app stores, under a key it is given. The text is Base64 of a
 * random IV followed by the cipher text.
 */
public class StringCipher {
    private final SecretKeySpec key;

    public StringCipher(String key) {
        try {
            // SHA-256 gives 32 bytes; the first 16 make an AES-128 key, so any passphrase length
            // works.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The IV is copied into a longer array and the cipher text appended, e.g. a 5-byte
            // string pads to 16, giving 32 bytes before Base64.
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            // Failures of the padding check, as with a wrong key, come out as
            // IllegalStateException like any other crypto error.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
