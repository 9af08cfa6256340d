/*
 * Hosts HomeWorkDetailFragment as the whole screen. start stores the HomeWork under the fragment's
 * own extras key, and onCreate hands the full extras bundle to the fragment.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;

/**
 * 作业详情：标题栏、评论列表和评论输入栏都在HomeWorkDetailFragment自己的布局里，这里只放这个Fragment
 * 
 */
public class HomeWorkDetailActivity extends BaseFragmentActivity {

	public static void start(Activity activity, HomeWork homeWork) {
		Intent intent = new Intent(activity, HomeWorkDetailActivity.class);
		intent.putExtra(HomeWorkDetailFragment.EXTRAS_HOMEWORK, homeWork);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 重建时Fragment由FragmentManager恢复，不再添加
		if (savedInstanceState == null) {
			// Adds the fragment into android.R.id.content, so this activity sets no layout of its
			// own.
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content,
							HomeWorkDetailFragment.newInstance(getIntent().getExtras()))
					.commit();
		}
	}
}
