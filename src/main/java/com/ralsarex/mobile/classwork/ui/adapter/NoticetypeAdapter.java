/*
 * Shows a list of notice type labels, drawing the current one in black and the rest with a colour
 * state list. The current index starts at the last entry. setCurrentIndex changes it and redraws
 * the rows.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;

import java.util.ArrayList;
import java.util.List;

public class NoticetypeAdapter extends BaseAdapter {
    private int currentindex = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mdata;

    public NoticetypeAdapter(Context context, List<String> list) {
        this.mContext = context;
        // A null list becomes an empty one, so getCount and getView never see null.
        this.mdata = list == null ? new ArrayList<String>() : list;
        this.mInflater = LayoutInflater.from(context);
        // The last entry is current at start. An empty list gives -1, which matches no row, so
        // nothing is highlighted.
        currentindex = mdata.size() - 1;
    }

    public int getCurrentIndex() {
        return currentindex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check; an index outside the list leaves every row in the normal
        // colour.
        this.currentindex = index;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public Object getItem(int position) {

        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.noticetype_list_item, parent, false);
        }
        TextView type = (TextView)convertView.findViewById(R.id.noticetype);
        // 根据状态的不同进行区分
        type.setText( (String) getItem(position)  );
        // Both branches set the colour because recycled rows may carry the highlight.
        if (currentindex == position) {
            type.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            type.setTextColor(mContext.getResources().getColorStateList(R.color.noticetype_text_color));// 字体颜色

        }
        return convertView;
    }

}
