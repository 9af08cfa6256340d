/*
 * Turns app requests into network tasks and broadcasts their outcomes to registered listeners.
 * Each public request method builds an anonymous subclass of a network task type, fed with
 * parameters from RequestUtils. Its onSucceed and onFailed call updateResult with a fixed integer
 * code, then either the result or a RemoteErrorData wrapping the exception, then a success flag.
 * executeTask starts each task asynchronously and hands it to a RequestManager, through which
 * stopTask and stopAll reach running work. The constructor publishes itself as the static instance
 * that getInstance returns, so a manager must be constructed before getInstance returns non-null.
 */
package com.ralsarex.mobile.classwork.support.task;

import com.ralsarex.mobile.classwork.app.Constants;
import com.ralsarex.mobile.classwork.data.bean.Attachment;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.Comment;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.data.bean.RemoteErrorData;
import com.ralsarex.mobile.classwork.data.bean.Result;
import com.ralsarex.mobile.classwork.data.bean.Version;
import com.ralsarex.mobile.classwork.data.bean.XXTLogin;
import com.ralsarex.mobile.classwork.support.task.network.AddUserTask;
import com.ralsarex.mobile.classwork.support.task.network.ChangeUserInfoTask;
import com.ralsarex.mobile.classwork.support.task.network.ChangeUserPasswordTask;
import com.ralsarex.mobile.classwork.support.task.network.GetContactsTask;
import com.ralsarex.mobile.classwork.support.task.network.HomeWorkAddCommentTask;
import com.ralsarex.mobile.classwork.support.task.network.HomeWorkAddTask;
import com.ralsarex.mobile.classwork.support.task.network.HomeWorkCommentsTask;
import com.ralsarex.mobile.classwork.support.task.network.HomeWorkGetListTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;
import com.ralsarex.mobile.classwork.support.task.network.UpdateVersionTask;
import com.ralsarex.mobile.classwork.support.task.network.UploadAttachmentTask;
import com.ralsarex.mobile.classwork.support.task.network.XXTLoginTask;

import java.util.LinkedList;
import java.util.List;

/**
 * {@link TaskManager}class is used to perform network or file operational tasks
 * and return results to outside classes. So all of the public method here are
 * multi-thread safety or asynach tasks.
 */
public class TaskManager implements Constants.DATA_TYPE {

    // singleton
    private static TaskManager sInstance = null;

    /**
     * Guarded by synchronizing on the list itself in updateResult, registerDataListener and
     * unregisterDataListener. A LinkedList keeps listeners in registration order, which is the
     * order updateResult notifies them. It also accepts the same listener twice, and such a
     * listener is then notified twice per result.
     */
    private List<DataUpdateListener> mListeners = null;

    /**
     * Holds the asynchronously started tasks so that stopTask and stopAll can reach them; tasks
     * run through the synchronous branch of executeTask are never handed to it.
     */
    private RequestManager mManager = null;

    /**
     * Each construction overwrites sInstance, so getInstance returns the most recently built
     * manager, or null until the first one exists; earlier instances keep working but are no
     * longer reachable through getInstance.
     */
    public TaskManager() {
        this.mListeners = new LinkedList<DataUpdateListener>();
        this.mManager = new RequestManager();
        sInstance = this;
    }

    public static TaskManager getInstance() {
        return sInstance;
    }

    /**
     * Stopping is keyed by task class rather than by a task reference, and the work is delegated
     * to the RequestManager.
     */
    public <T extends IManageableTask> void stopTask(Class<T> clss) {
        mManager.stopTask(clss);
    }

    /**
     * Called from the task callbacks below; it notifies each listener in turn while holding the
     * list's lock. A slow listener therefore delays registration and unregistration on other
     * threads, and an exception thrown by one listener skips the listeners after it. A listener
     * that registers or unregisters from inside onUpdate changes the list mid-iteration; the
     * reentrant lock does not prevent this, and it can make the LinkedList iterator throw
     * ConcurrentModificationException.
     */
    public void updateResult(int code, BaseData data, boolean success) {
        synchronized (mListeners) {
            for (DataUpdateListener l : mListeners) {
                l.onUpdate(code, data, success);
            }
        }
    }

    public void registerDataListener(DataUpdateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterDataListener(DataUpdateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Unlike stopTask, this is not limited to one task class.
     */
    public void stopAll() {
        mManager.stopAll();
    }

    // Network request public methods.

    private <T> boolean executeTask(boolean runAsync, AbstractAsyncRequestTask<T> task) {
        // With runAsync true the result is always true, since res is never changed; only the
        // synchronous branch reports whether the task succeeded.
        boolean res = true;
        if (!runAsync) {
            // The synchronous path never registers the task with mManager, so stopTask and stopAll
            // cannot reach it.
            task.syncExecute();
            return task.isSucceed();
        } else {
            // The task is started before it is registered with the manager, so a stop issued in
            // between does not reach it.
            task.execute();
            mManager.manageTask(task);
        }
        return res;
    }

    /**
     * code says which request finished, for example 8 for the first comments page or 11 for the
     * newest homework list; data is the decoded result on success or a RemoteErrorData wrapping
     * the exception on failure.
     */
    public interface DataUpdateListener {

        public void onUpdate(int code, BaseData data, boolean success);

    }

    /**
     * 获取作业的评论列表
     *
     * @param id
     */
    public void getHomeWorkComments(long id) {
        // Passes 0 as the second parameter, which the getHomeWorkCommentsMore documentation
        // defines as asking for the newest comments; results are reported under code 8.
        AbstractAsyncRequestTask<CommonRet<List<Comment>>> task = new HomeWorkCommentsTask(
                RequestUtils.createHomeWorkCommentListParams(id, 0)) {

            @Override
            protected void onFailed(Exception e) {
                // Wrapping the exception in RemoteErrorData lets failures travel through the same
                // BaseData-typed updateResult as successes.
                updateResult(8, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(CommonRet<List<Comment>> comments) {
                updateResult(8, comments, true);
            }
        };
        // Every request method passes true here, so the call returns at once and the always-true
        // result of executeTask is ignored; outcomes reach callers only through listeners.
        this.executeTask(true, task);
    }

    /**
     * 获取作业的评论列表
     *
     * @param id
     * @param max_id 如果为0,表示最新评论,不为0表示将返回评论id小于这个值的评论
     */

    public void getHomeWorkCommentsMore(long id, long max_id) {
        // Same request as getHomeWorkComments but with a caller-supplied max_id and code 9, so
        // listeners can tell a first page from a continuation; a max_id of 0 fetches the newest
        // comments yet still reports under 9.
        AbstractAsyncRequestTask<CommonRet<List<Comment>>> task = new HomeWorkCommentsTask(
                RequestUtils.createHomeWorkCommentListParams(id, max_id)) {

            @Override
            protected void onFailed(Exception e) {
                updateResult(9, new RemoteErrorData(
                        e), false);
            }

            @Override
            protected void onSucceed(CommonRet<List<Comment>> comments) {
                updateResult(9, comments, true);
            }
        };
        this.executeTask(true, task);
    }

    /**
     * 为作业添加评论
     *
     * @param id
     * @param content
     */
    public void addHomeWorkComment(long id, String content) {
        // Reports under code 10; on success listeners receive the created Comment itself, not a
        // CommonRet wrapper.
        AbstractAsyncRequestTask<Comment> task = new HomeWorkAddCommentTask(
                RequestUtils.createHomeWorkCommentAddParams(id, content)) {

            @Override
            protected void onFailed(Exception e) {
                updateResult(10, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Comment comment) {
                updateResult(10, comment, true);
            }
        };
        this.executeTask(true, task);
    }

    /**
     * 获取作业的列表： 最新若干条
     */
    public void getHomeWorkLists() {
        // Uses 0 as the first parameter for the newest entries and reports under code 11;
        // getHomeWorkListsMore differs only in passing the caller's id there and reporting under
        // 12.
        AbstractAsyncRequestTask<CommonRet<List<HomeWork>>> task = new HomeWorkGetListTask(
                RequestUtils.createHomeWorkListParams(0, 25)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(11, new RemoteErrorData(e),
                        false);
            }

            @Override
            protected void onSucceed(CommonRet<List<HomeWork>> worklist) {
                updateResult(11, worklist, true);
            }
        };
        this.executeTask(true, task);
    }

    /**
     * 获取更多的历史作业列表
     *
     * @param id
     */
    public void getHomeWorkListsMore(long id) {
        // id takes the place of the 0 used by getHomeWorkLists, with the same second parameter of
        // 25; results go to code 12.
        AbstractAsyncRequestTask<CommonRet<List<HomeWork>>> task = new HomeWorkGetListTask(
                RequestUtils.createHomeWorkListParams(id, 25)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(12, new RemoteErrorData(e),
                        false);
            }

            @Override
            protected void onSucceed(CommonRet<List<HomeWork>> worklist) {
                updateResult(12, worklist, true);
            }
        };
        this.executeTask(true, task);
    }

    /**
     * @param subject
     * @param class_id
     * @param attachments
     * @param send_sms
     */
    public void createHomeWork(String subject, String class_id, String attachments, int send_sms) {
        // send_sms is passed through as an int and attachments as a single String; the created
        // HomeWork is reported under code 13.
        AbstractAsyncRequestTask<HomeWork> task = new HomeWorkAddTask(
                RequestUtils.createHomeWorkCreateParams(subject, class_id, attachments, send_sms)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(13, new RemoteErrorData(e),
                        false);
            }

            @Override
            protected void onSucceed(HomeWork homework) {
                updateResult(13, homework, true);
            }
        };
        this.executeTask(true, task);
    }

    /**
     * @param type
     */
    public void getContacts(int type) {
        // Unlike the other request methods, this one first asks the manager to stop tasks of the
        // GetContactsTask class before a new contacts request starts.
        this.mManager.stopTask(GetContactsTask.class);
        // Results, including failures, are reported under code 6.
        AbstractAsyncRequestTask<CommonRet<List<ContactGroup>>> task = new GetContactsTask(
                RequestUtils.createContactsParams(type)) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(6, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(CommonRet<List<ContactGroup>> lists) {
                updateResult(6, lists, true);
            }
        };
        executeTask(true, task);
    }

    /**
     * 上传附件（图片或音频）
     *
     * @param file 上传的文件路径
     * @param contentType 上传文件的类型
     */
    public void uploadAttachmentTask(String file, String contentType) {
        // One task type serves both pictures and audio; each callback picks the listener code from
        // contentType rather than using a fixed one.
        AbstractAsyncRequestTask<Attachment> task = new UploadAttachmentTask(
                RequestUtils.createUploadAttachmentParams(file, contentType)) {

            @Override
            protected void onFailed(Exception e) {
                // Matching ignores case, so "Picture" reports under 15 and "AUDIO" under 14. Any
                // other contentType notifies no listener, on success or failure. A null
                // contentType throws NullPointerException inside the callback.
                if (contentType.equalsIgnoreCase("picture")) {
                    updateResult(15,
                            new RemoteErrorData(e), false);
                } else if (contentType.equalsIgnoreCase("audio")) {
                    updateResult(14,
                            new RemoteErrorData(e), false);
                }

            }

            @Override
            protected void onSucceed(Attachment entity) {

                if (contentType.equalsIgnoreCase("picture")) {
                    updateResult(15, entity, true);
                } else if (contentType.equalsIgnoreCase("audio")) {
                    updateResult(14, entity, true);
                }

            }
        };
        this.executeTask(true, task);
    }

    /**
     * 检查版本升级
     *
     * @param version 当前版本
     */
    public void updateVersionTask(String version) {
        // Sends the current version string; the returned Version reaches listeners under code 16.
        AbstractAsyncRequestTask<Version> task =
                new UpdateVersionTask(RequestUtils.createUpdateVersionParams(version)) {

                    @Override
                    protected void onFailed(Exception e) {
                        updateResult(16, new RemoteErrorData(e),
                                false);
                    }

                    @Override
                    protected void onSucceed(Version version) {
                        updateResult(16, version, true);
                    }
                };
        this.executeTask(true, task);
    }

    /**
     * 修改用户信息
     * 
     * @param filepath 用户头像文件路径
     * @param name 用户昵称
     */
    public void changeUserinfo(String filepath, String name) {
        // filepath and name go into one parameter set; the outcome is reported as a Result under
        // code 17.
        AbstractAsyncRequestTask<Result> task =
                new ChangeUserInfoTask(RequestUtils.createChangeUserInfoParams(filepath, name)) {

                    @Override
                    protected void onFailed(Exception e) {
                        updateResult(17, new RemoteErrorData(
                                e), false);
                    }

                    @Override
                    protected void onSucceed(Result entity) {
                        updateResult(17, entity, true);
                    }
                };
        this.executeTask(true, task);
    }

    /**
     * 修改登录密码
     *
     * @param oldpassword 用户旧密码
     * @param newpassword 用户新密码
     */
    public void changeUserPassword(String oldpassword, String newpassword) {
        // The Result, or RemoteErrorData on failure, is reported under code 19.
        AbstractAsyncRequestTask<Result> task =
                new ChangeUserPasswordTask(RequestUtils.createChangeUserPasswordParams(oldpassword,
                        newpassword)) {
                    @Override
                    protected void onFailed(Exception e) {
                        updateResult(19,
                                new RemoteErrorData(e), false);
                    }

                    @Override
                    protected void onSucceed(Result entity) {
                        updateResult(19, entity,
                                true);
                    }
                };
        this.executeTask(true, task);
    }

    /**
     * 绑定校讯通
     * 
     * @param xxt_name 校讯通账号
     * @param xxt_password 效讯通密码
     * @param province 用户所在省"陕西" "广州"
     */
    public void xxt_login(String xxt_name, String xxt_password, String province) {
        // Reports under code 20, with an XXTLogin on success.
        AbstractAsyncRequestTask<XXTLogin> task =
                new XXTLoginTask(RequestUtils.xxt_loginParams(xxt_name, xxt_password, province)) {
                    @Override
                    protected void onFailed(Exception e) {
                        updateResult(20, new RemoteErrorData(e),
                                false);
                    }

                    @Override
                    protected void onSucceed(XXTLogin entity) {
                        updateResult(20, entity, true);
                    }
                };
        this.executeTask(true, task);
    }

    /**
     * 添加用户
     * 
     * @param saveUserInfo 是否保存用户信息
     * @param saveOrg 是否保存校讯通信息
     * @param key 应用key
     * @param organization 用户所在省份
     * @param loginName 用户登录名
     * @param password 用户明文密码
     * @param display_name 用户显示名
     * @param dn 唯一标识 一般为手机的IMEI
     * @param user_img 用户头像
     */
    public void add_user(final int saveUserInfo, final int saveOrg, final String key,
            final String organization, final String loginName, final String password,
            final String display_name, final String dn, final String user_img) {
        // Also reports under code 20, so a listener receiving code 20 must check whether data is a
        // LoginResult, an XXTLogin or a RemoteErrorData to know which request finished.
        AbstractAsyncRequestTask<LoginResult> task =
                new AddUserTask(RequestUtils.add_user(saveUserInfo, saveOrg, key, organization,
                        loginName, password, display_name, dn, user_img)) {
                    @Override
                    protected void onFailed(Exception e) {
                        updateResult(20, new RemoteErrorData(e),
                                false);
                    }

                    @Override
                    protected void onSucceed(LoginResult entity) {
                        updateResult(20, entity, true);
                    }
                };
        this.executeTask(true, task);
    }
}
