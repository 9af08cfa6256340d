/*
 * Exercises MainActivity's left menu and its handling of an expired token, with a teacher account
 * stored before the activity is built in setUp. Menu rows 0 to 3 swap the fragment in
 * main_content, rows 4 to 7 start settings screens and row 8 logs out; clickMenu advances the
 * clock afterwards so the fragment transaction or activity start has taken place before anything
 * is checked. The second test follows a rejected homework post from WriteHomeWorkActivity back to
 * a relogin dialog on main.
 */
package com.ralsarex.mobile.classwork.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.ui.homework.WriteHomeWorkActivity;
import com.ralsarex.mobile.classwork.ui.homework.WriteHomeWorkActivityTest;
import com.ralsarex.mobile.classwork.ui.homework.HomeWorkListFragment;
import com.ralsarex.mobile.classwork.ui.im.ChatsActivity;
import com.ralsarex.mobile.classwork.ui.im.ChatsFragment;
import com.ralsarex.mobile.classwork.ui.login.LoginActivity;
import com.ralsarex.mobile.classwork.ui.noticecenter.NoticeCenterFragment;
import com.ralsarex.mobile.classwork.ui.set.AboutActivity;
import com.ralsarex.mobile.classwork.ui.set.CacheSetActivity;
import com.ralsarex.mobile.classwork.ui.set.NoticeActivity;
import com.ralsarex.mobile.classwork.ui.set.PassWordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class MainActivityTest {

    private Stubs mStubs;
    private MainActivity mMain;
    private ListView mMenu;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        TestSupport.registerChatService();
        TestSupport.app().getDataSource().addAccount(TestSupport.useAccount("teacher", "teacher123"));
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMenu = (ListView) mMain.findViewById(R.id.left_menu);
    }

    @After
    public void tearDown() {
        mStubs.stop();
    }

    /** 点击菜单项 */
    private static void clickMenu(ListView menu, int position) {
        // The row view is built fresh from the adapter for the click, and the position is also
        // passed as the row id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        TestSupport.advance(1000);
    }

    private static Fragment content(MainActivity main) {
        // main_content is the container the menu swaps fragments into; a null result here fails
        // the instanceof checks.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        // Row 0 is already shown at start, so the loop begins at 1 and checks that each later row
        // puts the expected class in place, e.g. row 2 gives ChatsFragment.
        assertTrue(content(mMain) instanceof ChatsActivity);
        assertTrue(TestSupport.visibleTexts(content(mMain).getView()).contains("消息"));
        Class<?>[] fragments = { ChatsActivity.class, HomeWorkListFragment.class, ChatsFragment.class,
                NoticeCenterFragment.class };
        for (int i = 1; i < fragments.length; i++) {
            clickMenu(mMenu, i);
            assertEquals(fragments[i], content(mMain).getClass());
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] screens = new Class[] { NoticeActivity.class, PassWordActivity.class, CacheSetActivity.class,
                AboutActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // The settings rows follow the four fragment rows, so row 4 + i opens screens[i], e.g.
            // i = 1 clicks row 5 and expects PassWordActivity.
            clickMenu(mMenu, 4 + i);
            TestSupport.startNext(mMain, screens[i]);
        }
        // Row 8 logs out: login starts, main finishes and no default account is left.
        clickMenu(mMenu, 8);
        TestSupport.startNext(mMain, LoginActivity.class);
        assertTrue(mMain.isFinishing());
        assertNull(TestSupport.app().getDataSource().getDefaultAccount());
    }

    @Test
    public void staleTokenUnwindsToReloginDialogThenLogin() {
        HomeWorkListFragment list = TestSupport.openHomeWork(mMain);
        list.getView().findViewById(R.id.title_btn_right).performClick();
        // The intent is kept so the same one can be handed to receiveResult below, which delivers
        // the compose screen's result to MainActivity.
        Intent opened = shadowOf(mMain).peekNextStartedActivity();
        WriteHomeWorkActivity write = TestSupport.startNext(mMain, WriteHomeWorkActivity.class);
        // Marks the compose screen as not the task root, as it would be when started from main.
        shadowOf(write).setIsTaskRoot(false);
        WriteHomeWorkActivityTest.chooseClass(write, "三年级一班");
        ((EditText) write.findViewById(R.id.write_subject)).setText("数学：口算");
        // Tokens are expired only after the form is filled, so the post itself is the first
        // request to be refused.
        mStubs.expireTokens("teacher");
        write.findViewById(R.id.title_btn_right).performClick();
        TestSupport.waitFor("the compose screen to close", write::isFinishing);
        // Result code 2 is what the compose screen returns after the token refusal; passing it
        // back to main is what brings up the relogin dialog.
        assertEquals(2, shadowOf(write).getResultCode());
        shadowOf(mMain).receiveResult(opened, 2, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mMain.getString(R.string.user_token_expires), shadowOf(dialog).getTitle());
        // The dialog cannot be dismissed, so the positive button is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.advance(1000);
        TestSupport.startNext(mMain, LoginActivity.class);
        assertTrue(mMain.isFinishing());
        assertNull(TestSupport.app().getDataSource().getDefaultAccount());
        // The account row is still stored, only no longer the default, so relogin keeps it while
        // clearing the default.
        assertEquals(1, TestSupport.app().getDataSource().getAccounts().length);
    }
}
