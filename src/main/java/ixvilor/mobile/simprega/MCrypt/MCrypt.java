/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a fixed key and IV that the
 * constructor wraps once. bytesToHex then turns the cipher bytes into lowercase hex text for
 * sending.
 */
package ixvilor.mobile.simprega.MCrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password for the login: AES/CBC with the key and IV the server shares, sent as hex.
 */
public class MCrypt {

    private static final String iv = "SimpregaInitVec1";
    private static final String SecretKey = "SimpregaAesKey16";

    private final IvParameterSpec ivspec;
    private final SecretKeySpec keyspec;

    public MCrypt() {
        // Each string is 16 ASCII characters, so its UTF-8 bytes give a 128-bit AES key and the
        // 16-byte IV that CBC needs.
        ivspec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        keyspec = new SecretKeySpec(SecretKey.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public byte[] encrypt(String text) throws Exception {
        // A new Cipher is created per call because a Cipher keeps state between init and doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps negative bytes positive, so -1 becomes "ff" rather than a
            // sign-extended value.
            str.append(String.format("%02x", b & 0xff));
        }
        return str.toString();
    }
}
