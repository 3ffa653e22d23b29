/*
 * Builds output locations for captured photos and videos, turns files into content URIs through
 * the app's FileProvider, and maps content or file URIs back to file paths. Both output methods
 * prefer the app-specific external directory and fall back to internal storage, creating the
 * directory if needed.
 */
package cn.velvirio.sc_uni_app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照、录像输出文件与 FileProvider 地址
 */
public class StorageUtil {

    /**
     * FileProvider 的 authority：包名 + ".fileprovider"（见 AndroidManifest）
     */
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
        // paths configured for this authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static File getPictureOutputFile(Context context) {
        // getExternalFilesDir returns null when external storage is not available, which is why
        // the internal files directory is used as a fallback.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The timestamp has second precision, so two calls within the same second return the same
        // file; Locale.US keeps the digits ASCII whatever the device language.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        return new File(dir, name);
    }

    /**
     * Returns a directory rather than a file, leaving the caller to choose the video file name.
     */
    public static File getVideoOutputDirFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * content:// 或 file:// 地址转为文件路径，查不到时返回 null
     */
    public static String getAbsolutePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Any other URI is queried for the MediaStore DATA column; no row, a null cursor or a
            // thrown exception all end in null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
