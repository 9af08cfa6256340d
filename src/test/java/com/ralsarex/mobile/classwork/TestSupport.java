package com.ralsarex.mobile.classwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.im.service.ChatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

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
