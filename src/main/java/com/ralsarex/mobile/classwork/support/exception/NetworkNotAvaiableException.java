package com.ralsarex.mobile.classwork.support.exception;

/**
 * 网络不可用或连接失败
 */
public class NetworkNotAvaiableException extends Exception {

	private static final long serialVersionUID = -6120378418522386043L;

}
