/*
 * Drives fjlinedisplayvf60 through jpos.LineDisplay against a VfdDisplay on a /tmp port, asserting
 * on the rows, per-column attribute digits and code tables that VfdDisplay reports. Each test
 * starts from an opened, claimed and enabled display, and @After closes the service before closing
 * VfdDisplay. In these assertions the attribute digit 0 goes with normal text, 5 with blink and 7
 * with reverse.
 */
package com.elralia.jpos;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import stubs.VfdDisplay;

/** fjlinedisplayvf60 (2 x 20) through jpos.LineDisplay on the stand-in display. */
public class LineDisplayVf60Test
{
	private static final String PORT = "/tmp/adisplay-vf60";
	/**
	 * One row of the 2 x 20 display: all spaces, and all-normal attributes.
	 */
	private static final String BLANK = "                    ";
	private static final String NORMAL = "00000000000000000000";

	private final LineDisplay display = new LineDisplay();
	private VfdDisplay vfd;

	@Before
	public void openClaimEnable() throws Exception
	{
		// VfdDisplay is created before open so the port exists when the service opens it; each
		// await precedes the reads of vfd state.
		vfd = new VfdDisplay(PORT, 2, 20);
		TestEntries.set("fjlinedisplayvf60", "PortName", PORT, "InternationalTable", "3");
		display.open("fjlinedisplayvf60");
		display.claim(1000);
		display.setDeviceEnabled(true);
		vfd.await(4);
	}

	@After
	public void close() throws Exception
	{
		try {
			// A test may already have closed the display; the finally still closes vfd if close
			// throws.
			if(display.getState() != JposConst.JPOS_S_CLOSED)
				display.close();
		} finally {
			vfd.close();
		}
	}

	@Test
	public void claimPaintsBothRowsAndSelectsTheTables() throws Exception
	{
		assertTrue(display.getDeviceEnabled());
		assertEquals(BLANK, vfd.row(0));
		assertEquals(NORMAL, vfd.attributes(1));
		assertEquals(6, vfd.codeTable());
		assertEquals(3, vfd.internationalTable());
	}

	@Test
	public void displayTextShowsAttributesAndEscapesThenWrapsAndScrolls() throws Exception
	{
		display.displayText("Total", LineDisplayConst.DISP_DT_BLINK);
		// Traced from the expected attributes: Total blinks (5); the space after ESC|N is 0 though
		// the call asks for reverse; 12.50 after ESC|rvC is 7; the ! after ESC|kC is 5.
		display.displayText("\u001b|N \u001b|rvC12.50\u001b|kC!", LineDisplayConst.DISP_DT_REVERSE);
		vfd.await(4);
		assertEquals("Total 12.50!        ", vfd.row(0));
		assertEquals("55555077777500000000", vfd.attributes(0));

		// 40 characters from row 0 column 12: abcdefgh fills that row, ABCDEFGHIJKLMNOPQRST fills
		// row 1, and the last 12 characters scroll that row up to row 0 and land on the new row 1.
		display.displayText("abcdefghABCDEFGHIJKLMNOPQRST0123456789wx", LineDisplayConst.DISP_DT_REVERSE);
		vfd.await(2);
		assertEquals("ABCDEFGHIJKLMNOPQRST", vfd.row(0));
		assertEquals("77777777777777777777", vfd.attributes(0));
		assertEquals("0123456789wx        ", vfd.row(1));
		assertEquals("77777777777700000000", vfd.attributes(1));
	}

	@Test(timeout = 20000)
	public void unhandledEscapeSequenceIsSkipped() throws Exception
	{
		// The expected row shows that neither ESC|uC nor the trailing lone ESC prints; the timeout
		// fails the test if the service never finishes the text.
		display.displayText("\u001b|uCunderlined?\u001b", LineDisplayConst.DISP_DT_NORMAL);
		vfd.await(2);
		assertEquals("underlined?         ", vfd.row(0));
	}

	@Test
	public void displayTextAtWritesFromTheRowAndColumn() throws Exception
	{
		// END fills columns 15 to 17 of row 1, leaving two blanks at the end.
		display.displayTextAt(1, 15, "END", LineDisplayConst.DISP_DT_BLINK);
		vfd.await(2);
		assertEquals(BLANK, vfd.row(0));
		assertEquals("               END  ", vfd.row(1));
		assertEquals("00000000000000055500", vfd.attributes(1));
	}

	@Test
	public void clearTextBlanksBothRowsAndHomesTheCursor() throws Exception
	{
		display.displayTextAt(1, 2, "\u001b|rvCsubtotal", LineDisplayConst.DISP_DT_NORMAL);
		display.clearText();
		vfd.await(4);
		assertEquals(BLANK, vfd.row(1));
		assertEquals(NORMAL, vfd.attributes(1));
		assertEquals(0, display.getCursorRow());
		assertEquals(0, display.getCursorColumn());
	}

	@Test
	public void cursorRowAndColumnPlaceTheNextText() throws Exception
	{
		display.setCursorRow(1);
		display.setCursorColumn(5);
		display.displayText("ab", LineDisplayConst.DISP_DT_NORMAL);
		vfd.await(2);
		assertEquals("     ab             ", vfd.row(1));
		assertEquals(1, display.getCursorRow());
		assertEquals(7, display.getCursorColumn());
	}

	@Test
	public void setCharacterSetSelectsTheCodeTableOfASetInTheListOnly() throws Exception
	{
		try {
			// 866 is refused with JPOS_E_ILLEGAL and CharacterSet stays 101; 850 is accepted and
			// shows as code table 2.
			display.setCharacterSet(866);
			fail("866 is not in CharacterSetList");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		}
		assertEquals(101, display.getCharacterSet());

		display.setCharacterSet(850);
		vfd.await(2);
		assertEquals(2, vfd.codeTable());
		assertEquals(850, display.getCharacterSet());
	}

	@Test
	public void checkHealthInternalReadsTheLine() throws Exception
	{
		display.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Interactive HCheck: Successful", display.getCheckHealthText());
	}

	@Test
	public void releaseClosesThePortAndEndsTheReaderThenCloseClosesTheService() throws Exception
	{
		// After release the port is closed and the reader thread ends; claiming again shows the
		// port can be reopened, and close then leaves it shut too.
		assertTrue(portOpen());
		display.release();
		assertFalse(display.getClaimed());
		assertFalse(portOpen());
		assertReadersEnd();

		display.claim(1000);
		vfd.await(4);
		display.close();
		assertEquals(JposConst.JPOS_S_CLOSED, display.getState());
		assertFalse(portOpen());
		assertReadersEnd();
	}

	/** Whether this JVM holds the service's end of the line open. */
	private static boolean portOpen() throws Exception
	{
		// Compares every /proc/self/fd link with the real target of PORT, so it depends on Linux
		// /proc; a descriptor closed during the scan throws and is skipped.
		Path pts = Paths.get(PORT).toRealPath();
		for(File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if(Files.readSymbolicLink(fd.toPath()).equals(pts))
					return true;
			} catch(Exception e) {
				// closed while listed
			}
		}
		return false;
	}

	private static void assertReadersEnd() throws Exception
	{
		// Polls up to 50 times at 100 ms, about 5 s, for any thread whose class name ends in
		// fjlinedisplayvf60$InputThread.
		for(int i = 0; i < 50; i++) {
			boolean alive = false;
			for(Thread t : Thread.getAllStackTraces().keySet())
				alive |= t.getClass().getName().endsWith("fjlinedisplayvf60$InputThread");
			if(!alive)
				return;
			Thread.sleep(100);
		}
		fail("the service's reader thread is still running");
	}
}
