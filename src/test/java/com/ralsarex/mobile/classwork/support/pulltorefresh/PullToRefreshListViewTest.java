/*
 * Drives PullToRefreshListView with synthetic touch gestures inside a Robolectric activity and
 * checks when its refresh listener fires. pull() sends one down event, two moves and one up,
 * starting at y 10, then advances time through TestSupport so the view can settle before the next
 * assertion. The single test runs in a fixed order, and each step depends on the state the
 * previous one left. It checks the header offset for item clicks, then a short pull, a long pull
 * and a pull while refreshing. It ends with onRefreshComplete, setRefreshing and a long pull after
 * scrolling away from the top.
 */
package com.ralsarex.mobile.classwork.support.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(ClassworkTestRunner.class)
public class PullToRefreshListViewTest {

    private static void pull(PullToRefreshListView view, int distance) {
        long t = SystemClock.uptimeMillis();
        // For distance 300 the y values are 10, 160, 310 and 310, so the last move and the up land
        // on the same point and the gesture covers the whole distance.
        int[] ys = { 10, 10 + distance / 2, 10 + distance, 10 + distance };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP };
        for (int i = 0; i < ys.length; i++) {
            // Every event shares the down time t and is stamped 20 ms after the previous one,
            // while x stays at 50.
            MotionEvent ev = MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0);
            view.dispatchTouchEvent(ev);
            ev.recycle();
        }
        TestSupport.advance(100);
    }

    @Test
    public void pullPastThresholdAtTopRefreshesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.base_pull_load_list_layout);
        PullToRefreshListView view = activity.findViewById(R.id.base_pull_list);
        ListView list = view.getRefreshableView();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 50; i++) {
            items.add("item" + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        TestSupport.advance(100);
        final List<PullToRefreshBase<ListView>> refreshed = new ArrayList<PullToRefreshBase<ListView>>();
        // The listener stores each view it is called with, so the list size counts refresh
        // callbacks and each entry shows which view refreshed.
        view.setOnRefreshListener(refreshed::add);

        // 头部是列表唯一的 header：位置 1 是第 0 条
        assertEquals(1, list.getHeaderViewsCount());
        final Object[] clicked = new Object[1];
        view.setOnItemClickListener((parent, v, position, id) -> clicked[0] = parent.getItemAtPosition(position));
        // Adapter position 1 must reach the view's own item-click listener as item0.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("item0", clicked[0]);

        // 拉得不够远：不刷新
        pull(view, 40);
        assertTrue(refreshed.isEmpty());
        assertFalse(view.isRefreshing());

        // A 300-pixel pull from the top passes the threshold, and the label check reads the texts
        // currently visible in the list.
        pull(view, 300);
        assertEquals(1, refreshed.size());
        assertTrue(refreshed.get(0) == view);
        assertTrue(view.isRefreshing());
        assertTrue(TestSupport.visibleTexts(list).contains(activity.getString(R.string.pull_to_refresh_refreshing_label)));

        // 刷新中再拉不再回调；完成后收起
        pull(view, 300);
        assertEquals(1, refreshed.size());
        view.onRefreshComplete();
        assertFalse(view.isRefreshing());
        assertFalse(TestSupport.visibleTexts(list).contains(activity.getString(R.string.pull_to_refresh_refreshing_label)));

        // setRefreshing 只显示状态，不回调
        view.setRefreshing();
        assertTrue(view.isRefreshing());
        assertEquals(1, refreshed.size());
        view.onRefreshComplete();

        // 列表不在顶部：不刷新
        list.setSelection(20);
        TestSupport.advance(100);
        pull(view, 300);
        assertEquals(1, refreshed.size());
        assertFalse(view.isRefreshing());
    }
}
