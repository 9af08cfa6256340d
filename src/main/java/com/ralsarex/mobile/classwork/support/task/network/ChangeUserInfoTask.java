/*
 * Posts the caller's bundle, with the access token added, as a form to the user path and parses
 * the JSON reply into a Result via Result.fromJsonObject.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import org.json.JSONObject;

public class ChangeUserInfoTask extends BaseSheQuApiRequestTask<com.ralsarex.mobile.classwork.data.bean.Result> {

	public ChangeUserInfoTask(Bundle params) {
		super(params, RequestMethod.POST);
	}

	@Override
	protected String getRequestPath() {
		return "user";
	}

	@Override
	protected com.ralsarex.mobile.classwork.data.bean.Result onHandleResponse(String response) throws Exception {
		return com.ralsarex.mobile.classwork.data.bean.Result.fromJsonObject(new JSONObject(response));
	}

}
