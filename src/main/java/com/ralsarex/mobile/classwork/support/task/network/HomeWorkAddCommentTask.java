/*
 * Posts a new homework comment to work/comment as a form, or as multipart if the bundle holds a
 * file path under the upload key, and parses the reply into a Comment.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralsarex.mobile.classwork.data.bean.Comment;

public class HomeWorkAddCommentTask extends BaseSheQuApiRequestTask<Comment>{

	public HomeWorkAddCommentTask(Bundle params) {
		super(params, RequestMethod.POST);
	}

	@Override
	protected String getRequestPath() {
		return "work/comment";
	}

	@Override
	protected Comment onHandleResponse(String response) throws Exception {
		return gson.fromJson(response, new TypeToken<Comment>() {
		}.getType());
	}
	
}
