/*
 * Null-tolerant helpers that check or cancel an AsyncTask by its status. cancel(true) may also
 * interrupt a background thread that is still running.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.os.AsyncTask;

public class CleanUtil {

    /** 取消未结束的任务 */
    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /** 任务为null或已结束 */
    public static boolean isAsynctaskFinished(AsyncTask<?, ?, ?> task) {
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }
}
