/*
 * Runs the app's main path once under Robolectric and prints one line per step. PortalFixture
 * brings up the backend and broker; then come the splash, consent and its policy link, login, the
 * tabs, the push registration upload, the dispatch screen and its tabs, a version check with an
 * update download, a notice and logout. Robolectric only records started activities, so each step
 * takes the next started intent and builds the activity from it, waiting with
 * PortalFixture.waitFor wherever the app answers asynchronously. The finally block logs out of
 * dispatch and stops the server and broker even when a step fails.
 */
package com.vallevan.system.moffice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.vallevan.system.moffice.custom.AccountDBTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Broker;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.vo.DataModel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the program here: starts the backend stand-in and the MQTT broker, launches
 * WelcomeActivity under Robolectric and walks the shell's first screens, printing each one.
 * Run with: mvn -B test -Dtest=StartExample
 * (not picked up by a plain mvn test: the class name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PortalFixture fixture = new PortalFixture();
        // the dispatch backend for EmergenciesActivity: the stand-ins
        Broker broker = fixture.addDispatch();
        fixture.portal.addUser("zhangwei", "demo123");
        print("backend stand-in " + fixture.server.baseUrl() + ", broker " + broker.url() + ", portal user zhangwei/demo123");
        try {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            print(welcome, "splash, fetching " + fixture.portal.configUrl());
            PortalFixture.waitFor("consent dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            Dialog consent = ShadowDialog.getLatestDialog();
            // Only the first line of the consent text is printed.
            print(welcome, "consent dialog: " + ((TextView) consent.getWindow().findViewById(R.id.tv_content)).getText().toString().split("\n")[0] + " ...");
            TextView content = (TextView) consent.getWindow().findViewById(R.id.tv_content);
            ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
            Activity policy = Robolectric.buildActivity(PolicyActivity.class, PortalFixture.nextStarted("policy")).setup().get();
            print(policy, "policy page " + ((TextView) policy.findViewById(R.id.header_title)).getText() + " "
                    + shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
            policy.finish();
            consent.getWindow().findViewById(R.id.tv_agree).performClick();

            MainActivity login = open(PortalFixture.nextStarted("login page"));
            print(login, "login page, entering zhangwei/demo123");
            follow(login, "jy://OpenLogin?username=zhangwei&password=demo123&code=0000&codeid=0");

            Intent tabsIntent = PortalFixture.nextStarted("tabs");
            TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, tabsIntent).setup().get();
            TabHost host = (TabHost) tabs.findViewById(R.id.tabhost_footer2);
            print(tabs, "tabs, current tab " + host.getCurrentTabTag());
            // The home tab's content intent is taken from its TabSpec and built as its own
            // MainActivity.
            MainActivity home = open(shadowOf(shadowOf(host).getSpecByTag("home")).getContentAsIntent());
            print(home, "home tab");
            // The registration id arrives after the home page has loaded, so the portal is polled
            // until it holds one for the user.
            PortalFixture.waitFor("registration id upload", () -> fixture.portal.regIdOf("zhangwei") != null);
            print(home, "push registration id uploaded: " + fixture.portal.regIdOf("zhangwei"));

            follow(home, "jy://OpenEmergencyActivity?username=" + AccountDBTask.getAccountBean().getAccessToken());
            EmergenciesActivity dispatch = Robolectric.buildActivity(EmergenciesActivity.class, PortalFixture.nextStarted("dispatch")).setup().get();
            PortalFixture.waitFor("dispatch login", () -> SipManager.getInstance().isLogin());
            // The SIP number printed is read from DataModel after the login has gone through.
            print(dispatch, "dispatch logged in, SIP registered as " + DataModel.getSipTel() + ", tab " + tab(dispatch));
            for (int id : new int[]{R.id.call_layout, R.id.contact_layout, R.id.setting_layout}) {
                // performClick skips touch dispatch, and tab then reports which fragment the click
                // put into R.id.content.
                dispatch.findViewById(id).performClick();
                print(dispatch, "tab " + tab(dispatch));
            }
            dispatch.finish();

            MainActivity mine = open(shadowOf(shadowOf(host).getSpecByTag("mine")).getContentAsIntent());
            print(mine, "mine tab");
            // The portal gets new version values and the config is reloaded before the link is
            // followed, so DetectionVersion works from the new values.
            fixture.portal.setVersion(2, "1.1", "");
            fixture.loadConfig();
            follow(mine, "jy://DetectionVersion");
            // The dialog is read straight after the link with no wait, so the version check must
            // show it on the main thread before shouldOverrideUrlLoading returns.
            AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            print(mine, "version check: " + shadowOf(update).getTitle() + " [" + update.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // Started intents that are not ACTION_VIEW are consumed and dropped; the loop ends on
            // the installer intent, whose data and MIME type are printed.
            PortalFixture.waitFor("update download", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    && Intent.ACTION_VIEW.equals(install[0].getAction()));
            print(mine, "update downloaded, installer opened for " + install[0].getData() + " (" + install[0].getType() + ")");
            NewsManagerActivityTest.push("停电通知", "3号楼今晚停电");
            print(mine, "push message received: 停电通知");
            follow(mine, "jy://OpenNotice");
            Activity notices = Robolectric.buildActivity(NewsManagerActivity.class, PortalFixture.nextStarted("notices")).setup().get();
            print(notices, "notices list, " + ((RecyclerView) notices.findViewById(R.id.recycleview_list)).getAdapter().getItemCount() + " notice(s)");
            follow(mine, "jy://OpenLogout");
            MainActivity loggedOut = open(PortalFixture.nextStarted("login page after logout"));
            print(loggedOut, "logged out, back at the login page");
        } finally {
            // Logs out only when a dispatch token exists, then stops the HTTP server and the
            // broker, which addDispatch leaves to the caller.
            if (DataModel.getInstance().token != null) SipManager.getInstance().logout();
            fixture.stop();
            broker.stop();
        }
    }

    private static String tab(EmergenciesActivity activity) {
        // Fragment transactions from the tab click may still be pending; running them first makes
        // findFragmentById return the fragment now shown.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName();
    }

    private static MainActivity open(Intent intent) {
        MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The page counts as loaded once its WebView has been asked to load a URL.
        PortalFixture.waitFor("page load", () -> shadowOf(page.mPullRefreshWebView.getRefreshableView()).getLastLoadedUrl() != null);
        return page;
    }

    private static void follow(MainActivity page, String link) {
        // The link is passed to the app's own WebViewClient, which decides what it opens, just as
        // when a page navigates to it.
        WebView web = page.mPullRefreshWebView.getRefreshableView();
        web.getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    private static void print(Activity activity, String what) {
        // For a MainActivity page, the URL last loaded in its WebView is appended.
        String url = activity instanceof MainActivity
                ? " " + shadowOf(((MainActivity) activity).mPullRefreshWebView.getRefreshableView()).getLastLoadedUrl() : "";
        print(activity.getClass().getSimpleName() + ": " + what + url);
    }

    private static void print(String line) {
        // The [start] prefix sets these lines apart from the rest of the test output.
        System.out.println("[start] " + line);
    }
}
