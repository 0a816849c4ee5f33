/*
 * Collects string fields for one telemetry record and serializes them as a flat JSON object. The
 * record type is stored under infoType when generate runs.
 */
package com.sybedor.log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Report {
	public enum Key{
		infoType,deviceId,account,network,url,status,result,query,exception,speed,transType
	}
	
	public enum Type{
		remoteReqFaild,transSpeed,appError,connectFaild
	}

	public Type type;
	private Map<String, String> values = new HashMap<String, String>();
	
	public void add(Key key,String value){
		values.put(key.toString(), value);
	}
	
	/**
	 * type must be set first, or type.toString() throws. Adding the same key again replaces its
	 * earlier value.
	 */
	public String generate(){
		add(Key.infoType, type.toString());
		JSONObject jor=new JSONObject(values);
		return jor.toString();
	}
}
