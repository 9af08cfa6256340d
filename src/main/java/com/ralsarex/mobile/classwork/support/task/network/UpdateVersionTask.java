/*
 * Sends a GET to the "update" path and turns the reply into a Version via JSONObject, with the
 * needsig flag turned off.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.Version;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;

import org.json.JSONObject;

public class UpdateVersionTask extends BaseSheQuApiRequestTask<Version> {

    public UpdateVersionTask(Bundle params) {
        super(false, AbstractAsyncRequestTask.RequestMethod.GET, params);
        // Set after super runs, so the flag is false before any request starts.
        this.needsig = false;
    }

    @Override
    protected String getRequestPath() {
        return "update";
    }

    @Override
    protected Version onHandleResponse(String ret) throws Exception {
        return Version.fromJsonObject(new JSONObject(ret));
    }

}
