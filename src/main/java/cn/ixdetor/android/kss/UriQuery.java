package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A "path" URI of FileProvider: the entries at a path and under it, from minDepth to maxDepth
 * levels down (0 is the entry at the path itself, 1 its children...), of one NodeKind. For example
 * content://&lt;authority&gt;/path/docs?min=1&amp;max=1&amp;kind=FOLDER lists the folders in
 * "/docs". The selection reads the entities columns, so it serves both the query over
 * KssFile.FAVORITE_JOIN_CLAUSE and a delete on entities.
 */
class UriQuery {
    private static final String PARAM_MIN = "min";
    private static final String PARAM_MAX = "max";
    private static final String PARAM_KIND = "kind";
    private static final String PARAM_NOTIFY = "notify";
    private static final String PARAM_LIMIT = "limit";

    private final String mPath;
    private final NodeKind mKind;
    int minDepth;
    int maxDepth;
    int limit;
    NotifyMode notifyMode;

    private String[] mProjection;
    private String mSelection;
    private String[] mSelectionArgs;
    private Integer mNotifyFolderId;

    UriQuery(Uri uri) {
        List<String> segments = uri.getPathSegments();
        mPath = "/" + TextUtils.join("/", segments.subList(1, segments.size()));
        minDepth = getInt(uri, PARAM_MIN);
        maxDepth = getInt(uri, PARAM_MAX);
        limit = getInt(uri, PARAM_LIMIT);
        String kind = uri.getQueryParameter(PARAM_KIND);
        mKind = kind == null ? NodeKind.ALL : NodeKind.valueOf(kind);
        String notify = uri.getQueryParameter(PARAM_NOTIFY);
        notifyMode = notify == null ? NotifyMode.NORMAL : NotifyMode.valueOf(notify);
    }

    static Uri buildUri(String path, int minDepth, int maxDepth, NodeKind kind,
            NotifyMode notifyMode) {
        Uri.Builder builder = KssFile.getPathUri().buildUpon();
        for (String segment : TextUtils.split(path, "/")) {
            if (segment.length() > 0) {
                builder.appendPath(segment);
            }
        }
        return builder.appendQueryParameter(PARAM_MIN, String.valueOf(minDepth))
                .appendQueryParameter(PARAM_MAX, String.valueOf(maxDepth))
                .appendQueryParameter(PARAM_KIND, kind.name())
                .appendQueryParameter(PARAM_NOTIFY, notifyMode.name()).build();
    }

    private static int getInt(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Builds the projection and the selection, the caller's selection ANDed after the path's. The
     * folder ids come from the folder map.
     */
    void prepare(ContentResolver resolver, String[] projection, String selection,
            String[] selectionArgs, boolean forDelete) {
        FolderMap map = KssFolder.getMap(resolver);
        List<String> args = new ArrayList<String>();
        String where = null;
        Integer parentId = map.getId(new File(mPath).getParent());
        if (minDepth == 0 && parentId != null) {
            where = "folder_id=? AND name=?";
            args.add(String.valueOf(parentId));
            args.add(KssEntity.getLastSegment(mPath));
        }
        Integer[] folderIds = maxDepth > 0
                ? map.getIds(mPath, Math.max(minDepth - 1, 0), maxDepth - 1) : null;
        if (folderIds != null) {
            String[] marks = new String[folderIds.length];
            Arrays.fill(marks, "?");
            where = SqlUtils.orSelection(where,
                    "folder_id IN (" + TextUtils.join(",", marks) + ")");
            for (Integer id : folderIds) {
                args.add(String.valueOf(id));
            }
        }
        if (where == null) {
            where = "0";
        }
        if (mKind != NodeKind.ALL) {
            where = SQLUtility.and(where, "type=?");
            args.add(String.valueOf(mKind == NodeKind.FOLDER
                    ? KssEntity.TYPE_FOLDER : KssEntity.TYPE_FILE));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        mSelection = SQLUtility.and(where, selection);
        mSelectionArgs = args.toArray(new String[args.size()]);
        mProjection = forDelete ? null : KssFile.mapColumns(projection);
        mNotifyFolderId = maxDepth == 0 ? parentId
                : maxDepth == 1 && minDepth > 0 ? map.getId(mPath) : null;
    }

    String[] getProjection() {
        return mProjection;
    }

    String getSelection() {
        return mSelection;
    }

    String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    /**
     * The v_file URI that changes to these entries are notified on: the folder holding them, or
     * all files when they span several levels.
     */
    Uri getNotifyUri(ContentResolver resolver, Cursor cursor) {
        return KssFile.buildVFileUri(
                mNotifyFolderId == null ? null : Long.valueOf(mNotifyFolderId), null);
    }
}
