/*
 * Hashes files, streams or byte arrays with MessageDigest and turns the digest into hex. File and
 * stream inputs are read in 8 KB pieces and give null when reading fails, while a missing
 * algorithm throws IllegalStateException. MD5 gives 32 hex characters and SHA-1 gives 40.
 */
package com.sybedor.android.kss.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 and SHA-1 digests as lower-case hex, the form the server compares.
 */
public class Encode {

    public static String MD5Encode(File file) {
        return digest("MD5", file);
    }

    public static String MD5Encode(InputStream in) {
        return digest("MD5", in);
    }

    public static String SHA1Encode(File file) {
        return digest("SHA1", file);
    }

    public static String SHA1Encode(InputStream in) {
        return digest("SHA1", in);
    }

    public static String SHA1Encode(byte[] data) {
        try {
            // The array form hashes in one call and returns no null.
            return byteArrayToHexString(MessageDigest.getInstance("SHA1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift drops the sign bits: byte 0xA5 is -91, -91 >> 4 is -6, and
            // -6 & 0xf is 10, so it writes "a5". Character.forDigit gives lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Returns null when the file cannot be read.
     */
    private static String digest(String algorithm, File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file stream is closed in the finally below, while the stream form leaves closing
            // to its caller.
            return digest(algorithm, in);
        } catch (IOException e) {
            return null;
        } finally {
            KssUtility.closeInputStream(in);
        }
    }

    /**
     * Reads the stream to its end, and returns null when that fails.
     */
    private static String digest(String algorithm, InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            return byteArrayToHexString(md.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
