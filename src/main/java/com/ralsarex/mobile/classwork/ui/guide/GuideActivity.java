/*
 * First-run guide screen. Its start button opens SplashActivity and finishes this activity, so
 * Back from the splash flow does not land on the guide again.
 */
package com.ralsarex.mobile.classwork.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.login.SplashActivity;

/**
 * 首次运行的引导页，点击按钮后回到SplashActivity继续启动（此时已不再显示引导页）
 */
public class GuideActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, SplashActivity.class));
                finish();
            }
        });
    }
}
