package com.ralsarex.mobile.classwork.ui.main;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.ui.adapter.LeftMenuAdapter;
import com.ralsarex.mobile.classwork.ui.base.BaseFragmentActivity;
import com.ralsarex.mobile.classwork.ui.homework.HomeWorkListFragment;
import com.ralsarex.mobile.classwork.ui.im.ChatsActivity;
import com.ralsarex.mobile.classwork.ui.im.ChatsFragment;
import com.ralsarex.mobile.classwork.ui.noticecenter.NoticeCenterFragment;
import com.ralsarex.mobile.classwork.ui.set.AboutActivity;
import com.ralsarex.mobile.classwork.ui.set.CacheSetActivity;
import com.ralsarex.mobile.classwork.ui.set.NoticeActivity;
import com.ralsarex.mobile.classwork.ui.set.PassWordActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：左侧滑出菜单，右侧为当前菜单项的内容，启动时显示消息列表
 */
public class MainActivity extends BaseFragmentActivity {
	/**
	 * 菜单图标，与R.array.left_menu的各项一一对应
	 */
	private static final int[] MENU_ICONS = { R.drawable.menu_icon_message,
			R.drawable.menu_icon_homework, R.drawable.menu_icon_contact,
			R.drawable.menu_icon_notice, R.drawable.menu_icon_remind,
			R.drawable.menu_icon_password, R.drawable.menu_icon_cache,
			R.drawable.menu_icon_about, R.drawable.menu_icon_logout };

	private DrawerLayout mDrawerLayout;
	private ListView mMenuList;
	private LeftMenuAdapter mMenuAdapter;

	// 会话表变化时更新消息的未读数
	private ContentObserver mThreadObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateUnreadNum();
		}
	};

	/**
	 * 通知栏点击打开主界面，显示消息列表
	 */
	public static Intent getNotifyIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mMenuList = (ListView) findViewById(R.id.left_menu);

		String[] names = getResources().getStringArray(R.array.left_menu);
		List<LeftMenuAdapter.MenuItem> items = new ArrayList<LeftMenuAdapter.MenuItem>();
		for (int i = 0; i < names.length; i++) {
			LeftMenuAdapter.MenuItem item = new LeftMenuAdapter.MenuItem();
			item.name = names[i];
			item.imageResid = MENU_ICONS[i];
			item.desc = "";
			items.add(item);
		}
		mMenuAdapter = new LeftMenuAdapter(this, items);
		mMenuList.setAdapter(mMenuAdapter);
		mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMenuItem(position);
			}
		});

		getContentResolver().registerContentObserver(Ws.ThreadTable.CONTENT_URI, true,
				mThreadObserver);
		updateUnreadNum();

		if (savedInstanceState == null) {
			showMenuItem(0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 从通知栏打开时显示消息列表
		showMenuItem(0);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mThreadObserver);
		super.onDestroy();
	}

	/**
	 * 打开或关闭左侧菜单
	 */
	public void toggle() {
		if (mDrawerLayout.isDrawerOpen(mMenuList)) {
			mDrawerLayout.closeDrawer(mMenuList);
		} else {
			mDrawerLayout.openDrawer(mMenuList);
		}
	}

	/**
	 * 关闭左侧菜单，显示内容
	 */
	public void showContent() {
		mDrawerLayout.closeDrawer(mMenuList);
	}

	/**
	 * 显示作业列表
	 */
	public void showWorkList() {
		showMenuItem(1);
	}

	private void showMenuItem(int position) {
		switch (position) {
		case 0:
			showFragment(position, ChatsActivity.newInstance());
			break;
		case 1:
			showFragment(position, HomeWorkListFragment.newInstance());
			break;
		case 2:
			showFragment(position, ChatsFragment.newInstance(null));
			break;
		case 3:
			showFragment(position, new NoticeCenterFragment());
			break;
		case 4:
			startActivity(new Intent(this, NoticeActivity.class));
			break;
		case 5:
			startActivity(new Intent(this, PassWordActivity.class));
			break;
		case 6:
			startActivity(new Intent(this, CacheSetActivity.class));
			break;
		case 7:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case 8:
			// 退出登录
			mApp.logout(this);
			break;
		}
	}

	private void showFragment(int position, Fragment fragment) {
		mMenuAdapter.setCurrentPos(position);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragment).commit();
		showContent();
	}

	/**
	 * 消息的未读数为当前账号所有会话的unread_count之和
	 */
	private void updateUnreadNum() {
		Cursor cursor = getContentResolver().query(Ws.ThreadTable.CONTENT_URI,
				new String[] { "unread_count" }, "account_name=?",
				new String[] { getAccountName() }, null);
		int num = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				num += cursor.getInt(0);
			}
			cursor.close();
		}
		mMenuAdapter.setNum(0, num);
	}
}
