// Stand-in for com.crypto.util.Encryptor (third-party, not published on any registry). Working: random keys,
// key derivation and AES encryption, as download/AuthHeaders uses them.
package com.crypto.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys are plain ASCII text so they can travel in headers: a generated key is random letters and
 * digits; a derived key is the hex SHA-256 of the passphrase, cut to length. encrypt runs
 * AES/CBC/PKCS5Padding with the key's bytes (16, 24 or 32) and the IV's first 16 bytes, and
 * returns Base64 text.
 */
public class Encryptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public Encryptor() {
    }

    /** A random key of length letters and digits. */
    public static String generateKey(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    /** The same passphrase always gives the same key: hex SHA-256, cut to length (at most 64). */
    public static String deriveKey(String passphrase, int length) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(UTF8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b & 0xff));
        return hex.substring(0, Math.min(length, hex.length()));
    }

    public String encrypt(String plainText, String key, String iv) throws Exception {
        byte[] ivBytes = new byte[16];
        byte[] given = iv.getBytes(UTF8);
        System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, ivBytes.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(ivBytes));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(UTF8)), Base64.NO_WRAP);
    }
}
