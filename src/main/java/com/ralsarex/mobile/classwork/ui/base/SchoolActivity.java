/*
 * A base activity that propagates an expired login token up the activity stack. Every
 * startActivity is turned into startActivityForResult, so a child's result always returns here.
 * When a child reports RESULT_TOKEN_EXPIRES, or a request fails with TokenExpiresException, a
 * non-root activity passes the same result on and finishes. The task root instead shows a
 * non-cancelable dialog whose only button logs out. The account accessors throw when no account is
 * present.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.ISchoolComponent;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.RemoteErrorData;
import com.ralsarex.mobile.classwork.support.exception.TokenExpiresException;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.widget.CustomDialog;

/**
 * 基础Activity
 */
public class SchoolActivity extends DecorTitleActivity implements ISchoolComponent {

    public static final int REQUEST_FIRST_USER = 1;

    /**
     * Offset from RESULT_FIRST_USER so it cannot clash with the standard OK or CANCELED result
     * codes.
     */
    public static final int RESULT_TOKEN_EXPIRES = Activity.RESULT_FIRST_USER + 1;

    @Override
    public void startActivity(Intent intent) {
        // Launching for a result is what lets a child's RESULT_TOKEN_EXPIRES reach
        // onActivityResult below.
        super.startActivityForResult(intent, REQUEST_FIRST_USER);
    }

    /*
     * 传递用户认证错误结果，所有都必需finish
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this,  "onActivityResult:" + requestCode + " result:" + resultCode + " data:" + data);
        if (requestCode == REQUEST_FIRST_USER && resultCode == RESULT_TOKEN_EXPIRES) {
            if (!isTaskRoot()) {
                // Skips setting the result again when this activity is already finishing.
                if (!isFinishing()) {
                    setResult(RESULT_TOKEN_EXPIRES);
                    finish();
                }
            } else {
                // The root has no caller to hand the result to, so it asks the user to log in
                // again.
                onTokenExpires();
            }
        }
    }

    @Override
    public void onTokenExpires() {
        L.w(this, "TokenExpiresException");
        if (!isTaskRoot()) {
            setResult(RESULT_TOKEN_EXPIRES);
            finish();
        } else {
            // The dialog cannot be dismissed by back or an outside touch, so relogin is the only
            // way out.
            new CustomDialog(this).setTitle(R.string.user_token_expires)
                    .setMessage(R.string.user_token_expires_please_relogin).setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mApp.logout(SchoolActivity.this);
                        }
                    }).show();
        }
    }

    /**
     * 请求失败回调函数，检测一些基础的错误
     * 
     * @see com.ralsarex.mobile.classwork.data.bean.RemoteErrorData
     */
    @Override
    protected void onRequestFail(BaseData responseData) {
        super.onRequestFail(responseData);
        // Assumes every failure passed here is a RemoteErrorData; any other BaseData subtype would
        // throw ClassCastException.
        RemoteErrorData errorData = (RemoteErrorData) responseData;
        Exception e = errorData.getException();
        if (e instanceof TokenExpiresException) {
            onTokenExpires();
        }
    }

    @Override
    public Account getAccount() {
        Account account = getAccountManager().getAccount();
        // Throws instead of returning null, so isTeacher, isParent and getAccountName can call
        // methods on the result directly.
        if (account == null) {
            throw new IllegalStateException("account is null");
        }
        return account;
    }

    @Override
    public boolean isTeacher() {
        return getAccount().getUserType() == 1;
    }

    @Override
    public boolean isParent() {
        return getAccount().getUserType() == 2;
    }

    @Override
    public String getAccountName() {
        return getAccount().getAccountName();
    }
}
