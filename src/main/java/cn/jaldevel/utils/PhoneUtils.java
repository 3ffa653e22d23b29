/*
 * Static helpers that launch the system photo, video or gallery activities with
 * startActivityForResult, plus a clipboard copy. getActivyResultMediaFile is the follow-up in
 * onActivityResult. It tries, in order, the capture output file, a file: Uri, the DATA column of a
 * content Uri, and finally a copy of the content stream into the cache directory.
 */
package cn.jaldevel.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照、录像、相册选择与剪贴板
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * 取拍摄/选择结果文件：拍摄时为传入的输出文件，选择时从返回的 Uri 解析（content 无路径时复制到缓存目录）
     */
    public static File getActivyResultMediaFile(Activity activity, File storageFile, Intent data) {
        // A non-empty output file means a capture wrote its result. A missing or empty one falls
        // through to the Uri in data, as after a gallery pick.
        if (storageFile != null && storageFile.exists() && storageFile.length() > 0) {
            return storageFile;
        }
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            return null;
        }
        // A file: Uri carries a direct path, which is returned without an existence check.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor cursor = null;
        try {
            // Any failure of this DATA-column query is logged, and the method falls through to the
            // stream copy.
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // A null path, or a path that does not exist, also falls through to the stream
                // copy.
                if (path != null && new File(path).exists()) {
                    return new File(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            String name = uri.getLastPathSegment();
            // Example: last segment IMG_1.jpg at time 1000 gives media_1000_IMG_1.jpg. getName
            // keeps only the final part of a segment containing slashes, and a null segment leaves
            // the name ending in an underscore.
            File file = new File(activity.getCacheDir(), "media_" + System.currentTimeMillis() + "_" + (name == null ? "" : new File(name).getName()));
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void pickPhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * output must be a Uri the camera app can write to. The two flags grant that app read and
     * write access to it.
     */
    public static void takePhoto(Activity activity, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickVideo(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 录像：时长（秒）、大小上限（字节），highQuality 为 true 时取高质量；系统录像界面不接受宽高，width/height 不下发
     */
    public static void takeVideo(Activity activity, String path, int requestCode, int seconds, long maxBytes,
                                 int width, int height, boolean highQuality) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The recorder writes to a file: Uri built from path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxBytes);
        // EXTRA_VIDEO_QUALITY takes 1 for high quality and 0 for low quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, highQuality ? 1 : 0);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, the copy silently does nothing.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
