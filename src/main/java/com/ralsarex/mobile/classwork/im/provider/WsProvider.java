package com.ralsarex.mobile.classwork.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天数据库：联系人、消息、会话。插入或更新消息时维护会话表。
 */
public class WsProvider extends ContentProvider {

	private static final String DB_NAME = "ws.db";
	private static final int DB_VERSION = 1;

	private static final String CONTACT = Ws.ContactTable.TABLE_NAME;
	private static final String MESSAGE = Ws.MessageTable.TABLE_NAME;
	private static final String THREAD = Ws.ThreadTable.TABLE_NAME;

	// 偶数为整表，奇数为单条(uri末尾带_id)
	private static final int MATCH_CONTACT = 0;
	private static final int MATCH_CONTACT_ID = 1;
	private static final int MATCH_MESSAGE = 2;
	private static final int MATCH_MESSAGE_ID = 3;
	private static final int MATCH_THREAD = 4;
	private static final int MATCH_THREAD_ID = 5;

	private static final String[] TABLES = { CONTACT, CONTACT, MESSAGE, MESSAGE,
			THREAD, THREAD };
	private static final Uri[] URIS = { Ws.ContactTable.CONTENT_URI,
			Ws.ContactTable.CONTENT_URI, Ws.MessageTable.CONTENT_URI,
			Ws.MessageTable.CONTENT_URI, Ws.ThreadTable.CONTENT_URI,
			Ws.ThreadTable.CONTENT_URI };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(Ws.AUTHORITY, CONTACT, MATCH_CONTACT);
		sMatcher.addURI(Ws.AUTHORITY, CONTACT + "/#", MATCH_CONTACT_ID);
		sMatcher.addURI(Ws.AUTHORITY, MESSAGE, MATCH_MESSAGE);
		sMatcher.addURI(Ws.AUTHORITY, MESSAGE + "/#", MATCH_MESSAGE_ID);
		sMatcher.addURI(Ws.AUTHORITY, THREAD, MATCH_THREAD);
		sMatcher.addURI(Ws.AUTHORITY, THREAD + "/#", MATCH_THREAD_ID);
	}

	private DbHelper mHelper;

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + CONTACT
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT,"
					+ " type INTEGER, status TEXT, group_id INTEGER, group_name TEXT,"
					+ " avatar_url TEXT, account_name TEXT, contact_type INTEGER)");
			db.execSQL("CREATE TABLE " + MESSAGE
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " buddy_id INTEGER, sender_id INTEGER, body TEXT, type INTEGER,"
					+ " is_inbound INTEGER DEFAULT 0, outbound_status INTEGER DEFAULT 0,"
					+ " sent_time INTEGER, received_time INTEGER, chat_type INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE " + THREAD
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, buddy_id INTEGER,"
					+ " chat_type INTEGER, user_id INTEGER, msg_id INTEGER, msg_body TEXT,"
					+ " msg_type INTEGER, msg_is_inbound INTEGER, msg_outbound_status INTEGER,"
					+ " msg_sent_time INTEGER, msg_receive_time INTEGER,"
					+ " unread_count INTEGER DEFAULT 0, account_name TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DbHelper(getContext());
		return true;
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return match;
	}

	/** 单条uri时加上 _id=? */
	private static String where(int match, String selection) {
		if (match % 2 == 0) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
		if (match % 2 == 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		Cursor c = mHelper.getReadableDatabase().query(TABLES[match], projection,
				where(match, selection), whereArgs(uri, match, selectionArgs), null,
				null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), URIS[match]);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			id = db.insert(TABLES[match], null, values);
			if (id != -1 && MESSAGE.equals(TABLES[match])) {
				syncThread(db, id, true);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (id == -1) {
			return null;
		}
		notifyChange(URIS[match]);
		if (MESSAGE.equals(TABLES[match])) {
			notifyChange(Ws.ThreadTable.CONTENT_URI);
		}
		return ContentUris.withAppendedId(URIS[match], id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = match(uri);
		String where = where(match, selection);
		String[] args = whereArgs(uri, match, selectionArgs);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			List<Long> msgIds = new ArrayList<Long>();
			if (MESSAGE.equals(TABLES[match])) {
				Cursor c = db.query(MESSAGE, new String[] { "_id" }, where, args,
						null, null, null);
				while (c.moveToNext()) {
					msgIds.add(c.getLong(0));
				}
				c.close();
			}
			count = db.update(TABLES[match], values, where, args);
			// 会话的最后一条消息跟着更新(如发送状态)
			for (long msgId : msgIds) {
				syncThread(db, msgId, false);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(URIS[match]);
		if (MESSAGE.equals(TABLES[match])) {
			notifyChange(Ws.ThreadTable.CONTENT_URI);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().delete(TABLES[match],
				where(match, selection), whereArgs(uri, match, selectionArgs));
		notifyChange(URIS[match]);
		return count;
	}

	/**
	 * 按消息维护会话。每个账号、聊天对象、聊天类型和种类一条会话：文本、语音、图片(1,2,3)共用一条，
	 * 作业(4)、通知(5)各自一条。新消息成为会话的最后一条，收到的消息使未读数加一；
	 * 消息更新时只刷新以它为最后一条的会话。
	 */
	private void syncThread(SQLiteDatabase db, long msgId, boolean isNew) {
		String id = String.valueOf(msgId);
		Cursor m = db.query(MESSAGE, null, "_id=?", new String[] { id }, null,
				null, null);
		try {
			if (!m.moveToFirst()) {
				return;
			}
			ContentValues tv = new ContentValues();
			tv.put("msg_body", m.getString(m.getColumnIndexOrThrow("body")));
			tv.put("msg_outbound_status",
					m.getInt(m.getColumnIndexOrThrow("outbound_status")));
			if (!isNew) {
				db.update(THREAD, tv, "msg_id=?", new String[] { id });
				return;
			}
			String accountName = m.getString(m.getColumnIndexOrThrow("account_name"));
			long buddyId = m.getLong(m.getColumnIndexOrThrow("buddy_id"));
			int chatType = m.getInt(m.getColumnIndexOrThrow("chat_type"));
			int type = m.getInt(m.getColumnIndexOrThrow("type"));
			boolean inbound = m.getInt(m.getColumnIndexOrThrow("is_inbound")) == 1;
			long sentTime = m.getLong(m.getColumnIndexOrThrow("sent_time"));
			int received = m.getColumnIndexOrThrow("received_time");
			tv.put("account_name", accountName);
			tv.put("buddy_id", buddyId);
			tv.put("chat_type", chatType);
			tv.put("user_id", m.getLong(m.getColumnIndexOrThrow("sender_id")));
			tv.put("msg_id", msgId);
			tv.put("msg_type", type);
			tv.put("msg_is_inbound", inbound ? 1 : 0);
			tv.put("msg_sent_time", sentTime);
			// 发出的消息没有接收时间，用发送时间排序
			tv.put("msg_receive_time", m.isNull(received) ? sentTime : m.getLong(received));

			String selection;
			String[] args;
			if (type == 4 || type == 5) {
				selection = "account_name=? AND buddy_id=? AND chat_type=? AND msg_type=?";
				args = new String[] { accountName, String.valueOf(buddyId),
						String.valueOf(chatType), String.valueOf(type) };
			} else {
				selection = "account_name=? AND buddy_id=? AND chat_type=? AND msg_type IN (1,2,3)";
				args = new String[] { accountName, String.valueOf(buddyId),
						String.valueOf(chatType) };
			}
			Cursor t = db.query(THREAD, new String[] { "_id", "unread_count" },
					selection, args, null, null, null);
			try {
				if (t.moveToFirst()) {
					tv.put("unread_count", t.getInt(1) + (inbound ? 1 : 0));
					db.update(THREAD, tv, "_id=?",
							new String[] { String.valueOf(t.getLong(0)) });
				} else {
					tv.put("unread_count", inbound ? 1 : 0);
					db.insert(THREAD, null, tv);
				}
			} finally {
				t.close();
			}
		} finally {
			m.close();
		}
	}
}
