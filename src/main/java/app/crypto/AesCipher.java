/*
 * Encrypts and decrypts byte arrays with AES in CFB8 mode without padding, streaming through
 * CipherOutputStream or CipherInputStream into in-memory buffers. Both directions build their
 * cipher with createCipher, which accepts a key or IV of any length: a 32-byte key and a 16-byte
 * IV are used as given, and anything else is replaced by its SHA-256 or MD5 digest. The signature
 * variants derive the key by hashing the app's first signing certificate, and use the salt as the
 * IV. Checked exceptions are rethrown wrapped in RuntimeException.
 */
package app.crypto;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CFB8 encryption helpers; keys and IVs of the wrong length are replaced by their hashes
 */
public final class AesCipher {
    /**
     * The key is the SHA-256 of the first signing certificate, repeated hashCount times. hashSalt
     * is the IV, so it is MD5-hashed unless it is exactly 16 bytes. With hashCount 0 the raw
     * certificate bytes are passed on, and createCipher then hashes them once unless they are 32
     * bytes long.
     */
    @Deprecated
    public static final byte[] encryptWithSignature(Context context, int hashCount, byte[] hashSalt, byte[] data) throws RuntimeException {
        try {
            return (AesCipher.encrypt(AesCipher.hashBytes("SHA-256", AesCipher.getSignature(context), hashCount), hashSalt, data));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final byte[] encrypt(byte[] raw, byte[] iv, byte[] data) throws RuntimeException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // CFB8 with NoPadding produces exactly one output byte per input byte, so the
            // ciphertext is as long as data.
            OutputStream cos = new CipherOutputStream(output, AesCipher.createCipher(Cipher.ENCRYPT_MODE, raw, iv));
            try {
                cos.write(data);
            } finally {
                // Closing the cipher stream finishes the cipher and writes its remaining bytes.
                // The buffer is therefore read only after this close.
                cos.close();
            }
            output.close();
            return (output.toByteArray());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Derives the key and IV the same way as encryptWithSignature, so data encrypted there
     * decrypts here with the same hashCount and hashSalt.
     */
    @Deprecated
    public static final byte[] decryptWithSignature(Context context, int hashCount, byte[] hashSalt, byte[] data, byte[] digest) throws RuntimeException {
        try {
            return (AesCipher.decrypt(AesCipher.hashBytes("SHA-256", AesCipher.getSignature(context), hashCount), hashSalt, data, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return Decrypted data, or {@code null} if a digest is given and the SHA-1 of the decrypted data differs from it
     */
    public static final byte[] decrypt(byte[] raw, byte[] iv, byte[] data, byte[] digest) throws RuntimeException {
        // createCipher runs outside the try, so its RuntimeException reaches the caller without
        // further wrapping.
        InputStream cis = new CipherInputStream(new ByteArrayInputStream(data), AesCipher.createCipher(Cipher.DECRYPT_MODE, raw, iv));
        try {
            try {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                try {
                    MessageDigest hasher = MessageDigest.getInstance("SHA-1");
                    byte[] buffer = new byte[8192];
                    int read;
                    // Each chunk goes both to the output buffer and to the SHA-1 hasher, so the
                    // digest covers the whole plaintext.
                    while ((read = cis.read(buffer)) >= 0) {
                        byteOutput.write(buffer, 0, read);
                        hasher.update(buffer, 0, read);
                    }
                    // A digest mismatch returns null rather than throwing, so callers that pass a
                    // digest must check for null.
                    return ((digest == null) ? byteOutput.toByteArray() : (Arrays.equals(hasher.digest(), digest) ? byteOutput.toByteArray() : null));
                } finally {
                    byteOutput.close();
                }
            } finally {
                cis.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final Cipher createCipher(int mode, byte[] raw, byte[] iv) throws RuntimeException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
        SecretKeySpec key;
        try {
            // For example, a 10-byte or a 16-byte key becomes its 32-byte SHA-256, giving AES-256.
            // Only a key of exactly 32 bytes is used unchanged.
            key = new SecretKeySpec(((raw.length == 32) ? raw : AesCipher.hashOnce("SHA-256", raw)), "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        try {
            // CFB8 needs a 16-byte IV. For example, an 8-byte salt becomes its 16-byte MD5 digest.
            cipher.init(mode, key, new IvParameterSpec(((iv.length == 16) ? iv : AesCipher.hashOnce("MD5", iv))));
            return (cipher);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final byte[] getSignature(Context context) throws RuntimeException {
        try {
            // Only the first signature in the array is used.
            return (context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each round digests the previous round's output, and hashCount 0 returns data as passed. When
     * returnString is set, the result is lower-case hex zero-padded to twice the digest length,
     * for example 64 characters for SHA-256.
     */
    public static final Object hash(String hashAlgorithm, byte[] data, int hashCount, boolean returnString) throws NoSuchAlgorithmException {
        MessageDigest hasher = MessageDigest.getInstance(hashAlgorithm);
        for (int i = 0; i < hashCount; i++) {
            hasher.update(data);
            data = hasher.digest();
        }
        return ((!returnString) ? data : String.format(("%0" + (hasher.getDigestLength() << 1) + "x"), new BigInteger(1, data)));
    }

    public static final byte[] hashBytes(String hashAlgorithm, byte[] data, int hashCount) throws NoSuchAlgorithmException {
        return ((byte[]) AesCipher.hash(hashAlgorithm, data, hashCount, false));
    }

    public static final byte[] hashOnce(String hashAlgorithm, byte[] data) throws NoSuchAlgorithmException {
        return (AesCipher.hashBytes(hashAlgorithm, data, 1));
    }
}
