/*
 * Shows the current account's messages of type 4 and 5 in a pull-to-refresh list, newest first,
 * inside the shared title-bar layout. Each call to queryNotices first sets unread_count to 0 on
 * the matching thread rows, so showing or refreshing the list marks those notices read.
 * buildListAdapter creates the adapter from that query, and loadNewMsg swaps in a fresh cursor
 * when the list is pulled down. Tapping a type 4 row asks MainActivity to open the work list.
 */
package com.ralsarex.mobile.classwork.ui.noticecenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.ui.base.BaseListFragment;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoticeCenterFragment extends BaseListFragment {

    /**
     * Columns read by the adapter and the click handler; CursorAdapter also needs the "_id" column
     * to work.
     */
    private static final String[] NOTICE_PROJECTION = { "_id", "body", "type", "sent_time" };

    // 标题栏左边按钮打开左侧菜单
    private View.OnClickListener mOnClickTitleLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).toggle();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view built by the base class is placed inside common_right_layout's container,
        // filling it, so this fragment gets the standard title bar above its list.
        View insideview = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        View view = inflater.inflate(R.layout.common_right_layout, container, false);
        ((FrameLayout) view.findViewById(R.id.container)).addView(insideview, lp);

        TextView title = (TextView) view.findViewById(R.id.title_name);
        // The title is the fourth entry of R.array.left_menu.
        title.setText(getResources().getStringArray(R.array.left_menu)[3]);
        title.setVisibility(View.VISIBLE);
        ImageButton title_btn_left = (ImageButton) view.findViewById(R.id.title_btn_left);
        title_btn_left.setImageResource(R.drawable.btn_backhome);
        title_btn_left.setVisibility(View.VISIBLE);
        title_btn_left.setOnClickListener(mOnClickTitleLeft);
        return view;
    }

    @Override
    protected void buildListAdapter() {
        // The cursor is queried, and unread counts cleared, while the adapter is built. setEmpty
        // runs before showEmptyifNeed so that an empty cursor shows the no-message text.
        mAdapter = new NoticeAdapter(getActivity(), queryNotices());
        setEmpty(R.string.no_message);
        showEmptyifNeed();
    }

    @Override
    protected void listViewItemClick(AdapterView parent, View view, int position, long id) {
        // 作业通知打开作业列表
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // getItem moves the cursor to the tapped row before it is read. Only type 4 rows react;
        // tapping a type 5 row does nothing.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("type")) == 4) {
            ((MainActivity) getActivity()).showWorkList();
        }
    }

    // 下拉刷新时重新读取
    @Override
    public void loadNewMsg() {
        ((CursorAdapter) mAdapter).changeCursor(queryNotices());
        // changeCursor has already closed the previous cursor. The refresh indicator is stopped
        // and the empty view is checked again against the new row count.
        mPullToRefreshListView.onRefreshComplete();
        showEmptyifNeed();
    }

    /**
     * 当前账号的作业(4)和通知(5)消息，最新的在前；列出即已读
     */
    private Cursor queryNotices() {
        // The update runs before the query, so thread unread counts drop to zero every time
        // notices are listed, including on each refresh. Thread rows filter on msg_type, while
        // message rows filter on type, using the same values 4 and 5.
        ContentValues cv = new ContentValues();
        cv.put("unread_count", 0);
        getActivity().getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv,
                "account_name=? AND msg_type in (?,?)", new String[] { getAccountName(), "4", "5" });
        return getActivity().getContentResolver().query(Ws.MessageTable.CONTENT_URI,
                NOTICE_PROJECTION, "account_name=? AND type in (?,?)",
                new String[] { getAccountName(), "4", "5" }, "sent_time desc");
    }

    /**
     * newView only inflates notice_list_item, and bindView fills the body and time for each row
     * that is shown or reused.
     */
    private static class NoticeAdapter extends CursorAdapter {
        /**
         * One formatter is shared by all rows. It uses the device's default locale and time zone.
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public NoticeAdapter(Context context, Cursor c) {
            // Flags 0 register no content observer and no auto-requery, so the list changes only
            // when loadNewMsg swaps the cursor.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.notice_list_item, parent, false);
        }

        /**
         * sent_time is read as milliseconds since the epoch and shown as, for example, "2020-01-02
         * 08:30" in local time.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.notice_text)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow("body")));
            ((TextView) view.findViewById(R.id.notice_time)).setText(mFormat.format(
                    new Date(cursor.getLong(cursor.getColumnIndexOrThrow("sent_time")))));
        }
    }

}
