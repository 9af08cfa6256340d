/*
 * Drives the splash screen under Robolectric, with local servers started in setUp and stopped in
 * tearDown so each test begins clean, and checks which screen the splash opens next. A fresh
 * install gets the guide, no stored account leads to login, a saved account with a dead token
 * reaches main after a new login, and a newer server version brings an update dialog first.
 * TestSupport.advance(2500) moves the clock past the splash delay before any next activity is
 * looked for, so later waits only cover network work.
 */
package com.ralsarex.mobile.classwork.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.im.provider.Ws;
import com.ralsarex.mobile.classwork.ui.guide.GuideActivity;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class SplashActivityTest {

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

    /** 引导页已看过（versionCode 1），启动页淡入结束 */
    private SplashActivity splashAfterGuide() {
        // Committed synchronously before buildActivity so onCreate already reads the guide as
        // seen; the fresh-install test writes nothing and so gets the guide.
        TestSupport.app().getSharedPreferences("classwork", 0).edit().putBoolean("1", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.advance(2500);
        return splash;
    }

    private AlertDialog updateDialog() {
        // The version check answers off the main thread, so this polls for a dialog, and the title
        // check makes sure the dialog found is the update one and not some other alert.
        TestSupport.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestSupport.app().getString(R.string.verisonupdate), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void freshInstallShowsGuideThenLogin() {
        // No guide flag is written here, so this launch counts as the first one.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.advance(2500);
        GuideActivity guide = TestSupport.startNext(splash, GuideActivity.class);
        // The splash is expected to finish as it hands over to the guide.
        assertTrue(splash.isFinishing());
        guide.findViewById(R.id.guide_start).performClick();
        // The guide's start button relaunches SplashActivity instead of going to login directly,
        // and that second splash needs its own delay before login appears.
        SplashActivity again = TestSupport.startNext(guide, SplashActivity.class);
        TestSupport.advance(2500);
        TestSupport.waitFor("the login screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        TestSupport.startNext(again, LoginActivity.class);
    }

    @Test
    public void savedAccountLogsInAgainToMainAndChat() {
        Account saved = TestSupport.useAccount("parent1", "parent123");
        // The token is read before the account is stored and its tokens expired, so the last wait
        // can tell a re-issued token from this one.
        String oldToken = saved.getAccessToken();
        TestSupport.app().getDataSource().addAccount(saved);
        TestSupport.app().getAccountManager().sync(false);
        // Expiring after sync means the stored token no longer works; reaching MainActivity
        // together with the changed token shows the splash signed in again with the saved
        // password.
        mStubs.expireTokens("parent1");
        SplashActivity splash = splashAfterGuide();
        TestSupport.waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        TestSupport.startNext(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        // Contact rows for parent1 appearing shows the chat side also started on the renewed
        // login.
        TestSupport.waitFor("the IM friends", () -> TestSupport.count(Ws.ContactTable.CONTENT_URI,
                "account_name=?", "parent1") > 0);
        TestSupport.waitFor("the new token saved", () -> {
            Account now = TestSupport.app().getDataSource().getDefaultAccount();
            return now != null && !oldToken.equals(now.getAccessToken());
        });
    }

    @Test
    public void optionalUpdateCanBeDeclined() {
        // The server offers code 2, above the app's versionCode 1, with the forced flag off.
        mStubs.setVersion(2, "2.0", false);
        SplashActivity splash = splashAfterGuide();
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        // With no stored account, declining the optional update continues to login.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("the login screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        TestSupport.startNext(splash, LoginActivity.class);
    }

    @Test
    public void backOnTheOptionalUpdateDeclinesIt() {
        mStubs.setVersion(2, "2.0", false);
        SplashActivity splash = splashAfterGuide();
        // The dialog is cancelable, so back declines it just like the negative button and the flow
        // still reaches login.
        updateDialog().onBackPressed();
        TestSupport.waitFor("the login screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        TestSupport.startNext(splash, LoginActivity.class);
    }

    @Test
    public void forcedUpdateCannotBeDeclined() {
        mStubs.setVersion(2, "2.0", true);
        SplashActivity splash = splashAfterGuide();
        AlertDialog dialog = updateDialog();
        // A forced update dialog cannot be cancelled and its negative button reads as exit instead
        // of a decline.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(TestSupport.app().getString(R.string.verisonupdate_exit),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After exit the splash finishes without starting any activity, so the app closes instead
        // of reaching login.
        TestSupport.advance(1000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
