/*
 * Both display methods set a placeholder first, then call load. load tags the view with the URL
 * and, on the thread pool, reads a cache file named by the URL's MD5, downloading it first when it
 * is absent. The bitmap is set on the main thread only if the view's tag still holds the same URL.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.support.task.MyAsyncTask;

import java.io.File;

/**
 * 网络图片和头像的显示
 * 
 */
public class ImageUtils {

	/**
	 * 在后台加载网络图片。图片保存在SchoolApp.getWorkspaceImages()里，只下载一次；
	 * 加载完时view还要这个url才显示
	 */
	public static void displayWebImage(String url, ImageView imageView) {
		// Clears the old picture so a reused list view does not show it while the new one loads.
		imageView.setImageDrawable(null);
		load(url, imageView);
	}

	/**
	 * 先按身份显示默认头像（1 老师，2 家长），用户在服务器上有头像时再换成它
	 */
	public static void displayAvatar(long userId, ImageView imageView, int type) {
		// Any type other than 1, including 0 for an unknown contact, gets the parent avatar.
		imageView.setImageResource(type == 1 ? R.drawable.avatar_teacher : R.drawable.avatar_parent);
		// 头像地址：API服务器下的 avatar/<userId>
		load(System.getProperty("classwork.api", "http://203.0.113.10:4840") + "/avatar/" + userId,
				imageView);
	}

	private static void load(final String url, final ImageView imageView) {
		// view当前要的url记在tag里，列表复用view时旧的结果就不再显示
		imageView.setTag(url);
		new MyAsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				File file = new File(SchoolApp.getInstance().getWorkspaceImages(),
						Utilities.md5(url));
				try {
					// A cached file skips the network. A failed download deletes its partial file,
					// so the next call tries again. A null from decodeFile leaves the placeholder
					// in place.
					if (!file.exists()) {
						FileHelper.download(url, file);
					}
					return BitmapFactory.decodeFile(file.getAbsolutePath());
				} catch (Exception e) {
					L.e("ImageUtils", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
	}
}
