/*
 * Represents a stored login: name, password, remember flag, access token and the user, rebuilt
 * from one database row by fromCursor. The user is kept as a blob and deserialized through
 * SerializableUtils, so toString and getUserType depend on that blob having produced a User.
 */
package com.ralsarex.mobile.classwork.data.bean;

import android.database.Cursor;

import com.ralsarex.mobile.classwork.support.utils.CursorHelper;
import com.ralsarex.mobile.classwork.support.utils.SerializableUtils;

public class Account extends BaseData {

	private static final long serialVersionUID = -2245077908630633334L;
	private String accountName;
	private String accountPassword;
	private String token;
	private User user;
	/**
	 * Kept as an int read from the remember column rather than as a boolean.
	 */
	private int remember;
	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * Reads columns by name through CursorHelper from the cursor's current row, so the caller must
	 * position the cursor first.
	 */
	public static Account fromCursor(Cursor cursor) {
		CursorHelper cursorHelper = new CursorHelper(cursor);
		
		Account account = new Account();
		account.accountName = cursorHelper.getString("account_name");
		account.accountPassword = cursorHelper.getString("account_password");
		account.remember = cursorHelper.getInt("remember");
		account.token = cursorHelper.getString("sq_access_token");
		// The sq_user column holds a serialized User, and the cast throws ClassCastException if
		// the bytes decode to another type.
		account.user = (User) SerializableUtils.formBytes(cursorHelper.getBlob("sq_user"));
		
		return account;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("accountName:" + accountName).append("\n");
		sb.append("accountPassword:" + accountPassword).append("\n");
		sb.append("remember:" + remember).append("\n");
		sb.append("shequAccessToken:" + token).append("\n");
		// Calls user.toString() directly, so an Account with a null user throws
		// NullPointerException here.
		sb.append("shequUser:" + user.toString());
		
		return sb.toString();
	}

	
	public String getAccountPassword() {
		return accountPassword;
	}

	public void setAccountPassword(String password) {
		this.accountPassword = password;
	}
	
	public String getAccessToken() {
		return token;
	}

	public void setAccessToken(String accessToken) {
		this.token = accessToken;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public int getRemember() {
		return remember;
	}

	public void setRemember(int remember) {
		this.remember = remember;
	}
	
	/**
	 * Reads the type field of the stored User, so with no user set it throws NullPointerException.
	 */
	public int getUserType() {
		return user.type;
	}
}
