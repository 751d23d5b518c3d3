/*
 * Drives fjlinedisplayvf70g through jpos.LineDisplay against a 3 x 32 VfdDisplay: it checks that
 * the third row takes text and scrolls, that an entry with DeviceRows 0 and DeviceDescriptors
 * still opens with three rows, and that an unhandled escape is skipped. Each test calls
 * openClaimEnable itself, after any entry changes, instead of using @Before.
 */
package com.elralia.jpos;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import jpos.JposConst;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import stubs.VfdDisplay;

/** fjlinedisplayvf70g (3 x 32) through jpos.LineDisplay on the stand-in display. */
public class LineDisplayVf70gTest
{
	private static final String PORT = "/tmp/adisplay-vf70g";
	private static final String BLANK = "                                ";

	private final LineDisplay display = new LineDisplay();
	private VfdDisplay vfd;

	private void openClaimEnable() throws Exception
	{
		vfd = new VfdDisplay(PORT, 3, 32);
		TestEntries.set("fjlinedisplayvf70g", "PortName", PORT);
		display.open("fjlinedisplayvf70g");
		display.claim(1000);
		display.setDeviceEnabled(true);
		vfd.await(5);
	}

	@After
	public void close() throws Exception
	{
		try {
			if(display.getState() != JposConst.JPOS_S_CLOSED)
				display.close();
		} finally {
			vfd.close();
		}
	}

	@Test
	public void thirdRowTakesTextAndScrollsWhenFull() throws Exception
	{
		openClaimEnable();
		// Column 28 leaves room for abcd on row 2; efgh then scrolls the rows up one, so abcd ends
		// on row 1, efgh starts row 2, and the cursor stands at row 2, column 4.
		display.displayTextAt(2, 28, "abcdefgh", LineDisplayConst.DISP_DT_REVERSE);
		vfd.await(3);
		assertEquals(BLANK.substring(4) + "abcd", vfd.row(1));
		assertEquals("efgh" + BLANK.substring(4), vfd.row(2));
		assertEquals("77770000000000000000000000000000", vfd.attributes(2));
		assertEquals(2, display.getCursorRow());
		assertEquals(4, display.getCursorColumn());
	}

	@Test
	public void entryWithDeviceRowsZeroAndDeviceDescriptorsOpensWithThreeRows() throws Exception
	{
		// The properties are set on the shared entry; the finally removes both so later tests see
		// the default entry.
		JposEntry entry = TestEntries.set("fjlinedisplayvf70g", "DeviceRows", "0", "DeviceDescriptors", "10");
		try {
			openClaimEnable();
			assertEquals(10, display.getDeviceDescriptors());
			display.displayTextAt(2, 0, "third", LineDisplayConst.DISP_DT_NORMAL);
			vfd.await(3);
			assertEquals("third" + BLANK.substring(5), vfd.row(2));
		} finally {
			entry.removeProperty("DeviceRows");
			entry.removeProperty("DeviceDescriptors");
		}
	}

	@Test(timeout = 20000)
	public void unhandledEscapeSequenceIsSkipped() throws Exception
	{
		openClaimEnable();
		display.displayText("\u001b|uCunderlined?\u001b", LineDisplayConst.DISP_DT_NORMAL);
		vfd.await(3);
		assertEquals("underlined?" + BLANK.substring(11), vfd.row(0));
	}
}
