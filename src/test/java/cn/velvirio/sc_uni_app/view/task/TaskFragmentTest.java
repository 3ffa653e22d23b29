package cn.velvirio.sc_uni_app.view.task;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import cn.jaldevel.sc_sip.SipContext;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.service.LocationService;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.vo.DataModel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task tab opens its web pages with the login token, and the page's JavaScript bridge reaches
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0).start();
        VersionConfig.getInstance().setDefaultHost("127.0.0.1");
        VersionConfig.getInstance().setDefaultPort(server.port());
        DataModel.getInstance().token = "tok-42";
        SipManager.sipContext = new SipContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        DataModel.getInstance().token = null;
        SipManager.sipContext = null;
    }

    @Test
    public void eventListOpensTheWebPageWithTheTokenAndTheBridgeAnswersTheLocation() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TaskFragment.newInstance()).commitNow();
        host.findViewById(R.id.ll_eventList).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        String url = "http://127.0.0.1:" + server.port() + "/ecis-app/#/event-list?isApp=1&token=tok-42";
        assertEquals(url, started.getStringExtra(WebViewActivity.EXTRA_LOAD_URL));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView web = ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.fl_container)).getView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("事件列表", ((android.widget.TextView) page.findViewById(R.id.tv_title)).getText().toString());

        page.sendBroadcast(new Intent(LocationService.ACTION_LOCATION_RESULT)
                .putExtra(LocationService.EXTRA_LONGITUDE, 113.25).putExtra(LocationService.EXTRA_LATITUDE, 23.5));
        ShadowLooper.idleMainLooper();
        JavascriptHelper bridge = (JavascriptHelper) shadowOf(web).getJavascriptInterface("android");
        assertEquals("113.25,23.5", bridge.getLocation());
    }
}
