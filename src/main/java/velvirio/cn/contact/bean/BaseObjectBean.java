/*
 * Generic response envelope carrying a single T as data; read-only, filled by JSON
 * deserialization.
 */
package velvirio.cn.contact.bean;

/**
 * 服务端返回的单个对象: {code, message, data}, code为0表示成功
 */
public class BaseObjectBean<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
