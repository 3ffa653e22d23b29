/*
 * Keeps Serializable values under string tags in two tiers: an in-memory LruCache and a disk
 * ACache in an external cache directory named velvirio-cache-data. Saves write both tiers, with
 * disk entries kept for 604800 seconds (seven days). Reads try memory first and, on a miss, load
 * from disk and put the value back into memory. Removal clears both tiers.
 */
package velvirio.sc_network.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.LruCache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import velvirio.sc_network.utils.FileUtil;

/**
 * Data cache, including memory and hard disk
 */
public class DataCache {
    private static final String CACHENAME = "velvirio-cache-data";
    private static int ONE_MB = 1024 * 1024;

    ACache mDiskCache;
    LruCache<String, Object> mLruCache;

    public DataCache(Context context) {
        mDiskCache = ACache.get(new File(FileUtil.getExtrenalCacheDir(context.getApplicationContext(), CACHENAME)));
        mLruCache = new LruCache<>(ONE_MB * 5);
    }

    /**
     * Lists are always stored as an ArrayList, so the value written to both tiers is Serializable
     * whatever List implementation the caller passed.
     */
    public <T extends Serializable> void saveLisData(@NonNull String tag, @NonNull List<T> data) {
        // Any other List type, such as one from Arrays.asList or Collections.emptyList, is
        // copied into an ArrayList.
        ArrayList<T> list = data instanceof ArrayList ? (ArrayList<T>) data : new ArrayList<>(data);
        mLruCache.put(tag, list);
        // kept on disk for one week
        mDiskCache.put(tag, list, 604800);
    }

    public <T extends Serializable> void saveData(@NonNull String tag, @NonNull T data) {
        mLruCache.put(tag, data);
        mDiskCache.put(tag, data, 604800);
    }

    /**
     * Returns null when neither tier holds the tag; the cast is unchecked, so asking for the wrong
     * T fails with a ClassCastException where the caller uses the result.
     */
    public <T extends Serializable> T getData(@NonNull String tag) {
        T data = (T) mLruCache.get(tag);
        if (data == null) {
            data = (T) mDiskCache.getAsObject(tag);
            if (data != null) {
                mLruCache.put(tag, data);
            }
        }
        return data;
    }

    public void removeDate(String tag) {
        mLruCache.remove(tag);
        mDiskCache.remove(tag);
    }

}
