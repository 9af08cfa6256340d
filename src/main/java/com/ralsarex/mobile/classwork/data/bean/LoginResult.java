/*
 * Parses a login response into its token and an optional nested user.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends BaseData {

	private static final long serialVersionUID = 4980503558799581800L;

	public String token;
	public User shequUser;
	
	public static LoginResult fromJsonObject(JSONObject loginResultObj) throws JSONException {
		LoginResult loginResult = new LoginResult();
		loginResult.token = loginResultObj.optString("token");
		
		// isNull is true both for a missing key and for an explicit JSON null, so shequUser stays
		// null in either case.
		if (!loginResultObj.isNull("user")) {
			loginResult.shequUser = User.fromJsonObject(loginResultObj.optJSONObject("user"));
		}
		
		return loginResult;
	}
	
}
