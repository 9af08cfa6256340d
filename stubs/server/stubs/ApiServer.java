package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替身（stand-in）：学校的 HTTP API，即代码里的 http://203.0.113.10:4840（BaseSheQuApiRequestTask）和 OAuth 地址
 * http://api.auth-host.example/oauth/token（OAuthTask，这里是 /oauth/token）。用 JDK 的 HttpServer，数据在 Store 里。
 * 请求的写法照 BaseSheQuApiRequestTask：GET 带查询串，POST 带表单，带文件时是 multipart；需要登录的请求带 token。
 * 令牌未知或失效：401，正文含 expired_token；用户该看到的拒绝：4xx，正文 {"desc": "..."}。
 */
class ApiServer implements HttpHandler {

	/** 用户该看到的拒绝，或令牌失效 */
	private static class Refusal extends Exception {
		final int code;
		final JsonObject body;

		Refusal(int code, JsonObject body) {
			this.code = code;
			this.body = body;
		}
	}

	private static class Upload {
		String filename;
		byte[] data;
	}

	private final Store mStore;
	private final ImServer mIm;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	ApiServer(Store store, ImServer im, int port) throws IOException {
		mStore = store;
		mIm = im;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	int getPort() {
		return mServer.getAddress().getPort();
	}

	void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			if (!path.equals("attachment/upload") && (path.startsWith("attachment/") || path.startsWith("avatar/"))) {
				// 附件与头像：存着的字节
				String name = path.substring(path.indexOf('/') + 1);
				byte[] data;
				synchronized (mStore) {
					if (path.startsWith("avatar/")) {
						Store.User u = mStore.users.get(Long.parseLong(name));
						data = u == null ? null : u.avatar;
					} else {
						Store.Attachment a = mStore.attachments.get(Long.parseLong(name.replaceFirst("_.*", "")));
						data = a == null ? null : a.data;
					}
				}
				if (data == null) throw new Refusal(404, desc("文件不存在"));
				body = data;
				type = contentType(name, data);
			} else {
				Map<String, List<String>> params = new HashMap<String, List<String>>();
				Map<String, Upload> files = new HashMap<String, Upload>();
				readParams(ex, params, files);
				Object ret;
				synchronized (mStore) {
					ret = route(path, params, files);
				}
				body = ret.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal r) {
			code = r.code;
			body = r.body.toString().getBytes(StandardCharsets.UTF_8);
		} catch (NumberFormatException e) {
			code = 400;
			body = desc("参数错误").toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			body = desc("服务器错误").toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Object route(String path, Map<String, List<String>> p, Map<String, Upload> files) throws Refusal {
		switch (path) {
			case "":
				return result(1, "ok");
			case "api/login": {
				Store.User u = mStore.userByLogin(String.valueOf(get(p, "login_name")));
				if (u == null || !u.password.equals(get(p, "password"))) {
					// 不含 expired_token 与 desc：应用显示 login_error
					JsonObject o = new JsonObject();
					o.addProperty("error", "invalid_grant");
					throw new Refusal(401, o);
				}
				return loginResult(u);
			}
			case "oauth/token": {
				Store.User u = mStore.userByLogin(String.valueOf(get(p, "username")));
				if (u == null || !u.password.equals(get(p, "password")) || !"password".equals(get(p, "grant_type"))) {
					JsonObject o = new JsonObject();
					o.addProperty("error", "invalid_grant");
					throw new Refusal(401, o);
				}
				JsonObject o = new JsonObject();
				o.addProperty("access_token", mStore.newToken(u));
				o.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
				o.addProperty("expires_in", 86400);
				return o;
			}
			case "update":
				return version(get(p, "app"), get(p, "code"));
			case "queryclientinfo": {
				JsonObject o = new JsonObject();
				o.addProperty("clientInfo", get(p, "clientInfo"));
				o.addProperty("version", mStore.version.version);
				return o;
			}
			case "account.pwdset":
				if (p.containsKey("loginname")) return xxtLogin(p);
				return setPassword(auth(p), get(p, "original_pwd"), get(p, "new_pwd"), false);
			case "user/selectSaveUserInfo":
				return addUser(p);
			case "user/password":
				return setPassword(auth(p), get(p, "oldPassword"), get(p, "newPassword"), true);
			case "account.getLoggedInUser":
				return mStore.userJson(auth(p));
			case "user": {
				Store.User u = auth(p);
				String name = get(p, "name");
				if (name != null && !name.isEmpty()) u.name = name;
				if (files.containsKey("file")) u.avatar = files.get("file").data;
				return result(1, "资料已保存");
			}
			case "account.profileimage": {
				Store.User u = auth(p);
				if (!files.containsKey("pic")) throw new Refusal(400, desc("没有上传文件"));
				u.avatar = files.get("pic").data;
				return result(1, "头像已保存");
			}
			case "photo.upload": {
				auth(p);
				if (!files.containsKey("pic")) throw new Refusal(400, desc("没有上传文件"));
				JsonObject o = result(1, "上传成功");
				o.addProperty("description", String.valueOf(get(p, "caption")).trim());
				return o;
			}
			case "work/list":
				return homeWorkList(auth(p), num(get(p, "max_id"), 0), num(get(p, "count"), 25));
			case "work/create":
				return createHomeWork(auth(p), p);
			case "work/comment/list":
				return commentList(auth(p), num(get(p, "id"), 0), num(get(p, "max_id"), 0), num(get(p, "count"), 20));
			case "work/comment":
				return addComment(auth(p), num(get(p, "id"), 0), get(p, "content"));
			case "clazz/members":
				return members(auth(p), !"0".equals(get(p, "fetch_members")));
			case "attachment/upload":
				return upload(auth(p), get(p, "contentType"), files.get("file"));
			default:
				throw new Refusal(404, desc("没有这个接口"));
		}
	}

	// 各接口

	private JsonObject loginResult(Store.User u) {
		JsonObject o = new JsonObject();
		o.addProperty("token", mStore.newToken(u));
		o.add("user", mStore.userJson(u));
		return o;
	}

	private JsonObject version(String app, String code) {
		Store.Version v = mStore.version;
		boolean update = v.app.equals(app) && v.code > num(code, 0);
		JsonObject o = new JsonObject();
		o.addProperty("update", update);
		o.addProperty("forceUpdate", update && v.forceUpdate);
		o.addProperty("version", v.version);
		o.addProperty("description", v.description);
		o.addProperty("url", mStore.apiBase + "/" + v.path);
		o.addProperty("code", v.code);
		o.addProperty("id", v.id);
		o.addProperty("app", v.app);
		o.addProperty("path", v.path);
		return o;
	}

	private JsonObject xxtLogin(Map<String, List<String>> p) throws Refusal {
		String province = get(p, "province");
		for (Store.Xxt x : mStore.xxt) {
			if (x.login.equals(get(p, "loginname")) && x.password.equals(get(p, "password"))
					&& (province == null || province.equals(x.province))) {
				String key = UUID.randomUUID().toString().replace("-", "");
				mStore.xxtKeys.put(key, x);
				JsonObject o = new JsonObject();
				o.addProperty("result", "1");
				o.addProperty("xxt_name", x.name);
				o.addProperty("xxt_phone", x.phone);
				o.addProperty("key", key);
				return o;
			}
		}
		throw new Refusal(400, desc("校讯通账号或密码错误"));
	}

	/** 用校讯通 key 新建用户：进入该校讯通账号的班级，随后即登录 */
	private JsonObject addUser(Map<String, List<String>> p) throws Refusal {
		Store.Xxt x = mStore.xxtKeys.get(get(p, "key"));
		if (x == null) throw new Refusal(400, desc("校讯通验证已失效，请重新登录"));
		String login = get(p, "loginName");
		String password = get(p, "password");
		if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
			throw new Refusal(400, desc("用户名和密码不能为空"));
		}
		if (mStore.userByLogin(login) != null) throw new Refusal(400, desc("用户名已存在"));
		String name = get(p, "name");
		Store.User u = new Store.User();
		u.id = mStore.nextId();
		u.login = login;
		u.password = password;
		u.name = name == null || name.isEmpty() ? x.name : name;
		u.type = x.type;
		mStore.users.put(u.id, u);
		for (long cid : x.classes) {
			mStore.classes.get(cid).members.add(u.id);
		}
		mStore.xxtKeys.remove(get(p, "key"));
		return loginResult(u);
	}

	/** user/password 用 4xx 拒绝错的旧密码；account.pwdset 答 {result, desc} */
	private JsonObject setPassword(Store.User u, String oldPassword, String newPassword, boolean refuse) throws Refusal {
		String error = null;
		if (!u.password.equals(oldPassword)) {
			error = "原密码错误";
		} else if (newPassword == null || newPassword.isEmpty()) {
			error = "新密码不能为空";
		}
		if (error != null) {
			if (refuse) throw new Refusal(400, desc(error));
			return result(0, error);
		}
		u.password = newPassword;
		return result(1, "密码修改成功");
	}

	private JsonArray homeWorkList(Store.User u, long maxId, long count) {
		JsonArray arr = new JsonArray();
		List<Store.HomeWork> list = new ArrayList<Store.HomeWork>(mStore.homework.values());
		list.sort((a, b) -> Long.compare(b.id, a.id));
		for (Store.HomeWork hw : list) {
			if (arr.size() >= count) break;
			if (mStore.canSee(u, hw) && (maxId == 0 || hw.id < maxId)) arr.add(mStore.homeWorkJson(hw));
		}
		return arr;
	}

	private JsonObject createHomeWork(Store.User u, Map<String, List<String>> p) throws Refusal {
		Store.Clazz c = mStore.classes.get(num(get(p, "class_id"), 0));
		if (c == null) throw new Refusal(400, desc("请选择班级"));
		if (u.type != 1 || !c.members.contains(u.id)) throw new Refusal(403, desc("只有该班老师可以布置作业"));
		String subject = get(p, "subject");
		if (subject == null || subject.trim().isEmpty()) throw new Refusal(400, desc("作业内容不能为空"));
		Store.HomeWork hw = new Store.HomeWork();
		if (p.containsKey("attachments")) {
			for (String s : p.get("attachments")) {
				if (s == null || s.isEmpty()) continue;
				long aid = Long.parseLong(s.trim());
				if (!mStore.attachments.containsKey(aid)) throw new Refusal(400, desc("附件不存在"));
				hw.attachments.add(aid);
			}
		}
		hw.id = mStore.nextId();
		hw.clazz = c.id;
		hw.sender = u.id;
		hw.subject = subject;
		hw.createdAt = Store.now();
		mStore.homework.put(hw.id, hw);
		if (mIm != null) mIm.sendHomework(hw);
		return mStore.homeWorkJson(hw);
	}

	private JsonArray commentList(Store.User u, long id, long maxId, long count) throws Refusal {
		Store.HomeWork hw = mStore.homework.get(id);
		if (hw == null || !mStore.canSee(u, hw)) throw new Refusal(404, desc("作业不存在"));
		List<Store.Comment> list = new ArrayList<Store.Comment>(mStore.comments.values());
		list.sort((a, b) -> Long.compare(b.id, a.id));
		JsonArray arr = new JsonArray();
		for (Store.Comment c : list) {
			if (arr.size() >= count) break;
			if (c.homework == id && (maxId == 0 || c.id < maxId)) arr.add(mStore.commentJson(c));
		}
		return arr;
	}

	private JsonObject addComment(Store.User u, long id, String content) throws Refusal {
		Store.HomeWork hw = mStore.homework.get(id);
		if (hw == null || !mStore.canSee(u, hw)) throw new Refusal(404, desc("作业不存在"));
		if (content == null || content.trim().isEmpty()) throw new Refusal(400, desc("评论内容不能为空"));
		Store.Comment c = new Store.Comment();
		c.id = mStore.nextId();
		c.homework = id;
		c.commenter = u.id;
		c.content = content;
		c.commentedAt = Store.now();
		mStore.comments.put(c.id, c);
		return mStore.commentJson(c);
	}

	/** 用户的各班及成员（不含自己） */
	private JsonArray members(Store.User u, boolean withMembers) {
		JsonArray arr = new JsonArray();
		for (Store.Clazz c : mStore.classesOf(u)) {
			JsonArray ms = new JsonArray();
			int count = 0;
			for (long mid : c.members) {
				if (mid == u.id) continue;
				count++;
				if (withMembers) ms.add(mStore.briefUserJson(mStore.users.get(mid)));
			}
			JsonObject g = new JsonObject();
			g.addProperty("group_id", c.id);
			g.addProperty("group_name", c.name);
			g.addProperty("group_members_count", count);
			g.add("group_members", ms);
			arr.add(g);
		}
		return arr;
	}

	private JsonObject upload(Store.User u, String contentType, Upload file) throws Refusal {
		if (!"picture".equals(contentType) && !"audio".equals(contentType)) {
			throw new Refusal(400, desc("附件类型只能是图片或语音"));
		}
		if (file == null || file.data.length == 0) throw new Refusal(400, desc("没有上传文件"));
		Store.Attachment a = new Store.Attachment();
		a.id = mStore.nextId();
		a.type = contentType;
		String name = file.filename == null ? "" : file.filename.replaceAll("^.*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		a.file = name.isEmpty() ? ("picture".equals(contentType) ? "file.png" : "file.spx") : name;
		a.data = file.data;
		mStore.attachments.put(a.id, a);
		return mStore.attachmentJson(a);
	}

	// 工具

	private Store.User auth(Map<String, List<String>> p) throws Refusal {
		Store.User u = mStore.userByToken(get(p, "token"));
		if (u == null) {
			JsonObject o = new JsonObject();
			o.addProperty("error", "expired_token");
			throw new Refusal(401, o);
		}
		return u;
	}

	private static JsonObject desc(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("desc", text);
		return o;
	}

	private static JsonObject result(int result, String desc) {
		JsonObject o = desc(desc);
		o.addProperty("result", result);
		return o;
	}

	private static String get(Map<String, List<String>> p, String key) {
		List<String> l = p.get(key);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	private static long num(String s, long def) {
		return s == null || s.isEmpty() || s.equals("null") ? def : Long.parseLong(s.trim());
	}

	private static String contentType(String name, byte[] data) {
		if (name.endsWith(".spx") || name.endsWith(".ogg")) return "audio/ogg";
		if (data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P') return "image/png";
		if (data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) return "image/jpeg";
		return "application/octet-stream";
	}

	/** 查询串与表单（URL 编码）、multipart 正文，合到一起 */
	private static void readParams(HttpExchange ex, Map<String, List<String>> params, Map<String, Upload> files)
			throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) addPairs(query, params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || body.length == 0) return;
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.startsWith("multipart/form-data") && m.find()) {
			readMultipart(body, m.group(1), params, files);
		} else if (ct.startsWith("application/x-www-form-urlencoded")) {
			addPairs(new String(body, StandardCharsets.ISO_8859_1), params);
		}
	}

	private static void addPairs(String s, Map<String, List<String>> params) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String value = i < 0 ? null : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
	}

	private static void readMultipart(byte[] body, String boundary, Map<String, List<String>> params,
			Map<String, Upload> files) {
		byte[] b = new byte[body.length + 2];
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
			start += 2;
			int headerEnd = indexOf(b, crlf2, start);
			int next = headerEnd < 0 ? -1 : indexOf(b, delim, headerEnd + 4);
			if (next < 0) break;
			String headers = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, headerEnd + 4, next);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (filename.find()) {
					Upload u = new Upload();
					u.filename = filename.group(1);
					u.data = content;
					files.put(name.group(1), u);
				} else {
					params.computeIfAbsent(name.group(1), k -> new ArrayList<String>())
							.add(new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
