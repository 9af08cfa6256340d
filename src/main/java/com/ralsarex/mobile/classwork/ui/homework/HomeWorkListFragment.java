/*
 * Lists homework for the signed-in account, always showing the contents of the local data source.
 * The first local load starts a network sync when the network is available. Refresh results arrive
 * in onUpdate with code 11 and paged results with code 12. A successful result is written locally
 * by SaveTask, which then reloads the list through LoadTask without syncing again. Each new load
 * or save cancels the previous task of its kind, and onDetach cancels both. A refresh also clears
 * unread counts on matching thread rows.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.support.task.MyAsyncTask;
import com.ralsarex.mobile.classwork.support.utils.CleanUtil;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.ui.adapter.HomeWorkAdapter;
import com.ralsarex.mobile.classwork.ui.base.BaseListFragment;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import java.util.List;

public class HomeWorkListFragment extends BaseListFragment {

	protected SchoolApp mApp;
	private LoadTask mLoadTask;
	private SaveTask mSaveTask;

	private ImageButton title_btn_left;
	private ImageButton title_btn_right;

	/**
	 * The cast requires the host activity to be MainActivity; any other host throws
	 * ClassCastException here.
	 */
	private View.OnClickListener mOnClickTitleLeft = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).toggle();
		}
	};

	private View.OnClickListener mOnClickTitleRight = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), WriteHomeWorkActivity.class);
			startActivity(i);

		}
	};

	public static HomeWorkListFragment newInstance() {
		return new HomeWorkListFragment();
	}

	@Override
	protected void buildListAdapter() {
		mAdapter = new HomeWorkAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View insideview = super.onCreateView(inflater, container,
				savedInstanceState);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		View view = inflater
				.inflate(R.layout.common_right_layout, container, false);
		((FrameLayout) view.findViewById(R.id.container)).addView(insideview,
				lp);
		setEmpty(R.string.no_message);

		TextView title = (TextView) view.findViewById(R.id.title_name);
		title.setText(R.string.homework);
		title.setVisibility(View.VISIBLE);
		title_btn_left = (ImageButton) view.findViewById(R.id.title_btn_left);
		title_btn_left.setImageResource(R.drawable.btn_backhome);
		title_btn_left.setVisibility(View.VISIBLE);
		title_btn_left.setOnClickListener(mOnClickTitleLeft);

		// Only teachers get the compose button; for other users the right button keeps whatever
		// the layout defines.
		if (isTeacher()) {
			title_btn_right = (ImageButton) view
					.findViewById(R.id.title_btn_right);
			title_btn_right.setImageResource(R.drawable.btn_writesms);
			title_btn_right.setVisibility(View.VISIBLE);
			title_btn_right.setOnClickListener(mOnClickTitleRight);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Passing true lets this first load decide whether to start a network sync.
		loadLocalHomeWork(true);
	}

	@Override
	protected void listViewItemClick(AdapterView parent, View view,
			int position, long id) {
		HomeWorkDetailActivity.start(getActivity(),
				(HomeWork) mAdapter.getItem(position));
	}

	@Override
	public void loadNewMsg() {
		super.loadNewMsg();
		showProgressifNeed();
		syncFromNetwork();

	}

	@Override
	protected void loadOldMsg(View view) {
		super.loadOldMsg(view);
		showProgressFooterView();
		syncMoreFromNetwork();
	}

	/**
	 * Always true, so the first local load syncs whenever isNetworkAvailable reports a connection.
	 */
	private boolean shouldSync() {
		return true;
	}

	private void syncFromNetwork() {
		try {

			mApp = SchoolApp.getInstance();
			// Any exception from the chat service is caught and printed, so the homework request
			// below is still sent.
			mApp.getChatService().setActiveBuddyId(-99L, -99);

		} catch (Exception e) {
			e.printStackTrace();
		}

		getTaskManager().getHomeWorkLists();
	}

	private void syncMoreFromNetwork() {
		L.d(this, "syncMoreFromNetwork");
		// The last id the adapter holds anchors the older-page request, or 0 when there is no
		// adapter; the reply arrives with code 12.
		getTaskManager().getHomeWorkListsMore(getMinHomeWorkId());
	}

	@Override
	public void onUpdate(int what, BaseData data, boolean successed) {
		super.onUpdate(what, data, successed);
		// Only the refresh path (11) closes the pull header; the paging path (12) uses the error
		// footer on failure.
		if (what == 11) {
			mPullToRefreshListView.onRefreshComplete();
			if (!successed) {
				L.e(this, "onRequestFail");
				onRequestFail(data);
				showEmptyifNeed();
			} else {
				onSuccessed(data, false);
			}

		} else if (what == 12) {
			if (!successed) {
				L.e(this, "onRequestMoreFail");
				showErrorFooterView();
				onRequestFail(data);
			} else {
				onSuccessed(data, true);
			}

		}

	}

	private void onSuccessed(BaseData data, boolean append) {
		CommonRet<List<HomeWork>> mResult = (CommonRet<List<HomeWork>>) data;
		if (mResult.obj != null) {
			// Example: a page of 25 items sets hasemore true; a page of 24 sets it false.
			if (mResult.obj.size() < 25) {
				hasemore = false;
			} else {
				hasemore = true;
			}

			// Only a refresh clears unread_count, on thread rows for this account with chat_type 1
			// and msg_type 4 or 5; paging leaves them alone.
			if (!append) {
				ContentValues cv = new ContentValues();
				cv.put("unread_count", 0);
				getActivity()
						.getContentResolver()
						.update(Ws.ThreadTable.CONTENT_URI,
								cv,
								"account_name=? and chat_type=? and msg_type in ('4','5')",
								new String[] { getAccountName(),
										String.valueOf(1) });
			}

			// Fetched items are not put into the adapter directly; they are stored, and SaveTask
			// reloads the list from the local store.
			saveHomeWorkToLocal(mResult.obj, append);
		} 
	}

	private void loadLocalHomeWork(boolean firstload) {
		// Cancelling the previous task means its onPostExecute sees isCancelled and drops its
		// results, so only the newest load updates the adapter.
		CleanUtil.cancelTask(mLoadTask);
		mLoadTask = new LoadTask(firstload);
		mLoadTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends MyAsyncTask<Void, Void, List<HomeWork>> {
		boolean firstload = true;

		public LoadTask(boolean firstload) {
			super();
			this.firstload = firstload;
		}

		@Override
		protected List<HomeWork> doInBackground(Void... params) {
			return getDataSource().getHomeWork(getAccountName());
		}

		@Override
		protected void onPreExecute() {
			showProgressifNeed();
		}

		@Override
		protected void onPostExecute(List<HomeWork> result) {
			if (!isCancelled()) {
				((HomeWorkAdapter) mAdapter).add(result);
				// isShouldSync starts the sync as a side effect; when a sync starts, the empty
				// view and footer wait for the reload that follows the save.
				if (!isShouldSync()) {
					showEmptyifNeed();
					showMoreFooterViewifNeed(25);
				}
			}
		}

		private boolean isShouldSync() {
			boolean shouldsync = false;
			// Reloads after a save pass firstload false, so only the first load can start a sync
			// and the save-reload cycle ends.
			if (firstload && shouldSync() && isNetworkAvailable()) {
				mPullToRefreshListView.setRefreshing();
				syncFromNetwork();
				mSchoolApp.setLoadhomework(false);
				shouldsync = true;
			}
			return shouldsync;
		}

	};

	private void saveHomeWorkToLocal(List<HomeWork> data, boolean append) {
		L.d(this, "saveHomeWorkToLocal");
		CleanUtil.cancelTask(mSaveTask);
		mSaveTask = new SaveTask(data, append);
		mSaveTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class SaveTask extends MyAsyncTask<Void, Void, Boolean> {
		private List<HomeWork> mData;
		private boolean mAppend;

		public SaveTask(List<HomeWork> data, boolean append) {
			super();
			this.mData = data;
			this.mAppend = append;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return getDataSource().insertHomeWork(getAccountName(), mData,
					mAppend);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (!isCancelled()) {
				// A false result from insertHomeWork leaves the current list as it is.
				if (result) {
					loadLocalHomeWork(false);
				}
			}
		}
	};

	protected long getMinHomeWorkId() {
		return mAdapter != null ? ((HomeWorkAdapter) mAdapter).getLastSmsId()
				: 0;
	}

	/**
	 * Cancelling both tasks makes their onPostExecute skip the adapter once the fragment is
	 * detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		CleanUtil.cancelTask(mLoadTask);
		CleanUtil.cancelTask(mSaveTask);
	}
}
