/*
 * Chat screen for one buddy or one class, keyed by the buddy id and chat type from the intent.
 * Messages live in the Ws message table. The list is a cursor over this conversation's rows, and a
 * content observer re-queries and scrolls to the end on any change. Text is inserted locally and
 * sent as JSON through the chat service. Pictures and voice go to the service as files with a row
 * id: 0 for a new message, or the failed row's _id for a resend. Voice playback may first download
 * an inbound file and continues through mHandler.
 */
package com.ralsarex.mobile.classwork.ui.im;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.im.bean.SendAction;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.support.tools.speex.recorder.SpeexPlayer;
import com.ralsarex.mobile.classwork.support.tools.speex.recorder.SpeexRecorder;
import com.ralsarex.mobile.classwork.support.utils.FileUtil;
import com.ralsarex.mobile.classwork.support.utils.FaceUtils;
import com.ralsarex.mobile.classwork.support.utils.FileHelper;
import com.ralsarex.mobile.classwork.support.utils.ImageUtils;
import com.ralsarex.mobile.classwork.support.utils.UIUtilities;
import com.ralsarex.mobile.classwork.support.widget.ChatListItem;
import com.ralsarex.mobile.classwork.ui.base.SchoolActivity;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 与一个人或一个班级聊天：文本、图片和按住录音的语音
 */
public class NewChatActivity extends SchoolActivity {

	/**
	 * Extras keys shared by the getIntent builders and onCreate.
	 */
	private static final String EXTRAS_BUDDY_ID = "buddy_id";
	private static final String EXTRAS_NAME = "name";
	private static final String EXTRAS_CHAT_TYPE = "chat_type";

	private static final int REQUEST_PICTURE = 2;

	/**
	 * Columns bound by MessageAdapter and read in onItemClick. _id is required by CursorAdapter
	 * and becomes the row id used for resends.
	 */
	private static final String[] MESSAGE_PROJECTION = { "_id", "body", "type",
			"is_inbound", "outbound_status", "sent_time" };

	/** 聊天对象：个人id或班级id */
	private long mBuddyId;
	/** 0 单聊 1 群聊 */
	private int mChatType;

	private ListView mListView;
	private EditText mEditText;
	private Button mVoiceButton;
	private MessageAdapter mAdapter;

	private SpeexRecorder mRecorder;
	private SpeexPlayer mPlayer;
	/**
	 * Reports download results to mHandler, which either plays the file or shows an error.
	 */
	private FileHelper mFileHelper;
	/** 正在下载的语音文件，下载完后播放 */
	private String mVoicePath;

	/** 与一个人聊天 */
	public static Intent getIntent(Context context, long buddyId) {
		// Single chat passes chat type 0 and an empty name, so onCreate always looks the title up
		// by id.
		return getIntent(context, buddyId, "", 0);
	}

	/** 与一个班级聊天 */
	public static Intent getIntent(Context context, long groupId, String name) {
		return getIntent(context, groupId, name, 1);
	}

	/**
	 * @param name 为""时按id查名字
	 * @param chattype 0 单聊 1 群聊
	 */
	public static Intent getIntent(Context context, long buddyId, String name,
			int chattype) {
		Intent intent = new Intent(context, NewChatActivity.class);
		intent.putExtra(EXTRAS_BUDDY_ID, buddyId);
		intent.putExtra(EXTRAS_NAME, name);
		intent.putExtra(EXTRAS_CHAT_TYPE, chattype);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_chat);
		// Missing extras fall back to id 0 and single chat.
		mBuddyId = getIntent().getLongExtra(EXTRAS_BUDDY_ID, 0);
		mChatType = getIntent().getIntExtra(EXTRAS_CHAT_TYPE, 0);
		String name = getIntent().getStringExtra(EXTRAS_NAME);
		if (TextUtils.isEmpty(name)) {
			name = ChatListItem.getBuddyName(getAccountName(), mBuddyId, mChatType);
		}
		setTitle(name);

		// Must exist before any playVoice call, because downloads report back through mHandler.
		mFileHelper = new FileHelper(mHandler);
		mListView = (ListView) findViewById(R.id.chat_list);
		mAdapter = new MessageAdapter(this, queryMessages());
		mListView.setAdapter(mAdapter);
		// Starts at the newest message, since rows are sorted by _id with the oldest first.
		mListView.setSelection(mAdapter.getCount() - 1);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// Observes the whole message table including descendants, so any message change, not only
		// one in this conversation, triggers a re-query.
		getContentResolver().registerContentObserver(
				Ws.MessageTable.CONTENT_URI, true, mMessageObserver);

		mEditText = (EditText) findViewById(R.id.chat_edit);
		findViewById(R.id.chat_send).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendText();
					}
				});
		findViewById(R.id.chat_picture).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
								REQUEST_PICTURE);
					}
				});
		mVoiceButton = (Button) findViewById(R.id.chat_voice);
		mVoiceButton.setOnTouchListener(mOnVoiceTouch);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Setting the buddy on resume and replacing it on pause keeps this chat marked active only
		// while it is in front.
		setActiveBuddy(mBuddyId, mChatType);
		// 打开会话即已读
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		// Clears unread counts for this account, buddy and chat type on every resume, including a
		// return from the picture picker or the big image view.
		getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv,
				"account_name=? AND buddy_id=? AND chat_type=? AND msg_type IN (1,2,3)",
				new String[] { getAccountName(), String.valueOf(mBuddyId),
						String.valueOf(mChatType) });
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Replaces the active buddy with -1, -1 while the screen is in the background.
		setActiveBuddy(-1, -1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters before the cursor is dropped, so no later onChange swaps in a new cursor.
		// changeCursor(null) closes the adapter's current cursor, and ending the player stops any
		// voice still playing.
		getContentResolver().unregisterContentObserver(mMessageObserver);
		mAdapter.changeCursor(null);
		if (mPlayer != null) {
			mPlayer.endPlay();
		}
	}

	/** 告诉聊天服务当前聊天对象，此时来的消息不再通知 */
	private void setActiveBuddy(final long buddyId, final int chattype) {
		// Runs once the chat service is bound. A RemoteException is only logged.
		mApp.callWhenServiceConnected(new Runnable() {
			@Override
			public void run() {
				try {
					mApp.getChatService().setActiveBuddyId(buddyId, chattype);
				} catch (RemoteException e) {
					Le(e);
				}
			}
		});
	}

	/** 本账号与该对象的聊天消息，旧的在前 */
	private Cursor queryMessages() {
		return getContentResolver().query(Ws.MessageTable.CONTENT_URI,
				MESSAGE_PROJECTION,
				"account_name=? AND buddy_id=? AND chat_type=? AND type IN (1,2,3)",
				new String[] { getAccountName(), String.valueOf(mBuddyId),
						String.valueOf(mChatType) }, "_id");
	}

	/**
	 * The Handler is created with the activity on the main thread, so onChange runs there and may
	 * touch the adapter and the list.
	 */
	private ContentObserver mMessageObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mAdapter.changeCursor(queryMessages());
			mListView.setSelection(mAdapter.getCount() - 1);
		}
	};

	private void sendText() {
		String text = mEditText.getText().toString();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// The row is inserted before sending so the message appears at once through the observer.
		ContentValues cv = new ContentValues();
		cv.put("account_name", getAccountName());
		cv.put("buddy_id", mBuddyId);
		cv.put("sender_id", getAccount().getUser().id);
		cv.put("body", text);
		cv.put("type", 1);
		cv.put("is_inbound", 0);
		cv.put("outbound_status", 1);
		cv.put("sent_time", System.currentTimeMillis());
		cv.put("chat_type", mChatType);
		getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);

		// Chat type 0 selects the single-chat JSON, and any other value selects the group one.
		final String json = mChatType == 0 ? SendAction.sendText(mBuddyId, text)
				: SendAction.sendTextToGroup(mBuddyId, text);
		mApp.callWhenServiceConnected(new Runnable() {
			@Override
			public void run() {
				try {
					mApp.getChatService().send(json);
				} catch (RemoteException e) {
					Le(e);
				}
			}
		});
		// The input clears right after the send is queued, without waiting for the service.
		mEditText.setText("");
	}

	/** id 不为0时重发该条消息 */
	private void sendPicture(final String path, final long id) {
		mApp.callWhenServiceConnected(new Runnable() {
			@Override
			public void run() {
				try {
					mApp.getChatService().sendPicFile(mBuddyId, path, mChatType, id);
				} catch (RemoteException e) {
					Le(e);
				}
			}
		});
	}

	private void sendVoice(final String path, final int seconds, final long id) {
		mApp.callWhenServiceConnected(new Runnable() {
			@Override
			public void run() {
				try {
					mApp.getChatService().sendVoiceFile(mBuddyId, path, mChatType,
							seconds, id);
				} catch (RemoteException e) {
					Le(e);
				}
			}
		});
	}

	/**
	 * 按住录音，松开发送
	 */
	private View.OnTouchListener mOnVoiceTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new recorder is made per press. It is nulled after sending, so an UP without a
				// prior DOWN is ignored.
				mRecorder = new SpeexRecorder();
				mRecorder.start();
				mVoiceButton.setText(R.string.chat_release_to_send);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mRecorder != null) {
					mRecorder.stop();
					mVoiceButton.setText(R.string.chat_hold_to_talk);
					// A fresh recording is sent with id 0.
					sendVoice(mRecorder.getFilePath(), mRecorder.getSeconds(), 0);
					mRecorder = null;
				}
				break;
			}
			return true;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			sendPicture(FileUtil.getPicturePath(this, data.getData()), 0);
		}
	}

	/**
	 * 点发送失败的图片或语音：重发；点图片：看大图；点语音：播放
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter item is the cursor moved to this position, and id is that row's _id.
			Cursor c = (Cursor) mAdapter.getItem(position);
			int type = c.getInt(c.getColumnIndexOrThrow("type"));
			boolean inbound = c.getInt(c.getColumnIndexOrThrow("is_inbound")) == 1;
			int status = c.getInt(c.getColumnIndexOrThrow("outbound_status"));
			String body = c.getString(c.getColumnIndexOrThrow("body"));
			// Outbound rows with status -1 are failed sends. They are resent under their own row
			// id instead of being opened.
			if (!inbound && status == -1) {
				if (type == 3) {
					// A picture body is a URI string, and its path is the local file to resend.
					sendPicture(Uri.parse(body).getPath(), id);
				} else if (type == 2) {
					// 语音的body为 "秒数,文件路径"
					String[] parts = body.split(",", 2);
					// The path half is resent along with the parsed seconds.
					sendVoice(parts[1], Integer.parseInt(parts[0]), id);
				}
			} else if (type == 3) {
				startActivity(BigImageActivity.getViewIntent(NewChatActivity.this,
						Uri.parse(body)));
			} else if (type == 2) {
				playVoice(body, inbound);
			}
		}
	};

	/**
	 * 语音的body为 "秒数,地址"：发出的是本地文件；收到的是url，先到语音目录找，没有时下载后播放
	 */
	private void playVoice(String body, boolean inbound) {
		// The limit of 2 keeps commas inside the path: "7,a,b.spx" gives "7" and "a,b.spx". A body
		// with no comma is used whole.
		String[] parts = body.split(",", 2);
		String src = parts.length == 2 ? parts[1] : parts[0];
		if (!inbound) {
			play(src);
			return;
		}
		// The inbound source is URL-decoded. Its last path segment names the cached file in the
		// voice workspace, and the same name is passed to the download.
		final String fileURL = URLDecoder.decode(src);
		final String name = fileURL.substring(fileURL.lastIndexOf("/") + 1);
		final File file = new File(mApp.getWorkspaceVoide(), name);
		if (file.exists()) {
			play(file.getAbsolutePath());
			return;
		}
		// Remembered for mHandler, which plays it when the download succeeds. A later request
		// overwrites it.
		mVoicePath = file.getAbsolutePath();
		// The download runs off the main thread, and its result comes back through mHandler.
		new Thread() {
			public void run() {
				mFileHelper.down_file(fileURL, mApp.getWorkspaceVoide()
						.getAbsolutePath(), name);
			}
		}.start();
	}

	private void play(String path) {
		// Only one player exists at a time: any earlier playback is ended before the new one
		// starts.
		if (mPlayer != null) {
			mPlayer.endPlay();
		}
		mPlayer = new SpeexPlayer(path);
		mPlayer.startPlay();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The success branch plays the remembered path, and case 4 shows a download failure
			// toast.
			case 3:
				play(mVoicePath);
				break;
			case 4:
				UIUtilities.showToast(NewChatActivity.this,
						R.string.chat_download_failed);
				break;
			}
		}
	};

	/**
	 * 消息列表：收到的靠左，发出的靠右
	 */
	private class MessageAdapter extends CursorAdapter {
		/**
		 * Formats sent_time as month-day hour:minute in the device's default locale and time zone.
		 */
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

		MessageAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.chat_message_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
			boolean inbound = cursor.getInt(cursor
					.getColumnIndexOrThrow("is_inbound")) == 1;
			int status = cursor.getInt(cursor
					.getColumnIndexOrThrow("outbound_status"));
			String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
			long time = cursor.getLong(cursor.getColumnIndexOrThrow("sent_time"));

			((TextView) view.findViewById(R.id.msg_time)).setText(mDateFormat
					.format(new Date(time)));
			((LinearLayout) view.findViewById(R.id.msg_content))
					.setGravity((inbound ? Gravity.LEFT : Gravity.RIGHT)
							| Gravity.CENTER_VERTICAL);
			// Inbound rows align left and outbound rows align right.
			TextView textView = (TextView) view.findViewById(R.id.msg_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.msg_image);
			ImageView voiceView = (ImageView) view.findViewById(R.id.msg_voice);
			TextView statusView = (TextView) view.findViewById(R.id.msg_status);

			// Views are recycled, so every bind resets visibility before the type decides what to
			// show.
			textView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			voiceView.setVisibility(View.GONE);
			if (type == 3) {
				textView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				Uri uri = Uri.parse(body);
				// file URIs are decoded from disk, and anything else is loaded through ImageUtils
				// as a web image.
				if ("file".equals(uri.getScheme())) {
					imageView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
				} else {
					ImageUtils.displayWebImage(body, imageView);
				}
			} else if (type == 2) {
				voiceView.setVisibility(View.VISIBLE);
				String[] parts = body.split(",", 2);
				// A voice body without a seconds prefix hides the duration text.
				if (parts.length == 2) {
					textView.setText(getString(R.string.chat_voice_seconds,
							Integer.parseInt(parts[0])));
				} else {
					textView.setVisibility(View.GONE);
				}
			} else {
				// Other types show the body as text, with face codes replaced by FaceUtils.
				textView.setText(FaceUtils.replaceFace(context, body));
			}

			// The status label appears only on outbound rows: 0 shows sending, -1 shows failed,
			// and any other value hides it.
			if (!inbound && status == 0) {
				statusView.setText(R.string.chat_sending);
				statusView.setVisibility(View.VISIBLE);
			} else if (!inbound && status == -1) {
				statusView.setText(R.string.chat_send_failed);
				statusView.setVisibility(View.VISIBLE);
			} else {
				statusView.setVisibility(View.GONE);
			}
		}
	}
}
