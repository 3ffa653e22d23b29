/*
 * A string code with an untyped payload; there are no setters, and receivers cast data themselves.
 */
package com.vallevan.system.moffice.unit.eventbus;

/**
 * 事件总线消息：code 见 EventCode.Code，data 为附带的数据。
 */
public class Event {
    private String code;
    private Object data;

    public Event(String code, Object data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
