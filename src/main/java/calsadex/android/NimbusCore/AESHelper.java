/*
 * Encrypts and decrypts text with AES under a key derived from a password, and passes ciphertext
 * around as uppercase hex strings. encrypt always derives its key with PBKDF2 over the password
 * and salt. decrypt uses PBKDF2 for key version 2 and otherwise a key drawn from a password-seeded
 * SHA1PRNG, so the salt only matters for version 2. generateSalt supplies the random salt, which a
 * caller must keep and pass to the matching decrypt. toHex and toByte convert between the cipher's
 * byte output and the string form.
 */
package calsadex.android.NimbusCore;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AESHelper
{
    /**
     * Writes the high nibble and then the low one; the & 0xF undoes sign extension, so byte -1
     * (0xFF) gives b >> 4 = -1, which is masked to 15 and appends "FF".
     */
    private static void appendHex(final StringBuffer sb, final byte b) {
        sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xF));
        sb.append("0123456789ABCDEF".charAt(b & 0xF));
    }
    
    public static String decrypt(final String password, final byte[] salt, final String cipherText, final int keyVersion) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (cipherText == null) {
            return null;
        }
        SecretKey rawKey;
        // version 2 uses PBKDF2, anything else the seeded-PRNG key
        if (keyVersion == 2) {
            // The password is copied into a char array because PBEKeySpec takes characters rather
            // than a String.
            final char[] passwordChars = new char[password.length()];
            password.getChars(0, password.length(), passwordChars, 0);
            rawKey = getRawKey(passwordChars, salt);
        }
        else {
            rawKey = getRawKeyCompat(password.getBytes());
        }
        // The plaintext bytes become a String again through the platform default charset, which
        // matches the getBytes() call in encrypt.
        return new String(decrypt(rawKey, toByte(cipherText)));
    }
    
    private static byte[] decrypt(final SecretKey secretKey, final byte[] cipherBytes) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The bare "AES" transformation leaves mode and padding to the provider's defaults;
        // encrypt requests the same string, so both sides use the same defaults on a given
        // provider.
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(cipherBytes);
    }
    
    public static String encrypt(final String password, final byte[] salt, final String plainText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        if (plainText == null) {
            return null;
        }
        final char[] passwordChars = new char[password.length()];
        password.getChars(0, password.length(), passwordChars, 0);
        return toHex(encrypt(getRawKey(passwordChars, salt), plainText.getBytes()));
    }
    
    private static byte[] encrypt(final SecretKey secretKey, final byte[] plainBytes) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(plainBytes);
    }
    
    public static byte[] generateSalt() {
        final SecureRandom secureRandom = new SecureRandom();
        // Gives 20 random bytes; the same array must reach decrypt for ciphertext made with key
        // version 2.
        final byte[] salt = new byte[20];
        secureRandom.nextBytes(salt);
        return salt;
    }
    
    private static SecretKey getRawKey(final char[] password, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with HMAC-SHA1, 295 iterations and a 256-bit output, so the resulting AES key is
        // 32 bytes long.
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, 295, 256)).getEncoded(), "AES");
    }
    
    private static SecretKey getRawKeyCompat(final byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // The password bytes seed the generator that KeyGenerator draws the 128-bit key from;
        // getInstance throws NoSuchProviderException when no provider named "Crypto" is installed.
        final SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        secureRandom.setSeed(seed);
        keyGenerator.init(128, secureRandom);
        return new SecretKeySpec(keyGenerator.generateKey().getEncoded(), "AES");
    }
    
    public static byte[] toByte(final String hex) {
        // Each byte takes two hex digits and an odd trailing character is dropped. For example,
        // "0AFF" yields {10, -1} because Integer.valueOf("FF", 16) is 255 and byteValue wraps it
        // to -1, while "0AF" yields {10}.
        final int length = hex.length() / 2;
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            final int start = i * 2;
            bytes[i] = Integer.valueOf(hex.substring(start, start + 2), 16).byteValue();
        }
        return bytes;
    }
    
    public static String toHex(final byte[] bytes) {
        // A null array yields an empty string rather than an exception.
        if (bytes == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            appendHex(sb, bytes[i]);
        }
        return sb.toString();
    }
}
