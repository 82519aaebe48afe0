/*
 * Runs DfuStatusReporter's background step directly on the test thread against StandInServer, and
 * captures System.out to check the HTTP status code the reporter prints.
 */
package com.dorvinex.chessapp.async;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DfuStatusReporterTest {

    /** The reporter prints the reply's status: 200 only for a JSON body posted to the stand-in's dfustatus. */
    @Test
    public void postsTheStatusToTheFirmwareServer() {
        StandInServer.start();
        // The original stream is kept so the finally block can put it back even if the reporter
        // throws; otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new DfuStatusReporter("p1", "1.0.12", "2.3", 5, "tok", "hw1", "AA:BB").doInBackground();
        } finally {
            System.setOut(out);
        }
        assertEquals("200", printed.toString().trim());
    }
}
