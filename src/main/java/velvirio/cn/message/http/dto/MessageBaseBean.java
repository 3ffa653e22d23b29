/*
 * Generic single-item response with the same code, message and systemTime fields as ListBean, plus
 * one T payload returned by getData.
 */
package velvirio.cn.message.http.dto;

/**
 * 消息服务器通用返回：code 为 0 表示成功
 */
public class MessageBaseBean<T> {

    private int code;
    private String message;
    private String systemTime;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public T getData() {
        return data;
    }
}
