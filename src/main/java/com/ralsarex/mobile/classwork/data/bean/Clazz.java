/*
 * Builds a class record from JSON, including its grade name and nested school.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Clazz extends BaseData {
	private static final long serialVersionUID = -280837177776838431L;
	
	public long id;
	public long remoteId;
	public School school;
	public String gradeName;//年级名
	public String name;
	
	public static Clazz fromJsonObject(JSONObject result) throws JSONException {
		Clazz clazz = new Clazz();
		clazz.id = result.optLong("id");
		clazz.remoteId = result.optLong("remoteId");
		clazz.name = result.optString("name");
		clazz.gradeName = result.optString("gradeName");
		// The opt getters give 0 or an empty string for missing keys. A missing school object,
		// however, passes null to School.fromJsonObject, whose first optLong call then throws
		// NullPointerException.
		JSONObject schoolJsonObj = result.optJSONObject("school");
		clazz.school = School.fromJsonObject(schoolJsonObj);
		return clazz;
	}
}
