/*
 * Drives the homework-writing screen end to end against stub servers, with a teacher signed in. A
 * shared helper picks a class by toggling its row's check box. One test sends homework with a
 * gallery picture and a short voice note, then checks that the list shows it. The other test
 * checks the missing-subject and missing-class refusals before a plain send. Each test starts the
 * stubs and the chat service in setUp and stops the stubs in tearDown, so every test begins from
 * the same seeded server data.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.HomeWork;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class WriteHomeWorkActivityTest {

    /**
     * Stub servers started for each test; setUp fills it and tearDown stops it, so each test sees
     * fresh seed data.
     */
    private Stubs mStubs;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        TestSupport.registerChatService();
    }

    @After
    public void tearDown() {
        mStubs.stop();
    }

    /** 在选班级的列表里勾上该班 */
    public static void chooseClass(Activity write, String name) {
        // The class list can fill after the activity is set up, so this polls until a TextView
        // with exactly this name exists. It then clicks the check box found in that name's parent
        // row. Each call toggles the box, so a second call for the same class unticks it.
        TestSupport.waitFor("the class " + name, () -> find(write.getWindow().getDecorView(), name) != null);
        ((View) find(write.getWindow().getDecorView(), name).getParent()).findViewById(R.id.check_box).performClick();
    }

    /**
     * Depth-first search over the view tree that returns the first TextView whose whole text
     * equals the given text, in child order. It returns null when nothing matches, which is the
     * condition the waitFor above polls on.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void touch(View v, int action) {
        // Sends a single touch event at (1, 1) with down and event times of 0, so callers control
        // the gesture by pairing ACTION_DOWN and ACTION_UP calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void teacherSendsHomeworkWithPictureAndVoiceThenSeesItInList() throws Exception {
        MainActivity main = HomeWorkListFragmentTest.login("teacher", "teacher123");
        HomeWorkListFragment list = TestSupport.openHomeWork(main);
        // The seeded teacher account starts with four homework rows; the send below is expected to
        // raise this to five.
        HomeWorkListFragmentTest.waitRows(list, 4);
        list.getView().findViewById(R.id.title_btn_right).performClick();
        ActivityController<WriteHomeWorkActivity> controller = Robolectric.buildActivity(WriteHomeWorkActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        WriteHomeWorkActivity write = controller.get();
        chooseClass(write, "三年级一班");
        ((EditText) write.findViewById(R.id.write_subject)).setText("科学：观察月亮");

        // 图库挡住本界面，选好后带图片回来
        write.findViewById(R.id.write_picture).performClick();
        Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Pausing and stopping mimics the gallery covering this screen. The picture is copied into
        // the cache dir while stopped, then restart, result delivery and resume follow the order a
        // real return from the gallery takes.
        controller.pause().stop();
        File png = new File(write.getCacheDir(), "moon.png");
        Files.copy(new File(Stubs.SEED_DIR, "homework_picture.png").toPath(), png.toPath());
        controller.restart();
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        controller.resume();
        // Upload finishes asynchronously; the thumbnail view becomes shown only once it has, so
        // the test waits on visibility rather than a fixed delay.
        TestSupport.waitFor("the picture uploaded", () -> write.findViewById(R.id.write_picture_image).isShown());

        View voice = write.findViewById(R.id.write_voice);
        touch(voice, MotionEvent.ACTION_DOWN);
        // A real 100 ms hold between press and release; the label check below expects even this
        // short recording to read as one second.
        Thread.sleep(100);
        touch(voice, MotionEvent.ACTION_UP);
        TextView voiceText = (TextView) write.findViewById(R.id.write_voice_text);
        TestSupport.waitFor("the voice uploaded", voiceText::isShown);
        assertEquals("语音 1秒", voiceText.getText().toString());

        write.findViewById(R.id.title_btn_right).performClick();
        // Sending is asynchronous and the screen finishes only after the server accepts it, so
        // finishing is the signal that the send completed.
        TestSupport.waitFor("the homework sent", write::isFinishing);
        assertEquals("作业已发布", ShadowToast.getTextOfLatestToast());

        list = TestSupport.openHomeWork(main);
        // Reopening the list reloads it from the server: one more row than the initial four, with
        // the new homework expected at position 0.
        HomeWorkListFragmentTest.waitRows(list, 5);
        HomeWork sent = (HomeWork) HomeWorkListFragmentTest.rows(list).getItem(0);
        assertEquals("科学：观察月亮", sent.subject);
        assertEquals(1, sent.getAttachmentbyType("picture").size());
        assertEquals(1, sent.getAttachmentbyType("audio").size());
    }

    @Test
    public void subjectAndClassAreRequiredAndPlainHomeworkIsSent() {
        MainActivity main = HomeWorkListFragmentTest.login("teacher", "teacher123");
        WriteHomeWorkActivity write = Robolectric.buildActivity(WriteHomeWorkActivity.class).setup().get();
        View send = write.findViewById(R.id.title_btn_right);
        chooseClass(write, "三年级二班");
        // Class is ticked but the subject is empty, so the subject check must fire first.
        send.performClick();
        assertEquals("请输入作业内容", ShadowToast.getTextOfLatestToast());

        ((EditText) write.findViewById(R.id.write_subject)).setText("数学：口算二十题");
        // The class is still ticked from the previous step, so this second toggle unticks it and
        // the send must now fail on the class check instead.
        chooseClass(write, "三年级二班");
        send.performClick();
        assertEquals("请选择班级", ShadowToast.getTextOfLatestToast());
        // Moving the clock 1000 ms forward shows that no delayed send or finish was scheduled by
        // the refused click.
        TestSupport.advance(1000);
        assertFalse(write.isFinishing());

        // Third toggle ticks the class again; with subject and class both set, the send goes
        // through and the activity finishes.
        chooseClass(write, "三年级二班");
        send.performClick();
        TestSupport.waitFor("the homework sent", write::isFinishing);
        HomeWorkListFragment list = TestSupport.openHomeWork(main);
        HomeWorkListFragmentTest.waitRows(list, 5);
        HomeWork sent = (HomeWork) HomeWorkListFragmentTest.rows(list).getItem(0);
        assertEquals("数学：口算二十题", sent.subject);
        assertTrue(sent.attachments.isEmpty());
    }
}
