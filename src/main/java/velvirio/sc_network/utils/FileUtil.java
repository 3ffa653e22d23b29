/*
 * Returns the path of a named subdirectory under the cache root and creates it when missing; the
 * path is returned even if creating it fails.
 */
package velvirio.sc_network.utils;

import android.content.Context;

import java.io.File;

/**
 * 文件目录
 */
public class FileUtil {

    /**
     * 外部缓存目录下的子目录(没有外部存储时用内部缓存目录), 不存在则创建
     */
    public static String getExtrenalCacheDir(Context context, String name) {
        // Falls back to the internal cache directory when there is no external one.
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
