/*
 * Exercises TaskManager and the network tasks against stub servers that TestSupport starts before
 * each test and tearDown stops. setUp registers one data listener that appends every callback to
 * mUpdates as a {code, data, success} triple. The tests read results back through await, failure
 * and count, keyed by the integer code each request reports under. await removes the earliest
 * matching triple, so repeated awaits on one code consume results in arrival order, while count
 * only looks. Tasks run three ways: through TaskManager methods, through execute with an
 * overridden onFailed, and through syncExecute, which returns the result directly.
 */
package com.ralsarex.mobile.classwork.support.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.data.bean.BaseData;
import com.ralsarex.mobile.classwork.data.bean.CommonRet;
import com.ralsarex.mobile.classwork.data.bean.ContactGroup;
import com.ralsarex.mobile.classwork.data.bean.LoginResult;
import com.ralsarex.mobile.classwork.data.bean.RemoteErrorData;
import com.ralsarex.mobile.classwork.data.bean.Result;
import com.ralsarex.mobile.classwork.support.exception.NetworkNotAvaiableException;
import com.ralsarex.mobile.classwork.support.exception.SchoolException;
import com.ralsarex.mobile.classwork.support.exception.ServerException;
import com.ralsarex.mobile.classwork.support.exception.TokenExpiresException;
import com.ralsarex.mobile.classwork.support.task.network.LoginTask;
import com.ralsarex.mobile.classwork.support.task.network.OAuthTask;
import com.ralsarex.mobile.classwork.support.task.network.RequestUtils;
import com.ralsarex.mobile.classwork.support.task.network.UploadAvatarTask;
import com.ralsarex.mobile.classwork.support.task.network.UploadPhotoTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class TaskManagerTest {

    private Stubs mStubs;
    private TaskManager mTaskManager;
    /**
     * The listener and the helpers share this list, and entries stay until await removes them, so
     * a count includes every update not yet awaited.
     */
    private final List<Object[]> mUpdates = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        mTaskManager = TestSupport.app().getTaskManager();
        mTaskManager.registerDataListener((code, data, success) -> mUpdates.add(new Object[]{code, data, success}));
    }

    @After
    public void tearDown() {
        mStubs.stop();
    }

    @Test
    public void changePasswordSucceeds() {
        TestSupport.useAccount("parent1", "parent123");
        mTaskManager.changeUserPassword("parent123", "newpass9");
        // The exact class is compared, so an error wrapper arriving under this code fails here
        // instead of passing as some other subtype.
        assertEquals(Result.class, await(19).getClass());
        // Logging in with the new password afterwards proves the server really changed it.
        assertNotNull(new LoginTask(RequestUtils.createLoginParams("parent1", "newpass9")).syncExecute());

        // 密码带空格、&、+ 与中文：GET 的登录与 OAuth 的密码授权照样用它
        mTaskManager.changeUserPassword("newpass9", "新 密&码+1");
        assertEquals(Result.class, await(19).getClass());
        assertNotNull(new LoginTask(RequestUtils.createLoginParams("parent1", "新 密&码+1")).syncExecute());
        Bundle grant = new Bundle();
        grant.putString("grant_type", "password");
        grant.putString("username", "parent1");
        grant.putString("password", "新 密&码+1");
        // The same password must also work for the OAuth password grant, which is built as a
        // Bundle of grant_type, username and password.
        assertNotNull(new OAuthTask(grant).syncExecute().getAccessToken());
    }

    @Test
    public void failedAnswersBecomeExceptions() throws Exception {
        TestSupport.useAccount("parent1", "parent123");
        mTaskManager.changeUserPassword("wrong", "newpass9");
        // A wrong old password comes back under the same code as a SchoolException, and its desc
        // carries the server's message.
        assertEquals("原密码错误", ((SchoolException) failure(19)).getDesc());

        Exception[] loginFailure = new Exception[1];
        // The anonymous subclass captures the exception passed to onFailed, and waitFor then polls
        // until the background run has stored it.
        new LoginTask(RequestUtils.createLoginParams("parent1", "wrong")) {
            @Override
            protected void onFailed(Exception e) {
                loginFailure[0] = e;
            }
        }.execute();
        TestSupport.waitFor("the refused login", () -> loginFailure[0] != null);
        // A refused login surfaces as a ServerException that keeps the HTTP status, here 401.
        assertEquals(401, ((ServerException) loginFailure[0]).getResponseCode());

        // Once the stub has expired this account's tokens, the next authorised request must fail
        // with TokenExpiresException.
        mStubs.expireTokens("parent1");
        mTaskManager.getHomeWorkLists();
        assertTrue(failure(11) instanceof TokenExpiresException);

        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the request must fail with NetworkNotAvaiableException, and the
        // saved NetworkInfo is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        mTaskManager.getHomeWorkLists();
        assertTrue(failure(11) instanceof NetworkNotAvaiableException);

        shadowOf(cm).setActiveNetworkInfo(network);
        // Binding port 0 picks a free port, and closing it leaves nothing listening there.
        // Pointing classwork.api at that port therefore gives a refused connection, which must
        // also map to NetworkNotAvaiableException.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("classwork.api", "http://127.0.0.1:" + socket.getLocalPort());
        mTaskManager.getHomeWorkLists();
        assertTrue(failure(11) instanceof NetworkNotAvaiableException);
    }

    @Test
    public void newContactsRequestStopsTheOlderOneOnly() {
        TestSupport.useAccount("teacher", "teacher123");
        // Order matters here: a homework request starts first, then two contact requests in a row.
        mTaskManager.getHomeWorkLists();
        mTaskManager.getContacts(0);
        mTaskManager.getContacts(1);
        // Exactly one contacts result arrives, and its first group has two members. No second
        // code-6 update is waiting, and the homework request has still delivered its code-11
        // update.
        CommonRet<?> contacts = (CommonRet<?>) await(6);
        assertEquals(2, ((ContactGroup) ((List<?>) contacts.obj).get(0)).group_members.size());
        assertEquals(0, count(6));
        assertEquals(1, count(11));

        mTaskManager.getHomeWorkLists();
        // stopAll must stop the homework request just started, so after the new contacts result
        // arrives count(11) still sees only the single earlier update.
        mTaskManager.stopAll();
        mTaskManager.getContacts(1);
        await(6);
        assertEquals(1, count(11));
    }

    @Test
    public void uploadsSendTheirFilesAndChineseTexts() throws Exception {
        TestSupport.useAccount("parent1", "parent123");
        File picture = File.createTempFile("avatar", ".png");
        // The bytes begin with the PNG signature, followed by a few arbitrary bytes.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);

        // One call updates both the avatar and the display name, and the stub's logged-in-user
        // answer must then contain the new name as a JSON string.
        mTaskManager.changeUserinfo(picture.getPath(), "王丽");
        assertTrue(((Result) await(17)).isSucced());
        assertTrue(TestSupport.apiPost("account.getLoggedInUser", "").contains("\"王丽\""));

        // Different content is written here, so the fetch below can only match if the second
        // upload replaced the stored avatar.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 9});
        assertTrue(new UploadAvatarTask(RequestUtils.createUploadAvatarParams(picture.getPath())).syncExecute().isSucced());
        long id = TestSupport.app().getAccountManager().getAccount().getUser().id;
        // Reads the avatar back from the stub's /avatar/{id} path, under the same base URL the
        // tasks use.
        try (InputStream in = new URL(System.getProperty("classwork.api") + "/avatar/" + id).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }

        Result photo = new UploadPhotoTask(RequestUtils.createUploadPhotoParams(picture.getPath(), "1", "2", "春游", "1", "parent1")).syncExecute();
        // The photo result echoes the text argument back through getExtras.
        assertEquals("春游", photo.getExtras());
    }

    /** 等到该 code 的下一个结果（每次取走最早的一个） */
    private BaseData await(int code) {
        // Polls until a matching triple exists, then removes the first one in list order and
        // returns at once, so iteration never continues after the list changes. The final throw is
        // reached only when no entry matches after the poll.
        TestSupport.waitFor("result " + code, () -> count(code) > 0);
        for (Object[] u : mUpdates) {
            if ((Integer) u[0] == code) {
                mUpdates.remove(u);
                return (BaseData) u[1];
            }
        }
        throw new AssertionError();
    }

    /**
     * The data under that code must be a RemoteErrorData, because any other result makes the cast
     * throw and the test fail.
     */
    private Exception failure(int code) {
        return ((RemoteErrorData) await(code)).getException();
    }

    /**
     * Counts without removing anything, so a test can check that no extra update arrived.
     */
    private int count(int code) {
        int n = 0;
        for (Object[] u : mUpdates) {
            if ((Integer) u[0] == code) n++;
        }
        return n;
    }
}
