/*
 * Checks the task tab's web pages under Robolectric, using a ScreensFixture that provides the
 * backend and a logged-in user. openEventList() adds TaskFragment to a bare FragmentActivity and
 * clicks its event list entry. It then checks that the started WebViewActivity's URL carries the
 * session token and builds that activity, which every test works on. The tests cover the
 * JavaScript bridge registered as "android" (location and new pages), that the backend really
 * serves those URLs, and the web view client's interception of the local image scheme. fetch()
 * asks a URL for its status and content type.
 */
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.service.LocationService;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.view.ScreensFixture;
import cn.velvirio.sc_uni_app.vo.DataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task tab opens its web pages with the login token, and the page's JavaScript bridge reaches
 * the app, with zhangwei logged in as EmergenciesActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new fixture, so no token or server state carries over between tests;
        // tearDown stops it.
        fixture = new ScreensFixture();
        fixture.login("zhangwei");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** the task page the tab's entry opens, its URL checked */
    private WebViewActivity openEventList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's views at once, so the click on the next line finds the
        // entry.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TaskFragment.newInstance()).commitNow();
        host.findViewById(R.id.ll_eventList).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // Expected URL: the server base, the event list route, isApp=1 and the token that the
        // login in setUp put into DataModel.
        String url = fixture.server.baseUrl() + "ecis-app/#/event-list?isApp=1&token=" + DataModel.getInstance().token;
        assertEquals(url, started.getStringExtra(WebViewActivity.EXTRA_LOAD_URL));
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    /** status and content type the backend answers for a URL */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The result reads like "200 text/html" plus any parameters of the content type;
            // callers match with startsWith, so a suffix after the type is accepted.
            return connection.getResponseCode() + " " + connection.getContentType();
        } finally {
            // disconnect sits in finally, so the connection is released even when reading the
            // status throws.
            connection.disconnect();
        }
    }

    @Test
    public void eventListOpensTheWebPageWithTheTokenAndTheBridgeAnswersTheLocation() {
        WebViewActivity page = openEventList();
        String url = page.getIntent().getStringExtra(WebViewActivity.EXTRA_LOAD_URL);
        // The layout holds the SDK's WebView wrapper, and getView() yields the
        // android.webkit.WebView that Robolectric's shadow can inspect.
        WebView web = ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.fl_container)).getView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("事件列表", ((android.widget.TextView) page.findViewById(R.id.tv_title)).getText().toString());

        // The location arrives as a broadcast with LocationService's action and extras; idling the
        // main looper delivers it to the page before the bridge is asked.
        page.sendBroadcast(new Intent(LocationService.ACTION_LOCATION_RESULT)
                .putExtra(LocationService.EXTRA_LONGITUDE, 113.25).putExtra(LocationService.EXTRA_LATITUDE, 23.5));
        ShadowLooper.idleMainLooper();
        JavascriptHelper bridge = (JavascriptHelper) shadowOf(web).getJavascriptInterface("android");
        // The bridge answers longitude then latitude joined by a comma: 113.25 and 23.5 give
        // "113.25,23.5".
        assertEquals("113.25,23.5", bridge.getLocation());
    }

    @Test
    public void theTaskPageIsServedAndTheBridgeOpensANewPageOnTheLoginHost() throws Exception {
        WebViewActivity page = openEventList();
        assertTrue(fetch(page.getIntent().getStringExtra(WebViewActivity.EXTRA_LOAD_URL)).startsWith("200 text/html"));

        WebView web = ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.fl_container)).getView();
        JavascriptHelper bridge = (JavascriptHelper) shadowOf(web).getJavascriptInterface("android");
        // A path beginning with "/#/"; the expected URL below shows the bridge places it under
        // info-report-app on the same host and appends the token.
        bridge.newPage("/#/event-detail?id=7");
        ShadowLooper.idleMainLooper();
        // The idle above lets any work the bridge posts to the main thread finish before the
        // started intent is read.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        String url = fixture.server.baseUrl() + "info-report-app/#/event-detail?id=7&token=" + DataModel.getInstance().token;
        assertEquals(url, next.getStringExtra(WebViewActivity.EXTRA_LOAD_URL));
        assertTrue(fetch(url).startsWith("200 text/html"));
    }

    @Test
    public void theLocalImageSchemeServesATakenPhotoButNoPrivateFile() throws Exception {
        WebViewActivity page = openEventList();
        WebView web = ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.fl_container)).getView();
        // One file at the app's picture output path and one in the private database directory;
        // each gets a single byte so both exist with content.
        File photo = StorageUtil.getPictureOutputFile(page);
        File database = page.getDatabasePath("secret.db");
        // The database directory may not exist yet in a fresh test app, so it is created before
        // writing.
        database.getParentFile().mkdirs();
        for (File file : new File[]{photo, database}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
        }
        // A non-null response means the client serves the photo under the local image scheme; the
        // null expected on the next line means a database file is not served.
        assertNotNull(web.getWebViewClient().shouldInterceptRequest(web, JavascriptHelper.SCHEME_LOCAL_IMAGE + photo.getPath()));
        assertNull(web.getWebViewClient().shouldInterceptRequest(web, JavascriptHelper.SCHEME_LOCAL_IMAGE + database.getPath()));
    }
}
