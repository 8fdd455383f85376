/*
 * Wraps the JCE for the protocol's body encryption and request signing. encrypt and decrypt each
 * get a fresh Cipher from cipher(), so the one shared instance holds no cipher state and can serve
 * any thread. Exceptions tied to the caller's key, IV or data reach the caller, while a failure to
 * get the fixed algorithms becomes an unchecked IllegalStateException.
 */
package common;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * The protocol's encryption of request and reply bodies: AES/CBC/PKCS5Padding with the key and IV
 * given as strings (their UTF-8 bytes: 16, 24 or 32 for the key, 16 for the IV), the cipher text
 * as Base64 text.
 */
public final class CryptoHelper {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final CryptoHelper instance = new CryptoHelper();

    public static CryptoHelper getInstance() {
        return instance;
    }

    public String encrypt(String text, String key, String iv) throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The text is turned into UTF-8 bytes before encryption, and NO_WRAP keeps the Base64 on a
        // single line.
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Line breaks and spaces in the Base64 text are skipped.
     */
    public String decrypt(String text, String key, String iv) throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // A wrong key or IV usually shows up here as BadPaddingException; text that isn't Base64
        // makes decode throw IllegalArgumentException.
        byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(data, "UTF-8");
    }

    /**
     * Adds the app's key and an HMAC-SHA256 of the text made with the app's secret, as two more
     * key=value lines (the signature in lower-case hex).
     */
    public String sign(String text, String appKey, String appSecret) throws UnsupportedEncodingException {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            // An InvalidKeyException from init is a GeneralSecurityException too, so it is wrapped
            // like a missing algorithm.
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sign = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            // Masking with 0xff keeps negative bytes to two hex digits, so the 32-byte MAC always
            // gives 64 characters.
            sign.append(String.format("%02x", b & 0xff));
        }
        // The signature covers only text, not the app_key line added after it.
        return text + "\napp_key=" + appKey + "\nsign=" + sign;
    }

    private static Cipher cipher(int mode, String key, String iv) throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CIPHER);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // A key of another length throws InvalidKeyException, and an IV other than 16 bytes
        // InvalidAlgorithmParameterException; lengths count UTF-8 bytes, so a non-ASCII character
        // counts as more than one.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher;
    }
}
