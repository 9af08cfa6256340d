/*
 * Collects a username, password and province for a login, runs it through the task manager, and on
 * success hands the result to LoginAuthActivity. The province choice lives in province_index,
 * which indexes the provinces array. The same index sets the label, the dialog's preselected item
 * and the value sent with the request. The result comes back asynchronously through onUpdate,
 * which closes the progress dialog that login() opened before it navigates or reports failure.
 */
package com.ralsarex.mobile.classwork.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.XXTLogin;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.support.widget.CustomDialog;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.dialog.ProgressDialogFragment;

public class LoginxxtActivity extends BaseFragmentActivity {
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private TextView mProvinceTextView;
	private String mAccountName;
	private String mAccountPassword;
	private String[] provinces;
	private String[] provinces_short;
	/**
	 * Starts at 0 so it matches the label that onCreate sets to provinces[0].
	 */
	private int province_index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xxtlogin);
		provinces = getResources()
				.getStringArray(R.array.province);
		mUsernameEdit = (EditText) findViewById(R.id.input_username);
		mPasswordEdit = (EditText) findViewById(R.id.input_password);
		mProvinceTextView = (TextView) findViewById(R.id.input_province);
		mProvinceTextView.setText(provinces[0]);
		findViewById(R.id.province_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogProvice();
			}
		});
		
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * Reads both fields and rejects the attempt with a toast if either is empty. Otherwise it
	 * hides the keyboard of whichever field has focus and starts the request, passing the province
	 * name at province_index rather than the index itself.
	 */
	private void login() {
		mAccountName = mUsernameEdit.getEditableText().toString();
		mAccountPassword = mPasswordEdit.getEditableText().toString();

		if (TextUtils.isEmpty(mAccountName)
				|| TextUtils.isEmpty(mAccountPassword)) {
			UIUtilities.showToast(this, R.string.empty_username_password);
		} else {
			if (mUsernameEdit.isFocused()) {
				hideKeyboard(mUsernameEdit.getWindowToken());
			}
			if (mPasswordEdit.isFocused()) {
				hideKeyboard(mPasswordEdit.getWindowToken());
			}
			// Shown before the request starts; onUpdate dismisses it when the result for this
			// request arrives.
			showDialog(LoginingDialog.class);
			getTaskManager().xxt_login(mAccountName, mAccountPassword, provinces[province_index]);
		}
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		super.onUpdate(what, data, successed);
		// Only results with what equal to 20 are handled here, and successful data is cast to
		// XXTLogin.
		if (what == 20) {
			dismissDialog(LoginingDialog.class);
			if (!successed) {
				L.e(this, "onRequestFail");
				onRequestFail(data);
			} else {
				XXTLogin result = (XXTLogin) data;
				Intent intent = new Intent(LoginxxtActivity.this, LoginAuthActivity.class);
				intent.putExtra("xxtlogin", result);
				intent.putExtra("province", provinces[province_index]);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so pressing back in
				// LoginAuthActivity does not return here.
				finish();
			}
		}
	}

	public static class LoginingDialog extends ProgressDialogFragment {
		@Override
		protected void onCancel() {
		}

		@Override
		protected String getMessage() {
			return getString(R.string.logining);
		}
	}
	
	private void dialogProvice()
	{
		final CustomDialog customDialog = new CustomDialog(this);
		
		// The dialog lists the same R.array.province resource as provinces, so a chosen position
		// indexes provinces directly. No item listener is set, so the choice is read only when OK
		// is pressed, and cancel leaves province_index unchanged.
		customDialog.setTitle(R.string.choose_province)
			.setSingleChoiceItems(R.array.province, province_index,null)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int position = customDialog.getSingleChoicePosition();
                    mProvinceTextView.setText(provinces[position]);
                    province_index = position;
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cancel, null)
			.show();
	}

}
