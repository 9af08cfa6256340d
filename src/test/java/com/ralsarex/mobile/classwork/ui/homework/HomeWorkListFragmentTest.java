/*
 * Checks HomeWorkListFragment in MainActivity against stub servers. It covers the first page from
 * the server, paging through the footer, showing the stored list with no server, and the missing
 * compose button for parents. login, rows and waitRows are package-level helpers that
 * HomeWorkDetailFragmentTest also uses. waitRows polls the adapter wrapped under the header
 * adapter, because rows load asynchronously.
 */
package com.ralsarex.mobile.classwork.ui.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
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

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class HomeWorkListFragmentTest {

    private Stubs mStubs;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        TestSupport.registerChatService();
    }

    @After
    public void tearDown() {
        // Tests that stop the servers set mStubs to null, so this check avoids a second stop.
        if (mStubs != null) mStubs.stop();
    }

    static MainActivity login(String name, String password) {
        return TestSupport.startNext(TestSupport.signIn(name, password), MainActivity.class);
    }

    static ListAdapter rows(HomeWorkListFragment list) {
        return ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter();
    }

    static void waitRows(HomeWorkListFragment list, int n) {
        TestSupport.waitFor(n + " homework rows", () -> rows(list).getCount() == n);
    }

    @Test
    public void listComesFromServerIsKeptInStoreAndPagesOlderOnFooter() throws Exception {
        MainActivity main = login("teacher", "teacher123");
        for (int i = 1; i <= 22; i++) {
            // Twenty-two new homeworks for class 11 are created through the API before the list
            // opens.
            TestSupport.apiPost("work/create", "class_id=11&subject=hw" + i);
        }
        HomeWorkListFragment list = TestSupport.openHomeWork(main);
        // The first load shows 25 rows, with the last one created, hw22, on top.
        waitRows(list, 25);
        assertEquals("hw22", ((HomeWork) rows(list).getItem(0)).subject);
        ListView lv = list.getListView();
        // HeaderViewListAdapter returns the footer view as it is, so the more label fetched here
        // is the same one that later hides.
        View footer = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
        TextView more = (TextView) footer.findViewById(R.id.listview_footer);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("更多", more.getText().toString());

        lv.performItemClick(footer, lv.getCount() - 1, 0);
        // The footer click loads one more row, id 31, and with nothing further to load the more
        // label goes away.
        waitRows(list, 26);
        assertEquals(31, ((HomeWork) rows(list).getItem(25)).id);
        assertEquals(View.GONE, more.getVisibility());

        // 服务器停了：再打开列表，仍从本地显示全部 26 条
        mStubs.stop();
        mStubs = null;
        // Reopening with no server must still show all 26 rows in the same order, so they come
        // from the local store.
        list = TestSupport.openHomeWork(main);
        waitRows(list, 26);
        assertEquals("hw22", ((HomeWork) rows(list).getItem(0)).subject);
    }

    @Test
    public void parentHasNoComposeButton() {
        MainActivity main = login("parent1", "parent123");
        HomeWorkListFragment list = TestSupport.openHomeWork(main);
        waitRows(list, 3);
        // isShown checks the button's effective visibility on the parent's screen.
        assertFalse(list.getView().findViewById(R.id.title_btn_right).isShown());
    }
}
