/*
 * Shrinks image files in place and copies files. compressImage decodes the file through compScale,
 * rewrites the same file as JPEG at the given quality, then posts a WHAT_FINISHED message carrying
 * the file and the caller's extras to the handler. copyFile checks the source and the destination,
 * then copies the bytes between file channels.
 */
package velvirio.cn.message.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtils {
    private static final String TAG = "ImageFileUtils";
    public static final int WHAT_COMPRESS = 1;
    public static final int WHAT_FINISHED = 2;

    public ImageFileUtils() {
    }

    /**
     * Overwrites src with its JPEG encoding, using rate as the JPEG quality. The handler gets its
     * message even when decoding or writing fails. If compScale returns null, src is never opened
     * for writing and keeps its old contents.
     */
    public static void compressImage(File src, int rate, Bundle extras, Handler callback) {
        BufferedOutputStream bos = null;
        Bitmap yourBMP = null;

        try {
            Log.d(TAG, "src size:" + src.length() + "rate :" + rate);
            yourBMP = compScale(src);
            if(yourBMP != null) {
                // Opening a FileOutputStream truncates src, so it is opened only after the bitmap
                // is fully decoded into memory.
                bos = new BufferedOutputStream(new FileOutputStream(src));
                yourBMP.compress(Bitmap.CompressFormat.JPEG, rate, bos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(yourBMP != null) {
                yourBMP.recycle();
                System.gc();
            }

            // The extras bundle is attached unchanged as the message data, and the file itself is
            // the message object.
            Message msg = Message.obtain();
            msg.what = WHAT_FINISHED;
            msg.obj = src;
            msg.setData(extras);
            Log.d(TAG, " dst size:" + src.length());
            callback.sendMessage(msg);
            if(bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * and returns null. The second decodes the pixels at 1/inSampleSize scale in RGB_565, which
     * uses two bytes per pixel. Returns null if decoding fails.
     */
    public static Bitmap compScale(File fileSrc) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(fileSrc.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            float standardWidth = 1080.0F;
            float standardHeight = 1920.0F;
            // A landscape image wider than 1080 is divided by width/1080, and a portrait image
            // taller than 1920 by height/1920, truncated to int. Square or smaller images keep 1.
            // Example: 4000 by 3000 gives (int)(4000/1080.0) = 3.
            int widthRatio = options.outWidth > options.outHeight && (float)options.outWidth > standardWidth?(int)((float)options.outWidth / standardWidth):(options.outWidth < options.outHeight && (float)options.outHeight > standardHeight?(int)(options.outHeight / standardHeight):1);
            if(widthRatio <= 0) {
                widthRatio = 1;
            }

            options.inSampleSize = widthRatio;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(fileSrc.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns false without copying when src is missing, is not a regular file or cannot be read.
     * IOExceptions propagate to the caller. Any existing dst is deleted first when overWrite is
     * true; otherwise it is kept and false is returned.
     */
    public static boolean copyFile(File src, File dst, boolean overWrite) throws IOException {
        if(!src.exists()) {
            Log.d(TAG, "copyFile, source file not exist.");
            return false;
        } else if(!src.isFile()) {
            Log.d(TAG, "copyFile, source file not a file.");
            return false;
        } else if(!src.canRead()) {
            Log.d(TAG, "copyFile, source file can\'t read.");
            return false;
        } else {
            if(dst.exists() && overWrite) {
                Log.d(TAG, "copyFile, before copy File, delete first.");
                dst.delete();
            } else if(dst.exists()) {
                return false;
            }

            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {
                fis = new FileInputStream(src);
                fos = new FileOutputStream(dst);
                // Copies straight from one file channel to the other, starting at offset 0, for up
                // to src.length() bytes.
                fis.getChannel().transferTo(0L, src.length(), fos.getChannel());
            } catch (IOException e) {
                // Rethrowing lets the caller see open and transfer failures, while the finally
                // block still closes both streams.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close failures are ignored, so closing the input is still attempted after the
                // output fails to close.
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignore) {
                        ;
                    }
                }

                if(fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignore) {
                        ;
                    }
                }

            }

            Log.d(TAG, "copyFile, success");
            return true;
        }
    }
}
