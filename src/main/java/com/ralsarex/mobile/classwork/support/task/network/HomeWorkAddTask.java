/*
 * Creates homework by posting the bundle to work/create; the base class expands any attachments
 * value into repeated fields, and the JSON reply becomes a HomeWork.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;

public class HomeWorkAddTask extends BaseSheQuApiRequestTask<HomeWork> {

	public HomeWorkAddTask(Bundle params) {
		super(params, RequestMethod.POST);
	}

	@Override
	protected String getRequestPath() {
		return "work/create";
	}

	@Override
	protected HomeWork onHandleResponse(String response) throws Exception {
		return gson.fromJson(response, new TypeToken<HomeWork>() {
		}.getType());
	}

}
