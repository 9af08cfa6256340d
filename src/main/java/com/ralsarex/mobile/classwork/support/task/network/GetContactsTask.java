/*
 * Fetches the class member list with an authenticated GET to clazz/members and parses the JSON
 * array into ContactGroup objects. It stores them in the local database under the logged-in
 * account's name, then returns them wrapped in a CommonRet.
 */
package com.ralsarex.mobile.classwork.support.task.network;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.database.DataSource;

import java.util.Collection;
import java.util.List;

/**
 * 描述：获取成员 
 */
public class GetContactsTask extends BaseSheQuApiRequestTask<CommonRet<List<ContactGroup>>> {

	public GetContactsTask() {
		this(new Bundle());
	}

	public GetContactsTask(Bundle params) {
		super(params, RequestMethod.GET);
	}

	@Override
	protected String getRequestPath() {
		return "clazz/members";
	}

	@Override
	protected CommonRet<List<ContactGroup>> onHandleResponse(String response) throws Exception {
		List<ContactGroup> contacts = gson.fromJson(response, new TypeToken<Collection<ContactGroup>>() {
		}.getType());
		CommonRet<List<ContactGroup>> ret = new CommonRet<List<ContactGroup>>();
		ret.obj = contacts;
		
		SchoolApp mApp = SchoolApp.getInstance();
		
		
		Account account =mApp.getAccountManager().getAccount();
		DataSource dataSource = mApp.getDataSource();
		// The write happens while the reply is parsed, so the database holds the new list before
		// the caller receives it; if insertContact throws, the exception leaves onHandleResponse.
		dataSource.insertContact(account.getAccountName(), contacts);// 插入数据库
		
		return ret;
	}

}
