package com.ralsarex.mobile.classwork.support.exception;

/**
 * 用户认证已过期(expired_token)
 */
public class TokenExpiresException extends Exception {

	private static final long serialVersionUID = 7538420917460316532L;

}
