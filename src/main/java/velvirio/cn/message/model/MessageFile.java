/*
 * Holds one message attachment: its file and thumbnail, where each lives locally and on the
 * server, and how far each transfer has got. Outgoing attachments come from createByLocalFile with
 * an upload pending. Incoming ones come from createByMessageBean, which picks a local target path
 * by message type and builds download URLs that carry the token. The availability checks combine
 * the stored transfer states with a look at the disk. The Parcelable methods copy all fifteen
 * fields through a Parcel in one fixed order that writer and reader must share.
 */
package velvirio.cn.message.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.utils.FileUtils;
import velvirio.cn.message.utils.MediaFileUtils;

/**
 * 消息附件实体
 */
public class MessageFile implements Parcelable {

    /**
     * None of the constructors that take a file or a MessageBean set id, so it starts null; the
     * parcel code keeps that null apart from a real value.
     */
    private Long id;
    // 关联消息id
    private String messageUUID;
    // 关联会话id
    private Long conversationId;
    // 消息类型(1.图片 2.视频 3.语音 4.连接投屏 5.拍屏)
    private MessageType type;
    // 附件id
    private String fileId;
    // 附件名字
    private String fileName;

    // 文件大小
    private long fileLength;

    // 消息发送时间
    private long sendTime;
    // 消息是否由本地接收端发出
    private boolean fromLocal;
    // 附件文件传输状态
    private FileTransState fileTransState;

    // 附件本地地址
    private String fileLocalPath;
    // 附件服务器地址
    private String fileServerPath;

    // 缩略图服务器地址
    private String thumbServerPath;
    // 缩略图下载状态
    private FileTransState thumbDownloadState;
    // 缩略图本地地址
    private String thumbLocalPath;

    /**
     * Builds an outgoing attachment from a file already on disk, marked as local, waiting for
     * upload and stamped with the current time. fileLength comes from File.length(), which gives 0
     * for a missing file. The thumbnail path is stored as given, but its state becomes
     * download-done only when the path is non-empty and the file exists; otherwise
     * thumbDownloadState stays null. conversationId, fileId and both server paths are left unset.
     */
    public static MessageFile createByLocalFile(File file, String fileName, MessageType type, String messageId,
            String extThumbPath) {
        MessageFile messageFile = new MessageFile();
        messageFile.setMessageUUID(messageId);
        messageFile.setType(type);
        messageFile.setFileName(fileName);
        messageFile.setFileLength(file.length());
        messageFile.setSendTime(System.currentTimeMillis());
        messageFile.setFromLocal(true);
        messageFile.setFileTransState(FileTransState.STATE_BEFORE_UPLOAD);
        messageFile.setFileLocalPath(file.getAbsolutePath());
        messageFile.setThumbLocalPath(extThumbPath);
        if (!TextUtils.isEmpty(extThumbPath)) {
            File thumbFile = new File(extThumbPath);
            if (thumbFile.exists()) {
                messageFile.setThumbDownloadState(FileTransState.STATE_DOWNLOAD_DONE);
            }
        }
        return messageFile;
    }

    /**
     * Builds an incoming attachment from a server message. The bean's content is used as the file
     * id, and the file starts in the before-download state. The thumbnail state defaults to done,
     * so types without a thumbnail never look as if one is pending.
     */
    public static MessageFile createByMessageBean(MessageBean messageBean, String messageUUID, String serviceUrl,
            Context context, String token) {

        MessageFile messageFile = new MessageFile();
        messageFile.setMessageUUID(messageUUID);
        messageFile.setConversationId(messageBean.getConversationId());
        messageFile.setType(MessageType.convert(messageBean.getType()));
        // A bean without a send date gets the local current time instead.
        messageFile.setSendTime(messageBean.getSendTimeDate() != null ? messageBean.getSendTimeLong() :
                System.currentTimeMillis());
        messageFile.setFileId(messageBean.getContent());
        messageFile.setFileName(messageBean.getFileName());
        // An empty size string gives length 0 rather than being passed to the converter.
        messageFile.setFileLength(TextUtils.isEmpty(messageBean.getFileSize()) ? 0 :
                FileUtils.convertSize2Length(messageBean.getFileSize()));
        messageFile.setFromLocal(false);
        messageFile.setFileTransState(FileTransState.STATE_BEFORE_DOWNLOAD);
        messageFile.setThumbDownloadState(FileTransState.STATE_DOWNLOAD_DONE);

        MessageType type = MessageType.convert(messageBean.getType());
        // Voice files go to the media cache named by the message UUID, not by the sender's file
        // name.
        if (type == MessageType.TYPE_VOICE) {
            File file = new File(MediaFileUtils.getMediaCacheDir(context), messageUUID);
            messageFile.setFileLocalPath(file.getAbsolutePath());
        } else if (type == MessageType.TYPE_IMAGE || type == MessageType.TYPE_VIDEO) {
            // Images and videos keep the sender's file name, made unique in the media cache dir.
            // They are the only types here given a thumbnail: its state is reset to
            // before-download, its URL asks for thumb=1, and its local copy is named by the
            // message UUID in the thumb dir.
            File file = createLocalFile(MediaFileUtils.getMediaCacheDir(context), messageBean.getFileName());
            messageFile.setFileLocalPath(file.getAbsolutePath());
            messageFile.setThumbDownloadState(FileTransState.STATE_BEFORE_DOWNLOAD);
            Map<String, String> params = new HashMap<>(1);
            params.put("id", messageBean.getContent());
            params.put("thumb", String.valueOf(1));
            params.put("token", token);
            messageFile.setThumbServerPath(MessageManager.buildURL(serviceUrl, "/file/download", params));
            File thumbFile = new File(MediaFileUtils.getMediaThumbDir(context), messageUUID);
            messageFile.setThumbLocalPath(thumbFile.getAbsolutePath());
        } else {
            // Every other type lands in the download dir under a de-duplicated copy of its file
            // name.
            File file = createLocalFile(MediaFileUtils.getDownloadFileDir(context), messageBean.getFileName());
            messageFile.setFileLocalPath(file.getAbsolutePath());
        }

        // The full-file URL uses the same endpoint and id with thumb=0, for every type.
        Map<String, String> params = new HashMap<>(1);
        params.put("id", messageBean.getContent());
        params.put("thumb", String.valueOf(0));
        params.put("token", token);
        messageFile.setFileServerPath(MessageManager.buildURL(serviceUrl, "/file/download", params));
        return messageFile;
    }

    /**
     * Used by CREATOR; readFromParcel fills every field.
     */
    protected MessageFile(Parcel in) {
        readFromParcel(in);
    }

    public MessageFile(Long id, String messageUUID, Long conversationId, MessageType type, String fileId,
            String fileName, long fileLength, long sendTime, boolean fromLocal, FileTransState fileTransState,
            String fileLocalPath, String fileServerPath, String thumbLocalPath, String thumbServerPath,
            FileTransState thumbDownloadState) {
        this.id = id;
        this.messageUUID = messageUUID;
        this.conversationId = conversationId;
        this.type = type;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileLength = fileLength;
        this.sendTime = sendTime;
        this.fromLocal = fromLocal;
        this.fileTransState = fileTransState;
        this.fileLocalPath = fileLocalPath;
        this.fileServerPath = fileServerPath;
        this.thumbLocalPath = thumbLocalPath;
        this.thumbServerPath = thumbServerPath;
        this.thumbDownloadState = thumbDownloadState;
    }

    public MessageFile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nullable Longs are written as a presence byte (0 or 1) followed by the value. Enums are
     * written as their ordinal, with -1 for null. The type field is written the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.id);
        }
        dest.writeString(this.messageUUID);
        if (conversationId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(conversationId);
        }
        dest.writeString(this.fileId);
        dest.writeString(this.fileName);
        dest.writeLong(this.fileLength);
        dest.writeLong(this.sendTime);
        dest.writeByte(this.fromLocal ? (byte) 1 : (byte) 0);
        dest.writeInt(this.fileTransState == null ? -1 : this.fileTransState.ordinal());
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.fileLocalPath);
        dest.writeString(this.fileServerPath);
        dest.writeString(this.thumbLocalPath);
        dest.writeString(this.thumbServerPath);
        dest.writeInt(this.thumbDownloadState != null ? this.thumbDownloadState.ordinal() : -1);
    }

    /**
     * Must read in exactly the order writeToParcel writes, because a swapped or missing read
     * shifts every later field.
     */
    protected void readFromParcel(Parcel in) {
        if (in.readByte() == 0) {
            this.id = null;
        } else {
            this.id = in.readLong();
        }
        this.messageUUID = in.readString();
        if (in.readByte() == 0) {
            conversationId = null;
        } else {
            conversationId = in.readLong();
        }
        this.fileId = in.readString();
        this.fileName = in.readString();
        this.fileLength = in.readLong();
        this.sendTime = in.readLong();
        this.fromLocal = in.readByte() != 0;
        // FileTransState.convert receives the raw int from the parcel, including the -1 written
        // for a null state.
        this.fileTransState = FileTransState.convert(in.readInt());
        int typeOrdinal = in.readInt();
        // The ordinal indexes values() directly, so 2 reads back as TYPE_TEXT, the third constant,
        // even though TYPE_VIDEO has id 2. Reordering the MessageType constants therefore changes
        // what an already written parcel means.
        this.type = typeOrdinal == -1 ? null : MessageType.values()[typeOrdinal];
        this.fileLocalPath = in.readString();
        this.fileServerPath = in.readString();
        this.thumbLocalPath = in.readString();
        this.thumbServerPath = in.readString();
        this.thumbDownloadState = FileTransState.convert(in.readInt());
    }

    /**
     * Factory that readParcelable in MessageInfo and Android's unparceling look up; each instance
     * is built through the protected Parcel constructor.
     */
    public static final Creator<MessageFile> CREATOR = new Creator<MessageFile>() {
        @Override
        public MessageFile createFromParcel(Parcel in) {
            return new MessageFile(in);
        }

        @Override
        public MessageFile[] newArray(int size) {
            return new MessageFile[size];
        }
    };

    // 创建本地文件，重复的话后面加上序号“(1)”，“(2)”。。。。。
    private static File createLocalFile(File downloadDir, String fileName) {
        // Returns null when the directory is missing and cannot be created.
        if (!downloadDir.exists()) {
            boolean result = downloadDir.mkdirs();
            if (!result) {
                return null;
            }
        }
        if (fileName == null) {
            fileName = "" + System.currentTimeMillis();
        }
        // Strips any directory part first, so the result always sits directly in downloadDir.
        fileName = localFileName(fileName);
        String ext = "";
        String name = fileName;
        // Splits at the last dot, so "a.tar.gz" gives name "a.tar" and ext "gz", and a clash
        // becomes "a.tar(1).gz".
        int index = fileName.lastIndexOf(".");
        if (index >= 0) {
            ext = fileName.substring(index + 1);
            name = fileName.substring(0, index);
        }
        File file = new File(downloadDir, fileName);
        int seq = 1;
        // An existing but empty file is reused rather than renamed; only a non-empty clash moves
        // on to the next number. The file itself is not created here, only its path chosen.
        while (file.exists() && file.length() > 0) {
            String newName = name + "(" + seq + ")." + ext;
            file = new File(downloadDir, newName);
            seq++;
        }
        return file;
    }

    // 取文件名的最后一段，作为本地文件名
    private static String localFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no slash, so the +1 keeps the whole string;
        // "a/b/c.png" gives "c.png".
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        // Empty, "." and ".." would point at the directory itself or its parent, so they are
        // replaced by a millisecond timestamp; "docs/" ends up this way.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return "" + System.currentTimeMillis();
        }
        return name;
    }

    /**
     * True only when both a thumbnail URL and a local target are set; of the two factories, only
     * createByMessageBean does that, and only for images and videos.
     */
    public boolean needLoadThumbnail() {
        return !TextUtils.isEmpty(thumbServerPath) && !TextUtils.isEmpty(thumbLocalPath);
    }

    /**
     * Works from the messageType argument, not the stored type. Voice, image and video all map to
     * the media cache under the message UUID, unlike createByMessageBean, which names images and
     * videos after the file. Other types use the download dir with the bare file name and no
     * de-duplication.
     */
    public void createFileLocalPath(Context context, MessageType messageType) {
        File targetFile;
        if (messageType == MessageType.TYPE_VOICE) {
            targetFile = new File(MediaFileUtils.getMediaCacheDir(context), this.messageUUID);
            fileLocalPath = targetFile.getAbsolutePath();
        } else if (messageType == MessageType.TYPE_IMAGE || messageType == MessageType.TYPE_VIDEO) {
            targetFile = new File(MediaFileUtils.getMediaCacheDir(context), this.messageUUID);
            fileLocalPath = targetFile.getAbsolutePath();
        } else {
            targetFile = new File(MediaFileUtils.getDownloadFileDir(context), localFileName(this.getFileName()));
            fileLocalPath = targetFile.getAbsolutePath();
        }
    }

    /**
     * A path must be set, the state must not be any of the three pending or failed download
     * states, and the file must exist. A null state or an upload state passes the state test.
     */
    public boolean localFileAvailable() {
        return !TextUtils.isEmpty(fileLocalPath) &&
                fileTransState != FileTransState.STATE_DOWNLOAD_FAILED &&
                fileTransState != FileTransState.STATE_DOWNLOADING &&
                fileTransState != FileTransState.STATE_BEFORE_DOWNLOAD &&
                new File(fileLocalPath).exists();
    }

    // 本地文件尚未下载（下载前或下载失败）
    public boolean localFileNoDownload() {
        // Looks only at the state and the path string, never at the disk, so it can be true even
        // when a file exists at that path.
        return !TextUtils.isEmpty(fileLocalPath)
                && (fileTransState == FileTransState.STATE_DOWNLOAD_FAILED
                || fileTransState == FileTransState.STATE_BEFORE_DOWNLOAD);
    }

    /**
     * Thumbnails are named by the message UUID in the thumb dir, the same path createByMessageBean
     * builds.
     */
    public void createThumbLocalPath(Context context) {
        File file = new File(MediaFileUtils.getMediaThumbDir(context), this.messageUUID);
        this.thumbLocalPath = file.getAbsolutePath();
    }

    // 校验缩略图是否可用
    public boolean thumbnailAvailable() {
        // Same rule as localFileAvailable, applied to the thumbnail. A null state passes, so a
        // thumbnail from createByLocalFile counts only if its file exists.
        return !TextUtils.isEmpty(thumbLocalPath)
                && thumbDownloadState != FileTransState.STATE_DOWNLOAD_FAILED
                && thumbDownloadState != FileTransState.STATE_DOWNLOADING
                && thumbDownloadState != FileTransState.STATE_BEFORE_DOWNLOAD
                && new File(thumbLocalPath).exists();
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageUUID() {
        return this.messageUUID;
    }

    public void setMessageUUID(String messageUUID) {
        this.messageUUID = messageUUID;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public String getFileId() {
        return this.fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSendTime() {
        return this.sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public boolean isFromLocal() {
        return this.fromLocal;
    }

    public void setFromLocal(boolean fromLocal) {
        this.fromLocal = fromLocal;
    }

    public FileTransState getFileTransState() {
        return this.fileTransState;
    }

    public void setFileTransState(FileTransState fileTransState) {
        this.fileTransState = fileTransState;
    }

    public String getFileLocalPath() {
        return this.fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileServerPath() {
        return this.fileServerPath;
    }

    public void setFileServerPath(String fileServerPath) {
        this.fileServerPath = fileServerPath;
    }

    public String getThumbLocalPath() {
        return thumbLocalPath;
    }

    public void setThumbLocalPath(String thumbLocalPath) {
        this.thumbLocalPath = thumbLocalPath;
    }

    public String getThumbServerPath() {
        return this.thumbServerPath;
    }

    public void setThumbServerPath(String thumbServerPath) {
        this.thumbServerPath = thumbServerPath;
    }

    public FileTransState getThumbDownloadState() {
        return this.thumbDownloadState;
    }

    public void setThumbDownloadState(FileTransState thumbDownloadState) {
        this.thumbDownloadState = thumbDownloadState;
    }

    /**
     * Returns the same value as isFromLocal.
     */
    public boolean getFromLocal() {
        return this.fromLocal;
    }

    public MessageType getType() {
        return this.type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public long getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

}
