/*
 * Queries and updates here always act on the audio table for any URI, narrowed to one _id only for
 * .../audio/media/<id>.
 */
package com.pelrevex.audioplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media store, which Robolectric lacks: a provider for authority "media"
 * that keeps audio rows in an in-memory SQLite database and album art as the image files given to
 * it (rows of album_id and _data inserted at .../audio/albumart). Tests and the start register it
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO_ID = 1, ART = 2, AUDIO_ART = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/albumart", ART);
        MATCHER.addURI("media", "external/audio/media/#/albumart", AUDIO_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT,"
                + " album_id INTEGER, artist TEXT, _data TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri,
                db.insert(MATCHER.match(uri) == ART ? "album_art" : "audio", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    /** Serves .../audio/albumart/<albumId> and .../audio/media/<id>/albumart, the art of that track's album */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String sql = MATCHER.match(uri) == AUDIO_ART
                ? "SELECT a._data FROM album_art a JOIN audio t ON t.album_id = a.album_id WHERE t._id = ?"
                : "SELECT _data FROM album_art WHERE album_id = ?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{uri.getPathSegments().get(3)})) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException("No album art for " + uri);
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, where the platform media store deletes the matching
        // rows.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub, unlike the platform media store, which reports a MIME
        // type for the URIs it serves.
        return null;
    }

    private static String where(Uri uri, String selection) {
        return MATCHER.match(uri) == AUDIO_ID ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == AUDIO_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }
}
