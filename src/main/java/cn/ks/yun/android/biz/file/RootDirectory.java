/*
 * Lazily created singleton that, after initialize is called with a Context, holds the app's
 * external files directory and a "log" subdirectory under it. getLogDirectory returns null before
 * initialize.
 */
package cn.ks.yun.android.biz.file;

import android.content.Context;

public class RootDirectory {

    private CCDirectory mRoot;
    private CCDirectory mLogDirectory;

    private static class InstanceContext {
        private static final RootDirectory instanceObject = new RootDirectory();
    }

    public static RootDirectory getInstance() {
        return InstanceContext.instanceObject;
    }

    private RootDirectory() {
    }

    public void initialize(Context context) {
        // 初始化根目录
        mRoot = new CCDirectory(context.getExternalFilesDir("").getPath());
        // The log directory is created on disk here, under the root.
        mLogDirectory = mRoot.openDir("log");
    }

    public CCDirectory getLogDirectory() {
        return mLogDirectory;
    }
}
