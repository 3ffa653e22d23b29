/*
 * Runs MsgFragment in a bare FragmentActivity for zhangwei, who is logged in through
 * ScreensFixture, while an OtherMember on the same fixture sends into a conversation with that
 * user. setUp waits until the list shows that one conversation and the server's conversation info
 * has been stored. Each test then works from the list: opening the row into ChatRoomActivity to
 * send and receive, following the unread counts in the row and title, or deleting the conversation
 * through the long-press menu. tearDown stops the other member before the fixture.
 */
package cn.velvirio.sc_uni_app.view.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.ScreensFixture;
import cn.velvirio.sc_uni_app.view.msg.ChatRoomActivity;
import cn.velvirio.sc_uni_app.view.msg.OtherMember;
import velvirio.cn.message.event.ConversationEventArgs;

import static cn.velvirio.sc_uni_app.view.ScreensFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message list (TestActivity's page 0) of 张伟, with a conversation 王芳 opened.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgFragmentTest {
    private ScreensFixture fixture;
    private OtherMember other;
    /**
     * Id of the conversation between the other member and the logged-in user. It is used to send
     * into the conversation and to look it up after deletion.
     */
    private long conversationId;
    private FragmentActivity host;
    private ListView listView;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.login("zhangwei");
        shadowOf(fixture.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        other = new OtherMember(fixture);
        conversationId = other.conversationWithMe();
        // the first message stores the conversation at once and asks the server for its info;
        // the answer stores it again and announces the change, so the tests act after that
        AtomicBoolean infoSaved = new AtomicBoolean();
        // The receiver is registered before the first message is sent, so the change broadcast
        // that follows cannot be missed.
        fixture.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                infoSaved.set(true);
            }
        }, new IntentFilter(ConversationEventArgs.ACTION_CONVERSATION_CHANGE));
        other.send(conversationId, "在吗");
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its list view can be looked up on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MsgFragment.newInstance()).commitNow();
        listView = host.findViewById(R.id.listView);
        // Exactly one row is expected: the conversation the first message created.
        waitFor("the conversation in the list", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        waitFor("the conversation's info from the server", infoSaved::get);
    }

    @After
    public void tearDown() throws Exception {
        other.stop();
        fixture.stop();
    }

    private View row(int position) {
        // Rows are built straight from the adapter with no recycled view, so each call reflects
        // the current data.
        return listView.getAdapter().getView(position, null, listView);
    }

    private ChatRoomActivity openRow() {
        // The click starts the chat from the host, and the test builds ChatRoomActivity from that
        // intent itself.
        listView.performItemClick(row(0), 0, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ChatRoomActivity.class, started).setup().get();
    }

    @Test
    public void openedConversationSendsTextTheOtherMemberReceives() throws Exception {
        // Listening starts before the chat opens and sends, so the push lands in the queue.
        BlockingQueue<String> received = other.listen();
        ChatRoomActivity chat = openRow();
        assertEquals("王芳", ((TextView) chat.findViewById(R.id.title)).getText().toString());

        ((EditText) chat.findViewById(R.id.message)).setText("收到，马上到");
        chat.findViewById(R.id.send_button).performClick();

        waitFor("the push to 王芳", () -> !received.isEmpty());
        String pushed = received.poll();
        // The pushed text is the assertion message, so a failure shows what arrived. It must hold
        // both the typed text and the conversation id as a JSON field.
        assertTrue(pushed, pushed.contains("收到，马上到"));
        assertTrue(pushed, pushed.contains("\"conversationId\":" + conversationId));
    }

    private String rowText(int id) {
        TextView text = row(0).findViewById(id);
        // A hidden view reads as empty, so a cleared unread badge compares equal to "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String title() {
        return ((TextView) host.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void receivedMessageShowsUnreadCountUntilRead() throws Exception {
        // The message sent in setUp leaves one unread.
        waitFor("the first unread message", () -> "1".equals(rowText(R.id.new_pin)));
        Thread.sleep(1000); // send times are kept to the second
        other.send(conversationId, "三号楼有情况");
        waitFor("the second unread message", () -> "2".equals(rowText(R.id.new_pin)));
        assertEquals("三号楼有情况", rowText(R.id.detail));
        // With two unread messages in this one conversation, the title shows 1.
        assertEquals("消息(1)", title());

        ChatRoomActivity chat = openRow();
        ListView messages = chat.findViewById(R.id.listView);
        // Header views are subtracted so that only message rows are counted.
        waitFor("both messages in the chat", () -> messages.getAdapter().getCount() - messages.getHeaderViewsCount() == 2);
        // A message pushed while the chat is open must appear there, bringing the count to 3.
        other.send(conversationId, "收到请回复");
        waitFor("the pushed message in the open chat", () -> messages.getAdapter().getCount() - messages.getHeaderViewsCount() == 3);
        // Closing the chat must clear the row's badge and the title's count.
        chat.finish();

        waitFor("the count cleared", () -> "".equals(rowText(R.id.new_pin)));
        assertEquals("消息", title());
    }

    @Test
    public void deletedConversationLeavesTheList() throws Exception {
        // The long-press listener is called directly for row 0. The popup it opens has four
        // entries, and the one at index 3 deletes.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(0), 0, 0);
        PopupWindow popup = shadowOf(fixture.app).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.listView);
        assertEquals(4, items.getAdapter().getCount());
        items.performItemClick(items.getAdapter().getView(3, null, items), 3, 3);

        waitFor("the empty list", () -> listView.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, host.findViewById(R.id.noMsgList).getVisibility());
        // The conversation must also be gone from the message store, not just from the list.
        assertNull(SipManager.getInstance().getMessageManager().getDaoManager().getConversation(conversationId));
    }
}
