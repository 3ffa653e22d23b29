/*
 * Generic page response from the message server: a status code, a message, the server time as a
 * string, and a list of items of type T.
 */
package velvirio.cn.message.http.dto;

import java.util.List;

/**
 * 消息服务器分页返回
 */
public class PageBean<T> {

    private int code;
    private String message;
    private String systemTime;
    private List<T> list;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public List<T> getList() {
        return list;
    }
}
