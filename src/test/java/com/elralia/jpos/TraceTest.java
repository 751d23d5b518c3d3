/*
 * Checks that directIO command 1 starts writing trace lines to the file named by the entry's
 * tracefile property and command 2 stops it, on a LineDisplay claimed over a PtyPair port; the
 * line count is compared before and after each step.
 */
package com.elralia.jpos;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import jpos.LineDisplay;
import jpos.LineDisplayConst;
import stubs.PtyPair;

public class TraceTest
{
	private static int lines(File f) throws Exception
	{
		// A file that does not exist yet counts as zero lines, so the count stays 0 until the
		// service first writes to it.
		return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
	}

	@Test
	public void directIOTurnsTracingToTheTracefileOnAndOff() throws Exception
	{
		File trace = File.createTempFile("trace-", ".log");
		// The temp file is removed at once so that the first check sees no trace output at all.
		trace.delete();
		try (PtyPair pair = new PtyPair("/tmp/tracetest-display")) {
			TestEntries.set("fjlinedisplayvf60", "PortName", pair.portName, "trace", "false",
					"tracefile", trace.getPath());
			LineDisplay display = new LineDisplay();
			display.open("fjlinedisplayvf60");
			display.claim(1000);
			assertEquals(0, lines(trace));

			display.directIO(1, new int[1], null);
			display.setDeviceEnabled(true);
			display.displayText("traced", LineDisplayConst.DISP_DT_NORMAL);
			int traced = lines(trace);
			assertTrue(traced > 1);

			display.directIO(2, new int[1], null);
			// The count is taken after tracing is turned off, so displayText and disabling must
			// add no lines.
			traced = lines(trace);
			display.displayText("not traced", LineDisplayConst.DISP_DT_NORMAL);
			display.setDeviceEnabled(false);
			assertEquals(traced, lines(trace));
			display.release();
			display.close();
		} finally {
			trace.delete();
		}
	}
}
