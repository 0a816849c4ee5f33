/*
 * Wraps a File, creating it empty if absent, and lends a GZip writer to a callback. The writer is
 * closed once the callback returns or throws.
 */
package cn.ks.yun.android.biz.file;

import cn.ks.yun.android.util.Callback;

import java.io.File;
import java.io.IOException;

public class CCFile {

    private File mFile = null;

    public CCFile(File file) {
        mFile = file;
        if (!file.exists()) {
            // 不存在则创建
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public File getFile() {
        return mFile;
    }

    /**
     * The writer lives only for the callback. release in finally flushes and closes it even when
     * the callback throws, so callers must not keep the writer.
     */
    public void getGzipWriter(Callback.WithP<CCFileWriter> callback, boolean append) {
        // 获取字符串写入流
        CCFileWriter writer = new CCFileGZipWriter(this, append);
        try {
            callback.onCallback(writer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writer.release();
        }
    }
}
