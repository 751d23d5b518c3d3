/*
 * Drives a CashDrawer opened under the fjCT10cashdrawer entry against a CT10Printer on a
 * pseudo-terminal, checking line settings, the status query sent on enable, drawer kicks, frozen
 * events, the failure when the drawer never reports open, the reversed legacy sensor and keyboard
 * beeps while waiting for close. Each test builds the entry through claim or enable, which write
 * defaults and then the test's own pairs before opening. The listener added in setUp feeds every
 * StatusUpdateEvent status into one queue that the tests read in order. tearDown closes the drawer
 * only if it is not already closed, then the printer.
 */
package com.elralia.jpos.fjcashdrawer;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import stubs.CT10Printer;
import stubs.KbdDevice;
import stubs.PtyPair;

/** fjCT10cashdrawer through fjnativect10handler against the CT10 printer stand-in. */
public class CT10CashDrawerTest
{
	/**
	 * Not final because openDrawerKicksDrawerOneOrTwo replaces it mid-test; tearDown closes
	 * whichever instance is current.
	 */
	private CT10Printer printer;
	private final CashDrawer drawer = new CashDrawer();
	/**
	 * Unbounded, so the listener's add never blocks the thread that delivers events.
	 */
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

	@Before
	public void setUp() throws Exception
	{
		printer = new CT10Printer("/tmp/e-mcp-ct10");
		drawer.addStatusUpdateListener(new StatusUpdateListener() {
			public void statusUpdateOccurred(StatusUpdateEvent e)
			{
				// Tests compare these against 1 (CASH_SUE_DRAWEROPEN) and 0
				// (CASH_SUE_DRAWERCLOSED).
				events.add(e.getStatus());
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		// Skips close for tests that already closed the drawer themselves.
		if(drawer.getState() != JposConst.JPOS_S_CLOSED)
			drawer.close();
		printer.close();
	}

	private void claim(String... namesAndValues) throws Exception
	{
		// Defaults go first and the caller's pairs second, so a pair such as DrawerNumber 2 or
		// CDTypeFJ false overrides its default before open reads the entry.
		TestEntries.set("fjCT10cashdrawer", "PortName", printer.portName, "DrawerNumber", "1", "CDTypeFJ", "true",
				"kbdtype", "3");
		TestEntries.set("fjCT10cashdrawer", namesAndValues);
		drawer.open("fjCT10cashdrawer");
		drawer.claim(1000);
	}

	private void enable(String... namesAndValues) throws Exception
	{
		claim(namesAndValues);
		drawer.setDeviceEnabled(true);
	}

	/**
	 * Polls up to 40 times at 50 ms, about 2 s, stopping once getDrawerOpened equals expected,
	 * then returns the last reading so the caller asserts the value itself.
	 */
	private boolean opened(boolean expected) throws Exception
	{
		for(int i = 0; i < 40 && drawer.getDrawerOpened() != expected; i++)
			Thread.sleep(50);
		return drawer.getDrawerOpened();
	}

	private Integer event() throws InterruptedException
	{
		// Null when nothing comes within 3 s, which assertEquals then reports as a mismatch.
		return events.poll(3, TimeUnit.SECONDS);
	}

	@Test
	public void claimSetsTheLineTo9600SevenOddTwoAndEnableReadsTheDrawerState() throws Exception
	{
		// Drawer 1 is already open before enable, so the status read on enable must report open.
		printer.setDrawer(1, true);
		claim();
		List<String> settings = PtyPair.settings(printer.portName);
		// a pseudo-terminal keeps the speed, stop bits and parity sense; it forces cs8 and -parenb
		assertTrue(settings.toString(), settings.containsAll(Arrays.asList("9600", "parodd", "cstopb")));

		drawer.setDeviceEnabled(true);
		assertTrue(printer.await("1d61ff", 1, 3000));
		assertTrue(opened(true));
		assertEquals(Integer.valueOf(1), event());
	}

	@Test
	public void openDrawerKicksDrawerOneOrTwoAndEventsFollowOpenAndClose() throws Exception
	{
		enable();
		assertEquals(Integer.valueOf(0), event());
		drawer.openDrawer();
		// A zero wait suffices because openDrawer has already sent the kick; drawer 2's kick below
		// differs from this one in a single byte.
		assertTrue(printer.await("1b703032c8", 1, 0));
		assertTrue(drawer.getDrawerOpened());
		assertEquals(Integer.valueOf(1), event());
		// The drawer is shut at the printer, and the service must notice and report closed on its
		// own.
		printer.setDrawer(1, false);
		assertEquals(Integer.valueOf(0), event());
		assertFalse(drawer.getDrawerOpened());
		drawer.close();

		// a fresh line: a pseudo-terminal set to 7O2 once refuses the same settings again
		printer.close();
		// Reuses the same port path; the old printer was closed first.
		printer = new CT10Printer(printer.portName);
		enable("DrawerNumber", "2");
		drawer.openDrawer();
		assertTrue(printer.await("1b703132c8", 1, 0));
		assertTrue(printer.drawerOpen(2));
		assertTrue(drawer.getDrawerOpened());
	}

	@Test
	public void freezeEventsHoldsTheEventsBackUntilItIsOff() throws Exception
	{
		enable();
		// Shutting drawer 1 at the printer is the action the shared check runs while events are
		// frozen.
		heldUntilThawed(drawer, events, () -> printer.setDrawer(1, false));
	}

	/**
	 * After the closed report of enable, a frozen drawer is opened and shut; its open and closed
	 * reports come only once events are thawed.
	 */
	static void heldUntilThawed(CashDrawer drawer, BlockingQueue<Integer> events, DrawerBeeps.Shutter shutter)
			throws Exception
	{
		// The closed report from enable arrives before freezing, so it is not among the held
		// events.
		assertEquals(Integer.valueOf(0), events.poll(3, TimeUnit.SECONDS));
		drawer.setFreezeEvents(true);
		drawer.openDrawer();
		shutter.shut();
		// The property changes even while events are frozen, so this wait ends within about 2 s.
		for(int i = 0; i < 40 && drawer.getDrawerOpened(); i++)
			Thread.sleep(50);
		assertFalse(drawer.getDrawerOpened());
		assertNull(events.poll(1, TimeUnit.SECONDS));
		drawer.setFreezeEvents(false);
		// Thawing releases the held reports in order: open first, then closed.
		assertEquals(Integer.valueOf(1), events.poll(3, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(0), events.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void openDrawerFailsWhenTheDrawerDoesNotReportOpen() throws Exception
	{
		enable();
		// With the printer jammed, the drawer never reports open after the kick.
		printer.setJammed(true);
		long start = System.currentTimeMillis();
		try {
			drawer.openDrawer();
			fail("openDrawer returned");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
		// openDrawer waits close to 3 s for the open report before throwing JPOS_E_FAILURE.
		assertTrue(System.currentTimeMillis() - start >= 2900);
		// The kick was still sent even though the call failed.
		assertTrue(printer.await("1b703032c8", 1, 3000));
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void cdTypeFJFalseReadsALegacySensorTheOtherWayRound() throws Exception
	{
		// The legacy sensor reports with the opposite sense; CDTypeFJ false makes the service read
		// it that way, so a shut drawer still reads closed.
		printer.setLegacySensor(true);
		enable("CDTypeFJ", "false");
		assertEquals(Integer.valueOf(0), event());
		assertFalse(drawer.getDrawerOpened());
		drawer.openDrawer();
		assertTrue(drawer.getDrawerOpened());
		printer.setDrawer(1, false);
		assertFalse(opened(false));
	}

	@Test
	public void waitForDrawerCloseBeepsOnTheKeyboardAfterBeepTimeoutUntilTheDrawerCloses() throws Exception
	{
		try (final KbdDevice kbd = new KbdDevice(KbdDevice.NORM)) {
			enable("kbdtype", "1");
			// Enabling with kbdtype 1 first sends typematic off to the keyboard.
			assertArrayEquals(KbdDevice.command(KbdDevice.TYPEMATIC_OFF), kbd.nextCommand(5000));
			drawer.openDrawer();
			StringBuilder tones = new StringBuilder();
			Thread closer = DrawerBeeps.shutAfterToneOff(kbd, tones, () -> printer.setDrawer(1, false));
			long start = System.currentTimeMillis();
			// Arguments in JavaPOS order: beepTimeout 500, beepFrequency 1200, beepDuration 100,
			// beepDelay 100; the call blocks until the drawer is shut.
			drawer.waitForDrawerClose(500, 1200, 100, 100);
			// the tone comes after beepTimeout and lasts at least 500 ms
			assertTrue(System.currentTimeMillis() - start >= 1000);
			closer.join(5000);
			// Exactly these two commands, in this order, so the drawer was shut after the first
			// tone and no second tone began.
			assertEquals("26 2f ", tones.toString());
			assertFalse(drawer.getDrawerOpened());
			drawer.close();
		}
	}
}
