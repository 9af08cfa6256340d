/*
 * Homework entry stored in the database as one serialized blob and rebuilt whole by fromCursor,
 * and getAttachmentbyType filters its attachments.
 */
package com.ralsarex.mobile.classwork.data.bean;

import android.database.Cursor;

import com.ralsarex.mobile.classwork.support.utils.SerializableUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeWork extends BaseData {

	public long id;
	public String subject;
	public String createdAt;
	public int commentCount;
	public User sender;
	public List<Attachment> attachments;
	
	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no homework column.
	 */
	public static HomeWork fromCursor(Cursor cursor) {
		return (HomeWork) SerializableUtils.formBytes(cursor.getBlob(
				cursor.getColumnIndexOrThrow("homework")));
	}
	
	/**
	 * Returns null, not an empty list, when attachments is null. Matching ignores case, and an
	 * attachment with a null type throws NullPointerException.
	 */
	public List<Attachment> getAttachmentbyType(String type) {
		if (attachments != null) {
			List<Attachment> list = new ArrayList<Attachment>();
			for (Attachment att : attachments) {
				if (att.type.equalsIgnoreCase(type)) {
					list.add(att);
				}
			}
			return list;
		} else {
			return null;
		}
	}
}
