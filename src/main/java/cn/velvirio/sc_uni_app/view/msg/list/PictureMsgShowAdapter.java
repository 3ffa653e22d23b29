/*
 * Pages through picture messages in a ViewPager, one page per MessageInfo, showing the full local
 * image, or the thumbnail with a download prompt giving the file size, or a loading drawable. Page
 * views removed in destroyItem go into freeViewList and createView hands them back before
 * inflating new ones. Click, long-click and download taps are routed to one
 * PictureMsgClickListener by page position. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged from setItems or updateItem makes the pager rebuild its pages from the
 * current items.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import velvirio.cn.message.utils.FileUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;

public class PictureMsgShowAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Pool of detached page views; the LinkedList makes taking from the front cheap.
     */
    private List<View> freeViewList = new LinkedList<>();

    private PictureMsgClickListener pictureMsgClickListener;

    /**
     * The adapter owns this list; setItems copies into it, so later changes to the caller's list
     * do not reach the pager.
     */
    private List<MessageInfo> items = new ArrayList<>();

    public PictureMsgShowAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<MessageInfo> getItems() {
        return items;
    }

    public void setItems(List<MessageInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the list, which the click listeners rely on when a page
     * outlives a data change.
     */
    public MessageInfo getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    public void updateItem(MessageInfo msg) {
        // Matches on UUID, so a message whose local file or thumbnail has just been saved can
        // replace the old entry.
        for (int i = 0; i < this.items.size(); i++) {
            if (TextUtils.equals(this.items.get(i).getUuid(), msg.getUuid())) {
                this.items.set(i, msg);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void setPictureMsgClickListener(PictureMsgClickListener pictureMsgClickListener) {
        this.pictureMsgClickListener = pictureMsgClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // keep the page view for reuse
        freeViewList.add(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that every existing page is stale, so after a data
        // change it destroys and re-instantiates visible pages instead of keeping views bound to
        // old data.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(container);
        // Index 0 is used because isViewFromObject matches pages by identity, so their order among
        // the container's children does not matter.
        container.addView(view, 0);
        ImageView imageView = view.findViewById(R.id.image_view);
        TextView tvDownload = view.findViewById(R.id.tv_download);

        MessageInfo item = getItem(position);
        File imageFile = null;
        if (item.getFile() != null) {
            // The full file takes priority; the thumbnail is only a fallback, and in that case the
            // download text shows the full size, formatted by FileUtils.getSizeByLength.
            if (item.getFile().localFileAvailable()) {
                imageFile = new File(item.getFile().getFileLocalPath());
                tvDownload.setVisibility(View.GONE);
            } else if (item.getFile().thumbnailAvailable()) {
                imageFile = new File(item.getFile().getThumbLocalPath());
                tvDownload.setText(context.getString(R.string.picture_msg_show_item_text, FileUtils.getSizeByLength(item.getFile().getFileLength())));
                tvDownload.setVisibility(View.VISIBLE);
            }
        }

        // Without either local file the page shows only the loading drawable until updateItem
        // supplies a file.
        if (imageFile != null) {
            Glide.with(context).load(imageFile)
                .placeholder(R.drawable.loading_loading)
                .error(R.drawable.loading_error)
                .fitCenter()
                .into(imageView);
        } else {
            Glide.with(context).load(R.drawable.loading_loading)
                .placeholder(R.drawable.loading_loading)
                .fitCenter()
                .into(imageView);
        }

        // Listeners capture the position and fetch the item when clicked, so they report whatever
        // message sits at that position then.
        tvDownload.setOnClickListener(new OnDownloadClickListener(position));
        view.setOnClickListener(new OnPictureClickListener(position));
        view.setOnLongClickListener(new OnPictureLongClickListener(position));
        return view;
    }

    protected View createView(ViewGroup container) {
        View view;
        if (freeViewList.size() != 0) {
            view = freeViewList.get(0);
            freeViewList.remove(0);
        } else {
            view = inflater.inflate(R.layout.item_view_pager_picture, container, false);
        }
        return view;
    }

    /**
     * Clears the view pool and drops the context and inflater; call this only once the pager is
     * done, since instantiateItem and createView need both.
     */
    public void release() {
        freeViewList.clear();
        context = null;
        inflater = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private class OnDownloadClickListener implements View.OnClickListener {

        private int position;

        public OnDownloadClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (pictureMsgClickListener != null) {
                MessageInfo item = getItem(position);
                pictureMsgClickListener.onDownloadClick(item);
            }
        }
    }

    private class OnPictureClickListener implements View.OnClickListener {

        private int position;

        public OnPictureClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (pictureMsgClickListener != null) {
                MessageInfo item = getItem(position);
                pictureMsgClickListener.onPictureClick(item);
            }
        }
    }

    private class OnPictureLongClickListener implements View.OnLongClickListener {

        private int position;

        public OnPictureLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            if (pictureMsgClickListener != null) {
                MessageInfo item = getItem(position);
                pictureMsgClickListener.onPictureLongClick(item);
            }
            // Returning true consumes the long press, so the page's normal click does not also
            // fire.
            return true;
        }
    }

    public interface PictureMsgClickListener {

        void onDownloadClick(MessageInfo msg);

        void onPictureClick(MessageInfo msg);

        void onPictureLongClick(MessageInfo msg);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its adapter; it copies a
     * message's ids and timestamp and records which local image file is available.
     */
    public class MessagePicture {
        private long messageId;
        private String messageUUID;
        private long conversationId;
        private long timestamp;

        private boolean hasLocalFile;
        private String localPath;
        private boolean isThumbnail;

        public MessagePicture(MessageInfo message, MessageFile messageFile) {
            this.hasLocalFile = false;
            this.isThumbnail = false;

            this.messageId = message.getId();
            this.messageUUID = message.getUuid();
            this.conversationId = message.getConversationId();
            this.timestamp = message.getTimestamp();

            if (messageFile != null) {
                if (messageFile.localFileAvailable()) {
                    this.localPath = messageFile.getFileLocalPath();
                    this.hasLocalFile = true;
                } else if (messageFile.thumbnailAvailable()) {
                    this.localPath = messageFile.getThumbLocalPath();
                    this.hasLocalFile = true;
                    this.isThumbnail = true;
                }
            }
        }

        public long getMessageId() {
            return messageId;
        }

        public String getMessageUUID() {
            return messageUUID;
        }

        public long getConversationId() {
            return conversationId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isHasLocalFile() {
            return hasLocalFile;
        }

        public void setHasLocalFile(boolean hasLocalFile) {
            this.hasLocalFile = hasLocalFile;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public boolean isThumbnail() {
            return isThumbnail;
        }

        public void setThumbnail(boolean thumbnail) {
            isThumbnail = thumbnail;
        }
    }
}
