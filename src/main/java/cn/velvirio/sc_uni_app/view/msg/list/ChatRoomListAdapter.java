/*
 * Backs a chat message list view. It keeps an ordered list of MessageInfo objects and turns each
 * one into a row inflated from a single layout. For each reused row, a ViewHolder first hides
 * every part and mirrors the layout for sent or received messages, then shows only the parts that
 * fit the message type and send state. Callers change the list through the setters and update
 * methods, each of which notifies the list view so that getView runs again. Voice playback,
 * multi-select and member-name display are adapter-wide flags that every bind reads, and clicks
 * are routed through small listener classes that find the message again by position and pass it to
 * one OnMessageClickListener.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.widget.CornersTransform;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.SendState;

public class ChatRoomListAdapter extends BaseAdapter {

    private static final String TAG = ChatRoomListAdapter.class.getCanonicalName();

    /**
     * Sixty seconds in milliseconds, used twice. A time header appears above a row only when its
     * message is more than this gap after the message before it. A header for a message no older
     * than this, measured from the current clock, shows the "a moment ago" string instead of a
     * formatted date.
     */
    private static final long TIME_SPAN = 60 * 1000;

    private Context context;
    private LayoutInflater inflater;
    /**
     * The adapter's own list: setItems and the addAll methods copy the caller's elements into it
     * rather than keeping the caller's list. Its order is the display order, and getView compares
     * each item with the one above it.
     */
    private List<MessageInfo> items = new ArrayList<>();
    /**
     * Applied to every Glide load of an image or video thumbnail, so all pictures share the corner
     * size read from the dimension resource in the constructor.
     */
    private CornersTransform transform;
    /**
     * The voice animation most recently started, either by a bind or by a click. stopPlayVoice
     * resets only this one; animations in other rows are stopped when those rows are bound again.
     */
    private AnimationDrawable playAnimation;

    /* 待发送的内容信息进度 */
    private HashMap<String, Integer> progressMap = new HashMap<>();

    /* 语音是否正在播放 */
    private boolean playVoice = false;

    /* 正在播放的消息id */
    private String messageUUID;

    /* 是否显示sender名字 */
    private boolean showMemberName = false;

    /* 是否处于多选模式 */
    private boolean multiSelection = false;

    /**
     * UUIDs of the messages checked in multi-select mode. setSelectAll and SelectedClickListener
     * add entries, with only the latter capping them at 30. The set is emptied when multi-select
     * is turned off or clear() runs, but setItems leaves it as it is.
     */
    private HashSet<String> selectedSet = new HashSet<>();

    private OnMessageClickListener onMessageClickListener;

    /**
     * The context is kept for inflating rows, reading dimensions and starting Glide loads. A null
     * or empty list gives an empty adapter.
     */
    public ChatRoomListAdapter(Context context, List<MessageInfo> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        transform = new CornersTransform(context, context.getResources()
                .getDimensionPixelOffset(R.dimen.chat_room_list_message_image_corner));
        setItems(items);
    }

    public void setItems(List<MessageInfo> items) {
        this.items.clear();
        // The old items are cleared before this check, and a null or empty list notifies before
        // returning, so the list view drops the old rows.
        if (items == null || items.size() <= 0){
            notifyDataSetChanged();
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends at the end; a null or empty list changes nothing and sends no notification.
     */
    public void addAll(List<MessageInfo> items) {
        if (items == null || items.size() <= 0){
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Inserts through List.addAll at the given index, so the index must be between 0 and the
     * current size or the list throws.
     */
    public void addAll(int index, List<MessageInfo> items) {
        if (items == null || items.size() <= 0){
            return;
        }
        this.items.addAll(index, items);
        notifyDataSetChanged();
    }

    public void insertItem(MessageInfo messageInfo) {
        insertItem(-1, messageInfo);
    }

    /**
     * Any index outside 0 to size minus one appends at the end, including the -1 passed by the
     * one-argument form and an index equal to the size. Null messages are ignored, and the list
     * view is told through notifyDataSetInvalidated.
     */
    public void insertItem(int index, MessageInfo messageInfo) {
        if (messageInfo == null || this.items == null){
            return;
        }
        if (index >= 0 && index < items.size()) {
            this.items.add(index, messageInfo);
        } else {
            this.items.add(messageInfo);
        }
        notifyDataSetInvalidated();
    }

    /**
     * Only the first message with a matching UUID is changed, in place, because the loop stops at
     * the first match. An empty UUID or no match leaves the list alone and sends no notification;
     * a match sends both the invalidated and the changed notification.
     */
    public void updateSendByUUID(String messageUUID, SendState sendState) {
        if (TextUtils.isEmpty(messageUUID)){
            return;
        }
        if (items == null) {
            return;
        }
        boolean isUpdate = false;
        for (MessageInfo messageInfo : this.items) {
            if (messageUUID.equals(messageInfo.getUuid())){
                messageInfo.setSendState(sendState);
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the progress in progressMap under the UUID only if a message with that UUID is in the
     * list; a later call for the same UUID overwrites the earlier value.
     */
    public void updateProgress(String messageUUID, int progress){
        if (TextUtils.isEmpty(messageUUID)){
            return;
        }
        if (items == null) {
            return;
        }
        boolean isUpdate = false;
        for (MessageInfo messageInfo : this.items) {
            if (messageUUID.equals(messageInfo.getUuid())){
                progressMap.put(messageUUID, progress);
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps in the given object for the stored message with the same UUID and keeps its position.
     * A message whose UUID is not in the list is dropped without any notification. The loop calls
     * getUuid().equals on each stored item, so every stored item needs a non-null UUID.
     */
    public void updateItem(MessageInfo messageInfo){
        if (messageInfo == null) {
            return;
        }
        if (items == null) {
            return;
        }
        MessageInfo localItem = null;
        for (MessageInfo info : this.items) {
            if (info.getUuid().equals(messageInfo.getUuid())){
                localItem = info;
                break;
            }
        }
        if (localItem != null) {
            int index = this.items.indexOf(localItem);
            this.items.set(index, messageInfo);
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }
    }

    /**
     * Uses the same lookup as updateItem, but a message whose UUID is not found is appended at the
     * end, so the list grows by one. Both notifications are sent in either case.
     */
    public void insertOrReplaceItem(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }
        if (items == null) {
            return;
        }
        MessageInfo localItem = null;
        for (MessageInfo info : this.items) {
            if (info.getUuid().equals(messageInfo.getUuid())){
                localItem = info;
                break;
            }
        }
        if (localItem != null) {
            int index = this.items.indexOf(localItem);
            this.items.set(index, messageInfo);
        } else {
            this.items.add(messageInfo);
        }
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    /**
     * Also empties the selection, so getSelectedCount returns zero afterwards.
     */
    public void clear() {
        this.items.clear();
        selectedSet.clear();
        notifyDataSetChanged();
    }


    /**
     * Only records which message is playing and sends no notification. That row's animation is
     * started by the voice binders the next time the row is bound, or directly by
     * ViewClickListener when the row is tapped.
     */
    public void startPlayVoice(String messageUUID) {
        Log.e(TAG, "start play : " + messageUUID);
        this.messageUUID = messageUUID;
        playVoice = true;
    }

    /**
     * Sets the tracked animation to its first frame before stopping it, so the icon rests on its
     * idle frame. With messageUUID cleared, every later voice bind stops any animation still
     * running in its row.
     */
    public void stopPlayVoice() {
        Log.e(TAG, "stop play");
        this.messageUUID = null;
        playVoice = false;
        if (playAnimation != null && playAnimation.isRunning()) {
            playAnimation.selectDrawable(0);
            playAnimation.stop();
        }
    }

    /**
     * Selecting all adds every message's UUID, with neither the 30-entry cap of
     * SelectedClickListener nor the server-id check that bindView applies to showing the selection
     * box.
     */
    public void setSelectAll(boolean select) {
        if (select) {
            for (MessageInfo item : items) {
                selectedSet.add(item.getUuid());
            }
        } else {
            selectedSet.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Compares counts only. With 3 messages and 3 selected UUIDs it is true, and with an empty
     * list and no selection it is also true, since 0 equals 0.
     */
    public boolean isSelectedAll() {
        return selectedSet.size() == items.size();
    }

    /**
     * 获取被选择的数量
     */
    public int getSelectedCount() {
        return selectedSet.size();
    }

    /**
     * 获取被转发/复制的的消息id集合
     */
    public List<String> getSelectedMsgUUID() {
        // Returns a new list, so changing it does not change the selection; its order follows the
        // HashSet, not the message order.
        return new ArrayList<>(selectedSet);
    }

    public boolean isMultiSelection() {
        return multiSelection;
    }

    /**
     * Turning multi-select off drops every selection, and the notification rebinds the rows so the
     * selection boxes appear or disappear.
     */
    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
        if (!multiSelection) {
            selectedSet.clear();
        }
        notifyDataSetChanged();
    }

    public void setShowMemberName(boolean showMemberName) {
        this.showMemberName = showMemberName;
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener messageClickListener) {
        this.onMessageClickListener = messageClickListener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns null for positions outside the list instead of throwing. The click listeners depend
     * on this when a stored position no longer exists after the list has shrunk.
     */
    @Override
    public MessageInfo getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    /**
     * Returns the position plus one for the first matching UUID, so the first message gives 1, and
     * -1 when nothing matches. TextUtils.equals lets a null uuid match a message whose UUID is
     * null.
     */
    public int getItemIndex(String uuid) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getUuid(), uuid)){
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The id is the position, so a row's id changes when messages are inserted above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every message type reuses one layout, and a reused row gets its ViewHolder back from the
     * view's tag. initView must run before bindView, because it hides every part and cancels the
     * old duration task, after which bindView shows only what this message needs. The first row
     * always shows a time; for later rows, timestamps 100000 and 170000 differ by 70000 ms, which
     * exceeds TIME_SPAN, so the header appears.
     */
    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        MessageInfo item = getItem(position);
        ViewHolder viewHolder;
        if (converView == null) {
            converView = inflater.inflate(R.layout.item_chat_room_msg, parent, false);
            viewHolder = new ViewHolder(converView);
            converView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) converView.getTag();
        }
        viewHolder.initView(item.getIsSend());
        boolean showTime = true;
        if (position > 0) {
            MessageInfo lastItem = getItem(position - 1);
            showTime = isShowSendTime(lastItem, item);
        }
        viewHolder.bindView(position, item, showTime, showMemberName, multiSelection, selectedSet.contains(item.getUuid()));
        return converView;
    }

    /**
     * The test is strictly greater, so messages exactly 60000 ms apart share one header. A
     * negative gap, where the message above is newer, never shows a header.
     */
    private boolean isShowSendTime(MessageInfo lastItem, MessageInfo item) {
        return item.getTimestamp() - lastItem.getTimestamp() > TIME_SPAN;
    }

    /**
     * Reads a voice file's length off the UI thread by preparing a MediaPlayer, then writes whole
     * seconds followed by a double-quote mark into the given TextView. The ViewHolder keeps the
     * task so that the next initView on that row can cancel it.
     */
    private class GetDurationTask extends AsyncTask<String, Void, Integer> {

        private TextView textView;

        GetDurationTask(TextView textView) {
            this.textView = textView;
        }

        /**
         * Returns null for a missing path or an IOException, so the label stays empty. The finally
         * block releases the player whether or not preparing succeeded.
         */
        @Override
        protected Integer doInBackground(String... params) {
            if (params == null || params.length <= 0 || TextUtils.isEmpty(params[0])) {
                return null;
            }
            String filePath = params[0];
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                // Milliseconds become seconds, anything under one second is raised to 1, and the
                // result is truncated: 2700 ms becomes 2.7 and shows 2, while 400 ms shows 1.
                float duration = (float) mediaPlayer.getDuration() / 1000.0f;
                duration = duration < 1.0f ? 1.0f : duration;
                return (int) duration;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mediaPlayer.release();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer duration) {
            if (duration != null) {
                textView.setText(duration + "\"");
            }
            textView = null;
        }
    }

    /**
     * Caches a row's views and the side it is currently laid out for. The layout's RelativeLayout
     * rules are taken to start in the sender arrangement, marked by isSenderView being true, and
     * initView rewrites them only when a message from the other side is bound.
     */
    private class ViewHolder {

        private AsyncTask task;

        // 消息布局中的基本元素集合
        private boolean isSenderView = true;
        private LinearLayout llSendTime;
        private TextView tvSendTime;
        private ImageView ivSelected;
        private TextView tvSenderName;
        private TextView tvSenderNameDetail;
        private FrameLayout flMessage;
        private ImageView ivMessageImage;
        private FrameLayout flMessageVideo;
        private ImageView ivMessageVideoThumb;

        // 文本布局元素集合
        private LinearLayout llMessageTextSend;
        private TextView tvMessageTextSend;
        private LinearLayout llMessageTextReceive;
        private TextView tvMessageTextReceive;

        // 语音布局元素集合
        private LinearLayout llMessageVoiceSend;
        private LinearLayout llMessageVoiceBgSend;
        private ImageView ivMessageVoiceSend;
        private TextView tvVoiceTimeSend;
        private ImageView ivVoiceSeenSend;
        private LinearLayout llMessageVoiceReceive;
        private LinearLayout llMessageVoiceBgReceive;
        private ImageView ivMessageVoiceReceive;
        private TextView tvVoiceTimeReceive;
        private ImageView ivVoiceSeenReceive;

        // 文件布局的控件
        private ConstraintLayout clMessageFile;
        private ImageView ivMessageFileType;
        private TextView tvMessageFileName;
        private TextView tvMessageFileLength;

        // 发送状态布局中的基本元素集合
        private FrameLayout flSendState;
        private ProgressBar progressBar;
        private ImageView ivError;
        private TextView tvTransState;

        /**
         * Position of the current bind: initView sets it to -1 and bindView sets it at the end.
         */
        private int position;

        /**
         * Frame animations taken from the voice icons' backgrounds; the constructor's casts
         * require those backgrounds to be AnimationDrawables.
         */
        private AnimationDrawable animationSend;
        private AnimationDrawable animationReceive;

        public ViewHolder(View contentView) {
            // 时间布局
            llSendTime = contentView.findViewById(R.id.ll_time);
            tvSendTime = contentView.findViewById(R.id.tv_send_time);
            // 用户头像
            ivSelected = contentView.findViewById(R.id.iv_selected);
            tvSenderName = contentView.findViewById(R.id.tv_sender_name);
            tvSenderNameDetail = contentView.findViewById(R.id.tv_sender_name_detail);
            // 消息内容
            flMessage = contentView.findViewById(R.id.fl_message);
            ivMessageImage = contentView.findViewById(R.id.iv_message_image);
            flMessageVideo = contentView.findViewById(R.id.fl_message_video);
            ivMessageVideoThumb = contentView.findViewById(R.id.iv_message_video_thumb);

            // 文件信息
            clMessageFile = contentView.findViewById(R.id.cl_message_file);
            ivMessageFileType = contentView.findViewById(R.id.iv_file_type);
            tvMessageFileName = contentView.findViewById(R.id.tv_file_name);
            tvMessageFileLength = contentView.findViewById(R.id.tv_file_length);

            // 文本信息
            llMessageTextSend = contentView.findViewById(R.id.ll_message_text_send);
            tvMessageTextSend = contentView.findViewById(R.id.tv_message_text_send);
            llMessageTextReceive = contentView.findViewById(R.id.ll_message_text_receive);
            tvMessageTextReceive = contentView.findViewById(R.id.tv_message_text_receive);

            // 语音信息
            llMessageVoiceSend = contentView.findViewById(R.id.ll_message_voice_send);
            llMessageVoiceBgSend = contentView.findViewById(R.id.ll_message_voice_bg_send);
            ivMessageVoiceSend = contentView.findViewById(R.id.iv_message_voice_send);
            tvVoiceTimeSend = contentView.findViewById(R.id.tv_voice_time_send);
            ivVoiceSeenSend = contentView.findViewById(R.id.iv_voice_seen_send);
            llMessageVoiceReceive = contentView.findViewById(R.id.ll_message_voice_receive);
            llMessageVoiceBgReceive = contentView.findViewById(R.id.ll_message_voice_bg_receive);
            ivMessageVoiceReceive = contentView.findViewById(R.id.iv_message_voice_receive);
            tvVoiceTimeReceive = contentView.findViewById(R.id.tv_voice_time_receive);
            ivVoiceSeenReceive = contentView.findViewById(R.id.iv_voice_seen_receive);

            // 发送状态
            flSendState = contentView.findViewById(R.id.fl_send_state);
            progressBar = contentView.findViewById(R.id.progress);
            ivError = contentView.findViewById(R.id.iv_error);
            tvTransState = contentView.findViewById(R.id.tv_trans_state);

            animationSend = (AnimationDrawable) ivMessageVoiceSend.getBackground();
            animationReceive = (AnimationDrawable) ivMessageVoiceReceive.getBackground();
        }

        /**
         * Resets everything a previous bind might have shown: visibility, voice-time text, the
         * error click handler and the position. The pending duration task is cancelled with
         * interruption, and any exception from cancel is ignored.
         */
        void initView(boolean isSend) {
            ivSelected.setVisibility(View.GONE);
            tvSenderNameDetail.setVisibility(View.GONE);
            ivMessageImage.setVisibility(View.GONE);
            flMessageVideo.setVisibility(View.GONE);
            llMessageTextSend.setVisibility(View.GONE);
            llMessageVoiceSend.setVisibility(View.GONE);
            tvVoiceTimeSend.setText("");

            llMessageTextReceive.setVisibility(View.GONE);
            llMessageVoiceReceive.setVisibility(View.GONE);
            clMessageFile.setVisibility(View.GONE);
            tvVoiceTimeReceive.setText("");

            progressBar.setVisibility(View.GONE);
            ivError.setVisibility(View.GONE);
            ivError.setOnClickListener(null);
            tvTransState.setVisibility(View.GONE);
            position = -1;

            if (task != null) {
                try {
                    task.cancel(true);
                } catch (Exception e) {
                }
            }

            // Layout rules are rewritten only when the side changes. For a sent message, the name
            // label is pinned to the parent's end, and the content and send-state views are placed
            // at its start. A received message reverses this and places the name after the
            // selection icon.
            if (isSenderView == isSend) {
                return;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvSenderName.getLayoutParams();
            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) flMessage.getLayoutParams();
            RelativeLayout.LayoutParams sendStateParams = (RelativeLayout.LayoutParams) flSendState.getLayoutParams();
            RelativeLayout.LayoutParams sendStateParams2 = (RelativeLayout.LayoutParams) tvTransState.getLayoutParams();
            if (isSend) {
                layoutParams.removeRule(RelativeLayout.END_OF);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                contentLayoutParams.removeRule(RelativeLayout.END_OF);
                contentLayoutParams.addRule(RelativeLayout.START_OF, R.id.tv_sender_name);
                sendStateParams.removeRule(RelativeLayout.END_OF);
                sendStateParams.addRule(RelativeLayout.START_OF, R.id.fl_message);
                sendStateParams2.removeRule(RelativeLayout.ALIGN_START);
                sendStateParams2.addRule(RelativeLayout.ALIGN_END, R.id.fl_message);
            } else {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.addRule(RelativeLayout.END_OF, R.id.iv_selected);
                contentLayoutParams.removeRule(RelativeLayout.START_OF);
                contentLayoutParams.addRule(RelativeLayout.END_OF, R.id.tv_sender_name);
                sendStateParams.removeRule(RelativeLayout.START_OF);
                sendStateParams.addRule(RelativeLayout.END_OF, R.id.fl_message);
                sendStateParams2.removeRule(RelativeLayout.ALIGN_END);
                sendStateParams2.addRule(RelativeLayout.ALIGN_START, R.id.fl_message);
            }

            // Resets the image size to wrap-content on a side change; for image messages,
            // setImageViewWH sets the height again afterwards.
            ViewGroup.LayoutParams layoutParams1 = ivMessageImage.getLayoutParams();
            layoutParams1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            isSenderView = isSend;
        }

        /**
         * Runs after initView. The sender block, the type-specific block and the send-state block
         * each only turn views on, relying on initView having turned every one off.
         */
        void bindView(int position, MessageInfo item, boolean isShowTime, boolean showMemberName, boolean multiSelection, boolean isSelected) {
            // A selection box is offered only for messages that have a server id, and the content
            // gets a wider start margin to make room for it. Other messages keep the normal margin
            // even in multi-select mode.
            if (multiSelection && item.getServerId() != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flMessage.getLayoutParams();
                layoutParams.setMarginStart(context.getResources().getDimensionPixelOffset(R.dimen.chat_room_list_message_layout_margin_sender));
                ivSelected.setVisibility(View.VISIBLE);
                ivSelected.setOnClickListener(new SelectedClickListener(position));
                ivSelected.setSelected(isSelected);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flMessage.getLayoutParams();
                layoutParams.setMarginStart(context.getResources().getDimensionPixelOffset(R.dimen.chat_room_list_message_layout_margin));
            }

            if (isShowTime) {
                llSendTime.setVisibility(View.VISIBLE);
                long currentTime = new Date().getTime();
                // Measured against the current clock, not the previous message: a message sent 30
                // seconds ago reads "a moment ago", while one from five minutes ago gets a
                // formatted date.
                if ((currentTime - item.getTimestamp()) <= TIME_SPAN) {
                    tvSendTime.setText(R.string.a_moment_ago);
                } else {
                    tvSendTime.setText(DateUtils.convertTimeString(new Date(item.getTimestamp())));
                }
            } else {
                llSendTime.setVisibility(View.GONE);
            }

            if (item.getIsSend()) {
                tvSenderName.setText(R.string.message_list_self);
                tvSenderName.setOnClickListener(null);
            } else {
                tvSenderName.setText(item.getSenderName());
                // Names longer than two characters are cut to their last two; for example, a
                // five-character name shows only its fourth and fifth characters. The full name
                // appears in the detail label only when showMemberName is set.
                if (item.getSenderName() != null && item.getSenderName().length() > 2) {
                    String name = item.getSenderName();
                    String baseStr = name.substring(name.length() - 2);
                    tvSenderName.setText(baseStr);
                }
                tvSenderName.setOnClickListener(new ViewClickListener(position));
                if (showMemberName) {
                    tvSenderNameDetail.setVisibility(View.VISIBLE);
                    tvSenderNameDetail.setText(item.getSenderName());
                }
            }

            if (item.getType() == MessageType.TYPE_VOICE) {
                if (item.getIsSend()) {
                    setSentVoiceMessage(position, item);
                } else {
                    // 接收语音消息
                    setReceiveVoiceMessage(position, item);
                }
            }  else if (item.getType() == MessageType.TYPE_IMAGE) {
                // 图片消息
                bindImageMessage(position, item);
            } else if (item.getType() == MessageType.TYPE_VIDEO) {
                // 视频消息
                bindVideoMessage(position, item);
            } else if (item.getType() == MessageType.TYPE_OTHER_FILE) {
                bindFileMessage(position, item);
            } else {
                // Covers text and any type not handled above: showMessage is used when it is
                // non-empty, otherwise the raw message text.
                CharSequence text;
                if (TextUtils.isEmpty(item.getShowMessage())) {
                    text = item.getMessage();
                } else {
                    text = item.getShowMessage();
                }
                if (item.getIsSend()) {
                    llMessageTextSend.setVisibility(View.VISIBLE);
                    tvMessageTextSend.setText(text);
                    tvMessageTextSend.setOnLongClickListener(new ViewLongClickListener(position));
                } else {
                    llMessageTextReceive.setVisibility(View.VISIBLE);
                    tvMessageTextReceive.setText(text);
                    tvMessageTextReceive.setOnLongClickListener(new ViewLongClickListener(position));
                }
            }

            // Send-state marks apply only to sent messages. A failed or cancelled send shows an
            // error icon whose click ViewClickListener reports as onClickError. Any state other
            // than sending, failed or cancelled shows the transfer-state label.
            if (item.getIsSend()) {
                if (item.getSendState() == SendState.STATE_SENDING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (item.getSendState() == SendState.STATE_SEND_FAILED
                        || item.getSendState() == SendState.STATE_CANCEL_SEND) {
                    progressBar.setVisibility(View.GONE);
                    ivError.setVisibility(View.VISIBLE);
                    ivError.setOnClickListener(new ViewClickListener(position));
                } else {
                    tvTransState.setVisibility(View.VISIBLE);
                }
            }

            this.position = position;
        }

        /**
         * Tries the thumbnail first, then the full local file; both paths set the height from the
         * file's pixel size and open the message on tap.
         */
        void bindImageMessage(int position, MessageInfo item) {
            ivMessageImage.setVisibility(View.VISIBLE);
            // A recycled row may still have an image load pending; it is cancelled so it cannot
            // replace this message's image later.
            Glide.with(context).clear(ivMessageImage);
            if (item.getFile() != null && item.getFile().thumbnailAvailable()) {
                setImageView(ivMessageImage, item.getFile().getThumbLocalPath());
                ivMessageImage.setOnClickListener(new ViewClickListener(position));
            } else if (item.getFile() != null && item.getFile().localFileAvailable()) {
                setImageView(ivMessageImage, item.getFile().getFileLocalPath());
                ivMessageImage.setOnClickListener(new ViewClickListener(position));
            } else {
                // Without a usable local copy, a loading placeholder is shown together with the
                // error icon, and tapping the image reports onClickDownload.
                ivMessageImage.setImageResource(R.drawable.loading_loading);
                boolean isDownloadFailed = item.getFile() != null && !item.getFile().localFileAvailable()
                        && !item.getFile().thumbnailAvailable();
                if (item.getFile() != null && !isDownloadFailed) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    ivError.setVisibility(View.VISIBLE);
                    ivMessageImage.setOnClickListener(new DownloadAgainClickListener(position));
                }
            }
        }

        /**
         * Decodes only the image bounds first, which reads the file's pixel size without loading
         * its pixels, so the view height is set before Glide fills the view. A failed load shows
         * the error drawable.
         */
        void setImageView(ImageView imageView, String filePath) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            setImageViewWH(imageView, options.outWidth, options.outHeight);
            Glide.with(context)
                    .load(filePath)
                    .transform(transform)
                    .error(R.drawable.loading_error)
                    .into(imageView);
        }

        /**
         * Sets only the height; the width is left to wrap-content and the view's max width. An
         * image smaller than both limits keeps its own height. Otherwise the height stays at the
         * max unless the image is relatively wider than the box, in which case it is scaled by
         * width: with a 400x400 max and an 800x400 image, the ratios are 2.0 and 1.0, so the
         * height is 400*400/800 = 200.
         */
        void setImageViewWH(ImageView imageView, int outWidth, int outHeight) {
            int maxWidth = imageView.getMaxWidth();
            int maxHeight = imageView.getMaxHeight();
            int height = maxHeight;
            if (maxWidth > outWidth && maxHeight > outHeight) {
                height = outHeight;
            } else {
                double originalRatio = (double) outWidth / (double) maxWidth;
                double targetRatio = (double) outHeight / (double) maxHeight;
                if (originalRatio > targetRatio) {
                    height = maxWidth * outHeight / outWidth;
                }
            }
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = height;
        }

        /**
         * Handles the same cases as images: a thumbnail is loaded, a local file without a
         * thumbnail shows a generic video icon, and otherwise a loading placeholder appears with a
         * download-again click. Click and long-click handlers are set only when something local
         * exists.
         */
        void bindVideoMessage(int position, MessageInfo item) {
            flMessageVideo.setVisibility(View.VISIBLE);
            Glide.with(context).clear(ivMessageVideoThumb);
            if (item.getFile() != null && item.getFile().thumbnailAvailable()) {
                setVideoThumbToImage(ivMessageVideoThumb, item.getFile().getThumbLocalPath());
                ivMessageVideoThumb.setOnClickListener(new ViewClickListener(position));
                ivMessageVideoThumb.setOnLongClickListener(new ViewLongClickListener(position));
            }  else if (item.getFile() != null && item.getFile().localFileAvailable()) {
                ivMessageVideoThumb.setImageResource(R.drawable.icon_message_video);
                ivMessageVideoThumb.setOnClickListener(new ViewClickListener(position));
                ivMessageVideoThumb.setOnLongClickListener(new ViewLongClickListener(position));
            } else {
                ivMessageVideoThumb.setImageResource(R.drawable.loading_loading);
                boolean isDownloadFailed = item.getFile() != null && !item.getFile().localFileAvailable()
                        && !item.getFile().thumbnailAvailable();
                if (item.getFile() != null && !isDownloadFailed) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    ivError.setVisibility(View.VISIBLE);
                    ivMessageVideoThumb.setOnClickListener(new DownloadAgainClickListener(position));
                }
            }
        }

        void setVideoThumbToImage(ImageView imageView, String filePath) {
            Glide.with(context)
                    .load(filePath)
                    .transform(transform)
                    .error(R.drawable.loading_error)
                    .into(imageView);
        }

        /**
         * With a local file, the duration task fills the time label and a tap goes to
         * ViewClickListener. The animation is then matched to the adapter's playback state: it
         * starts if this row's UUID is the playing one and the animation is idle, and otherwise it
         * is reset to frame 0 and stopped. Because the animation belongs to the ViewHolder, a
         * reused row that was animating for another message is stopped here. Without a local file,
         * a failed send shows the error icon with a retry click, and any other state shows
         * progress.
         */
        void setSentVoiceMessage(int position, MessageInfo item) {
            llMessageVoiceSend.setVisibility(View.VISIBLE);
            ivVoiceSeenSend.setVisibility(View.GONE);
            if (item.getFile() != null && !TextUtils.isEmpty(item.getFile().getFileLocalPath())) {
                task = new GetDurationTask(tvVoiceTimeSend).execute(item.getFile().getFileLocalPath());
                llMessageVoiceBgSend.setOnClickListener(new ViewClickListener(position));

                if (!item.getIsSend() && item.getIsSeen() == 0) {
                    ivVoiceSeenSend.setVisibility(View.VISIBLE);
                } else {
                    ivVoiceSeenSend.setVisibility(View.GONE);
                }

                Log.e(TAG, "voice send pos:[" + position + "] msgUUID:[" + messageUUID + "] uuid:[" + item.getUuid() + "] play:" + playVoice);
                if (messageUUID != null && messageUUID.equals(item.getUuid())) {
                    if (playVoice && !animationSend.isRunning()) {
                        Log.e(TAG, "voice send restart");
                        animationSend.start();
                        playAnimation = animationSend;
                    } else if (!playVoice && animationSend.isRunning()) {
                        Log.e(TAG, "voice send stop");
                        animationSend.selectDrawable(0);
                        animationSend.stop();
                    }
                } else {
                    if (animationSend.isRunning()) {
                        Log.e(TAG, "voice send stop");
                        animationSend.selectDrawable(0);
                        animationSend.stop();
                    }
                }
            } else {
                if (item.getSendState() == SendState.STATE_SEND_FAILED) {
                    ivError.setVisibility(View.VISIBLE);
                    llMessageVoiceBgSend.setOnClickListener(new DownloadAgainClickListener(position));
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * On the receive side, the unheard marker shows when getVoiceIsSeen is 0. Unlike the sent
         * side, the animation is matched to the playback state even when there is no local file.
         */
        void setReceiveVoiceMessage(int position, MessageInfo item) {
            llMessageVoiceReceive.setVisibility(View.VISIBLE);
            ivVoiceSeenReceive.setVisibility(View.GONE);
            if (item.getFile() != null && !TextUtils.isEmpty(item.getFile().getFileLocalPath())) {
                task = new GetDurationTask(tvVoiceTimeReceive).execute(item.getFile().getFileLocalPath());
                llMessageVoiceBgReceive.setOnClickListener(new ViewClickListener(position));

                if (!item.getIsSend() && item.getVoiceIsSeen() == 0) {
                    ivVoiceSeenReceive.setVisibility(View.VISIBLE);
                } else {
                    ivVoiceSeenReceive.setVisibility(View.GONE);
                }
            } else {
                if (item.getSendState() == SendState.STATE_SEND_FAILED) {
                    ivError.setVisibility(View.VISIBLE);
                    // 添加重新下载的监听器
                    llMessageVoiceBgReceive.setOnClickListener(new DownloadAgainClickListener(position));
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            Log.e(TAG, "voice receive pos:[" + position + "] msgUUID:[" + messageUUID + "] uuid:[" + item.getUuid() + "] play:" + playVoice);
            if (messageUUID != null && messageUUID.equals(item.getUuid())) {
                if (playVoice && !animationReceive.isRunning()) {
                    Log.e(TAG, "voice receive restart");
                    animationReceive.start();
                    playAnimation = animationReceive;
                } else if (!playVoice && animationReceive.isRunning()) {
                    Log.e(TAG, "voice receive stop");
                    animationReceive.selectDrawable(0);
                    animationReceive.stop();
                }
            } else {
                if (animationReceive.isRunning()) {
                    Log.e(TAG, "voice receive stop");
                    animationReceive.selectDrawable(0);
                    animationReceive.stop();
                }
            }

        }

        /**
         * Chooses the type icon by checking the file name with FileUtils in the order Word, Excel,
         * PowerPoint, PDF, falling back to unknown. With no file info, the message text is shown
         * as the name and the size is left blank.
         */
        void bindFileMessage(int position, MessageInfo item) {
            clMessageFile.setVisibility(View.VISIBLE);
            clMessageFile.setBackgroundResource(item.getIsSend() ? R.drawable.btn_dialog_out : R.drawable.btn_dialog_in);
            if (item.getFile() != null) {
                String fileName = item.getFile().getFileName();
                if (FileUtils.isWordFile(fileName)) {
                    ivMessageFileType.setImageResource(R.drawable.icon_file_type_word);
                } else if (FileUtils.isExcelFile(fileName)) {
                    ivMessageFileType.setImageResource(R.drawable.icon_file_type_excel);
                } else if (FileUtils.isPptFile(fileName)) {
                    ivMessageFileType.setImageResource(R.drawable.icon_file_type_ppt);
                } else if (FileUtils.isPdfFile(fileName)) {
                    ivMessageFileType.setImageResource(R.drawable.icon_file_type_pdf);
                } else {
                    ivMessageFileType.setImageResource(R.drawable.icon_file_type_unknown);
                }
                tvMessageFileName.setText(fileName);
                tvMessageFileLength.setText(FileUtils.getSizeByLength(item.getFile().getFileLength()));
            } else {
                ivMessageFileType.setImageResource(R.drawable.icon_file_type_unknown);
                tvMessageFileName.setText(item.getMessage());
                tvMessageFileLength.setText("");
            }
            clMessageFile.setOnClickListener(new ViewClickListener(position));
            clMessageFile.setOnLongClickListener(new ViewLongClickListener(position));
        }
    }

    /**
     * Keeps the position from bind time and looks the message up again on click, so a click after
     * the list has changed reaches whatever message is now at that position, or does nothing if
     * the position is gone. The clicked view's id chooses the callback.
     */
    private class ViewClickListener implements View.OnClickListener {

        private int position;

        ViewClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            MessageInfo item = getItem(position);
            if (item == null) {
                return;
            }
            if (onMessageClickListener != null){
                if (v.getId() == R.id.iv_error) {
                    onMessageClickListener.onClickError(position, item);
                } else if (v.getId() == R.id.tv_sender_name) {
                    onMessageClickListener.onClickProfile(position, item);
                } else {
                    ImageView ivVoice = null;
                    if (v.getId() == R.id.ll_message_voice_bg_send) {
                        ivVoice = v.findViewById(R.id.iv_message_voice_send);
                    } else if (v.getId() == R.id.ll_message_voice_bg_receive) {
                        ivVoice = v.findViewById(R.id.iv_message_voice_receive);
                    }

                    // Toggles the tapped row's voice icon before onItemClick so the icon reacts at
                    // once: if anything is playing, it is reset and stopped; otherwise it starts
                    // and becomes playAnimation.
                    if (ivVoice != null) {
                        AnimationDrawable anim = (AnimationDrawable) ivVoice.getBackground();
                        if (playVoice) {
                            anim.selectDrawable(0);
                            anim.stop();
                        } else {
                            anim.start();
                            playAnimation = anim;
                        }
                    }

                    // Reached for every click not on the error icon or the name label, including
                    // image, video, file and voice taps.
                    onMessageClickListener.onItemClick(position, item);
                }
            }
        }
    }

    /**
     * Returns false, leaving the event unconsumed, when the position no longer maps to a message
     * or no listener is set.
     */
    private class ViewLongClickListener implements View.OnLongClickListener {

        private int position;

        ViewLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            MessageInfo item = getItem(position);
            return item != null && onMessageClickListener != null &&
                    onMessageClickListener.onItemLongClick(position, item);
        }
    }

    /**
     * The listener receives whatever getItem returns for the stored position, which is null once
     * that position is past the end of the list.
     */
    private class DownloadAgainClickListener implements View.OnClickListener {

        private int position;

        public DownloadAgainClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            MessageInfo item = getItem(position);
            if (onMessageClickListener != null) {
                onMessageClickListener.onClickDownload(position, item);
            }
        }
    }

    /**
     * Toggles the message's UUID in the selection. Removing always works; adding is refused with a
     * toast once 30 are selected, so the 31st tap shows the limit message and changes nothing. The
     * listener is told in every case, and the rows are rebound to redraw the selection boxes.
     */
    private class SelectedClickListener implements View.OnClickListener {

        private int position;

        public SelectedClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            MessageInfo item = getItem(position);
            if (item != null) {
                if (selectedSet.contains(item.getUuid())) {
                    selectedSet.remove(item.getUuid());
                } else if (selectedSet.size() >= 30) {
                    // 超出可选数量上限
                    ToastUtil.showToast(context, R.string.message_send_toast_selected_out_of_limit);
                } else {
                    selectedSet.add(item.getUuid());
                }
            }
            if (onMessageClickListener != null) {
                onMessageClickListener.onToggleSelect(position, item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Each callback receives the position stored when the row was bound and the message found at
     * that position when the click happens.
     */
    public interface OnMessageClickListener {

        /**
         * 点击单项或点击控件时的操作
         *
         * @param position 点击项的位置
         * @param item     点击项的内容
         */
        void onItemClick(int position, MessageInfo item);

        /**
         * 长按单项时的操作
         *
         * @param position 点击项的位置
         * @param item     点击项的内容
         */
        boolean onItemLongClick(int position, MessageInfo item);

        /**
         * 点击错误图标
         *
         * @param position 点击项的位置
         * @param item     点击项的内容
         */
        void onClickError(int position, MessageInfo item);

        /**
         * 点击头像
         *
         * @param position 点击项的位置
         * @param item     点击项的内容
         */
        void onClickProfile(int position, MessageInfo item);

        /**
         * 复制、转发multiSelected为true时，点击item的事件
         *
         * @param position     点击项的位置
         * @param item         点击项的内容
         */
        void onToggleSelect(int position, MessageInfo item);

        /**
         * 消息重新下载
         *
         * @param position 点击项的位置
         * @param item     点击项的内容
         */
        void onClickDownload(int position, MessageInfo item);
    }
}
