package com.ralsarex.mobile.classwork.support.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.app.SchoolApp;
import com.ralsarex.mobile.classwork.data.bean.Account;
import com.ralsarex.mobile.classwork.data.database.DataSource;
import com.ralsarex.mobile.classwork.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class AccountManagerTest {

    private Stubs mStubs;

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
    }

    @After
    public void tearDown() {
        mStubs.stop();
    }

    @Test
    public void savedAccountIsTheDefaultUntilLogout() {
        SchoolApp app = TestSupport.app();
        Account account = TestSupport.useAccount("parent1", "parent123");
        app.getAccountManager().setAccount(account, true);
        TestSupport.waitFor("the saved account", () -> app.getDataSource().getDefaultAccount() != null);

        Account stored = new AccountManager().getAccount();
        assertEquals("parent1", stored.getAccountName());
        assertEquals("parent123", stored.getAccountPassword());
        assertEquals(account.getAccessToken(), stored.getAccessToken());
        assertEquals("张明家长", stored.getUser().name);
        assertEquals(2, stored.getUserType());

        List<Account> changes = new ArrayList<Account>();
        app.getAccountManager().registerAccountChangedListener((o, n) -> { changes.add(o); changes.add(n); });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.logout(activity);
        assertEquals("parent1", changes.get(0).getAccountName());
        assertNull(changes.get(1));
        assertNull(app.getAccountManager().getAccount());
        assertNull(app.getSQAccessToken());
        assertNull(app.getDataSource().getDefaultAccount());
        assertEquals(1, app.getDataSource().getAccounts().length);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theLastSavedAccountIsTheOnlyDefault() {
        DataSource ds = TestSupport.app().getDataSource();
        ds.addAccount(account("teacher"));
        ds.addAccount(account("parent1"));
        assertEquals("parent1", ds.getDefaultAccount().getAccountName());
        assertNull(ds.getDefaultAccount().getUser());
        ds.addAccount(account("teacher"));
        assertEquals("teacher", ds.getDefaultAccount().getAccountName());
        assertEquals(2, ds.getAccounts().length);
    }

    private static Account account(String name) {
        Account account = new Account();
        account.setAccountName(name);
        account.setAccessToken("t-" + name);
        return account;
    }
}
