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
            final char[] array = new char[password.length()];
            password.getChars(0, password.length(), array, 0);
            rawKey = getRawKey(array, salt);
        }
        else {
            rawKey = getRawKeyCompat(password.getBytes());
        }
        return new String(decrypt(rawKey, toByte(cipherText)));
    }
    
    private static byte[] decrypt(final SecretKey secretKey, final byte[] array) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        final Cipher instance = Cipher.getInstance("AES");
        instance.init(Cipher.DECRYPT_MODE, secretKey);
        return instance.doFinal(array);
    }
    
    public static String encrypt(final String password, final byte[] salt, final String plainText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        if (plainText == null) {
            return null;
        }
        final char[] array = new char[password.length()];
        password.getChars(0, password.length(), array, 0);
        return toHex(encrypt(getRawKey(array, salt), plainText.getBytes()));
    }
    
    private static byte[] encrypt(final SecretKey secretKey, final byte[] array) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        final Cipher instance = Cipher.getInstance("AES");
        instance.init(Cipher.ENCRYPT_MODE, secretKey);
        return instance.doFinal(array);
    }
    
    public static byte[] generateSalt() {
        final SecureRandom secureRandom = new SecureRandom();
        final byte[] array = new byte[20];
        secureRandom.nextBytes(array);
        return array;
    }
    
    private static SecretKey getRawKey(final char[] array, final byte[] array2) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(array, array2, 295, 256)).getEncoded(), "AES");
    }
    
    private static SecretKey getRawKeyCompat(final byte[] array) throws NoSuchAlgorithmException, NoSuchProviderException {
        final KeyGenerator instance = KeyGenerator.getInstance("AES");
        final SecureRandom instance2 = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        instance2.setSeed(array);
        instance.init(128, instance2);
        return new SecretKeySpec(instance.generateKey().getEncoded(), "AES");
    }
    
    public static byte[] toByte(final String hex) {
        final int n = hex.length() / 2;
        final byte[] array = new byte[n];
        for (int i = 0; i < n; ++i) {
            final int n2 = i * 2;
            array[i] = Integer.valueOf(hex.substring(n2, n2 + 2), 16).byteValue();
        }
        return array;
    }
    
    public static String toHex(final byte[] array) {
        if (array == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; ++i) {
            appendHex(sb, array[i]);
        }
        return sb.toString();
    }
}
