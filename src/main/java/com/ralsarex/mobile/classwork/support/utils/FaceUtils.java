/*
 * replaceFace ignores the context and returns the given string unchanged.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.content.Context;

/**
 * 表情工具
 * 
 */
public class FaceUtils {

	/**
	 * 把文字里的表情符号显示成表情图片。应用里没有表情图片，所以文字原样返回
	 */
	public static CharSequence replaceFace(Context context, String text) {
		return text;
	}
}
