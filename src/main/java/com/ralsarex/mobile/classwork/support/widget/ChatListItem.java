/*
 * One row of the conversation list. After inflation, init finds the child views, and bindView
 * fills them from the cursor's current row. The row's account is the current account, used to look
 * up the buddy's name and contact type. showMessage and getBuddyName are static so other views can
 * reuse them. getBuddyName checks local DataSource records before querying the Ws contact
 * provider.
 */
package com.ralsarex.mobile.classwork.support.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Contact;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.database.DataSource;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.support.utils.FaceUtils;
import com.ralsarex.mobile.classwork.support.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 会话列表的一行：聊天对象(个人或班级)、最后一条消息、时间和未读数
 */
public class ChatListItem extends LinearLayout {

	/**
	 * Shared by every row. It shows month, day and time without the year, in the device's default
	 * time zone.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	private ImageView mAvatarView;
	private TextView mNameView;
	private TextView mContentView;
	private TextView mDateView;
	private TextView mUnreadView;

	public ChatListItem(Context context) {
		super(context);
	}

	public ChatListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run after the children exist and before bindView, which relies on these fields being
	 * set.
	 */
	public void init(Cursor cursor) {
		mAvatarView = (ImageView) findViewById(R.id.avatar_image);
		mNameView = (TextView) findViewById(R.id.name_text);
		mContentView = (TextView) findViewById(R.id.content_text);
		mDateView = (TextView) findViewById(R.id.date_text);
		mUnreadView = (TextView) findViewById(R.id.unread_count);
	}

	public void bindView(Cursor cursor) {
		// Every column below must be in the cursor, or getColumnIndexOrThrow throws.
		long buddyId = cursor.getLong(cursor.getColumnIndexOrThrow("buddy_id"));
		int chatType = cursor.getInt(cursor.getColumnIndexOrThrow("chat_type"));
		int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
		String body = cursor.getString(cursor.getColumnIndexOrThrow("msg_body"));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow("msg_receive_time"));
		int unread = cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
		String accountName = SchoolApp.getInstance().getAccountManager()
				.getAccount().getAccountName();

		mNameView.setText(getBuddyName(accountName, buddyId, chatType));
		// chat_type 1 is a class group with a fixed avatar; every other value is treated as a
		// one-to-one chat.
		if (chatType == 1) {
			mAvatarView.setImageResource(R.drawable.group_avatar);
		} else {
			Contact contact = SchoolApp.getInstance().getDataSource()
					.getContactById(accountName, buddyId);
			// An unknown contact passes type 0, so it starts with the parent avatar until a server
			// avatar loads.
			ImageUtils.displayAvatar(buddyId, mAvatarView,
					contact != null ? contact.type : 0);
		}

		showMessage(mContentView, mDateView, msgType, body, time);
		// A count of zero or less hides the badge with GONE, so it takes no space.
		if (unread > 0) {
			mUnreadView.setText(String.valueOf(unread));
			mUnreadView.setVisibility(View.VISIBLE);
		} else {
			mUnreadView.setVisibility(View.GONE);
		}
	}

	/** 最后一条消息(语音、图片、作业、通知显示为类型)和它的时间 */
	public static void showMessage(TextView contentView, TextView dateView,
			int msgType, String body, long time) {
		// Types 2 to 5 show a fixed label instead of the body. Every other type shows the body
		// through FaceUtils.
		switch (msgType) {
		case 2:
			contentView.setText(R.string.chat_msg_voice);
			break;
		case 3:
			contentView.setText(R.string.chat_msg_picture);
			break;
		case 4:
			contentView.setText(R.string.chat_msg_homework);
			break;
		case 5:
			contentView.setText(R.string.chat_msg_notice);
			break;
		default:
			contentView.setText(FaceUtils.replaceFace(contentView.getContext(), body));
			break;
		}
		// time is read as milliseconds since the epoch.
		dateView.setText(sDateFormat.format(new Date(time)));
	}

	/**
	 * 聊天对象的名字：先查通讯录(个人或班级)，没有时查聊天服务器给的联系人，都没有时为""
	 */
	public static String getBuddyName(String accountName, long buddyId,
			int chatType) {
		SchoolApp app = SchoolApp.getInstance();
		DataSource dataSource = app.getDataSource();
		// For a group chat, buddyId is looked up as the group's id.
		if (chatType == 1) {
			ContactGroup group = dataSource.getContactGroupById(accountName, buddyId);
			if (group != null && group.group_name != null) {
				return group.group_name;
			}
		} else {
			Contact contact = dataSource.getContactById(accountName, buddyId);
			if (contact != null && contact.name != null) {
				return contact.name;
			}
		}
		String name = "";
		// The column and selection switch with chatType, the same way as the local lookup above.
		// buddyId is passed as a string argument.
		Cursor c = app.getContentResolver().query(Ws.ContactTable.CONTENT_URI,
				new String[] { chatType == 1 ? "group_name" : "name" },
				chatType == 1 ? "account_name=? AND group_id=?" : "account_name=? AND id=?",
				new String[] { accountName, String.valueOf(buddyId) }, null);
		// Only the first match is read. The name stays "" when the query finds no row.
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}
}
