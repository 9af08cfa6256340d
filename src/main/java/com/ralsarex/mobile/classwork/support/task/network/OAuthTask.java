/*
 * Requests an access token by posting the bundle as a URL-encoded UTF-8 form to the address from
 * the classwork.oauth system property, or a built-in default. It extends AbstractAsyncRequestTask
 * directly, so no API path, token or signature is added. The reply arrives as an already parsed
 * JSON object and is turned into an AccessToken.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.AccessToken;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class OAuthTask extends AbstractAsyncRequestTask<AccessToken> {

	private Bundle mParams;

	public OAuthTask(Bundle params) {
		super(System.getProperty("classwork.oauth", "http://api.auth-host.example/oauth/token"), false, RequestMethod.POST);
		mParams = params;
	}

	@Override
	protected HttpPost getHttpPost() throws Exception {
		// 用户名、密码等只放在表单正文里，不放进地址的查询串
		HttpPost httpPost = new HttpPost(mRequestUrl);
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (String key : mParams.keySet()) {
			nameValuePairs.add(new BasicNameValuePair(key, mParams.getString(key)));
		}
		UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		httpPost.setEntity(urlEncodedFormEntity);
		return httpPost;
	}

	@Override
	protected HttpGet getHttpGet() throws Exception {
		// The constructor fixes the method to POST, so this GET builder returns no request.
		return null;
	}

	@Override
	protected AccessToken handleResponse(JSONObject json) throws Exception {
		return AccessToken.fromJsonObject(json);
	}

}
