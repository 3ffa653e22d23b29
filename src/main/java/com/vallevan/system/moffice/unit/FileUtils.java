package com.vallevan.system.moffice.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与图片工具（网页上传图片用）。
 */
public class FileUtils {

    public static String getFileName(File file) {
        return file.getName();
    }

    /**
     * "file://..." 转成普通路径。
     */
    public static String removeFile(String path) {
        if (path != null && path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path;
    }

    /**
     * Creates missing parent directories too, and does nothing when the path already exists.
     */
    public static void setMkdir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static void copyFile(String src, String dst) {
        // Try-with-resources closes both streams, and an existing dst is overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The error is only printed, so the caller gets no signal and dst may be left partly
            // written.
            e.printStackTrace();
        }
    }

    /**
     * 读取图片，长边超过 1280 时按 2 的倍数缩小。
     */
    public static Bitmap getBitmapFormUri(Context context, Uri uri) throws FileNotFoundException, IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the width and height, so no pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // If the size cannot be read, BitmapFactory reports -1, so longest is -1 and sample stays
        // 1.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Example: for 4000x3000, 4000 and then 2000 are over 1280, but 1000 is not, so sample is
        // 4 and the result is about 1000x750.
        while (longest / sample > 1280) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // The Uri is opened again because the first stream has already been consumed; decodeStream
        // returns null if the data is not an image.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * 按照片的 EXIF 方向旋正图片。
     */
    public static Bitmap ratingImage(String path, Bitmap bitmap) {
        int degree = 0;
        try {
            // ExifInterface reads a file path here, so the caller must pass the real file, not a
            // content Uri.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only 90, 180 and 270 rotate; mirrored and unknown orientations return the bitmap
        // unchanged.
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new rotated bitmap, and the caller still holds the original.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
