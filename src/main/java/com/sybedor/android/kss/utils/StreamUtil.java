/*
 * Copies bytes from one file onto the end of another in 8 KiB chunks, stopping at a byte limit or
 * at end of input, and closes both streams even when a read or write fails.
 */
package com.sybedor.android.kss.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * Appends the first len bytes of src to dst, or all of src when len is negative.
     */
    public static void copy(File src, File dst, long len) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst, true);
            long left = len < 0 ? Long.MAX_VALUE : len;
            byte[] buffer = new byte[8192];
            int read;
            while (left > 0
                    && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            KssUtility.closeInputStream(in);
            if (out != null) {
                out.close();
            }
        }
    }
}
