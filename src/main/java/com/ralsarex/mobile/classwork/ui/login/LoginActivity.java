/*
 * Username-and-password login screen. login checks both fields, shows LoginingDialog and runs a
 * LoginTask. On success, onLoginSucceed saves the account and starts the chat login, then
 * MainActivity replaces this screen. The other buttons open LoginxxtActivity and OpenInfoActivity
 * without finishing this one.
 */
package com.ralsarex.mobile.classwork.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.data.bean.RemoteErrorData;
import com.ralsarex.mobile.classwork.support.account.AccountManager;
import com.ralsarex.mobile.classwork.support.task.network.LoginTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.login.LoginxxtActivity.LoginingDialog;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

/**
 * 登录界面：用户名和密码登录，成功后保存账号、登录聊天服务并进入主界面
 */
public class LoginActivity extends BaseFragmentActivity {
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	/**
	 * The credentials are kept in fields because the task's onSucceed reads them after the request
	 * returns.
	 */
	private String mAccountName;
	private String mAccountPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mUsernameEdit = (EditText) findViewById(R.id.input_username);
		mPasswordEdit = (EditText) findViewById(R.id.input_password);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// 校讯通账号登录
		findViewById(R.id.login_xxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, LoginxxtActivity.class));
			}
		});
		// 内测申请
		findViewById(R.id.login_open_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, OpenInfoActivity.class));
			}
		});
	}

	private void login() {
		mAccountName = mUsernameEdit.getEditableText().toString();
		mAccountPassword = mPasswordEdit.getEditableText().toString();

		if (TextUtils.isEmpty(mAccountName)
				|| TextUtils.isEmpty(mAccountPassword)) {
			UIUtilities.showToast(this, R.string.empty_username_password);
		} else {
			// Only the focused field holds the keyboard, so its window token is used to hide it.
			if (mUsernameEdit.isFocused()) {
				hideKeyboard(mUsernameEdit.getWindowToken());
			}
			if (mPasswordEdit.isFocused()) {
				hideKeyboard(mPasswordEdit.getWindowToken());
			}
			showDialog(LoginingDialog.class);
			new LoginTask(RequestUtils.createLoginParams(mAccountName, mAccountPassword)) {
				@Override
				protected void onFailed(Exception exception) {
					dismissDialog(LoginingDialog.class);
					// The exception is wrapped in RemoteErrorData so failures go through the
					// shared onRequestFail path.
					onRequestFail(new RemoteErrorData(exception));
				}

				@Override
				protected void onSucceed(LoginResult result) {
					// Base handling runs before the dialog closes and the account is saved.
					super.onSucceed(result);
					dismissDialog(LoginingDialog.class);
					onLoginSucceed(mAccountManager, mAccountName, mAccountPassword, result);
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					// Finishing removes the login screen from the back stack, so Back from the
					// main screen does not return here.
					finish();
				}
			}.execute();
		}
	}

	/**
	 * 保存登录成功的账号，并在聊天服务连接后登录聊天服务
	 */
	static void onLoginSucceed(AccountManager accountManager, String name, String password,
			LoginResult result) {
		// Builds the stored account from the typed name and password plus the token and user in
		// the result, with remember set to 1.
		Account account = new Account();
		account.setAccountName(name);
		account.setAccountPassword(password);
		account.setRemember(1);
		account.setAccessToken(result.token);
		account.setUser(result.shequUser);
		// The account is saved before the chat login, which uses the same token, name and user id.
		accountManager.setAccount(account, true);
		SplashActivity.loginIm(result.token, name, result.shequUser.id);
	}
}
