package com.ralsarex.mobile.classwork.im.provider;

import android.net.Uri;

/**
 * 聊天数据：联系人、消息、会话
 */
public class Ws {

	public static final String AUTHORITY = "com.ralsarex.mobile.classwork.ws";

	/**
	 * 聊天联系人：id, name, type, status, group_id, group_name, avatar_url, account_name,
	 * contact_type(1 个人 2 班级)
	 */
	public static final class ContactTable {
		public static final String TABLE_NAME = "contact";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + TABLE_NAME);
	}

	/**
	 * 消息：_id, account_name, buddy_id, sender_id, body, type(1 文本 2 语音 3 图片 4 作业 5 通知),
	 * is_inbound, outbound_status(0 发送中 1 成功 -1 失败), sent_time, received_time,
	 * chat_type(0 单聊 1 群聊)
	 */
	public static final class MessageTable {
		public static final String TABLE_NAME = "message";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + TABLE_NAME);
	}

	/**
	 * 会话：每个账号、聊天对象、聊天类型和消息种类(文本语音图片、作业、通知)一条，由WsProvider随消息维护
	 */
	public static final class ThreadTable {
		public static final String TABLE_NAME = "thread";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/" + TABLE_NAME);
	}
}
