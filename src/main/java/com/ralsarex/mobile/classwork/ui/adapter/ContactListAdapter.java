/*
 * Backs an ExpandableListView of contact groups and their members. All selection state lives in
 * the ContactGroup and Contact flags, plus one remembered contact for single choice. ShowMode
 * decides whether members appear as children at all. ChooseMode decides which rows can be toggled
 * and how the selection is read back. Group checkbox clicks and member row clicks change the
 * flags, refresh the list and tell the listener whether everything is now selected. The
 * getSelected methods walk the same groups to build id or name strings.
 */
package com.ralsarex.mobile.classwork.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.data.bean.Contact;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能描述:通信录列表
 */
public class ContactListAdapter extends BaseExpandableListAdapter {
    /**
     * list资源
     */
    private List<ContactGroup> mGroups = new ArrayList<ContactGroup>();
    private Context mContext;
    private LayoutInflater mInflater;
    private OnContactSelectedChangedListener mListener;
    private ShowMode mShowMode;
    private ChooseMode mChooseMode;
    /**
     * Used only in RADIO mode. It holds the contact that onChildCheckBoxClick checked last, so a
     * new pick can clear it without scanning every group.
     */
    private Contact mCheckedContact;//单选模式下选中的
    
    
    /**
     * <p> 功能描述:显示模式。只显示群组还是显示全部成员</p>
     */
    public enum ShowMode{
        ONLY_GROUP,//只显示群组，没有具体的成员，并且选择的时候只能是群组模式。选择群组模式。不能选成功成员
        All;//显示所有的
    }
    
    /**
     * <p> 功能描述: 选择模式。选择单个成员还是组</p>
     */
    public enum ChooseMode{
        RADIO,//单选
        MULTI,//多选的，群组内的成员也可以多选
        ONE_GROUP,//单选的，群组只能选择一个群组,群组的成员不可以多选
        MULTI_GROUP;//群组可以选择多个,成员不可以选择多选
    }
    
    /**
     * <p> 功能描述:控制全选监听接口</p>
     */
    public interface OnContactSelectedChangedListener {
        public void onContactSelectedChanged(boolean isAllSelected);//是否全选
    }   
    
    /**
     * The two-argument constructor delegates here with MULTI.
     */
    public ContactListAdapter(Context context,ShowMode mode,ChooseMode chooseMode) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context); 
        this.mShowMode = mode;
        this.mChooseMode = chooseMode;
    }
    
    public ContactListAdapter(Context context, ShowMode mode) {
        this(context, mode, ChooseMode.MULTI);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it show up at the next
     * refresh.
     */
    public List<ContactGroup> getSmsContactGroups() {
        return mGroups;
    }
    
    /**
     * <p> 功能描述:修改显示模式。修改显示模式后，需要刷新界面</p>
     */
    public void setShowMode(ShowMode mode){
        // getChildrenCount depends on the show mode, so the list must be redrawn for member rows
        // to appear or disappear.
        this.mShowMode = mode;
        notifyDataSetChanged();
    }
    
    /**
     * <p> 功能描述:修改选择模式</p>
     */
    public void setChooseMode(ChooseMode mode){
        // Group checkbox visibility and what a member click does both depend on the choose mode,
        // hence the refresh.
        this.mChooseMode = mode;
        notifyDataSetChanged();
    }
    
    
    /**
     * <p> 功能描述:判断通信录是否空</p>
     */
    @Override
    public boolean isEmpty() {
        // Emptiness follows the group list rather than child counts, so groups with no visible
        // members still count as content.
        return mGroups.isEmpty();
    }
    
    /**
     * <p> 功能描述:得到选中的通信录群组ID。用分号分隔
     */
    public String getSelectedGroupsIds(){
        // Joins the group_id of every selected group with ";" in list order. For example, selected
        // groups with ids 3 and 7 give "3;7", and no selection gives an empty result. The counter
        // i only marks whether a separator is needed.
        StringBuilder sb = new StringBuilder();
        int i=0;
        for (ContactGroup g : mGroups){
            if(g.isSelected()){
                if(i!=0){//第一次不加;
                    sb.append(";");
                }
                i++;
                sb.append(g.group_id);
            }  
        } 
        return sb.toString();
    }
    
    /**
     * <p> 功能描述:得到选中的通信录
     */
    public String getSelectedContactIds(){
        StringBuilder sb = new StringBuilder();
        // RADIO gives the single checked contact's id. MULTI gives member ids joined by ",". Both
        // group modes return getSelectedGroupsIds, whose separator is ";".
        if(mChooseMode == ChooseMode.RADIO){
            if(mCheckedContact != null){
                //单选
                sb.append(mCheckedContact.id);
            }
        }else if(mChooseMode == ChooseMode.MULTI){
            //是否是第一次加，第一次前面不需要加分隔符
            boolean isFirst = true;
            // Walks members group by group in list order. For example, id 5 selected in the first
            // group and id 9 in the second give "5,9".
            for (ContactGroup g : mGroups){
                for(Contact c : g.group_members){
                    if(c.isSelected()){
                        //第一次不加,
                        if(isFirst){
                            isFirst = false;
                        }else{
                            sb.append(",");
                        }
                        sb.append(c.id);
                    }  
                }
                
            } 
        }else{
            return getSelectedGroupsIds();
        }
         
        return sb.toString();
    }
    
    /**
     * <p> 功能描述:得到选中的组名称
     */
    public String getSelectedGroupsNames(){
        // Unlike the id variant, every selected name is followed by ";", so groups A and B give
        // "A;B;".
        StringBuilder sb = new StringBuilder();
        for (ContactGroup g : mGroups){
            if(g.isSelected()){
                sb.append(g.group_name).append(";");
            }  
        } 
        return sb.toString();
    }
    
    /**
     * <p> 功能描述:得到选中的通信录名称
     */
    public String getSelectedContactNames(){
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        // In MULTI mode only the first selected member's name is kept. When more than one member
        // is selected, format_choose_contact formatted with the count is appended after it. Three
        // selected members give the first name followed by that string formatted with 3; one
        // selected member gives just the name.
        if(mChooseMode == ChooseMode.RADIO){
            if(mCheckedContact != null){
                //单选
                sb.append(mCheckedContact.name);
            }
        }else if(mChooseMode == ChooseMode.MULTI){
            int num = 0;
            for (ContactGroup g : mGroups){
                for(Contact c : g.group_members){
                    if(c.isSelected()){
                        num++;
                        if(isFirst){ 
                            isFirst = false;
                            sb.append(c.name);
                        }
                    }  
                }
                
            } 
            if(num > 1){
                sb.append(mContext.getString(R.string.format_choose_contact, num));
            }
        }else{
            return getSelectedGroupsNames();
        }
         
        return sb.toString();
    }
    
    
    /**
     * <p> 功能描述:设置通信录数据</p>
     */
    public void setSmsContactGroups(List<ContactGroup> groups){
        // Clears and refills the adapter's own list instead of keeping the caller's reference, so
        // later changes to the passed list don't reach the adapter.
        this.mGroups.clear();
        this.mGroups.addAll(groups);
        notifyDataSetChanged();
    }
    
    /**
     * <p> 功能描述:添加全选监听事件</p>
     */
    public void setOnContactSelectedChangedListener(OnContactSelectedChangedListener listener) {
        mListener = listener;
    } 
    
    /**
     * Sets the flag on every group and every member, including members hidden in ONLY_GROUP mode.
     * It only changes flags; the group click handler that calls it refreshes the list afterwards.
     */
    public void selecteAllContact(boolean selecte) {
        int groupNum = mGroups.size();
        for (int i = 0; i < groupNum; i++) {
            final ContactGroup group = mGroups.get(i);
            group.setSelected(selecte);
            for (Contact c:group.group_members){
                c.setSelected(selecte);
            }
        }
    }
    
    /**
     * <p> 功能描述:是否群组也都是选中的</p>
     */
    private boolean isSelectedAll() {
        // An empty group list counts as all selected. In ONLY_GROUP mode every group has 0
        // children, so the groups' own flags decide.
        boolean ret = true;
        int groupNum = mGroups.size();
        for (int i = 0; i < groupNum; i++) {
           // A group fails the check if any visible member is unselected. In ONLY_GROUP mode it
           // also fails if its own flag is off. In All mode the group flag is not consulted, so a
           // group with no members passes.
           if(!isGroupSelectedAll(i) || (mShowMode == ShowMode.ONLY_GROUP && !mGroups.get(i).isSelected()))
           {
               ret = false;
               break;
           }
        }
        return ret;
    }
    
    /**
     * <p> 功能描述:判断一个群组的成员是否全选中了</p>
     */
    public boolean isGroupSelectedAll(int groupPosition) {
        boolean ret = true;
        // Bounded by getChildrenCount, so in ONLY_GROUP mode or with a null member list the loop
        // doesn't run and the result is true.
        int childNum = getChildrenCount(groupPosition);
        for (int j = 0; j < childNum; j++) {
            final Contact c = getChild(groupPosition, j);
            if(!c.isSelected()){
                //没选中
                ret = false;
                break;
            }
        } 
        return ret;
    }
    
    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // ONLY_GROUP hides all members by reporting 0 children; a group with a null member list
        // also reports 0.
        return mShowMode == ShowMode.ONLY_GROUP?0:(mGroups.get(groupPosition).group_members!=null? mGroups.get(groupPosition).group_members.size() : 0);
    }

    @Override
    public ContactGroup getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Contact getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).group_members.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they shift when the data changes, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /** 单击时，选择/取消选择一个组中的全部成员
    * @param groupPosition
    * @param choose
    */
    private void chooseGroup(int groupPosition, boolean choose) {
        // Bounded by getChildrenCount, so it changes nothing in ONLY_GROUP mode and leaves hidden
        // members untouched.
        int childNum = getChildrenCount(groupPosition);
        for (int i = 0; i < childNum; i++) {
            final Contact c = getChild(groupPosition, i); 
            c.setSelected(choose);
        } 
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {  
        // Recycled rows keep their old listener and visibility, so each field below is set again
        // on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_group_item, parent, false);
        }  
       
        final ContactGroup item = getGroup(groupPosition);
        TextView nameView = (TextView) convertView.findViewById(R.id.group_name);
        nameView.setText(item.group_name);

        CheckBox ck = (CheckBox) convertView.findViewById(R.id.check_box);
        // Shows the group's own flag, which MULTI-mode member clicks keep in step with its
        // members.
        ck.setChecked(item.isSelected()); 
        
        //多选，或者只能够选择群组时
        boolean showCheckBox = ((mChooseMode == ChooseMode.MULTI ) | (mChooseMode == ChooseMode.ONE_GROUP) | (mChooseMode == ChooseMode.MULTI_GROUP));
        if(showCheckBox){
            ck.setVisibility(View.VISIBLE);
            ck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Read before selecteAllContact clears everything. Otherwise, in ONE_GROUP
                    // mode, clicking an already selected group would find its flag off and select
                    // it again instead of deselecting it.
                    boolean isGroupSelected = item.isSelected();
                    //只能选择一个组时，先取消其它所有的选择
                    if(mChooseMode == ChooseMode.ONE_GROUP)
                    {
                        selecteAllContact(false);
                    }
                    // Members are set first, then the group flag. In ONLY_GROUP mode chooseGroup
                    // touches nothing, so only the group flag changes.
                    chooseGroup(groupPosition, !isGroupSelected);
                    item.setSelected(!isGroupSelected);
                    // 通知变化
                    if (mListener != null)
                        mListener.onContactSelectedChanged(isSelectedAll());
                    
                    // Redraws all rows, including those cleared by selecteAllContact in ONE_GROUP
                    // mode.
                    notifyDataSetChanged();
                }
            });
        }else if(mChooseMode == ChooseMode.RADIO){
            //单选时，组没有checkbox
            ck.setVisibility(View.GONE);
        }
       
        return convertView;
    }
 

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_item, parent, false);
        } 
        
        final Contact item = getChild(groupPosition, childPosition);
        TextView nameView = (TextView) convertView.findViewById(R.id.contact_name);
        nameView.setText(item.name);
        
        CheckBox ck = (CheckBox) convertView.findViewById(R.id.check_box);
       
        ck.setChecked(item.isSelected());  
        // The whole row takes the click, not the checkbox, whose state is only redrawn from the
        // flag after notifyDataSetChanged. The listener is set again on each bind, so a recycled
        // row uses its current positions.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onChildCheckBoxClick(groupPosition, childPosition);
                
                // 通知变化
                if (mListener != null)
                    mListener.onContactSelectedChanged(isSelectedAll());
            }
        }); 
        return convertView;
    }
    
    private void onChildCheckBoxClick(int groupPosition, int childPosition){
        final Contact item = getChild(groupPosition, childPosition);
        // Only MULTI and RADIO react. In ONE_GROUP and MULTI_GROUP a member click changes nothing,
        // though the caller still notifies the listener.
        if(mChooseMode == ChooseMode.MULTI){
            item.setSelected(!item.isSelected());
            // The group flag follows its members: it turns on only once every member is selected
            // and turns off as soon as any member is cleared.
            getGroup(groupPosition).setSelected(isGroupSelectedAll(groupPosition));
            notifyDataSetChanged();
        }else if(mChooseMode == ChooseMode.RADIO){
            // Example: with contact A checked, clicking B clears A, checks B and remembers B.
            // Clicking B again clears it and forgets it, leaving nothing checked.
            if(item.isSelected()){
                item.setSelected(false);
                mCheckedContact = null;
                notifyDataSetChanged();
            }else{
                if(mCheckedContact != null){
                    mCheckedContact.setSelected(false);
                }
                item.setSelected(true);
                mCheckedContact = item;
                notifyDataSetChanged();
            }
        } 
        
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
