/*
 * Lets the user turn notification sound and vibration on or off, saved per user in a
 * SharedPreferences file named after the user id plus "_Notice". onCreate first turns both
 * switches on, then initSwitch replaces those states with the saved values. The right title button
 * saves both switches and closes; the left button closes without saving.
 */
package com.ralsarex.mobile.classwork.ui.set;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.base.MySlipSwitch;

/**
 * 推送通知设置Activity
 * 
 */
public class NoticeActivity extends BaseFragmentActivity {
    private EditText et_oldpsw;
    private EditText et_newpsw;
    private String oldPassword;
    private String newPassword;
    private MySlipSwitch setting_sound_switch;
    private MySlipSwitch setting_vibrations_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_set);
        setting_sound_switch = (MySlipSwitch) findViewById(R.id.setting_sound_switch);
        setting_sound_switch.setImageResource(R.drawable.bkg_switch, R.drawable.bkg_switch, R.drawable.btn_slip);
        // This starting state is replaced by initSwitch a few lines below.
        setting_sound_switch.setSwitchState(true);

        setting_vibrations_switch = (MySlipSwitch) findViewById(R.id.setting_vibrations_switch);
        setting_vibrations_switch.setImageResource(R.drawable.bkg_switch, R.drawable.bkg_switch, R.drawable.btn_slip);
        setting_vibrations_switch.setSwitchState(true);

        // title
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.set_notice);
        title.setVisibility(View.VISIBLE);
        // left
        ImageButton title_btn_left = (ImageButton) findViewById(R.id.title_btn_left);
        title_btn_left.setImageResource(R.drawable.btn_back);
        title_btn_left.setVisibility(View.VISIBLE);
        // right
        ImageButton title_btn_right = (ImageButton) findViewById(R.id.title_btn_right);
        title_btn_right.setVisibility(View.VISIBLE);
        title_btn_right.setImageResource(R.drawable.btn_ok);
        initSwitch();

        title_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfig();
            }
        });
    }

    private void initSwitch() {
        // The file name depends on the logged-in user's id, so each account keeps its own
        // settings. initSwitch and saveConfig must build the same name.
        String name = getAccount().getUser().id + "_Notice";
        SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
        // Missing keys default to true, so a user who never saved sees both switches on.
        Boolean b_setting_sound_switch = sp.getBoolean("setting_sound_switch", true);
        Boolean b_setting_vibrations_switch = sp.getBoolean("setting_vibrations_switch", true);
        setting_sound_switch.setSwitchState(b_setting_sound_switch);
        setting_vibrations_switch.setSwitchState(b_setting_vibrations_switch);
    }

    private void saveConfig() {
        String name = getAccount().getUser().id + "_Notice";
        SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("setting_sound_switch", setting_sound_switch.getSwitchState());
        editor.putBoolean("setting_vibrations_switch", setting_vibrations_switch.getSwitchState());
        // commit writes synchronously, so the values are stored before the toast and finish.
        editor.commit();
        Toast.makeText(this, R.string.set_notice_success, Toast.LENGTH_SHORT).show();
        finish();
    }

}
