/*
 * Checks the notice center against rows written straight into the message provider, as receive
 * does, before MainActivity is built. Types 4 and 5 for the signed-in parent1 are expected to show
 * as notices, while the type 1 chat and parent2's row must stay out. The unread badge is read from
 * menu row 0's menu_child_num and list texts come from freshly built adapter views; pull sends a
 * downward drag to refresh the list.
 */
package com.ralsarex.mobile.classwork.ui.noticecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.ui.homework.HomeWorkListFragment;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class NoticeCenterFragmentTest {

    private static final long T = 1700000000000L;
    private Stubs mStubs;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        TestSupport.registerChatService();
        TestSupport.useAccount("parent1", "parent123");
    }

    @After
    public void tearDown() {
        mStubs.stop();
    }

    /** 像 ChatService 那样存下一条收到的群消息 */
    private static void receive(String account, int type, String body, long time) {
        // All rows share sender, buddy, chat_type and the inbound flag, so they differ only in
        // account, type, body and time.
        ContentValues cv = new ContentValues();
        cv.put("account_name", account);
        cv.put("sender_id", 1L);
        cv.put("body", body);
        cv.put("is_inbound", 1);
        cv.put("type", type);
        cv.put("sent_time", time);
        cv.put("received_time", time);
        cv.put("buddy_id", 11L);
        cv.put("chat_type", 1);
        TestSupport.app().getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
    }

    private static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Only data rows are read: header views come first and footer views last in the adapter,
        // e.g. one header and two notices gives i from 1 to 2.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String unread(ListView menu) {
        TextView num = (TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.menu_child_num);
        // A hidden badge gives "", so the tests can compare it with "" rather than a stale number.
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
    }

    private static void pull(View view) {
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 },
                { MotionEvent.ACTION_UP, 400 } }) {
            // Down at y=10, then move and up at y=400, all at x=50, make a 390-pixel downward
            // drag; every event uses time 0 and no meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        }
    }

    @Test
    public void listsStoredNoticesNewestFirstAndOpensHomework() {
        receive("parent1", 4, "新作业：语文第三课", T);
        receive("parent1", 5, "周五开家长会", T + 60000);
        receive("parent1", 1, "你好", T + 120000);
        receive("parent2", 5, "别人的通知", T + 180000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        // Three counts all of parent1's rows, the chat included; opening the notice center marks
        // the two notices read, leaving 1.
        assertEquals("3", unread(menu));
        // Row 3 opens the notice center.
        menu.performItemClick(null, 3, 3);
        TestSupport.advance(1000);
        NoticeCenterFragment notices = (NoticeCenterFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_content);
        ListView list = notices.getListView();
        // Newest first: the notice sent at T + 60000 comes before the one at T, and neither the
        // chat nor parent2's row appears.
        assertEquals(Arrays.asList("周五开家长会", "新作业：语文第三课"), rows(list, R.id.notice_text));
        // Times use the pattern yyyy-MM-dd HH:mm in the default time zone; index 1 is the older
        // notice, sent at T.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(T)), rows(list, R.id.notice_time).get(1));
        assertEquals("1", unread(menu));

        // A notice arriving while the list is open raises the badge to 2 but stays off the list
        // until the pull refresh.
        receive("parent1", 5, "下周一放假", T + 240000);
        TestSupport.advance(1000);
        assertEquals("2", unread(menu));
        pull(notices.getView().findViewById(R.id.base_pull_list));
        // After the refresh the new notice heads the list, and once the clock is advanced it also
        // counts as read, bringing the badge back to 1.
        assertEquals(Arrays.asList("下周一放假", "周五开家长会", "新作业：语文第三课"), rows(list, R.id.notice_text));
        TestSupport.advance(1000);
        assertEquals("1", unread(menu));

        // Header count plus 2 is the third data row, the type 4 homework notice; clicking it
        // switches main_content to the homework list.
        int homework = list.getHeaderViewsCount() + 2;
        list.performItemClick(list.getAdapter().getView(homework, null, list), homework, 0);
        TestSupport.advance(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof HomeWorkListFragment);
    }
}
