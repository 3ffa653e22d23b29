/*
 * Turns chat messages and notices from the messaging layer into system notifications with sound
 * and vibration, and clears them when the message screen opens. onReceive runs on the main thread
 * and dispatches by action: mention data is stored at once, while new messages and notices are
 * posted to a private HandlerThread, so registerReceiver must run first to create threadHandler.
 * On that thread messageList queues messages still waiting for a notification. notificationIds
 * records posted notifications so handleMainStart can cancel them, and isMainStart makes
 * handleMessage drop queued messages instead of notifying.
 */
package cn.velvirio.sc_uni_app.broadcast;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.ScreenLockUtils;
import cn.velvirio.sc_uni_app.view.msg.ChatRoomActivity;
import cn.velvirio.sc_uni_app.view.msg.MentionManager;
import cn.velvirio.sc_uni_app.view.msg.NoticeDetailActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.MsgItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.Notice;
import velvirio.cn.message.utils.MentionUtils;
import velvirio.sc_video.model.PushVideoRecord;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationReceiver.class.getCanonicalName();

    public static final String ACTION_PUSH_CAMERA = TAG + ".action_push_camera";
    public static final String ACTION_NEW_MESSAGE = TAG + ".action_new_message";
    public static final String ACTION_NEW_NOTICE = TAG + ".action_new_notice";
    public static final String ACTION_MESSAGE_ACTIVITY_START = TAG + ".action_message_start";
    public static final String ACTION_MESSAGE_ACTIVITY_STOP = TAG + ".action_message_stop";

    public static final String EXTRA_MESSAGE_DATA = TAG + ".extra_message_data";
    public static final String EXTRA_NOTICE_DATA = TAG + ".extra_notice_data";

    /* Context.RECEIVER_NOT_EXPORTED (API 33) */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Background thread for building notifications; it is created in registerReceiver and stopped
     * by unregisterReceiver.
     */
    private HandlerThread handlerThread;
    private Handler threadHandler;

    /**
     * Messages received but not yet shown; messages that handleMessage skips stay here and are
     * checked again with the next message.
     */
    private List<MessageBean> messageList = new ArrayList<>();
    /**
     * Ids of posted notifications, kept so handleMainStart can cancel them; only handleMainStart
     * clears this set.
     */
    private HashSet<Integer> notificationIds = new HashSet<>();
    /**
     * True between the message-activity start and stop broadcasts.
     */
    private boolean isMainStart = false;

    /**
     * Must be called before any message or notice broadcast arrives, because onReceive posts that
     * work to threadHandler.
     */
    public void registerReceiver(Context context) {
        handlerThread = new HandlerThread(TAG + ".Notification");
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
        // getLooper waits until the started thread has prepared its Looper, so the Handler gets a
        // live looper.
        threadHandler = new Handler(handlerThread.getLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationReceiver.ACTION_PUSH_CAMERA);
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED");
        intentFilter.addAction(NotificationReceiver.ACTION_NEW_MESSAGE);
        intentFilter.addAction(NotificationReceiver.ACTION_NEW_NOTICE);
        intentFilter.addAction(NotificationReceiver.ACTION_MESSAGE_ACTIVITY_START);
        intentFilter.addAction(NotificationReceiver.ACTION_MESSAGE_ACTIVITY_STOP);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, intentFilter, FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    public void unregisterReceiver(Context context) {
        // Throws if the receiver was never registered; quit discards posted work that has not run
        // yet.
        context.unregisterReceiver(this);
        if (handlerThread != null) {
            handlerThread.quit();
        }
        threadHandler = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Runnable runnable = null;
        // Mention data is recorded synchronously, skipping null entries, so that showNotification
        // can later ask MentionManager.isMentioned about the conversation.
        if ("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED".equals(action)) {
            MessageEventArgs args = intent.getParcelableExtra("EXTRA_SipEventArgs");
            List<MessageInfo> messageInfos = Arrays.asList(args.getDatas());
            for (MessageInfo msg : messageInfos) {
                if (msg != null) {
                    MentionManager.setMentionInfo(msg.getConversationId(), msg);
                }
            }
        } else if (ACTION_PUSH_CAMERA.equals(action)) {
            final PushVideoRecord record = intent.getParcelableExtra(EXTRA_MESSAGE_DATA);
            if (record == null) {
                return;
            }
        } else if (ACTION_NEW_MESSAGE.equals(action)) {
            final MessageBean messageBean = intent.getParcelableExtra(EXTRA_MESSAGE_DATA);
            if (messageBean == null) {
                return;
            }
            // Message and notice work runs on the HandlerThread; the runnables capture the
            // receiver's Context and the parcel taken from the intent.
            runnable = new Runnable() {
                @Override
                public void run() {
                    handleMessage(context, messageBean);
                }
            };
        } else if (ACTION_NEW_NOTICE.equals(action)) {
            final Notice notice = intent.getParcelableExtra(EXTRA_NOTICE_DATA);
            if (notice == null) {
                return;
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    handleNotice(context, notice);
                }
            };
        } else if (ACTION_MESSAGE_ACTIVITY_START.equals(action)) {
            // Activity start and stop are handled right here on the main thread, not through
            // threadHandler.
            handleMainStart(context);
        } else if (ACTION_MESSAGE_ACTIVITY_STOP.equals(action)) {
            handleMainStop(context);
        }
        if (runnable != null) {
            threadHandler.post(runnable);
        }
    }

    /**
     * Adds the message to the pending queue, then tries to notify for everything queued, so one
     * call can show notifications for earlier messages too.
     */
    private void handleMessage(final Context context, MessageBean message) {
        messageList.add(message);
        if (messageList.size() == 0) {
            return;
        }
        // 唤醒手机屏幕
        if (ScreenLockUtils.isScreenLocked(context)) {
            ScreenLockUtils.wakeScreen(context);
        }

        // While the message screen is open, every queued message is dropped without a
        // notification.
        if (isMainStart) {
            messageList.clear();
            return;
        }
        MessageManager messageManager = SipManager.getInstance().getMessageManager();
        // Without a connection no conversation is looked up and the messages stay queued for the
        // next call.
        if (!messageManager.isConnect()) {
            return;
        }
        Map<MessageBean, MsgItem> notificationMessages = new HashMap<>(messageList.size());
        List<MessageBean> removedMessages = new ArrayList<>();
        for (MessageBean msg : messageList) {
            MessageType type = MessageType.convert(msg.getType());
            // Messages with no stored conversation are skipped but remain in messageList.
            Conversation conversation = messageManager.getDaoManager().getConversation(msg.getConversationId());
            if (conversation == null) {
                continue;
            }

            // A mention counts only for a text message in a group chat that names the current
            // user, as decided by MentionUtils.messageAtSelf.
            boolean isMentioned = conversation.isGroupChat() &&
                    type == MessageType.TYPE_TEXT &&
                    MentionUtils.messageAtSelf(msg.getContent(), DataModel.getUserId());
            boolean isDoNotDisturb = conversation.getState().getDoNotDisturb();
            // Do-not-disturb hides a message unless it mentions the user; for example, a muted
            // group text that mentions the user is still shown, while a muted image is not and
            // stays queued.
            if (isDoNotDisturb && !isMentioned) {
                continue;
            }
            String content = msg.getContent();
            // Media types get a fixed placeholder, and a file shows its placeholder followed by
            // the file name; other types go through MentionUtils.mention2Show.
            if (type == MessageType.TYPE_VIDEO) {
                content = "[视频]";
            } else if (type == MessageType.TYPE_IMAGE) {
                content = "[图片]";
            } else if (type == MessageType.TYPE_VOICE) {
                content = "[音频]";
            } else if (type == MessageType.TYPE_OTHER_FILE) {
                content = "[文件]" + msg.getFileName();
            } else {
                CharSequence temp = MentionUtils.mention2Show(content);
                content = temp.toString();
            }
            MsgItem item = new MsgItem(conversation.getName(), content, msg.getSendTimeDate());
            item.convrId = msg.getConversationId();
            // The unread count is read from the DAO at this moment and decides the prefix that
            // showNotification adds.
            item.unreadCount = messageManager.getDaoManager().getUnreadCountByConvrId(msg.getConversationId());
            notificationMessages.put(msg, item);
            removedMessages.add(msg);
        }
        // Only messages turned into notifications leave the queue.
        messageList.removeAll(removedMessages);
        if (notificationMessages.size() == 0) {
            return;
        }

        // 唤醒手机屏幕
        if (ScreenLockUtils.isScreenLocked(context)) {
            ScreenLockUtils.wakeScreen(context);
        }
        // Sound and vibration fire once per batch, not once per notification.
        startVibrator(context);
        startAlarm(context);
        // HashMap iteration order is unspecified, so notifications in one batch are posted in no
        // particular order.
        for (Map.Entry<MessageBean, MsgItem> entry : notificationMessages.entrySet()) {
            MessageBean message1 = entry.getKey();
            MsgItem msgItem = entry.getValue();
            showNotification(context, message1, msgItem);
        }

        // This runs on the HandlerThread, so new Handler() binds to that thread's looper and
        // stopVibrator runs there 800 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopVibrator();
            }
        }, 800);
    }

    /**
     * Builds one notification per conversation: its id comes from the conversation id, so a newer
     * message replaces the earlier notification of the same conversation.
     */
    private void showNotification(Context context, MessageBean message, MsgItem msg) {
        String name = msg.name;
        String content;
        // With unreadCount 1 the text is "Sender: hi"; with 3 it becomes "[3]Sender: hi".
        if (msg.unreadCount <= 1) {
            content = message.getSenderName() + ": " + msg.details;
        } else {
            content = "[" + msg.unreadCount + "]" + message.getSenderName() + ": " + msg.details;
        }
        CharSequence temp = MentionUtils.mention2Show(content);
        SpannableString mentionSpan = new SpannableString(temp.toString());
        content = "" + mentionSpan.toString();
        // If MentionManager recorded a mention for this conversation, a mention header is added to
        // the shown text.
        if (MentionManager.isMentioned(msg.convrId)) {
            mentionSpan = MentionManager.addMentionHead(content);
        }
        long when;
        // Falls back to the current time when the message carries no send date.
        if (message.getSendTimeDate() != null) {
            when = message.getSendTimeLong();
        } else {
            when = System.currentTimeMillis();
        }
        // The cast binds before the mask, so the low 32 bits of the id are taken and then bits 29
        // to 31 are cleared; for example, conversation id 5 gives 5, and the result is never
        // negative.
        int notificationId = (int) message.getConversationId() & 0x1FFFFFFF;
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ChatRoomActivity.EXTRA_DATA, msg);
        // Using the notification id as request code keeps one PendingIntent per conversation, and
        // FLAG_CANCEL_CURRENT replaces its extras with the latest MsgItem.
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Notification n = new NotificationCompat.Builder(context)
                .setLargeIcon(bg)
                .setSmallIcon(R.drawable.icon_notification)
                .setTicker("你有新的消息")
                .setContentTitle(name)
                .setContentText(mentionSpan)
                .setWhen(when)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, n);
        notificationIds.add(notificationId);
    }

    /**
     * Notices created by the current user are ignored; other notices notify even while the message
     * screen is open, since isMainStart is not checked here.
     */
    private void handleNotice(final Context context, final Notice notice) {
        if (notice.getCreatorId() == DataModel.getUserId()) {
            return;
        }
        // 唤醒手机屏幕
        if (ScreenLockUtils.isScreenLocked(context)) {
            ScreenLockUtils.wakeScreen(context);
        }
        startVibrator(context);
        startAlarm(context);
        showNotification(context, notice);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopVibrator();
            }
        }, 800);
    }

    private void showNotification(Context context, Notice notice) {
        String title = context.getString(R.string.notice_notification_title, notice.getCreatorName());
        String content = notice.getTitle();
        long when = notice.getCreateTime();
        // Bit 29 is always set here and always clear in message ids, so a notice never replaces a
        // chat notification; for example, notice id 5 gives 0x20000005.
        int notificationId = ((int) notice.getId() & 0x1FFFFFFF) | 0x20000000;
        Intent intent = new Intent(context, NoticeDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the notice id is passed; the detail screen receives it under the key
        // extra_notice_id.
        intent.putExtra("extra_notice_id", notice.getId());
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Notification n = new NotificationCompat.Builder(context)
                .setLargeIcon(bg)
                .setSmallIcon(R.drawable.icon_notification)
                .setTicker("你有新的公告")
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(when)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, n);
        notificationIds.add(notificationId);
    }

    /**
     * Returns true when the app's process is listed with an importance other than 100
     * (RunningAppProcessInfo.IMPORTANCE_FOREGROUND), and false when the process is not listed.
     */
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                return (appProcess.importance != 100);
            }
        }
        return false;
    }

    /**
     * Cancels every tracked notification, then sets isMainStart so handleMessage drops messages
     * until handleMainStop.
     */
    public void handleMainStart(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : notificationIds) {
            notificationManager.cancel(id);
        }
        notificationIds.clear();
        isMainStart = true;
    }

    public void handleMainStop(Context context) {
        isMainStart = false;
    }

    private void startAlarm(Context context) {
        // Plays the device's default notification sound once; if no default is set, nothing plays.
        Uri url = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (url == null) {
            return;
        }
        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), url);
        r.play();
    }

    protected Vibrator mVibrator;

    /**
     * The Vibrator is fetched lazily and dropped again by stopVibrator, so each batch looks it up
     * anew.
     */
    private void startVibrator(Context context) {
        if (mVibrator == null) {
            mVibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (mVibrator != null) {
            synchronized (mVibrator) {
                long[] pattern = {500, 300, 500, 300};
                // The pattern waits 500 ms, vibrates 300 ms, waits 500 ms and vibrates 300 ms, and
                // repeat index 0 loops it until cancel; with the stop 800 ms later this gives
                // about one 300 ms buzz.
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    private void stopVibrator() {
        if (mVibrator != null) {
            synchronized (mVibrator) {
                mVibrator.cancel();
                // Cleared so the next startVibrator fetches the service again.
                mVibrator = null;
            }
        }
    }

}
