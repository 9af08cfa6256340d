/*
 * Checks that both contact lists under the chats menu open a chat with the right title. A teacher
 * peer first posts to class 11 so the class list has a last message to show. The left menu opens
 * the chats screen, whose child container holds the person list first and the class list after its
 * tab is tapped. Rows are found by the start of a text view's text, and clicked through the list's
 * own item-click path so the fragment's listener runs.
 */
package com.ralsarex.mobile.classwork.ui.im;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.im.service.ChatService;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class ChatsFragmentTest {

    private Stubs mStubs;
    private ChatService mService;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        mService = TestSupport.registerChatService();
    }

    @After
    public void tearDown() {
        mService.onDestroy();
        mStubs.stop();
    }

    /** 点列表中文字以 text 开头的那一行 */
    private static void click(AbsListView list, int textId, String text) {
        // Rows load asynchronously, so this waits until a matching visible row exists before
        // clicking.
        TestSupport.waitFor("a row " + text, () -> row(list, textId, text) != null);
        View row = row(list, textId, text);
        // Turns the visible child back into its adapter position, which also accounts for any
        // header rows, and passes the adapter's id so the listener sees what a real tap would give
        // it.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Scans only visible children and returns the first whose text view starts with the text, so a
     * name followed by extra text still matches. It returns null when no row matches or a row
     * lacks that view.
     */
    private static View row(AbsListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().startsWith(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static String title(NewChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.title_name)).getText().toString();
    }

    @Test
    public void bothContactListsOpenTheChat() throws Exception {
        MainActivity main = TestSupport.startNext(TestSupport.signIn("parent1", "parent123"), MainActivity.class);
        TestSupport.ImPeer teacher = new TestSupport.ImPeer(mStubs, "teacher", "teacher123");
        // group_id 11 is the class the later assertion expects to read "三年级一班" with this message
        // as its last line.
        teacher.send(new JSONObject().put("action", "send").put("group_id", 11).put("content", "明天春游").toString());
        TestSupport.waitFor("the class message", () -> TestSupport.count(Ws.MessageTable.CONTENT_URI, "body=?", "明天春游") == 1);
        // The message is already stored locally, so the teacher's connection can close before the
        // UI is checked.
        teacher.closeBlocking();
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        // Position 2 of the left menu, with id 2, is the entry that shows the chats screen in
        // main_content.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        TestSupport.advance(500);
        Fragment chats = main.getSupportFragmentManager().findFragmentById(R.id.main_content);

        // The contact fragment wraps its list in a pull-to-refresh view; getRefreshableView
        // returns the inner AbsListView that holds the rows.
        AbsListView persons = ((ChatContactFragment) chats.getChildFragmentManager()
                .findFragmentById(R.id.container)).getList().getRefreshableView();
        click(persons, R.id.name_text, "刘洋家长");
        NewChatActivity chat = TestSupport.startNext(main, NewChatActivity.class);
        assertEquals("刘洋家长", title(chat));

        // Switching to the class tab swaps the child fragment in the same container and renames
        // the title.
        chats.getView().findViewById(R.id.chat_contact_group).performClick();
        TestSupport.advance(500);
        assertEquals(main.getString(R.string.chat_contact_group),
                ((TextView) chats.getView().findViewById(R.id.title_name)).getText().toString());
        AbsListView classes = ((ChatContactGroupFragment) chats.getChildFragmentManager()
                .findFragmentById(R.id.container)).getList().getRefreshableView();
        TestSupport.waitFor("the class row", () -> row(classes, R.id.group_name, "三年级一班") != null);
        // The class row shows the latest group message received above.
        assertEquals("明天春游", ((TextView) row(classes, R.id.group_name, "三年级一班")
                .findViewById(R.id.group_talk_content)).getText().toString());
        click(classes, R.id.group_name, "三年级一班");
        chat = TestSupport.startNext(main, NewChatActivity.class);
        assertEquals("三年级一班", title(chat));
    }
}
