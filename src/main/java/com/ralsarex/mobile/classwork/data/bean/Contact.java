/*
 * Contact row mapped from a CursorHelper, plus a selection flag that lives only in memory and is
 * never read from the row.
 */
package com.ralsarex.mobile.classwork.data.bean;

import com.ralsarex.mobile.classwork.support.utils.CursorHelper;

public class Contact extends BaseData {

	private static final long serialVersionUID = 633442120193207902L;

	public long id;
	public String name;
	public int type;
	private boolean isSelected;

	/**
	 * Reads only the id, name and type columns, and isSelected starts as false.
	 */
	public static Contact fromCursorHelper(CursorHelper helper) {
		Contact contact = new Contact();
		contact.id = helper.getLong("id");
		contact.name = helper.getString("name");
		contact.type = helper.getInt("type");

		return contact;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
