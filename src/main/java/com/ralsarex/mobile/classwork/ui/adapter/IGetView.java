/*
 * Declares, as its own interface, the row-building signature used by Android list adapters.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface IGetView {
    View getView(int position, View convertView, ViewGroup parent);
}
