/*
 * Shows an information screen with a titled header, a back button that closes the screen, and a
 * button that opens the phone dialer.
 */
package com.ralsarex.mobile.classwork.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;

public class OpenInfoActivity extends BaseFragmentActivity {

    ImageButton title_btn_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_info1);
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText("内测申请");
        title.setVisibility(View.VISIBLE);
        // The title bar's left button is reused as a back arrow; it is made visible and finishes
        // the activity when tapped.
        title_btn_left = (ImageButton) findViewById(R.id.title_btn_left);
        title_btn_left.setImageResource(R.drawable.btn_back);
        title_btn_left.setVisibility(View.VISIBLE);
        title_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
        findViewById(R.id.open_info_call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL only pre-fills the dialer with the tel: number and leaves placing
                // the call to the user, so no call permission is needed.
                Uri uri = Uri.parse("tel:4000000001");
                Intent it = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(it);

            }
        });
    }
}
