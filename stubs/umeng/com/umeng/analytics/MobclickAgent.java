/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which is not rebuilt
 * here: only the two calls that the app makes, recording nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /**
     * The Umeng SDK starts timing a page session in onResume and ends it in onPause, but both
     * bodies here are empty, so no session is ever reported.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
