/*
 * Drives the contact screens under Robolectric against the organisation seeded by ContactsFixture,
 * which is started and stopped around each test. Each test opens an activity, clicks list rows or
 * breadcrumb views, and reads the intents the activities start or the adapters of the top node
 * page. The helpers idle, visibleList, names and indexOf find rows by their shown department or
 * member name, so no test depends on fixed row positions.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import backend.ContactModule;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.fragment.ContactNodeFragment;
import cn.velvirio.sc_uni_app.view.contact.list.ContactNodeListAdapter;
import cn.velvirio.sc_uni_app.view.contact.list.SelectedMemberAdapter;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

import static cn.velvirio.sc_uni_app.view.contact.ContactsFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact screens on the backend stand-in's seeded organisation (指挥中心 with 值班室 and
 * 调度科, 救援支队 with two squads; eight members).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
    private ContactsFixture fixture;
    private ContactManager contactManager;

    @Before
    public void setUp() throws Exception {
        fixture = new ContactsFixture().start();
        // A shortcut to the fixture's ContactManager, used to look members up by id.
        contactManager = fixture.contactManager;
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
    }

    @Test
    public void browseDepartmentIntoMembersAndOpenDetail() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views can be looked up on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ContactFragment.newInstance()).commitNow();
        ExpandableListView departments = host.findViewById(R.id.expandableListView);
        assertEquals("指挥中心", ((OrgDept) departments.getExpandableListAdapter().getGroup(0)).getDeptName());
        assertEquals("值班室", ((OrgDept) departments.getExpandableListAdapter().getChild(0, 0)).getDeptName());
        // Flat position 1 is the row after the first group, here its first child, as the org code
        // and title asserted below confirm.
        assertTrue(departments.performItemClick(null, 1, 0));

        // Robolectric records the started intent instead of launching it, and the test then builds
        // the next activity from that intent.
        Intent node = shadowOf(host).getNextStartedActivity();
        assertEquals("001.001.001", node.getStringExtra(ContactNodeActivity.EXTRA_ORG_CODE));
        ContactNodeActivity nodeActivity = Robolectric.buildActivity(ContactNodeActivity.class, node).setup().get();
        assertEquals("值班室", ((TextView) nodeActivity.findViewById(R.id.title)).getText().toString());
        assertEquals(3, ((android.view.ViewGroup) nodeActivity.findViewById(R.id.ll_dept)).getChildCount());
        ListView members = visibleList(nodeActivity);
        assertEquals("[张伟, 王芳]", names(members.getAdapter()).toString());
        // The row is clicked by the member's position as found by name, not by a fixed index.
        members.performItemClick(null, indexOf(members.getAdapter(), "张伟"), 0);

        Intent detail = shadowOf(nodeActivity).getNextStartedActivity();
        // 101 is the member id carried to the detail screen. The default -1 would show that the
        // extra is missing.
        assertEquals(101L, detail.getLongExtra(ContactDetailActivity.EXTRA_ID, -1));
        ContactDetailActivity detailActivity = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
        assertEquals("张伟", ((TextView) detailActivity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("值班室", ((TextView) detailActivity.findViewById(R.id.tv_dept)).getText().toString());
        ListAdapter numbers = ((ListView) detailActivity.findViewById(R.id.listView)).getAdapter();
        assertEquals("8001", ((cn.velvirio.sc_uni_app.view.contact.list.ContactNumberAdapter.NumberItem) numbers.getItem(0)).number);
    }

    @Test
    public void breadcrumbKeepsTheTappedDepartmentForBack() throws Exception {
        // The node page is opened directly by org code, without going through the department list.
        Intent intent = new Intent().putExtra(ContactNodeActivity.EXTRA_ORG_CODE, "001.001.001");
        ContactNodeActivity activity = Robolectric.buildActivity(ContactNodeActivity.class, intent).setup().get();
        android.view.ViewGroup crumbs = activity.findViewById(R.id.ll_dept);
        // The second crumb is the parent level, as the title asserted after back shows.
        crumbs.getChildAt(1).performClick();
        // The navigation completes asynchronously, so each step waits before the next page is
        // read.
        idle();
        ListView centre = visibleList(activity);
        centre.performItemClick(null, indexOf(centre.getAdapter(), "调度科"), 0);
        idle();
        assertEquals("调度科", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Back returns to the level of the tapped crumb, not to the node the page was opened on.
        // The breadcrumb row shrinks to two views.
        activity.onBackPressed();
        idle();
        assertEquals("指挥中心", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(2, crumbs.getChildCount());
    }

    @Test
    public void searchFindsByNameAndByPinyinInitials() throws Exception {
        ContactSearchActivity activity = Robolectric.buildActivity(ContactSearchActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // The search list loads asynchronously. Its initial row count is the first sign that the
        // data is in.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        TextView edit = activity.findViewById(R.id.search_edit);

        edit.setText("李娜");
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("李娜", ((ContactItem_jwj) list.getAdapter().getItem(0)).getName());

        edit.setText("ly");
        // The name is checked as well as the count, because the one row left from the previous
        // query would already satisfy a count of 1.
        await(() -> list.getAdapter().getCount() == 1 && "刘洋".equals(((ContactItem_jwj) list.getAdapter().getItem(0)).getName()));
        list.performItemClick(null, 0, 0);
        assertEquals(104L, shadowOf(activity).getNextStartedActivity().getLongExtra(ContactDetailActivity.EXTRA_ID, -1));
    }

    @Test
    public void pickTwoMembersAndGetThemBackWithTheirAccounts() throws Exception {
        // With this extra set, the result also carries the picked members' account ids.
        Intent intent = new Intent().putExtra(SelectMemberActivity.EXTRA_GET_ACC_ID, true);
        ActivityController<SelectMemberActivity> controller = Robolectric.buildActivity(SelectMemberActivity.class, intent).setup();
        SelectMemberActivity activity = controller.get();
        ListView root = visibleList(activity);
        root.performItemClick(null, indexOf(root.getAdapter(), "指挥中心"), 0);
        idle();
        ListView centre = visibleList(activity);
        centre.performItemClick(null, indexOf(centre.getAdapter(), "值班室"), 0);
        idle();
        ListView duty = visibleList(activity);
        duty.performItemClick(null, indexOf(duty.getAdapter(), "张伟"), 0);
        duty.performItemClick(null, indexOf(duty.getAdapter(), "王芳"), 0);
        // Selections are applied asynchronously, so the test waits for both to reach the
        // activity's map.
        await(() -> activity.getSelectedMap().size() == 2);

        // back to 指挥中心 and into 值班室 again: the new page shows both picks
        ((android.view.ViewGroup) activity.findViewById(R.id.ll_dept)).getChildAt(1).performClick();
        idle();
        centre = visibleList(activity);
        centre.performItemClick(null, indexOf(centre.getAdapter(), "值班室"), 0);
        idle();
        // A new adapter is created for the page, but it still marks both earlier picks, so the
        // selection outlives the page.
        ContactNodeListAdapter again = (ContactNodeListAdapter) visibleList(activity).getAdapter();
        assertTrue(again.isItemSelected(contactManager.getOrgMemberById(101)));
        assertTrue(again.isItemSelected(contactManager.getOrgMemberById(102)));

        // ✕ on 王芳 in the bottom list, then 黄勇 from 指挥中心
        ListView selected = activity.findViewById(R.id.lv_selected);
        SelectedMemberAdapter bottom = (SelectedMemberAdapter) selected.getAdapter();
        // Scans the bottom list for the SelectMember with the wanted name. Other item types are
        // skipped, and the index stays -1 when nothing matches.
        int wang = -1;
        for (int i = 0; i < bottom.getCount(); i++) {
            if (bottom.getItem(i) instanceof SelectMember && "王芳".equals(((SelectMember) bottom.getItem(i)).getName())) {
                wang = i;
            }
        }
        // The row is built off screen and its remove button is clicked, which goes through the
        // same listener as a tap on the visible row.
        bottom.getView(wang, null, selected).findViewById(R.id.imageButton).performClick();
        activity.onBackPressed();
        idle();
        centre = visibleList(activity);
        centre.performItemClick(null, indexOf(centre.getAdapter(), "黄勇"), 0);
        // The map is keyed by number, so this shows that one pick was removed and the new one
        // added.
        await(() -> activity.getSelectedMap().size() == 2 && activity.getSelectedMap().containsKey("8008"));

        activity.findViewById(R.id.btn_add).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // btn_add finishes with RESULT_OK and the picks in the result intent.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        List<String> picked = new ArrayList<>();
        for (SelectMember m : result.<SelectMember>getParcelableArrayListExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_MEMBERS)) {
            picked.add(m.getName());
        }
        // The picks are sorted before comparing, since their order is not part of what is checked.
        java.util.Collections.sort(picked);
        assertEquals("[张伟, 黄勇]", picked.toString());
        long[] accIds = result.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
        java.util.Arrays.sort(accIds);
        // The account ids match the two remaining picks and not the removed one.
        assertArrayEquals(new long[]{1001, 1008}, accIds);
    }

    @Test
    public void backAfterAContactChangeReturnsToTheRootLevel() throws Exception {
        SelectMemberActivity activity = Robolectric.buildActivity(SelectMemberActivity.class).setup().get();
        ListView root = visibleList(activity);
        root.performItemClick(null, indexOf(root.getAdapter(), "指挥中心"), 0);
        idle();

        // 王芳 is renamed on the server and reloaded as the app does on its dataChange push
        fixture.server.module(ContactModule.class).changeMember(102, m -> m.memName = "王芳芳");
        // Reloading a changed member rebuilds the screen at the root level. The test waits for a
        // root-only department to reappear before going on.
        contactManager.loadOrgMemberRemoteData(102);
        await(() -> names(visibleList(activity).getAdapter()).contains("救援支队"));
        root = visibleList(activity);
        root.performItemClick(null, indexOf(root.getAdapter(), "指挥中心"), 0);
        idle();

        // After the rebuild, back from the centre level returns to the root with a single crumb
        // and leaves the activity open.
        activity.onBackPressed();
        idle();
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.ll_dept)).getChildCount());
        assertTrue(names(visibleList(activity).getAdapter()).contains("救援支队"));
        assertFalse(activity.isFinishing());
    }

    private static void idle() throws Exception {
        // Passes an already true condition to await, then runs every task that is due on the main
        // looper.
        await(() -> true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** the list of the node page on top of the screen's stack */
    private static ListView visibleList(FragmentActivity activity) {
        List<android.support.v4.app.Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Scans from the end of the fragment list and takes the last ContactNodeFragment that has
        // a view, which is the page on top.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof ContactNodeFragment && fragments.get(i).getView() != null) {
                return fragments.get(i).getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no node page");
    }

    /**
     * Every item must be an OrgMember or an OrgDept. Any other type would throw
     * ClassCastException.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(item instanceof OrgMember ? ((OrgMember) item).getMemName() : ((OrgDept) item).getDeptName());
        }
        return names;
    }

    private static int indexOf(ListAdapter adapter, String name) {
        int index = names(adapter).indexOf(name);
        // The name is the failure message, so a missing row is reported by name.
        assertTrue(name, index >= 0);
        return index;
    }
}
