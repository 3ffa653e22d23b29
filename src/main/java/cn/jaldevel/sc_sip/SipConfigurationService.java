/*
 * Wraps one SharedPreferences file, opened in private mode and named after this class's canonical
 * name, behind typed put and get calls. A single Editor created in the constructor collects every
 * put. The two-argument puts only stage a change, which reaches the file when commit() runs or
 * when a put is called with commit true. Reads go to the SharedPreferences object, so they do not
 * see staged edits: after putInt(k, 5) with no commit, getInt(k, 0) still returns the old value,
 * or 0 if none was saved.
 */
package cn.jaldevel.sc_sip;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 描述：保存配置信息的service
 */
public class SipConfigurationService {
    private static final String TAG = SipConfigurationService.class.getCanonicalName();
    Context mContext;
    SharedPreferences mSharedPreferences;
    SharedPreferences.Editor mEditor;

    // 构造
    public SipConfigurationService(Context context) {
        this.mContext = context;
        this.mSharedPreferences = this.mContext.getSharedPreferences(TAG, 0);
        this.mEditor = this.mSharedPreferences.edit();
    }

    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    public void putInt(String key, int value, boolean commit) {
        this.mEditor.putInt(key, value);
        commit(commit);
    }

    public void putLong(String key, long value) {
        putLong(key, value, false);
    }

    public void putLong(String key, long value, boolean commit) {
        this.mEditor.putLong(key, value);
        commit(commit);
    }

    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    public void putBoolean(String key, boolean value, boolean commit) {
        this.mEditor.putBoolean(key, value);
        commit(commit);
    }

    public void putFloat(String key, float value) {
        putFloat(key, value, false);
    }

    public void putFloat(String key, float value, boolean commit) {
        this.mEditor.putFloat(key, value);
        commit(commit);
    }

    public void putString(String key, String value) {
        putString(key, value, false);
    }

    public void putString(String key, String value, boolean commit) {
        this.mEditor.putString(key, value);
        commit(commit);
    }

    public int getInt(String key, int def_value) {
        return this.mSharedPreferences.getInt(key, def_value);
    }

    public float getFloat(String key, float def_value) {
        return this.mSharedPreferences.getFloat(key, def_value);
    }

    public long getlong(String key, long def_value) {
        return this.mSharedPreferences.getLong(key, def_value);
    }

    public boolean getBoolean(String key, boolean def_value) {
        return this.mSharedPreferences.getBoolean(key, def_value);
    }

    public String getString(String key, String def_value) {
        return this.mSharedPreferences.getString(key, def_value);
    }

    public boolean contains(String key) {
        return this.mSharedPreferences.contains(key);
    }

    /**
     * With false, the change stays pending in the shared editor until a later commit.
     */
    private void commit(boolean bCommit) {
        if (bCommit) {
            this.mEditor.commit();
        }
    }

    /**
     * Writes every pending put, for any key, in one synchronous write, and returns false if the
     * write to storage fails.
     */
    public boolean commit() {
        return this.mEditor.commit();
    }
}
