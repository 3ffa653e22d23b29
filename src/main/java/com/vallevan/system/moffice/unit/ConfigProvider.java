/*
 * Keeps remote settings in one static map shared by every thread. initApiUrl merges a JSON object
 * into the map, and getConfigUrl reads single keys from it. Readers get "" until a successful
 * parse has added the key.
 */
package com.vallevan.system.moffice.unit;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程配置：启动页拉取的 JSON 对象（键：login, home, mine, domain, maindomain, downloadurl, version,
 * versioncode, newversiondes, privacy, agreement），进程内共享。
 */
public class ConfigProvider {
    /**
     * ConcurrentHashMap lets pages on other threads read keys while the launch code writes them.
     */
    private static final Map<String, String> config = new ConcurrentHashMap<>();

    /**
     * 解析配置内容，成功返回 true；内容不是 JSON 对象时返回 false，原配置保持不变。
     */
    public static boolean initApiUrl(String responseBody) {
        if (responseBody == null) {
            return false;
        }
        try {
            // Leading and trailing whitespace is trimmed first. A parse error is thrown before
            // anything is stored, so a failed call leaves the map unchanged.
            JSONObject jo = new JSONObject(responseBody.trim());
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Merges rather than replaces: keys missing from the new JSON keep their old
                // values. Nested objects and arrays are stored as their JSON text.
                config.put(key, jo.optString(key, ""));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 取配置项，没有时返回 ""（从不返回 null）。
     */
    public static String getConfigUrl(String key) {
        String value = config.get(key);
        return value == null ? "" : value;
    }
}
