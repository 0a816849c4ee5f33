/*
 * Carries a numeric result code alongside an exception message, and turns codes into user-facing
 * text. getError looks a code up in CODE_MAP and resolves the resource id through the application
 * context. Codes missing from the map fall back to the server_error string. isOK and isExist
 * classify codes by their own fixed lists, separately from the map, so a code can have a message
 * and still count as success.
 */
package com.sybedor.client.exception;

import android.util.SparseArray;

import cn.ixdetor.android.R;
import cn.sybedor.android.utils.ContextUtils;

import com.sybedor.log.Log;

public class SybedorException extends Exception {
	/**
	 * Keys are result codes and values are string resource ids. The capacity of 17 is only an
	 * initial size: the static block adds 31 entries and SparseArray grows to hold them. Several
	 * codes (4005, 4006, 4009) share the operation_done text.
	 */
	public static SparseArray<Integer> CODE_MAP = new SparseArray<Integer>(17);
    /**
     * Set once by either constructor and independent of the message text.
     */
    private final int mErrorCode;
    
    static {
    	CODE_MAP.put(1001, R.string.server_error);
    	CODE_MAP.put(1002, R.string.url_not_exist);
    	CODE_MAP.put(1003, R.string.lack_of_params);
    	CODE_MAP.put(1004, R.string.params_error);
    	CODE_MAP.put(1005, R.string.permission_denied);
    	CODE_MAP.put(1006, R.string.admin_cant_login);
    	CODE_MAP.put(1100, R.string.file_may_be_not_exist);
    	CODE_MAP.put(2001, R.string.you_need_login);
    	CODE_MAP.put(2003, R.string.account_pwd_or_domain_error);
    	CODE_MAP.put(2005, R.string.login_failed);
    	CODE_MAP.put(2007, R.string.reset_pwd_error);
    	CODE_MAP.put(2009, R.string.account_locked);
    	CODE_MAP.put(2010, R.string.pwd_error);
    	CODE_MAP.put(4001, R.string.space_not_enough);
    	CODE_MAP.put(4002, R.string.file_name_invalid);
    	CODE_MAP.put(4003, R.string.file_not_exist);
    	CODE_MAP.put(4004, R.string.operation_not_allowed);
    	CODE_MAP.put(4008, R.string.file_not_exist_or_permission_denied);
    	CODE_MAP.put(4005, R.string.operation_done);
    	CODE_MAP.put(4006, R.string.operation_done);
    	CODE_MAP.put(4007, R.string.file_already_created);
    	CODE_MAP.put(4009, R.string.operation_done);
    	CODE_MAP.put(4070, R.string.subscribe_not_exist);
    	CODE_MAP.put(3016, R.string.account_not_exist);
    	CODE_MAP.put(3018, R.string.enterprise_account_to_cap);
    	CODE_MAP.put(4041, R.string.full_name_too_long);
    	CODE_MAP.put(4040, R.string.exceed_max_depth);
    	CODE_MAP.put(4012, R.string.user_cant_be_role);
    	CODE_MAP.put(4058, R.string.file_is_locked);
    	CODE_MAP.put(3013, R.string.not_allowed_create_folder);
    	CODE_MAP.put(2014, R.string.login_too_many_times);
    }

    public SybedorException(int resultCode, String message) {
        super(message);
        mErrorCode = resultCode;
    }
    
    public SybedorException(int resultCode, String message, Throwable throwable) {
        super(message, throwable);
        mErrorCode = resultCode;
    }

	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Looks the code up twice, once for the info log under tag "ksc" and once for the returned
	 * text. For example, 2001 yields the you_need_login string, while an unmapped code such as
	 * 9999 yields the server_error string.
	 */
	public static String getError(int code) {
		Log.i("ksc", "code:" + code + "  CODE_MAP:" + CODE_MAP.get(code, R.string.server_error));
		return ContextUtils.getContext().getString(CODE_MAP.get(code, R.string.server_error));
	}

	/**
	 * Zero and four listed codes count as success. 4006 and 4009 also have operation_done messages
	 * in CODE_MAP, so getError can still produce text for a code this method accepts.
	 */
	public static boolean isOK(int code) {
		switch (code) {
		
		case 0:
		case 1101:
		case 4006:
		case 4009:
		case 4057:
			return true;
		}
		return false;
	}
	
	/**
	 * Only 4005 and 4006 match. 4006 also passes isOK, while 4005 does not.
	 */
	public static boolean isExist(int code){
		switch(code){
			case 4005:
			case 4006:{
				return true;
			}
		}
		return false;
	}
}
