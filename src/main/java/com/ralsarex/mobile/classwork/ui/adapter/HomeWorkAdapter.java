/*
 * Lists homework items and puts a day header above the first item of each run created on the same
 * calendar day. Each item is drawn by HomeWorkView. The header is decided by comparing an item's
 * day string with the one before it, so the list order decides where headers appear.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.support.widget.HomeWorkView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeWorkAdapter extends BaseAdapter {
    /**
     * createdAt is parsed with this pattern, and FORMAT_YYMMDD keeps only year, month and day. Two
     * items from the same day at different times therefore map to the same header text.
     */
    static SimpleDateFormat FORMAT_DEFAULT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
    static SimpleDateFormat FORMAT_YYMMDD = new SimpleDateFormat("yyyy年MM月dd日");
    private Context mContext;

    private LayoutInflater mInflater;

    private List<HomeWork> mData = new ArrayList<HomeWork>();

    public HomeWorkAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * With append false the list is replaced; with true the new items go after the existing ones.
     */
    public void add(List<HomeWork> data, boolean append) {
        if (!append) {
            mData.clear();
        }
        mData.addAll(data);

        notifyDataSetChanged();
    }

    /**
     * Behaves the same as add(data, false).
     */
    public void add(List<HomeWork> data) {
        mData.clear();
        mData.addAll(data);

        notifyDataSetChanged();
    }


    public long getLastSmsId() {
        int size = mData.size();
        // Id of the last item in list order, or 0 when the list is empty.
        return size > 0 ? mData.get(size - 1).id : 0;
    }
 

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {

        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.homework_list_item, parent, false);
        }  
        final HomeWork homeWork = (HomeWork) getItem(position); 
        HomeWorkView homeWorkView = (HomeWorkView) convertView.findViewById(R.id.homework_view);
        homeWorkView.bindview(homeWork);
        
        //显示日期
        RelativeLayout homework_date_ll = (RelativeLayout)convertView.findViewById(R.id.homework_date_ll);
        TextView homework_date = (TextView)convertView.findViewById(R.id.homework_date);
        // The header shows at position 0 and wherever the day differs from the previous item's,
        // and is hidden otherwise. Both branches set visibility because recycled rows keep their
        // last state.
        String simpletime = getSimpleTime(homeWork.createdAt);
        if(position == 0 ){
            homework_date_ll.setVisibility(View.VISIBLE);
            homework_date.setText(simpletime);
        }else{
            HomeWork prework = (HomeWork) getItem(position-1);
            String presimpletime = getSimpleTime(prework.createdAt);
            if( presimpletime.equals(simpletime)){
                homework_date_ll.setVisibility(View.GONE);
            }else{
                homework_date_ll.setVisibility(View.VISIBLE);
                homework_date.setText(simpletime);
            }
        }
        
        return convertView;
    }
    
    
    private String getSimpleTime(String time) {
        String simpletime = "";
        try {
            // Any parse failure, including a null time, is caught and gives an empty result. Two
            // unparsable neighbours then compare equal, and the second one hides its header.
            Date date = FORMAT_DEFAULT.parse(time);
            simpletime = FORMAT_YYMMDD.format(date);
        } catch (Exception e) {

        }
        return simpletime;
    }

   

}
