/*
 * Holds an access token, refresh token, lifetime and scope parsed from a JSON response, and
 * renders them as labelled lines through toString.
 */
package com.ralsarex.mobile.classwork.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken extends BaseData {
	private static final long serialVersionUID = -2295427954513802982L;
	private String accessToken;
	private String refreshToken;
	private long expiresIn;
	private String scope;
	
	/**
	 * The three get calls throw JSONException if a key is missing or has the wrong type, so a
	 * partial response produces no token at all.
	 */
	public static AccessToken fromJsonObject(JSONObject result) throws JSONException{
		AccessToken token = new AccessToken();
		token.accessToken = result.getString("access_token");
		token.refreshToken = result.getString("refresh_token");
		token.expiresIn = result.getLong("expires_in");
		// scope is never read from the JSON and is always set to an empty string here.
		token.scope = "";
		return token;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("token:" + accessToken).append("\n");
		sb.append("expires:" + expiresIn).append("\n");
		sb.append("refreshToken:" + refreshToken).append("\n");
		sb.append("scope:" + scope);
		return sb.toString();
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
