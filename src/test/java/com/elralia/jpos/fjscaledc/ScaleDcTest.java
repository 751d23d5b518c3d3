/*
 * Tests the fjscaledc Scale service against a DcScale that answers with a weight and a unit flag,
 * or stays silent when its on flag is false. Each test starts with the scale open, claimed and
 * enabled. The tests cover the weight and unit of a reply, timeouts, async data events, zeroing,
 * and the busy error for a read started during another read.
 */
package com.elralia.jpos.fjscaledc;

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
import jpos.events.DataEvent;
import stubs.DcScale;

public class ScaleDcTest
{
	private DcScale device;
	private Scale scale;
	private final int[] weight = new int[1];

	@Before
	public void enableScale() throws Exception
	{
		device = new DcScale("/tmp/g-scan-scaledc");
		device.weight = 1234;
		device.kilograms = true;
		TestEntries.set("fjscaledc", "PortName", device.portName);
		scale = new Scale();
		scale.open("fjscaledc");
		scale.claim(1000);
		scale.setDeviceEnabled(true);
	}

	@After
	public void closeScale() throws Exception
	{
		scale.close();
		device.close();
	}

	@Test
	public void readWeightGivesTheWeightAndTheUnitOfTheStatusByte() throws Exception
	{
		// Before any reply the unit is pounds; after a read it follows the device's kilograms
		// setting.
		assertEquals(ScaleConst.SCAL_WU_POUND, scale.getWeightUnit());
		scale.readWeight(weight, 3000);
		assertEquals(1234, weight[0]);
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
		assertEquals(15000, scale.getMaximumWeight());
	}

	@Test
	public void readWeightWithNoReplyTimesOut() throws Exception
	{
		// A silent device must make a 1000 ms read throw JPOS_E_TIMEOUT.
		device.on = false;
		try {
			scale.readWeight(weight, 1000);
			fail("readWeight returned");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		}
	}

	@Test
	public void asyncReadWeightFiresADataEventWithTheWeight() throws Exception
	{
		LinkedBlockingQueue<DataEvent> events = new LinkedBlockingQueue<DataEvent>();
		scale.addDataListener(events::add);
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		scale.readWeight(weight, 3000);
		assertEquals(1234, events.poll(5, TimeUnit.SECONDS).getStatus());
	}

	@Test
	public void zeroScaleZeroesTheScale() throws Exception
	{
		scale.zeroScale();
		assertEquals(0, device.weight);
	}

	@Test
	public void readWeightDuringAnotherReadIsBusy() throws Exception
	{
		device.on = false;
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		// The device is silent, so this async read stays open; the loop waits up to 50 × 20 ms = 1
		// s for JPOS_S_BUSY.
		scale.readWeight(weight, 1000);
		for(int i = 0; i < 50 && scale.getState() != JposConst.JPOS_S_BUSY; i++)
			Thread.sleep(20);
		try {
			scale.readWeight(weight, 1000);
			fail("a second read was started");
		} catch(JposException e) {
			// A second read while the first is pending must throw JPOS_E_BUSY.
			assertEquals(JposConst.JPOS_E_BUSY, e.getErrorCode());
		}
		// the first read gives up after the scale's 5 s answer time
		for(int i = 0; i < 100 && scale.getState() != JposConst.JPOS_S_IDLE; i++)
			Thread.sleep(100);
	}
}
