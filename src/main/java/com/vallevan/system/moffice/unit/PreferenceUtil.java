/*
 * Saves a list under a key in a private preferences file as {"type": class name, "items": [...]}.
 * getDataList rebuilds each item with Class.forName and Gson. An empty or null list removes the
 * key, and reading a missing key gives an empty list, so the two methods stay consistent.
 */
package com.vallevan.system.moffice.unit;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallevan.system.moffice.kit.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 JSON 保存对象列表（如 watch 通知列表）；记录元素类型，读回时还原为原来的类。
 */
public class PreferenceUtil {
    private static final String SP_NAME = "moffice_list";
    private static PreferenceUtil instance;
    private final Gson gson = new Gson();

    public static synchronized PreferenceUtil getInstance() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }
        return instance;
    }

    /**
     * Looked up from the application each time, so MyApplication must already be created.
     */
    private SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有数据时返回空列表，从不返回 null。
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getDataList(String key) {
        List<T> list = new ArrayList<>();
        String json = sp().getString(key, null);
        if (json == null) {
            return list;
        }
        try {
            JsonObject stored = new JsonParser().parse(json).getAsJsonObject();
            // Every item is decoded as the class stored in "type", which was taken from the first
            // element; mixed-type lists therefore come back as that one class.
            Class<?> type = Class.forName(stored.get("type").getAsString());
            for (JsonElement item : stored.getAsJsonArray("items")) {
                // The cast is unchecked, so a wrong T at the call site only fails later, where an
                // item is used.
                list.add((T) gson.fromJson(item, type));
            }
        } catch (Exception e) {
            // Any failure is printed, and the items decoded so far are returned, so the list can
            // be partial.
            e.printStackTrace();
        }
        return list;
    }

    public <T> void setDataList(String key, List<T> list) {
        if (list == null || list.isEmpty()) {
            // commit writes synchronously on the calling thread.
            sp().edit().remove(key).commit();
            return;
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("type", list.get(0).getClass().getName());
        JsonArray items = new JsonArray();
        for (T item : list) {
            items.add(gson.toJsonTree(item));
        }
        stored.add("items", items);
        sp().edit().putString(key, stored.toString()).commit();
    }
}
