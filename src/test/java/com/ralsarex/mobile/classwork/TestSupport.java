package com.ralsarex.mobile.classwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.im.service.ChatService;
import com.ralsarex.mobile.classwork.support.task.network.LoginTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;
import com.ralsarex.mobile.classwork.ui.homework.HomeWorkListFragment;
import com.ralsarex.mobile.classwork.ui.login.LoginActivity;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.Stubs;

/**
 * 测试公用：启动桩服务器并让应用指向它们，像 Android 一样把 ChatService 的 binder 交给 bindService，
 * 等待后台请求与主线程消息，并按应用的请求启动下一个界面。
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** 在空闲端口启动桩服务器，地址设置指向它们 */
    public static Stubs startServers() throws Exception {
        Stubs stubs = Stubs.start(0, 0);
        stubs.setSystemProperties();
        return stubs;
    }

    public static SchoolApp app() {
        return (SchoolApp) RuntimeEnvironment.getApplication();
    }

    /** 注册 ChatService 的真实 binder，之后应用的 bindService 会连接到它 */
    public static ChatService registerChatService() {
        SchoolApp app = app();
        Intent intent = new Intent(app, ChatService.class);
        ChatService service = Robolectric.buildService(ChatService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.onBind(intent));
        return service;
    }

    /** 运行主线程消息，直到 condition 成立（后台任务在真实线程上运行），超时则失败 */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 主线程时钟前进 ms 毫秒（动画、延时消息） */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** 应用从 activity 请求启动的下一个界面，像 Android 一样创建并显示它 */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        return controller.setup().get();
    }

    /** 在登录界面以该账号登录，等到聊天服务签入 IM 并存下好友列表；返回登录界面（主界面为其下一个界面） */
    public static LoginActivity signIn(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText(name);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor("the login of " + name, login::isFinishing);
        waitFor("the IM friends of " + name, () -> count(Ws.ContactTable.CONTENT_URI, "account_name=?", name) > 0);
        waitFor("the IM session of " + name, () -> {
            try {
                return app().getChatService().ready();
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        return login;
    }

    /** provider 中符合条件的行数 */
    public static int count(Uri uri, String selection, String... args) {
        Cursor c = app().getContentResolver().query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** 第二个 IM 客户端：以另一个种子用户（令牌来自 api/login）登录桩 IM 服务器，收下发来的消息 */
    public static class ImPeer extends WebSocketClient {
        private final BlockingQueue<JSONObject> mReceived = new LinkedBlockingQueue<JSONObject>();

        public ImPeer(Stubs stubs, String name, String password) throws Exception {
            super(new URI(stubs.getImUrl()));
            InputStream in = new URL(stubs.getApiUrl() + "/api/login?login_name=" + name + "&password=" + password)
                    .openStream();
            String token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("token");
            in.close();
            connectBlocking();
            send(new JSONObject().put("action", "login").put("token", token).toString());
            next("auth-success");
        }

        /** 运行主线程直到收到该 type 的消息（跳过其他的） */
        public JSONObject next(String type) {
            JSONObject[] got = new JSONObject[1];
            waitFor("a " + type + " message at the peer", () -> {
                JSONObject o;
                while (got[0] == null && (o = mReceived.poll()) != null) {
                    if (type.equals(o.optString("type"))) got[0] = o;
                }
                return got[0] != null;
            });
            return got[0];
        }

        @Override
        public void onMessage(String message) {
            try {
                mReceived.add(new JSONObject(message));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** 用 LoginTask 向桩服务器登录，把所得账号设为当前账号（不写数据库），像登录界面那样填好账号 */
    public static Account useAccount(String name, String password) {
        LoginResult result = new LoginTask(RequestUtils.createLoginParams(name, password)).syncExecute();
        Account account = new Account();
        account.setAccountName(name);
        account.setAccountPassword(password);
        account.setRemember(1);
        account.setAccessToken(result.token);
        account.setUser(result.shequUser);
        app().getAccountManager().setAccount(account, false);
        return account;
    }

    /** 像点左侧菜单的“作业”那样打开作业列表，返回它（列表由它自己从本地与服务器载入） */
    public static HomeWorkListFragment openHomeWork(MainActivity main) {
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return (HomeWorkListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** 以当前账号的令牌向桩服务器 POST 一个表单（准备数据用），返回应答正文 */
    public static String apiPost(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("classwork.api") + "/" + path)
                .openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write((form + "&token=" + app().getSQAccessToken()).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** 界面上可见的文字 */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
