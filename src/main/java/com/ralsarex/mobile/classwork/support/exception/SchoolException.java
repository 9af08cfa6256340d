/*
 * Checked exception carrying a description; the no-argument constructor keeps a fixed default
 * description while the message stays null.
 */
package com.ralsarex.mobile.classwork.support.exception;

public class SchoolException extends Exception {

	private static final long serialVersionUID = -2868391357582745508L;
	
	private String mDesc="服务器异常";//default
	
	public SchoolException(){
		
	}
	
	public SchoolException(String desc){
		super(desc);
		mDesc = desc;
	}
	
	public String getDesc()
	{
		return mDesc;
	}

}
