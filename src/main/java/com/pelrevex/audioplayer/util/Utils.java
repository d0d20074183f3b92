package com.pelrevex.audioplayer.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.PrintWriter;

public class Utils {

    /** Returns the column's value in the row that the uri names, or null when there is no row */
    public static String queryColumn(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** An entry of AppLog's ring buffer: the time of recording and the object's text then */
    public static class LogRecord {
        private final long time = System.currentTimeMillis();
        private final String text;

        public LogRecord(Object object) {
            text = String.valueOf(object);
        }

        public void printTo(PrintWriter writer) {
            writer.printf("%tT %s%n", time, text);
        }
    }
}
