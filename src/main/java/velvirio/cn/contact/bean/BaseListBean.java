/*
 * Generic response envelope whose data is a list of T; it has only getters, so JSON
 * deserialization fills it.
 */
package velvirio.cn.contact.bean;

import java.util.List;

/**
 * 服务端返回的列表: {code, message, data: [...]}, code为0表示成功
 */
public class BaseListBean<T> {
    private int code;
    private String message;
    private List<T> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getData() {
        return data;
    }
}
