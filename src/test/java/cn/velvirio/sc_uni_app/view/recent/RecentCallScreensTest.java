/*
 * Exercises SZRecentCallActivity over the contacts fixture. One test adds an outgoing and a missed
 * call to the SIP history service, checks the all and missed pages, then opens the detail screen
 * for one row; the other dials digits and checks how the dial search narrows the contact list.
 * pageList waits until a child page of the recent-call tab has a view and returns its list, while
 * rows and names turn adapter items into strings so whole lists compare in one assert. Each list
 * check polls through the fixture's await, since lists may fill after setup returns.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipHistoryEvent;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.ContactDetailActivity;
import cn.velvirio.sc_uni_app.view.contact.ContactsFixture;
import cn.velvirio.sc_uni_app.view.szhzc.SZRecentCallActivity;
import cn.velvirio.sc_uni_app.vo.CallItem;
import cn.velvirio.sc_uni_app.vo.ContactItem;

import static cn.velvirio.sc_uni_app.view.contact.ContactsFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recent-call tab, opened from the contacts page's dial button, over the SDK's call history.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallScreensTest {
    private ContactsFixture fixture;

    @Before
    public void setUp() throws Exception {
        // start returns the fixture itself, so a fresh started fixture backs each test.
        fixture = new ContactsFixture().start();
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
    }

    @Test
    public void listShowsFinishedCallAndMissedTabOnlyTheMissedOne() throws Exception {
        long now = System.currentTimeMillis();
        // as SipCallReceiver records them when the calls end
        addCall(SipHistoryEvent.StatusType.Outgoing, "8003", now - 120000, now - 60000);
        // The missed call starts and ends 30 seconds ago, making it the newer of the two.
        addCall(SipHistoryEvent.StatusType.Missed, "8004", now - 30000, now - 30000);
        SZRecentCallActivity activity = Robolectric.buildActivity(SZRecentCallActivity.class).setup().get();

        final ListView all = pageList(activity, RecentAllFragment.class);
        await(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2);
        // The missed call to 8004 is listed first, the newer one; names and departments come from
        // the contacts matched to each number.
        assertEquals("[刘洋 调度科 Missed, 李娜 调度科 Outgoing]", rows(all.getAdapter()).toString());

        // Switching to the missed tab shows another child page, so its list is looked up afresh.
        activity.findViewById(R.id.missed_call).performClick();
        final ListView missed = pageList(activity, RecentMissedFragment.class);
        await(() -> missed.getAdapter() != null && missed.getAdapter().getCount() == 1);
        assertEquals("[刘洋 调度科 Missed]", rows(missed.getAdapter()).toString());

        // the row's detail button opens the calls with that number
        activity.findViewById(R.id.all_talks).performClick();
        final ListView again = pageList(activity, RecentAllFragment.class);
        await(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
        // Row 1 is the outgoing call to 8003; getView builds a fresh row view whose next_button
        // click starts the detail activity.
        again.getAdapter().getView(1, null, again).findViewById(R.id.next_button).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        RecentCallItemActivity item = Robolectric.buildActivity(RecentCallItemActivity.class, detail).setup().get();
        assertEquals("8003", ((TextView) item.findViewById(R.id.tel)).getText().toString());
        // The mobile number is not in the call record; it comes from the contact matched to 8003.
        assertEquals("13900000103", ((TextView) item.findViewById(R.id.mobile_phone_tel)).getText().toString());
        final ListView calls = item.findViewById(R.id.listView);
        await(() -> calls.getAdapter() != null && calls.getAdapter().getCount() > 0);
        // Footer views count in the adapter, so they are subtracted: exactly one call with 8003
        // remains.
        assertEquals(1, calls.getAdapter().getCount() - ((ListView) calls).getFooterViewsCount());
    }

    @Test
    public void dialledDigitsNarrowTheDialSearch() throws Exception {
        SZRecentCallActivity activity = Robolectric.buildActivity(SZRecentCallActivity.class).setup().get();
        // Keys 5 then 4 form the search 54, which matches three contacts.
        activity.findViewById(R.id.ll_5).performClick();
        activity.findViewById(R.id.ll_4).performClick();
        final ListView list = pageList(activity, DialSearchFragment.class);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("[刘洋, 李娜, 陈静]", names(list.getAdapter()).toString());

        activity.findViewById(R.id.ll_8).performClick();
        // Adding 8 makes 548, which the text field shows, narrowing the result to one contact.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("[刘洋]", names(list.getAdapter()).toString());
        assertEquals("548", ((TextView) activity.findViewById(R.id.tv_search)).getText().toString());
        list.performItemClick(null, 0, 0);
        // Clicking position 0 opens ContactDetailActivity with that contact's id, 104.
        assertEquals(104L, shadowOf(activity).getNextStartedActivity().getLongExtra(ContactDetailActivity.EXTRA_ID, -1));
    }

    /**
     * Writes the event straight into the SDK's history service, with the number as both remote
     * party and display name.
     */
    private void addCall(SipHistoryEvent.StatusType status, String remote, long start, long end) {
        SipHistoryEvent event = new SipHistoryEvent();
        event.setStatus(status);
        event.setMediaType(SipCallMediaType.Audio);
        event.setRemoteParty(remote);
        event.setDisplayName(remote);
        event.setStartTime(start);
        event.setEndTime(end);
        fixture.sipContext.getSipHistoryService().addEvent(event);
    }

    /** the list of the page of the given class shown under the recent-call tab */
    private static ListView pageList(FragmentActivity activity, final Class<? extends Fragment> page) throws Exception {
        // The recent-call tab is the fragment in fl_test; its pages are its child fragments.
        final RecentCallFragment tab = (RecentCallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_test);
        // One-element array so the lambda can hand back the match.
        final Fragment[] found = new Fragment[1];
        await(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                // Requires an exact class match and a created view; if several pages match, the
                // last one wins.
                if (f.getClass() == page && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        // found[0] is set here because await returns only once it is non-null.
        return found[0].getView().findViewById(R.id.listView);
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CallItem item = (CallItem) adapter.getItem(i);
            // The fields are joined with spaces, so the missed row renders as name, department and
            // Missed.
            rows.add(item.name + " " + item.department + " " + item.type);
        }
        return rows;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ContactItem) adapter.getItem(i)).getName());
        }
        // Sorting makes the comparison independent of adapter order.
        java.util.Collections.sort(names);
        return names;
    }
}
