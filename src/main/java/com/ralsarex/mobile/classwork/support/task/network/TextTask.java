/*
 * Runs a GET with an empty Bundle and an empty request path, and returns a new Result without
 * reading the response text.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.Result;
import com.ralsarex.mobile.classwork.support.task.AbstractAsyncRequestTask;

public class TextTask extends BaseSheQuApiRequestTask<Result> {

    public TextTask() {
        super(false, AbstractAsyncRequestTask.RequestMethod.GET, new Bundle());
    }

    @Override
    protected String getRequestPath() {
        return "";
    }

    @Override
    protected Result onHandleResponse(String ret) throws Exception {
        return new Result();
    }

}
