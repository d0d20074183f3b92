package com.pelrevex.audioplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps track image URIs in the app's own database.
 */
public class TrackImageStore {
    /**
     * The helper is opened once per call; getWritableDatabase and getReadableDatabase create the
     * table on first use through onCreate.
     */
    private TrackImageDbHelper dbHelper;

    /**
     * Initialize
     *
     * @param context a context used to open the database
     */
    public TrackImageStore(Context context) {
        dbHelper = new TrackImageDbHelper(context);
    }

    /**
     * Set image URI for track
     *
     * @param trackId set only for the first track id in this array
     *
     * @param imageUri this URI
     */
    public void setTrackImage(long[] trackId, Uri imageUri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Delete existing rows whose track id is 'trackId'
        String selection = TrackImageDbHelper.audioId +
                " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(trackId[0])};
        // Issue SQL statement.
        db.delete(TrackImageDbHelper.tableName, selection, selectionArgs);

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // The delete above runs before this insert so each audio id keeps at most one row. Only
        // the first element of trackId is used, and an empty array throws before anything is
        // deleted.
        values.put(TrackImageDbHelper.audioId, trackId[0]);
        // imageUri must not be null. A null value throws here, after the old row has already been
        // deleted.
        values.put(TrackImageDbHelper.imageUri, imageUri.toString());

        // Insert the new row
        db.insert(TrackImageDbHelper.tableName, null, values);

        db.close();
    }

    /**
     * Return the image URI stored for the given audio ID
     *
     * @param audioId of track
     *
     * @return the stored image URI, or null if there is none
     */
    public Uri getTrackImage(long audioId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                TrackImageDbHelper.imageUri
        };

        // Filter results by "audio_id"
        String selection = TrackImageDbHelper.audioId + " LIKE ?";
        String[] selectionArgs = { String.valueOf(audioId) };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = null;

        Cursor cursor = db.query(
                TrackImageDbHelper.tableName, projection, selection,
                selectionArgs, null, null, sortOrder);

        Uri imageUri = null;
        // No matching row leaves imageUri null. If several rows match, only the first is read.
        if (cursor != null && cursor.moveToFirst()) {

            String uriString = cursor.getString(
                    cursor.getColumnIndexOrThrow(TrackImageDbHelper.imageUri));
            // This is the reverse of the toString call in setTrackImage.
            imageUri = Uri.parse(uriString);
        }
        if (cursor != null) {
            cursor.close();
        }

        return imageUri;
    }

    public static class TrackImageDbHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment
        // the database version.
        private static final int DATABASE_VERSION = 1;

        public static final String DATABASE_NAME = "APlayDb";
        public static final String tableName = "TrackImages";
        public static final String audioId = "audio_id";
        public static final String imageUri = "image_uri";

        protected TrackImageDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // audio_id has no unique constraint. One row per track holds only because
            // setTrackImage deletes before it inserts.
            db.execSQL(
                    "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY," +
                            audioId + " INTEGER," +
                            imageUri + " TEXT)");
        }

        /**
         * This runs only when DATABASE_VERSION is raised. Because it changes nothing, a schema
         * change must add its migration here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion, int newVersion) {
            // Nothing to migrate
            return;
        }
    }
}
