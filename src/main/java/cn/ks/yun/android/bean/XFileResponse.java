/*
 * Holds one page of a file listing parsed from JSON: a cursor, a has_more flag and a raw result
 * array that getResult converts into XFile objects.
 */
package cn.ks.yun.android.bean;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class XFileResponse {

	private String cursor;
	private boolean has_more;
	private JSONArray result;
	
	public String getCursor() {
		return cursor;
	}
	public void setCursor(String cursor) {
		this.cursor = cursor;
	}
	public boolean isHas_more() {
		return has_more;
	}
	public void setHas_more(boolean has_more) {
		this.has_more = has_more;
	}
	
	/**
	 * Builds a new list on every call, converting each element with fastjson; a null array gives
	 * an empty list, never null.
	 */
	public List<XFile> getResult() {
		List<XFile> list = null;
		if(result != null){
			int size = result.size();
			list = new ArrayList<XFile>(size);
			for(int i = 0; i < size; i++){
				XFile t = result.getObject(i, XFile.class);
				list.add(t);
			}
		}else{
			list = new ArrayList<XFile>();
		}
		return list;
	}
	public void setResult(JSONArray result) {
		this.result = result;
	}
}
