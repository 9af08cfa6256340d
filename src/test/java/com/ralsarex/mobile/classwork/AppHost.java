package com.ralsarex.mobile.classwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralsarex.mobile.classwork.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.Stubs;

/**
 * 启动命令（README）：在 127.0.0.1 上启动桩服务器（代码地址的端口 4840、4851），地址设置指向它们，
 * 在 Robolectric 中运行应用：启动 SplashActivity，运行主线程，像 Android 一样启动应用请求的每个界面，
 * 并打印应用显示的界面（界面名与可见文字）。名字不以 Test 结尾，surefire 不把它当作测试运行。
 */
@RunWith(ClassworkTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Stubs stubs = Stubs.start(4840, 4851);
        try {
            stubs.setSystemProperties();
            TestSupport.registerChatService();
            Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(current);
            for (int i = 0; i < 60; i++) {
                TestSupport.advance(500);
                Thread.sleep(50);
                Intent next = shadowOf(TestSupport.app()).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName(), true,
                            current.getClassLoader()).asSubclass(Activity.class);
                    current = Robolectric.buildActivity(cls, next).setup().get();
                    print(current);
                }
            }
        } finally {
            stubs.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + TestSupport.visibleTexts(activity.getWindow().getDecorView()));
    }
}
