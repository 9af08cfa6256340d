package stubs;

import java.io.File;

/**
 * 替身（stand-in）的入口：一起启动学校 HTTP API 的替身（ApiServer，代替 http://203.0.113.10:4840 与 OAuth 地址）和
 * IM 服务器的替身（ImServer，代替 ws://203.0.113.10:4851/im），二者共用一个内存中的 Store，每次启动都从
 * stubs/seed/seed.json（相对项目根目录）重新读入种子数据。都只监听 127.0.0.1。
 * 测试用 Stubs.start(0, 0) 取空闲端口，setSystemProperties() 让应用的地址设置指向这里，用完 stop()。
 * main 在代码的端口（4840、4851）上启动，供 README 的启动命令使用。
 */
public class Stubs {

	public static final String SEED_DIR = "stubs/seed";

	private final Store mStore;
	private final ImServer mIm;
	private final ApiServer mApi;

	private Stubs(Store store, ImServer im, ApiServer api) {
		mStore = store;
		mIm = im;
		mApi = api;
	}

	/** 端口为 0 时取空闲端口 */
	public static Stubs start(int apiPort, int imPort) throws Exception {
		Store store = Store.load(new File(SEED_DIR));
		ImServer im = new ImServer(store, imPort);
		im.begin();
		ApiServer api;
		try {
			api = new ApiServer(store, im, apiPort);
		} catch (Exception e) {
			im.end();
			throw e;
		}
		store.apiBase = "http://127.0.0.1:" + api.getPort();
		return new Stubs(store, im, api);
	}

	public int getApiPort() {
		return mApi.getPort();
	}

	public int getImPort() {
		return mIm.getPort();
	}

	/** 代替 http://203.0.113.10:4840 */
	public String getApiUrl() {
		return "http://127.0.0.1:" + getApiPort();
	}

	/** 代替 ws://203.0.113.10:4851/im */
	public String getImUrl() {
		return "ws://127.0.0.1:" + getImPort() + "/im";
	}

	/** 代替 http://api.auth-host.example/oauth/token */
	public String getOAuthUrl() {
		// Unlike the real token endpoint, which lives on a host of its own, here it is only a path
		// on the same local API server, so it moves with the API port.
		return getApiUrl() + "/oauth/token";
	}

	/** 让应用的三个地址设置（系统属性 classwork.api、classwork.im、classwork.oauth）指向这里 */
	public void setSystemProperties() {
		System.setProperty("classwork.api", getApiUrl());
		System.setProperty("classwork.im", getImUrl());
		System.setProperty("classwork.oauth", getOAuthUrl());
	}

	/** 发布的版本：code 大于应用送来的 versionCode 即有更新；forceUpdate 为强制更新 */
	public void setVersion(long code, String version, boolean forceUpdate) {
		synchronized (mStore) {
			mStore.version.code = code;
			mStore.version.version = version;
			mStore.version.forceUpdate = forceUpdate;
		}
	}

	/** 让该用户现有的令牌全部失效（之后的请求得 401 expired_token，IM 登录得 403） */
	public void expireTokens(String loginName) {
		synchronized (mStore) {
			Store.User u = mStore.userByLogin(loginName);
			if (u != null) mStore.expireTokens(u.id);
		}
	}

	public void stop() {
		mApi.stop();
		try {
			mIm.end();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		Stubs stubs = start(4840, 4851);
		System.out.println("API " + stubs.getApiUrl() + "  IM " + stubs.getImUrl() + "  OAuth " + stubs.getOAuthUrl());
	}
}
