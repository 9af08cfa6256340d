/*
 * Opens homework details from the list in MainActivity, against stub servers, and checks comment
 * paging and replies. open reuses the list helpers of HomeWorkListFragmentTest and clicks a row
 * offset by the header count. It returns the HomeWorkDetailFragment held in android.R.id.content
 * of the HomeWorkDetailActivity that starts. comments unwraps the HeaderViewListAdapter to reach
 * the CommentListAdapter, and waitComments polls its count because comments arrive asynchronously.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.Comment;
import com.ralsarex.mobile.classwork.ui.adapter.CommentListAdapter;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class HomeWorkDetailFragmentTest {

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

    /** 在作业列表里点第 index 条，返回打开的详情 */
    private static HomeWorkDetailFragment open(MainActivity main, int rows, int index) {
        HomeWorkListFragment list = TestSupport.openHomeWork(main);
        HomeWorkListFragmentTest.waitRows(list, rows);
        ListView lv = list.getListView();
        int pos = lv.getHeaderViewsCount() + index;
        // The clicked view is freshly made by the adapter rather than taken from the laid-out
        // list, and the position includes the headers.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
        // startNext picks up the activity that the click launched.
        HomeWorkDetailActivity detail = TestSupport.startNext(main, HomeWorkDetailActivity.class);
        return (HomeWorkDetailFragment) detail.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static CommentListAdapter comments(HomeWorkDetailFragment detail) {
        return (CommentListAdapter) ((HeaderViewListAdapter) detail.getListView().getAdapter()).getWrappedAdapter();
    }

    private static void waitComments(HomeWorkDetailFragment detail, int n) {
        TestSupport.waitFor(n + " comments", () -> comments(detail).getCount() == n);
    }

    @Test
    public void detailShowsNewestCommentsThenOlderPage() throws Exception {
        MainActivity main = HomeWorkListFragmentTest.login("teacher", "teacher123");
        // The comments are posted before the detail opens, so all 21 on id 31 are on the server
        // for the first load.
        for (int i = 1; i <= 21; i++) {
            TestSupport.apiPost("work/comment", "id=31&content=c" + i);
        }
        HomeWorkDetailFragment detail = open(main, 4, 3);
        // The first page holds 20 comments, newest first, so c21 is at index 0 and c1 is left for
        // the next page.
        waitComments(detail, 20);
        assertTrue(TestSupport.visibleTexts(detail.getView()).contains("语文：背诵《静夜思》，明天课上抽查。"));
        assertEquals("c21", comments(detail).getItem(0).content);

        ListView lv = detail.getListView();
        // The footer is the last adapter position. HeaderViewListAdapter hands back the footer
        // view itself, so this reference later shows the footer being hidden.
        View footer = lv.getAdapter().getView(lv.getCount() - 1, null, lv).findViewById(R.id.listview_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(main.getString(R.string.more), ((TextView) footer).getText().toString());
        lv.performItemClick(lv.getAdapter().getView(lv.getCount() - 1, null, lv), lv.getCount() - 1, 0);
        // The next page adds three older comments: c1 at index 20, then two earlier ones, the last
        // with id 41. With nothing more to load, the footer hides and the count label reads 23.
        waitComments(detail, 23);
        assertEquals("c1", comments(detail).getItem(20).content);
        assertEquals(41, comments(detail).getItem(22).id);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("23", ((TextView) detail.getView().findViewById(R.id.comment_count)).getText().toString());
    }

    @Test
    public void replyToACommentIsPostedAndShownFirst() {
        MainActivity main = HomeWorkListFragmentTest.login("parent1", "parent123");
        HomeWorkDetailFragment detail = open(main, 3, 1);
        waitComments(detail, 2);
        ListView lv = detail.getListView();
        // A null view is enough here, and position header-count is the first comment.
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        EditText edit = (EditText) detail.getView().findViewById(R.id.edit_comment);
        // Clicking a comment fills the input with @ and the commenter's name.
        assertEquals("@李老师", edit.getText().toString());

        edit.append(" 用蜡笔");
        detail.getView().findViewById(R.id.send_btn).performClick();
        waitComments(detail, 3);
        // The posted reply goes in at index 0 with the signed-in user as commenter. The input is
        // then cleared and the count rises to 3.
        Comment posted = comments(detail).getItem(0);
        assertEquals("@李老师 用蜡笔", posted.content);
        assertEquals("张明家长", posted.commenter.name);
        assertEquals("", edit.getText().toString());
        assertEquals("3", ((TextView) detail.getView().findViewById(R.id.comment_count)).getText().toString());
    }
}
