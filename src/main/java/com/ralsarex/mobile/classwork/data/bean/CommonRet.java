/*
 * Generic wrapper that pairs a numeric result code and a description with a typed payload obj.
 */
package com.ralsarex.mobile.classwork.data.bean;

public class CommonRet<T> extends BaseData {

	private static final long serialVersionUID = 1L;
	
	public int result;
	public T obj;
	public String desc;
	
}
