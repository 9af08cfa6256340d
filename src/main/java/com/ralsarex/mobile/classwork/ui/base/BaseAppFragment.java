/*
 * Base fragment that gives each screen the shared application services, the current account and
 * dialog helpers. The constructor takes the services from the SchoolApp singleton, so they are set
 * even before the fragment is attached. The fragment registers as a task-manager data listener in
 * onActivityCreated and unregisters in onDetach, and it receives results through the empty
 * onUpdate. Failures passed to onRequestFail become toasts. An expired token is forwarded to the
 * hosting activity, which must implement ISchoolComponent.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.Constants;
import com.ralsarex.mobile.classwork.app.ISchoolComponent;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.RemoteErrorData;
import com.ralsarex.mobile.classwork.data.database.DataSource;
import com.ralsarex.mobile.classwork.support.account.AccountManager;
import com.ralsarex.mobile.classwork.support.exception.NetworkNotAvaiableException;
import com.ralsarex.mobile.classwork.support.exception.SchoolException;
import com.ralsarex.mobile.classwork.support.exception.ServerException;
import com.ralsarex.mobile.classwork.support.exception.TokenExpiresException;
import com.ralsarex.mobile.classwork.support.task.TaskManager;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.ui.dialog.SchoolDialogFragment;

/**
 * Fragment的基类，提供数据回调、账号信息及对话框管理
 * 
 * 
 */
public class BaseAppFragment extends BaseFragment implements TaskManager.DataUpdateListener, ISchoolComponent,
        Constants, Constants.DATA_TYPE {
    /** 系统管理器 */
    protected SchoolApp mSchoolApp;
    /** 数据库操作接口 */
    protected DataSource mDataSource;
    /** 异步任务调度器 */
    protected TaskManager mTaskManager;
    /** 系统当前账号管理 */
    protected AccountManager mAccountManager;

    public BaseAppFragment() {
        mSchoolApp = SchoolApp.getInstance();
        mTaskManager = mSchoolApp.getTaskManager();
        mAccountManager = mSchoolApp.getAccountManager();
        mDataSource = mSchoolApp.getDataSource();
    }

    /**
     * 以startActivityForResult启动，以便接收返回结果
     */
    @Override
    public void startActivity(Intent intent) {
        // Every plain startActivity becomes a request for result with REQUEST_FIRST_USER, so the
        // launched screen's result comes back through the host activity. If the host is a
        // BaseFragmentActivity, its onActivityResult can then react to a token-expiry result.
        startActivityForResult(intent, SchoolActivity.REQUEST_FIRST_USER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration begins once the host activity exists and lasts until detach, so results
        // keep arriving while the fragment is stopped but still attached.
        mTaskManager.registerDataListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTaskManager.unregisterDataListener(this);
    }

    /**
     * 请求数据返回
     */
    @Override
    public void onUpdate(int what, BaseData date, boolean successed) {

    }

    /**
     * 网络连接是否可用
     * 
     * @return true 网络可用
     */
    public boolean isNetworkAvailable() {
        // Delegates to the application object obtained in the constructor.
        return mSchoolApp.isNetworkAvailable();
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public TaskManager getTaskManager() {
        return mTaskManager;
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * 获取当前用户账号
     * 
     * @return 当前用户，不可为null
     */
    @Override
    public Account getAccount() {
        // Throws IllegalStateException instead of returning null. As a result isTeacher, isParent
        // and getAccountName all fail the same way when no account is present.
        Account account = getAccountManager().getAccount();
        if (account == null) {
            throw new IllegalStateException("account is null");
        }
        return account;
    }

    /**
     * 判断是否是老师
     * 
     * @return true 老师账号
     */
    @Override
    public boolean isTeacher() {
        // User type 1 means teacher and 2 means parent, so any other value makes both isTeacher
        // and isParent return false.
        return getAccount().getUserType() == 1;
    }

    /**
     * 判断是否是家长
     * 
     * @return true 家长账号
     */
    @Override
    public boolean isParent() {
        return getAccount().getUserType() == 2;
    }

    /**
     * 获取当前用户登录名
     * 
     * @return 用户登录名
     */
    @Override
    public String getAccountName() {
        return getAccount().getAccountName();
    }

    /**
     * 显示弹出型Fragment
     */
    public <T extends DialogFragment> T showDialog(Class<T> clss) {
        return showDialog(clss, null);
    }

    /**
     * 显示弹出型Fragment
     * 
     * @param clss Fragment的Class
     * @param bundle 传入Fragment的数据
     * @return 弹出型Fragment，失败时为null
     */
    public <T extends DialogFragment> T showDialog(Class<T> clss, Bundle bundle) {
        T newFragment = null;
        try {
            newFragment = clss.newInstance();
            newFragment.setArguments(bundle);
            // Uses the child fragment manager, so the dialog belongs to this fragment.
            // dismissDialog here only finds dialogs shown through this fragment, not ones shown by
            // the activity.
            newFragment.show(getChildFragmentManager(), clss.getSimpleName());
        } catch (Exception e) {
            L.e(this, e);
            newFragment = null;
        }
        return newFragment;
    }

    /**
     * 消失对话框
     * 
     */
    public <T extends SchoolDialogFragment> void dismissDialog(Class<T> clss) {
        // The lookup uses the same simple-name tag as showDialog; a missing dialog is ignored and
        // an exception from dismiss is only logged.
        SchoolDialogFragment dialogFragment = (SchoolDialogFragment)getChildFragmentManager()
                .findFragmentByTag(clss.getSimpleName());
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                L.e(this, e);
            }
        }
    }

    /**
     * 请求数据返回失败
     */
    protected void onRequestFail(BaseData data) {
        // Unlike BaseActivity's version, this one also sends TokenExpiresException to
        // onTokenExpires. Toasts use getActivity() as their context, so the fragment must still be
        // attached when this runs.
        RemoteErrorData remoteErrorData = (RemoteErrorData)data;
        Exception exception = remoteErrorData.getException();
        if (exception instanceof NetworkNotAvaiableException) {
            UIUtilities.showToast(getActivity(), R.string.network_not_avaiable);
        } else if (exception instanceof ServerException) {
            onServerException((ServerException)exception);
        } else if (exception instanceof SchoolException) {
            onSchoolException((SchoolException)exception);
        } else if (exception instanceof TokenExpiresException) {
            onTokenExpires();
        }
    }

    /**
     * 服务器调用失败
     * 
     * @param e {@link ServerException}
     */
    protected void onServerException(ServerException e) {
        L.e(this, e);
        // The fragment has to be attached here too, because the toast needs getActivity().
        UIUtilities.showToast(getActivity(), R.string.server_error);
    }

    /**
     * 网络通信成功，业务失败
     * 
     * @param e {@link SchoolException}
     */
    protected void onSchoolException(SchoolException e) {
        UIUtilities.showToast(getActivity(), e.getDesc());
    }

    @Override
    public void onTokenExpires() {
        // The cast throws ClassCastException if the host activity does not implement
        // ISchoolComponent.
        ISchoolComponent schoolComponent = (ISchoolComponent) getActivity();
        schoolComponent.onTokenExpires();
    }

}
