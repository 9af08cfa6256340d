/*
 * Fetches homework with an authenticated GET to work/list, with the caller's bundle and the token
 * going into the query string.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;

import java.util.Collection;
import java.util.List;

public class HomeWorkGetListTask extends BaseSheQuApiRequestTask<CommonRet<List<HomeWork>>> {

	public HomeWorkGetListTask(Bundle params) {
		super(params, RequestMethod.GET);
	}

	@Override
	protected String getRequestPath() {
		return "work/list";
	}

	@Override
	protected CommonRet<List<HomeWork>> onHandleResponse(String response) throws Exception {
		// The reply must be a JSON array; each element becomes a HomeWork, and the list is
		// returned in the obj field of a fresh CommonRet, with no other field set.
		List<HomeWork> homeworks = gson.fromJson(response, new TypeToken<Collection<HomeWork>>() {
		}.getType());
		CommonRet<List<HomeWork>> ret = new CommonRet<List<HomeWork>>();
		ret.obj = homeworks;
		return ret;
	}

}
