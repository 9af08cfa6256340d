/*
 * Posts to "account.profileimage" with "pic" as the upload file key, and reads the reply into a
 * Result via JSONObject.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.Result;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;

import org.json.JSONObject;

public class UploadAvatarTask extends BaseSheQuApiRequestTask<Result> {

    public UploadAvatarTask(Bundle params) {
        super(params, AbstractAsyncRequestTask.RequestMethod.POST);
        // Must match the key createUploadAvatarParams uses for the file path.
        setUploadFileKey("pic");
    }

    @Override
    protected String getRequestPath() {
        return "account.profileimage";
    }

    @Override
    protected Result onHandleResponse(String ret) throws Exception {
        return Result.fromJsonObject(new JSONObject(ret));
    }

}
