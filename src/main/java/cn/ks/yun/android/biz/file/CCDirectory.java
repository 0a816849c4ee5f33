/*
 * Wraps a directory path, creating the directory and any missing parents on construction. Child
 * directories and files are built by joining names with "/".
 */
package cn.ks.yun.android.biz.file;

import java.io.File;

public class CCDirectory {

    private String mDirPath = null;

    public CCDirectory(String path) {
        mDirPath = path;
        File file = new File(path);
        if (!file.exists()) {
            // 不存在则创建
            file.mkdirs();
        }
    }

    /**
     * 打开指定名称
     *
     * @return 新打开的文件夹
     */
    public CCDirectory openDir(String dir) {
        // The child directory is created on disk at once by the constructor.
        return new CCDirectory(mDirPath + "/" + dir);
    }

    /**
     * 打开指定文件
     *
     * @return 无论这个文件存不存在 都会生成一个File
     */
    public CCFile openFile(String name) {
        File file = new File(mDirPath + "/" + name);
        return new CCFile(file);
    }

}
