package com.sybedor.android.kss.utils;

import java.io.IOException;
import java.io.InputStream;

public class KssUtility {

    /**
     * Closes the stream if there is one, ignoring any error.
     */
    public static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
