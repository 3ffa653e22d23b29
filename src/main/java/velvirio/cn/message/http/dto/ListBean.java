/*
 * Generic list response holding a status code, a message and a server time string; getList returns
 * null unless the list field was filled.
 */
package velvirio.cn.message.http.dto;

import java.util.List;

/**
 * 消息服务器列表返回
 */
public class ListBean<T> {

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
