/*
 * Stand-in for the device's media provider (authority "media"), which is not part of Robolectric.
 * It keeps the images, video and video-thumbnail tables in an in-memory SQLite database, with the
 * columns the app reads and writes, and answers query, insert, and delete of a row. The start and
 * the tests register it as the device's provider; the app's manifest does not declare it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaProvider extends ContentProvider {

    private static final String[] TABLES = {"images", "video", "videothumbnails"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // code 2 * table for the table, 2 * table + 1 for one row of it
        String[] paths = {"images/media", "video/media", "video/thumbnails"};
        for (int table = 0; table < paths.length; table++) {
            URIS.addURI("media", "*/" + paths[table], 2 * table);
            URIS.addURI("media", "*/" + paths[table] + "/#", 2 * table + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String media = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                        + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER";
                db.execSQL("CREATE TABLE images (" + media + ")");
                db.execSQL("CREATE TABLE video (" + media + ", bucket_display_name TEXT,"
                        + " bucket_id TEXT, duration INTEGER)");
                db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, video_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = URIS.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        if (code % 2 == 1) {
            selection = "_id = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        return helper.getReadableDatabase().query(TABLES[code / 2], projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLES[match(uri) / 2], null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code % 2 == 0) {
            throw new UnsupportedOperationException("Only a row is deleted: " + uri);
        }
        return helper.getWritableDatabase().delete(TABLES[code / 2], "_id = ?",
                new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not used by the app: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
