/*
 * One row of the local file table, describing a local file or folder by its type, path, remote
 * path, SHA-1 digest, modification time and size. The typed getters and setters pass column-name
 * keys to the AbsHelperData base. The base receives the three static column sets, which tell it
 * how each column is typed.
 */
package cn.ixdetor.android.kss;

import android.database.Cursor;
import android.provider.BaseColumns;

import cn.ixdetor.android.utils.AbsData;

import java.util.HashSet;
import java.util.Set;

public class LocalFile extends AbsData.AbsHelperData {
	
	public static final String DATABASE = ".localInfo.db";
	public static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_NAME = "localInfo";
	
	public static final cn.ixdetor.android.utils.HelperTableBuilder BUILDER = new LocalFileTableBuilder(TABLE_NAME);
	
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_FILE = 0;
	
	public static final String TYPE = "type";
	public static final String PATH = "path";
	public static final String REMOTE = "remote";
	public static final String SHA1 = "sha1";
	public static final String MODTIME = "modtime";
	public static final String SIZE = "size";
	
	/**
	 * Filled once in the static block before any instance exists: _ID and type as ints, path,
	 * remote and sha1 as strings, modtime and size as longs.
	 */
	private static final Set<String> COLUMN_INT = new HashSet<String>();
	private static final Set<String> COLUMN_STR = new HashSet<String>();
	private static final Set<String> COLUMN_LONG = new HashSet<String>();
	static {
		COLUMN_INT.add(BaseColumns._ID);
		COLUMN_INT.add(TYPE);

		COLUMN_STR.add(PATH);
		COLUMN_STR.add(REMOTE);
		COLUMN_STR.add(SHA1);
		
		COLUMN_LONG.add(MODTIME);
		COLUMN_LONG.add(SIZE);
	}
	
	public LocalFile() {
		// Same column sets as the cursor constructor, but no row is read, so the object starts
		// empty.
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}

	public LocalFile(Cursor cur) {
		super(cur, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Expects TYPE_FOLDER (1) or TYPE_FILE (0); no getter for the type is defined here.
	 */
	public void setType(int type) {
		setInt(TYPE, type);
	}
	
	public String getPath() {
		return getString(PATH);
	}
	
	public void setPath(String path) {
		setString(PATH, path);
	}
	
	public String getRemote() {
		return getString(REMOTE);
	}
	
	public void setRemote(String remote) {
		setString(REMOTE, remote);
	}
	
	public String getSha1() {
		return getString(SHA1);
	}
	
	public void setSha1(String sha1) {
		setString(SHA1, sha1);
	}
	
	public long getModTime() {
		return getLong(MODTIME);
	}
	
	public void setModTime(long mod) {
		setLong(MODTIME, mod);
	}
	
	public long getSize() {
		return getLong(SIZE);
	}
	
	public void setSize(long size) {
		setLong(SIZE, size);
	}

}
