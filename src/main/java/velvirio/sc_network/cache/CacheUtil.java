/*
 * Keeps the token in memory and in an ACache directory for one week; getToken loads it from disk
 * on first use after a restart.
 */
package velvirio.sc_network.cache;

import android.content.Context;

import java.io.File;

import velvirio.sc_network.basebean.Constant;
import velvirio.sc_network.utils.FileUtil;

/**
 * 保存请求使用的token: 内存一份, 磁盘(ACache)一份
 */
public class CacheUtil {
    private static final String CACHENAME = "velvirio-cache-token";
    /**
     * token在磁盘保存一周
     */
    private static final int TOKEN_SAVE_TIME = 604800;

    private final ACache mDiskCache;
    private volatile String mToken;

    public CacheUtil(Context context) {
        mDiskCache = ACache.get(new File(FileUtil.getExtrenalCacheDir(context.getApplicationContext(), CACHENAME)));
    }

    public String getToken() {
        // While the in-memory value is null, each call reads the disk again, which returns null
        // once the entry is removed or has expired.
        if (mToken == null) {
            mToken = (String) mDiskCache.getAsObject(Constant.KEY_TOKEN);
        }
        return mToken;
    }

    public void saveToken(String token) {
        mToken = token;
        // Passing null clears both the memory copy and the disk copy.
        if (token == null) {
            mDiskCache.remove(Constant.KEY_TOKEN);
        } else {
            mDiskCache.put(Constant.KEY_TOKEN, token, TOKEN_SAVE_TIME);
        }
    }
}
