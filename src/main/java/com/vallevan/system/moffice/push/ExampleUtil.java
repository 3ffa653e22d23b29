/*
 * Treats null, empty and whitespace-only strings as empty.
 */
package com.vallevan.system.moffice.push;

/**
 * 推送消息处理工具。
 */
public class ExampleUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
