/*
 * Subclass of CCFileWriter that wraps the file stream in GZIP compression. The base constructor
 * calls this override, so compression applies from the first write.
 */
package cn.ks.yun.android.biz.file;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CCFileGZipWriter extends CCFileWriter {

    public CCFileGZipWriter(CCFile file, boolean append) {
        super(file, append);
    }

    @Override
    DataOutputStream loadInputStream(CCFile file, boolean append) {
        DataOutputStream output = null;
        try {
            // With append true, each writer adds a separate gzip member to the end of the existing
            // file.
            output = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file.getFile(), append)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }
}
