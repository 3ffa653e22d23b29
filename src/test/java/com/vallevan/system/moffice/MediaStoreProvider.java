/*
 * Implements an in-memory content provider for media uris. insert gives each row the next id and,
 * unless DATA is supplied, a .jpg path in the cache media folder; query, update, delete, getType
 * and openFile look rows up by the numeric id at the end of the uri. Rows live in a map on the
 * provider instance, and a row's file exists only once opened in a mode that creates it.
 */
package com.vallevan.system.moffice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's media provider (authority "media"), which the Robolectric host does
 * not run: rows inserted into a media table get an id and a file under the cache folder; the file
 * is opened for the image bytes and the DATA column names it. Register with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Insertion-ordered map keyed by the id that insert returns.
     */
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are not reused after delete.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true marks the provider as loaded.
        return true;
    }

    private File fileOf(long id) {
        File dir = new File(getContext().getCacheDir(), "media");
        // Creates the media folder on first use; when it already exists mkdirs just returns false.
        dir.mkdirs();
        // Id 3, for example, maps to media/3.jpg in the cache folder.
        return new File(dir, id + ".jpg");
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        // Copies the caller's values, so later changes to them leave the stored row as it was.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            row.put(MediaStore.MediaColumns.DATA, fileOf(id).getAbsolutePath());
        }
        rows.put(id, row);
        // The id is appended to the given uri, so the uri returned here is what the other methods
        // accept; the third insert returns the table uri ending in /3.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // parseId reads the last segment as a number; selection is ignored, so at most one row
        // changes.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An unknown id yields a null cursor, not an empty one.
        if (row == null) return null;
        // With no projection every stored column is returned.
        String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        // Columns the row lacks come back as null.
        for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // The MIME type is known only if the inserter supplied one.
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        // Mode strings such as r or w are converted by parseMode; a DATA path supplied at insert
        // is opened as given.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }
}
