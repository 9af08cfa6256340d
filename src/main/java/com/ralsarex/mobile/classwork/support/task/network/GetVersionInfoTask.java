/*
 * Sends an unauthenticated GET to queryclientinfo, so only the caller's bundle is in the query
 * string, and maps the reply onto a User with gson.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.User;

public class GetVersionInfoTask extends BaseSheQuApiRequestTask<User> {

	public GetVersionInfoTask(Bundle params) {
		super(false,RequestMethod.GET, params);
	}

	@Override
	protected String getRequestPath() {
		return "queryclientinfo";
	}

	@Override
	protected User onHandleResponse(String response) throws Exception {
		return gson.fromJson(response, User.class);
	}

}
