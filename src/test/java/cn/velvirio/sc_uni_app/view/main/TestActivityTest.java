/*
 * Drives the more tab in a bare FragmentActivity, clicks its message entry, then starts
 * TestActivity from the captured intent and checks that the message list fragment and its list
 * view are shown. A ScreensFixture logged in before each test and stopped after it backs the
 * screens.
 */
package cn.velvirio.sc_uni_app.view.main;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.ScreensFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The more tab's message entry opens TestActivity on index 0, the message list.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        // Each test starts logged in, and tearDown stops the fixture after every test.
        fixture.login("zhangwei");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void messageEntryOpensTheMessageList() {
        // A plain FragmentActivity hosts the fragment, so the started intent can be read from its
        // shadow without a real tab container.
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so R.id.message exists before the click.
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MoreFragment.newInstance()).commitNow();
        tabs.findViewById(R.id.message).performClick();

        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        // -1 is the default for an absent extra, so a missing extra fails instead of passing as
        // index 0.
        assertEquals(0, started.getIntExtra(TestActivity.EXTRA_FRAGMENT, -1));

        // Building TestActivity from the captured intent replays exactly what the click would
        // start.
        TestActivity host = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.pager) instanceof MsgFragment);
        assertNotNull(host.findViewById(R.id.listView));
    }
}
