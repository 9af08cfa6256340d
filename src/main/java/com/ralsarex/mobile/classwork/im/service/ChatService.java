/*
 * Keeps an authenticated WebSocket chat link alive in a background Android service, exposes it to
 * screens through the IChatService binder, and records incoming and outgoing chat traffic through
 * the Ws content provider. The binder's login() sets loginFlag and calls doLogin(), which runs an
 * HTTP login, stores the new token, then opens a socket through newChatSession(). When the socket
 * opens, the service sends a LoginAction, and it only becomes ready once the server answers
 * "auth-success". Socket callbacks are posted to one Handler, so parsing, database writes and
 * notifications all run on the thread that built the service. A scheduled worker and a
 * connectivity receiver both rebuild the socket when it is down, stale or the network changes, and
 * logout() tears everything down and stops the service.
 */
package com.ralsarex.mobile.classwork.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.Attachment;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.im.IChatService;
import com.ralsarex.mobile.classwork.im.IUploadFileListener;
import com.ralsarex.mobile.classwork.im.MyWebSocketClient;
import com.ralsarex.mobile.classwork.im.bean.AuthError;
import com.ralsarex.mobile.classwork.im.bean.Contact;
import com.ralsarex.mobile.classwork.im.bean.FriendList;
import com.ralsarex.mobile.classwork.im.bean.LoginAction;
import com.ralsarex.mobile.classwork.im.bean.MessageIn;
import com.ralsarex.mobile.classwork.im.bean.MessageOut;
import com.ralsarex.mobile.classwork.im.bean.NewMessage;
import com.ralsarex.mobile.classwork.im.bean.SendAction;
import com.ralsarex.mobile.classwork.im.bean.Status;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.support.account.AccountManager;
import com.ralsarex.mobile.classwork.support.task.network.LoginTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;
import com.ralsarex.mobile.classwork.support.task.network.UploadAttachmentTask;
import com.ralsarex.mobile.classwork.support.utils.FileHelper;
import com.ralsarex.mobile.classwork.support.utils.L;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

public class ChatService extends Service {
	/**
	 * These are the what codes that mWebSocketListener posts to handler. MSG_ONMESSAGE carries the
	 * raw frame text in obj, and MSG_CLOSE carries the close code in arg1.
	 */
	private static final int MSG_ONMESSAGE = 2;

	private static final int MSG_OPEN = 1;
	private static final int MSG_CLOSE = 3;
	private static final int MSG_ERROR = 4;
	/**
	 * This is true only from an "auth-success" frame until the next close, error, doLogin or
	 * newChatSession. Because it is static, it is shared by every instance in the process, and the
	 * binder's ready() returns it.
	 */
	private static boolean ready = false;
	/**
	 * The service sends this frame only as a reply to a server frame of type "hb".
	 */
	private static final String HB = "{\"action\":\"hb\"}";
	/**
	 * notic_id and notic_type hold the conversation of the last notification shown.
	 * setActiveBuddyId compares them with the opened chat to clear notifications, and homework and
	 * notice messages set both to -99.
	 */
	private long notic_id;
	private int notic_type;
	private boolean reOpen = false;
	/**
	 * The worker reconnects a dead or stale socket only while this is true, so it does nothing
	 * before login() and after logout().
	 */
	private boolean loginFlag = false;
	// 上次接收消息时间
	private long lastReveMsgTime = 0;

	/**
	 * This holds the time of the last frame received, refreshed by every frame. The worker treats
	 * the link as stale once it is older than MAX_DELAY_TIME.
	 */
	private long read_time = 0;

	/**
	 * 960000 ms is 16 minutes. If no frame arrives in that time, the worker reconnects even though
	 * the socket still reports OPEN.
	 */
	private final long MAX_DELAY_TIME = 960000;
	/**
	 * interval for checking network state
	 */
	private static final long HB_PERIOD = 10; // 10s

	private Account mAccount;
	private AccountManager mAccountManager;
	private NotificationManager mNm;
	private PendingIntent mPendingIntent;
	/**
	 * The system property "classwork.im" overrides the default socket endpoint.
	 */
	private String mWebSocketUrl = System.getProperty("classwork.im", "ws://203.0.113.10:4851/im");
	/**
	 * mWorker runs on this single thread, which is neither the main thread nor a binder thread.
	 * doLogin and newChatSession are synchronized on the service, so calls from all three threads
	 * run one at a time.
	 */
	private ScheduledExecutorService mPoolExecutor = Executors
			.newSingleThreadScheduledExecutor();

	private SchoolApp mSchoolApp;
	private MyWebSocketClient mWSClient;

	private FileHelper fileHelper;

	private volatile boolean mShouldSendHB;
	/**
	 * mNetworkInfo keeps the previously active network so mNetworkStateReceiver can compare it
	 * with the new one.
	 */
	private ConnectivityManager mCm;
	private NetworkInfo mNetworkInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		L.d(this, "onCreate");
		Intent intent = MainActivity
				.getNotifyIntent(getApplicationContext());
		Bundle bundle = new Bundle();
		bundle.putString("EXTRAS_NOTIFY", "EXTRAS_NOTIFY");
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0. Every chat
		// notification then uses this intent with its EXTRAS_NOTIFY extra.
		mPendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		mSchoolApp = SchoolApp.getInstance();
		mAccountManager = mSchoolApp.getAccountManager();
		mAccount = mAccountManager.getAccount();

		mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mCm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// This first snapshot gives the first connectivity broadcast something to compare against.
		mNetworkInfo = mCm.getActiveNetworkInfo();
		// The first run comes after 1 second, then one every HB_PERIOD seconds. The executor has a
		// single thread, so runs never overlap.
		mPoolExecutor.scheduleAtFixedRate(mWorker, 1,
				HB_PERIOD, TimeUnit.SECONDS);

		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION); // 通过文件IntentFilter注册广播,就可以实现监听网络变化
		registerReceiver(mNetworkStateReceiver, intentFilter); // 下面进行注册

		// The staleness clock starts at creation, so the worker does not judge the link stale
		// before the first frame arrives.
		read_time = System.currentTimeMillis();
		
		fileHelper=new FileHelper(mhandler);

	}

	public Handler mhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			}
			super.handleMessage(msg);
		};
	};

	/**
	 * This is the watchdog. The link counts as healthy only when the socket is OPEN, the server
	 * has confirmed authentication, and a frame arrived within MAX_DELAY_TIME.
	 */
	private Runnable mWorker = new Runnable() {

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// Example: the last frame came at t=0 and the worker runs at t=970000 ms. 970000 is
			// greater than 960000, so the first branch fails, and if loginFlag is set, reconnect()
			// runs.
			if (isWebScoketAvailable() && ready
					&& ((now - read_time) <= MAX_DELAY_TIME)) {

				Log.e("===isWebScoketAvailable==mWorker=",
						"===============================");

			} else if (loginFlag) {

				// 连接异常 重新连接
				Log.e("===isWebScoketAvailable==mWorker=",
						"===isWebScoketAvailable==mWorker=");
				// This only builds a new socket with the token already stored. A full HTTP login
				// happens only if the server later answers with error 403.
				reconnect();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		handler.removeCallbacksAndMessages(null);
		mPoolExecutor.shutdown();
		closeWebSocket();
		try {
			// unregisterReceiver throws if the receiver is not registered, and the catch lets
			// teardown finish.
			unregisterReceiver(mNetworkStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client that binds gets the same stub.
		return mService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("TrafficService", "startCommand");
		return super.onStartCommand(intent, Service.START_REDELIVER_INTENT,
				startId);
	}

	/**
	 * This clears the socket and ready, broadcasts to the SmsBroadCastReceiver action, then logs
	 * in over HTTP with the stored name and password. Success stores the token and user and opens
	 * a socket. Failure is only logged, so no socket exists until the worker or a network change
	 * calls newChatSession.
	 */
	private synchronized void doLogin() {

		closeWebSocket();
		L.w(this, "doLogin");
		ready = false;

		  // This broadcast goes out on every call, before the login result is known.
		  Intent mintent = new
		  Intent("com.ralsarex.mobile.classwork.fragment.main.SmsBroadCastReceiver"
		  ); mintent.putExtra("message","GetUserInfoTask is success!");
		  sendBroadcast(mintent);


		// The account is reread so that credentials changed since onCreate are used.
		mAccount = mAccountManager.getAccount();
		LoginTask mLoginTask = new LoginTask(RequestUtils.createLoginParams(
				mAccount.getAccountName(), mAccount.getAccountPassword())) {

			@Override
			protected void onFailed(Exception e) {
				L.w(this, "LoginTask error");
			}

			@Override
			protected void onSucceed(LoginResult result) {
				super.onSucceed(result);
				mAccount.setAccessToken(result.token);
				mAccount.setUser(result.shequUser);
				mAccountManager.setAccount(mAccount, true);
				// The socket is opened only after the new token is saved, because
				// onWebSocketOpened sends the token it gets from SchoolApp.getSQAccessToken().
				newChatSession();
			}
		};

		mLoginTask.execute();

	}

	/**
	 * This checks only the socket state. Whether the server accepted the token is tracked
	 * separately by ready.
	 */
	private boolean isWebScoketAvailable() {
		return mWSClient != null
				&& mWSClient.getReadyState() == WebSocket.READYSTATE.OPEN;
	}

	/**
	 * This always clears ready. Without a network it leaves the current client untouched.
	 * Otherwise it closes the old client and connects a new one wired to mWebSocketListener, and
	 * the outcome arrives later through that listener. A URISyntaxException leaves mWSClient
	 * pointing at the closed old client.
	 */
	private synchronized void newChatSession() {
		ready = false;
		if (!mSchoolApp.isNetworkAvailable()) {
			L.w(this, "network is not avaiable");
		} else {
			try {
				L.d(this, "create new WebSocketClient");
				closeWebSocket();
				mWSClient = new MyWebSocketClient(mWebSocketUrl);
				mWSClient.setWebSocketClientListener(mWebSocketListener);
				mWSClient.connect();

				L.d(this, "newChatSession end");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeWebSocket() {
		L.w(this, "close WebSocket");
		if (mWSClient != null) {
			mWSClient.close();
			mWSClient.removeListener();
		}
	}

	private void onWebSocketOpened() {
		L.d(this, "WebSocket is Opened");
		// authenticate with the current access token
		try {
		// This runs from handler, after the open event was queued. The socket can close in
		// between, and the catch keeps that case from ending message handling.
		mWSClient
				.send(MessageOut.json(new LoginAction(SchoolApp.getInstance()
						.getSQAccessToken())));
		} catch (WebsocketNotConnectedException e) {
		      L.e(this, "WebSocket NotYetConnected");
		}
	}

	/**
	 * This dispatches each frame on its "type" field. Unknown types are ignored, and malformed
	 * JSON is logged and dropped.
	 */
	private void onReceiveMessage(String message) {
		L.d(this, "onReceiveMessage:" + message);
		// Every frame, including errors and unknown types, resets the staleness clock before
		// parsing.
		read_time = System.currentTimeMillis();
		try {
			MessageIn in = MessageIn.fromJson(message);
			String type = in.getType();
			if ("error".equals(type)) {
				AuthError error = AuthError.fromJson(message);
				L.e(this,
						error.getErrorCode() + ":" + error.getErroMessage());

				// Error code 403 starts a full doLogin, which also closes this socket. Any other
				// error code is only logged.
				if (error.getErrorCode() == 403) {
					L.d(this, "try to oauth");
					doLogin();
				}
			} else if ("friends".equals(type)) {
				// The friend list received replaces all contacts stored for the account.
				FriendList list = FriendList.fromJson(message);
				saveFrineds(list);
			} else if ("status".equals(type)) {
				Status status = Status.fromJson(message);
				notifyNewStatus(status);
			} else if ("message".equals(type)) {
				NewMessage msg = NewMessage.fromJson(message);
				saveNewMessage(msg);
				notifyNewMessage(msg);
			} else if ("hb".equals(type)) {
				// 发送心跳
				L.d(this, "send->" + HB);
				// send throws WebsocketNotConnectedException if the socket closed before the
				// reply, and the catch only logs it.
				try {
				mWSClient.send(HB);
				} catch (WebsocketNotConnectedException e) {
				      L.e(this, "WebSocket NotYetConnected");
				}
			} else if ("auth-success".equals(type)) {
				// This is the only place where ready becomes true.
				ready = true;
				reOpen = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This marks the link down and detaches the listener, but does not reconnect. The worker does
	 * that on its next run if loginFlag is set.
	 */
	private void onClose(int errorType) {
		L.e(this, "onClose");
		ready = false;
		mShouldSendHB = false;

		if (mWSClient != null) {
			mWSClient.removeListener();
		}
	}

	/**
	 * 重新连接
	 */
	private void reconnect() {
		L.d(this, "reconnect");
		newChatSession();
	}

	/**
	 * This only clears ready. The socket may still report OPEN, but the worker sees ready false
	 * and rebuilds it.
	 */
	private void onError() {
		L.e(this, "onError");
		ready = false;
	}

	/**
	 * Built in a field initializer, this Handler binds to the looper of the thread that creates
	 * the service. All socket events are handled there in arrival order.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN:
				onWebSocketOpened();
				break;
			case MSG_ONMESSAGE:
				onReceiveMessage((String) msg.obj);
				break;
			case MSG_CLOSE:
				onClose(msg.arg1);
				break;
			case MSG_ERROR:
				onError();
				break;
			}
		}
	};

	/**
	 * Callbacks arrive on the socket client's own threads, so they only post to handler and touch
	 * no service state.
	 */
	private MyWebSocketClient.WebSocketClientListener mWebSocketListener = new MyWebSocketClient.WebSocketClientListener() {

		@Override
		public void onOpen(final ServerHandshake handshakedata) {
			handler.sendEmptyMessage(MSG_OPEN);
		}

		@Override
		public void onMessage(final String message) {
			handler.sendMessage(handler.obtainMessage(MSG_ONMESSAGE, message));
		}

		@Override
		public void onClose(final int code, final String reason,
				final boolean remote) {
			handler.sendMessage(handler.obtainMessage(MSG_CLOSE, code, 0));
		}

		@Override
		public void onError(final Exception ex) {
			handler.sendEmptyMessage(MSG_ERROR);
		}
	};

	/**
	 * This deletes every contact row for the account, then bulk-inserts friends with contact_type
	 * 1 and class friends with contact_type 2. Example: 3 friends and 2 class friends give 3 rows
	 * of type 1 and 2 of type 2. An empty list inserts a zero-length array, which adds nothing.
	 */
	private void saveFrineds(FriendList friends) {
		String accountName = mAccount.getAccountName();
		ContentResolver cr = getContentResolver();
		cr.delete(Ws.ContactTable.CONTENT_URI,
				"account_name=?",
				new String[] { accountName });

		List<Contact> list = friends.getFriends();
		ContentValues[] values = new ContentValues[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getFriendContentValues(list.get(i), accountName, 1);
		}

		cr.bulkInsert(Ws.ContactTable.CONTENT_URI, values);
		// 班级
		list = friends.getClassFriends();
		values = new ContentValues[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getFriendContentValues(list.get(i), accountName, 2);
		}
		cr.bulkInsert(Ws.ContactTable.CONTENT_URI, values);
	}

	/**
	 * The keys here must match the Ws contact table columns. contactType is the only field that
	 * separates the two lists.
	 */
	private ContentValues getFriendContentValues(Contact c, String accountName,
			int contactType) {
		ContentValues cv = new ContentValues();
		cv.put("id", c.getId());
		cv.put("name", c.getName());
		cv.put("type", c.getType());
		cv.put("status", c.getStatus());
		cv.put("group_id", c.getGroupId());
		cv.put("group_name", c.getGroupName());
		cv.put("avatar_url", c.getAvatarUrl());
		cv.put("account_name", accountName);
		cv.put("contact_type", contactType);
		return cv;
	}

	/**
	 * This stores an inbound message. Content types map to type codes: txt 1, audio 2, picture 3,
	 * homework 4, and notice or anything else 5. Audio also starts a background download of the
	 * file into the app's voice workspace.
	 */
	private void saveNewMessage(NewMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("account_name", mAccount.getAccountName());

		cv.put("sender_id", msg.getFrom().getId());

		cv.put("body", msg.getContent()); // 消息

		cv.put("is_inbound", 1);
		String type = msg.getContentType();
		int msgType;
		if ("txt".equals(type)) {
			msgType = 1;
		} else if ("picture".equals(type)) {
			msgType = 3;
		} else if ("audio".equals(type)) {
			msgType = 2;

			// body is "duration,url" or just the url
			final String[] path = msg.getContent().split(",");
			// The download runs on its own thread so the handler thread does not wait on the
			// network. The row is inserted without waiting for it.
			new Thread() {

				public void run() {
					String fileurl = "";
					if (path.length == 2) {
						fileurl = path[1];
					} else {
						fileurl = path[0];
					}
					String fileURL = URLDecoder.decode(fileurl);
					L.i("***********download_fileurl**************", fileURL
							+ "");

					// The file name keeps its leading slash: "x/a.amr" gives "/a.amr", which is
					// appended to the workspace path.
					String fileName = fileURL.substring(fileURL
							.lastIndexOf("/"));
					fileHelper.down_file(
							fileURL,
							mSchoolApp.getWorkspaceVoide()
									.getAbsolutePath(), fileName);

				}
			}.start();
		} else if ("homework".equals(type)) {
			msgType = 4;
		} else if ("notice".equals(type)) {
			msgType = 5;
		} else {
			msgType = 5;
		}

		cv.put("type", msgType);
		cv.put("sent_time", msg.getTimestamp());// 发送消息的时间
		cv.put("received_time", System.currentTimeMillis());// 接收消息的时间

		// Group id 0 or -1 means a one-to-one chat, keyed by the sender. Example: group 0 and
		// sender 42 store buddy_id 42 with chat_type 0, while group 9 stores buddy_id 9 with
		// chat_type 1.
		long groupid = msg.getGroupId();
		if (groupid != -1 && groupid != 0) {
			cv.put("buddy_id", groupid);
			cv.put("chat_type", 1);
		} else {

			cv.put("buddy_id", msg.getFrom().getId());
			cv.put("chat_type", 0);
		}

		Log.e("",
				"m_name:" + mAccount.getAccountName() + "msg.getFrom().getId():"
						+ msg.getFrom().getId());
		getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
	}

	/**
	 * This inserts an outbound picture row: is_inbound 0, type 3, the sender is the user's own id,
	 * and the body is the local file URI. The returned row Uri is what later status updates
	 * target.
	 */
	private Uri savePicMessage(long buddyId, String message, int chattype) {
		ContentValues cv = new ContentValues();
		cv.put("buddy_id", buddyId); // 与谁聊天

		cv.put("sender_id", mAccount.getUser().id);

		cv.put("body", message); // 消息

		cv.put("is_inbound", 0);

		cv.put("type", 3);

		cv.put("sent_time", System.currentTimeMillis());// 发送消息的时间

		cv.put("account_name", mAccount.getAccountName());
		cv.put("chat_type", chattype);

		return getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);

	}

	/**
	 * This is the same as savePicMessage with type 2. The body passed in is "duration,localPath".
	 */
	private Uri saveAudioMessage(long buddyId, String message, int chattype) {
		ContentValues cv = new ContentValues();
		cv.put("buddy_id", buddyId); // 与谁聊天

		cv.put("sender_id", mAccount.getUser().id);

		cv.put("body", message); // 消息

		cv.put("is_inbound", 0);

		cv.put("type", 2);

		cv.put("sent_time", System.currentTimeMillis());// 发送消息的时间

		cv.put("account_name", mAccount.getAccountName());
		cv.put("chat_type", chattype);

		return getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);

	}

	/**
	 * The status values used are 0 when a resend starts, 1 when the send happened on an open
	 * socket, and -1 when the upload failed, threw, or the socket was not open.
	 */
	private void updateMessageStatus(Uri uri, int msgstutas) {
		ContentValues cv = new ContentValues();
		cv.put("outbound_status", msgstutas);
		getContentResolver().update(uri, cv, null, null);
	}

	private void notifyNewStatus(Status status) {

	}

	/**
	 * This shows a notification unless the message belongs to the conversation set through
	 * setActiveBuddyId. Homework and notice always notify. Otherwise it resets that thread's
	 * unread count.
	 */
	private void notifyNewMessage(NewMessage msg) {
		String type = msg.getContentType();

		L.e("mActiveBuddyId====", mActiveBuddyId + "");
		L.e("msg.getFrom().getId()====", msg.getFrom().getId() + "");
		L.e("mActiveType====", mActiveType + "");
		L.e("getGroupId====", msg.getGroupId() + "");
		int tmpType = 0; // 0 表示来自单聊,1表示来自群聊
		long groupid = msg.getGroupId();
		if (groupid != -1 && groupid != 0) {
			tmpType = 1;
		}

		// Example: the active chat is buddy 42, type 0. A one-to-one message from 42 gives tmpType
		// 0 and fails every test, so it is not shown. A message from 7 passes 42 != 7 with type 0
		// and is shown.
		if (((mActiveBuddyId == -1
				|| (mActiveBuddyId != msg.getFrom().getId() && mActiveType == 0)
				|| (mActiveBuddyId != msg.getGroupId() && mActiveType == 1) || (mActiveType != tmpType))
				|| "homework".equals(type) || "notice".equals(type))) {
			// This records the conversation the notification belongs to, so opening it later
			// through setActiveBuddyId cancels it.
			if (groupid != -1 && groupid != 0) {
				notic_type = 1;
				notic_id = msg.getGroupId();
			} else {
				notic_type = 0;
				notic_id = msg.getFrom().getId();
			}
			String ticker = getString(R.string.message_ticker_format, msg
					.getFrom().getName());

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.app_logo);
			builder.setTicker(ticker);
			builder.setContentTitle(ticker);

			if ("txt".equals(type)) {
				builder.setContentText(msg.getContent());
			} else if ("picture".equals(type)) {
				builder.setContentText("图片");
			} else if ("audio".equals(type)) {
				builder.setContentText("语音");
			} else if ("homework".equals(type) || "notice".equals(type)) {
				notic_type = -99;
				notic_id = -99;
				builder.setContentText("作业提醒");
			}

			builder.setContentIntent(mPendingIntent);

			// Settings live in a per-user preference file named "<userId>_Notice". Both switches
			// default to true when they are unset.
			String fileName = mAccount.getUser().id + "_" + "Notice";
			SharedPreferences settings = ChatService.this
					.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			Boolean setting_sound_switch = settings.getBoolean(
					"setting_sound_switch", true);
			Boolean setting_vibrations_switch = settings.getBoolean(
					"setting_vibrations_switch", true);

			// Lights are always on, and sound and vibration follow the two switches, which gives
			// four combinations.
			if (setting_sound_switch && setting_vibrations_switch) {
				builder.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE
						| Notification.DEFAULT_LIGHTS);
			} else if (setting_sound_switch) {
				builder.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_LIGHTS);
			} else if (setting_vibrations_switch) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE
						| Notification.DEFAULT_LIGHTS);
			} else {
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
			}

			// no sound or vibration for messages arriving within 2 seconds
			long now_time = System.currentTimeMillis();
			if (now_time - lastReveMsgTime > 2000) {
				lastReveMsgTime = now_time;
			} else {
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
			}

			Notification notification = builder.build();
			// The id is fixed, so each new chat notification replaces the previous one and only
			// one is shown at a time.
			mNm.notify(R.string.app_name, notification);
		} else {

			// This resets the unread count only for rows with msg_type 1, 2 or 3, which are the
			// txt, audio and picture codes from saveNewMessage.
			ContentValues cv = new ContentValues();
			cv.put("unread_count", 0);
			getContentResolver().update(
					Ws.ThreadTable.CONTENT_URI,
					cv,
					"account_name=? and buddy_id=? and chat_type=? and msg_type in ('1','2','3')",
					new String[] { mAccount.getAccountName(),
							String.valueOf(mActiveBuddyId),
							String.valueOf(tmpType) });
		}
	}

	/**
	 * -1 means no conversation is open. The value is written from binder calls and read by
	 * notifyNewMessage on the handler thread.
	 */
	private long mActiveBuddyId = -1;

	private int mActiveType = -1;

	/**
	 * Stub methods run on binder threads, not on handler's thread.
	 */
	private IChatService.Stub mService = new IChatService.Stub() {

		@Override
		public void registerUploadListener(IUploadFileListener listener)
				throws RemoteException {

		}

		@Override
		public void unregisterUploadListener(IUploadFileListener listener)
				throws RemoteException {
			mShouldSendHB = false;

			if (mWSClient != null) {
				mWSClient.removeListener();
				mWSClient.close();
			}

		}

		@Override
		public void setActiveBuddyId(long buddyId, int chattype) throws RemoteException {
			L.d(this, "setActiveBuddyId====notic_id:" + notic_id);
			L.d(this, "setActiveBuddyId====buddyId:" + buddyId);
			L.d(this, "setActiveBuddyId====notic_type:" + notic_type);
			L.d(this, "setActiveBuddyId====chattype:" + chattype);

			if ((notic_id == buddyId && notic_type == chattype)) {
				mNm.cancelAll();
			}

			if (buddyId != -99) {
				mActiveBuddyId = buddyId;
				mActiveType = chattype;
			} else {
				mActiveBuddyId = -1;
				mActiveType = -1;
			}

		}

		@Override
		public void sendPicFile(final long toId, final String filePath,
				final int chattype, long id) throws RemoteException {
			L.d(this, "sendFile");

			final Uri uri;

			// A nonzero id is a resend of an existing row, and its status is reset to 0. Otherwise
			// a new row is inserted.
			if (id != 0) {
				uri = Uri.parse(Ws.MessageTable.CONTENT_URI + "/" + id);
				updateMessageStatus(uri, 0);
			} else {
				uri = savePicMessage(toId,
						Uri.fromFile(new File(filePath)).toString(), chattype);
			}
			// The upload runs synchronously on a new thread. Afterwards the picture URL is sent as
			// a one-to-one or group action, depending on chattype.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					try {
						UploadAttachmentTask task = new UploadAttachmentTask(
								RequestUtils.createUploadAttachmentParams(
										filePath, "picture"));

						Attachment attach = task.syncExecute();
						if (attach != null) {
							try {
								L.d(this, "upload photo succed");
								String json;
								if (chattype == 0) {
									json = SendAction.sendPicture(toId,
											attach.url);
									send(json);
								} else {
									json = SendAction.sendPictureToGroup(toId,
											attach.url);
									send(json);
								}

								// send() drops the message when the socket is not open
								updateMessageStatus(uri, isWebScoketAvailable() ? 1 : -1);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							updateMessageStatus(uri, -1);
						}

					} catch (Exception e) {
						updateMessageStatus(uri, -1);
						e.printStackTrace();
					}

					// 上传已结束：让本线程的 Looper 退出，loop() 随即返回，线程结束
					Looper.myLooper().quit();
					Looper.loop();

				}
			}).start();

		}

		@Override
		public void sendVoiceFile(final long toId, final String filePath,
				final int chattype, final int time, long id)
				throws RemoteException {
			L.d(this, "sendFile:" + filePath);
			final Uri uri;
			if (id != 0) {
				uri = Uri.parse(Ws.MessageTable.CONTENT_URI + "/" + id);
				updateMessageStatus(uri, 0);
			} else {

				uri = saveAudioMessage(toId, time + "," + filePath, chattype);
			}

			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					try {
						UploadAttachmentTask task = new UploadAttachmentTask(
								RequestUtils.createUploadAttachmentParams(
										filePath, "audio"));

						Attachment attach = task.syncExecute();
						if (attach != null) {
							try {
								L.d(this, "upload photo succed");
								String json;
								if (chattype == 0) {
									json = SendAction.sendAudio(toId, time + ","
											+ attach.url);
									send(json);
								} else {
									json = SendAction.sendAudioToGroup(toId, time
											+ "," + attach.url);
									send(json);
								}

								// send() drops the message when the socket is not open
								updateMessageStatus(uri, isWebScoketAvailable() ? 1 : -1);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							updateMessageStatus(uri, -1);
						}
					} catch (Exception e) {
						updateMessageStatus(uri, -1);
						e.printStackTrace();
					}

					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();

		}

		@Override
		public void send(String message) throws RemoteException {
			L.d(this, "send->" + message);
			if (isWebScoketAvailable()) {
				try {
				mWSClient.send(message);
				} catch (WebsocketNotConnectedException e) {
				      L.e(this, "WebSocket NotYetConnected");
				}
			} else {
				reOpen = false;
				closeWebSocket();
				doLogin();
			}

		}

		@Override
		public boolean ready() throws RemoteException {
			return ready;
		}

		@Override
		public void logout() throws RemoteException {
			loginFlag = false;
			mNm.cancelAll();
			reOpen = false;
			L.d(this, "logout====222222222====");
			handler.removeCallbacksAndMessages(null);
			mPoolExecutor.shutdown();
			closeWebSocket();
			stopSelf();
		}

		@Override
		public void login(String token, String name, long id)
				throws RemoteException {
			L.w(this, "login======");
			ChatService.this.loginFlag = true;
			reOpen = true;
			doLogin();
		}
	};

	/**
	 * A new socket is built in three cases: there was no earlier network info and one is now
	 * connected; the earlier network was disconnected and the new one is connected; or both are
	 * connected but the type changed, for example from Wi-Fi to mobile. loginFlag is not checked
	 * here.
	 */
	private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo tmp = mNetworkInfo;
			mNetworkInfo = mCm.getActiveNetworkInfo();
			if (tmp == null) {
				// 之前没有网络连接 现在有
				if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
					newChatSession();
				}
			} else {
				// When the new info is null, mNetworkInfo is already null, so the next connection
				// is handled by the first branch.
				if (mNetworkInfo != null) {
					if (tmp.isConnected() == false) {
						// 断网重连
						if (mNetworkInfo.isConnected()) {
							newChatSession();
						}
					} else {
							if(mNetworkInfo.isConnected() && (mNetworkInfo.getType() != tmp.getType())){
							// type changed
							newChatSession();
						}
					}
				} 
			}
		}
	};

}
