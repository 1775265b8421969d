/*
 * Opens a password-protected key file and uses the AES key inside it to encrypt and decrypt
 * strings. The constructor derives a 3DES key and IV from the password and an 8-byte salt with
 * Mash, decrypts the file body, then checks an 8-byte verifier and an HMAC-style SHA-1 tag before
 * keeping the XML text in XMLContents. encrypt and decrypt take a Base64 AES-256 key from between
 * the start and end tags of that text and apply AES-GCM. Their wire format is a 16-byte nonce
 * followed by ciphertext and tag, all Base64-encoded. Call hasAesKey first, because the cipher
 * methods read XMLContents without checking it.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.crypto;

import com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.exception.TokenValidatorWrapperException;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.jboss.logging.Logger;

public class AgentKeyFile {
    private static final byte[] DEFAULT_PASSWORD = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
    private static final Logger LOGGER = Logger.getLogger(AgentKeyFile.class.getName());
    /**
     * Stays null until openRawFile passes both the verifier and the MAC check, so a null value
     * means no file was given.
     */
    private String XMLContents = null;

    /* 128 bit nonce (IV) */
    private static final int NonceBitSize = 128;
    /**
     * GCM tag length in bits, so each ciphertext ends with a 16-byte tag.
     */
    private static final int MacBitSize = 128;
    /**
     * Bit sizes are divided by BitSizeDivisor to get byte counts: 256 gives a 32-byte key and the
     * nonce size 128 gives a 16-byte nonce.
     */
    private static final int KeyBitSize = 256;
    private static final int BitSizeDivisor = 8;
    private static final String EncryptionAlgorithm = "AES/GCM/NoPadding";
    private static final String StartingAesKeyTag = "<DrameTix>";
    private static final String EndingAesKeyTag = "</DrameTix>";

    /**
     * A null keyFile leaves XMLContents null, so hasAesKey returns false. Any failure while
     * opening surfaces as TokenValidatorWrapperException.
     */
    public AgentKeyFile(byte[] keyFile, byte[] password) {
        if (keyFile != null) {
            openRawFile(keyFile, password);
        }
    }

    private void openRawFile(byte[] file, byte[] password) {

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            // A null password falls back to the built-in default bytes for both key derivation and
            // the MAC.
            if (password == null) {
                password = AgentKeyFile.DEFAULT_PASSWORD;
            }

            // The file starts with an 8-byte salt and the rest is 3DES ciphertext. A file shorter
            // than 8 bytes makes the later length negative, which throws and is wrapped.
            byte[] salt = getBytesFromArray(file, 0, 8);
            byte[] keyVerify = sha.digest(concatenateByteArrays(password, salt));
            // 200 Mash rounds over password plus salt yield 24 bytes: 16 for the key and 8 for the
            // IV.
            byte[] SaltMashedPass = Mash(concatenateByteArrays(password, salt), 24, 200);
            byte[] keys = new byte[24];

            // The 24-byte 3DES key is mash bytes 0-15 followed by bytes 0-7 again, so the third
            // subkey equals the first.
            System.arraycopy(SaltMashedPass, 0, keys, 0, 16);
            System.arraycopy(SaltMashedPass, 0, keys, 16, 8);

            // Bytes 16-23 of the mash, which are not used in the key, become the CBC IV.
            byte[] IV = getBytesFromArray(SaltMashedPass, 16, 8);
            int dataLen = file.length - 8;
            byte[] data = getBytesFromArray(file, 8, dataLen);
            byte[] decrypted = decryptData(data, keys, IV);

            // Get the key verification chars
            byte[] keyVerify2 = getBytesFromArray(decrypted, 0, 8);

            //compare them to see if we have an invalid file.
            if (!compareHashes(keyVerify, keyVerify2, 8)) {
                throw new Exception("Invalid file: Key verification failed");
            }

            // The plaintext layout is an 8-byte verifier, then the XML, then a 20-byte SHA-1 MAC.
            // For 100 decrypted bytes, the XML is bytes 8-79 (72 bytes) and the MAC is bytes
            // 80-99.
            byte[] output = getBytesFromArray(decrypted, 8, decrypted.length - 28);

            //Convert to a string
            String XML = new String(output, "UTF-8");

            // Now we get to the MAC, so first get the original MAC
            byte[] MAC = getBytesFromArray(decrypted, decrypted.length - 20, 20);

            // Mash the password
            byte[] MacMash = Mash(password, 16, 1);

            //resize to a fixed size of 64 bytes
            byte[] key1 = new byte[64];
            // The MAC key is a one-round 16-byte mash of the password only, zero-padded to the
            // 64-byte SHA-1 block.
            System.arraycopy(MacMash, 0, key1, 0, 16);

            byte[] key2 = new byte[64];
            // Builds the outer pad (0x5C) and inner pad (0x36) of the standard HMAC construction
            // from the same padded key.
            for (int i = 0; i < 64; i++) {
                key2[i] = (byte) (key1[i] ^ 0x5C);
                key1[i] ^= 0x36;
            }

            // The inner hash covers only the XML bytes, so the verifier and MAC are not
            // authenticated.
            byte[] stage1 = sha.digest(concatenateByteArrays(key1, output));
            byte[] ourMAC = sha.digest(concatenateByteArrays(key2, stage1));

            // The full 20-byte MAC must match, unlike the 8-byte prefix check on the verifier.
            if (!compareHashes(ourMAC, MAC)) {
                throw new Exception("Invalid file: incorrect MAC");
            }

            // The text is assigned only after both checks pass, so a rejected file never leaves
            // partial contents.
            XMLContents = XML;

        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Unable to open the agent key file", ex);
            throw new TokenValidatorWrapperException(ex);
        } catch (Exception ex) {
            LOGGER.error("Unable to open the agent key file", ex);
            throw new TokenValidatorWrapperException(ex);
        }
    }

    /**
     * Decrypt using 3DES
     */
    private static byte[] decryptData(byte[] inData, byte[] tdesKey, byte[] tdesIV) {

        // A wrong key usually shows up as a padding error from doFinal, which is wrapped in
        // TokenValidatorWrapperException and caught again by openRawFile.
        try {
            // Create secret key object
            SecretKey key = new SecretKeySpec(tdesKey, "DESede");
            IvParameterSpec iv = new IvParameterSpec(tdesIV);

            // Get an instance of a 3DES cipher object, set CBC mode, PKCS5 padding
            Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            // Initiate the cipher
            decipher.init(Cipher.DECRYPT_MODE, key, iv);

            // Create a plain text array and fill it with plain text
            byte[] plainText = decipher.doFinal(inData);
            return plainText;
        } catch (Exception ex) {
            LOGGER.error("Unable to decrypt.", ex);
            throw new TokenValidatorWrapperException(ex);
        }
    }

    /**
     * copyOfRange zero-fills past the end of src, so a short array yields trailing zeros rather
     * than an error. A negative length or an index beyond src.length throws.
     */
    private byte[] getBytesFromArray(byte[] src, int index, int length) {
        return Arrays.copyOfRange(src, index, index + length);
    }

    private byte[] concatenateByteArrays(byte[] left, byte[] right) {
        byte[] val = new byte[left.length + right.length];
        System.arraycopy(left, 0, val, 0, left.length);
        System.arraycopy(right, 0, val, left.length, right.length);
        return val;
    }

    /**
     * Expands inData to outLen bytes in SHA-1 blocks. Each block hashes a 2-byte big-endian prefix
     * holding its byte offset, followed by the data. For outLen 24 the buffer is 40 bytes, so
     * blocks at offsets 0 and 20 are filled. Each further round then rehashes the whole 40-byte
     * buffer the same way. Returns null if SHA-1 is unavailable.
     */
    private static byte[] Mash(byte[] inData, int outLen, int iterations) {

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            int defaultHashDigestSize = sha.getDigestLength();
            int bufSize = roundUpToMultipleOf(outLen, defaultHashDigestSize);

            byte[] buf = new byte[bufSize];
            byte[] outBuf = new byte[bufSize];
            byte[] shaed;

            int i;
            int currentIndex;

            byte[] mangler = new byte[inData.length + 2];

            for (i = 0; i < outLen; i += defaultHashDigestSize) {
                // first hash through
                currentIndex = i;
                mangler[0] = (byte) (currentIndex >> 8);
                mangler[1] = (byte) currentIndex;
                System.arraycopy(inData, 0, mangler, 2, inData.length);
                shaed = sha.digest(mangler);
                System.arraycopy(shaed, 0, outBuf, i, shaed.length);
            }

            byte[] bigMangler = new byte[bufSize + 2];
            // The first pass counts as one iteration, so iterations 1 does no rehash and 200 does
            // 199.
            while (iterations-- > 1) // do one less than iterations
            {
                // put outBuf into buf for re hashing
                System.arraycopy(outBuf, 0, buf, 0, bufSize);

                for (i = 0; i < bufSize; i += defaultHashDigestSize) {
                    currentIndex = i;
                    bigMangler[0] = (byte) (currentIndex >> 8);
                    bigMangler[1] = (byte) currentIndex;
                    System.arraycopy(buf, 0, bigMangler, 2, bufSize);
                    shaed = sha.digest(bigMangler);
                    System.arraycopy(shaed, 0, outBuf, i, shaed.length);
                }
            }

            // Extra bytes from rounding up to whole digests are dropped, keeping the first outLen
            // bytes.
            byte[] outb = new byte[outLen];
            System.arraycopy(outBuf, 0, outb, 0, outb.length);
            return outb;
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Unable to Mash", ex);
        }
        return null;
    }

    private static boolean isPowerOf2(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }

    private static int modPowerOf2(int a, int b) {
        return a & (b - 1);
    }

    private static int roundDownToMultipleOf(int n, int m) {
        if (isPowerOf2(m)) {
            return n - modPowerOf2(n, m);
        } else {
            return n - (n % m);
        }
    }

    /**
     * Rounds n up to a multiple of m. For example, (24, 20) rounds 43 down to 40, and (24, 16)
     * takes 39 - (39 & 15) = 32 through the power-of-two path.
     */
    private static int roundUpToMultipleOf(int n, int m) {
        return roundDownToMultipleOf(n + m - 1, m);
    }

    /**
     * Compares the full length of Hash1, so Hash1 must not be null: its length is read before the
     * null check in the other overload.
     */
    private static boolean compareHashes(byte[] Hash1, byte[] Hash2) {
        return compareHashes(Hash1, Hash2, Hash1.length);
    }

    /**
     * Returns false when either array is null or shorter than toLength. Otherwise only the first
     * toLength bytes are compared.
     */
    private static boolean compareHashes(byte[] Hash1, byte[] Hash2, int toLength) {
        if (Hash1 == null || Hash2 == null) {
            return false;
        }

        boolean bEqual = false;

        if (Hash1.length >= toLength && Hash2.length >= toLength) {
            bEqual = MessageDigest.isEqual(Arrays.copyOf(Hash1, toLength), Arrays.copyOf(Hash2, toLength));
        }
        return bEqual;
    }

    public boolean hasAesKey() {
        return XMLContents != null && XMLContents.contains(AgentKeyFile.StartingAesKeyTag) && XMLContents.contains(AgentKeyFile.EndingAesKeyTag);
    }


    /**
     * Returns the text between the first start tag and the first end tag. This requires hasAesKey
     * to be true, or the string calls throw.
     */
    private String loadAesKey() {
        String aesKey;
        int start, end;

        start = XMLContents.indexOf(AgentKeyFile.StartingAesKeyTag) + AgentKeyFile.StartingAesKeyTag.length();
        end = XMLContents.indexOf(AgentKeyFile.EndingAesKeyTag);
        aesKey = XMLContents.substring(start, end);

        return aesKey;
    }

    public String encrypt(String plainText) {
        String cipherText = null;

        byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
        try {
            String key = loadAesKey();
            byte[] encrypted = aesEncryption(data, key);
            String encoded = DatatypeConverter.printBase64Binary(encrypted);
            // Line breaks are stripped so the Base64 result is a single line.
            cipherText = encoded.replace("\n", "").replace("\r", "");
        } catch (Exception ex) {
            LOGGER.error("Unable to encrypt", ex);
            throw new TokenValidatorWrapperException(ex);
        }

        return cipherText;
    }

    public String decrypt(String encryptedBase64) {
        LOGGER.debug("Decrypt Starts ");
        String plainTextStr = null;

        // Only null or empty input throws here. Any later failure is logged and null is returned
        // instead of an exception.
        if (encryptedBase64 == null || encryptedBase64.length() == 0 ) {
            throw new IllegalArgumentException("No data to decrypt");
        }

        try {
            byte[] encrypted = DatatypeConverter.parseBase64Binary(encryptedBase64);
            String Key = loadAesKey();
            byte[] plainText = aesDecryption(encrypted, Key);
            plainTextStr =  new String(plainText, StandardCharsets.UTF_8);

        } catch (Exception ex) {
            LOGGER.error("Unable to decrypt", ex);
        }

        return plainTextStr;
    }

    private  byte[] aesEncryption(byte[] data, String Key) throws Exception {
        ByteBuffer byteBuffer = null;
        byte[] aesEncryptionArray = new byte[0];
        byte[] iv = null;

        try {
            iv = getNonce();
            Cipher cipher = Cipher.getInstance(AgentKeyFile.EncryptionAlgorithm);
            // The associated data is empty, so only the nonce, key and ciphertext are
            // authenticated.
            AEADParameterSpec parameterSpec = new AEADParameterSpec(iv, AgentKeyFile.MacBitSize,new byte[]{});
            cipher.init(Cipher.ENCRYPT_MODE, getKey(Key), parameterSpec);

            byte[] cipherText = cipher.doFinal(data);

            byteBuffer = ByteBuffer.allocate(iv.length + cipherText.length);
            byteBuffer.put(iv);
            byteBuffer.put(cipherText);
            // Output is the 16-byte nonce followed by ciphertext and tag. For example, 10
            // plaintext bytes give 16 + 10 + 16 = 42 bytes.
            aesEncryptionArray = (byteBuffer!= null) ? byteBuffer.array() : aesEncryptionArray;

        } catch (Exception ex) {
            LOGGER.error("Unable to encrypt AES", ex);
            throw ex;
        }
        return aesEncryptionArray;
    }

    /**
     * Only InvalidCipherTextException yields null here. Other errors propagate to decrypt, which
     * also turns them into null.
     */
    private static byte[] aesDecryption(byte[] data, String Key) throws Exception {
        byte[] plainText = null;
        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(data);

        try {
            Cipher cipher = Cipher.getInstance(AgentKeyFile.EncryptionAlgorithm);
            byte[] myNonce = new byte[AgentKeyFile.NonceBitSize/AgentKeyFile.BitSizeDivisor];
            fileInputStream.read(myNonce);

            AEADParameterSpec parameterSpec = new AEADParameterSpec(myNonce, AgentKeyFile.MacBitSize, new byte[0]);
            cipher.init(Cipher.DECRYPT_MODE, getKey(Key), parameterSpec);

            // This relies on the decrypt-mode output size being the input length minus the 16-byte
            // tag, which equals the bytes left after the nonce.
            byte[] cipherText = new byte [cipher.getOutputSize(data.length)];
            fileInputStream.read(cipherText);
            plainText = cipher.doFinal(cipherText);
        } catch (InvalidCipherTextException ex) {
            LOGGER.error("Unable to decrypt AES", ex);
        }
        return plainText;
    }

    private static byte[] getNonce() throws Exception {
        byte[] randomNonce = new byte[NonceBitSize/BitSizeDivisor];
        SecureRandom rng = new SecureRandom();

        // Also installs this generator as the process-wide default random source for Bouncy
        // Castle.
        CryptoServicesRegistrar.setSecureRandom(rng);
        rng.nextBytes(randomNonce);

        if (randomNonce == null || randomNonce.length != NonceBitSize/BitSizeDivisor) {
            throw new IllegalArgumentException("16 bit nonce required");
        }
        return randomNonce;
    }

    /**
     * The key text must decode to exactly 32 bytes. Any other length throws
     * IllegalArgumentException.
     */
    private static SecretKeySpec getKey(String AesKey) throws Exception{
        byte[] key = DatatypeConverter.parseBase64Binary(AesKey);

        if (key == null || key.length != AgentKeyFile.KeyBitSize/AgentKeyFile.BitSizeDivisor) {
            throw new IllegalArgumentException("256 bit key required");
        }
        return new SecretKeySpec(key, "AES");
    }
}
