package com.ralsarex.mobile.classwork.support.task;

import android.os.AsyncTask;

/**
 * 应用内异步任务的基类，可用 THREAD_POOL_EXECUTOR 并行执行
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
