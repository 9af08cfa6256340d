/*
 * Shows the about layout with a title bar whose left button closes the activity.
 */
package com.ralsarex.mobile.classwork.ui.set;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;

/**
 * 关于
 * 
 */
public class AboutActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.about);
		/******************************** 标题部分 **********************************/
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.set_about);
		title.setVisibility(View.VISIBLE);

		// left
		ImageButton title_btn_left = (ImageButton) findViewById(R.id.title_btn_left);
		title_btn_left.setImageResource(R.drawable.btn_back);
		title_btn_left.setVisibility(View.VISIBLE);
		// mBackClickListener is set by a field initializer, which runs before onCreate, so it is
		// not null here.
		title_btn_left.setOnClickListener(mBackClickListener);
	}

	/** 返回点击事件 */
	private View.OnClickListener mBackClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Closes the screen and returns to the previous activity.
			finish();
		}
	};
}
