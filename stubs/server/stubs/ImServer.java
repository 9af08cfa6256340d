package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 替身（stand-in）：学校的即时通讯（IM）服务器，即代码里的 ws://203.0.113.10:4851/im（ChatService）。用 Java-WebSocket 的
 * WebSocketServer；账号、班级与令牌来自与 HTTP API 替身共用的 Store（令牌即 api/login 给出的令牌）。
 * 客户端发：{"action":"login","token":T,"from":"android"}；{"action":"send","to":某人 id 或 "group_id":班级 id,
 * "content":C,"content_type":"txt"|"picture"|"audio"}；{"action":"hb"}。
 * 服务器发：{"type":"auth-success"}，随后 {"type":"friends","friends":[...],"class_friends":[...]}；
 * 令牌不对时 {"type":"error","code":403,"message":...}；{"type":"message","from":联系人,"content","content_type",
 * "timestamp","group_id"（单聊为 0）}；每隔一阵 {"type":"hb"}。发给班级的消息送到班里除发送者外的成员；
 * 新作业（work/create）以 "homework" 消息送到该班成员。
 */
class ImServer extends WebSocketServer {

	private static final int HB_SECONDS = 30;

	private final Store mStore;
	/** 已登录的连接 -> 用户 id */
	private final Map<WebSocket, Long> mSessions = new ConcurrentHashMap<WebSocket, Long>();
	private final CountDownLatch mStarted = new CountDownLatch(1);
	private volatile Exception mStartError;
	private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "im-stub-hb");
		t.setDaemon(true);
		return t;
	});

	ImServer(Store store, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		mStore = store;
	}

	/** 启动并等到端口已打开 */
	void begin() throws Exception {
		start();
		mStarted.await(10, TimeUnit.SECONDS);
		if (mStartError != null) throw mStartError;
		mTimer.scheduleAtFixedRate(() -> {
			for (WebSocket conn : mSessions.keySet()) {
				send(conn, type("hb"));
			}
		}, HB_SECONDS, HB_SECONDS, TimeUnit.SECONDS);
	}

	void end() throws InterruptedException {
		mTimer.shutdownNow();
		stop(1000);
	}

	@Override
	public void onStart() {
		mStarted.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		mSessions.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			// 服务器本身出错（例如端口已被占用）
			mStartError = ex;
			mStarted.countDown();
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JsonObject m;
		try {
			m = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			send(conn, error(400, "bad json"));
			return;
		}
		String action = str(m, "action");
		synchronized (mStore) {
			if ("login".equals(action)) {
				Store.User u = mStore.userByToken(str(m, "token"));
				if (u == null) {
					send(conn, error(403, "invalid token"));
					return;
				}
				mSessions.put(conn, u.id);
				send(conn, type("auth-success"));
				send(conn, friends(u));
			} else if ("hb".equals(action)) {
				// 心跳的回答，无需处理
			} else if ("send".equals(action)) {
				Long uid = mSessions.get(conn);
				if (uid == null) {
					send(conn, error(403, "not logged in"));
					return;
				}
				try {
					onSend(conn, mStore.users.get(uid), m);
				} catch (RuntimeException e) {
					send(conn, error(400, "bad message"));
				}
			} else {
				send(conn, error(400, "unknown action"));
			}
		}
	}

	private void onSend(WebSocket conn, Store.User from, JsonObject m) {
		String content = str(m, "content");
		String contentType = m.has("content_type") ? str(m, "content_type") : "txt";
		if (m.has("group_id") && m.get("group_id").getAsLong() != 0) {
			Store.Clazz c = mStore.classes.get(m.get("group_id").getAsLong());
			if (c == null || !c.members.contains(from.id)) {
				send(conn, error(404, "no such class"));
				return;
			}
			String msg = message(from, c, content, contentType, c.id);
			for (long mid : c.members) {
				if (mid != from.id) sendToUser(mid, msg);
			}
		} else {
			Store.User to = m.has("to") ? mStore.users.get(m.get("to").getAsLong()) : null;
			Store.Clazz shared = to == null ? null : mStore.sharedClass(from, to);
			if (shared == null) {
				send(conn, error(404, "no such contact"));
				return;
			}
			sendToUser(to.id, message(from, shared, content, contentType, 0));
		}
	}

	/** 新作业：以 homework 消息告诉该班除布置者外的成员 */
	void sendHomework(Store.HomeWork hw) {
		Store.Clazz c = mStore.classes.get(hw.clazz);
		String msg = message(mStore.users.get(hw.sender), c, hw.subject, "homework", c.id);
		for (long mid : c.members) {
			if (mid != hw.sender) sendToUser(mid, msg);
		}
	}

	private String friends(Store.User u) {
		JsonArray persons = new JsonArray();
		JsonArray classes = new JsonArray();
		Set<Long> seen = new HashSet<Long>();
		for (Store.Clazz c : mStore.classesOf(u)) {
			for (long mid : c.members) {
				if (mid != u.id && seen.add(mid)) persons.add(contact(mStore.users.get(mid), c));
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("name", c.name);
			o.addProperty("type", 0);
			o.addProperty("status", "");
			o.addProperty("group_id", c.id);
			o.addProperty("group_name", c.name);
			o.addProperty("avatar_url", "");
			classes.add(o);
		}
		JsonObject o = new JsonObject();
		o.addProperty("type", "friends");
		o.add("friends", persons);
		o.add("class_friends", classes);
		return o.toString();
	}

	private JsonObject contact(Store.User u, Store.Clazz group) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("name", u.name);
		o.addProperty("type", u.type);
		o.addProperty("status", mSessions.containsValue(u.id) ? "online" : "offline");
		o.addProperty("group_id", group.id);
		o.addProperty("group_name", group.name);
		o.addProperty("avatar_url", mStore.apiBase + "/avatar/" + u.id);
		return o;
	}

	private String message(Store.User from, Store.Clazz group, String content, String contentType, long groupId) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "message");
		o.add("from", contact(from, group));
		o.addProperty("content", content);
		o.addProperty("content_type", contentType);
		o.addProperty("timestamp", System.currentTimeMillis());
		o.addProperty("group_id", groupId);
		return o.toString();
	}

	private void sendToUser(long userId, String text) {
		for (Map.Entry<WebSocket, Long> e : mSessions.entrySet()) {
			if (e.getValue() == userId) send(e.getKey(), text);
		}
	}

	private static void send(WebSocket conn, String text) {
		if (conn.isOpen()) {
			try {
				conn.send(text);
			} catch (RuntimeException e) {
				// 连接恰好断开
			}
		}
	}

	private static String type(String type) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		return o.toString();
	}

	private static String error(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "error");
		o.addProperty("code", code);
		o.addProperty("message", message);
		return o.toString();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
