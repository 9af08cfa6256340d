/*
 * Serializable wrapper that carries an Exception as an error result. The exception may be null,
 * since RemoteErrorData passes null from its int constructor.
 */
package com.ralsarex.mobile.classwork.data.bean;

public class ErrorData extends BaseData {

	private static final long serialVersionUID = 3926401401041911327L;

	private Exception mException;
	
	public ErrorData(Exception e) {
		mException = e;
	}
	
	public Exception getException() {
		return mException;
	}
	
}
