/*
 * Fetches the comments of a homework with an authenticated GET to work/comment/list, with the
 * bundle and token going into the query string.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralsarex.mobile.classwork.data.bean.Comment;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;

import java.util.Collection;
import java.util.List;

public class HomeWorkCommentsTask extends BaseSheQuApiRequestTask<CommonRet<List<Comment>>>{

	public HomeWorkCommentsTask(Bundle params) {
		super(params, RequestMethod.GET);
	}

	@Override
	protected String getRequestPath() {
		return "work/comment/list";
	}

	@Override
	protected CommonRet<List<Comment>> onHandleResponse(String response) throws Exception {
		// The reply must be a JSON array; it is parsed into a list of Comment and returned in the
		// obj field of a fresh CommonRet, with no other field set.
		List<Comment> commentList= gson.fromJson(response, new TypeToken<Collection<Comment>>() {}.getType());
		CommonRet<List<Comment>> ret = new CommonRet<List<Comment>>();
		ret.obj = commentList;
		return ret;
	}

}
