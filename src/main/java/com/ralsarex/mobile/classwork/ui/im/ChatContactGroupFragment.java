/*
 * Lists the account's contact groups as chat conversations in a pull-to-refresh ListView, each row
 * showing the group name, its member count and the latest matching message. Groups are read from
 * the local data source on a background task. An empty first read triggers
 * mTaskManager.getContacts, and a successful onUpdate with what equal to 6 rereads local data.
 * Tapping a row opens NewChatActivity for that group's id and name.
 */
package com.ralsarex.mobile.classwork.ui.im;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshBase;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshListView;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.support.widget.ChatListItem;
import com.ralsarex.mobile.classwork.ui.base.BaseAppFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天会话列表
 * 
 */
public class ChatContactGroupFragment extends BaseAppFragment {

	/**
	 * Shared with mAdapter, which gets this same list object and refills it in setIMContactGroups.
	 */
	private List<ContactGroup> mGroups = new ArrayList<ContactGroup>();

	private ChatContactGroupAdapter mAdapter;

	private PullToRefreshListView mListView;

	protected TextView mEmpty;

	protected View mProgressBar;

	public static ChatContactGroupFragment newInstance() {
		return new ChatContactGroupFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_pull_load_list_layout, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmpty = (TextView) view.findViewById(android.R.id.empty);
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.base_pull_list);
		mProgressBar = view.findViewById(R.id.progress_container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ChatContactGroupAdapter(mGroups);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.getRefreshableView().setAdapter(mAdapter);
		// true lets an empty local result start a network sync instead of showing the empty text.
		loadLocalContacts(true);
	}

	public PullToRefreshListView getList() {
		return mListView;
	}
	
	public void setEmpty(int resId) {
		mEmpty.setText(resId);
	}
	
	public void showProgressBar(boolean show) {
		mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showList(boolean show) {
		mListView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showEmpty(boolean show) {
		mEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows the progress view in place of the list only while the adapter has no rows, so
	 * refreshing over existing groups leaves them visible.
	 */
	private void showProgressIfNeed() {
		if (mAdapter.isEmpty()) {
			showList(false);
			showProgressBar(true);
			showEmpty(false);
		}
	}
	
	/**
	 * Final step of both load and sync paths: list shown, progress hidden, empty text shown only
	 * with zero groups, and the refresh animation stopped.
	 */
	private void onSyncEnd() {
		showList(true);
		showProgressBar(false);
		showEmpty(mAdapter.isEmpty());
		mListView.onRefreshComplete();
	}

	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			syncSmsContact();
		}

	};
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The click position is shifted down by one before indexing the adapter, so position 1
			// maps to group 0.
			ContactGroup group = (ContactGroup) mAdapter.getItem(position - 1);
			Intent intent = NewChatActivity.getIntent(getActivity(),
					group.group_id, group.group_name);
			
			startActivity(intent);
		}
	};

	private void syncSmsContact() {
		showProgressIfNeed();
		// The outcome arrives later through onUpdate, not as a return value.
		mTaskManager.getContacts(1);
	}

	@Override
	public void onUpdate(int what, BaseData date, boolean successed) {
		// Only what equal to 6 is handled. Failure passes the data to onRequestFail and resets the
		// UI; success rereads local data.
		if (what == 6) {
			if (!successed) {
				L.e(this, "sync sms contact fail");
				onRequestFail(date);
				onSyncEnd();
			} else {
				syncContactsSucced(date);
			}
		}
	}

	private void syncContactsSucced(BaseData result) {
		// firstload false keeps an empty result after a sync from starting yet another sync.
		loadLocalContacts(false);
	}

	private void loadLocalContacts(boolean firstload) {
		L.d(this, "loadLocalContacts");
		new LoadContacts(firstload).execute();
	}

	/**
	 * Background read of the account's groups; onPostExecute runs on the main thread, fills the
	 * adapter, and either starts the first sync or ends the load.
	 */
	private class LoadContacts extends AsyncTask<Integer, Void, List<ContactGroup>> {
		boolean firstload = true;
		public LoadContacts(boolean firstload) {
			this.firstload = firstload;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressIfNeed();
		}

		@Override
		protected List<ContactGroup> doInBackground(Integer... params) {
			return mDataSource.getContactGroups(
					getAccount().getAccountName(), false);
		}

		@Override
		protected void onPostExecute(List<ContactGroup> result) {
			mAdapter.setIMContactGroups(result);
			if (firstload && mAdapter.isEmpty()) {
				// Shows the refreshing state while the automatic sync begins.
				mListView.setRefreshing();
				syncSmsContact();
			} else {
				onSyncEnd();
			}
		}
	}

	/**
	 * 群组列表适配器
	 * 
	 */
	class ChatContactGroupAdapter extends BaseAdapter {
		private List<ContactGroup> mGroups;

		ChatContactGroupAdapter(List<ContactGroup> groups) {
			this.mGroups = groups;
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the group's id.
			return mGroups.get(position).group_id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView)
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.chat_contact_list_group_item, parent,
								false);
			ContactGroup group = (ContactGroup) getItem(position);
			ImageView imageview = (ImageView)convertView.findViewById(R.id.avatar_image);
			imageview.setImageResource(R.drawable.group_avatar);
			TextView nameView = (TextView) convertView.findViewById(R.id.group_name);
			// Example: group "B" with group_members_count 40 renders "B（40人）"; the number is the
			// stored count, not the size of a member list.
			nameView.setText(group.group_name + "（" + group.group_members_count + "人）");
			TextView talkcontentView = (TextView) convertView.findViewById(R.id.group_talk_content);
			TextView talktimeView = (TextView) convertView.findViewById(R.id.group_talk_time);
			// 班级会话的最后一条消息，还没有会话时不显示
			Cursor c = getActivity().getContentResolver().query(Ws.ThreadTable.CONTENT_URI,
					new String[] { "msg_type", "msg_body", "msg_receive_time" },
					"account_name=? AND buddy_id=? AND chat_type=? AND msg_type IN (1,2,3)",
					new String[] { getAccountName(), String.valueOf(group.group_id), "1" }, null);
			// The query matches rows for the current account whose buddy_id is this group's id,
			// with chat_type "1" and msg_type 1, 2 or 3; since no sort order is given, the first
			// row in the provider's default order is shown.
			if (c.moveToFirst()) {
				ChatListItem.showMessage(talkcontentView, talktimeView, c.getInt(0), c.getString(1), c.getLong(2));
			} else {
				// Both fields are cleared because convertView may be a recycled row still holding
				// another group's message.
				talkcontentView.setText("");
				talktimeView.setText("");
			}
			// The cursor is closed on both branches, once for each row bind.
			c.close();
			return convertView;
		}

		/**
		 * Replaces the shared list's contents in place and redraws; groups must be non-null since
		 * addAll throws on null.
		 */
		public void setIMContactGroups(List<ContactGroup> groups) {
			mGroups.clear();
			mGroups.addAll(groups);
			notifyDataSetChanged();
		}
	}

	class LabelHolder {
		TextView nameView;
		TextView numView;
	}

	class EntityHolder {
		ImageView avatarView;
		TextView nameView;
	}

	/**
	 * Writes the given groups to the local data source for the current account and, when done,
	 * reloads with firstload false.
	 */
	private class SaveContactTask extends AsyncTask<Void, Void, Boolean> {
		private List<ContactGroup> groups;

		SaveContactTask(List<ContactGroup> groups) {
			this.groups = groups;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String oAID = getAccount().getAccountName();
			mDataSource.insertContact(oAID, groups);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				loadLocalContacts(false);
			}
		}
	}

}
