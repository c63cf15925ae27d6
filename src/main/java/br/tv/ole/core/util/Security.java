/*
 * Static cryptographic helpers: RSA and AES-CBC decryption of whole messages, and SHA digests
 * returned as lowercase hex strings. Digest helpers return null instead of throwing on null input
 * or an unsupported size.
 */
package br.tv.ole.core.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class Security {

    public static byte[] decryptRSA(byte[] message, Key privateKey) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        return c.doFinal(message);
    }

    public static byte[] decryptAES(byte[] message, Key key, IvParameterSpec iv) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // CBC needs the same IV that was used for encryption. With a wrong key or corrupted data,
        // removing the PKCS5 padding usually fails with BadPaddingException.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, iv);
        return c.doFinal(message);
    }

    /**
     * Text is hashed as its UTF-8 bytes, and null text returns null.
     */
    public static String shaEncode(String text, int size) {
        if (text != null) {
            try {
                return shaEncode(text.getBytes("UTF-8"), size);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String shaEncode(byte[] array, int size) {
        if (array != null) {
            try {
                // The size picks the algorithm, so 256 gives "SHA-256". An unsupported size throws
                // NoSuchAlgorithmException, which is caught, and null is returned.
                MessageDigest digester = MessageDigest.getInstance("SHA-" + size);
                return bytesToHex(digester.digest(array));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String bytesToHex(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        int halfByte;
        for (byte aData : data) {
            halfByte = (aData & 0xFF);
            // Adding 256 always gives three hex digits, and the first is dropped to keep a
            // zero-padded pair. Example: byte 0x0A → 266 → "10a" → "0a", and byte -1 → 255 → 511 →
            // "1ff" → "ff".
            buffer.append(Integer.toString(halfByte + 256, 16).substring(1));
        }
        return buffer.toString();
    }
}
