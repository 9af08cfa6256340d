/*
 * Tests the chat screen for parent1 against a live stub peer signed in as parent2, who receives
 * whatever the screen sends. Each test opens the activity from an intent built by
 * NewChatActivity.getIntent, sends text, a picture or a voice note, and checks both the wire
 * message the peer gets and the newest row stored for the account. The picture case first expires
 * tokens so the upload fails, then signs in again and resends by tapping the failed row. Uploaded
 * media is downloaded back from the message's URL and compared byte for byte with the local file.
 */
package com.ralsarex.mobile.classwork.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.im.service.ChatService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class NewChatActivityTest {

    private Stubs mStubs;
    private ChatService mService;
    /**
     * Peer signed in as parent2, the receiving side for everything sent in these tests.
     */
    private TestSupport.ImPeer mPeer;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        mService = TestSupport.registerChatService();
        // parent1 must be signed in before any activity opens, since lastMessage reads rows saved
        // under that account name.
        TestSupport.signIn("parent1", "parent123");
        mPeer = new TestSupport.ImPeer(mStubs, "parent2", "parent456");
    }

    @After
    public void tearDown() throws Exception {
        mPeer.closeBlocking();
        mService.onDestroy();
        mStubs.stop();
    }

    private static NewChatActivity open(Intent intent) {
        // Full create-start-resume setup, so views and listeners are ready for clicks.
        return Robolectric.buildActivity(NewChatActivity.class, intent).setup().get();
    }

    /** 本账号存下的最后一条消息：type|is_inbound|outbound_status|body */
    private static String lastMessage() {
        Cursor c = TestSupport.app().getContentResolver().query(Ws.MessageTable.CONTENT_URI,
                new String[] { "type", "is_inbound", "outbound_status", "body" }, "account_name=?",
                new String[] { "parent1" }, "_id desc");
        try {
            // Newest row first thanks to the _id desc order. It returns null when parent1 has no
            // messages yet, giving a string such as "1|0|1|hello".
            return c.moveToFirst() ? c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getString(3) : null;
        } finally {
            // The cursor closes even when a getter throws.
            c.close();
        }
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body into memory, which is fine for the small seed files compared
            // here.
            return in.readAllBytes();
        }
    }

    @Test
    public void sendsTextToAPersonAndToAClass() throws Exception {
        // The one-argument intent targets person 3, and the title below shows it is parent2.
        NewChatActivity chat = open(NewChatActivity.getIntent(TestSupport.app(), 3));
        assertEquals("刘洋家长", ((TextView) chat.findViewById(R.id.title_name)).getText().toString());
        ((EditText) chat.findViewById(R.id.chat_edit)).setText("今天的作业是什么？");
        chat.findViewById(R.id.chat_send).performClick();
        JSONObject got = mPeer.next("message");
        // A person chat carries the sender id 2 (parent1) and a group_id of 0.
        assertEquals("今天的作业是什么？|txt|2|0", got.getString("content") + "|" + got.getString("content_type")
                + "|" + got.getJSONObject("from").getLong("id") + "|" + got.getLong("group_id"));
        // The input box is cleared after a successful send.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_edit)).getText().toString());
        // Stored as type 1, not inbound, outbound_status 1.
        assertEquals("1|0|1|今天的作业是什么？", lastMessage());
        assertTrue(TestSupport.visibleTexts(chat.findViewById(R.id.chat_list)).contains("今天的作业是什么？"));

        // The three-argument intent opens group 11 with the given title, and starts with no
        // messages shown.
        NewChatActivity group = open(NewChatActivity.getIntent(TestSupport.app(), 11, "三年级一班"));
        assertEquals("三年级一班", ((TextView) group.findViewById(R.id.title_name)).getText().toString());
        assertEquals(0, ((ListView) group.findViewById(R.id.chat_list)).getCount());
        ((EditText) group.findViewById(R.id.chat_edit)).setText("大家好");
        group.findViewById(R.id.chat_send).performClick();
        got = mPeer.next("message");
        assertEquals("大家好|11", got.getString("content") + "|" + got.getLong("group_id"));
    }

    @Test
    public void sendsAPictureAndResendsItAfterAFailedUpload() throws Exception {
        NewChatActivity chat = open(NewChatActivity.getIntent(TestSupport.app(), 3));
        File picture = new File(Stubs.SEED_DIR, "homework_picture.png").getAbsoluteFile();
        // Expiring parent1's tokens makes the coming upload fail, so the message is saved with a
        // failed status instead of being sent.
        mStubs.expireTokens("parent1");
        chat.findViewById(R.id.chat_picture).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery result points straight at the seed file, so the stored body is that file's
        // URI.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String body = Uri.fromFile(picture).toString();
        // Failed uploads are kept with type 3 and outbound_status -1 and the local URI as body.
        TestSupport.waitFor("the failed upload", () -> ("3|0|-1|" + body).equals(lastMessage()));
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        TestSupport.waitFor("the failure shown", () -> TestSupport.visibleTexts(list).contains(
                chat.getString(R.string.chat_send_failed)));

        // 重新登录得到新令牌后，点这条消息重发
        TestSupport.signIn("parent1", "parent123");
        // Tapping a failed message resends it.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        JSONObject got = mPeer.next("message");
        assertEquals("picture", got.getString("content_type"));
        // The peer gets a URL rather than the bytes, and downloading it must yield exactly the
        // picked file.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), download(got.getString("content")));
        TestSupport.waitFor("the picture sent", () -> ("3|0|1|" + body).equals(lastMessage()));
        // Still one message for parent1: the resend updated the failed row rather than adding a
        // new one.
        assertEquals(1, TestSupport.count(Ws.MessageTable.CONTENT_URI, "account_name=?", "parent1"));

        // 点发出的图片看大图，点大图关闭
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        BigImageActivity big = TestSupport.startNext(chat, BigImageActivity.class);
        ImageView image = (ImageView) big.findViewById(R.id.big_image);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertTrue(big.isFinishing());
    }

    @Test
    public void recordsAVoiceMessageWhileTheButtonIsHeldAndSendsIt() throws Exception {
        NewChatActivity chat = open(NewChatActivity.getIntent(TestSupport.app(), 3));
        TextView voice = (TextView) chat.findViewById(R.id.chat_voice);
        // Pressing the voice button starts recording and switches its label to the release prompt.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(chat.getString(R.string.chat_release_to_send), voice.getText().toString());
        // Real 300 ms of recording time before release, because the recorder runs on the wall
        // clock.
        Thread.sleep(300);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(chat.getString(R.string.chat_hold_to_talk), voice.getText().toString());

        JSONObject got = mPeer.next("message");
        assertEquals("audio", got.getString("content_type"));
        // Audio content is "seconds,url". The limit of 2 keeps any commas in the URL inside the
        // second part.
        String[] secondsAndUrl = got.getString("content").split(",", 2);
        int seconds = Integer.parseInt(secondsAndUrl[0]);
        assertTrue(seconds >= 1);
        // The stored row's body begins with the same seconds and a comma; what follows is the
        // local recording's path.
        String sent = "2|0|1|" + seconds + ",";
        TestSupport.waitFor("the voice sent", () -> lastMessage().startsWith(sent));
        // Reads the local recording from the path after the prefix, so the test can check both its
        // format and that the upload matches it.
        byte[] recorded = Files.readAllBytes(new File(lastMessage().substring(sent.length())).toPath());
        // "OggS" is the capture pattern at the start of every Ogg page, so the recording is an Ogg
        // file.
        assertEquals("OggS", new String(recorded, 0, 4, "ISO-8859-1"));
        assertArrayEquals(recorded, download(secondsAndUrl[1]));
        assertTrue(TestSupport.visibleTexts(chat.findViewById(R.id.chat_list)).contains(
                chat.getString(R.string.chat_voice_seconds, seconds)));
    }
}
