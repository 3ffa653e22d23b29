/*
 * Glide bitmap transformation that rounds the corners of the loaded bitmap by a fixed radius and
 * ignores the requested output size. Equality, hash and disk-cache key all come from the class id
 * string and the radius, so Glide keeps one cached result per radius and shares it between
 * instances with the same radius.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide 圆角变换
 */
public class CornersTransform extends BitmapTransformation {

    private static final String ID = "cn.velvirio.sc_uni_app.widget.CornersTransform";
    private final int radius;

    public CornersTransform(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CornersTransform && ((CornersTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // For radius 8 the key bytes are the UTF-8 encoding of the id followed by "8".
        messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
    }
}
