/*
 * Steps a MonthPickerDialog with its plus and minus buttons and checks that the shown year and
 * month never pass the current month. shown joins the year and month texts with a slash. The month
 * text carries the 月 suffix and is one higher than Calendar's zero-based month. The test's steps
 * build on each other's state, including across a dismiss and a second show.
 */
package com.ralsarex.mobile.classwork.support.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Calendar;

@RunWith(ClassworkTestRunner.class)
public class MonthPickerDialogTest {

    private MonthPickerDialog mDialog;

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            mDialog.findViewById(id).performClick();
        }
    }

    private String shown() {
        return ((TextView) mDialog.findViewById(R.id.year_display)).getText() + "/"
                + ((TextView) mDialog.findViewById(R.id.month_display)).getText();
    }

    @Test
    public void buttonsStepAndClampAtCurrentMonth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        final Calendar[] picked = new Calendar[1];
        // The watcher stores the Calendar it receives, so null afterwards means no month was
        // delivered.
        mDialog = new MonthPickerDialog(activity, true).setDateWatcher(cal -> picked[0] = cal);
        mDialog.show();
        String current = year + "/" + (month + 1) + "月";
        assertEquals(current, shown());

        // 已是本月：加月、加年都不动
        click(R.id.month_plus, 1);
        click(R.id.year_plus, 1);
        assertEquals(current, shown());

        // 去年 12 月加一年：月份收回到本月
        click(R.id.year_minus, 1);
        assertEquals((year - 1) + "/" + (month + 1) + "月", shown());
        // From month index m, 11 - m clicks reach December: with m = 4 that is seven clicks, from
        // 5月 to 12月. The following year step would pass today, so it lands on the current month
        // instead.
        click(R.id.month_plus, 11 - month);
        assertEquals((year - 1) + "/12月", shown());
        click(R.id.year_plus, 1);
        assertEquals(current, shown());

        // 去年同月加 12 个月到本月，再加不动；输入更晚的年份收回到今年
        click(R.id.year_minus, 1);
        // Twelve clicks from the same month a year back reach the current month, and the
        // thirteenth is refused.
        click(R.id.month_plus, 13);
        assertEquals(current, shown());
        ((TextView) mDialog.findViewById(R.id.year_display)).setText("2999");
        assertEquals(current, shown());

        click(R.id.month_minus, 12);
        assertEquals((year - 1) + "/" + (month + 1) + "月", shown());
        // button2 closes without calling the watcher. After the reopen, button1 confirms the (year
        // - 1, month) state that was kept.
        click(R.id.button2, 1);
        assertFalse(mDialog.isShowing());
        assertNull(picked[0]);

        mDialog.show();
        click(R.id.button1, 1);
        assertFalse(mDialog.isShowing());
        assertEquals(year - 1, picked[0].get(Calendar.YEAR));
        assertEquals(month, picked[0].get(Calendar.MONTH));
    }
}
