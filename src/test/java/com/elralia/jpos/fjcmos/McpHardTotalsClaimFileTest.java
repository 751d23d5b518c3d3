/*
 * Creates a 1001-byte totals file under a normal claim, then reopens with claimFile. It checks
 * that a plain claim is then refused with JPOS_E_ILLEGAL, that find, write and read work under the
 * file claim alone, and that releaseFile ends access with JPOS_E_NOTCLAIMED. try-with-resources
 * closes the board after the control.
 */
package com.elralia.jpos.fjcmos;

import static org.junit.Assert.*;

import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.HardTotals;
import jpos.JposConst;
import jpos.JposException;
import stubs.McpBoard;

/**
 * fjcmos opened with claimFile instead of claim. Its own class (own JVM): releaseFile and close
 * leave the claimFile subscription in fjmcphandler, which keeps the port open.
 */
public class McpHardTotalsClaimFileTest
{
	@Test
	public void claimFileGivesAccessWithoutClaimUntilReleaseFile() throws Exception
	{
		try (McpBoard board = new McpBoard("/tmp/e-mcp-cmosfile")) {
			TestEntries.set("fjcmos", "PortName", board.portName, "IOTimeout", "2000");
			HardTotals totals = new HardTotals();
			int[] handle = new int[1];
			totals.open("fjcmos");
			totals.claim(1000);
			// create needs the claim from the first open; the file outlasts close, so the
			// claimFile session can find it.
			totals.create("", handle, 1001, true);
			totals.close();

			totals.open("fjcmos");
			totals.claimFile(0, 1000);
			try {
				totals.claim(1000);
				fail("claim with the file claimed");
			} catch(JposException e) {
				assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
			}
			totals.find("", handle, new int[1]);
			totals.setDeviceEnabled(true);
			byte[] data = { 1, 2, 3 }, back = new byte[3];
			totals.write(handle[0], data, 10, 3);
			totals.read(handle[0], back, 10, 3);
			assertArrayEquals(data, back);
			totals.releaseFile(handle[0]);
			try {
				totals.read(handle[0], back, 10, 3);
				fail("read after releaseFile");
			} catch(JposException e) {
				assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode());
			}
			totals.close();
		}
	}
}
