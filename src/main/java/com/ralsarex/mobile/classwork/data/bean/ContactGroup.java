/*
 * Contact group row mapped from a CursorHelper, with a selection flag and a member list that the
 * mapping itself leaves unset.
 */
package com.ralsarex.mobile.classwork.data.bean;

import com.ralsarex.mobile.classwork.support.utils.CursorHelper;

import java.util.List;

public class ContactGroup extends BaseData {

	private static final long serialVersionUID = 3443777885121772387L;

	public long group_id;
	public String group_name;
	public int group_members_count;
	/**
	 * Not filled by fromCursorHelper, so it stays null until assigned directly.
	 */
	public List<Contact> group_members;
	private boolean isSelected;
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public static ContactGroup fromCursorHelper(CursorHelper helper) {
		ContactGroup contactGroup = new ContactGroup();
		contactGroup.group_id = helper.getLong("id");
		contactGroup.group_name = helper.getString("name");
		// Comes from the member_count column, so it can differ from the size of group_members.
		contactGroup.group_members_count = helper.getInt("member_count");
		return contactGroup;
	}
}
