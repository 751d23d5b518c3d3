package com.elralia.jpos.fjtoneindicator;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.ToneIndicator;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import stubs.KbdDevice;

/** fjtoneindicator through jpos.ToneIndicator against the keyboard controller stand-in on /dev/fjkbd. */
public class FjtoneindicatorTest
{
	private KbdDevice kbd;
	private ToneIndicator tone;
	/**
	 * Filled by the listener on the service's event thread; synchronous output must leave it
	 * empty, and asynchronous output is awaited here with a timeout.
	 */
	private final BlockingQueue<OutputCompleteEvent> events = new LinkedBlockingQueue<OutputCompleteEvent>();

	@Before
	public void open() throws Exception
	{
		// Created first, so the pseudo-terminal is already linked at /dev/fjkbd when the service
		// opens it; its lock starts at NORM.
		kbd = new KbdDevice(KbdDevice.NORM);
		tone = new ToneIndicator();
		tone.addOutputCompleteListener(new OutputCompleteListener() {
			public void outputCompleteOccurred(OutputCompleteEvent e) { events.add(e); }
		});
		tone.open("fjtoneindicator");
		tone.claim(1000);
		tone.setDeviceEnabled(true);
		// Enabling makes the service send typematic off; taking that command here keeps it out of
		// every test's expected sequence.
		assertArrayEquals(KbdDevice.command(KbdDevice.TYPEMATIC_OFF), kbd.nextCommand(5000));
	}

	@After
	public void close() throws Exception
	{
		try {
			tone.close();
		} finally {
			kbd.close();
		}
	}

	/** Asserts that the next commands end in the given codes. */
	private void expect(int... codes) throws Exception
	{
		// Each code waits up to 5 s for its own command, so slow tones still match in order.
		for(int code : codes)
			assertArrayEquals(KbdDevice.command(code), kbd.nextCommand(5000));
	}

	@Test
	public void soundPlaysBothTonesForEachCycle() throws Exception
	{
		tone.setTone1Pitch(600);
		tone.setTone2Pitch(1200);
		tone.setTone2Duration(250);
		long start = System.currentTimeMillis();
		tone.sound(2, 300);
		// The bound is four tones of 250 ms (two per cycle) plus one 300 ms wait between the two
		// cycles: 4 * 250 + 300 = 1300 ms.
		assertTrue(System.currentTimeMillis() - start >= 4 * 250 + 300);
		expect(KbdDevice.TONE_600, KbdDevice.TONE_OFF, KbdDevice.TONE_1200, KbdDevice.TONE_OFF,
				KbdDevice.TONE_600, KbdDevice.TONE_OFF, KbdDevice.TONE_1200, KbdDevice.TONE_OFF);
		// 300 ms of silence shows nothing follows the second cycle.
		assertNull(kbd.nextCommand(300));
		assertTrue(events.isEmpty());
	}

	@Test
	public void asyncSoundReturnsAtOnceAndEndsWithOutputComplete() throws Exception
	{
		tone.setAsyncMode(true);
		tone.setTone1Pitch(2400);
		long start = System.currentTimeMillis();
		tone.sound(1, 0);
		// Asynchronous sound must return before even one 250 ms tone could end.
		assertTrue(System.currentTimeMillis() - start < 250);
		assertNotNull(events.poll(5, TimeUnit.SECONDS));
		expect(KbdDevice.TONE_2400, KbdDevice.TONE_OFF);
		assertNull(kbd.nextCommand(300));
	}

	@Test
	public void soundImmediateStopsAsyncOutputAndSoundsOnce() throws Exception
	{
		tone.setAsyncMode(true);
		// -1 cycles sounds until stopped; the first tone is expected at 1200, since tone 1's pitch
		// is not set yet.
		tone.sound(-1, 100);
		expect(KbdDevice.TONE_1200);
		tone.setTone1Pitch(600);
		tone.soundImmediate();
		// The running tone is turned off first, then tone 1 sounds once at the new pitch of 600;
		// 600 ms of silence shows the endless cycle did not resume.
		expect(KbdDevice.TONE_OFF, KbdDevice.TONE_600, KbdDevice.TONE_OFF);
		assertNull(kbd.nextCommand(600));
	}

	@Test
	public void clearOutputStopsAsyncOutput() throws Exception
	{
		tone.setAsyncMode(true);
		tone.sound(-1, 100);
		expect(KbdDevice.TONE_1200);
		tone.clearOutput();
		expect(KbdDevice.TONE_OFF);
		assertNull(kbd.nextCommand(600));
	}
}
