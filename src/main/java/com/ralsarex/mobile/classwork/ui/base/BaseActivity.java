/*
 * Base activity that connects each screen to the application-wide services and gives it shared
 * helpers for request failures, dialog fragments and the keyboard. onCreate fetches the data
 * source, task manager and account manager from the SchoolApp singleton, so the getters return
 * null until onCreate has run. Between onStart and onStop the activity is registered with the task
 * manager as a data listener. Results arrive through onUpdate, which is empty here so subclasses
 * can override it, and a failed result can be passed to onRequestFail to turn its exception into a
 * toast. Dialog fragments are tagged with their class's simple name, and that tag is how they are
 * found again.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.Constants;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.RemoteErrorData;
import com.ralsarex.mobile.classwork.data.database.DataSource;
import com.ralsarex.mobile.classwork.support.account.AccountManager;
import com.ralsarex.mobile.classwork.support.exception.NetworkNotAvaiableException;
import com.ralsarex.mobile.classwork.support.exception.SchoolException;
import com.ralsarex.mobile.classwork.support.exception.ServerException;
import com.ralsarex.mobile.classwork.support.task.TaskManager;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.ui.dialog.SchoolDialogFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity的基类
 * 
 */
public class BaseActivity extends FragmentActivity implements TaskManager.DataUpdateListener,
        Constants.DATA_TYPE {
    /** 数据库操作接口 */
    protected DataSource mDataSource;
    /** 异步任务调度器 */
    protected TaskManager mTaskManager;
    /** 系统管理器 */
    protected SchoolApp mApp;
    /** 用户账号管理 */
    protected AccountManager mAccountManager;

    /**
     * The logging shortcuts below hand this activity to L together with the message or exception,
     * so subclasses can log without passing themselves.
     */
    protected void Ld(String msg) {
        L.d(this, msg);
    }

    protected void Lw(String msg) {
        L.w(this, msg);
    }

    protected void Le(String msg) {
        L.e(this, msg);
    }

    protected void Le(Exception e) {
        L.e(this, e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(this, "onCreate()");
        // Services are fetched from SchoolApp.getInstance() rather than created here. They must be
        // set before onStart, because onStart registers with mTaskManager and would fail on null.
        mApp = SchoolApp.getInstance();
        mDataSource = mApp.getDataSource();
        mTaskManager = mApp.getTaskManager();
        mAccountManager = mApp.getAccountManager();
    }

    /**
     * Delegates to the application object, so it only works after onCreate has set mApp.
     */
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

    @Override
    protected void onStart() {
        super.onStart();
        L.d(this, "onStart()");
        // The listener is added here and removed in onStop, so onUpdate reaches this activity
        // whenever it is started, again after each restart.
        mTaskManager.registerDataListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(this, "onResume()");
        // The analytics session is opened here and closed by the matching MobclickAgent.onPause
        // call in onPause, so each resumed period is counted once.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(this, "onPause()");
        MobclickAgent.onPause(this);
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
        L.d(this, "onDestroy()");
    }

    /**
     * 请求数据返回
     */
    @Override
    public void onUpdate(int what, BaseData date, boolean successed) {

    }

    /*-
     * 请求数据返回失败
     */
    protected void onRequestFail(BaseData data) {
        // The cast requires the failed result to be a RemoteErrorData. Branches are tried in
        // order, so an exception matching several of these types gets only the first reaction. An
        // exception matching none of them is dropped without any message.
        RemoteErrorData remoteErrorData = (RemoteErrorData) data;
        Exception exception = remoteErrorData.getException();
        if (exception instanceof NetworkNotAvaiableException) {
            UIUtilities.showToast(this, R.string.network_not_avaiable);
        } else if (exception instanceof ServerException) {
            onServerException((ServerException) exception);
        } else if (exception instanceof SchoolException) {
            onSchoolException((SchoolException) exception);
        }
    }

    /**
     * 服务器调用失败
     * 
     * @param e {@link ServerException}
     */
    protected void onServerException(ServerException e) {
        // Logs the exception and shows a generic server-error toast; subclasses can override this
        // to react differently.
        L.e(this, e);
        UIUtilities.showToast(this, R.string.server_error);
    }

    /**
     * 网络通信成功，业务失败
     * 
     * @param e {@link SchoolException}
     */
    protected void onSchoolException(SchoolException e) {
        // The toast text is the description carried by the exception itself, not a fixed string
        // resource.
        UIUtilities.showToast(this, e.getDesc());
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
        // Returns null on failure instead of throwing, so callers must check the result before
        // using it.
        T newFragment = null;
        try {
            // newInstance needs a public no-argument constructor on the fragment class. A missing
            // constructor, or an exception thrown by show, lands in the catch block and is only
            // logged.
            newFragment = clss.newInstance();
            newFragment.setArguments(bundle);
            // The simple class name becomes the tag that dismissDialog searches for, so two
            // dialogs of the same class share one tag and a lookup finds only one of them.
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
    public <T extends SchoolDialogFragment> void dismissDialog(Class<T> clss) {
        // Finds the dialog by the tag showDialog gave it. If no such fragment is present nothing
        // happens, and an exception from dismiss is only logged.
        SchoolDialogFragment dialogFragment = (SchoolDialogFragment) getSupportFragmentManager()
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
     * 显示弹出型Fragment
     * 
     * @param clss Fragment的Class
     * @param bundle 传入Fragment的数据
     * @return 弹出型Fragment，失败时为null
     */
    public <T extends DialogFragment> T showDialogAllowingStateLoss(Class<T> clss, Bundle bundle) {
        // Works like showDialog but builds the add transaction by hand so that it can be committed
        // with state loss allowed.
        T newFragment = null;
        try {
            newFragment = clss.newInstance();
            newFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(newFragment, clss.getSimpleName());
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, where show would throw. The dialog is then not part of that saved state
            // and is lost if the activity is recreated from it.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            L.e(this, e);
            newFragment = null;
        }
        return newFragment;
    }
    
    /**
     * 仅在API 11以下交由系统管理Cursor
     */
    @Override
    public void startManagingCursor(Cursor c) {
        // On API 11 and above the call is ignored, so callers there must close their cursors
        // themselves.
        if(android.os.Build.VERSION.SDK_INT < 11) {
            super.startManagingCursor(c);
        }
    }
}
