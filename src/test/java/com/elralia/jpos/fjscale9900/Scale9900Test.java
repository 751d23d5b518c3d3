/*
 * Tests the fjscale9900 Scale service against a ScannerScale9900 device whose weight and motion
 * flag the tests set directly. The device records every frame it receives, and requests() counts
 * those that match, so tests can check how often the service asked for a weight. Each test starts
 * with the scale open, claimed and enabled. The tests cover synchronous and asynchronous
 * readWeight, timeouts while the scale is in motion, zeroScale, and release and claim while the
 * scanner shares the port.
 */
package com.elralia.jpos.fjscale9900;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.Scanner;
import jpos.events.JposEvent;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import stubs.ScannerScale9900;

public class Scale9900Test
{
	private ScannerScale9900 device;
	private Scale scale;
	/**
	 * readWeight writes its result into the only element.
	 */
	private final int[] weight = new int[1];

	@Before
	public void openScale() throws Exception
	{
		device = new ScannerScale9900("/tmp/g-scan-scale9900");
		// Set before open so the first read gives 1230.
		device.weight = 1230;
		TestEntries.set("fjscale9900", "PortName", device.portName);
		scale = new Scale();
		scale.open("fjscale9900");
		scale.claim(1000);
		scale.setDeviceEnabled(true);
	}

	@After
	public void closeScale() throws Exception
	{
		scale.close();
		device.close();
	}

	/**
	 * Counts only exact matches among every frame received since the device started.
	 */
	private int requests(String frame)
	{
		int n = 0;
		for(String f : device.received)
			n += f.equals(frame) ? 1 : 0;
		return n;
	}

	@Test
	public void openAsksTheScaleForItsUnitAndCapacity() throws Exception
	{
		// Open sends one "13" and takes kilograms and a capacity of 15000 from the answer.
		assertEquals(1, requests("13"));
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
		assertEquals(15000, scale.getMaximumWeight());
	}

	@Test
	public void readWeightTwiceInARowGivesEachWeight() throws Exception
	{
		scale.readWeight(weight, 3000);
		assertEquals(1230, weight[0]);
		device.weight = 2500;
		scale.readWeight(weight, 3000);
		assertEquals(2500, weight[0]);
		// each read waits for the answer to its own request, and asks no more
		Thread.sleep(500);
		// Two reads, two "14" requests, even after a further 500 ms.
		assertEquals(2, requests("14"));
	}

	@Test
	public void readWeightTimesOutWhileTheScaleIsInMotion() throws Exception
	{
		// While in motion, a 1000 ms read ends in JPOS_E_TIMEOUT after at least 900 ms and sends
		// more than one "14" on the way.
		device.inMotion = true;
		long start = System.currentTimeMillis();
		try {
			scale.readWeight(weight, 1000);
			fail("a weight was read: " + weight[0]);
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		}
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertTrue(requests("14") > 1);
	}

	@Test
	public void asyncReadWeightFiresTheWeightOrATimeoutError() throws Exception
	{
		LinkedBlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
		scale.addDataListener(events::add);
		scale.addErrorListener(events::add);
		// In async mode readWeight returns at once: the weight arrives as the DataEvent status,
		// and a timeout arrives as an ErrorEvent instead of an exception.
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		scale.readWeight(weight, 3000);
		JposEvent event = events.poll(5, TimeUnit.SECONDS);
		assertEquals(1230, ((DataEvent)event).getStatus());

		device.inMotion = true;
		scale.readWeight(weight, 1000);
		event = events.poll(5, TimeUnit.SECONDS);
		assertEquals(JposConst.JPOS_E_TIMEOUT, ((ErrorEvent)event).getErrorCode());
	}

	@Test
	public void afterReleaseAndClaimReadWeightAndZeroScaleStillWork() throws Exception
	{
		// the scanner keeps the shared port open
		TestEntries.set("fjscanner9900", "PortName", device.portName);
		Scanner scanner = new Scanner();
		scanner.open("fjscanner9900");
		try {
			scanner.claim(1000);
			// The scale is released and claimed again while the scanner holds the shared port;
			// reads and zeroing must still work afterwards.
			scale.release();
			scale.claim(1000);
			scale.setDeviceEnabled(true);
			scale.readWeight(weight, 3000);
			assertEquals(1230, weight[0]);
			// data events are off, as they are by default
			scale.zeroScale();
			assertEquals(0, device.weight);
		} finally {
			scanner.close();
		}
	}

	@Test
	public void zeroScaleAfterAReadZeroesTheScale() throws Exception
	{
		// A read with data events on comes first, then zeroScale must set the device weight to 0.
		scale.setDataEventEnabled(true);
		scale.readWeight(weight, 3000);
		scale.zeroScale();
		assertEquals(0, device.weight);
	}
}
