/*
 * Lays out the app's media folders under one root, and creates media file paths and JPEG
 * thumbnails in them. getMediaStoreDir picks the root. The thumb, cache, download and tmp getters
 * create their subfolder on demand and return null if it cannot be made. New media paths go to a
 * year-month folder under cache with a random name. createThumbnail downsamples an image or takes
 * a video frame, then storeThumbnail writes the result to the caller's outFile.
 */
package velvirio.cn.message.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import velvirio.cn.message.MessageCallback;
import velvirio.cn.message.model.MessageType;

public class MediaFileUtils {
    private static final String TAG = MediaFileUtils.class.getCanonicalName();
    /**
     * The yyyyMM pattern gives six-digit year-month folder names, so files created in the same
     * month share one folder.
     */
    private static final SimpleDateFormat TIME_DIR_FMT = new SimpleDateFormat("yyyyMM", Locale.CHINA);

    public static File getMediaStoreDir(Context ctx) {
        // From Android 11 on, the root sits in the app-specific external files directory. Before
        // that it sits on shared external storage, in a folder named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new File(ctx.getExternalFilesDir(""), "velvirio" + File.separator + "Media");
        } else {
            return new File(Environment.getExternalStorageDirectory(), "velvirio" + File.separator  + ctx.getPackageName() + File.separator + "Media");
        }
    }

    public static File getMediaThumbDir(Context ctx) {
        File dir = new File(getMediaStoreDir(ctx), "thumb");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    public static File getMediaCacheDir(Context ctx) {
        File dir = new File(getMediaStoreDir(ctx), "cache");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    public static File getDownloadFileDir(Context ctx) {
        File dir = new File(getMediaStoreDir(ctx), "download");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    public static File getMediaTempDir(Context ctx) {
        File dir = new File(getMediaStoreDir(ctx), "tmp");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    private static String getCurrentTimeDirName() {
        Date date = new Date();
        return TIME_DIR_FMT.format(date);
    }

    /**
     * This call also creates the tmp folder. If that fails, the parent is null and the File
     * resolves to fileName relative to the working directory.
     */
    public static File getTmpFile(Context ctx, String fileName) {
        return new File(getMediaTempDir(ctx), fileName);
    }

    /**
     * The video branch also ends in createImageFile, so every message type gets the same folder
     * and naming.
     */
    public static File createMediaFile(Context ctx, int messageType, String fileName) {
        if (messageType == MessageType.TYPE_VIDEO.getId()) {
            return createVideoFile(ctx, fileName);
        }
        return createImageFile(ctx, fileName);
    }

    private static File createVideoFile(Context ctx, String fileName) {
        return createImageFile(ctx, fileName);
    }

    /**
     * fileName is only checked for emptiness, and the created name is a random UUID with no
     * extension. Returns null for an empty name or when the month folder cannot be created. This
     * builds a path only and writes no file.
     */
    private static File createImageFile(Context ctx, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        File dir = new File(getMediaCacheDir(ctx), getCurrentTimeDirName());
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return new File(dir, UUID.randomUUID().toString());
    }

    /**
     * Only TYPE_VIDEO and TYPE_IMAGE produce a thumbnail. Any other type returns null and does not
     * touch outFile.
     */
    public static File createThumbnail(Context ctx, int messageType, File src, File outFile, String uuid, MessageCallback cb) {
        if (MessageType.TYPE_VIDEO.getId() == messageType) {
            return createVideoThumbnail(ctx, src, outFile, uuid, cb);
        } else if (MessageType.TYPE_IMAGE.getId() == messageType) {
            return createPictureThumbnail(ctx, src, outFile, uuid, cb);
        }
        return null;
    }

    private static File createPictureThumbnail(Context ctx, File src, File outFile, String uuid, MessageCallback cb) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), opts);

        int thumbSize = 320;
        // The sample size is the smaller of width/320 and height/320, so the short side stays at
        // or above 320. Example: 4000 by 3000 gives min(12.5, 9.375) = 9. A 200 by 100 image gives
        // 0, which is raised to 1.
        int sampleSize = (int) Math.min(opts.outWidth / (double) thumbSize, opts.outHeight / (double) thumbSize);
        opts.inSampleSize = sampleSize > 1 ? sampleSize : 1;
        opts.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
        return storeThumbnail(bitmap, outFile, uuid, cb);
    }

    private static File createVideoThumbnail(Context ctx, File src, File outFile, String uuid, MessageCallback cb) {
        // MINI_KIND asks for a reduced-size frame. A null result means no frame could be taken, so
        // nothing is written.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(src.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }

        return storeThumbnail(bitmap, outFile, uuid, cb);
    }

    /**
     * Writes bitmap as JPEG at quality 80 and returns outFile. A write failure is logged with uuid
     * and passed to cb.onError when cb is set. Null is returned only when the parent folder cannot
     * be created.
     */
    private static File storeThumbnail(Bitmap bitmap, File outFile, String uuid, MessageCallback cb) {
        File parentDir = outFile.getParentFile();
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            return null;
        }

        FileOutputStream fileOS = null;
        try {
            fileOS = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOS);
            fileOS.flush();
        } catch (Exception e) {
            Log.e(TAG, "storeThumbnail [" + uuid + "] failed : " + e.getMessage(), e);
            if (cb != null) {
                cb.onError(uuid, e);
            }
        } finally {
            if (fileOS != null) {
                try {
                    fileOS.close();
                } catch (IOException ignore) {
                }
            }
        }
        return outFile;
    }

}
