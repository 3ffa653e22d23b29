/*
 * Drives the app from start to the dispatch screen's More entries under Robolectric with native
 * graphics, using only synthetic touches. check walks the whole view tree from the root and
 * collects every shown view that has zero size or lies outside the window, skipping off-screen
 * views inside scrolling containers. tap runs the same check, works out which view a touch at the
 * target's centre would reach, asserts that it is the target or inside it, and only then
 * dispatches down and up events. Robolectric only records the activities the app starts, so start
 * builds each one from the intent that PortalFixture.nextStarted returns.
 */
package com.vallevan.system.moffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vallevan.system.moffice.custom.AccountDBTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Broker;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.vo.DataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a phone of 360 by 740 dp with real graphics, walks from the first screen by touch: consent,
 * sign-in, the portal's tabs, the dispatch screen's four tabs, a call from its dial pad with the
 * call screen's own keypad, and the entries of its More tab. Each screen on the way fails the walk
 * where a control or text is 0 px or off the screen, and each touch must reach the control it aims at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    private Broker broker;
    private PortalFixture fixture;

    @After
    public void tearDown() {
        // Logs out only when the dispatch login produced a token, so a run that stopped earlier
        // does not log out a session that never existed.
        if (DataModel.getInstance().token != null) SipManager.getInstance().logout();
        fixture.stop();
        broker.stop();
    }

    @Test
    public void everyScreenOnTheWayInShowsItsControlsAndTakesTouches() throws Exception {
        fixture = new PortalFixture();
        broker = fixture.addDispatch();
        // The peer's settings persist between runs, so they are cleared and 8002 is set to answer
        // before the dial pad calls that number below.
        StandInPeer.reset();
        StandInPeer.addNumber("8002", StandInPeer.Answer.ANSWER);
        fixture.portal.addUser("zhangwei", "demo123");

        check(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        // The dialog appears asynchronously, so the walk polls for it instead of looking it up at
        // once.
        PortalFixture.waitFor("consent dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog consent = ShadowDialog.getLatestDialog();
        tap(consent.getWindow().findViewById(R.id.tv_agree));

        MainActivity login = open(PortalFixture.nextStarted("login page"));
        follow(login, "jy://OpenLogin?username=zhangwei&password=demo123&code=0000&codeid=0");
        TabMainActivity tabs = start(TabMainActivity.class, PortalFixture.nextStarted("tabs"));
        TabHost host = (TabHost) tabs.findViewById(R.id.tabhost_footer2);
        TabWidget tabWidget = host.getTabWidget();
        // Going from the last tab to the first ends on tab 0, and each tap switches away from the
        // tab selected before it; the assert ties each tap to the tab it selected.
        for (int i = tabWidget.getTabCount() - 1; i >= 0; i--) {
            tap(tabWidget.getChildTabViewAt(i));
            assertEquals(i, host.getCurrentTab());
        }
        // The tab's content is an intent held in its TabSpec, so the home page is built as its own
        // MainActivity from that intent.
        MainActivity home = open(shadowOf(shadowOf(host).getSpecByTag("home")).getContentAsIntent());

        // The link is handed to the WebViewClient directly, as a page click would hand it; the
        // access token saved at login becomes the username parameter.
        follow(home, "jy://OpenEmergencyActivity?username=" + AccountDBTask.getAccountBean().getAccessToken());
        EmergenciesActivity dispatch = start(EmergenciesActivity.class, PortalFixture.nextStarted("dispatch"));
        // The screen is checked only after the login, so it is measured in its logged-in state.
        PortalFixture.waitFor("dispatch login", () -> SipManager.getInstance().isLogin());
        check(dispatch);
        PortalFixture.waitFor("SIP registration", () -> SipManager.getInstance().getSipContext().isRegistered());
        tap(dispatch.findViewById(R.id.call_layout));
        // The keys 8, 0, 0, 2 dial 8002, the number the peer was set to answer.
        for (int key : new int[]{R.id.ll_8, R.id.ll_0, R.id.ll_0, R.id.ll_2}) tap(dispatch.findViewById(key));
        tap(dispatch.findViewById(R.id.btn_voice_call));
        SipContext sip = SipManager.getInstance().getSipContext();
        // The call intent is taken at once because nextStarted drains the started-activity queue;
        // the activity is built from it only later.
        Intent callIntent = PortalFixture.nextStarted("call screen");
        // the screen is built once the call has settled, as CallActivityTest does
        PortalFixture.waitFor("call connected", () -> sip.getCurrentSession() != null && sip.getCurrentSession().getState() == SipInviteEventTypes.CONNECTED);
        // Half a second of real time passes while waitFor keeps idling the looper, so the events
        // after the connection are handled before the call screen is built.
        long quiet = System.currentTimeMillis() + 500;
        PortalFixture.waitFor("the events that come with the connection", () -> System.currentTimeMillis() > quiet);
        Activity call = start(Activity.class, callIntent);
        tap(call.findViewById(R.id.keys));
        tap(call.findViewById(R.id.dial_1));
        tap(call.findViewById(R.id.voice_hung_up));
        // Hang-up must both finish the call activity and clear the session before the dispatch
        // screen is touched again.
        PortalFixture.waitFor("call end", () -> call.isFinishing() && sip.getCurrentSession() == null);
        tap(dispatch.findViewById(R.id.contact_layout));
        tap(dispatch.findViewById(R.id.setting_layout));
        for (int entry : new int[]{R.id.setting, R.id.video, R.id.meeting, R.id.message}) {
            tap(dispatch.findViewById(entry));
            // Each entry starts an activity, which is built, checked and finished before the next
            // entry is tapped on the dispatch screen.
            start(Activity.class, PortalFixture.nextStarted("entry of the More tab")).finish();
        }
    }

    /** starts the activity the intent names, checks its screen and returns it */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Class<T> expected, Intent intent) throws Exception {
        // The class is loaded from the intent's component. expected.cast fails when the app
        // started a type other than the one the caller expects.
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        T activity = expected.cast(Robolectric.buildActivity(target, intent).setup().get());
        check(activity);
        return activity;
    }

    private static MainActivity open(Intent intent) throws Exception {
        MainActivity page = start(MainActivity.class, intent);
        PortalFixture.waitFor("page load", () -> shadowOf(page.mPullRefreshWebView.getRefreshableView()).getLastLoadedUrl() != null);
        return page;
    }

    private static void follow(MainActivity page, String link) {
        WebView web = page.mPullRefreshWebView.getRefreshableView();
        web.getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    private static void check(Activity activity) {
        check(activity.getWindow().getDecorView());
    }

    /** every control, text and picture that shows is more than 0 px and on the screen */
    private static void check(View screen) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getRootView();
        List<String> faults = new ArrayList<>();
        // The root is both where the walk starts and the frame of reference: a view is on the
        // screen when it meets the rectangle from 0,0 to the root's width and height.
        visit(root, root, false, faults);
        assertTrue(faults.toString(), faults.isEmpty());
    }

    private static void visit(View root, View view, boolean scrolled, List<String> faults) {
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) return;
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when the view is clipped away entirely, and intersect then
        // trims to the root's bounds; for example, on a 1080 px-wide root, a view whose visible
        // rect starts at x 1100 is off the screen.
        boolean onScreen = view.getGlobalVisibleRect(seen) && seen.intersect(0, 0, root.getWidth(), root.getHeight());
        // Inside a list, scroll view, RecyclerView or ViewPager, a view outside the window has
        // only been scrolled away, so it and its subtree are skipped rather than reported.
        if (scrolled && !onScreen) return;
        // Only clickable views, TextViews with text and ImageViews with a drawable count as shown,
        // so empty containers may be 0 px without being reported.
        boolean shows = view.isClickable() || view instanceof TextView && ((TextView) view).length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        // A 0 px view is reported once, as 0 px, and not also as off the screen.
        if (shows && (view.getWidth() == 0 || view.getHeight() == 0)) {
            faults.add(name(view) + " is 0 px");
        } else if (shows && !onScreen) {
            faults.add(name(view) + " is off the screen");
        }
        if (view instanceof ViewGroup) {
            // Once scrolled is true, it stays true for every deeper descendant.
            boolean scrolls = scrolled || view instanceof AbsListView || view instanceof ScrollView
                    || view instanceof android.support.v7.widget.RecyclerView || view instanceof android.support.v4.view.ViewPager;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visit(root, group.getChildAt(i), scrolls, faults);
        }
    }

    /** touches the middle of the view: it must be shown, and the touch must reach it */
    private static void tap(View view) {
        // check starts from the root, so this also checks the whole window the view sits in.
        check(view);
        assertTrue(name(view) + " is not on the screen", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is in window coordinates: a view at 100,200 that is 80 by 40 px is touched at
        // 140,220.
        int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
        View hit = hit(root, x, y);
        // The receiver must be the target or one of its descendants, so a child that handles the
        // touch for the target passes, while an overlapping sibling fails.
        assertTrue(name(view) + " is covered by " + name(hit), within(hit, view));
        long down = SystemClock.uptimeMillis();
        // Both events are sent to the root so the real dispatch path decides who gets them, with
        // the up event 50 ms after the down; idle then runs the click work posted to the main
        // looper.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** whether the view that takes a touch is the given one or lies inside it */
    private static boolean within(View hit, View view) {
        // Walks up through the parents and stops at the first parent that is not a View.
        for (; hit != null; hit = hit.getParent() instanceof View ? (View) hit.getParent() : null) {
            if (hit == view) return true;
        }
        return false;
    }

    /** the view that a touch at x, y in the window goes to, as ViewGroup hands touches down */
    private static View hit(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The bounds are half-open, so x equal to left plus width is outside; a hidden view and
        // its children never take a touch.
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first because later children are drawn on top and
            // receive touches first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = hit(group.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        // A leaf that is neither clickable nor long-clickable returns null, so the loop above
        // tries the next sibling and then the parent itself.
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static String name(View view) {
        if (view == null) return "nothing";
        // A view without an id is named by its class only.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        Context context = view.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + " in " + context.getClass().getSimpleName();
    }
}
