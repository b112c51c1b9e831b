/*
 * Serves a ContentProvider from an in-memory SQLite database created in onCreate, so tests can
 * read back exactly what the app inserted or updated. table and id split each Uri. query and
 * update replace the caller's selection with an _id match whenever the Uri ends in a row number.
 */
package com.lorveto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;


/**
 * Stands in for the device's legacy media store (authority "media") and its contacts store
 * (authority "com.android.contacts"): the first path segment names the table, a numeric last
 * segment names the row.
 */
public class DeviceStore extends ContentProvider {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"internal", "external"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " _size INTEGER, artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
                + " raw_contact_id INTEGER, custom_ringtone TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // An Uri whose path is internal/audio/media/7 gives the table "internal", and a contacts
        // Uri gives "contacts".
        return uri.getPathSegments().get(0);
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        // Only all-digit segments count: a path ending in 7 gives "7", and one ending in media
        // gives null.
        return last.matches("\\d+") ? last : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = id(uri);
        // A row id overrides any selection and args the caller passed.
        return db.query(table(uri), projection, id != null ? "_id=?" : selection, id != null ? new String[]{id} : args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws on a failed insert instead of returning -1, so no Uri ending in -1
        // is ever returned.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String id = id(uri);
        return db.update(table(uri), values, id != null ? "_id=?" : selection, id != null ? new String[]{id} : args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
