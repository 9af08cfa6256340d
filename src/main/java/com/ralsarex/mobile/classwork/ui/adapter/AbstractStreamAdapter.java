/*
 * Base list adapter that keeps items of type T in a list and builds rows from a subclass layout.
 * It stores a subclass-made holder of type H in each row's tag and passes it to bindView. Each
 * change to the list calls notifyDataSetChanged so the attached list redraws.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStreamAdapter<T, H> extends BaseAdapter {

	protected Activity mCtx;
	private LayoutInflater mLayoutInflater;
	private List<T> mData = new ArrayList<T>();

    public AbstractStreamAdapter(Activity ctx) {
    	mCtx = ctx;
        mLayoutInflater = mCtx.getLayoutInflater();
    }

	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents: the list is cleared first, then every item of data is copied in.
	 */
	public void addNew(List<T> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}

    public void addMore(List<T> data) {
		mData.addAll(data);
		notifyDataSetChanged();
    }

	public int getCount() {
		return mData.size();
	}
	
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The id is the position, so a row's id changes when addNew reorders the contents.
	 */
	public long getItemId(int position) {
		return position;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		H holder;

		// A new row gets its holder built once and stored in the tag. A recycled row reuses that
		// tag, which assumes the row was inflated by this adapter.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(getItemLayoutId(), parent, false);
            holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (H) convertView.getTag();
		}
		bindView(position, holder, mData.get(position));
        
		return convertView;
	}

	public abstract int getItemLayoutId();
	public abstract H createHolder(View v);
	public abstract void bindView(int position, H holder, T data);
}
