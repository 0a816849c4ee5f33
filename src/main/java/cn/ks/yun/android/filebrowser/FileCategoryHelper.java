/*
 * Sorts files into FileCategory values and gathers the files of one category. getCategoryFromPath
 * first checks the type MediaFile reports for the path, then the text after the last dot. For a
 * query, All lists the storage root's top level, while Apk and Doc walk external storage
 * recursively. Other categories query MediaStore with a content URI and selection chosen for that
 * category. Each result list then passes through the caller's FileFilter. An instance keeps only
 * the Context it needs for the content resolver and the package manager.
 */
package cn.ks.yun.android.filebrowser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import cn.sybedor.android.utils.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FileCategoryHelper {
        /**
         * The Zip selection tests the MIME_TYPE column for exact equality with this value.
         */
        private static String zipFileMimeType = "application/zip";

        /**
         * matchExts compares these, ignoring case, against the text after the last dot.
         */
        private static final String[] ZIP_EXTS = new String[] { "zip", "rar" };

        public enum FileCategory {
                All, Music, Video, Picture, Theme, Doc, Zip, Apk, Custom, Other, Favorite
        }

        /**
         * Matched against a bare file name during the Doc walk. The name must end with one of
         * these extensions in any case, so 'Report.PDF' matches and 'notes.txt.bak' does not.
         */
        private static Pattern mDocFilePattern = Pattern.compile(
                        ".*(\\.wps|\\.wpt|\\.doc|\\.dot|\\.rtf|\\.docx|\\.txt|\\.pdf|\\.et|\\.ett|\\.xls|\\.xlt|\\.xlsx|\\.xml|\\.csv|\\.html|\\.htm|\\.dps|\\.dpt|\\.ppt|\\.pps|\\.pot|\\.pptx)$",
                        Pattern.CASE_INSENSITIVE);

        public FileCategoryHelper(Context context) {
                mContext = context;
        }

        /**
         * Media types win. A path that MediaFile reports as audio, video or image becomes Music,
         * Video or Picture, and a MIME type found in Util.sDocMimeTypesSet makes it Doc. Other
         * reported types, and a null result, fall through to the extension checks below.
         */
        public static FileCategory getCategoryFromPath(String path) {
                MediaFile.MediaFileType type = MediaFile.getFileType(path);
                if (type != null) {
                        if (MediaFile.isAudioFileType(type.fileType))
                                return FileCategory.Music;
                        else if (MediaFile.isVideoFileType(type.fileType))
                                return FileCategory.Video;
                        else if (MediaFile.isImageFileType(type.fileType))
                                return FileCategory.Picture;
                        else if (Util.sDocMimeTypesSet.contains(type.mimeType)) {
                                return FileCategory.Doc;
                        }
                }

                FileCategory res;
                // The last dot anywhere in the path is used. So '/sdcard/my.dir/readme' yields the
                // extension 'dir/readme' and becomes Other, while 'game.APK' yields 'APK' and
                // becomes Apk.
                int dotPosition = path.lastIndexOf('.');
                if (dotPosition < 0)
                        res = FileCategory.Other;
                else {
                        String ext = path.substring(dotPosition + 1);
                        if (ext.equalsIgnoreCase("apk"))
                                res = FileCategory.Apk;
                        else if (ext.equalsIgnoreCase("mtz"))
                                res = FileCategory.Theme;
                        else if (matchExts(ext, ZIP_EXTS))
                                res = FileCategory.Zip;
                        else
                                res = FileCategory.Other;
                }
                return res;
        }

        public ArrayList<File> queryFilesByCategory(FileCategory fileCategory,
                        FileFilter fileFilter, Comparator<File> fileSort) {
                // Each call builds and returns a new list.
                return queryFiles(fileCategory, fileFilter, fileSort);
        }

        /**
         * Case-insensitive membership test that stops at the first hit; an empty array gives
         * false.
         */
        private static boolean matchExts(String ext, String[] exts) {
                boolean match = false;
                for (String ex : exts) {
                        if (ex.equalsIgnoreCase(ext)) {
                                match = true;
                                break;
                        }
                }
                return match;
        }

        private ArrayList<File> queryFiles(FileCategory fileCategory,
                        FileFilter fileFilter, Comparator<File> fileSort) {
                ArrayList<File> fileLst = new ArrayList<File>();
                // All lists only the direct children of Util.getSdDirectory(), not subfolders, and
                // keeps directories in the result. A null listing leaves the list empty.
                if (fileCategory == FileCategory.All) {
                        File[] rootFiles = new File(Util.getSdDirectory()).listFiles();
                        if (rootFiles != null) {
                                fileLst.addAll(Arrays.asList(rootFiles));
                        }
                        filterResult(fileLst, fileFilter, true);
                } else if (fileCategory == FileCategory.Apk) {
                        // Apk and Doc skip MediaStore and scan the whole external storage tree on
                        // the calling thread, so the cost grows with the number of files stored.
                        filterAllApkOrDocFiles(Environment.getExternalStorageDirectory(),
                                        fileLst, true);
                } else if (fileCategory == FileCategory.Doc) {
                        filterAllApkOrDocFiles(Environment.getExternalStorageDirectory(),
                                        fileLst, false);
                } else {
                        // Categories with no content URI, such as Custom, Other and Favorite, skip
                        // the query and give an empty list. Music and Video get a null selection,
                        // so every row of their tables is returned.
                        Uri uri = getContentUriByCategory(fileCategory);
                        String selection = buildSelectionByCategory(fileCategory);
                        if (uri != null) {
                                String[] projection = { MediaStore.Files.FileColumns._ID,
                                                MediaStore.Files.FileColumns.DATA,
                                                MediaStore.Files.FileColumns.DATE_MODIFIED };
                                // Rows come back newest first by DATE_MODIFIED, and only the DATA
                                // path column is copied into the list.
                                Cursor cursor = mContext.getContentResolver().query(uri,
                                                projection, selection, null,
                                                MediaStore.Files.FileColumns.DATE_MODIFIED
                                                                + " DESC");
                                while (cursor != null && cursor.moveToNext()) {
                                        fileLst.add(new File(cursor.getString(cursor
                                                        .getColumnIndex(MediaStore.Files.FileColumns.DATA))));
                                }
                                if (cursor != null)
                                        cursor.close();
                        }
                        if (fileCategory == FileCategory.Apk) {
                                fileLst.addAll(findUserApkFiles());
                        }
                        // Here every directory is dropped, along with anything the caller's filter
                        // rejects.
                        filterResult(fileLst, fileFilter, false);
                }
                return fileLst;
        }

        // Collects the APK files of installed apps that are not system apps
        private List<File> findUserApkFiles() {
                List<PackageInfo> packs = mContext.getPackageManager()
                                .getInstalledPackages(
                                                PackageManager.GET_UNINSTALLED_PACKAGES);
                List<File> userApkFiles = new ArrayList<File>();
                for (PackageInfo pack : packs) {
                        ApplicationInfo app = pack.applicationInfo;
                        // A package counts as a user app only when the FLAG_SYSTEM bit is clear;
                        // its sourceDir path is taken as the APK file.
                        if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                userApkFiles.add(new File(pack.applicationInfo.sourceDir));
                        }
                }
                return userApkFiles;
        }

        /**
         * Removes entries in place through the iterator, which avoids a
         * ConcurrentModificationException. With filterDirectory true, directories stay unless the
         * filter rejects them; with it false, every directory is removed without asking the
         * filter. filter.accept runs for each entry not already removed as a directory, so a
         * non-empty list needs a non-null filter.
         */
        private void filterResult(ArrayList<File> fileLst, FileFilter filter,
                        boolean filterDirectory) {
                Iterator<File> iterator = fileLst.iterator();

                while (iterator.hasNext()) {
                        File file = iterator.next();
                        if ((!filterDirectory && file.isDirectory())
                                        || !filter.accept(file)) {
                                iterator.remove();
                        }
                }
        }

        private Uri getContentUriByCategory(FileCategory fileCategory) {
                Uri uri;
                switch (fileCategory) {
                case Theme:
                case Zip:
                case Apk:
                        // Theme, Zip and Apk query the general files table, because their rows are
                        // matched by path or MIME type rather than by media kind.
                        uri = Uri.parse("content://media/external/file");
                        break;
                case Music:
                        uri = Media.EXTERNAL_CONTENT_URI;
                        break;
                case Video:
                        uri = Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                case Picture:
                        uri = Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                default:
                        uri = null;
                        break;
                }
                return uri;
        }

        /**
         * Returns the WHERE clause for the content resolver query; null places no restriction on
         * the rows.
         */
        private String buildSelectionByCategory(FileCategory fileCategory) {
                String selection;

                switch (fileCategory) {
                case Theme:
                        // Matches paths ending in .mtz, the same extension getCategoryFromPath
                        // maps to Theme.
                        selection = FileColumns.DATA + " LIKE '%.mtz'";
                        break;
                case Zip:
                        // Zip archives are found by MIME type, but rar archives by path suffix.
                        selection = "(" + FileColumns.MIME_TYPE + " = '"+ zipFileMimeType + "') OR ("
                                        + FileColumns.DATA + " LIKE '%.rar')";
                        break;
                case Apk:
                        selection = FileColumns.DATA + " LIKE '%.apk'";
                        break;
                case Picture:
                        // Restricts the images table to rows whose MIME type starts with image/.
                        selection = FileColumns.MIME_TYPE + " LIKE 'image/%'";
                        break;
                default:
                        selection = null;
                        break;
                }
                return selection;
        }

        /**
         * Depth-first walk that appends matches to fileLst. A directory that cannot be listed
         * gives null and is skipped, and the recursion has no depth limit.
         */
        private void filterAllApkOrDocFiles(File root, ArrayList<File> fileLst,
                        boolean isApk) {
                File[] files = root.listFiles();
                if (files != null && files.length > 0) {
                        for (File file : files) {
                                if (file.isDirectory()) {
                                        filterAllApkOrDocFiles(file, fileLst, isApk);
                                } else {
                                        if (isApk) {
                                                // The name is lowercased first, so 'App.APK' is
                                                // accepted.
                                                if (file.getName().toLowerCase().endsWith(".apk")) {
                                                        fileLst.add(file);
                                                }
                                        } else {
                                                if (mDocFilePattern.matcher(file.getName()).matches()) {
                                                        fileLst.add(file);
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Supplies the content resolver and the package manager; it is set once in the
         * constructor.
         */
        private Context mContext;
}
