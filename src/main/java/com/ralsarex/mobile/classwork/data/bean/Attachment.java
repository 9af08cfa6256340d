/*
 * Plain serializable record of one attachment: its type label, URL and numeric id.
 */
package com.ralsarex.mobile.classwork.data.bean;

public class Attachment extends BaseData {

	private static final long serialVersionUID = -3837464789944518421L;
	
	public String type;
	public String url;
	public long id;
	
}
