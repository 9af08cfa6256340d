/*
 * Subclasses the platform ListPopupWindow without adding behavior; the constructor only forwards
 * the context.
 */
package com.ralsarex.mobile.classwork.support.widget;

import android.content.Context;

/**
 * 下拉弹出的列表窗口，即系统的 ListPopupWindow
 */
public class ListPopupWindow extends android.widget.ListPopupWindow {

    public ListPopupWindow(Context context) {
        super(context);
    }
}
