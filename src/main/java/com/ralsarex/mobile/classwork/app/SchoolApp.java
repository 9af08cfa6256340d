package com.ralsarex.mobile.classwork.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.database.DataSource;
import com.ralsarex.mobile.classwork.im.IChatService;
import com.ralsarex.mobile.classwork.im.service.ChatService;
import com.ralsarex.mobile.classwork.support.account.AccountManager;
import com.ralsarex.mobile.classwork.support.task.TaskManager;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.ui.login.LoginActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口，持有数据源、任务管理器、账号管理器和聊天服务
 */
public class SchoolApp extends Application {

    /** 签名请求所附的应用密钥（占位值） */
    private static final String SQ_APP_SECRET = "YOUR_APP_SECRET";

    private static SchoolApp sInstance;

    private DataSource mDataSource;
    private TaskManager mTaskManager;
    private AccountManager mAccountManager;

    private IChatService mChatService;
    private boolean mBound = false;
    /** 服务连接后要执行的任务 */
    private List<Runnable> mServiceConnectedRunnables = new LinkedList<Runnable>();

    private boolean mLoadhomework;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.d(SchoolApp.this, "onServiceConnected");
            mChatService = IChatService.Stub.asInterface(service);
            if (mChatService != null) {
                for (Runnable r : mServiceConnectedRunnables) {
                    r.run();
                }
                mServiceConnectedRunnables.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.w(SchoolApp.this, "onServiceDisconnected");
            mChatService = null;
        }
    };

    public static SchoolApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mDataSource = new DataSource(this);
        mTaskManager = new TaskManager();
        // AccountManager 的字段初始化要读取 getDataSource()
        mAccountManager = new AccountManager();
    }

    /** 第一次需要时绑定聊天服务 */
    private void bindChatService() {
        if (!mBound) {
            mBound = bindService(new Intent(this, ChatService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public IChatService getChatService() {
        bindChatService();
        return mChatService;
    }

    /**
     * 聊天服务已连接时立即执行，否则在连接后执行（主线程）
     */
    public void callWhenServiceConnected(Runnable runnable) {
        bindChatService();
        if (mChatService != null) {
            runnable.run();
        } else {
            mServiceConnectedRunnables.add(runnable);
        }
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

    /** 网络连接是否可用 */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 当前账号的access token，没有账号时为null */
    public String getSQAccessToken() {
        Account account = mAccountManager.getAccount();
        return account != null ? account.getAccessToken() : null;
    }

    public String getSQAppSerect() {
        return SQ_APP_SECRET;
    }

    /** 语音文件夹 */
    public File getWorkspaceVoide() {
        return getWorkspace("voice");
    }

    /** 图片文件夹 */
    public File getWorkspaceImages() {
        return getWorkspace("images");
    }

    private File getWorkspace(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "classwork/" + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 退出登录：清除当前用户，退出聊天，停止请求，回到登录界面
     */
    public void logout(Activity activity) {
        mAccountManager.logout();
        if (mChatService != null) {
            try {
                mChatService.logout();
            } catch (RemoteException e) {
                L.e(this, e);
            }
            // 聊天服务退出后会结束自己，解除绑定，下次登录时重新创建
            unbindService(mConnection);
            mBound = false;
            mChatService = null;
        }
        mTaskManager.stopAll();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        activity.finish();
    }

    public void setLoadhomework(boolean loadhomework) {
        mLoadhomework = loadhomework;
    }
}
