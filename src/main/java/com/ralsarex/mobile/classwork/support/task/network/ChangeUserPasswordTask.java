/*
 * Posts the bundle with the access token to user/password; onHandleResponse always returns a new
 * Result and never reads the reply text.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

public class ChangeUserPasswordTask extends BaseSheQuApiRequestTask<com.ralsarex.mobile.classwork.data.bean.Result> {

	public ChangeUserPasswordTask(Bundle params) {
		super(params, RequestMethod.POST);
	}

	@Override
	protected String getRequestPath() {
		return "user/password";
	}

	@Override
	protected com.ralsarex.mobile.classwork.data.bean.Result onHandleResponse(String response) throws Exception {
		return new com.ralsarex.mobile.classwork.data.bean.Result();
	}

}
