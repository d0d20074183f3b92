/*
 * Checks the logging helper through Robolectric's captured log: message parts are joined into one
 * body, a null part prints as null, tags get a fixed prefix and long ones are shortened, and the
 * record buffer dumps only its newest 100 entries, oldest first.
 */
package com.pelrevex.audioplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void logsWarningsAndNullValuesInTheBody() {
        AppLog.warn("Cache full: ", 3, " entries");
        AppLog.log("Devco_Test", Log.WARN, null, (Object) null);
        // warn logs under the helper's own prefixed tag.
        assertEquals("Cache full: 3 entries", ShadowLog.getLogsForTag("Devco_AppLog").get(0).msg);
        assertEquals("null", ShadowLog.getLogsForTag("Devco_Test").get(0).msg);
    }

    @Test
    public void prefixesTagsAndCutsLongOnes() {
        assertEquals("Devco_Player", AppLog.prefixTag("Player"));
        assertEquals("Devco_abcdefghijklmnopq", AppLog.prefixTag("abcdefghijklmnopq"));
        assertEquals("Devco_abcdefghijklmnop", AppLog.prefixTag("abcdefghijklmnopqr"));
    }

    @Test
    public void dumpsTheLastHundredRecordsOldestFirst() {
        // 105 records overflow the 100-entry buffer, so entries 0 to 4 drop out and the dump runs
        // from entry 5 to entry 104.
        for (int i = 0; i < 105; i++) AppLog.record("entry " + i);
        StringWriter out = new StringWriter();
        AppLog.dump(new PrintWriter(out));
        String[] lines = out.toString().split("\n");
        assertEquals(100, lines.length);
        assertTrue(lines[0].endsWith(" entry 5"));
        assertTrue(lines[99].endsWith(" entry 104"));
    }
}
