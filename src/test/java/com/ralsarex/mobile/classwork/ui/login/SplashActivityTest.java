package com.ralsarex.mobile.classwork.ui.login;

import static org.junit.Assert.assertTrue;

import com.ralsarex.mobile.classwork.ClassworkTestRunner;
import com.ralsarex.mobile.classwork.R;
import com.ralsarex.mobile.classwork.TestSupport;
import com.ralsarex.mobile.classwork.ui.guide.GuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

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

    @Test
    public void freshInstallShowsGuideThenLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.advance(2500);
        GuideActivity guide = TestSupport.startNext(splash, GuideActivity.class);
        assertTrue(splash.isFinishing());
        guide.findViewById(R.id.guide_start).performClick();
        SplashActivity again = TestSupport.startNext(guide, SplashActivity.class);
        TestSupport.advance(2500);
        TestSupport.waitFor("the login screen", () -> org.robolectric.Shadows.shadowOf(again).peekNextStartedActivity() != null);
        TestSupport.startNext(again, LoginActivity.class);
    }
}
