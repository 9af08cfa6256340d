/*
 * Covers three settings screens against local servers: the notice switches and how a received chat
 * message then notifies, the password change sent to the server, and cache sizing and cleaning.
 * GraphicsMode NATIVE makes views really draw into bitmaps, so pixel can read back switch and bar
 * colours. Only the first test creates mTeacher, and tearDown closes it when present before
 * stopping the servers.
 */
package com.ralsarex.mobile.classwork.ui.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.ui.base.MySlipSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private Stubs mStubs;
    private TestSupport.ImPeer mTeacher;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        TestSupport.registerChatService();
    }

    @After
    public void tearDown() throws Exception {
        if (mTeacher != null) {
            mTeacher.closeBlocking();
        }
        mStubs.stop();
    }

    /**
     * Draws the whole view into a new ARGB bitmap and samples row 16 at x; the view must already
     * be laid out, since createBitmap throws on a zero width or height.
     */
    private static int pixel(View v, int x) {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp.getPixel(x, 16);
    }

    @Test
    public void noticeSwitchesAreSavedAndDecideHowAMessageNotifies() throws Exception {
        TestSupport.signIn("parent1", "parent123");
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        MySlipSwitch sound = notice.findViewById(R.id.setting_sound_switch);
        assertTrue(sound.getSwitchState());
        assertTrue(((MySlipSwitch) notice.findViewById(R.id.setting_vibrations_switch)).getSwitchState());
        // The same pixel is compared before and after the click, so the check does not depend on
        // exact switch colours.
        int onPixel = pixel(sound, 2);
        sound.performClick();
        assertFalse(sound.getSwitchState());
        // 关时滑块画在左端
        assertTrue(onPixel != pixel(sound, 2));
        // The right title button saves, shows the success toast and closes the screen.
        notice.findViewById(R.id.title_btn_right).performClick();
        assertEquals(notice.getString(R.string.set_notice_success), ShadowToast.getTextOfLatestToast());
        assertTrue(notice.isFinishing());

        // 再打开：读回保存的值；改了不按确定就返回，不保存
        NoticeActivity again = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        // A new activity reads the settings back from storage rather than from the closed screen.
        MySlipSwitch vibrations = again.findViewById(R.id.setting_vibrations_switch);
        // Sound reads back off while vibrations stays on, because this second screen is left with
        // the left title button and its change is not saved.
        assertFalse(((MySlipSwitch) again.findViewById(R.id.setting_sound_switch)).getSwitchState());
        assertTrue(vibrations.getSwitchState());
        vibrations.performClick();
        again.findViewById(R.id.title_btn_left).performClick();
        assertTrue(again.isFinishing());

        // 老师发来消息：ChatService 按该用户的设置只震动不响铃
        mTeacher = new TestSupport.ImPeer(mStubs, "teacher", "teacher123");
        // Sent only after both screens have closed, so the notification reflects the settings
        // saved by the first screen alone.
        mTeacher.send("{\"action\":\"send\",\"to\":2,\"content\":\"明天带尺子\",\"content_type\":\"txt\"}");
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Vibrate and lights without DEFAULT_SOUND, matching sound off and vibration on.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
    }

    @Test
    public void passwordChangeKeepsNewPasswordOrShowsServerRefusal() {
        TestSupport.signIn("parent1", "parent123");
        PassWordActivity screen = Robolectric.buildActivity(PassWordActivity.class).setup().get();
        EditText oldPsw = screen.findViewById(R.id.et_oldpsw);
        EditText newPsw = screen.findViewById(R.id.et_newpsw);
        // A wrong old password still goes to the server, whose refusal text shows as a toast; the
        // screen stays open and the stored password is unchanged.
        oldPsw.setText("wrong");
        newPsw.setText("parent999");
        screen.findViewById(R.id.title_btn_right).performClick();
        TestSupport.waitFor("refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals("parent123", TestSupport.app().getAccountManager().getAccount().getAccountPassword());

        // 新旧相同：不发请求
        int toasts = ShadowToast.shownToastCount();
        // The toast count taken just before lets the test show that equal passwords produce no
        // toast, so nothing was sent and answered.
        oldPsw.setText("parent123");
        newPsw.setText("parent123");
        screen.findViewById(R.id.title_btn_right).performClick();
        TestSupport.advance(100);
        assertEquals(toasts, ShadowToast.shownToastCount());

        newPsw.setText("parent999");
        // With the right old password and a different new one, the screen closes with the success
        // toast.
        screen.findViewById(R.id.title_btn_right).performClick();
        TestSupport.waitFor("success", screen::isFinishing);
        assertEquals(screen.getString(R.string.user_info_set_success), ShadowToast.getTextOfLatestToast());
        // 保存在后台线程先清默认再写入，其间可能暂无默认账号
        TestSupport.waitFor("saved account", () -> {
            Account saved = TestSupport.app().getDataSource().getDefaultAccount();
            return saved != null && "parent999".equals(saved.getAccountPassword());
        });
        // Checked after the wait, so the new default is the same account holding the new password
        // and not some other account.
        assertEquals("parent1", TestSupport.app().getDataSource().getDefaultAccount().getAccountName());
    }

    /**
     * Fills a file with size zero bytes; only the length matters for the cache sizes.
     */
    private static void write(File dir, String name, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void cacheSizesShownAsBarAndCleaned() throws Exception {
        File images = TestSupport.app().getWorkspaceImages();
        File voice = TestSupport.app().getWorkspaceVoide();
        // Pictures total 2048 + 1024 in sub = 3072 bytes, shown as 3.0KB, and voice 1024 bytes as
        // 1.0KB, so the cache is 4096 bytes, 4.0KB; the subfolder shows sizes are summed through
        // nested folders.
        write(images, "a.png", 2048);
        new File(images, "sub").mkdirs();
        write(new File(images, "sub"), "b.png", 1024);
        write(voice, "c.spx", 1024);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 200 blocks with 100 free and 100 available; at the shadow's 4096-byte block size 100
        // blocks are 409600 bytes, shown in sd_size as 400.0KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 100, 100);
        CacheSetActivity screen = Robolectric.buildActivity(CacheSetActivity.class).setup().get();
        View chart = screen.findViewById(R.id.cache_chart);
        // Sizes are worked out off the main thread, and the chart becoming visible marks them
        // done.
        TestSupport.waitFor("sizes", () -> chart.getVisibility() == View.VISIBLE);
        assertEquals("4.0KB", ((TextView) screen.findViewById(R.id.tv_cachesize)).getText().toString());
        assertEquals("3.0KB", ((TextView) screen.findViewById(R.id.tv_cache_pic)).getText().toString());
        assertEquals("1.0KB", ((TextView) screen.findViewById(R.id.tv_cache_audio)).getText().toString());
        assertEquals("400.0KB", ((TextView) screen.findViewById(R.id.sd_size)).getText().toString());
        // 图片占四分之三（橙），语音占四分之一（绿）
        View bar = ((ViewGroup) screen.findViewById(R.id.chartlayout)).getChildAt(0);
        // Pictures take the first three quarters and voice the last quarter, so 7/10 of the width
        // lands in orange and 8/10 in green, e.g. width 400 gives x=280 and x=320 around the
        // boundary at 300.
        assertEquals(Color.rgb(219, 124, 0), pixel(bar, bar.getWidth() * 7 / 10));
        assertEquals(Color.rgb(95, 158, 14), pixel(bar, bar.getWidth() * 8 / 10));

        screen.findViewById(R.id.btn_clean).performClick();
        // Cleaning empties both folders, sub included, then sets the chart to INVISIBLE and zeroes
        // the sizes.
        TestSupport.waitFor("cleaned", () -> chart.getVisibility() == View.INVISIBLE);
        assertEquals("0B", ((TextView) screen.findViewById(R.id.tv_cachesize)).getText().toString());
        assertEquals("0B", ((TextView) screen.findViewById(R.id.tv_cache_pic)).getText().toString());
        assertEquals(0, images.list().length);
        assertEquals(0, voice.list().length);

        // 图表隐藏后清理按钮不起作用
        write(voice, "d.spx", 10);
        // The new 10-byte file is still there after the click, so the count of 1 shows no cleaning
        // ran.
        screen.findViewById(R.id.btn_clean).performClick();
        TestSupport.advance(100);
        assertEquals(1, voice.list().length);
    }
}
