/*
 * Exercises the chat-threads screen a signed-in parent sees, with incoming messages injected
 * through stub IM peers that sign in as other users. Each received message is awaited in the local
 * message table before any thread assertions. Rows are flattened to name|last content|unread
 * strings so order and content compare as one list. A popup filter narrows the threads, and
 * synthetic swipes and taps on list rows open chats, reveal the delete button or scroll. Every
 * peer opened in a test is kept in mPeers and closed in tearDown before the chat service and stubs
 * shut down.
 */
package com.ralsarex.mobile.classwork.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.im.service.ChatService;
import com.ralsarex.mobile.classwork.ui.homework.HomeWorkListFragment;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class ChatsActivityTest {

    private Stubs mStubs;
    private ChatService mService;
    /**
     * Collects every peer connection made by receive so tearDown can close them all, even when an
     * assertion fails midway.
     */
    private final List<TestSupport.ImPeer> mPeers = new ArrayList<TestSupport.ImPeer>();

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        mService = TestSupport.registerChatService();
    }

    @After
    public void tearDown() throws Exception {
        // Peers close first, while the stub servers they talk to are still running.
        for (TestSupport.ImPeer peer : mPeers) peer.closeBlocking();
        mService.onDestroy();
        mStubs.stop();
    }

    private void receive(String from, String password, String content, String type) throws Exception {
        TestSupport.ImPeer peer = new TestSupport.ImPeer(mStubs, from, password);
        mPeers.add(peer);
        // Addresses user id 2, the id the login test shows parent1 has, so the message lands in
        // the signed-in account.
        peer.send(new JSONObject().put("action", "send").put("to", 2).put("content", content)
                .put("content_type", type).toString());
        // The body must appear exactly once in the message table before returning, which keeps
        // later thread assertions from racing the delivery.
        TestSupport.waitFor("the message " + content, () -> TestSupport.count(Ws.MessageTable.CONTENT_URI,
                "body=?", content) == 1);
    }

    /** 各行的名字、最后一条消息与未读数 */
    private static List<String> rows(ListView list) {
        // Only visible children are read, so rows scrolled off screen are left out. The unread
        // column is empty when its badge is not VISIBLE, for example "李老师|收到|" once read.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView unread = (TextView) row.findViewById(R.id.unread_count);
            out.add(((TextView) row.findViewById(R.id.name_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.content_text)).getText() + "|"
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        return out;
    }

    /**
     * Opens the title's filter popup and picks the item at position; the tests use 0 for homework
     * threads, 1 for chat threads and 2 for all. The clock then moves 500 ms so the list can
     * refresh.
     */
    private static void filter(View fragment, int position) {
        fragment.findViewById(R.id.title_name_layout).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
        TestSupport.advance(500);
    }

    /**
     * Horizontal-only gesture: dx of 0 is a tap and a negative dx such as -80 is a leftward swipe.
     */
    private static void touch(ListView list, int row, float dx) {
        touch(list, row, dx, 0);
    }

    /** 在第 row 行按下，横移 dx、竖移 dy 后抬起 */
    private static void touch(ListView list, int row, float dx, float dy) {
        View child = list.getChildAt(row);
        // Presses at the list's horizontal middle and the row's vertical centre; child.getTop() is
        // in list coordinates, so y lands inside that row.
        float x = list.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share down time t, and the release comes 100 ms later, moved by (dx, dy).
        // The list therefore sees one gesture whose total movement decides tap, swipe or scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        TestSupport.advance(500);
    }

    @Test
    public void showsThreadsFiltersThemOpensAChatAndDeletesAThread() throws Exception {
        // Signs in as parent1 and starts whatever screen sign-in launched as MainActivity.
        MainActivity main = TestSupport.startNext(TestSupport.signIn("parent1", "parent123"), MainActivity.class);
        receive("teacher", "teacher123", "收到", "txt");
        receive("parent2", "parent456", "明天见", "txt");
        receive("teacher", "teacher123", "语文：背诵《静夜思》", "homework");
        View fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        ListView list = (ListView) fragment.findViewById(R.id.list);
        TestSupport.waitFor("three threads", () -> list.getChildCount() == 3);
        // Newest thread is first. The homework from the teacher is a separate thread from the
        // teacher's text chat, so the same name shows twice, each with one unread.
        assertEquals("[李老师|[作业]|1, 刘洋家长|明天见|1, 李老师|收到|1]", rows(list).toString());

        filter(fragment, 0);
        assertEquals("[李老师|[作业]|1]", rows(list).toString());
        filter(fragment, 1);
        assertEquals("[刘洋家长|明天见|1, 李老师|收到|1]", rows(list).toString());
        filter(fragment, 2);
        // The "all" filter brings back all three threads.
        assertEquals(3, list.getChildCount());

        // 轻点聊天会话：打开与她的聊天，标题按 id 查出；上次按下的那一行筛选后不在了也照样
        touch(list, 2, -80);
        filter(fragment, 1);
        // Under the chat filter, row 0 is parent2's thread, and the opened chat's title must come
        // from that row's buddy id.
        touch(list, 0, 0);
        NewChatActivity chat = TestSupport.startNext(main, NewChatActivity.class);
        assertEquals("刘洋家长", ((TextView) chat.findViewById(R.id.title_name)).getText().toString());

        // 筛选下左滑露出删除，确认后该会话及其消息都删掉；轻点读的是列表显示的行
        touch(list, 0, -80);
        View delete = list.getChildAt(0).findViewById(R.id.chat_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the thread gone", () -> list.getChildCount() == 1);
        assertEquals("[李老师|收到|1]", rows(list).toString());
        // Buddy id 3 is parent2, as the person chat opened in NewChatActivityTest shows, so none
        // of that conversation's messages remain.
        assertEquals(0, TestSupport.count(Ws.MessageTable.CONTENT_URI, "buddy_id=3"));
        // The only row left is the teacher's chat, and tapping it must open that chat, not the
        // deleted one.
        touch(list, 0, 0);
        chat = TestSupport.startNext(main, NewChatActivity.class);
        assertEquals("李老师", ((TextView) chat.findViewById(R.id.title_name)).getText().toString());

        // 轻点作业会话：显示作业列表
        filter(fragment, 0);
        // A homework thread opens no activity; instead the main content is replaced by the
        // homework list fragment.
        touch(list, 0, 0);
        assertEquals(HomeWorkListFragment.class, main.getSupportFragmentManager()
                .findFragmentById(R.id.main_content).getClass());
    }

    @Test
    public void aDragAcrossARowOpensNothing() throws Exception {
        MainActivity main = TestSupport.startNext(TestSupport.signIn("parent1", "parent123"), MainActivity.class);
        receive("parent2", "parent456", "明天见", "txt");
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView()
                .findViewById(R.id.list);
        TestSupport.waitFor("the thread", () -> list.getChildCount() == 1);

        // 竖着拖过这一行（滚动）不是轻点：不打开聊天
        touch(list, 0, 0, 120);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deletesANoticeThreadAndKeepsTheNotice() throws Exception {
        MainActivity main = TestSupport.startNext(TestSupport.signIn("parent1", "parent123"), MainActivity.class);
        receive("teacher", "teacher123", "周五开家长会", "notice");
        View fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        ListView list = (ListView) fragment.findViewById(R.id.list);
        TestSupport.waitFor("the notice thread", () -> list.getChildCount() == 1);
        assertEquals("[李老师|[通知]|1]", rows(list).toString());

        // 左滑删除通知会话：会话行删掉，通知仍留在通知中心
        touch(list, 0, -80);
        list.getChildAt(0).findViewById(R.id.chat_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the notice thread gone", () -> list.getChildCount() == 0);
        // The thread row with msg_type 5 is removed, while the one message of type 5 it pointed to
        // stays in the message table.
        assertEquals(0, TestSupport.count(Ws.ThreadTable.CONTENT_URI, "msg_type=5"));
        assertEquals(1, TestSupport.count(Ws.MessageTable.CONTENT_URI, "type=5"));
    }
}
