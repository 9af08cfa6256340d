/*
 * Posts the given parameters to the "account.pwdset" path and reads the reply into an XXTLogin via
 * JSONObject, with no other processing.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.XXTLogin;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;

import org.json.JSONObject;

public class XXTLoginTask extends BaseSheQuApiRequestTask<XXTLogin> {

    public XXTLoginTask(Bundle params) {
        super(params, AbstractAsyncRequestTask.RequestMethod.POST);
    }

    @Override
    protected String getRequestPath() {
        return "account.pwdset";
    }

    @Override
    protected XXTLogin onHandleResponse(String ret) throws Exception {
        // Malformed JSON makes the JSONObject constructor throw, and that exception leaves this
        // method.
        return XXTLogin.fromJsonObject(new JSONObject(ret));
    }

}
