/*
 * Runs the startup sequence: a splash view fades in, then the app either shows the guide once per
 * app version code or asks the task manager for a version check, whose result arrives in onUpdate.
 * After the check, a forced update blocks entry, and an optional update can be declined. Otherwise
 * the saved account, if any, is logged in again through LoginTask. loginFlag and gotoFlag are
 * shared by these asynchronous callbacks, and jump() navigates only once the version check is
 * settled and a login outcome is known, going to MainActivity or LoginActivity.
 */
package com.ralsarex.mobile.classwork.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.data.bean.Version;
import com.ralsarex.mobile.classwork.support.task.network.LoginTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.widget.CustomDialog;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.guide.GuideActivity;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

public class SplashActivity extends BaseFragmentActivity {

    private LoginTask mLoginTask;
    private Account mAccount;
    /**
     * -1 until a login outcome is known, 0 when no account was saved or the login failed, and 1
     * when the saved account logged in.
     */
    private int loginFlag;
    private String mToken;
    /**
     * True while the version check is unsettled. Each path that settles it sets this false before
     * calling startLogin or jump, and jump does nothing while it is true.
     */
    private boolean gotoFlag;
    private Boolean guide_flag = true;

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        View view = View.inflate(this, R.layout.splash_screen, null);

        setContentView(view);

        Log.i("^^^^^^&&&&&&^^^^^^^^^^", "SplashActivity -- onCreate");

        // Fades the splash from transparent to opaque. The startup work runs only when the
        // animation ends, after a 100 ms offset plus a 2000 ms duration, about 2.1 s after it
        // starts.
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    String versionCode = "";
                    PackageManager pm = getPackageManager();
                    try {
                        PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                        versionCode = String.valueOf(info.versionCode);
                        SharedPreferences user = getSharedPreferences("classwork", (Context.MODE_PRIVATE));
                        // The preference key is the version code itself, e.g. "12". A missing key
                        // defaults to true, so the guide shows on the first launch of each new
                        // version code, and the key is then set to false.
                        guide_flag = user.getBoolean(versionCode, true);
                        if (guide_flag) {
                            SharedPreferences.Editor editor = user.edit();
                            editor.putBoolean(versionCode, false);
                            // commit writes synchronously, so the flag is stored before this
                            // activity finishes.
                            editor.commit();
                            startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                            finish();
                            // Returning here skips the version check, because the guide screen
                            // takes over the flow.
                            return;
                        }
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    }
                    // The result of this check comes back through onUpdate.
                    getTaskManager().updateVersionTask(versionCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    gotoFlag = false;
                    jump();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        aa.setDuration(2000);
        aa.setStartOffset(100);
        view.startAnimation(aa);
    }

    private void init() {
        gotoFlag = true;
        loginFlag = -1;
    }

    private void sendToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void sendToLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private boolean isEverLogined() {
        return lastLoginAccount() != null;
    }

    private Account lastLoginAccount() {
        return getAccountManager().getAccount();
    }

    /**
     * Assumes a saved account exists; the callers reach it only after isEverLogined returns true.
     * Both outcomes record loginFlag and call jump.
     */
    private void startLogin() {
        mAccount = lastLoginAccount();
        mLoginTask = new LoginTask(RequestUtils.createLoginParams(mAccount.getAccountName(), mAccount.getAccountPassword())) {
            @Override
            protected void onFailed(Exception exception) {
                loginFlag = 0; // 登录失败
                jump();
            }

            @Override
            protected void onSucceed(LoginResult result) {
                super.onSucceed(result);
                // The token and user from the response are stored on the account, which is then
                // saved through the account manager. mToken is kept for the chat login in jump,
                // which also reads the user's id.
                mAccount.setAccessToken(result.token);
                mAccount.setUser(result.shequUser);
                mAccountManager.setAccount(mAccount, true);
                mToken = result.token;
                loginFlag = 1; // 登录成功
                jump();
            }
        };

        mLoginTask.execute();
    }

    /**
     * Queues the chat-service login through SchoolApp's callWhenServiceConnected instead of
     * calling the service directly. A RemoteException from the service is only printed.
     */
    static void loginIm(final String token, final String name, final long id) {
        SchoolApp.getInstance().callWhenServiceConnected(new Runnable() {
            public void run() {
                try {
                    L.d(this, "===splash===>loginIm()=====");
                    SchoolApp.getInstance().getChatService().login(token, name, id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpdate(int what, BaseData data, boolean successed) {
        super.onUpdate(what, data, successed);
        L.d(this, "===onUpdate===>successed()=====what：" + what);
        L.d(this, "===onUpdate===>successed()=====successed：" + successed);
        // Only results with what equal to 16 are handled here, and success data is treated as a
        // Version. A failed check does not stop startup; it falls through to auto-login or the
        // login screen.
        if (what == 16) {
            if (successed) {
                onCheckUpdateSuccessed(data);
            } else {
                gotoFlag = false;
                if (isEverLogined()) {
                    startLogin();
                } else {
                    loginFlag = 0; // 未登录过
                    jump();// 应该跳转到登录界面
                }
            }
        }
    }

    private void onCheckUpdateSuccessed(BaseData data) {
        final Version info = (Version) data;
        // There are three outcomes: a forced update, an optional update, or none. Only the last
        // two can lead on to login.
        if (info.update) {
            if (info.forceUpdate) {
                // The forced dialog cannot be dismissed by back or by an outside touch, and both
                // buttons finish the activity, so the app cannot be entered without updating.
                new CustomDialog(this).setTitle(R.string.verisonupdate).setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setMessage(getResources().getString(R.string.verisonupdate_force) + "\n\t" + info.description)
                        .setPositiveButton(R.string.verisonupdate_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // update opens the download URL in another app, and then this
                                // activity closes.
                                update(info.url);
                                finish();
                            }
                        }).setNegativeButton(R.string.verisonupdate_exit, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            } else {
                new CustomDialog(this).setTitle(R.string.verisonupdate)
                        .setMessage(getResources().getString(R.string.verisonupdate_wanted) + "\n\t" + info.description)
                        .setPositiveButton(R.string.verisonupdate_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                update(info.url);
                                finish();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the optional update settles the version check and
                                // continues exactly as when no update is available.
                                gotoFlag = false;
                                if (isEverLogined()) {
                                    startLogin();
                                } else {
                                    loginFlag = 0; // 未登录过
                                    jump();// 应该跳转到登录界面
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a touch outside declines the update, as the cancel
                                // button does.
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                            }
                        }).show();
            }
        } else {
            gotoFlag = false;
            if (isEverLogined()) {
                startLogin();
            } else {
                loginFlag = 0; // 未登录过
                jump();// 应该跳转到登录界面
            }
        }
    }

    /**
     * Navigates only when gotoFlag is false and loginFlag is 0 or 1. For example, loginFlag 1 with
     * gotoFlag false starts the chat login with the saved token, name and user id, then opens
     * MainActivity, while loginFlag 0 opens LoginActivity.
     */
    private void jump() {
        L.d(this, "===jump===>successed()=====loginFlag：" + loginFlag);
        L.d(this, "===jump===>successed()=====gotoFlag：" + gotoFlag);
        if (loginFlag == 1 && !gotoFlag) { // 登录成功
            loginIm(mToken, mAccount.getAccountName(), mAccount.getUser().id);
            sendToMainActivity();
        } else if (loginFlag == 0 && !gotoFlag) {
            sendToLoginActivity();
        }
    }

    /**
     * Opens url with ACTION_VIEW. It returns 0 once the activity is started, or -1 if parsing or
     * starting throws.
     */
    private int update(String url) {
        L.d(this, "===jump===>()=====url：" + url);
        int ret = -1;
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

}
