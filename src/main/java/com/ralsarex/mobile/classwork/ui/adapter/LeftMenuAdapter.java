/*
 * Renders side-menu entries from a caller-supplied list of MenuItem, each with an icon, a name, an
 * optional description and a count badge. One position is the current entry and gets its own text
 * colour and background. setCurrentPos and setNum change that state or an item's count, then
 * redraw. Rows reuse a ViewHolder stored in the view tag, so the gradient shader on the name is
 * created only when a row is first inflated.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.support.utils.L;

import java.util.List;

public class LeftMenuAdapter extends BaseAdapter {
    /**
     * Plain data read on every bind; setNum changes number in place.
     */
    public static class MenuItem {
        // 名称
        public String name;
        public int imageResid;
        // 数量
        public int number;
        // 简单描述
        public String desc;
    }
    /**
     * Starts at 0, so the first entry is highlighted before any setCurrentPos call.
     */
    private int currentindex = 0;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<MenuItem> mdata;

    public LeftMenuAdapter(Context context, List<MenuItem> data) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        // Keeps the caller's list itself, so items added to it later appear after the next
        // refresh.
        mdata = data;

    }
    
    public void setCurrentPos(int positon){
        // Positions at or beyond getCount(), or equal to the current one, are ignored without a
        // refresh. For example, with 4 items setCurrentPos(4) does nothing.
        if(positon < getCount() && currentindex!=positon){
            this.currentindex = positon;
            notifyDataSetChanged();
        }
    }
    public void setNum(int position , int num){
        L.d(this,"position:" + position +";num:" + num );
        //更新数量
        MenuItem item = (MenuItem)getItem(position);
        item.number = num;
        notifyDataSetChanged();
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
        ViewHolder holder;
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.slidingmenu_menu_child_item,
                    null);
            holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.menu_child_icon);

            holder.mName = (TextView) convertView.findViewById(R.id.menu_child_name);
          
            //实现名称的纵向渐变
            //            x0:渐变的起始X
            //            y0:渐变的起始Y
            //            x1:渐变的结束X
            //            y1:渐变的结束Y
            //            color0:渐变开始点的颜色值
            //            color1:渐变结束点的颜色值
            //            tile:用于指定端点以外如何绘图
                     
            Shader shader = new LinearGradient(0, 0, 0, 20,
                    Color.rgb(247, 247, 247), Color.rgb(172, 172, 172), Shader.TileMode.CLAMP);
            // Set once per inflated row and reused through the holder. CLAMP keeps the end colours
            // past the 0 to 20 pixel span.
            holder.mName.getPaint().setShader(shader);
            
            holder.mDesc = (TextView) convertView.findViewById(R.id.menu_child_desc);
            holder.mNum = (TextView) convertView.findViewById(R.id.menu_child_num);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = (MenuItem) getItem(position);
        // The badge hides for zero or negative counts.
        holder.mNum.setVisibility(item.number <=0 ? View.GONE : View.VISIBLE);
        holder.mNum.setText(String.valueOf(item.number));
        holder.mIcon.setBackgroundResource(item.imageResid);
        holder.mName.setText(item.name);
        // Only an exact empty string hides the description.
        if("".equals(item.desc)) {
            holder.mDesc.setVisibility(View.GONE);
        } else {
            holder.mDesc.setVisibility(View.VISIBLE);
            holder.mDesc.setText(item.desc);
        }
        // Colour and background are set in both branches because a recycled row may have been the
        // highlighted one.
        if(currentindex == position){
            //选中颜色
            holder.mName.setTextColor( mContext.getResources().getColor(R.color.c_ffffffff));
            convertView.setBackgroundResource(R.drawable.left_menu_bg_p);
        }else{
            holder.mName.setTextColor(mContext.getResources().getColorStateList(R.color.page_filter_item_text_color));
            convertView.setBackgroundResource(R.drawable.left_menu_bg);
        }

        return convertView;
    }

    class ViewHolder {
        TextView mName, mDesc, mNum;
        ImageView mIcon;
    }
}
