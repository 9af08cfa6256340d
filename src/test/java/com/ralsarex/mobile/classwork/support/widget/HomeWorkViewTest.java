/*
 * Tests the voice and picture attachments of HomeWorkView rows in the teacher's homework list,
 * against stub servers and a chat service registered for each test. A ShadowAudioTrack listener
 * adds up the PCM bytes written to any audio track, which shows that a voice clip actually reached
 * playback. Each test first uses the attachment while the servers are up. It then stops them and
 * sets mStubs to null, so tearDown skips a second stop, and checks the behaviour without a
 * network.
 */
package com.ralsarex.mobile.classwork.support.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.ui.homework.HomeWorkListFragment;
import com.ralsarex.mobile.classwork.ui.im.BigImageActivity;
import com.ralsarex.mobile.classwork.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Stubs;

@RunWith(ClassworkTestRunner.class)
public class HomeWorkViewTest {

    private Stubs mStubs;
    private final AtomicInteger mPcmBytes = new AtomicInteger();
    /**
     * The count adds bytes from every track, since any byte written shows playback happened.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mListener = (track, data, format) -> mPcmBytes.addAndGet(data.length);

    @Before
    public void setUp() throws Exception {
        mStubs = TestSupport.startServers();
        TestSupport.registerChatService();
        // The listener is registered on ShadowAudioTrack globally, so tearDown removes it to keep
        // later tests from adding to this count.
        ShadowAudioTrack.addAudioDataListener(mListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(mListener);
        if (mStubs != null) mStubs.stop();
    }

    /** 以老师登录打开作业列表，返回列表里显示着的第一个带该附件视图的作业行 */
    private static View rowWith(int attachmentViewId) {
        // Signs in as teacher, starts the main screen that sign-in leads to, then opens the
        // homework list.
        MainActivity main = TestSupport.startNext(TestSupport.signIn("teacher", "teacher123"), MainActivity.class);
        HomeWorkListFragment list = TestSupport.openHomeWork(main);
        View[] row = new View[1];
        // The lambda both tests and stores its result, because the list fills in asynchronously
        // and the row appears only after the server answers.
        TestSupport.waitFor("a homework row with the attachment", () -> (row[0] = find(list.getView(), attachmentViewId)) != null);
        return row[0];
    }

    private static View find(View v, int id) {
        // Matches a HomeWorkView whose attachment child is shown, so rows with that view hidden
        // are skipped; anything else is searched depth-first through its children.
        if (v instanceof HomeWorkView && v.findViewById(id).isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void voiceIsDownloadedAndPlayed() throws Exception {
        View voice = rowWith(R.id.content_voice).findViewById(R.id.content_voice);
        voice.performClick();
        TestSupport.waitFor("the voice played", () -> mPcmBytes.get() > 0);
        // The downloaded clip is stored in the voice workspace under this name and must match the
        // stub's seed file byte for byte.
        File saved = new File(TestSupport.app().getWorkspaceVoide(), "22_homework_voice.spx");
        assertArrayEquals(Files.readAllBytes(new File(Stubs.SEED_DIR, "homework_voice.spx").toPath()),
                Files.readAllBytes(saved.toPath()));

        mStubs.stop();
        mStubs = null;
        // With the servers gone, a second click must end in the network-failure toast, and waitFor
        // polls the latest toast text for it.
        voice.performClick();
        TestSupport.waitFor("the failure toast", () -> "网络不给力，请重新再试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pictureIsFetchedOnceAndOpensBig() {
        View row = rowWith(R.id.content_image);
        ImageView picture = (ImageView) row.findViewById(R.id.content_image);
        TestSupport.waitFor("the picture shown", () -> picture.getDrawable() != null);
        // Exactly one file in the image workspace shows the picture was fetched and stored once.
        assertEquals(1, TestSupport.app().getWorkspaceImages().list().length);

        mStubs.stop();
        mStubs = null;
        // The servers are stopped before the click, so the big view can only show an image that
        // was already fetched.
        picture.performClick();
        BigImageActivity big = TestSupport.startNext((android.app.Activity) row.getContext(), BigImageActivity.class);
        ImageView image = (ImageView) big.findViewById(R.id.big_image);
        TestSupport.waitFor("the big picture", () -> image.getDrawable() != null);
    }
}
