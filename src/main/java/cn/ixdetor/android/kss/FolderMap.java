package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders table in memory: each folder path, normalized as KssFolder.normalizePath does ("" is
 * the root), to its fid and back.
 */
public class FolderMap {
    private final ContentResolver mResolver;
    private final HashMap<String, Integer> mIds = new HashMap<String, Integer>();
    private final SparseArray<String> mPaths = new SparseArray<String>();

    private FolderMap(ContentResolver resolver) {
        mResolver = resolver;
    }

    static FolderMap load(ContentResolver resolver) {
        FolderMap map = new FolderMap(resolver);
        map.reset();
        return map;
    }

    /**
     * Reloads every folder from the provider.
     */
    synchronized void reset() {
        mIds.clear();
        mPaths.clear();
        Cursor c = mResolver.query(KssFolder.getContentUri(), new String[] {"fid", "parent"},
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    put(c.getString(1), c.getInt(0));
                }
            } finally {
                c.close();
            }
        }
    }

    synchronized boolean contains(String path) {
        return mIds.containsKey(KssFolder.normalizePath(path));
    }

    synchronized Integer getId(String path) {
        return mIds.get(KssFolder.normalizePath(path));
    }

    /**
     * -1 when the folder is unknown.
     */
    synchronized int getFolderId(String path) {
        Integer id = getId(path);
        return id == null ? -1 : id;
    }

    synchronized String getPath(int id) {
        return mPaths.get(id);
    }

    synchronized void put(String path, int id) {
        if (path == null || id <= 0) {
            return;
        }
        remove(id);
        path = KssFolder.normalizePath(path);
        Integer oldId = mIds.get(path);
        if (oldId != null) {
            mPaths.remove(oldId);
        }
        mIds.put(path, id);
        mPaths.put(id, path);
    }

    synchronized void putAll(String[] paths, int[] ids) {
        for (int i = 0; i < paths.length; i++) {
            put(paths[i], ids[i]);
        }
    }

    synchronized void setPath(int id, String path) {
        put(path, id);
    }

    synchronized void remove(int id) {
        String path = mPaths.get(id);
        if (path != null) {
            mPaths.remove(id);
            mIds.remove(path);
        }
    }

    /**
     * The ids of the folder at path and the folders below it whose depth under path (0 for the
     * folder itself) lies in [minDepth, maxDepth]; null when there is none.
     */
    synchronized Integer[] getIds(String path, int minDepth, int maxDepth) {
        String base = KssFolder.normalizePath(path);
        List<Integer> ids = new ArrayList<Integer>();
        for (Map.Entry<String, Integer> entry : mIds.entrySet()) {
            int depth = getDepth(base, entry.getKey());
            if (depth >= minDepth && depth <= maxDepth) {
                ids.add(entry.getValue());
            }
        }
        return ids.isEmpty() ? null : ids.toArray(new Integer[ids.size()]);
    }

    /**
     * The folder at path and every folder below it.
     */
    synchronized String[] getSubFolders(String path) {
        String base = KssFolder.normalizePath(path);
        List<String> paths = new ArrayList<String>();
        for (String folder : mIds.keySet()) {
            if (getDepth(base, folder) >= 0) {
                paths.add(folder);
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * How many levels folder lies below base, or -1 when it is not under base.
     */
    private static int getDepth(String base, String folder) {
        if (folder.equals(base)) {
            return 0;
        }
        if (!folder.startsWith(base + "/")) {
            return -1;
        }
        int depth = 0;
        for (int i = base.length(); i < folder.length(); i++) {
            if (folder.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }
}
