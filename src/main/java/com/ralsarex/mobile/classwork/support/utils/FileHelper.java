/*
 * download streams a URL into a file on the calling thread. down_file wraps it so the outcome
 * reaches a Handler as an empty message instead of an exception.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 * 
 */
public class FileHelper {

	private Handler mHandler;

	public FileHelper(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 在调用者的线程里把url下载到dir/name，成功时给handler发what 3，失败时发what 4
	 */
	public void down_file(String url, String dir, String name) {
		try {
			download(url, new File(dir, name));
			mHandler.sendEmptyMessage(3);
		} catch (Exception e) {
			L.e(this, e);
			mHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * 下载到file，失败时删掉没下完的文件
	 */
	static void download(String url, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 throws before the output file is opened, so no empty file
			// is left behind.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("download " + url + ": " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean done = false;
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				// done becomes true only after the last byte is written. A failed read or write
				// leaves it false, so the finally block deletes the partial file after closing
				// both streams.
				done = true;
			} finally {
				out.close();
				in.close();
				if (!done) {
					file.delete();
				}
			}
		} finally {
			// The outer finally disconnects on the non-200 path as well.
			conn.disconnect();
		}
	}
}
