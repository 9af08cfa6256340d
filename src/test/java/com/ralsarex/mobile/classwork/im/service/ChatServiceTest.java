package com.ralsarex.mobile.classwork.im.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.im.IChatService;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.ui.im.NewChatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class ChatServiceTest {

    private Stubs mStubs;
    private ChatService mService;
    private TestSupport.ImPeer mPeer;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        mService = TestSupport.registerChatService();
    }

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) mPeer.closeBlocking();
        mService.onDestroy();
        mStubs.stop();
    }

    private static List<String> rows(Cursor c) {
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
            out.add(b.toString());
        }
        c.close();
        return out;
    }

    private static List<String> query(android.net.Uri uri, String[] columns, String order) {
        return rows(TestSupport.app().getContentResolver().query(uri, columns, "account_name=?",
                new String[] { "parent1" }, order));
    }

    private void peerSends(String target, long id, String content) throws Exception {
        mPeer.send(new JSONObject().put("action", "send").put(target, id).put("content", content)
                .put("content_type", "txt").toString());
    }

    @Test
    public void loginSignsInOverTheSocketAndStoresFriends() throws Exception {
        TestSupport.signIn("parent1", "parent123");
        assertEquals("[1|李老师|1, 3|刘洋家长|1, 11|三年级一班|2]", query(Ws.ContactTable.CONTENT_URI,
                new String[] { "id", "name", "contact_type" }, "contact_type, id").toString());
    }

    @Test
    public void pictureSentWithoutAnOpenSocketIsMarkedFailedAndItsThreadEnds() throws Exception {
        // 像应用那样在登录后建服务（服务建时读当前账号），但不签入 IM
        TestSupport.useAccount("parent1", "parent123");
        mService.onDestroy();
        mService = TestSupport.registerChatService();
        File picture = new File(Stubs.SEED_DIR, "homework_picture.png").getAbsoluteFile();
        IChatService chat = (IChatService) mService.onBind(null);
        chat.sendPicFile(3, picture.getPath(), 0, 0);
        TestSupport.waitFor("the picture marked failed", () -> TestSupport.count(Ws.MessageTable.CONTENT_URI,
                "account_name=? AND type=3 AND outbound_status=-1", "parent1") == 1);
        TestSupport.waitFor("the upload thread to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(ChatService.class.getName() + "$"))
                        && Arrays.stream(stack).anyMatch(f -> "android.os.Looper".equals(f.getClassName()) && "loop".equals(f.getMethodName()))));
    }

    @Test
    public void incomingMessageIsStoredCountedAndNotifiedUnlessItsChatIsOpen() throws Exception {
        TestSupport.signIn("parent1", "parent123");
        mPeer = new TestSupport.ImPeer(mStubs, "parent2", "parent456");
        ShadowNotificationManager nm = shadowOf((NotificationManager) TestSupport.app()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        String[] thread = { "buddy_id", "chat_type", "msg_body", "msg_type", "unread_count" };

        peerSends("to", 2, "明天见");
        peerSends("to", 2, "带上作业本");
        TestSupport.waitFor("two messages", () -> TestSupport.count(Ws.ThreadTable.CONTENT_URI,
                "unread_count=2") == 1);
        assertEquals("[3|3|明天见|1|1|0, 3|3|带上作业本|1|1|0]", query(Ws.MessageTable.CONTENT_URI,
                new String[] { "buddy_id", "sender_id", "body", "type", "is_inbound", "chat_type" }, "_id").toString());
        assertEquals("[3|0|带上作业本|1|2]", query(Ws.ThreadTable.CONTENT_URI, thread, null).toString());
        assertEquals(1, nm.size());
        assertEquals("带上作业本", shadowOf(nm.getAllNotifications().get(0)).getContentText());

        // 打开与她的聊天：通知取消，未读清零，此时来的消息不通知
        Robolectric.buildActivity(NewChatActivity.class,
                NewChatActivity.getIntent(TestSupport.app(), 3)).setup();
        TestSupport.waitFor("the notification cancelled", () -> nm.size() == 0);
        peerSends("to", 2, "好的");
        TestSupport.waitFor("the third message", () -> TestSupport.count(Ws.MessageTable.CONTENT_URI,
                "body=?", "好的") == 1);
        assertEquals("[3|0|好的|1|0]", query(Ws.ThreadTable.CONTENT_URI, thread, null).toString());
        assertEquals(0, nm.size());

        // 班级消息属于另一会话，照样通知
        peerSends("group_id", 11, "全班注意");
        TestSupport.waitFor("the class notification", () -> nm.size() == 1);
        assertEquals("[11|1|全班注意|1|1, 3|0|好的|1|0]", query(Ws.ThreadTable.CONTENT_URI, thread,
                "buddy_id desc").toString());
    }
}
