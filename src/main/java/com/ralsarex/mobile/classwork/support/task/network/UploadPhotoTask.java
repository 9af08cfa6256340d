/*
 * Posts to "photo.upload" with "pic" as the upload file key, logs the raw reply, and then parses
 * it with Result's fromSQUploadJsonObject.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;
import android.util.Log;

import com.ralsarex.mobile.classwork.data.bean.Result;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;
import com.ralsarex.mobile.classwork.support.utils.L;

import org.json.JSONObject;

public class UploadPhotoTask extends BaseSheQuApiRequestTask<Result> {

    public UploadPhotoTask(Bundle params) {
        super(params, AbstractAsyncRequestTask.RequestMethod.POST);
        // Must match the "pic" key that createUploadPhotoParams uses for the file path.
        setUploadFileKey("pic");
        L.d("", "UploadPhotoTask===========");
    }

    @Override
    protected String getRequestPath() {
        return "photo.upload";
    }

    @Override
    protected Result onHandleResponse(String ret) throws Exception {
        Log.e("onHandleResponse== ret:", ret);

        // An invalid JSON reply throws here, after it has already been logged above.
        return Result.fromSQUploadJsonObject(new JSONObject(ret));
    }

}
