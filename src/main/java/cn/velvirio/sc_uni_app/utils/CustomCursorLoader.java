/*
 * A CursorLoader whose background load calls the overridable createCursor instead of querying a
 * content resolver. The base createCursor returns null, so subclasses supply the data.
 */
package cn.velvirio.sc_uni_app.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/**
 * 由子类 createCursor() 提供数据的 CursorLoader
 */
public class CustomCursorLoader extends CursorLoader {

    public CustomCursorLoader(Context context) {
        super(context);
    }

    protected Cursor createCursor() {
        return null;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = createCursor();
        if (cursor != null) {
            // getCount makes the cursor run its query on the loader thread rather than later on
            // the main thread.
            cursor.getCount();
        }
        return cursor;
    }
}
