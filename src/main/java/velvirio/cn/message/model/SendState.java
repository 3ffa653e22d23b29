/*
 * Tracks a message's send progress with fixed integer ids. convert maps an id back to its
 * constant, and SendStateConverter stores the id in a greenDAO column.
 */
package velvirio.cn.message.model;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 消息发送状态，0.发送中，1.发送成功，2.发送失败，3.取消发送
 */
public enum SendState {
    // 发送中
    STATE_SENDING(0),
    // 发送成功
    STATE_SEND_SUCCESS(1),
    // 发送失败
    STATE_SEND_FAILED(2),
    // 取消发送
    STATE_CANCEL_SEND(3);

    private final int id;

    SendState(int aId) {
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
    public static SendState convert(int aId) {
        SendState[] types = SendState.values();
        for (SendState type : types) {
            if (type.getId() == aId) {
                return type;
            }
        }
        // Unlike MessageType.convert, an unknown id yields null, so a caller reading a bad id gets
        // no state at all.
        return null;
    }

    public static class SendStateConverter implements PropertyConverter<SendState, Integer> {

        @Override
        public SendState convertToEntityProperty(Integer value) {
            if (value == null) {
                return null;
            }
            return SendState.convert(value);
        }

        @Override
        public Integer convertToDatabaseValue(SendState entityProperty) {
            // Calls getId directly, so a null state throws.
            return entityProperty.getId();
        }
    }
}
