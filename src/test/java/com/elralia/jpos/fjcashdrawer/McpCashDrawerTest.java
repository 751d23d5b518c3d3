/*
 * Drives a CashDrawer through the fjcashdrawer entry against an McpBoard, checking the commands
 * the board receives, the DrawerOpened property and the status updates. Each test builds a fresh
 * board. enable() writes the entry's defaults and then the test's overrides, so the overrides win,
 * before open, claim and enable. Status values reach a queue from the listener and are polled with
 * a 3-second limit, so a missing event shows as null rather than a hang. tearDown closes the
 * drawer only if it is still open, then closes the board.
 */
package com.elralia.jpos.fjcashdrawer;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import stubs.McpBoard;
import stubs.KbdDevice;

/** fjcashdrawer through fjmcphandler against the MCP board stand-in. */
public class McpCashDrawerTest
{
	private McpBoard board;
	private final CashDrawer drawer = new CashDrawer();
	/**
	 * Filled on the event thread by the listener and drained by the test thread, in the order the
	 * statuses were fired.
	 */
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

	@Before
	public void setUp() throws Exception
	{
		board = new McpBoard("/tmp/e-mcp-cashdrawer");
		drawer.addStatusUpdateListener(new StatusUpdateListener() {
			public void statusUpdateOccurred(StatusUpdateEvent e)
			{
				events.add(e.getStatus());
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		if(drawer.getState() != jpos.JposConst.JPOS_S_CLOSED)
			drawer.close();
		board.close();
	}

	/** Opens, claims and enables the drawer with the entry's defaults changed by namesAndValues. */
	private void enable(String... namesAndValues) throws Exception
	{
		TestEntries.set("fjcashdrawer", "PortName", board.portName, "DrawerNumber", "1", "CDTypeFJ", "true",
				"kbdtype", "3");
		// Applied second so that a pair such as DrawerNumber 2 replaces the default set just
		// above; with no pairs, TestEntries.set changes nothing.
		TestEntries.set("fjcashdrawer", namesAndValues);
		drawer.open("fjcashdrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
	}

	/**
	 * Polls every 50 ms, up to 40 times (about 2 s), for DrawerOpened to reach expected, then
	 * returns the value it last read, so callers assert the returned value itself.
	 */
	private boolean opened(boolean expected) throws Exception
	{
		for(int i = 0; i < 40 && drawer.getDrawerOpened() != expected; i++)
			Thread.sleep(50);
		return drawer.getDrawerOpened();
	}

	private Integer event() throws InterruptedException
	{
		return events.poll(3, TimeUnit.SECONDS);
	}

	@Test
	public void claimBringsTheBoardUpAndOpenDrawerKicksTheDrawerAndReportsOpenAndClose() throws Exception
	{
		enable();
		assertTrue(board.await("1b0801", 1, 5000));
		assertEquals("1b0a01", board.commands().get(0));
		assertEquals("1b0801", board.commands().get(1));
		openAndShut(1);
	}

	/** After the closed report of enable, openDrawer kicks the drawer, reported open; then it is shut. */
	private void openAndShut(int drawerNumber) throws Exception
	{
		// Enable reports the closed state, status 0, before any kick; this relies on that event
		// still being queued.
		assertEquals(Integer.valueOf(0), event());
		assertFalse(drawer.getDrawerOpened());
		drawer.openDrawer();
		assertTrue(board.drawerOpen(drawerNumber));
		assertTrue(drawer.getDrawerOpened());
		assertEquals(Integer.valueOf(1), event());
		board.setDrawer(drawerNumber, false);
		assertEquals(Integer.valueOf(0), event());
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void freezeEventsHoldsTheEventsBackUntilItIsOff() throws Exception
	{
		enable();
		CT10CashDrawerTest.heldUntilThawed(drawer, events, () -> board.setDrawer(1, false));
	}

	@Test
	public void drawerTwoHasItsOwnKickAndSensorBit() throws Exception
	{
		enable("DrawerNumber", "2");
		// Drawer 1 is opened on the board first, so that the open state seen after the kick must
		// come from drawer 2's own bit.
		board.setDrawer(1, true);
		drawer.openDrawer();
		assertTrue(board.await("1b0901", 1, 0));
		assertTrue(board.drawerOpen(2));
		assertTrue(drawer.getDrawerOpened());

		board.setDrawer(1, false);
		board.setDrawer(2, false);
		assertFalse(opened(false));
	}

	@Test
	public void enableReadsTheStateOfADrawerAlreadyOpen() throws Exception
	{
		board.setDrawer(1, true);
		enable();
		assertTrue(opened(true));
	}

	@Test
	public void openDrawerFailsWhenTheDrawerDoesNotReportOpen() throws Exception
	{
		enable();
		// With the board jammed, the kick is never answered by an open sensor. openDrawer is
		// expected to fail with JPOS_E_FAILURE after about 3 s, and the 2900 ms floor allows for
		// clock granularity.
		board.setJammed(true);
		long start = System.currentTimeMillis();
		try {
			drawer.openDrawer();
			fail("openDrawer returned");
		} catch(JposException e) {
			assertEquals(jpos.JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
		assertTrue(System.currentTimeMillis() - start >= 2900);
		assertTrue(board.await("1b0900", 1, 3000));
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void cdTypeFJFalseReadsALegacySensorTheOtherWayRound() throws Exception
	{
		// With CDTypeFJ false the sensor is read the other way round, so the legacy sensor setting
		// on the board still gives a closed drawer after enable.
		board.setLegacySensor(true);
		enable("CDTypeFJ", "false");
		assertFalse(opened(false));
		drawer.openDrawer();
		assertTrue(drawer.getDrawerOpened());
		board.setDrawer(1, false);
		assertFalse(opened(false));
	}

	@Test
	public void cdTypeFJFalseOnDrawerTwoInvertsTheSecondDrawersBit() throws Exception
	{
		board.setLegacySensor(true);
		enable("CDTypeFJ", "false", "DrawerNumber", "2");
		openAndShut(2);
	}

	@Test
	public void waitForDrawerCloseBeepsOnTheKeyboardAfterBeepTimeoutUntilTheDrawerCloses() throws Exception
	{
		try (final KbdDevice kbd = new KbdDevice(KbdDevice.NORM)) {
			enable("kbdtype", "1");
			assertArrayEquals(KbdDevice.command(KbdDevice.TYPEMATIC_OFF), kbd.nextCommand(5000));
			drawer.openDrawer();
			StringBuilder tones = new StringBuilder();
			Thread closer = DrawerBeeps.shutAfterToneOff(kbd, tones, () -> board.setDrawer(1, false));
			long start = System.currentTimeMillis();
			// The JavaPOS arguments are beepTimeout 500, beepFrequency 1200, beepDuration 100 and
			// beepDelay 100. The closer thread shuts the drawer only after the keyboard gets a
			// tone off, so this call returns once that has happened.
			drawer.waitForDrawerClose(500, 1200, 100, 100);
			// the tone comes after beepTimeout and lasts at least 500 ms
			assertTrue(System.currentTimeMillis() - start >= 1000);
			closer.join(5000);
			// Exactly two codes means the keyboard got one tone command before the tone off that
			// ended the recording.
			assertEquals("26 2f ", tones.toString());
			assertFalse(drawer.getDrawerOpened());
			drawer.close();
		}
	}
}
