/*
 * Keeps inserted rows in memory, each mapped to a file at external storage's relative path and
 * display name and found again by the URI's trailing id.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore content provider (authority {@code media}), which is no
 * part of Robolectric: a row per insert, whose file lies at the external storage directory's
 * RELATIVE_PATH/DISPLAY_NAME. Registered with Robolectric under {@code media} by whoever runs
 * the app here.
 */
public class MediaProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        final File file = fileOf(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        fileOf(row).delete();
        return 1;
    }

    private static File fileOf(final ContentValues row) {
        return new File(new File(Environment.getExternalStorageDirectory(),
            row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public Cursor query(
        final Uri uri,
        final String[] projection,
        final String selection,
        final String[] selectionArgs,
        final String sortOrder
    ) {
        // Queries always give null here, unlike the device's media provider, which answers with a
        // cursor.
        return null;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }
}
