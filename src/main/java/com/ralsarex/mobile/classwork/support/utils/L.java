/*
 * Thin wrappers over android.util.Log. A String tag is used as is; any other object contributes
 * its simple class name. A null tag reaches getClass() and throws NullPointerException.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.util.Log;

/**
 * 日志工具：tag为字符串本身，或对象的类名
 */
public class L {

    private static String tag(Object tag) {
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

    public static void d(Object tag, String msg) {
        Log.d(tag(tag), msg);
    }

    public static void i(Object tag, String msg) {
        Log.i(tag(tag), msg);
    }

    public static void w(Object tag, String msg) {
        Log.w(tag(tag), msg);
    }

    public static void e(Object tag, String msg) {
        Log.e(tag(tag), msg);
    }

    public static void e(Object tag, Exception e) {
        Log.e(tag(tag), e.toString(), e);
    }
}
