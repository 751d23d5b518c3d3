/*
 * Runs a POSKeyboard on the fjkbd entry against a KbdDevice, checking data events, POSKeyData
 * values, freezing, clearInput, AutoDisable and the error path for an unmapped key. open() sets
 * poskey2 to 3102 before opening, then claims and enables. Both listeners feed one queue, so tests
 * can check the order and type of events. close() closes the keyboard and then the device, even if
 * the first close throws.
 */
package com.elralia.jpos.fjkbd;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.JposConst;
import jpos.POSKeyboard;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.JposEvent;
import stubs.KbdDevice;

/** fjkbd through jpos.POSKeyboard against the keyboard controller stand-in on /dev/fjkbd. */
public class FjkbdTest
{
	private KbdDevice kbd;
	private POSKeyboard keyboard;
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

	@Before
	public void open() throws Exception
	{
		kbd = new KbdDevice(KbdDevice.NORM);
		// Tests expect key 0xB0 to report 3102 through this setting.
		TestEntries.set("fjkbd", "poskey2", "3102");
		keyboard = new POSKeyboard();
		keyboard.addDataListener(new DataListener() {
			public void dataOccurred(DataEvent e) { events.add(e); }
		});
		keyboard.addErrorListener(new ErrorListener() {
			public void errorOccurred(ErrorEvent e) { events.add(e); }
		});
		keyboard.open("fjkbd");
		keyboard.claim(1000);
		keyboard.setDeviceEnabled(true);
	}

	@After
	public void close() throws Exception
	{
		try {
			keyboard.close();
		} finally {
			kbd.close();
		}
	}

	private JposEvent next() throws InterruptedException
	{
		return events.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Polls DataCount every 20 ms, up to 250 times (about 5 s), then asserts it, so a key still on
	 * its way does not fail the test.
	 */
	private void awaitDataCount(int n) throws Exception
	{
		for(int i = 0; i < 250 && keyboard.getDataCount() != n; i++)
			Thread.sleep(20);
		assertEquals(n, keyboard.getDataCount());
	}

	@Test
	public void aKeyFiresADataEventWithItsPOSKey() throws Exception
	{
		assertArrayEquals(KbdDevice.command(KbdDevice.TYPEMATIC_OFF), kbd.nextCommand(5000));
		keyboard.setDataEventEnabled(true);
		kbd.pressKey(0x9E);
		assertTrue(next() instanceof DataEvent);
		assertEquals(2001, keyboard.getPOSKeyData());
		// DataEventEnabled falls back to false after each delivered event, so it is set again
		// before the next key.
		assertFalse(keyboard.getDataEventEnabled());

		keyboard.setDataEventEnabled(true);
		kbd.pressKey(0xB0);
		assertTrue(next() instanceof DataEvent);
		assertEquals(3102, keyboard.getPOSKeyData());
	}

	@Test
	public void anUnmappedKeyFiresAnErrorEventAndClearsTheQueue() throws Exception
	{
		// Freezing keeps both keys queued, so DataCount reaches 2 before any event. Thawing then
		// delivers the unmapped 0x10 first as an error, which empties the queue, so the mapped
		// 0x9E never fires.
		keyboard.setFreezeEvents(true);
		keyboard.setDataEventEnabled(true);
		kbd.pressKey(0x10);
		kbd.pressKey(0x9E);
		awaitDataCount(2);
		keyboard.setFreezeEvents(false);
		JposEvent e = next();
		assertTrue(e instanceof ErrorEvent);
		assertEquals(JposConst.JPOS_E_FAILURE, ((ErrorEvent)e).getErrorCode());
		assertEquals(JposConst.JPOS_EL_INPUT, ((ErrorEvent)e).getErrorLocus());
		awaitDataCount(0);
		assertEquals(JposConst.JPOS_S_IDLE, keyboard.getState());
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void keysWaitInTheQueueWhileFrozenAndClearInputEmptiesIt() throws Exception
	{
		keyboard.setFreezeEvents(true);
		keyboard.setDataEventEnabled(true);
		kbd.pressKey(0x9E);
		kbd.pressKey(0xAE);
		kbd.pressKey(0xA0);
		awaitDataCount(3);
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));

		keyboard.setFreezeEvents(false);
		assertTrue(next() instanceof DataEvent);
		assertEquals(2001, keyboard.getPOSKeyData());
		// One of the three queued keys was delivered, so two remain until clearInput; re-enabling
		// data events afterwards fires nothing.
		assertEquals(2, keyboard.getDataCount());
		keyboard.clearInput();
		assertEquals(0, keyboard.getDataCount());
		keyboard.setDataEventEnabled(true);
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void autoDisableDisablesTheDeviceAfterOneKey() throws Exception
	{
		keyboard.setAutoDisable(true);
		keyboard.setDataEventEnabled(true);
		kbd.pressKey(0x9E);
		assertTrue(next() instanceof DataEvent);
		assertFalse(keyboard.getDeviceEnabled());
		kbd.pressKey(0xAE);
		// With the device disabled, the key must not be queued; the 300 ms sleep gives it time to
		// arrive if it were.
		Thread.sleep(300);
		assertEquals(0, keyboard.getDataCount());
	}
}
