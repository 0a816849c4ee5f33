package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * The share_users table in memory. Each user gets a display name unique among them, which names
 * the user's folder under the share root: the user name (KssShareUser.NO_NAME_USER with the user
 * id when it is empty), then KssShareUser.NAME_N ("<name>-2", "<name>-3"...) for the later users
 * of a name taken already.
 */
public class ShareUserMap {
    private final ContentResolver mResolver;
    private final SparseArray<KssShareUser> mUsers = new SparseArray<KssShareUser>();
    private final SparseArray<String> mNames = new SparseArray<String>();
    private final HashMap<String, Integer> mUids = new HashMap<String, Integer>();

    private ShareUserMap(ContentResolver resolver) {
        mResolver = resolver;
    }

    static ShareUserMap load(ContentResolver resolver) {
        ShareUserMap map = new ShareUserMap(resolver);
        map.refresh();
        return map;
    }

    /**
     * Reloads every user from the provider.
     */
    synchronized void refresh() {
        mUsers.clear();
        mNames.clear();
        Cursor c = mResolver.query(KssShareUser.getContentUri(), null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    add(new KssShareUser(c));
                }
            } finally {
                c.close();
            }
        }
        buildDisplayNames();
    }

    synchronized void put(KssShareUser user) {
        add(user);
        buildDisplayNames();
    }

    synchronized void setName(int uid, String name) {
        if (mUsers.get(uid) != null) {
            mNames.put(uid, name);
            buildDisplayNames();
        }
    }

    synchronized void remove(int uid) {
        mUsers.remove(uid);
        mNames.remove(uid);
        buildDisplayNames();
    }

    /**
     * 0 when no user has this display name.
     */
    synchronized int getUid(String shareName) {
        Integer uid = mUids.get(shareName);
        return uid == null ? 0 : uid;
    }

    synchronized KssShareUser getUser(int uid) {
        return mUsers.get(uid);
    }

    private void add(KssShareUser user) {
        mUsers.put(user.getId(), user);
        mNames.put(user.getId(), user.getString("s_user_name"));
    }

    private void buildDisplayNames() {
        mUids.clear();
        for (int i = 0; i < mUsers.size(); i++) {
            int uid = mUsers.keyAt(i);
            String name = mNames.get(uid);
            if (TextUtils.isEmpty(name)) {
                name = String.format(KssShareUser.NO_NAME_USER,
                        mUsers.valueAt(i).getString("s_user_id"));
            }
            String unique = name;
            for (int n = 2; mUids.containsKey(unique); n++) {
                unique = String.format(KssShareUser.NAME_N, name, n);
            }
            mUids.put(unique, uid);
        }
    }
}
