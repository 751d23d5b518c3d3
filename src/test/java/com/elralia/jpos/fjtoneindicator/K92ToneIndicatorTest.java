package com.elralia.jpos.fjtoneindicator;

import static org.junit.Assert.*;
import static stubs.K92Controller.body;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.ToneIndicator;
import jpos.events.OutputCompleteEvent;
import stubs.K92Controller;

/** fj92toneindicator through jpos.ToneIndicator on the K92 controller stand-in (fj92kbdhandler). */
public class K92ToneIndicatorTest
{
	private static final long T = 3000;
	/**
	 * The tone-off frame: the same layout as on(p) but with 00 in place of ff and the pitch bytes
	 * fixed at 3c.
	 */
	private static final String OFF = "04 06 00 00 3c 78 00 3c 78";

	private static String on(int p)
	{
		// The pitch byte is the pitch divided by ten: 600 gives 0x3c, 1200 gives 0x78, 2400 gives
		// 0xf0.
		return String.format("04 06 ff 00 %02x 78 00 %02x 78", p, p);
	}

	@Test
	public void soundSyncAndAsyncSoundImmediateAndClearOutputSendToneOnAndOffWithThePitch() throws Exception
	{
		final BlockingQueue<OutputCompleteEvent> done = new LinkedBlockingQueue<OutputCompleteEvent>();
		try (K92Controller k92 = new K92Controller("/tmp/c-k92-tonetest", "92:1.0.0")) {
			TestEntries.set("fj92toneindicator", "PortName", k92.pair.portName, "ResetDelay", "50",
					"CommandDelay", "20");
			ToneIndicator tone = new ToneIndicator();
			tone.addOutputCompleteListener(e -> done.add(e));
			tone.open("fj92toneindicator");
			tone.claim(1000);
			try {
				// Skips earlier frames, such as the version request, until the ID 02 command 01
				// frame the service sends after claim.
				assertEquals("02 01 01", body(k92.await(0x02, 0x01, T)));
				tone.setDeviceEnabled(true);

				tone.setTone1Pitch(600);
				long start = System.currentTimeMillis();
				tone.sound(1, 0);
				// Synchronous sound blocks for at least one 250 ms tone.
				assertTrue(System.currentTimeMillis() - start >= 250);
				assertEquals(on(0x3c), body(k92.next(T)));
				assertEquals(OFF, body(k92.next(T)));

				tone.setAsyncMode(true);
				tone.setTone1Pitch(2400);
				tone.sound(2, 0);
				assertEquals(on(0xf0), body(k92.next(T)));
				assertEquals(OFF, body(k92.next(T)));
				assertEquals(on(0xf0), body(k92.next(T)));
				assertEquals(OFF, body(k92.next(T)));
				// The completion event comes only after both asynchronous cycles have been sent.
				assertNotNull(done.poll(T, TimeUnit.MILLISECONDS));

				tone.setTone1Pitch(1200);
				tone.soundImmediate();
				assertEquals(on(0x78), body(k92.next(T)));
				assertEquals(OFF, body(k92.next(T)));

				tone.setTone1Pitch(600);
				tone.sound(-1, 100);
				assertEquals(on(0x3c), body(k92.next(T)));
				tone.clearOutput();
				byte[] f;
				// Drains frames until 800 ms of silence; none may be a new tone-on at 600, so
				// clearOutput stopped the cycle.
				while ((f = k92.next(800)) != null)
					assertNotEquals(on(0x3c), body(f));
			} finally {
				// Release comes before close; the controller is closed afterwards by the
				// try-with-resources.
				tone.release();
				tone.close();
			}
		}
	}
}
