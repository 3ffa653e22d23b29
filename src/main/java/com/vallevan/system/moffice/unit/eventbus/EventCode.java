/*
 * String keys that tag event bus messages, grouped in the nested Code class.
 */
package com.vallevan.system.moffice.unit.eventbus;

public final class EventCode {
    public static final class Code {
        public static final String JIGUANG_MESSAGE = "JIGUANG_MESSAGE";     //EVENT_BUS极光消息推送接收标识
        public static final String BOTTOM_HOME = "BOTTOM_HOME";
    }
}
