package com.drametix.keycloak.agent.commons.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.keycloak.common.util.Base64;

/**
 * <p>Cryptography utility class.</p>
 */
public final class CryptoUtils {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = "sasidp-agent-iv1".getBytes();
    private static SecretKey sharedKey = new SecretKeySpec("sasidp-agent-key".getBytes(), "AES");
    private static String hashingKey = "";
    private static byte[] maskKey = "sasidp".getBytes(StandardCharsets.UTF_8);

    private CryptoUtils() {}

    /**
     * Helper method for creating a keyed SHA-256 hash, encoded in Base64.
     *
     * @param data Data to hash
     * @return
     */
    public static String digest(final String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeBytes(digest.digest((hashingKey + data).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new GeneralRuntimeException(e);
        }
    }

    /**
     * Helper method for encrypting a string using the shared AES key.<p>
     * AES/CBC/PKCS5Padding is used with the static IV.
     *
     * @param input
     * @return
     */
    public static String encrypt(final String input) {
        return encrypt(input, sharedKey);
    }

    /**
     * Encrypt and encode to Base64 with the given key, using AES/CBC/PKCS5Padding with the static IV.
     *
     * @param input         Value to encrypt, UTF-8 encoding is used
     * @param encryptionKey The AES key to use
     * @return
     */
    public static String encrypt(final String input, SecretKey encryptionKey) {
        return Base64.encodeBytes(aesEncrypt(input.getBytes(StandardCharsets.UTF_8), encryptionKey, IV));
    }

    /**
     * Helper method for initing AES.
     *
     * @param input         Input text to encrypt
     * @param encryptionKey The encryption to use for AES encryption
     * @param iv	
     * @return AES encrypted data
     */
    public static byte[] aesEncrypt(final byte[] input, final SecretKey encryptionKey, final byte[] iv) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, encryptionKey, iv).doFinal(input);
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Helper method for getting a cipher to do the encrypting or decrypting.
     *
     * @param mode        Either encrypt/decrypt mode
     * @param encryptKey  Encryption, decryption key to use
     * @param iv	      Initialization vector
     * @return Cipher
     * @throws GeneralSecurityException Security exception encountered when getting the Cipher
     */
    private static Cipher cipher(final int mode, SecretKey encryptKey, final byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, encryptKey, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Masks the value in base64 format.
     */
    public static String mask(String value) {
        if(value == null) {
            return null;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] ^= maskKey[i % maskKey.length];
        }
        return Base64.encodeBytes(bytes);
    }
    
    public static SecretKey getSharedKey() {
        return sharedKey;
    }
}
