package com.ralsarex.mobile.classwork.support.exception;

/**
 * 服务器返回非2xx的状态码
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 4913735184378251761L;

	private int mResponseCode;

	public ServerException(int responseCode) {
		super("response code " + responseCode);
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

}
