/*
 * Runs WelcomeActivity against a PortalFixture backend and checks where it sends the user. On
 * first run a consent dialog appears, and agreeing records the "first" flag and opens the login
 * page. With a stored account the tab screen opens, and its home tab loads the home page. Backing
 * out before the configuration arrives shows nothing. A new fixture is made for each test and
 * stopped afterwards; PortalFixture.waitFor polls for asynchronous results, and nextStarted and
 * target read the intents that were started.
 */
package com.vallevan.system.moffice;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabHost;

import com.vallevan.system.moffice.bean.AccountBean;
import com.vallevan.system.moffice.bean.UserBean;
import com.vallevan.system.moffice.custom.AccountDBTask;
import com.vallevan.system.moffice.custom.UserSPTask;
import com.vallevan.system.moffice.unit.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private PortalFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PortalFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void firstRunShowsConsentAndAgreeingOpensLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The dialog appears only after the asynchronous configuration fetch, so the test polls
        // instead of checking right after setup.
        PortalFixture.waitFor("consent dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // While the dialog is showing the flag is still false; consent is recorded only after
        // agreeing.
        assertFalse(SpUtil.getBoolean("first"));

        dialog.getWindow().findViewById(R.id.tv_agree).performClick();

        // nextStarted waits for the next started intent, and target gives its component's class
        // name.
        Intent login = PortalFixture.nextStarted("login page");
        assertEquals(MainActivity.class.getName(), PortalFixture.target(login));
        assertEquals("Login", login.getStringExtra("headerType"));
        assertEquals(fixture.server.baseUrl() + "moffice/login.html", login.getStringExtra("url"));
        assertTrue(SpUtil.getBoolean("first"));
        // The welcome screen finishes itself once it has opened the login page.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void storedAccountGoesToTheTabs() {
        // With consent already recorded and an account holding a token stored, the welcome screen
        // is expected to go straight to the tabs.
        SpUtil.setBoolean("first", true);
        UserBean user = new UserBean();
        user.setUserName("alice");
        UserSPTask.addOrUpdateUser(user);
        AccountBean account = new AccountBean();
        account.setUser(user);
        account.setAccessToken("t-alice");
        AccountDBTask.addOrUpdateAccount(account);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent tabs = PortalFixture.nextStarted("tabs");
        assertEquals(TabMainActivity.class.getName(), PortalFixture.target(tabs));

        TabMainActivity tabMain = Robolectric.buildActivity(TabMainActivity.class, tabs).setup().get();
        TabHost host = (TabHost) tabMain.findViewById(R.id.tabhost_footer2);
        // The home tab's content is an intent; its extras give the page class, header type and URL
        // that the tab loads.
        Intent home = shadowOf(shadowOf(host).getSpecByTag("home")).getContentAsIntent();
        assertEquals("home", host.getCurrentTabTag());
        assertEquals(MainActivity.class.getName(), PortalFixture.target(home));
        assertEquals("main", home.getStringExtra("headerType"));
        assertEquals(fixture.server.baseUrl() + "moffice/home.html", home.getStringExtra("url"));
    }

    @Test
    public void backingOutBeforeTheConfigArrivesShowsNoConsent() {
        // Built only up to resume, without setup()'s later steps, so the back press comes while
        // the configuration request may still be outstanding.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume().get();
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());

        // Waits until the server has received the configuration request, so its answer is on the
        // way.
        PortalFixture.waitFor("config request", () -> !fixture.server.received().isEmpty());
        long until = System.currentTimeMillis() + 2000;
        // Waits up to 2000 ms for a dialog; the deadline ends the wait when none appears, which is
        // the expected outcome.
        PortalFixture.waitFor("config answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() > until);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
