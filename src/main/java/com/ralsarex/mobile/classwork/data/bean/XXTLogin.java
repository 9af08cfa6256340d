/*
 * Parses a login reply carrying a result, a name, a phone number and a key. Every field uses
 * optString, so absent keys become empty strings, and result is kept as a string rather than an
 * int code.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class XXTLogin extends BaseData {
	
	private static final long serialVersionUID = -23811787123350247L;
	
	public String result;
	public String xxt_name;
	public String xxt_phone;
	public String key;
	
	

	public static XXTLogin fromJsonObject(JSONObject object) throws JSONException {
		XXTLogin res = new XXTLogin();

		res.result = object.optString("result");
		res.xxt_name = object.optString("xxt_name");
		res.xxt_phone = object.optString("xxt_phone");
		res.key = object.optString("key");
		
		return res;
	}
}
