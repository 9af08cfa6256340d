/*
 * Checks the single-choice list and the buttons of the dialog LoginxxtActivity shows for picking a
 * province. open clicks the province row, advances time through TestSupport, and takes the latest
 * AlertDialog, checking that it is showing with the choose-province title. choose finds the
 * ListView inside the dialog's window and clicks one row. open is called again after each dismiss,
 * since each call fetches the newest dialog.
 */
package com.ralsarex.mobile.classwork.support.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.ui.login.LoginxxtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** CustomDialog 的单选列表和按钮，经由校讯通登录的省份选择 */
@RunWith(ClassworkTestRunner.class)
public class CustomDialogTest {

    /**
     * Searches the view tree depth-first and returns the first ListView it meets, or null when
     * there is none; the dialog's list is reached from its decor view this way.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog open(LoginxxtActivity screen) {
        screen.findViewById(R.id.province_layout).performClick();
        TestSupport.advance(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.choose_province), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void choose(AlertDialog dialog, int position) {
        ListView list = findList(dialog.getWindow().getDecorView());
        // The position doubles as the item id, and the advance lets posted work run before the
        // caller checks state.
        list.performItemClick(list.getChildAt(position), position, position);
        TestSupport.advance(10);
    }

    @Test
    public void provinceChoiceKeptOnOkOnly() {
        LoginxxtActivity screen = Robolectric.buildActivity(LoginxxtActivity.class).setup().get();
        TextView province = screen.findViewById(R.id.input_province);
        assertEquals("陕西", province.getText().toString());

        AlertDialog dialog = open(screen);
        ListView list = findList(dialog.getWindow().getDecorView());
        // There are four provinces, and row 0 is checked to match the initial text.
        assertEquals(4, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        choose(dialog, 2);
        // 点条目只改选中项，不关闭
        assertTrue(dialog.isShowing());
        assertEquals("陕西", province.getText().toString());
        assertEquals(screen.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Only the positive button copies the checked row into the field, so the text changes to
        // the third row's name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.advance(10);
        assertFalse(dialog.isShowing());
        assertEquals("北京", province.getText().toString());

        // 再打开停在上次的选择；改选后取消（无监听的按钮也关闭对话框），不改变
        dialog = open(screen);
        // The reopened dialog starts at the row confirmed last time, row 2, not at the default.
        assertEquals(2, findList(dialog.getWindow().getDecorView()).getCheckedItemPosition());
        choose(dialog, 3);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.advance(10);
        assertFalse(dialog.isShowing());
        // The field still shows the province confirmed before row 3 was picked.
        assertEquals("北京", province.getText().toString());
    }
}
