/*
 * Installed as an uncaught-exception handler, it writes the crash time and stack trace into a new
 * file in the log directory, then ends the process.
 */
package cn.ks.yun.android.biz.log;

import android.util.Log;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.biz.file.CCDirectory;
import cn.ks.yun.android.biz.file.CCFile;
import cn.ks.yun.android.biz.file.CCFileWriter;
import cn.ks.yun.android.biz.file.RootDirectory;
import cn.ks.yun.android.util.Callback;
import cn.ks.yun.android.util.DateConverter;
import cn.ixdetor.android.utils.SPUtils;

public class CrashCollector implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, final Throwable e) {
        final String date = new DateConverter("yyyyMMddHHmmss")
                .getStringValue(System.currentTimeMillis());
        CCDirectory root = RootDirectory.getInstance()
                .getLogDirectory();
        // The file name joins a fixed prefix, the crash time as yyyyMMddHHmmss and the stored
        // domain name and domain ID, each empty when not saved.
        CCFile newFile = root.openFile("android_3.2.3"
                        + "_" + date + "_"
                        + SPUtils.get(SybedorApplication.getInstance(), "domain_name","" ) + "_"
                        + SPUtils.get(SybedorApplication.getInstance(), "domain_id","" ) + ".zip");
        newFile.getGzipWriter(new Callback.WithP<CCFileWriter>() {
            @Override
            public void onCallback(CCFileWriter writer) {
                writer.writeNewLine().write(date)
                        .writeNewLine().write(Log.getStackTraceString(e));
            }
        }, true);
        // Exits with status 0 right after the write call; the exception is not rethrown or passed
        // on to another handler.
        System.exit(0);
    }

}
