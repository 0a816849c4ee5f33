package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.HashMap;

/**
 * The share_folders table in memory: the share id (rpath) of each folder name (lpath) that a user
 * (s_user_code) shares.
 */
public class ShareFolderMap {
    private final ContentResolver mResolver;
    private final HashMap<String, String> mShareIds = new HashMap<String, String>();

    private ShareFolderMap(ContentResolver resolver) {
        mResolver = resolver;
    }

    static ShareFolderMap load(ContentResolver resolver) {
        ShareFolderMap map = new ShareFolderMap(resolver);
        map.refresh();
        return map;
    }

    /**
     * Reloads every shared folder from the provider.
     */
    synchronized void refresh() {
        mShareIds.clear();
        Cursor c = mResolver.query(KssShareFolder.getContentUri(),
                new String[] {"s_user_code", "lpath", "rpath"}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    mShareIds.put(c.getString(0) + "/" + c.getString(1), c.getString(2));
                }
            } finally {
                c.close();
            }
        }
    }

    synchronized String getShareId(String userId, String folderName) {
        return mShareIds.get(userId + "/" + folderName);
    }
}
