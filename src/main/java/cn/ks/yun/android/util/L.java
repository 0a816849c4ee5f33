/*
 * Logging helpers, of which only e writes anything. It appends the message and a newline to
 * log.txt under the "log" cache folder. The path is worked out on first use and kept in LOG, and
 * the write itself is handed to ThreadPool.
 */
package cn.ks.yun.android.util;

import java.io.FileWriter;
import java.io.IOException;

public class L {
    static String LOG = null;

    public static void i(String msg) {
    }

    private static void writeLog(final String msg) {
        ThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // Opened in append mode and closed after each message, so the file grows
                    // across runs. IO failures are only printed.
                    FileWriter fw = new FileWriter(LOG, true);

                    try {
                        fw.write(msg);
                        fw.write("\n");
                    } finally {
                        fw.close();
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    public static void d(String msg) {
    }

    public static void e(String msg) {
        if (LOG == null) {
            LOG = PathUtil.getInstance().getCacheRootPath("log") + "/log.txt";
        }

        writeLog(msg);

    }

    public static void e(String tag, String msg) {
    }
}
