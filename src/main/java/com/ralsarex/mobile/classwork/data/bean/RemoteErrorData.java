/*
 * ErrorData variant that carries either an exception or an integer error type such as
 * ERROR_NETWORK.
 */
package com.ralsarex.mobile.classwork.data.bean;

public class RemoteErrorData extends ErrorData {

	public static final int ERROR_NETWORK = 1;
	private static final long serialVersionUID = 8210549516392211676L;

	/**
	 * Stays 0 when built from an exception, and only the int constructor or the setter changes it.
	 */
	private int mErrorType = 0;
	
	public RemoteErrorData(Exception e) {
		super(e);
	}
	
	public RemoteErrorData(int errType) {
		super(null);
		mErrorType = errType;
	}
	
	public int getErrorType() {
		return mErrorType;
	}
	
	public void setErrorType(int errorType) {
		this.mErrorType = errorType;
	}
}
