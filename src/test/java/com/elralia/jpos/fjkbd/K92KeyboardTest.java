/*
 * Runs the fj92kbd entry through POSKeyboard against a K92Controller, checking the frames sent on
 * claim, firmware version parsing, key events with their values, and failure on a missing port.
 * open() writes PortName with short ResetDelay and CommandDelay, then any extra properties, then
 * opens and claims without enabling. The data listener records each event as a "key" string, with
 * POSKeyData read inside the listener so each string carries that event's value. Error events are
 * stored as objects.
 */
package com.elralia.jpos.fjkbd;

import static org.junit.Assert.*;
import static stubs.K92Controller.body;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.elralia.jpos.TestEntries;
import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSKeyboard;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import stubs.K92Controller;

/** fj92kbd through jpos.POSKeyboard on the K92 controller stand-in (fj92kbdhandler). */
public class K92KeyboardTest
{
	private static final String PORT = "/tmp/c-k92-kbdtest";
	private static final long T = 3000;

	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	private POSKeyboard open(K92Controller k92, String... props) throws Exception
	{
		TestEntries.set("fj92kbd", "PortName", k92.pair.portName, "ResetDelay", "50", "CommandDelay", "20");
		TestEntries.set("fj92kbd", props);
		final POSKeyboard kbd = new POSKeyboard();
		kbd.addDataListener(e -> events.add("key " + keyData(kbd)));
		kbd.addErrorListener(e -> events.add(e));
		kbd.open("fj92kbd");
		kbd.claim(1000);
		return kbd;
	}

	private static int keyData(POSKeyboard kbd)
	{
		// A failing getter yields -1 in the recorded string rather than throwing on the event
		// thread.
		try { return kbd.getPOSKeyData(); } catch(JposException e) { return -1; }
	}

	private Object event(long ms) throws InterruptedException
	{
		return events.poll(ms, TimeUnit.MILLISECONDS);
	}

	private static void waitForCount(POSKeyboard kbd, int n) throws Exception
	{
		for(int i = 0; i < 100 && kbd.getDataCount() != n; i++)
			Thread.sleep(30);
		assertEquals(n, kbd.getDataCount());
	}

	@Test
	public void claimResetsTheControllerReadsItsVersionAndEnablesKeyboardAndKeylock() throws Exception
	{
		try (K92Controller k92 = new K92Controller(PORT, "92:3.14.15")) {
			POSKeyboard kbd = open(k92);
			try {
				// The expected bodies come in the order that claim sends them.
				assertEquals("00 00", body(k92.next(T)));
				assertEquals("00 07", body(k92.next(T)));
				assertEquals("01 01 01", body(k92.next(T)));
				assertEquals("02 01 01", body(k92.next(T)));
				fjnativekbdhandler handler = fj92kbdhandler.getFJNativeKBDWrapper();
				assertEquals("92:3.14.15", handler.getFirmwareVersionString());
				// The version 92:3.14.15 yields major 3, middle 14 and minor 15 from the part
				// after the colon.
				assertEquals(3, handler.getFirmwareMajorVersion());
				assertEquals(14, handler.getFirmwareMiddleVersion());
				assertEquals(15, handler.getFirmwareMinorVersion());
			} finally {
				kbd.release();
				kbd.close();
			}
		}
	}

	@Test
	public void keysFireDataEventsMappedByTheTableOrPoskeyWithDataCountClearInputFreezeAndAutoDisable() throws Exception
	{
		try (K92Controller k92 = new K92Controller(PORT, "92:1.0.0")) {
			POSKeyboard kbd = open(k92, "poskey7", "3007");
			try {
				kbd.setDeviceEnabled(true);
				kbd.setDataEventEnabled(true);
				k92.press(5);
				// Key 5 gives 2005 by default, while poskey7 makes key 7 report 3007; key 92 keeps
				// 2092.
				assertEquals("key 2005", event(T));
				assertFalse(kbd.getDataEventEnabled());

				// queued while DataEventEnabled is false, delivered in order once it is set
				k92.press(7);
				k92.press(92);
				// Both keys wait in the queue because DataEventEnabled went false after the last
				// event; each setDataEventEnabled(true) then releases one event, in press order.
				waitForCount(kbd, 2);
				kbd.setDataEventEnabled(true);
				assertEquals("key 3007", event(T));
				kbd.setDataEventEnabled(true);
				assertEquals("key 2092", event(T));

				kbd.setFreezeEvents(true);
				kbd.setDataEventEnabled(true);
				k92.press(1);
				waitForCount(kbd, 1);
				assertNull(event(500));
				kbd.setFreezeEvents(false);
				assertEquals("key 2001", event(T));

				k92.press(2);
				k92.press(3);
				waitForCount(kbd, 2);
				kbd.clearInput();
				assertEquals(0, kbd.getDataCount());

				kbd.setAutoDisable(true);
				kbd.setDataEventEnabled(true);
				k92.press(4);
				assertEquals("key 2004", event(T));
				// AutoDisable turns the device off after this one event, and the key pressed
				// afterwards must not be queued within 500 ms.
				assertFalse(kbd.getDeviceEnabled());
				k92.press(6);
				Thread.sleep(500);
				assertEquals(0, kbd.getDataCount());
			} finally {
				kbd.release();
				kbd.close();
			}
		}
	}

	@Test
	public void anUnmappedKeyFiresAnErrorEventAndClearsTheInput() throws Exception
	{
		try (K92Controller k92 = new K92Controller(PORT, "92:1.0.0")) {
			POSKeyboard kbd = open(k92);
			try {
				kbd.setDeviceEnabled(true);
				// Key 93 has no mapping. Queued ahead of key 8, it fires an error once data events
				// are enabled, and that error clears both keys, so no data event follows.
				k92.press(93);
				k92.press(8);
				waitForCount(kbd, 2);
				kbd.setDataEventEnabled(true);
				ErrorEvent e = (ErrorEvent)event(T);
				assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
				assertEquals(JposConst.JPOS_EL_INPUT, e.getErrorLocus());
				waitForCount(kbd, 0);
				assertEquals(JposConst.JPOS_S_IDLE, kbd.getState());
				assertNull(event(500));
			} finally {
				kbd.release();
				kbd.close();
			}
		}
	}

	@Test
	public void claimFailsWhenThePortCannotBeOpened() throws Exception
	{
		// The directory in this path does not exist, so opening the port fails inside claim with
		// JPOS_E_FAILURE and the control stays unclaimed.
		TestEntries.set("fj92kbd", "PortName", "/tmp/c-k92-no-such-dir/port", "ResetDelay", "50");
		POSKeyboard kbd = new POSKeyboard();
		kbd.open("fj92kbd");
		try {
			kbd.claim(1000);
			fail("claimed");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
			assertFalse(kbd.getClaimed());
		} finally {
			kbd.close();
		}
	}
}
