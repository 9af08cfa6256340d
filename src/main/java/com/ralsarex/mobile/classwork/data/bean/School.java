/*
 * Builds a school record from JSON with opt getters, so absent keys give 0 for numbers and an
 * empty string for text instead of throwing.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class School extends BaseData {

	private static final long serialVersionUID = -5349995900705508786L;
	
	public long id;
	public long remoteId;
	public String name;
	public String province;
	public String city;
	public String country;
	public int type;
	
	/**
	 * Needs a non-null object, because Clazz.fromJsonObject passes on whatever optJSONObject
	 * returned.
	 */
	public static School fromJsonObject(JSONObject result) throws JSONException {
		School school = new School();
		school.id = result.optLong("id");
		school.remoteId = result.optLong("remoteId");
		school.name = result.optString("name");
		school.province = result.optString("province");
		school.city = result.optString("city");
		school.country = result.optString("country");
		school.type = result.optInt("type");
		return school;
	}
}
