/*
 * Lists the message kinds, each with a fixed integer id that server types, MessageInfo parcels
 * and, through MessageTypeConverter, database columns use. convert maps an id back to its
 * constant, and the two static checks group the kinds.
 */
package velvirio.cn.message.model;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 消息类型
 */
public enum MessageType {
    // 缩略图
    TYPE_THUMBNAIL(-2),
    // 无法识别的类型
    TYPE_OTHER(-1),
    // 文本
    TYPE_TEXT(0),
    // 图片
    TYPE_IMAGE(1),
    // 视频
    TYPE_VIDEO(2),
    // 语音
    TYPE_VOICE(3),
    // 连接投屏
    TYPE_MEET(4),
    // 拍屏
    TYPE_CAMERA(5),
    // 位置
    TYPE_LOCATION(6),
    // 其他文件，包含word，pdf，ppt等附件
    TYPE_OTHER_FILE(7);

    private final int id;

    MessageType(int aId) {
        this.id = aId;
    }

    public int getId() {
        return id;
    }

    /**
     * 根据值返回枚举
     *
     * @param aId 枚举的值
     * @return 枚举
     */
    public static MessageType convert(int aId) {
        // Linear search over all constants; an unknown id such as 9 yields TYPE_OTHER, never null.
        MessageType[] types = MessageType.values();
        for (MessageType type : types) {
            if (type.getId() == aId) {
                return type;
            }
        }
        // 对于不能识别的类型，统一作为无法识别类型显示
        return TYPE_OTHER;
    }

    // 是否属于普通聊天消息
    public static boolean isNormalMessage(MessageType type) {
        // TYPE_MEET, TYPE_CAMERA, TYPE_THUMBNAIL and TYPE_OTHER are not normal messages.
        return type == TYPE_TEXT || isFileMessage(type) || type == TYPE_LOCATION;
    }

    public static boolean isFileMessage(MessageType type) {
        return type == TYPE_IMAGE || type == TYPE_VIDEO || type == TYPE_VOICE || type == TYPE_OTHER_FILE;
    }

    /**
     * greenDAO converter that stores the id; a null column gives null, while a null enum value
     * fails on getId.
     */
    public static class MessageTypeConverter implements PropertyConverter<MessageType, Integer> {

        @Override
        public MessageType convertToEntityProperty(Integer value) {
            if (value == null) {
                return null;
            }
            return MessageType.convert(value);
        }

        @Override
        public Integer convertToDatabaseValue(MessageType entityProperty) {
            return entityProperty.getId();
        }
    }
}
