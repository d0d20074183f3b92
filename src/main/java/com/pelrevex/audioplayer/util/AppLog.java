package com.pelrevex.audioplayer.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;

/**
 * Application-wide logger. Prefixes log tags and keeps a ring buffer of recorded objects
 * that can be dumped to a writer.
 */
public class AppLog {

    /** Log tags start with this prefix */
    private static final int PREFIX_LENGTH = "Devco_".length();
    /**
     * Holds the last 100 recorded objects. Older ones are overwritten.
     */
    private static Utils.LogRecord[] records = new Utils.LogRecord[100];
    /**
     * This is the slot written next. Once the buffer is full, it is also the oldest entry.
     */
    private static int nextRecord = 0;

    public static String prefixTag(String tag){
        // Android log tags are limited to 23 characters
        if (tag.length() > 23 - PREFIX_LENGTH) {
            // Example: PREFIX_LENGTH is 6, so tags longer than 17 characters are cut to 16, giving
            // a 22-character tag.
            return "Devco_" + tag.substring(0, (23 - PREFIX_LENGTH - 1));
        }
        return "Devco_" + tag;
    }

    public static String tagOf(Class selfClass) {
        return AppLog.prefixTag(selfClass.getSimpleName());
    }

    public static void warn(String message, Object... objects) {
        log(tagOf(AppLog.class), Log.WARN, null, message, TextUtils.join("", objects));
    }

    /**
     * Logs the concatenated values of the objects passed if the tag is loggable at the given
     * priority. <code>e</code> is null for regular logging, otherwise its stack trace is appended.
     */
    @SuppressWarnings("WeakerAccess")
    static public void log(String tag, int priority, Throwable e, Object... messages) {
        // Messages are only built when the tag is loggable, so toString calls are skipped
        // otherwise.
        if (Log.isLoggable(tag, priority)) {
            String formattedString;
            // A single message with no throwable is used directly. A null or multi-element array
            // is concatenated.
            if (e != null || messages == null || messages.length != 1) {
                StringBuilder message = new StringBuilder();
                if (messages != null) {
                    for (Object object: messages) message.append(object);
                }
                if (e != null) {
                    message.append("\n").append(Log.getStackTraceString(e));
                }
                formattedString = message.toString();
            } else {
                formattedString = String.valueOf(messages[0]);
            }
            Log.println(priority, tag, formattedString);
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /** Stores the object in the ring buffer, overwriting the oldest entry when full */
    public static void record(Object object) {
        records[nextRecord] = new Utils.LogRecord(object);
        nextRecord++;
        if (nextRecord >= records.length) {
            nextRecord = 0;
        }
    }

    /** Writes the recorded entries from oldest to newest */
    public static void dump(PrintWriter writer) {
        for (int i = 0; i < records.length; i++) {
            // This wraps around the end of the buffer. For example, nextRecord 98 and i 5 give
            // 103, which becomes slot 3.
            int index = nextRecord + i;
            if (index >= records.length) {
                index -= records.length;
            }
            Utils.LogRecord record = records[index];
            // Slots never written are null until the buffer has filled once.
            if (record != null) {
                record.printTo(writer);
            }
        }
    }

    /** Debug output is discarded */
    public static void debug(String tag, String message) {}

    /** Debug output is discarded */
    public static void debug(String tag, Object... messages) {}
}
