/*
 * Keeps a lock-guarded list of running tasks. manageTask registers a task and hands it this
 * manager. stopTask and stopAll stop tasks and drop them from the list. removeTask lets a finished
 * task leave the list by itself.
 */
package com.ralsarex.mobile.classwork.support.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 管理已启动的请求任务，可按类停止；任务结束后自行离开
 */
public class RequestManager {

    private List<IManageableTask> mTasks = new LinkedList<IManageableTask>();

    public void manageTask(IManageableTask task) {
        synchronized (mTasks) {
            mTasks.add(task);
        }
        // The task is added under the lock before it learns its manager, so a removeTask it later
        // makes through this manager finds it.
        task.setRequestManager(this);
    }

    /** 停止该类的所有任务 */
    public void stopTask(Class<? extends IManageableTask> clss) {
        synchronized (mTasks) {
            Iterator<IManageableTask> it = mTasks.iterator();
            while (it.hasNext()) {
                IManageableTask task = it.next();
                // isInstance also matches subclasses of clss. Removal goes through the iterator
                // because removing from the list directly inside this loop would throw
                // ConcurrentModificationException.
                if (clss.isInstance(task)) {
                    task.stop(true);
                    it.remove();
                }
            }
        }
    }

    public void stopAll() {
        synchronized (mTasks) {
            for (IManageableTask task : mTasks) {
                task.stop(true);
            }
            mTasks.clear();
        }
    }

    /** 任务结束时调用 */
    void removeTask(IManageableTask task) {
        synchronized (mTasks) {
            mTasks.remove(task);
        }
    }
}
