package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 替身（stand-in）：学校服务器一侧的数据，放在内存里，由 HTTP API 的替身 ApiServer 与 IM 服务器的替身 ImServer
 * 共用（账号、班级、作业、评论、附件、令牌、校讯通账号、发布的版本）。启动时从种子目录（stubs/seed）的 seed.json
 * 与其中的附件文件读入。调用方在读写前对本对象加锁（synchronized (store)）。
 */
public class Store {

	static class School {
		long id, remoteId;
		String name, province, city, country;
		int type;
	}

	static class User {
		long id;
		String login, password, name;
		int type; // 1 教师 2 家长
		transient byte[] avatar;
	}

	static class Clazz {
		long id, remoteId, school;
		String name, gradeName;
		List<Long> members = new ArrayList<Long>();
	}

	static class Attachment {
		long id;
		String type, file; // type: picture | audio
		transient byte[] data;
	}

	static class HomeWork {
		long id, clazz, sender;
		String subject, createdAt;
		List<Long> attachments = new ArrayList<Long>();
	}

	static class Comment {
		long id, homework, commenter;
		String content, commentedAt;
	}

	static class Xxt {
		String login, password, province, name, phone;
		int type;
		List<Long> classes = new ArrayList<Long>();
	}

	static class Version {
		long id, code;
		String app, version, description, path;
		boolean forceUpdate;
	}

	private static class Seed {
		List<School> schools;
		List<User> users;
		List<Clazz> classes;
		List<Attachment> attachments;
		List<HomeWork> homework;
		List<Comment> comments;
		List<Xxt> xxt;
		Version version;
	}

	final Map<Long, School> schools = new LinkedHashMap<Long, School>();
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<Long, Clazz> classes = new LinkedHashMap<Long, Clazz>();
	final Map<Long, Attachment> attachments = new LinkedHashMap<Long, Attachment>();
	final Map<Long, HomeWork> homework = new LinkedHashMap<Long, HomeWork>();
	final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();
	final List<Xxt> xxt = new ArrayList<Xxt>();
	final Map<String, Long> tokens = new HashMap<String, Long>(); // 令牌 -> 用户 id
	final Map<String, Xxt> xxtKeys = new HashMap<String, Xxt>(); // 校讯通登录给出的 key
	Version version;
	/** API 替身对外的地址，附件与头像的 url 以它开头 */
	String apiBase = "";
	private long mNextId = 1000;

	static Store load(File dir) throws IOException {
		Seed seed = new Gson().fromJson(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()),
				StandardCharsets.UTF_8), Seed.class);
		Store s = new Store();
		for (School o : seed.schools) s.schools.put(o.id, o);
		for (User o : seed.users) s.users.put(o.id, o);
		for (Clazz o : seed.classes) s.classes.put(o.id, o);
		for (Attachment o : seed.attachments) {
			o.data = Files.readAllBytes(new File(dir, o.file).toPath());
			s.attachments.put(o.id, o);
		}
		for (HomeWork o : seed.homework) s.homework.put(o.id, o);
		for (Comment o : seed.comments) s.comments.put(o.id, o);
		s.xxt.addAll(seed.xxt);
		s.version = seed.version;
		return s;
	}

	long nextId() {
		return mNextId++;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	User userByLogin(String login) {
		for (User u : users.values()) {
			if (u.login.equals(login)) return u;
		}
		return null;
	}

	String newToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		return token;
	}

	/** 未知或已失效的令牌给 null */
	User userByToken(String token) {
		Long id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	void expireTokens(long userId) {
		for (Iterator<Long> it = tokens.values().iterator(); it.hasNext();) {
			if (it.next() == userId) it.remove();
		}
	}

	List<Clazz> classesOf(User u) {
		List<Clazz> list = new ArrayList<Clazz>();
		for (Clazz c : classes.values()) {
			if (c.members.contains(u.id)) list.add(c);
		}
		return list;
	}

	/** 两人同在的第一个班，没有则为 null */
	Clazz sharedClass(User a, User b) {
		for (Clazz c : classes.values()) {
			if (c.members.contains(a.id) && c.members.contains(b.id)) return c;
		}
		return null;
	}

	boolean canSee(User u, HomeWork hw) {
		Clazz c = classes.get(hw.clazz);
		return c != null && c.members.contains(u.id);
	}

	int commentCount(HomeWork hw) {
		int n = 0;
		for (Comment c : comments.values()) {
			if (c.homework == hw.id) n++;
		}
		return n;
	}

	// JSON，字段与应用里的 bean 一致

	JsonObject briefUserJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("name", u.name);
		o.addProperty("type", u.type);
		return o;
	}

	/** LoginResult 里的 user：带 classes: [{"clazz": {...}}] */
	JsonObject userJson(User u) {
		JsonObject o = briefUserJson(u);
		JsonArray arr = new JsonArray();
		for (Clazz c : classesOf(u)) {
			JsonObject cj = new JsonObject();
			cj.addProperty("id", c.id);
			cj.addProperty("remoteId", c.remoteId);
			cj.addProperty("name", c.name);
			cj.addProperty("gradeName", c.gradeName);
			School s = schools.get(c.school);
			JsonObject sj = new JsonObject();
			if (s != null) {
				sj.addProperty("id", s.id);
				sj.addProperty("remoteId", s.remoteId);
				sj.addProperty("name", s.name);
				sj.addProperty("province", s.province);
				sj.addProperty("city", s.city);
				sj.addProperty("country", s.country);
				sj.addProperty("type", s.type);
			}
			cj.add("school", sj);
			JsonObject wrap = new JsonObject();
			wrap.add("clazz", cj);
			arr.add(wrap);
		}
		o.add("classes", arr);
		return o;
	}

	String attachmentUrl(Attachment a) {
		return apiBase + "/attachment/" + a.id + "_" + a.file;
	}

	JsonObject attachmentJson(Attachment a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("type", a.type);
		o.addProperty("url", attachmentUrl(a));
		return o;
	}

	JsonObject homeWorkJson(HomeWork hw) {
		JsonObject o = new JsonObject();
		o.addProperty("id", hw.id);
		o.addProperty("subject", hw.subject);
		o.addProperty("createdAt", hw.createdAt);
		o.addProperty("commentCount", commentCount(hw));
		o.add("sender", briefUserJson(users.get(hw.sender)));
		JsonArray arr = new JsonArray();
		for (long id : hw.attachments) {
			arr.add(attachmentJson(attachments.get(id)));
		}
		o.add("attachments", arr);
		return o;
	}

	JsonObject commentJson(Comment c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("content", c.content);
		o.addProperty("commentedAt", c.commentedAt);
		o.add("commenter", briefUserJson(users.get(c.commenter)));
		return o;
	}
}
