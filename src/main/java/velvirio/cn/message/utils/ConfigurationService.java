/*
 * Stores long and string settings in one private SharedPreferences file named after the class,
 * through a single long-lived editor. Puts reach the file only when a commit happens, either by
 * passing true to a put or by calling commit() later. Reads see only committed values.
 */
package velvirio.cn.message.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationService
{
    private static final String TAG = ConfigurationService.class.getCanonicalName();

    Context mContext;
    SharedPreferences mSharedPreferences;
    /**
     * Every put shares this editor, so uncommitted edits pile up here until the next commit writes
     * them all together.
     */
    SharedPreferences.Editor mEditor;

    public ConfigurationService(Context context) {
        mContext = context;

        mSharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public void putLong(String key, long value) {
        putLong(key, value, false);
    }

    public void putLong(String key, long value, boolean bCommitImmediately) {
        mEditor.putLong(key, value);
        commit(bCommitImmediately);
    }

    public void putString(String key, String value) {
        putString(key, value, false);
    }

    public void putString(String key, String value, boolean bCommitImmediately) {
        mEditor.putString(key, value);
        commit(bCommitImmediately);
    }

    public long getLong(String key, long defalutValue) {
        return mSharedPreferences.getLong(key, defalutValue);
    }

    public String getString(String key, String defalutValue) {
        return mSharedPreferences.getString(key, defalutValue);
    }

    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }

    /**
     * The commit result is dropped here; callers that need to know whether writing succeeded use
     * the public commit().
     */
    private void commit(boolean bCommitImmediately) {
        if (bCommitImmediately) {
            mEditor.commit();
        }
    }

    public boolean commit() {
        return mEditor.commit();
    }
}
