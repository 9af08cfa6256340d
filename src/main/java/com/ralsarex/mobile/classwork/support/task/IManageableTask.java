/*
 * Lets a task take a RequestManager and be stopped later.
 */
package com.ralsarex.mobile.classwork.support.task;

public interface IManageableTask {

    void setRequestManager(RequestManager Manager);

    /**对于AysncTask.不建议调用此方法*/
    boolean stop(boolean mayInterruptIfRunning);
}
