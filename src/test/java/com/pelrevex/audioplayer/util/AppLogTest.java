package com.pelrevex.audioplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppLogTest {

    @Test
    public void prefixesTagsAndCutsLongOnes() {
        assertEquals("Devco_Player", AppLog.prefixTag("Player"));
        assertEquals("Devco_abcdefghijklmnopq", AppLog.prefixTag("abcdefghijklmnopq"));
        assertEquals("Devco_abcdefghijklmnop", AppLog.prefixTag("abcdefghijklmnopqr"));
    }

    @Test
    public void dumpsTheLastHundredRecordsOldestFirst() {
        for (int i = 0; i < 105; i++) AppLog.record("entry " + i);
        StringWriter out = new StringWriter();
        AppLog.dump(new PrintWriter(out));
        String[] lines = out.toString().split("\n");
        assertEquals(100, lines.length);
        assertTrue(lines[0].endsWith(" entry 5"));
        assertTrue(lines[99].endsWith(" entry 104"));
    }
}
