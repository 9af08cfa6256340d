/*
 * Posts the caller's bundle to user/selectSaveUserInfo and turns the JSON reply into a
 * LoginResult.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.LoginResult;

import org.json.JSONObject;

public class AddUserTask extends BaseSheQuApiRequestTask<LoginResult> {

	public AddUserTask(Bundle params) {
		// This base constructor turns auth on, so the access token is added to the form.
		super(params, RequestMethod.POST);
	}

	@Override
	protected String getRequestPath() {
		// 添加用户
		return "user/selectSaveUserInfo";
	}

	@Override
	protected LoginResult onHandleResponse(String response) throws Exception {
		return LoginResult.fromJsonObject(new JSONObject(response));
	}

}
