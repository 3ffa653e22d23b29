/*
 * Decodes image files into bitmaps at half resolution and caches them by file path in one pool
 * that every instance shares. getBitmap checks the pool before decoding. The pool's map recycles
 * and drops its oldest entry once it holds more than 200 bitmaps.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MsgImageProvider {

	private static final String TAG = "MsgImageProvider";
	protected static final int BITMAP_CACHE_SIZE = 100;
	private BitmapFactory.Options opt;
	private String mPath;
	private static __LinkedHashMap<String, Bitmap> mBitmapPool = new __LinkedHashMap<String, Bitmap>();

	public MsgImageProvider() {
		opt = new BitmapFactory.Options();
		// A sample size of 2 halves each dimension, so a 1000x800 image decodes to 500x400.
		opt.inSampleSize = 2;
	}

	public Bitmap getBitmap(String path) {
		mPath = path;
		Bitmap bitmap = mBitmapPool.get(mPath);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(mPath, opt);
			// A failed decode is not cached, so the next call for that path tries the file again.
			if (bitmap != null)
				mBitmapPool.put(mPath, bitmap);
		}
		return bitmap;
	}

	public void clearHashMap() {
		for (int i = 0; i < mBitmapPool.size(); i++) {
			if (mBitmapPool.get(i) != null) {
				mBitmapPool.get(i).recycle();
			}
		}
		System.gc();
		mBitmapPool.clear();
	}

	public static class __LinkedHashMap<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;
		private int mCapacity = 2 * BITMAP_CACHE_SIZE;

		public __LinkedHashMap() {
			super(BITMAP_CACHE_SIZE, 0.75f, false);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// With accessOrder false, the eldest entry is the first one inserted; the 201st put
			// recycles and evicts it.
			if (size() > mCapacity) {
				((Bitmap) eldest.getValue()).recycle();
				System.gc();
				Log.d(TAG, "回收");
				return true;
			}
			return false;
		}

	}

}
