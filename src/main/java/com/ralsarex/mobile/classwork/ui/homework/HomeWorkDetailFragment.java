/*
 * Shows one homework as a list header with its comments below it in the base pull-to-refresh list,
 * plus an input box for posting a comment. The homework comes from the fragment arguments. Comment
 * loads go through the task manager and come back in onUpdate. Code 8 replaces the first page,
 * code 9 appends older pages fetched from the adapter's minimum id, and code 10 handles a posted
 * comment. A posted comment is added to the adapter and also raises the homework's comment count
 * shown in the header.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.Comment;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.widget.HomeWorkView;
import com.ralsarex.mobile.classwork.ui.adapter.CommentListAdapter;
import com.ralsarex.mobile.classwork.ui.base.BaseListFragment;

import java.util.List;

public class HomeWorkDetailFragment extends BaseListFragment {

	public static final String EXTRAS_HOMEWORK = "extras_homework";
	/**
	 * Read from the EXTRAS_HOMEWORK argument; the host activity is finished when it is missing.
	 */
	private HomeWork mhomeWork;

	private HomeWorkView homeWorkView;
	private EditText edit_comment;
	private Button send_btn;

	private ImageButton title_btn_left;
	private ImageButton title_btn_right;

	private View.OnClickListener mOnClickTitleLeft = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	private View.OnClickListener mOnClickTitleRight = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	public static HomeWorkDetailFragment newInstance(Bundle b) {
		HomeWorkDetailFragment fragment = new HomeWorkDetailFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance must have been given a Bundle holding a serialized HomeWork under
		// EXTRAS_HOMEWORK.
		mhomeWork = (HomeWork) getArguments().getSerializable(EXTRAS_HOMEWORK);
		if (mhomeWork == null) {
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base list layout is nested inside this screen's container so the title bar and
		// comment box wrap around it.
		View insideview = super.onCreateView(inflater, container,
				savedInstanceState);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		View view = inflater.inflate(R.layout.homeworkdetail, container, false);
		((FrameLayout) view.findViewById(R.id.container)).addView(insideview,
				lp);

		TextView title = (TextView) view.findViewById(R.id.title_name);
		title.setText("详情");
		title.setVisibility(View.VISIBLE);
		title_btn_left = (ImageButton) view.findViewById(R.id.title_btn_left);
		title_btn_left.setImageResource(R.drawable.btn_back);
		title_btn_left.setVisibility(View.VISIBLE);
		title_btn_left.setOnClickListener(mOnClickTitleLeft);

		title_btn_right = (ImageButton) view
				.findViewById(R.id.title_btn_right);
		title_btn_right.setImageResource(R.drawable.btn_writesms);
		title_btn_right.setVisibility(View.GONE);
		title_btn_right.setOnClickListener(mOnClickTitleRight);

		// The header is inflated without a parent and bound once; homeWorkView is kept so
		// onCommentSucced can update its comment count later.
		View Headerview = inflater.inflate(R.layout.homework_detail_item, null,
				false);
		homeWorkView = (HomeWorkView) Headerview
				.findViewById(R.id.homework_view);

		homeWorkView.bindview(mhomeWork); 
		getListView().addHeaderView(Headerview);

		edit_comment = (EditText) view.findViewById(R.id.edit_comment);
		send_btn = (Button) view.findViewById(R.id.send_btn);
		send_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPullToRefreshListView.setRefreshing();
		// Divider height 0 and a null divider remove the separators between comment rows.
		mPullToRefreshListView.getRefreshableView().setDividerHeight(0);
		mPullToRefreshListView.getRefreshableView().setDivider(null);

		mPullToRefreshListView.setRefreshing();
		// The first page arrives in onUpdate with code 8.
		loadNewMsg();
	}

	@Override
	protected void buildListAdapter() {
		mAdapter = new CommentListAdapter(getActivity());
	}

	@Override
	protected void listViewItemClick(AdapterView parent, View view,
			int position, long id) {

		// Prefills "@" plus the commenter's name and moves the cursor to the end so the reply is
		// typed after it.
		Comment comment = (Comment) mAdapter.getItem(position);
		edit_comment.setText("@" + comment.commenter.name);
		edit_comment.setSelection(edit_comment.getText().length());
	}

	@Override
	public void loadNewMsg() {
		super.loadNewMsg();
		getTaskManager().getHomeWorkComments(mhomeWork.id);
	}

	@Override
	protected void loadOldMsg(View view) {
		super.loadOldMsg(view);
		showProgressFooterView();
		// The smallest comment id the adapter holds anchors the older-page request, whose result
		// arrives with code 9 and is appended.
		getTaskManager().getHomeWorkCommentsMore(mhomeWork.id,
				((CommentListAdapter) mAdapter).getMinId());
	}

	private void sendComment() {
		String comment = edit_comment.getEditableText().toString();
		// Blank text is ignored; otherwise the keyboard is hidden and the send button stays
		// unclickable until code 10 arrives, which blocks a second post while one is pending.
		if (!TextUtils.isEmpty(comment)) {
			InputMethodManager im = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im.isActive()) {
				im.hideSoftInputFromWindow(edit_comment.getWindowToken(), 0);
			}
			getTaskManager().addHomeWorkComment(mhomeWork.id, comment);
			send_btn.setClickable(false);
		}

	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		super.onUpdate(what, data, successed);
		// Only the code 8 path closes the pull header; the paging path reports failure through the
		// error footer instead.
		if (what == 8) {
			mPullToRefreshListView.onRefreshComplete();
			if (!successed) {
				L.e(this, "onRequestFail");
				showEmptyifNeed();
				onRequestFail(data);
			} else {
				onGetCommontsSuccessed(data, false);
			}

		} else if (what == 9) {
			if (!successed) {
				L.e(this, "onRequestMoreFail");
				showErrorFooterView();
				onRequestFail(data);
			} else {
				onGetCommontsSuccessed(data, true);
			}

		} else if (what == 10) {
			// Re-enabled on both outcomes so a failed post can be retried.
			send_btn.setClickable(true);
			if (!successed) {
				onRequestFail(data);
			} else {
				onCommentSucced(data);
			}
		}

	}

	/**
	 * Example: a page of 20 comments sets hasemore true, so the more footer can offer another
	 * page; a page of 12 sets it false.
	 */
	private void onGetCommontsSuccessed(BaseData data, boolean append) {
		CommonRet<List<Comment>> mResult = (CommonRet<List<Comment>>) data;
		// A null list leaves the adapter, the hasemore flag and the footers unchanged.
		if (mResult.obj != null) {
			// 20 is the comments' page size: a shorter page means there are no older comments.
			hasemore = mResult.obj.size() >= 20;
			((CommentListAdapter) mAdapter).add(mResult.obj, append);
			showEmptyifNeed();
			showMoreFooterViewifNeed(20);
		}
	}

	private void onCommentSucced(BaseData data) {

		Comment comment =  (Comment)data;
		((CommentListAdapter) mAdapter).add(comment, false);
		edit_comment.setText("");
		// Pre-increment stores the new count on the model before showing it: 3 becomes 4 and the
		// header shows 4.
		homeWorkView.setCommentCount(++mhomeWork.commentCount);

	}
}
