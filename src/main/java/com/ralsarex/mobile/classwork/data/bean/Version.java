/*
 * Parses a version reply: whether an update exists, whether it is forced, the version name,
 * numeric code, description, app name and download URL or path.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Version extends BaseData {

	private static final long serialVersionUID = -2381178787424200247L;
	
	public boolean update;
	public String version;
	public String description;
	public String url;
	public String app;
	public boolean forceUpdate;
	public long code;
	public long id;
	public String path;
	

	/**
	 * Every field uses an opt getter, so absent keys give false, 0 or an empty string rather than
	 * an exception.
	 */
	public static Version fromJsonObject(JSONObject object) throws JSONException {
		Version res = new Version();

		res.description = object.optString("description");
		res.path = object.optString("path");
		res.version = object.optString("version");
		res.update = object.optBoolean("update");
		res.app = object.optString("app");
		res.forceUpdate = object.optBoolean("forceUpdate");
		res.code = object.optLong("code");
		res.id = object.optLong("id");
		res.url = object.optString("url");
		
		return res;
	}
}
