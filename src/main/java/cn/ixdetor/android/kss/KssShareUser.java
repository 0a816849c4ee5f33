/*
 * Describes a row of the share_users table, holding a user's code and display name under the s_uid
 * key. It can be built from a query cursor or from the id and values of a fresh insert. The
 * provider builds it the second way to add new users to the cached ShareUserMap. The name format
 * constants are package-visible for code that builds or parses display names.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.TableBuilder;

import java.util.HashSet;
import java.util.regex.Pattern;

public class KssShareUser extends AbsData {
	
	public static final String DATABASE = "kssshareuser.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "share_users";	
    public static final String CONTENT_NAME = "share_user";
    
    /**
     * Primary key column name; getId reads the row id from it instead of "_id".
     */
    public static final String _ID = "s_uid";
    
    /**
     * Example: String.format(NAME_N, "x", 2) gives "x-2".
     */
    static final String NAME_N = "%s-%d";
    /**
     * Matches a hyphen followed by zero or more digits, the suffix shape NAME_N produces.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("-\\d*");
    static final String NO_NAME_USER = "User(%s)";

    private static final HashSet COLUMNS_INT = new HashSet();
    private static final HashSet COLUMNS_STR = new HashSet();
    private static final HashSet COLUMNS_LONG = new HashSet();
    private static final HashSet COLUMNS_BOOL = new HashSet();
    static {
    	COLUMNS_INT.add(KssShareUser._ID);
    	COLUMNS_STR.add("s_user_name");
    	COLUMNS_STR.add("s_user_id");
    }
    
    private static Uri sContentUri = null;
    static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    private static ShareUserMap sMap = null;
    public static final TableBuilder BUILDER = new ShareUserTableBuilder(TABLE_NAME);
    
    public static synchronized ShareUserMap getMap(ContentResolver resolver) {
        if (sMap == null)
            sMap = ShareUserMap.load(resolver);
        return sMap;
    }
    
    public KssShareUser(Cursor cursor) {
        super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    
    /**
     * Builds the object from the values passed to an insert plus the row id taken from the
     * returned URI; only s_user_name and s_user_id are copied.
     */
    KssShareUser(int uid, ContentValues ent){
    	super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    	String userName = ent.getAsString("s_user_name");
    	String userId = ent.getAsString("s_user_id");
    	setInt(_ID, uid);
        setString("s_user_name", userName);
        setString("s_user_id", userId);
        getUncommitedValues(true);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    @Override
    public int getId(){
    	return getInt(_ID);
    }
}
