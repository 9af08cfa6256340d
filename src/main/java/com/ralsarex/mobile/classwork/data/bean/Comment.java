/*
 * Plain record of one comment: its id, text, timestamp string and the User who wrote it.
 */
package com.ralsarex.mobile.classwork.data.bean;

public class Comment extends BaseData {

	public long id;
	public String content;
	public String commentedAt;
	public User commenter;
	
}
