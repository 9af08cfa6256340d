/*
 * Base activity for fragment screens that connects them to the shared application services and
 * carries out the account and token-expiry parts of ISchoolComponent. Services are fetched in
 * onCreate, the activity listens to the task manager between onStart and onStop, and every
 * startActivity becomes a request for result. That request lets a token-expiry result travel down
 * the task. Each non-root activity that receives it, or detects expiry itself, finishes with the
 * same result, and the root activity shows a dialog that cannot be cancelled, whose button logs
 * out. Failures passed to onRequestFail become toasts or enter that expiry path.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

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
import com.ralsarex.mobile.classwork.support.widget.CustomDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity的基类
 * 
 */
public class BaseFragmentActivity extends FragmentActivity implements TaskManager.DataUpdateListener,
        Constants, Constants.DATA_TYPE, ISchoolComponent {
    /** 数据库操作接口 */
    protected DataSource mDataSource;
    /** 异步任务调度器 */
    protected TaskManager mTaskManager;
    /** 系统管理器 */
    protected SchoolApp mApp;
    /** 用户账号管理 */
    protected AccountManager mAccountManager;

    /**
     * 以startActivityForResult启动，以便接收返回结果
     */
    @Override
    public void startActivity(Intent intent) {
        // Launching everything with REQUEST_FIRST_USER lets onActivityResult recognise a child
        // that finished with RESULT_TOKEN_EXPIRES. A launch made with a different request code
        // falls outside that chain.
        startActivityForResult(intent, SchoolActivity.REQUEST_FIRST_USER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(this, "onCreate()");
        // The services must be set before onStart, because onStart registers with mTaskManager.
        mApp = SchoolApp.getInstance();
        mDataSource = mApp.getDataSource();
        mTaskManager = mApp.getTaskManager();
        mAccountManager = mApp.getAccountManager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered after super.onStart and removed in onStop, so onUpdate only reaches the
        // activity while it is started.
        mTaskManager.registerDataListener(this);
        L.d(this, "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(this, "onResume()");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.d(this, "onStop()");
        mTaskManager.unregisterDataListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean isNetworkAvailable() {
        return mApp.isNetworkAvailable();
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
     * 隐藏键盘
     * 
     * @param token 编辑框的token
     */
    public void hideKeyboard(IBinder token) {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(token, 0);
    }

    /**
     * 请求数据返回
     */
    @Override
    public void onUpdate(int what, BaseData data, boolean successed) {

    }

    /**
     * 显示弹出型Fragment
     */
    public <T extends DialogFragment> T showDialog(Class<T> clss) {
        // Same as the two-argument form with no arguments Bundle.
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
        // newInstance needs a public no-argument constructor. Any failure, including one thrown by
        // show, is logged and returned as null.
        T newFragment = null;
        try {
            newFragment = clss.newInstance();
            newFragment.setArguments(bundle);
            // The simple class name is the tag that dismissDialog searches for later.
            newFragment.show(getSupportFragmentManager(), clss.getSimpleName());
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
    public <T extends DialogFragment> void dismissDialog(Class<T> clss) {
        // Unlike BaseActivity's version, this accepts any DialogFragment type. When no fragment
        // carries the tag, nothing happens.
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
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
     * 允许在Activity处于非前台状态时显示Fragment
     * 
     * @param clss Fragment的Class
     * @param bundle 传入Fragment的数据
     * @return 弹出型Fragment，失败时为null
     */
    public <T extends DialogFragment> T showDialogAllowingStateLoss(Class<T> clss, Bundle bundle) {
        T newFragment = null;
        try {
            newFragment = clss.newInstance();
            newFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(newFragment, clss.getSimpleName());
            // Allows the add even after the activity has saved its state; the dialog is then not
            // restored if the activity is recreated from that state.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            L.e(this, e);
            newFragment = null;
        }
        return newFragment;
    }

    /**
     * 获取当前用户账号
     * 
     * @return 当前用户，不可为null
     */
    @Override
    public Account getAccount() {
        // Throws IllegalStateException instead of returning null, so the account helpers below all
        // fail alike when there is no account.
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
        // User type 1 is teacher and 2 is parent, so any other value gives false for both helpers.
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
     * 请求数据返回失败
     */
    protected void onRequestFail(BaseData data) {
        // A null result is ignored; otherwise the cast requires a RemoteErrorData. The first
        // matching exception type decides the reaction, and an exception of any other type
        // produces nothing.
        if(data != null) {
            RemoteErrorData remoteErrorData = (RemoteErrorData)data;
            Exception exception = remoteErrorData.getException();
            if (exception instanceof NetworkNotAvaiableException) {
                UIUtilities.showToast(this, R.string.network_not_avaiable);
            } else if (exception instanceof ServerException) {
                onServerException((ServerException)exception);
            } else if (exception instanceof SchoolException) {
                onSchoolException((SchoolException)exception);
            } else if (exception instanceof TokenExpiresException) {
                onTokenExpires();
            }
        }
    }

    /**
     * 服务器调用失败
     * 
     * @param e {@link ServerException}
     */
    protected void onServerException(ServerException e) {
        L.e(this, e);
        // Response code 401 shows the login-error message, and every other code shows the generic
        // server error.
        if(e.getResponseCode() == 401) {
            UIUtilities.showToast(this, R.string.login_error);
        } else {
            UIUtilities.showToast(this, R.string.server_error);
        }
    }

    /**
     * 网络通信成功，业务失败
     * 
     * @param e {@link SchoolException}
     */
    protected void onSchoolException(SchoolException e) {
        UIUtilities.showToast(this, e.getDesc());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs every result this activity receives, including results meant for its fragments,
        // before they are passed on.
        L.d(this, "onActivityResult:" + requestCode + " result:" + resultCode + " data:" + data);
        // FragmentActivity hands a fragment's result on to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // Example stack: A (root) → B → C. C finishes with 2, B receives 2 and finishes with 2,
        // and A, being root, shows the relogin dialog. Any other request or result code is ignored
        // here. A fragment's request code 1 arrives with the fragment's index in the high 16 bits.
        if ((requestCode & 0xffff) == SchoolActivity.REQUEST_FIRST_USER) {
            if (resultCode == SchoolActivity.RESULT_TOKEN_EXPIRES) {
                // 如果这个Activity已经是任务栈的底部了，就弹登录框，否则就继续向上冒泡
                if (!isTaskRoot()) {
                    // When the activity is already finishing, the result is not set again on its
                    // way out.
                    if (!isFinishing()) {
                        setResult(SchoolActivity.RESULT_TOKEN_EXPIRES);
                        finish();
                    }
                } else {
                    // 最近一个可用Activity，处理token过期
                    onTokenExpires();
                }
            }
        }
    }

    // 用户认证已过期，请重新登录
    // 该方法可在主界面或所有Activity都直接调用
    @Override
    public void onTokenExpires() {
        L.w(this, "TokenExpiresException");
        // This can also be reached from onRequestFail, from fragments and from onActivityResult. A
        // non-root activity passes the expiry down through its result. The result is only handled
        // if that activity's launcher started it with REQUEST_FIRST_USER.
        if (!isTaskRoot()) {
            // 非任务栈底部的Activity，把Result标识为2并结束，向上冒泡
            setResult(SchoolActivity.RESULT_TOKEN_EXPIRES);
            finish();
        } else {
            // Neither back nor a touch outside closes the dialog, so the only way out is the
            // relogin button, which calls mApp.logout with this activity.
            new CustomDialog(this).setTitle(R.string.user_token_expires)
                    .setMessage(R.string.user_token_expires_please_relogin)
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 退出，清除当前用户
                            mApp.logout(BaseFragmentActivity.this);
                        }
                    }).show();
        }
    }

}
