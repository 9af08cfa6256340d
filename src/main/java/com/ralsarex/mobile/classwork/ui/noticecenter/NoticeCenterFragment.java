package com.ralsarex.mobile.classwork.ui.noticecenter;

import android.view.View;
import android.widget.AdapterView;

import com.ralsarex.mobile.classwork.ui.base.BaseListFragment;

/**
 * List screen for the notice center; rows and item clicks come only from the two overrides below.
 */
public class NoticeCenterFragment extends BaseListFragment {

    @Override
    protected void buildListAdapter() {
    }

    @Override
    protected void listViewItemClick(AdapterView parent, View view, int position, long id) {
    }

}
