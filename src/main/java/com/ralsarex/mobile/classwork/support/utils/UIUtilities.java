/*
 * Shows a short Toast from a string resource id or from literal text; call it from a thread with a
 * Looper, normally the main thread.
 */
package com.ralsarex.mobile.classwork.support.utils;

import android.content.Context;
import android.widget.Toast;

public class UIUtilities {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
