package com.sybedor.android.kss.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for transfers when the server answers crypto = 1. Every cipher is AES/CBC/PKCS5Padding
 * keyed by a text: its SHA-256 (of the UTF-8 bytes) gives the 16-byte key (bytes 0-15) and the IV
 * (bytes 16-31). Each block is encrypted on its own with doFinal, so it decrypts on its own too.
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The handshake cipher: its text is "clientKey:clientTime:xid:domainId:userXid", all numbers
     * in decimal.
     */
    public static Cipher initAESCipher(int mode, String clientKey, long clientTime, long xid,
            long domainId, long userXid) throws Exception {
        return initAESCipher(mode, clientKey + ":" + clientTime + ":" + xid + ":" + domainId
                + ":" + userXid);
    }

    /**
     * The data cipher, keyed by the text key the handshake returned.
     */
    public static Cipher initAESCipher(int mode, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }

    /**
     * The server sends the data key encrypted by the handshake cipher, in Base64.
     */
    public static String decryptKey(Cipher cipher, String encryptedKey) throws Exception {
        return new String(cipher.doFinal(Base64.decode(encryptedKey, Base64.DEFAULT)), "UTF-8");
    }

    /**
     * Decrypts one downloaded block file into dst, replacing dst.
     */
    public static void decryptFile(String key, File src, File dst) throws Exception {
        Cipher cipher = initAESCipher(Cipher.DECRYPT_MODE, key);
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                byte[] plain = cipher.update(buffer, 0, len);
                if (plain != null) {
                    out.write(plain);
                }
            }
            out.write(cipher.doFinal());
        } finally {
            KssUtility.closeInputStream(in);
            if (out != null) {
                out.close();
            }
        }
    }
}
