/*
 * Covers the login screens against stub servers: normal login, empty-field refusal, wrong
 * password, and the xxt path that binds through an auth form. After a successful login the app is
 * expected to open MainActivity, dismiss the progress dialog tagged LoginingDialog, store a
 * default account with a token, and sign in to chat. The last of these is detected when IM
 * contacts appear in the contact table. Screens are started from the intents each one records, so
 * every hop of the flow is checked in order.
 */
package com.ralsarex.mobile.classwork.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class LoginActivityTest {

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

    /**
     * Overwrites the field's text; the tests also use it to clear a field with "".
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh login screen, fills both fields and presses login.
     */
    private LoginActivity login(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_username, name);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.login).performClick();
        // Runs pending fragment transactions so the progress dialog, when one is shown, is
        // findable by tag right away.
        login.getSupportFragmentManager().executePendingTransactions();
        return login;
    }

    /** 已保存为默认账号并已签入聊天（IM 好友已存下） */
    private static Account signedIn(String name) {
        // Contacts for the account show that the chat sign-in finished.
        TestSupport.waitFor("the IM friends of " + name, () -> TestSupport.count(Ws.ContactTable.CONTENT_URI,
                "account_name=?", name) > 0);
        // Also waits until the default account carries this name and a non-null access token,
        // since the account may be saved before the token is.
        TestSupport.waitFor("the saved account of " + name, () -> {
            Account saved = TestSupport.app().getDataSource().getDefaultAccount();
            return saved != null && name.equals(saved.getAccountName()) && saved.getAccessToken() != null;
        });
        // Reads the account again, and the wait above guarantees it is the one just checked.
        return TestSupport.app().getDataSource().getDefaultAccount();
    }

    @Test
    public void loginOpensMainSavesAccountAndSignsInToChat() {
        LoginActivity login = login("parent1", "parent123");
        // The progress dialog shows while the request is in flight, before any result.
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("LoginingDialog"));
        TestSupport.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        TestSupport.startNext(login, MainActivity.class);
        assertTrue(login.isFinishing());
        // The dialog is dismissed once the main screen starts.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("LoginingDialog"));
        Account saved = signedIn("parent1");
        assertEquals("parent123", saved.getAccountPassword());
        assertEquals(1, saved.getRemember());
        // Stored as id 2, the id the chat tests address messages to for parent1.
        assertEquals(2, saved.getUser().id);
    }

    @Test
    public void emptyFieldIsRefused() {
        String empty = TestSupport.app().getString(R.string.empty_username_password);
        // Empty password with a username; the refusal is immediate, so no wait is needed.
        LoginActivity login = login("parent1", "");
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_username, "");
        type(login, R.id.input_password, "parent123");
        login.findViewById(R.id.login).performClick();
        // Exactly two toasts, one per refused attempt, and no request started: no dialog and no
        // next screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("LoginingDialog"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsLoginError() {
        LoginActivity login = login("parent1", "wrong");
        // The error comes back from the stub server asynchronously, so wait until some toast is
        // shown.
        TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(TestSupport.app().getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("LoginingDialog"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // A failed login saves no default account.
        assertNull(TestSupport.app().getDataSource().getDefaultAccount());
    }

    @Test
    public void xxtAccountBindsThroughAuthToMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_xxt).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginxxtActivity.class.getName(), next.getComponent().getClassName());
        // A controller is kept so the xxt screen can be driven through destroy once it has
        // finished.
        ActivityController<LoginxxtActivity> controller = Robolectric.buildActivity(LoginxxtActivity.class, next).setup();
        LoginxxtActivity xxt = controller.get();
        type(xxt, R.id.input_username, "xxt001");
        type(xxt, R.id.input_password, "xxt123");
        xxt.findViewById(R.id.login).performClick();
        // Binding the xxt account goes on to the auth screen, not straight to main.
        TestSupport.waitFor("the auth screen", () -> shadowOf(xxt).peekNextStartedActivity() != null);
        LoginAuthActivity auth = TestSupport.startNext(xxt, LoginAuthActivity.class);
        assertTrue(xxt.isFinishing());
        // Walks the finished xxt screen to destroyed before the auth screen is checked.
        controller.pause().stop().destroy();
        // The auth form is prefilled with the bound account's name and phone.
        assertTrue(TestSupport.visibleTexts(auth.getWindow().getDecorView())
                .containsAll(Arrays.asList("王芳", "13800000004")));
        type(auth, R.id.input_loginname, "wangfang");
        type(auth, R.id.input_password, "wf1234");
        type(auth, R.id.input_displayname, "王老师");
        auth.findViewById(R.id.submit).performClick();
        TestSupport.waitFor("the main screen", () -> shadowOf(auth).peekNextStartedActivity() != null);
        TestSupport.startNext(auth, MainActivity.class);
        assertTrue(auth.isFinishing());
        // The display name typed on the auth form becomes the saved user's name, under the new
        // login name.
        assertEquals("王老师", signedIn("wangfang").getUser().name);
    }
}
