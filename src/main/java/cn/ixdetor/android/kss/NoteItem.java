/*
 * Base for note records that AbsData stores under the provider's note path, with local path,
 * remote path, upload state and owning account columns. Its three constructors only forward the
 * subclass's column sets and flags to the matching AbsData constructors. getBaseUri ties every
 * record to the note content URI, which is built on first use from the provider's base URI and
 * then cached.
 */
package cn.ixdetor.android.kss;

import android.database.Cursor;
import android.net.Uri;

import cn.ixdetor.android.utils.AbsData;
import cn.ixdetor.android.utils.TableBuilder;

import java.util.HashSet;
import java.util.Set;

public class NoteItem extends AbsData {
	
	protected static final String CONTENT_NAME = "note";
	protected static final String TABLE_NAME = "note";
	
	public static final String LPATH = "lpath";
	public static final String RPATH = "rpath";
	
	/**
	 * Upload state column holding 0 (not uploaded), 1 (uploaded) or 2 (uploading).
	 */
	public static final String TRANSTATE = "transtate";
	public static final int TRANSTATE_UNUPLOAD = 0;
	public static final int TRANSTATE_UPLOADED =  1;
	public static final int TRANSTATE_UPLOADING = 2;
	
	public static final String ACCOUNT = "account";
	
	/**
	 * The static block puts TRANSTATE in the int set and the other three columns in the string
	 * set, so the long and bool sets stay empty.
	 */
	private static final Set<String> COLUMNS_INT = new HashSet<String>();
	private static final Set<String> COLUMNS_STR = new HashSet<String>();
	private static final Set<String> COLUMNS_LONG = new HashSet<String>();
	private static final Set<String> COLUMNS_BOOL = new HashSet<String>();
	
	static {
		COLUMNS_STR.add(LPATH);
		COLUMNS_STR.add(RPATH);
		COLUMNS_INT.add(TRANSTATE);
		COLUMNS_STR.add(ACCOUNT);
	}
	
	private static Uri sContentUri = null;
	/**
	 * Public, so code outside the record can query the note table through the same URI.
	 */
	public static Uri getContentUri() {
		if (sContentUri != null) return sContentUri;
        
		sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(),
             CONTENT_NAME);
        return sContentUri;
    }
	
	public static final TableBuilder BUILDER = new NoteTableBuilder(TABLE_NAME);
	
	/**
	 * Forwards the flag and column sets without reading a row.
	 */
	protected NoteItem(boolean ignoreNotExist, Set<String> columnStrs,
			Set<String> columnInts, Set<String> colimnLongs,
			Set<String> columnBolls) {
		super(ignoreNotExist, columnStrs, columnInts, colimnLongs, columnBolls);
	}

	/**
	 * Same as above, but the values come from the cursor's current row.
	 */
	protected NoteItem(Cursor cur, boolean ignoreNotExist,
			Set<String> columnStrs, Set<String> columnInts,
			Set<String> colimnLongs, Set<String> columnBolls) {
		super(cur, ignoreNotExist, columnStrs, columnInts, colimnLongs, columnBolls);
	}
	
	protected NoteItem(Set<String> columnStrs,
			Set<String> columnInts, Set<String> colimnLongs,
			Set<String> columnBolls) {
		super(columnStrs, columnInts, colimnLongs, columnBolls);
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

}
