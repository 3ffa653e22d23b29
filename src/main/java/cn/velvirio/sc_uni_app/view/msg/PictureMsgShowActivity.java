/*
 * Shows a conversation's picture messages full screen in a swipeable pager, starting from the
 * message named by the launch extras. In single-image mode only that message is shown. Otherwise a
 * background MessageTask loads the images around its timestamp, and more are loaded whenever the
 * user stops scrolling near either end. A long press offers forwarding, and a download tap asks
 * the MessageManager to fetch the file again. A broadcast receiver then refreshes that page once
 * the download finishes.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.PictureMsgShowAdapter;
import cn.velvirio.sc_uni_app.widget.SelectPopupWindow;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;

public class PictureMsgShowActivity extends BaseActivity implements PictureMsgShowAdapter.PictureMsgClickListener {
    private static final String TAG = PictureMsgShowActivity.class.getCanonicalName();

    /**
     * Keys are prefixed with the canonical class name, so they cannot clash with other activities'
     * extras.
     */
    public static final String EXTRA_CONVERSATION_ID = TAG + ".extra_conversation_id";
    public static final String EXTRA_MESSAGE_UUID = TAG + ".extra_message_uuid";
    public static final String EXTRA_SHOW_SINGLE_IMAGE = TAG + ".extra_show_single_image";

    protected ViewPager viewPager;

    private Long conversationId;
    private String msgUUID;
    /**
     * Each MessageTask constructor sets this to false, and onPostExecute sets it back to true once
     * it has applied its results. onPostExecute applies results only while it is false, so when
     * two tasks overlap, the one finishing second is dropped.
     */
    private boolean loadFinish = true;
    private MessageManager messageManager;
    private PictureMsgShowAdapter pagerAdapter;
    private boolean showSingleImage = false;
    /**
     * Orders messages by ascending id. The equals check comes first because getId() returns a
     * boxed Long, where == would compare references; the > comparison unboxes. For example, ids 5
     * and 3 give 1, so 3 sorts first.
     */
    private Comparator<MessageInfo> comparator = new Comparator<MessageInfo>() {
        @Override
        public int compare(MessageInfo lhs, MessageInfo rhs) {
            if (lhs.getId().equals(rhs.getId())) {
                return 0;
            } else if (lhs.getId() > rhs.getId()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_picture_msg_show;
    }

    @Override
    public void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        messageManager = SipManager.getInstance().getMessageManager();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Loading waits until the pager settles, rather than running on every scroll
                // frame. Single-image mode never pages further because its list holds just the one
                // message.
                if (state == ViewPager.SCROLL_STATE_IDLE && !showSingleImage) {
                    checkAndLoadData(viewPager.getCurrentItem());
                }
            }
        });
        pagerAdapter = new PictureMsgShowAdapter(this);
        pagerAdapter.setPictureMsgClickListener(this);
        viewPager.setAdapter(pagerAdapter);
        registerReceiver();

        Intent intent = getIntent();
        // -1 marks a missing extra; conversationId is a Long, so the later != -1L check unboxes
        // it.
        conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L);
        msgUUID = intent.getStringExtra(EXTRA_MESSAGE_UUID);
        showSingleImage = intent.getBooleanExtra(PictureMsgShowActivity.EXTRA_SHOW_SINGLE_IMAGE, false);

        // Both extras and a stored message are required. Otherwise the activity shows a toast and
        // closes after one second.
        if (conversationId != -1L && !TextUtils.isEmpty(msgUUID)) {
            MessageInfo message = messageManager.getDaoManager().getMessageInfoByUUID(msgUUID);
            if (message != null) {
                if (showSingleImage) {
                    pagerAdapter.setItems(Collections.singletonList(message));
                } else {
                    MessageTask task = new MessageTask(messageManager, pagerAdapter);
                    Long timestamp = message.getTimestamp();
                    // Direction 0 loads images close to the opened message. onPostExecute then
                    // replaces the whole list and jumps to the page whose uuid equals msgUUID.
                    task.execute(timestamp, 0L);
                }
            } else {
                ToastUtil.showToast(this, R.string.picture_msg_show_toast_extra_error);
                finishAfterDelay(1000L);
            }
        } else {
            ToastUtil.showToast(this, R.string.picture_msg_show_toast_extra_error);
            finishAfterDelay(1000L);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the adapter is released and nulled, because the
        // receiver's onReceive calls pagerAdapter.updateItem.
        unregisterReceiver();
        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPictureClick(MessageInfo message) {
        finish();
    }

    /**
     * Remembers the most recent long-pressed message. The popup and its listener are built once
     * and reused, so the listener reads this field rather than capturing a message.
     */
    private MessageInfo longClickItem;
    private SelectPopupWindow selectPopupWindow;

    @Override
    public void onPictureLongClick(MessageInfo message) {
        longClickItem = message;
        if (selectPopupWindow == null) {
            List<Integer> idList = new ArrayList<>();
            idList.add(R.id.tv_transmit);
            selectPopupWindow = new SelectPopupWindow(context, R.layout.popupwindow_transmit_msg_bottom)
                    .setCancelId(R.id.tv_cancel).setIdList(idList);
            selectPopupWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_transmit) {
                        if (longClickItem != null) {
                            // Forwards by conversation id and server id when both exist, otherwise
                            // by the message uuid alone.
                            if (longClickItem.getConversationId() != null && longClickItem.getServerId() != null) {
                                long cId = longClickItem.getConversationId();
                                long[] mIds = {longClickItem.getServerId()};
                                ShareToChatRoomActivity.transmitMessages(PictureMsgShowActivity.this.context, cId, mIds);
                            } else {
                                ShareToChatRoomActivity.transmitMessages(PictureMsgShowActivity.this.context, longClickItem.getUuid());
                            }
                        }
                    }
                }
            });
        }
        selectPopupWindow.show(viewPager);
    }

    @Override
    public void onDownloadClick(MessageInfo message) {
        // Acts only when the message has a file whose local copy is not available; in every other
        // case the tap does nothing. The refreshed message arrives later through the download
        // broadcast.
        if (message.getFile() != null && !message.getFile().localFileAvailable()) {
            ToastUtil.showToast(context, R.string.picture_msg_show_start_download);
            messageManager.messageFileDownloadAgain(message.getUuid());
        }
    }

    private BroadcastReceiver receiver;

    /**
     * The null check keeps the receiver from being registered twice. On each download broadcast it
     * reloads the message by uuid and replaces that adapter item so the page shows the fetched
     * picture.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED", intent.getAction())) {
                        MessageEventArgs args = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        if (args != null && !TextUtils.isEmpty(args.getUuid())) {
                            MessageInfo msg = messageManager.getDaoManager().getMessageInfoByUUID(args.getUuid());
                            if (msg != null) {
                                pagerAdapter.updateItem(msg);
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED");
            registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Loads older images when the page is within the first two (index 0 or 1), and newer ones when
     * it is within the last two. For example, with 10 pages, index 8 satisfies 8 >= 8 and loads
     * after item 9's timestamp. With 3 pages, index 1 takes the first branch because of the
     * else-if.
     */
    private void checkAndLoadData(int index) {
        int dataSize = pagerAdapter.getCount();
        if (index < 2 && dataSize > 0) {
            MessageTask task = new MessageTask(messageManager, pagerAdapter);
            Long timestamp = pagerAdapter.getItem(0).getTimestamp();
            task.execute(timestamp, -1L);
        } else if (index >= dataSize - 2 && dataSize > 0) {
            MessageTask task = new MessageTask(messageManager, pagerAdapter);
            Long timestamp = pagerAdapter.getItem(dataSize - 1).getTimestamp();
            task.execute(timestamp, 1L);
        }
    }

    /**
     * Takes two parameters: a timestamp and a direction, where -1 means before, 0 means around and
     * 1 means after that timestamp. The conversation comes from the activity's conversationId.
     */
    private class MessageTask extends AsyncTask<Long, Void, List<MessageInfo>> {
        protected MessageManager manager;
        PictureMsgShowAdapter pagerAdapter;
        protected int type;

        MessageTask(MessageManager manager, PictureMsgShowAdapter pagerAdapter) {
            this.manager = manager;
            this.pagerAdapter = pagerAdapter;
            loadFinish = false;
        }

        @Override
        protected List<MessageInfo> doInBackground(Long... params) {
            // Without both parameters it returns null, and onPostExecute leaves the pages
            // unchanged.
            if (params == null ||
                    params.length < 2) {
                return null;
            }

            Long since = params[0];
            type = params[1].intValue();

            List<MessageInfo> list = new ArrayList<>();
            // A failing query is printed and leaves the list empty instead of ending the task.
            try {
                switch (type) {
                    case -1: {
                        List<MessageInfo> msgList = manager.getDaoManager()
                                .queryImageBefore(conversationId, since);
                        list.addAll(msgList);
                        break;
                    }
                    case 0: {
                        List<MessageInfo> msgList = manager.getDaoManager()
                                .queryImageCloser(conversationId, since);
                        list.addAll(msgList);
                        break;
                    }
                    case 1: {
                        List<MessageInfo> msgList = manager.getDaoManager()
                                .queryImageAfter(conversationId, since);
                        list.addAll(msgList);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // File messages get their file record attached here, off the main thread.
            // onDownloadClick relies on getFile() to decide whether a download is needed.
            for (MessageInfo msg : list) {
                if (MessageType.isFileMessage(msg.getType())) {
                    msg.setFile(manager.getDaoManager().getMessageFileByUUID(msg.getUuid()));
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<MessageInfo> messages) {
            if (!loadFinish) {
                // The current page is read before the list changes so it can be shifted to keep
                // the same picture on screen.
                int index = viewPager.getCurrentItem();
                if (messages == null) {
                    return;
                }
                Collections.sort(messages, comparator);
                List<MessageInfo> pageList = new ArrayList<MessageInfo>();
                switch (type) {
                    case -1:
                        pageList.addAll(messages);
                        pageList.addAll(pagerAdapter.getItems());
                        // Prepending pushes every existing page right by the number of loaded
                        // messages. For example, on page 1 with 5 older images loaded, index
                        // becomes 6, which is still the same picture.
                        index += messages.size();
                        break;
                    case 0:
                        pageList.addAll(messages);
                        // This replaces all items with the loaded ones. If no loaded message
                        // matches msgUUID, the index stays at the pager's current item.
                        for (int i = 0; i < pageList.size(); i++) {
                            MessageInfo msg = pageList.get(i);
                            if (TextUtils.equals(msgUUID, msg.getUuid())) {
                                index = i;
                                break;
                            }
                        }
                        break;
                    case 1:
                        // Appending leaves existing positions unchanged, so the index needs no
                        // adjustment.
                        pageList.addAll(pagerAdapter.getItems());
                        pageList.addAll(messages);
                        break;
                }
                pagerAdapter.setItems(pageList);
                pagerAdapter.notifyDataSetChanged();
                // Passing false skips the scroll animation, so the list swap does not visibly move
                // the pager.
                viewPager.setCurrentItem(index, false);
                loadFinish = true;
            }
            manager = null;
        }
    }
}
