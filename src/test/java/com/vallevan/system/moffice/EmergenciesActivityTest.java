package com.vallevan.system.moffice;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Broker;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.contact.ContactFragment;
import cn.velvirio.sc_uni_app.view.main.MoreFragment;
import cn.velvirio.sc_uni_app.view.recent.RecentCallFragment;
import cn.velvirio.sc_uni_app.view.task.TaskFragment;
import cn.velvirio.sc_uni_app.vo.DataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * jy://OpenEmergencyActivity from a portal page: the dispatch screen logs in to the dispatch
 * server (backend stand-in, broker, pjsua2 stand-in) with the portal session and shows its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergenciesActivityTest {
    private Broker broker;
    private PortalFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PortalFixture();
        // addDispatch returns the broker it started, kept so tearDown can stop it.
        broker = fixture.addDispatch();
        fixture.portal.addUser("zhangwei", "s3cret");
        fixture.loadConfig();
        // Clearing INSTANCE makes the dispatch screen build a new SipManager on this test's
        // application.
        java.lang.reflect.Field instance = SipManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        SipManager.sipContext = null;
        StandInPeer.reset();
    }

    @After
    public void tearDown() {
        if (DataModel.getInstance().token != null) {
            SipManager.getInstance().logout();
        }
        // Cleared so later tests in the same JVM do not pick up this test's dispatch address.
        System.clearProperty("moffice.dispatch.host");
        System.clearProperty("moffice.dispatch.port");
        System.clearProperty("moffice.dispatch.sipPort");
        fixture.stop();
        broker.stop();
    }

    @Test
    public void openEmergencyActivityLogsInToDispatchAndShowsItsTabs() {
        MainActivity login = open(new Intent().putExtra("headerType", "Login").putExtra("url", fixture.server.baseUrl() + "moffice/login.html"));
        // Follows the login link as the page's WebViewClient would; the portal login stores the
        // account with its access token and starts the tabs screen.
        follow(login, "jy://OpenLogin?username=zhangwei&password=s3cret&code=1&codeid=1");
        PortalFixture.nextStarted("tabs");
        String token = com.vallevan.system.moffice.custom.AccountDBTask.getAccountBean().getAccessToken();

        MainActivity page = open(new Intent().putExtra("headerType", "default").putExtra("url", fixture.server.baseUrl() + "moffice/home.html"));
        // The portal token goes as username and reaches the dispatch screen in its name extra.
        follow(page, "jy://OpenEmergencyActivity?username=" + token + "&newActivity=1");
        Intent intent = PortalFixture.nextStarted("dispatch screen");
        assertEquals(EmergenciesActivity.class.getName(), PortalFixture.target(intent));
        assertEquals(token, intent.getStringExtra("name"));

        EmergenciesActivity dispatch = Robolectric.buildActivity(EmergenciesActivity.class, intent).setup().get();
        // The screen opens on the task tab; each bottom layout click swaps the fragment in
        // R.id.content.
        PortalFixture.waitFor("dispatch login", () -> SipManager.getInstance().isLogin());
        assertTrue(content(dispatch) instanceof TaskFragment);
        dispatch.findViewById(R.id.call_layout).performClick();
        assertTrue(content(dispatch) instanceof RecentCallFragment);
        dispatch.findViewById(R.id.contact_layout).performClick();
        assertTrue(content(dispatch) instanceof ContactFragment);
        dispatch.findViewById(R.id.setting_layout).performClick();
        assertTrue(content(dispatch) instanceof MoreFragment);
    }

    private static Fragment content(EmergenciesActivity activity) {
        // Runs pending transactions first, because tab switches are committed asynchronously.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static MainActivity open(Intent intent) {
        MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A loaded URL shows the page has finished setting up its WebView.
        PortalFixture.waitFor("page load", () -> shadowOf(page.mPullRefreshWebView.getRefreshableView()).getLastLoadedUrl() != null);
        return page;
    }

    private static void follow(MainActivity page, String link) {
        WebView web = page.mPullRefreshWebView.getRefreshableView();
        web.getWebViewClient().shouldOverrideUrlLoading(web, link);
    }
}
