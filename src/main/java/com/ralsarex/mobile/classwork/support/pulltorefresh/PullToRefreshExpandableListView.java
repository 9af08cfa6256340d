package com.ralsarex.mobile.classwork.support.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 下拉刷新的 ExpandableListView，头部是列表唯一的 header view
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context) {
		ExpandableListView listView = new ExpandableListView(context);
		listView.addHeaderView(getHeaderLayout(), null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ExpandableListView listView = getRefreshableView();
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
	}
}
