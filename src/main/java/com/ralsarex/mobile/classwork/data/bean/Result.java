/*
 * Holds a server reply's integer result code with an optional summary and extras string, and has
 * one factory per response shape. Each factory uses getInt and getString, so a missing required
 * key throws JSONException rather than leaving a default.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Result extends BaseData {

	private static final long serialVersionUID = 6422018670261840967L;
	private int result;
	private String summary;
	private String extras;
	
	/**
	 * Reads only result and leaves summary and extras null, which makes it the same as
	 * fromSimpleJsonObject.
	 */
	public static Result fromJsonObject_sq(JSONObject result) throws JSONException {
		Result ret = new Result();
		ret.result = result.getInt("result");
		return ret;
	}
	public static Result fromJsonObject(JSONObject result) throws JSONException {
		Result ret = new Result();
		ret.result = result.getInt("result");
		ret.summary = result.getString("desc");
		return ret;
	}
	/**
	 * extras takes the picname field of an image-upload reply.
	 */
	public static Result fromUploadImageJsonObject(JSONObject result) throws JSONException {
		Result ret = new Result();
		ret.result = result.getInt("result");
		ret.summary = result.getString("desc");
		ret.extras = result.getString("picname");
		return ret;
	}
	
	public static Result fromUploadImageJsonForXXTObject(JSONObject result) throws JSONException {
		Result ret = new Result();
		ret.result = result.getInt("result");
		ret.summary = result.getString("desc");
		return ret;
	}
	
	/**
	 * extras takes the description field, which is separate from the desc field that becomes
	 * summary.
	 */
	public static Result fromSQUploadJsonObject(JSONObject result) throws JSONException {
		Result ret = new Result();
		ret.result = result.getInt("result");
		ret.summary = result.getString("desc");
		ret.extras = result.getString("description");
		return ret;
	}
	
	public static Result fromSimpleJsonObject(JSONObject result) throws JSONException {
		Result ret = new Result();
		ret.result = result.getInt("result");
		return ret;
	}
	
	public String getExtras() {
		return extras;
	}
	
	public void setExtras(String extras) {
		this.extras = extras;
	}
	
	/**
	 * Only a code of 1 counts as success, so 0, 2 or any other code is a failure.
	 */
	public boolean isSucced() {
		return result == 1;
	}
	
	public int getResult() {
		return result;
	}
	
	public void setResult(int result) {
		this.result = result;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
}
