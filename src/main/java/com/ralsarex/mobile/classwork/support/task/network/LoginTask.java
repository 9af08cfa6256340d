/*
 * Logs in with an unauthenticated GET to api/login, so the bundle goes into the query string
 * without token or sig, and parses the JSON reply into a LoginResult.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.LoginResult;

import org.json.JSONObject;

/**
 * 描述：登录 
 */
public class LoginTask extends BaseSheQuApiRequestTask<LoginResult> {

	public LoginTask(Bundle params) {
		super(false,RequestMethod.GET, params);
		
		needsig=false;
	}

	@Override
	protected String getRequestPath() {
		return "api/login";
	}

	@Override
	protected LoginResult onHandleResponse(String response) throws Exception {
		return LoginResult.fromJsonObject(new JSONObject(response));
	}

}
