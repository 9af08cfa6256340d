/*
 * Posts the given parameters to "attachment/upload" and reads the reply with the inherited gson
 * into a single Attachment.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralsarex.mobile.classwork.data.bean.Attachment;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;

public class UploadAttachmentTask extends BaseSheQuApiRequestTask<Attachment> {

    public UploadAttachmentTask(Bundle params) {
        super(params, AbstractAsyncRequestTask.RequestMethod.POST);
    }

    @Override
    protected String getRequestPath() {
        return "attachment/upload";
    }

    @Override
    protected Attachment onHandleResponse(String ret) throws Exception {
        // The TypeToken gives gson the target type, and malformed JSON throws out of this method.
        return gson.fromJson(ret, new TypeToken<Attachment>() {
        }.getType());
    }

}
