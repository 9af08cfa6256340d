/*
 * Adapter that shows a list of Comment objects, each in a row with avatar, commenter name, date
 * and text. Rows are inflated once and then reused. Unlike a holder pattern, each bind looks up
 * the child views by id again. A whole list can be replaced or appended, or a single comment added
 * at either end.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.Comment;
import com.ralsarex.mobile.classwork.support.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<Comment> mData = new ArrayList<Comment>();

    public CommentListAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Returns the id of the last comment. The list must not be empty, since get(-1) throws.
     */
    public long getMinId() {
    	return mData.get(getCount()-1).id;
    }

	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	/**
	 * With append false the list is cleared first, so the call replaces the contents.
	 */
	public void add(List<Comment> data, boolean append) {
		if (!append) {
			mData.clear();
		}

		mData.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * With append true the comment goes at the end. With false it is inserted at index 0, so [a,b]
	 * becomes [c,a,b].
	 */
	public void add(Comment data, boolean append) {
		if (append) {
			mData.add(data);
		} else {
			mData.add(0, data);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mData.size();
	}
	
	public Comment getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.comment_list_item, parent, false);
		}
		Comment comment = getItem(position);

		ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar_image);
		ImageUtils.displayAvatar(comment.commenter.id, avatarView, comment.commenter.type);

		TextView nameView = (TextView) convertView.findViewById(R.id.name_text);
		nameView.setText(comment.commenter.name);


		TextView sourceView = (TextView) convertView.findViewById(R.id.source_text);
		
		TextView dateView = (TextView) convertView.findViewById(R.id.date_text);
		dateView.setText(comment.commentedAt);
		
		TextView contentView = (TextView) convertView.findViewById(R.id.content_text);
		contentView.setText(comment.content);

		return convertView;
	}
}
