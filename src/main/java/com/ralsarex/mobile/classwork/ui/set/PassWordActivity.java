/*
 * Changes the account password. send checks the two fields, shows a progress dialog and asks the
 * task manager to make the change; the result comes back in onUpdate under code 19. On success the
 * new password is stored in the account manager and the screen closes. On failure the dialog is
 * dismissed and onRequestFail handles the returned data.
 */
package com.ralsarex.mobile.classwork.ui.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.dialog.ProgressDialogFragment;

/**
 * 修改密码Activity
 * 
 */
public class PassWordActivity extends BaseFragmentActivity {
    private EditText et_oldpsw;
    private EditText et_newpsw;
    private String oldPassword;
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_password_set);

        // title
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.user_info_set_title);
        title.setVisibility(View.VISIBLE);
        // left
        ImageButton title_btn_left = (ImageButton) findViewById(R.id.title_btn_left);
        title_btn_left.setImageResource(R.drawable.btn_back);
        title_btn_left.setVisibility(View.VISIBLE);
        // right
        ImageButton title_btn_right = (ImageButton) findViewById(R.id.title_btn_right);
        title_btn_right.setVisibility(View.VISIBLE);
        title_btn_right.setImageResource(R.drawable.btn_ok);

        et_oldpsw = (EditText) findViewById(R.id.et_oldpsw);
        et_newpsw = (EditText) findViewById(R.id.et_newpsw);

        title_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Both values are kept in fields because onUpdate saves newPassword later, after the
        // request has finished.
        newPassword = et_newpsw.getText().toString();
        oldPassword = et_oldpsw.getText().toString();

        // An empty field or an unchanged password returns quietly, with no message and no request.
        if (TextUtils.isEmpty(newPassword))
            return;
        if (TextUtils.isEmpty(oldPassword))
            return;
        if (oldPassword.equals(newPassword))
            return;

        // The dialog is shown before the request starts, so it is already up when onUpdate
        // dismisses it.
        showDialog(SendDialog.class);
        getTaskManager().changeUserPassword(oldPassword, newPassword);
    }

    @Override
    public void onUpdate(int what, BaseData data, boolean successed) {
        // Results with any other code are ignored.
        switch (what) {
            case 19:// 修改密码
                dismissDialog(SendDialog.class);
                if (!successed) {
                    L.e(this, "onRequestFail");
                    onRequestFail(data);
                } else {
                    Account account = mAccountManager.getAccount();
                    // The stored password is the one sent, held in newPassword since send ran.
                    account.setAccountPassword(newPassword);
                    mAccountManager.setAccount(account, true);
                    UIUtilities.showToast(this, R.string.user_info_set_success);
                    finish();

                }

                break;
        }
    }

    /**
     * Progress dialog shown while the password change request is pending.
     */
    public static class SendDialog extends ProgressDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.sending);
        }

        /**
         * Does nothing, so cancelling the dialog does not stop the request, and onUpdate still
         * handles its result.
         */
        @Override
        protected void onCancel() {
        }
    }

}
