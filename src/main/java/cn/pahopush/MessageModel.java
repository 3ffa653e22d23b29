/*
 * A push message of code, action, data and source. toString serializes these fields to JSON with
 * Gson, so data can be any object Gson can serialize.
 */
package cn.pahopush;

import com.google.gson.Gson;

/**
 * 发布的推送消息，toString() 为 JSON 载荷
 */
public class MessageModel {

    private int code;
    private String action;
    private Object data;
    private String source;

    public MessageModel(int code, String action, Object data, String source) {
        this.code = code;
        this.action = action;
        this.data = data;
        this.source = source;
    }

    @Override
    public String toString() {
        // A new Gson is created per call. With Gson's default settings, null fields are left out
        // of the JSON.
        return new Gson().toJson(this);
    }
}
