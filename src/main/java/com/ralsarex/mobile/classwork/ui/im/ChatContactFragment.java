/*
 * Shows the account's contacts as an expandable list grouped by ContactGroup, with
 * pull-to-refresh. Contacts are first read from the local data source on a background task. If
 * that first read yields nothing, the fragment calls mTaskManager.getContacts, and when onUpdate
 * reports success with what equal to 6 it reads the local data source again. The list, progress
 * view and empty text are switched around these loads. Tapping a contact opens NewChatActivity for
 * that contact's id.
 */
package com.ralsarex.mobile.classwork.ui.im;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.Contact;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshBase;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshExpandableListView;
import com.ralsarex.mobile.classwork.support.utils.ImageUtils;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.ui.base.BaseAppFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天联系人列表
 * 
 */
public class ChatContactFragment extends BaseAppFragment {

	/**
	 * Backing list shared with mAdapter, which receives this same object in onActivityCreated;
	 * setIMContactGroups refills it in place rather than swapping the reference.
	 */
	private List<ContactGroup> mGroups = new ArrayList<ContactGroup>();

	private ChatContactPersonAdapter mAdapter;

	private PullToRefreshExpandableListView mListView;

	protected TextView mEmpty;

	protected View mProgressBar;

	public static ChatContactFragment newInstance() {
		return new ChatContactFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.base_pull_load_expandablelist_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmpty = (TextView) view.findViewById(android.R.id.empty);
		mListView = (PullToRefreshExpandableListView) view
				.findViewById(R.id.base_pull_list);
		mProgressBar = view.findViewById(R.id.progress_container);
		// Removes the framework's default group arrow; getGroupView draws its own up or down arrow
		// in group_indicator instead.
		mListView.getRefreshableView().setGroupIndicator(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Adapter, listeners and first load are set up here, after onViewCreated has looked up
		// mListView, so the view references are already assigned.
		mAdapter = new ChatContactPersonAdapter(mGroups);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setOnChildClickListener(
				mOnChildItemClickListener);
		mListView.getRefreshableView().setGroupIndicator(null);
		// true marks the first load: if the local store is empty, the load starts a network sync
		// instead of showing the empty text.
		loadLocalContacts(true);
	}

	public PullToRefreshExpandableListView getList() {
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
	 * Hides the list behind the progress view only while the adapter has no rows; a refresh over
	 * existing groups leaves the list visible.
	 */
	private void showProgressIfNeed() {
		if (mAdapter.isEmpty()) {
			showList(false);
			showProgressBar(true);
			showEmpty(false);
		}
	}
	
	/**
	 * Final step of the load and sync paths: reveals the list, hides progress, shows the empty
	 * text only when no group was loaded, and stops the pull-to-refresh animation.
	 */
	private void onSyncEnd() {
		showList(true);
		showProgressBar(false);
		showEmpty(mAdapter.isEmpty());
		mListView.onRefreshComplete();
	}

	private PullToRefreshBase.OnRefreshListener<ExpandableListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
			// A manual pull starts a remote fetch; the list is rebuilt only after onUpdate reports
			// success and the local data is read again.
			syncSmsContact();
		}

	};
	private ExpandableListView.OnChildClickListener mOnChildItemClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// getChild yields null only when the group has no member list, and then
			// getChildrenCount is 0, so no child row exists to click.
			Contact contact = (Contact) parent.getExpandableListAdapter()
					.getChild(groupPosition, childPosition);
			Intent intent = NewChatActivity.getIntent(getActivity(),
					contact.id);
			startActivity(intent);
			// Returning true marks the click as handled.
			return true;
		}
	};

	private void syncSmsContact() {
		showProgressIfNeed();
		// The outcome arrives later through onUpdate, not as a return value.
		mTaskManager.getContacts(1);
	}

	@Override
	public void onUpdate(int what, BaseData date, boolean successed) {
		// Only callbacks with what equal to 6 are handled; others are ignored. On failure
		// onRequestFail receives the returned data and the UI is reset; on success the local data
		// source is reread.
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
		// Reloads with firstload false, so an empty result after a sync ends in onSyncEnd with the
		// empty text instead of starting another sync and looping.
		loadLocalContacts(false);
	}

	private void loadLocalContacts(boolean firstload) {
		L.d(this, "loadLocalContacts");
		new LoadContacts(firstload).execute();
	}

	/**
	 * Reads the account's contact groups off the main thread and hands them to the adapter on the
	 * main thread; firstload decides whether an empty result triggers a sync.
	 */
	private class LoadContacts extends
			AsyncTask<Integer, Void, List<ContactGroup>> {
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
				// Shows the refreshing state while the automatic sync started on the next line
				// runs.
				mListView.setRefreshing();
				syncSmsContact();
			} else {
				onSyncEnd();
			}
		}
	}

	/**
	 * 联系人列表适配器
	 * 
	 */
	class ChatContactPersonAdapter extends BaseExpandableListAdapter {
		/**
		 * The same list instance the fragment holds in its own mGroups.
		 */
		private List<ContactGroup> mGroups;

		ChatContactPersonAdapter(List<ContactGroup> groups) {
			this.mGroups = groups;
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group with a null member list counts as having 0 children rather than throwing.
			List<Contact> contacts = mGroups.get(groupPosition).group_members;
			return null != contacts ? contacts.size() : 0;
		}

		@Override
		public ContactGroup getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Contact getChild(int groupPosition, int childPosition) {
			List<Contact> contacts = mGroups.get(groupPosition).group_members;
			return null != contacts ? contacts.get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			List<Contact> contacts = mGroups.get(groupPosition).group_members;
			// The child id is the contact's id, or 0 when the group has no member list.
			return null != contacts ? contacts.get(childPosition).id : 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView)
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.chat_contact_list_person_group_item,
								parent, false);
			ImageView mgroupimage = ((ImageView) convertView
					.findViewById(R.id.group_indicator));// 分组显示箭头
			// Collapsed groups show the down drawable, expanded groups the up drawable.
			if (!isExpanded)
				mgroupimage.setBackgroundResource(R.drawable.contact_group_down);
			else
				mgroupimage.setBackgroundResource(R.drawable.contact_group_up);
			ContactGroup group = getGroup(groupPosition);// 分组名称
			TextView nameView = (TextView) convertView
					.findViewById(R.id.group_name);
			// Example: a group named "A" with 3 members renders "A（成员3人）"; the count comes from
			// getChildrenCount, so a null member list shows 0.
			nameView.setText(group.group_name + "（成员"
					+ getChildrenCount(groupPosition) + "人）");
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			EntityHolder holder;
			Contact contact = this.getChild(groupPosition, childPosition);
			// A recycled row is reused only when its tag is an EntityHolder; otherwise a new child
			// row is inflated and its views are cached in a fresh holder.
			if (null != convertView && convertView.getTag() instanceof EntityHolder)
				holder = (EntityHolder) convertView.getTag();
			else {
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(
								R.layout.chat_contact_list_person_child_item,
								parent, false);
				holder = new EntityHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name_text);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.avatar_image);
				convertView.setTag(holder);
			}
			holder.nameView.setText(contact.name);
			// The avatar is looked up by contact id and contact type.
			ImageUtils.displayAvatar(contact.id, holder.avatarView, contact.type);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Replaces the shared list's contents in place and redraws; groups must be non-null
		 * because addAll throws NullPointerException on null.
		 */
		public void setIMContactGroups(List<ContactGroup> groups) {
			mGroups.clear();
			mGroups.addAll(groups);
			notifyDataSetChanged();
			// 只展开第一个分组
			int count = mListView.getRefreshableView().getCount(); // 列表项的个数
			// The loop acts only when i is 0, so group 0 is expanded whenever the list reports at
			// least one item and no other group is opened here; with three groups, only group 0
			// starts expanded.
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					mListView.getRefreshableView().expandGroup(i);
				}
			}
		}
	}

	class LabelHolder {
		TextView nameView;
		TextView numView;
	}

	/**
	 * Caches a child row's name and avatar views; stored as that row's tag.
	 */
	class EntityHolder {
		ImageView avatarView;
		TextView nameView;
	}

	/**
	 * Writes the given groups to the local data source for the current account, then reloads with
	 * firstload false so an empty result ends in the empty state.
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
