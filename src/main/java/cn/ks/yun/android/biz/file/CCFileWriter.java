/*
 * Writes text to a file through a DataOutputStream opened in the constructor by the overridable
 * loadInputStream. Write calls can be chained, and release flushes and closes the stream.
 */
package cn.ks.yun.android.biz.file;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CCFileWriter {

    private DataOutputStream mOutputStream;

    public CCFileWriter(CCFile file, boolean append) {
        mOutputStream = loadInputStream(file, append);
    }

    /**
     * The append flag chooses between appending and truncating. Returns null if the file cannot be
     * opened.
     */
    DataOutputStream loadInputStream(CCFile file, boolean append) {
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(file.getFile(), append));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return output;
    }

    public CCFileWriter writeNewLine() {
        return write("\n");
    }

    public CCFileWriter write(String content) {
        try {
            // writeBytes stores only the low eight bits of each char, one byte per character; for
            // example, "A" (0x41) becomes the byte 0x41.
            mOutputStream.writeBytes(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    void release() {
        // A stream that failed to open is skipped here instead of being closed.
        if (mOutputStream == null) {
            return;
        }
        try {
            mOutputStream.flush();
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
