/*
 * Lists file attachments for a file manager screen. Each row is a FileMessageItem that pairs a
 * MessageFile with a sender id and name. bindView sets the type icon, the send day, the file name,
 * the sender name and a size text. setTypeImage picks the icon: it loads local thumbnails or
 * images through Glide with a rounded-corner transform, and otherwise picks a drawable by file
 * name through convertFileName.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.view.common.adapter.CommonListViewAdapter;
import cn.velvirio.sc_uni_app.widget.CornersTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.Date;

import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageType;

public class MessageFileManagerListAdapter extends CommonListViewAdapter<MessageFileManagerListAdapter.FileMessageItem, MessageFileManagerListAdapter.ViewHolder> {
    private CornersTransform transform;

    public MessageFileManagerListAdapter(@NonNull Context context) {
        super(context, R.layout.item_list_message_file_manager, null);
        // One CornersTransform is built once and shared by every image load, with its corner
        // radius read from a dimension resource.
        transform = new CornersTransform(context, context.getResources().getDimensionPixelOffset(R.dimen.chat_room_list_message_image_corner));
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(Context context, ViewHolder holder, int position, FileMessageItem item) {
        setTypeImage(holder.imgvFileType, item.getMessageFile());
        holder.tvSendDate.setText(DateUtils.formatDay(new Date(item.getMessageFile().getSendTime())));
        holder.tvFileName.setText(item.getMessageFile().getFileName());
        holder.tvSenderName.setText(item.senderName);
        // The size text prefers the local file on disk, then the length stored with the message,
        // then a not-exist message. A recorded length of 0 counts as unknown, not as an empty
        // file.
        String sizeText;
        if (item.getMessageFile().localFileAvailable()) {
            sizeText = FileUtils.getFileSize(new File(item.getMessageFile().getFileLocalPath()));
        } else if (item.getMessageFile().getFileLength() != 0) {
            sizeText = FileUtils.getSizeByLength(item.getMessageFile().getFileLength());
        } else {
            sizeText = context.getString(R.string.message_file_manager_item_file_not_exist);
        }
        holder.tvFileLength.setText(sizeText);
    }

    /**
     * 设置文件类型的显示
     *
     * @param imageView   文件或者图片显示
     * @param messageFile 消息附件信息
     */
    private void setTypeImage(ImageView imageView, MessageFile messageFile) {
        // Any pending Glide request on the reused ImageView is cleared first, so a slow load for
        // an earlier row cannot land in this row after recycling.
        Glide.with(context).clear(imageView);
        // Images try the thumbnail, then the full local file, and otherwise fall back to the
        // unknown-type icon. The same icon is Glide's error image if loading fails.
        if (messageFile.getType() == MessageType.TYPE_IMAGE) {
            if (messageFile.thumbnailAvailable()) {
                ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(messageFile.getThumbLocalPath()).transform(transform)).error(R.drawable.icon_file_type_unknown)).into(imageView);
            } else if (messageFile.localFileAvailable()) {
                ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(messageFile.getFileLocalPath()).transform(transform)).error(R.drawable.icon_file_type_unknown)).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.icon_file_type_unknown);
            }
        } else if (messageFile.getType() == MessageType.TYPE_VIDEO) {
            // Videos show only a local thumbnail; without one, the unknown icon is used, and the
            // video file itself is never loaded.
            if (messageFile.thumbnailAvailable()) {
                ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(messageFile.getThumbLocalPath()).transform(transform)).error(R.drawable.icon_file_type_unknown)).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.icon_file_type_unknown);
            }
        } else {
            // All other types get a static icon chosen from the file name.
            imageView.setImageResource(convertFileName(messageFile.getFileName()));
        }
    }

    /**
     * 根据名称显示文件类型
     */
    @DrawableRes
    private int convertFileName(String fileName) {
        // The checks run in order: Word, Excel, PowerPoint, PDF. The first match wins, and any
        // other name maps to the unknown icon.
        if (FileUtils.isWordFile(fileName)) {
            return R.drawable.icon_file_type_word;
        } else if (FileUtils.isExcelFile(fileName)) {
            return R.drawable.icon_file_type_excel;
        } else if (FileUtils.isPptFile(fileName)) {
            return R.drawable.icon_file_type_ppt;
        } else if (FileUtils.isPdfFile(fileName)) {
            return R.drawable.icon_file_type_pdf;
        }
        return R.drawable.icon_file_type_unknown;
    }

    protected static class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {
        private ImageView imgvFileType;
        private TextView tvSendDate;
        private TextView tvFileName;
        private TextView tvSenderName;
        private TextView tvFileLength;

        public ViewHolder(View itemView) {
            super(itemView);
            imgvFileType = itemView.findViewById(R.id.imgv_file_type);
            tvSendDate = itemView.findViewById(R.id.tv_send_date);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvSenderName = itemView.findViewById(R.id.tv_sender_name);
            tvFileLength = itemView.findViewById(R.id.tv_file_length);
        }
    }

    /**
     * Row model. senderId is stored, but bindView shows only senderName.
     */
    public static class FileMessageItem {
        private MessageFile messageFile;
        private Long senderId;
        private String senderName;

        public FileMessageItem(MessageFile messageFile, Long senderId, String senderName) {
            this.messageFile = messageFile;
            this.senderId = senderId;
            this.senderName = senderName;
        }

        public MessageFile getMessageFile() {
            return messageFile;
        }

        public void setMessageFile(MessageFile messageFile) {
            this.messageFile = messageFile;
        }

        public Long getSenderId() {
            return senderId;
        }

        public void setSenderId(Long senderId) {
            this.senderId = senderId;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setSenderName(String senderName) {
            this.senderName = senderName;
        }
    }
}
