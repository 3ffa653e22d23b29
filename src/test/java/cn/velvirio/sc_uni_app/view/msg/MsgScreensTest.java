/*
 * Tests the chat and notice screens while logged in as one user, with OtherMember acting as the
 * other side of the conversation against the fixture's server. MessageModule, taken from that
 * server, records every message that reaches it, so the tests can check both what arrives on
 * screen and what was sent. setUp grants storage, audio and camera permissions so the screens'
 * permission checks pass, then creates the one-to-one conversation each test opens. Screens
 * started by a click are taken from the activity shadow and built by hand. Asynchronous results
 * are polled with waitFor, and tearDown stops OtherMember before the fixture.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import backend.MessageModule;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.service.PahoHepler;
import cn.velvirio.sc_uni_app.view.ScreensFixture;
import cn.velvirio.sc_uni_app.view.common.activity.LocalImgSwitchActivity;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.vo.ShowBean;

import static cn.velvirio.sc_uni_app.view.ScreensFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat with 王芳 and its notices, as 张伟.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgScreensTest {
    private ScreensFixture fixture;
    /**
     * Acts as the other member: it creates conversations with the logged-in user and sends into
     * them.
     */
    private OtherMember other;
    /**
     * The id of the one-to-one conversation set up in setUp; openChat and the server checks both
     * key on it.
     */
    private long conversationId;
    /**
     * The server's message module, read to see what the app actually sent.
     */
    private MessageModule module;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.login("zhangwei");
        // Granted up front, so picking images and recording never stop at a permission request.
        shadowOf(fixture.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        other = new OtherMember(fixture);
        conversationId = other.conversationWithMe();
        module = fixture.server.module(MessageModule.class);
    }

    @After
    public void tearDown() throws Exception {
        // OtherMember stops before the fixture it was built on.
        other.stop();
        fixture.stop();
    }

    private ChatRoomActivity openChat(long conversationId) {
        // Only the conversation id and the title are set, which is all the chat screen needs to
        // load the conversation.
        MsgItem item = new MsgItem();
        item.convrId = conversationId;
        item.name = "王芳";
        return Robolectric.buildActivity(ChatRoomActivity.class, new Intent().putExtra(ChatRoomActivity.EXTRA_DATA, item)).setup().get();
    }

    @Test
    public void messagesMissedWhilePushWasDownAllAppearInTheOpenChat() throws Exception {
        ChatRoomActivity chat = openChat(conversationId);
        ListView messages = chat.findViewById(R.id.listView);
        // The wait lets the chat load before the push link is cut, so the missed messages are the
        // only new ones.
        waitFor("the chat loaded", () -> messages.getAdapter() != null);
        PahoHepler.getInstance().disconnect();
        other.send(conversationId, "一号门已封闭");
        other.send(conversationId, "请绕行二号门");

        PahoHepler.getInstance().connect();
        // The count minus header views must be exactly 2: each missed message shows once, with
        // none lost and none doubled.
        waitFor("both missed messages in the chat", () -> messages.getAdapter().getCount() - messages.getHeaderViewsCount() == 2);
    }

    @Test
    public void pickedImageIsSentAndOpensInThePictureView() throws Exception {
        ChatRoomActivity chat = openChat(conversationId);

        chat.findViewById(R.id.send_picture).performClick();
        PopupWindow choices = shadowOf(fixture.app).getLatestPopupWindow();
        ListView list = choices.getContentView().findViewById(R.id.lv);
        // Item 1 of the popup opens the local image picker, as the class check below shows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(LocalImgSwitchActivity.class.getName(), pick.getComponent().getClassName());

        // A real 64×48 JPEG is written to the cache, so the send has an actual file to upload.
        File photo = new File(fixture.app.getCacheDir(), "scene.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<ShowBean> picked = new ArrayList<>();
        // The ShowBean values mirror the file on disk: its path, its size and its modified time.
        picked.add(new ShowBean(0, photo.getAbsolutePath(), "cache", photo.getAbsolutePath(), photo.length(), 0, photo.lastModified()));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(LocalImgSwitchActivity.EXTRA_DATA, picked));

        // One message on the server, of image type, shows the upload finished before the chat is
        // read.
        waitFor("the image on the server", () -> module.messages(conversationId).size() == 1);
        assertEquals(MessageModule.TYPE_IMAGE, module.messages(conversationId).get(0).type);

        ListView messages = chat.findViewById(R.id.listView);
        waitFor("the image in the chat", () -> messages.getAdapter().getCount() - messages.getHeaderViewsCount() == 1);
        // The first message row sits right after the header views.
        View row = messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages);
        row.findViewById(R.id.iv_message_image).performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(PictureMsgShowActivity.class.getName(), show.getComponent().getClassName());

        PictureMsgShowActivity pictures = Robolectric.buildActivity(PictureMsgShowActivity.class, show).setup().get();
        ViewPager pager = pictures.findViewById(R.id.viewPager);
        waitFor("the image in the pager", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
    }

    @Test
    public void createdNoticeIsListedAndTakesComments() throws Exception {
        NoticeRecordListActivity notices = Robolectric.buildActivity(NoticeRecordListActivity.class,
                new Intent().putExtra(NoticeRecordListActivity.EXTRA_CONVERSATION_ID, conversationId)).setup().get();
        // The click handlers are called directly, with no view passed in.
        notices.onClickAddNotice(null);
        NoticeEditActivity edit = Robolectric.buildActivity(NoticeEditActivity.class, shadowOf(notices).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.et_title)).setText("周五消防演练");
        ((EditText) edit.findViewById(R.id.et_content)).setText("下午三点在一号楼集合");
        edit.onClickSendNotice(null);
        // The edit screen finishing is the sign that the notice was sent.
        waitFor("the edit screen closed", edit::isFinishing);

        ListView list = notices.findViewById(R.id.listView).findViewById(android.R.id.list);
        // Header and footer views are subtracted, so the 1 counts only notices.
        waitFor("the notice in the list", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("周五消防演练", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // Clicking the row opens the notice's detail screen, built from the started intent.
        list.performItemClick(row, 1, 1);

        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, shadowOf(notices).getNextStartedActivity()).setup().get();
        assertEquals("下午三点在一号楼集合", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        ((EditText) detail.findViewById(R.id.cet_comment)).setText("收到");
        detail.onClickSendComment(null);

        ListView comments = detail.findViewById(R.id.lv_comment);
        // The comment shows in the detail screen's own comment list once it is stored.
        waitFor("the comment in the list", () -> comments.getAdapter().getCount() == 1);
        assertEquals("收到", ((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.tv_comment)).getText().toString());
    }

    @Test
    public void mentionedMemberIsChosenAndSentWithTheText() throws Exception {
        long group = other.groupWithMe();
        other.send(group, "三点开会");
        // The wait ensures the group is in the local store before the chat opens, since the chat
        // loads the conversation from there.
        waitFor("the group stored", () -> SipManager.getInstance().getMessageManager().getDaoManager().getConversation(group) != null);
        ChatRoomActivity chat = openChat(group);
        EditText input = chat.findViewById(R.id.message);
        // A lone @ starts the member picker.
        input.setText("@");

        // the picker opens once the group's members are known, from the store or the server
        ArrayList<Intent> started = new ArrayList<>();
        waitFor("the member picker", () -> {
            ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
            if (next != null) started.add(next.intent);
            return !started.isEmpty();
        });
        Intent choose = started.get(0);
        assertEquals(ChoseMemActivity.class.getName(), choose.getComponent().getClassName());
        // Only one picker opens, even though members may be reported by both the store and the
        // server.
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
        ChoseMemActivity chose = Robolectric.buildActivity(ChoseMemActivity.class, choose).setup().get();
        RecyclerView members = chose.findViewById(R.id.lv_chose_mem);
        // Measuring and laying out makes the RecyclerView create view holders; without it
        // findViewHolderForAdapterPosition returns null.
        members.measure(0, 0);
        members.layout(0, 0, 480, 800);
        // If no row matches, wang stays -1 and the lookup below finds no holder, failing the test.
        int wang = -1;
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            TextView name = members.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_member);
            if ("王芳".contentEquals(name.getText())) {
                wang = i;
            }
        }
        members.findViewHolderForAdapterPosition(wang).itemView.performClick();
        // The picker's result is handed back as the chat would receive it, which inserts the
        // mention into the input.
        shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, shadowOf(chose).getResultIntent());

        // Appending keeps the mention that the picker inserted at the start.
        input.append("请准备材料");
        chat.findViewById(R.id.send_button).performClick();
        // The other member's message is first on the server, so the sent text is at index 1 and
        // carries the mentioned ids.
        waitFor("the text on the server", () -> module.messages(group).size() == 2);
        MessageModule.Message sent = module.messages(group).get(1);
        assertEquals("1002", sent.atIds);
    }
}
