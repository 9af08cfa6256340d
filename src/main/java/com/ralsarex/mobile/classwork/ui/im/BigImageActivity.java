/*
 * Shows one image full-screen from the intent's data URI and closes when tapped. getViewIntent
 * builds the matching intent.
 */
package com.ralsarex.mobile.classwork.ui.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.support.utils.ImageUtils;
import com.ralsarex.mobile.classwork.ui.base.BaseActivity;

/**
 * 全屏看大图，点一下关闭
 */
public class BigImageActivity extends BaseActivity {

	public static Intent getViewIntent(Context context, Uri uri) {
		Intent intent = new Intent(context, BigImageActivity.class);
		intent.setData(uri);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for the whole window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.big_image);
		ImageView imageView = (ImageView) findViewById(R.id.big_image);
		Uri uri = getIntent().getData();
		// 网络图片经ImageUtils加载，本地文件直接显示
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			ImageUtils.displayWebImage(uri.toString(), imageView);
		} else {
			// Any scheme other than http or https is treated as a local file, so the URI must
			// carry a filesystem path that decodeFile can read.
			imageView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
