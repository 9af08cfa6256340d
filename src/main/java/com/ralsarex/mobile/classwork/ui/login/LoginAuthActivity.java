package com.ralsarex.mobile.classwork.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.data.bean.XXTLogin;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.login.LoginxxtActivity.LoginingDialog;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

/**
 * 绑定校讯通：显示校讯通账号信息，填写本应用的登录名、密码和显示名称后注册并登录
 */
public class LoginAuthActivity extends BaseFragmentActivity {
	private XXTLogin mXXTLogin;
	private String mProvince;
	private EditText mLoginNameEdit;
	private EditText mPasswordEdit;
	private EditText mDisplayNameEdit;
	private CheckBox mSaveUserInfoBox;
	private CheckBox mSaveXXTBox;
	private String mLoginName;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_auth);
		mXXTLogin = (XXTLogin) getIntent().getSerializableExtra("xxtlogin");
		mProvince = getIntent().getStringExtra("province");

		((TextView) findViewById(R.id.xxt_name)).setText(mXXTLogin.xxt_name);
		((TextView) findViewById(R.id.xxt_phone)).setText(mXXTLogin.xxt_phone);
		mLoginNameEdit = (EditText) findViewById(R.id.input_loginname);
		mPasswordEdit = (EditText) findViewById(R.id.input_password);
		mDisplayNameEdit = (EditText) findViewById(R.id.input_displayname);
		mSaveUserInfoBox = (CheckBox) findViewById(R.id.save_userinfo);
		mSaveXXTBox = (CheckBox) findViewById(R.id.save_xxt);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addUser();
			}
		});
	}

	private void addUser() {
		mLoginName = mLoginNameEdit.getEditableText().toString();
		mPassword = mPasswordEdit.getEditableText().toString();

		if (TextUtils.isEmpty(mLoginName) || TextUtils.isEmpty(mPassword)) {
			UIUtilities.showToast(this, R.string.empty_username_password);
		} else {
			showDialog(LoginingDialog.class);
			// 设备唯一标识
			String dn = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			getTaskManager().add_user(mSaveUserInfoBox.isChecked() ? 1 : 0,
					mSaveXXTBox.isChecked() ? 1 : 0, mXXTLogin.key, mProvince, mLoginName,
					mPassword, mDisplayNameEdit.getEditableText().toString(), dn, null);
		}
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		super.onUpdate(what, data, successed);
		if (what == 20) {
			dismissDialog(LoginingDialog.class);
			if (!successed) {
				L.e(this, "onRequestFail");
				onRequestFail(data);
			} else {
				LoginActivity.onLoginSucceed(mAccountManager, mLoginName, mPassword,
						(LoginResult) data);
				// 主界面作为新任务栈的根，登录和绑定界面都不再保留
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	}
}
