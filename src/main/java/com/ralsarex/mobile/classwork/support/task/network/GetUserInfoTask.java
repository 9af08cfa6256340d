/*
 * Requests account.getLoggedInUser with an authenticated GET, with the token sent in the query
 * string, and maps the JSON reply directly onto a User with gson.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.User;

public class GetUserInfoTask extends BaseSheQuApiRequestTask<User> {

	public GetUserInfoTask() {
		this(new Bundle());
	}

	public GetUserInfoTask(Bundle params) {
		super(params, RequestMethod.GET);
	}

	@Override
	protected String getRequestPath() {
		return "account.getLoggedInUser";
	}

	@Override
	protected User onHandleResponse(String response) throws Exception {
		return gson.fromJson(response, User.class);
	}

}
