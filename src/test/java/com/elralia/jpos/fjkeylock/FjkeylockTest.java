/*
 * Runs a Keylock on the fjkeylock entry against a KbdDevice, checking the commands sent on enable,
 * status updates when the lock turns, and waitForKeylockChange for a given position, for any
 * change and on timeout. The keylock is opened and enabled without a claim, and status updates go
 * into a queue. turnLater turns the lock from another thread, so the test thread can block in
 * waitForKeylockChange meanwhile.
 */
package com.elralia.jpos.fjkeylock;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.Keylock;
import jpos.KeylockConst;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import stubs.KbdDevice;

/** fjkeylock through jpos.Keylock against the keyboard controller stand-in on /dev/fjkbd. */
public class FjkeylockTest
{
	private KbdDevice kbd;
	private Keylock keylock;
	private final BlockingQueue<StatusUpdateEvent> events = new LinkedBlockingQueue<StatusUpdateEvent>();

	@Before
	public void open() throws Exception
	{
		kbd = new KbdDevice(KbdDevice.NORM);
		keylock = new Keylock();
		keylock.addStatusUpdateListener(new StatusUpdateListener() {
			public void statusUpdateOccurred(StatusUpdateEvent e) { events.add(e); }
		});
		keylock.open("fjkeylock");
		keylock.setDeviceEnabled(true);
	}

	@After
	public void close() throws Exception
	{
		try {
			keylock.close();
		} finally {
			kbd.close();
		}
	}

	/** Turns the lock after delay ms, from another thread. */
	private void turnLater(final int position, final long delay)
	{
		new Thread() {
			public void run() {
				try {
					Thread.sleep(delay);
					kbd.turnLock(position);
				} catch(Exception e) {
					// An exception here ends only the helper thread; the test then fails through
					// its own wait or timeout instead.
					throw new RuntimeException(e);
				}
			}
		}.start();
	}

	@Test
	public void enableAsksForThePositionAndKeyPositionHasTheAnswer() throws Exception
	{
		assertArrayEquals(KbdDevice.command(KbdDevice.TYPEMATIC_OFF), kbd.nextCommand(0));
		assertArrayEquals(KbdDevice.command(KbdDevice.QUERY_LOCK), kbd.nextCommand(0));
		// The device starts at NORM, and the answer to the lock query sets KeyPosition without
		// firing any status update.
		assertEquals(KeylockConst.LOCK_KP_NORM, keylock.getKeyPosition());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void turningTheLockFiresAStatusUpdate() throws Exception
	{
		kbd.turnLock(KbdDevice.SUPR);
		StatusUpdateEvent e = events.poll(5, TimeUnit.SECONDS);
		assertEquals(KeylockConst.LOCK_KP_SUPR, e.getStatus());
		assertEquals(KeylockConst.LOCK_KP_SUPR, keylock.getKeyPosition());
		kbd.turnLock(KbdDevice.AUX);
		assertEquals(4, events.poll(5, TimeUnit.SECONDS).getStatus());
	}

	@Test
	public void waitForKeylockChangeReturnsOnThePositionOrOnAnyChange() throws Exception
	{
		// The AUX turn at 100 ms must not end a wait for LOCK; the LOCK turn at 700 ms does.
		turnLater(KbdDevice.AUX, 100);
		turnLater(KbdDevice.LOCK, 700);
		keylock.waitForKeylockChange(KeylockConst.LOCK_KP_LOCK, 5000);
		assertEquals(KeylockConst.LOCK_KP_LOCK, keylock.getKeyPosition());

		turnLater(KbdDevice.SUPR, 400);
		// LOCK_KP_ANY returns on the next change, here the turn to SUPR after 400 ms.
		keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, 5000);
		assertEquals(KeylockConst.LOCK_KP_SUPR, keylock.getKeyPosition());
	}

	@Test
	public void waitForKeylockChangeRunsOutOfTime() throws Exception
	{
		long start = System.currentTimeMillis();
		try {
			keylock.waitForKeylockChange(KeylockConst.LOCK_KP_LOCK, 900);
			fail("no timeout");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		}
		// The 800 ms floor for a 900 ms timeout allows for timer granularity while showing that
		// the wait really blocked.
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertEquals(KeylockConst.LOCK_KP_NORM, keylock.getKeyPosition());
	}
}
