/*
 * Shows the signed-in account's contact groups in a pull-to-refresh expandable list, reading them
 * from the local data source on a background task. On the first load, if the local store has no
 * groups, it asks the task manager for a network sync. That result comes back through onUpdate
 * with code 6. A successful sync re-reads the local store and does not use the returned data, so
 * the list always reflects stored groups. The progress, list and empty views are switched by the
 * show helpers, and onSyncEnd closes each load or sync cycle.
 */
package com.ralsarex.mobile.classwork.ui.contacts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshBase;
import com.ralsarex.mobile.classwork.support.pulltorefresh.PullToRefreshExpandableListView;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.ui.adapter.ContactListAdapter;
import com.ralsarex.mobile.classwork.ui.base.BaseAppFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseAppFragment
{
    /**
     * Created in onActivityCreated, so getSelectedContactIds, getSelectedContactNames and
     * showProgressIfNeed need that callback to have run first.
     */
    private ContactListAdapter mAdapter;
    protected TextView mEmpty;
    protected View mProgressBar;
    private PullToRefreshExpandableListView mListView;
    private List<ContactGroup> mGroups = new ArrayList<ContactGroup>();
    private int mContactType = 2;
    public static ContactsFragment newInstance()
    {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.base_pull_load_expandablelist_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mEmpty = (TextView)view.findViewById(android.R.id.empty);
        mListView = (PullToRefreshExpandableListView)view.findViewById(R.id.base_pull_list);
        mProgressBar = view.findViewById(R.id.progress_container);
        // A null indicator removes the ExpandableListView's default expand/collapse arrow from
        // each group row.
        mListView.getRefreshableView().setGroupIndicator(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ContactListAdapter(this.getActivity(), ContactListAdapter.ShowMode.All,
                ContactListAdapter.ChooseMode.ONE_GROUP);
        // The pull gesture goes through mOnRefreshListener to syncSmsContact, the same path the
        // first empty load takes.
        mListView.setOnRefreshListener(mOnRefreshListener);
        mListView.getRefreshableView().setAdapter(mAdapter);
        mListView.getRefreshableView().setGroupIndicator(null);
        // Passing true lets an empty local store trigger one automatic network sync once the load
        // finishes.
        loadLocalContacts(true);
    }

    public PullToRefreshExpandableListView getList()
    {
        return mListView;
    }

    public void setEmpty(int resId)
    {
        mEmpty.setText(resId);
    }

    public void showProgressBar(boolean show)
    {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showList(boolean show)
    {
        mListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showEmpty(boolean show)
    {
        mEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps to the spinner only when nothing is shown yet; during a refresh over existing rows the
     * list stays visible and the pull header shows progress instead.
     */
    private void showProgressIfNeed()
    {
        if (mAdapter.isEmpty())
        {
            showList(false);
            showProgressBar(true);
            showEmpty(false);
        }
    }

    /**
     * Reached on the success path and on the failure path alike; the empty label appears only if
     * the adapter still has no groups, and onRefreshComplete closes the pull header.
     */
    private void onSyncEnd()
    {
        showList(true);
        showProgressBar(false);
        showEmpty(mAdapter.isEmpty());
        mListView.onRefreshComplete();
    }

    private void syncSmsContact()
    {
        showProgressIfNeed();
        // The request is asynchronous; its outcome arrives in onUpdate under code 6.
        mTaskManager.getContacts(1);
    }

    private PullToRefreshBase.OnRefreshListener<ExpandableListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ExpandableListView>()
    {

        @Override
        public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView)
        {
            syncSmsContact();
        }

    };

    @Override
    public void onUpdate(int what, BaseData date, boolean successed)
    {
        // Other codes are ignored here.
        if (what == 6)
        {
            if (!successed)
            {
                L.e(this, "sync sms contact fail");
                onRequestFail(date);
                onSyncEnd();
            }
            else
            {
                syncContactsSucced(date);
            }
        }
    }

    private void syncContactsSucced(BaseData result)
    {
        // The sync result is not read; the groups are re-read from the local store, with firstload
        // false so a still-empty store ends in the empty label rather than another sync.
        loadLocalContacts(false);
    }

    private void loadLocalContacts(boolean firstload)
    {
        L.d(this, "loadLocalContacts");
        new LoadContacts(firstload).execute();
    }

    private class LoadContacts extends AsyncTask<Integer, Void, List<ContactGroup>>
    {
        boolean firstload = true;

        public LoadContacts(boolean firstload)
        {
            super();
            this.firstload = firstload;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressIfNeed();
        }

        @Override
        protected List<ContactGroup> doInBackground(Integer... params)
        {
            // Runs off the main thread and reads the groups stored for the current account name.
            return mDataSource.getContactGroups(getAccount().getAccountName(), false);
        }

        @Override
        protected void onPostExecute(List<ContactGroup> result)
        {
            mAdapter.setSmsContactGroups(result);
            // Example: on a first launch with nothing stored, firstload is true and the adapter is
            // empty, so a sync starts; the reload after it passes false and always reaches
            // onSyncEnd.
            if (firstload && mAdapter.isEmpty())
            {
                mListView.setRefreshing();
                syncSmsContact();
            }
            else
            {
                onSyncEnd();
            }
        }

    };

    /**
     * Writes the given groups for the current account and, once the insert returns, reloads the
     * list from the local store without another sync.
     */
    private class SaveContactTask extends AsyncTask<Void, Void, Boolean>
    {
        private List<ContactGroup> groups;

        SaveContactTask(List<ContactGroup> groups)
        {
            this.groups = groups;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            mDataSource.insertContact(getAccount().getAccountName(), groups);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            if (result)
            {
                loadLocalContacts(false);
            }
        }

    }

    /**
     * Both selection getters delegate to the adapter, which was built in ChooseMode.ONE_GROUP.
     */
    public String getSelectedContactIds()
    {
        return mAdapter.getSelectedContactIds();
    }

    public String getSelectedContactNames()
    {
        return mAdapter.getSelectedContactNames();
    }

}
