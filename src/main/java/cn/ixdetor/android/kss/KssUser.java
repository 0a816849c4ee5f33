/*
 * Holds one user row behind the content provider as two ContentValues: values mirrors what was
 * last read from or written to the row, and changedValues holds pending edits. Setters compare
 * against values and record only real differences, and getters read a pending edit before the
 * stored value. commitChange writes pending edits by insert when id is negative or by update on
 * the row id, then merges them into values. sync reloads values from the row, and delete drops the
 * row but keeps its data pending so a later commit inserts it again.
 */
package cn.ixdetor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sybedor.android.db.SelectionUtils;
import cn.ixdetor.android.utils.TableBuilder;

import com.sybedor.client.model.AccountInfo;

import org.apache.http.util.LangUtils;

class KssUser implements BaseColumns{

	/**
	 * Provider row id; -1 means no row yet, which makes sync do nothing and makes commitChange
	 * insert.
	 */
	private long id;
	/**
	 * Last persisted column values, filled by the cursor constructor, sync and commitChange.
	 */
	private final ContentValues values;
	/**
	 * Pending edits by column name; setters keep a key here only while its value differs from
	 * values.
	 */
	private final ContentValues changedValues;
	/**
	 * Cached UserInfo that getInfo refreshes in place instead of creating a new one each call.
	 */
	private UserInfo mInfo;
	
	public static final String DATABASE = "kssuser.db";
	public static final int DATABASE_VERSION = 2;
	
	public static final String CONTENT_NAME = "user";
	public static final String TABLE_NAME = "kss_user";
	
	private static final String WHERE =
		SelectionUtils.whereColumn("account");
	
	private static Uri sContentUri = null;
	/**
	 * Built on first use from the provider's base URI and cached for all later calls.
	 */
	private static Uri getContentUri() {
		if (sContentUri != null) return sContentUri;
        
		sContentUri = Uri.withAppendedPath(EkpKssProvider.getContentUri(),
             CONTENT_NAME);
        return sContentUri;
    }
	
	public static final TableBuilder BUILDER = new KssUserTableBuilder(TABLE_NAME);
	
	/**
	 * Reads the cursor's current row; each listed column must exist or getColumnIndexOrThrow
	 * throws IllegalArgumentException, and nothing is pending afterwards.
	 */
	public KssUser(Cursor cursor) {
		// The _ID column is read as an int and widened to long.
		id = ((long)cursor.getInt(
				cursor.getColumnIndexOrThrow(_ID)));
		values = new ContentValues();
		values.put("account", cursor.getString(
				cursor.getColumnIndexOrThrow("account")));
		values.put("root", cursor.getString(
				cursor.getColumnIndexOrThrow("root")));
		values.put("cus_token", cursor.getString(
				cursor.getColumnIndexOrThrow("cus_token")));
		values.put("cus_secret", cursor.getString(
				cursor.getColumnIndexOrThrow("cus_secret")));
		values.put("token", cursor.getString(
				cursor.getColumnIndexOrThrow("token")));
		values.put("secret", cursor.getString(
				cursor.getColumnIndexOrThrow("secret")));
		values.put("user_id", cursor.getLong(
				cursor.getColumnIndexOrThrow("user_id")));
		values.put("member_id", cursor.getLong(
				cursor.getColumnIndexOrThrow("member_id")));
		values.put("user_name", cursor.getString(
				cursor.getColumnIndexOrThrow("user_name")));
		values.put("max_file_size", cursor.getLong(
				cursor.getColumnIndexOrThrow("max_file_size")));
		values.put("quota_total", cursor.getLong(
				cursor.getColumnIndexOrThrow("quota_total")));
		values.put("quota_used", cursor.getLong(
				cursor.getColumnIndexOrThrow("quota_used")));
		values.put("quota_recycled", cursor.getLong(
				cursor.getColumnIndexOrThrow("quota_recycled")));
		values.put("last_login_date", cursor.getLong(
				cursor.getColumnIndexOrThrow("last_login_date")));
		changedValues = new ContentValues();
	}
	
	/**
	 * Creates an unsaved user whose only pending value is the lowercased account, so the first
	 * commitChange inserts; "Foo@Bar" is written as "foo@bar".
	 */
	private KssUser(String account) {
		this.id = -1;
		this.values = new ContentValues();
		this.changedValues = new ContentValues();
		
		this.changedValues.put("account", account.toLowerCase());
	}

	/**
	 * Refreshes values from the row with this id while pending edits stay in place and still win
	 * on read; a missing row clears values and resets id to -1 so the next commit inserts.
	 */
	protected void sync(ContentResolver resolver) {
		if (id < 0) {
			return;
		}
		
		Cursor cur = resolver.query(ContentUris.withAppendedId(getContentUri(), id),
				null, null, null, null);
		if (cur.moveToFirst()) {
			values.put("account", cur.getString(
					cur.getColumnIndexOrThrow("account")));
			values.put("root", cur.getString(
					cur.getColumnIndexOrThrow("root")));
			values.put("cus_token", cur.getString(
					cur.getColumnIndexOrThrow("cus_token")));
			values.put("cus_secret", cur.getString(
					cur.getColumnIndexOrThrow("cus_secret")));
			values.put("token", cur.getString(
					cur.getColumnIndexOrThrow("token")));
			values.put("secret", cur.getString(
					cur.getColumnIndexOrThrow("secret")));
			values.put("user_id", cur.getLong(
					cur.getColumnIndexOrThrow("user_id")));
			values.put("member_id", cur.getLong(
					cur.getColumnIndexOrThrow("member_id")));
			values.put("user_name", cur.getString(
					cur.getColumnIndexOrThrow("user_name")));
			values.put("max_file_size", cur.getLong(
					cur.getColumnIndexOrThrow("max_file_size")));
			values.put("quota_total", cur.getLong(
					cur.getColumnIndexOrThrow("quota_total")));
			values.put("quota_used", cur.getLong(
					cur.getColumnIndexOrThrow("quota_used")));
			values.put("quota_recycled", cur.getLong(
					cur.getColumnIndexOrThrow("quota_recycled")));
			values.put("last_login_date", cur.getLong(
					cur.getColumnIndexOrThrow("last_login_date")));
			
		} else {
			values.clear();
			id = -1;
		}
		cur.close();
	}
	
	public void commitChange(ContentResolver resolver) {
		// With no pending edits the provider is not called at all.
		if (changedValues.size() <= 0) return;
		
		if (id < 0) {
			// The last path segment of the returned row URI becomes the new id.
			id = ContentUris.parseId(resolver.insert(
					getContentUri(), changedValues));
		} else {
			resolver.update(ContentUris.withAppendedId(
					getContentUri(), id), changedValues, null, null);
		}
		
		// Merging after the write keeps values equal to the row, so later setters compare against
		// what was actually saved.
		values.putAll(changedValues);
		changedValues.clear();
	}
	
	public void setUserId(long id) {
		setLong("user_id", id);
	}
	
	/**
	 * Setting a field back to its stored value drops the pending edit instead of recording a no-op
	 * write; LangUtils.equals treats two nulls as equal.
	 */
	private void setString(String key, String value) {
    	if (LangUtils.equals(values.getAsString(key), value)) {
    		changedValues.remove(key);
		} else {
	    	changedValues.put(key, value);
		}
	}
    
    private String getString(String key) {
    	String v = changedValues.getAsString(key);
    	if (v == null) {
    		v = values.getAsString(key);
    	}
    	return v;
    }
	
	/**
	 * The long is boxed for the comparison; with no stored key getAsLong yields null, so any value
	 * becomes pending.
	 */
	private void setLong(String key, long value) {
		if (LangUtils.equals(values.getAsLong(key),
				value)) {
    		changedValues.remove(key);
		} else {
	    	changedValues.put(key, value);
		}
	}
    
    /**
     * Returns -1 when neither set has the key, the same value clean writes for cleared numeric
     * fields.
     */
    private long getLong(String key) {
    	Long v = changedValues.getAsLong(key);
    	if (v == null) {
    		v = values.getAsLong(key);
    	}
    	return (v == null ? -1 : v);
    }
    
	/**
	 * Empties root and the cus_ token pair and stores the new token pair; since setString skips
	 * unchanged values, only real differences become pending.
	 */
	public void setToken(String token, String secret) {
		setString("root", "");
		setString("cus_token", "");
		setString("cus_secret", "");
		setString("token", token);
		setString("secret", secret);
	}
	
	public void updateLoginDate() {
		setLong("last_login_date", System.currentTimeMillis());
	}
	
	/**
	 * Same as the two-argument form, but the secret is set to an empty string.
	 */
	public void setToken(String token) {
		setString("root", "");
		setString("cus_token", "");
		setString("cus_secret", "");
		setString("token", token);
		setString("secret", "");
	}
	
	/**
	 * info must not be null; its six fields go to the long form below.
	 */
	public void setInfo(AccountInfo info) {
		setInfo(info.userId, info.userName, info.maxFileSize, 
				info.quotaTotal, info.quotaUsed, info.quotaRecycled);
	}
	
    public void setInfo(long id, String name,
    		long maxSize, long totalQuota, 
    		long usedQuota, long recycledQuota) {
		setLong("user_id", id);
		setString("user_name", name);
		setLong("max_file_size", maxSize);
		setLong("quota_total", totalQuota);
		setLong("quota_used", usedQuota);
		setLong("quota_recycled", recycledQuota);
	}
    
    public void setMemberId(long id) {
    	setLong("member_id", id);
    }
    
    /**
     * Resets every field except account to an empty string or -1; the change stays pending until
     * commitChange.
     */
    public void clean() {
    	setString("root", "");
		setString("cus_token", "");
		setString("cus_secret", "");
		setString("token", "");
		setString("secret", "");
		setLong("user_id", -1);
		setLong("member_id", -1);
		setString("user_name", "");
		setLong("max_file_size", -1);
		setLong("quota_total", -1);
		setLong("quota_used", -1);
		setLong("quota_recycled", -1);
		setLong("last_login_date", -1);
    }
    
    public String getAccount() {
    	return getString("account");
    }
    
    /**
     * Returns the same UserInfo instance on every call, updated with the effective values (pending
     * edits over stored ones), so a caller holding an earlier result sees the new data.
     */
    public UserInfo getInfo() {
    	String name = getString("user_name");
    	getLong("quota_total");
    	
    	if (mInfo == null) {
    		mInfo = new UserInfo();
    	}
    	mInfo.update(getLong("user_id"), name, getLong("max_file_size"),
    		getLong("quota_total"), getLong("quota_used"), 
    		getLong("quota_recycled"), getLong("member_id"));
    	return mInfo;
    }
    
    public String getToken() {
    	String res = getString("token");
    	// An empty token, as left by clean or by setToken with "", is reported as null.
    	return (TextUtils.isEmpty(res) ? null : res);
    }

	/**
	 * Runs only for a positive id. The stored values are moved into the pending set without
	 * replacing pending edits, values is emptied and id goes back to -1 so the next commitChange
	 * inserts.
	 */
	public void delete(ContentResolver resolver) {
		if (id > 0) {
			resolver.delete(ContentUris.withAppendedId(
					getContentUri(), id), null, null);
			// With stored token "a" and pending token "b", values first takes "b", and then
			// changedValues copies all of values, so pending holds every stored column with "b"
			// kept.
			values.putAll(changedValues);
			changedValues.putAll(values);
			values.clear();
			id = -1;
		}
	}
    
    /**
     * Reads only stored values, so a pending setUserId is not visible here until commitChange.
     */
    public long getUserId() {
    	return values.getAsLong("user_id");
    }
    
    /**
     * Like getUserId, this reads the stored member_id only and ignores pending edits.
     */
    public long getEkpId() {
    	return values.getAsLong("member_id");
    }
    
}
