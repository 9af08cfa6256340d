/*
 * An abstract list fragment that shows a pull-to-refresh list together with an empty-text view, a
 * progress container and a footer row that acts as a load-more control. onCreateView inflates the
 * layout and attaches the footer in hidden form. onViewCreated then wires the refresh and
 * item-click listeners, lets the subclass fill mAdapter through buildListAdapter, and restores the
 * saved loading position. Pulling down calls loadNewMsg, and tapping the footer calls loadOldMsg.
 * The footer's spinner visibility is the shared flag that keeps these two loads from overlapping.
 */
package com.ralsarex.mobile.classwork.ui.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshBase;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshListView;
import com.ralsarex.mobile.classwork.support.utils.L;

public abstract class BaseListFragment extends BaseAppFragment {
    /**
     * Sentinel meaning that no position was saved; it is the field's default and the fallback when
     * restoring from a Bundle.
     */
    public static final int NO_SAVED_CURRENT_LOADING_MSG_VIEW_POSITION = -1;
    // 空列表显示的文字
    protected TextView mEmpty;
    /**
     * Toggled against mEmpty by showProgressifNeed and showEmptyifNeed, so at most one of the two
     * is visible after either call.
     */
    protected View mProgressBar;
    protected PullToRefreshListView mPullToRefreshListView;
    protected BaseAdapter mAdapter;

    /**
     * listview尾部布局
     */
    protected View footerView;

    // 保存当前界面点加载更多的view持有者的位置。用以保存旋转屏幕前后的状态
    protected int savedCurrentLoadingMsgViewPositon = NO_SAVED_CURRENT_LOADING_MSG_VIEW_POSITION;

    private volatile boolean enableRefreshTime = true;

    public boolean isListViewFling() {
        return !enableRefreshTime;
    }

    /**
     * Valid only after onCreateView has assigned mPullToRefreshListView.
     */
    public ListView getListView() {
        return mPullToRefreshListView.getRefreshableView();
    }

    protected BaseAdapter getAdapter() {
        return mAdapter;
    }

    public void setEmpty(int resid) {
        mEmpty.setText(resid);
    }

    /**
     * The spinner appears only while there are no rows to show, so a reload of a non-empty list
     * keeps its rows without covering them.
     */
    protected void showProgressifNeed() {
        mEmpty.setVisibility(View.INVISIBLE);
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called once loading ends; the empty text shows only when the adapter is missing or has zero
     * rows.
     */
    protected void showEmptyifNeed() {
        mProgressBar.setVisibility(View.INVISIBLE);
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onViewCreated reads back after recreation, such as a screen rotation.
        outState.putInt("savedCurrentLoadingMsgViewPositon", savedCurrentLoadingMsgViewPositon);
    }

    public void loadNewMsg() {

    }

    protected void loadOldMsg(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(this, "onCreateView");
        footerView = inflater.inflate(R.layout.listview_footer_layout, null);
        View view = inflater.inflate(R.layout.base_pull_load_list_layout, container, false);
        mEmpty = ((TextView) view.findViewById(android.R.id.empty));
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.base_pull_list);
        mPullToRefreshListView.getRefreshableView().setBackgroundColor(Color.TRANSPARENT);
        mProgressBar = view.findViewById(R.id.progress_container);
        // The footer is added here, before onViewCreated calls setAdapter, and starts hidden until
        // a full page has loaded.
        getListView().addFooterView(footerView);
        dismissFooterView();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshListView.setOnRefreshListener(listViewOnRefreshListener);
        mPullToRefreshListView.setOnItemClickListener(listViewOnItemClickListener);

        // Subclasses must assign mAdapter inside buildListAdapter; whatever it holds afterwards is
        // handed to the ListView.
        buildListAdapter();
        getListView().setAdapter(mAdapter);

        if (savedInstanceState != null) {
            savedCurrentLoadingMsgViewPositon = savedInstanceState.getInt("savedCurrentLoadingMsgViewPositon",
                    NO_SAVED_CURRENT_LOADING_MSG_VIEW_POSITION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected abstract void buildListAdapter();

    protected abstract void listViewItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Allows at most one load at a time: tapping the footer does nothing while an older-page load
     * or a pull refresh is running.
     */
    protected boolean shouldloadOldMsg() {
        return (!isloadOldMsging()) && (!mPullToRefreshListView.isRefreshing());
    }

    protected boolean isloadOldMsging() {
        // The spinner is visible only between showProgressFooterView and the next footer state
        // change, so its visibility serves as the loading flag.
        View refreshIv = footerView.findViewById(R.id.refresh);
        return refreshIv.getVisibility() == View.VISIBLE;
    }

    /**
     * Whether more data may be loaded. When <code>false</code> the 'loading
     * more' footer is hidden.
     */
    protected boolean hasemore = true;

    /**
     * @param maxpagecount 最大分页数大小
     */
    protected void showMoreFooterViewifNeed(int maxpagecount) {
        // A full page suggests more data. With maxpagecount 20, 20 rows and hasemore true show
        // "more"; 15 rows is treated as a short last page and hide the footer.
        if (hasemore && mAdapter != null && mAdapter.getCount() >= maxpagecount) {
            showMoreFooterView();
        } else {
            dismissFooterView();
        }
    }

    protected void showMoreFooterView() {
        TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        // getResources needs the fragment to be attached, so the text is left unchanged when it is
        // not.
        if (isAdded()) {
            tv.setText(getResources().getString(R.string.more));
        }
        // Hiding and stopping the spinner makes isloadOldMsging false again, which re-enables both
        // loads.
        footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
        footerView.findViewById(R.id.refresh).clearAnimation();
    }

    protected void showProgressFooterView() {
        TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.loading));
        final View view = footerView.findViewById(R.id.refresh);
        view.setVisibility(View.VISIBLE);
        // Once the spinner is visible, isloadOldMsging returns true, which blocks footer taps and
        // pull refreshes until another footer state replaces it.
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.refresh));
    }

    protected void dismissFooterView() {
        footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
        footerView.findViewById(R.id.refresh).clearAnimation();
        footerView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
    }

    /**
     * Hides the spinner, so a later tap on the footer passes shouldloadOldMsg and retries the
     * load.
     */
    protected void showErrorFooterView() {
        TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.click_to_load_older_message));
        final View view = footerView.findViewById(R.id.refresh);
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    private PullToRefreshBase.OnRefreshListener<ListView> listViewOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            if (!isloadOldMsging()) {
                loadNewMsg();
            } else {
                // A pull during an older-page load is cancelled at once, so the refresh header
                // does not stay stuck open.
                mPullToRefreshListView.onRefreshComplete();
            }
        }
    };

    private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count header views. With 1 header, a tap at position 3 reaches
            // listViewItemClick as row 2.
            int headernum = getListView().getHeaderViewsCount();
            if (isPositionBetweenHeaderViewAndFooterView(position) == true) {
                position = position - headernum;
                listViewItemClick(parent, view, position, id);
            } else if (isLastItem(position)) {
                if (shouldloadOldMsg()) {
                    loadOldMsg(view);
                }
            }
        }

        boolean isPositionBetweenHeaderViewAndFooterView(int position) {
            // Requires a non-null adapter; counts data rows only, excluding headers and the
            // footer.
            return position - getListView().getHeaderViewsCount() < getAdapter().getCount() &&
                    position - getListView().getHeaderViewsCount() >= 0;
        }

        boolean isLastItem(int position) {
            return position - getListView().getHeaderViewsCount() >= getAdapter().getCount();
        }
    };

}
