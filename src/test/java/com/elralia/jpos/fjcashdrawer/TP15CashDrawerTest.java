/*
 * Tests the fjTP15cashdrawer service against GPIO and AIO board objects on a pseudo-terminal pair,
 * covering line settings, three models, drawer 2, the inverted switch read with CDTypeFJ false, a
 * jammed open and keyboard beeping in waitForDrawerClose. enable writes default entries, layers
 * the test's properties over them, then opens, claims and enables a fresh CashDrawer. It checks
 * that the first event is the closed report and returns the board so the test can drive its
 * switches. openAndShut is the common open-and-close round trip. tearDown closes the drawer and
 * keyboard only if they were made, then the pair.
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
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import stubs.AioBoard;
import stubs.GpioBoard;
import stubs.KbdDevice;
import stubs.PtyPair;

public class TP15CashDrawerTest
{
	/**
	 * Filled by the listener attached in enable; read through next, or polled directly where no
	 * event is expected.
	 */
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
	private PtyPair pair;
	/**
	 * Null until enable, so tearDown can skip it in tests that fail earlier.
	 */
	private CashDrawer drawer;
	/**
	 * Set only by the keyboard test; held in a field so tearDown closes it even after a failed
	 * assertion.
	 */
	private KbdDevice kbd;

	@Before
	public void setUp() throws Exception
	{
		pair = new PtyPair("/tmp/tp15test-board");
	}

	@After
	public void tearDown() throws Exception
	{
		if(drawer != null)
			drawer.close();
		if(kbd != null)
			kbd.close();
		pair.close();
	}

	/** Opens, claims and enables fjTP15cashdrawer on the board; enabling asks for the status. */
	private <B extends GpioBoard> B enable(B board, String... props) throws Exception
	{
		// Later set calls with the same names override these, as the tests do for Model,
		// DrawerNumber, BaudRate and CDTypeFJ.
		TestEntries.set("fjTP15cashdrawer", "PortName", pair.portName, "Model", "TP15",
				"DrawerNumber", "1", "CDTypeFJ", "true", "MinLatchTime", "1", "kbdtype", "3");
		TestEntries.set("fjTP15cashdrawer", props);
		drawer = new CashDrawer();
		// Added before open so the report fired on enabling is not missed.
		drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		drawer.open("fjTP15cashdrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		// The board is only passed through and must already be on the pair to answer enable's
		// status request with its switch shut.
		assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, next());
		assertFalse(drawer.getDrawerOpened());
		return board;
	}

	private int next() throws InterruptedException
	{
		// Fails with a message when nothing arrives within 3 s, rather than a NullPointerException
		// from unboxing on return.
		Integer status = events.poll(3, TimeUnit.SECONDS);
		assertNotNull("no StatusUpdateEvent", status);
		return status;
	}

	/** openDrawer fires the drawer, waits for the board to report it open; then it is shut by hand. */
	private void openAndShut(GpioBoard board, int drawerNumber) throws Exception
	{
		drawer.openDrawer();
		assertTrue(board.isOpen(drawerNumber));
		assertTrue(drawer.getDrawerOpened());
		assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, next());
		// Shuts the switch at the board; the service must notice this and report closed
		// unprompted.
		board.setOpen(drawerNumber, false);
		assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, next());
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void gpioBoardDrawerOpensAndReportsOpenAndShut() throws Exception
	{
		// The 38400 and 2 stop bit overrides must show in stty's listing of the service end.
		openAndShut(enable(new GpioBoard(pair, 3), "BaudRate", "38400", "StopBit", "2"), 1);
		List<String> settings = PtyPair.settings(pair.portName);
		assertTrue(settings.toString(), settings.containsAll(Arrays.asList("38400", "cstopb")));
	}

	@Test
	public void model7000LDrawerOnTheAioBoard() throws Exception
	{
		// Model 7000L is paired with an AioBoard instead of a GpioBoard.
		openAndShut(enable(new AioBoard(pair), "Model", "7000L"), 1);
	}

	@Test
	public void model36xxSendsFourByteCommands() throws Exception
	{
		// The board takes 4 here where the other tests give 3, matching the model's four-byte
		// commands.
		openAndShut(enable(new GpioBoard(pair, 4), "Model", "36xx"), 1);
	}

	@Test
	public void drawerNumber2OpensTheSecondDrawerAndWatchesOnlyIt() throws Exception
	{
		GpioBoard board = enable(new GpioBoard(pair, 3), "DrawerNumber", "2");
		// Drawer 1 is open throughout, so every event that follows must come from drawer 2 alone.
		board.setOpen(1, true);
		drawer.openDrawer();
		assertTrue(board.isOpen(2));
		assertTrue(drawer.getDrawerOpened());
		assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, next());
		board.setOpen(2, false);
		assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, next());
		assertTrue(board.isOpen(1));
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void cdTypeFJFalseReadsTheInvertedSwitch() throws Exception
	{
		GpioBoard board = new GpioBoard(pair, 3);
		// An inverted board reports its switch with the opposite sense; CDTypeFJ false reads it
		// back, so the same round trip passes.
		board.inverted = true;
		openAndShut(enable(board, "CDTypeFJ", "false"), 1);
	}

	@Test
	public void cdTypeFJFalseOnDrawer2InvertsTheSecondDrawersBit() throws Exception
	{
		GpioBoard board = new GpioBoard(pair, 3);
		board.inverted = true;
		openAndShut(enable(board, "CDTypeFJ", "false", "DrawerNumber", "2"), 2);
	}

	@Test
	public void openDrawerFailsWhenTheDrawerDoesNotReportOpen() throws Exception
	{
		GpioBoard board = enable(new GpioBoard(pair, 3));
		// With jammed set, the kick leaves the drawer reading shut.
		board.jammed = 1;
		try {
			drawer.openDrawer();
			fail("openDrawer returned");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
		assertFalse(drawer.getDrawerOpened());
		// A failed open fires no status event.
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	/** Beeps through the keyboard (kbdtype 1, /dev/fjkbd): run under flock /tmp/fjkbd.lock. */
	@Test(timeout = 60000)
	public void waitForDrawerCloseBeepsOnTheKeyboardUntilTheDrawerIsShut() throws Exception
	{
		kbd = new KbdDevice(KbdDevice.NORM);
		GpioBoard board = enable(new GpioBoard(pair, 3), "kbdtype", "1");
		assertArrayEquals(KbdDevice.command(KbdDevice.TYPEMATIC_OFF), kbd.nextCommand(5000));
		// Called while the drawer is still shut, before any open.
		drawer.waitForDrawerClose(100, 2400, 500, 250);
		drawer.openDrawer();
		long start = System.currentTimeMillis();
		// Shuts drawer 1 after 1500 ms on another thread, because waitForDrawerClose blocks the
		// test thread until then.
		new Thread(() -> {
			try {
				Thread.sleep(1500);
				board.setOpen(1, false);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// beepTimeout 200, frequency 2400, duration 500, delay 250: tones begin 200 ms after the
		// call and repeat until the board reports shut.
		drawer.waitForDrawerClose(200, 2400, 500, 250);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertFalse(drawer.getDrawerOpened());
		int tones = 0;
		// Reads until no command comes for 1 s; each tone must be a 2400 tone followed by tone
		// off, and the 1500 ms open must have sounded at least one.
		for(byte[] c; (c = kbd.nextCommand(1000)) != null; tones++) {
			assertArrayEquals(KbdDevice.command(KbdDevice.TONE_2400), c);
			assertArrayEquals(KbdDevice.command(KbdDevice.TONE_OFF), kbd.nextCommand(1000));
		}
		assertTrue(tones >= 1);
	}
}
