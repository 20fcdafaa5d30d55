/*
 * Keeps image rows in one SQLite table and resolves content URIs to files through them: insert
 * adds rows, query reads them, call with scan_file finds or inserts a row for a path, and openFile
 * opens the file named in a row's _data column.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (a host program that Robolectric lacks), written for this
 * project: authority "media", images only, kept in SQLite. It answers query, insert and openFile
 * for content://media/external/images/media and .../ID, and the platform's "scan_file" call
 * (made when a file:// URI is handed to another app); the host (the tests and the start)
 * registers it.
 */
public class MediaProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT,"
                        + " datetaken INTEGER, date_modified INTEGER, orientation INTEGER DEFAULT 0,"
                        + " latitude DOUBLE, longitude DOUBLE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
        case IMAGES:
            return mHelper.getReadableDatabase().query("images", projection, selection, selectionArgs, null, null, sortOrder);
        case IMAGE_ID:
            return mHelper.getReadableDatabase().query("images", projection, "_id = ?",
                    new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES)
            return null;
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Images.Media.DATE_MODIFIED))
            row.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        long id = mHelper.getWritableDatabase().insert("images", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** scan_file: the row of the file at path arg, added when missing, as EXTRA_STREAM. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method))
            return null;
        Uri uri = null;
        Cursor c = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data = ?",
                new String[] { arg }, null);
        if (c.moveToFirst())
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, arg);
            values.put(MediaStore.Images.Media.MIME_TYPE, arg.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
            uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                path = c.getString(0);
            c.close();
        }
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == IMAGES ? "vnd.android.cursor.dir/image" : "image/*";
    }

    /**
     * Update here, and delete below, change no rows and always return 0, unlike Android's media
     * provider, which updates or deletes the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
