/*
 * Runs the fjmotionsensor service on a pseudo-terminal pair against an AioBoard or LcdSensor on
 * the device end, covering the status read on enable for the AIO, LCD1 and LCD2 models, present
 * and absent reports with Timeout, waitForMotion, frozen events and the refusal of claim and
 * release. enable writes PortName and Model, opens a fresh MotionSensor whose listener feeds the
 * queue, and enables it without a claim. Every test makes its board before enable so the board can
 * answer the status request sent while enabling. tearDown closes the sensor if it was opened, then
 * the pair.
 */
package com.elralia.jpos.fjmotionsensor;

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

import jpos.JposConst;
import jpos.JposException;
import jpos.MotionSensor;
import jpos.MotionSensorConst;
import stubs.AioBoard;
import stubs.LcdSensor;
import stubs.PtyPair;

public class MotionSensorTest
{
	/**
	 * MOTION_M_PRESENT or MOTION_M_ABSENT statuses in arrival order.
	 */
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
	private PtyPair pair;
	private MotionSensor sensor;

	@Before
	public void setUp() throws Exception
	{
		pair = new PtyPair("/tmp/motionsensortest-board");
	}

	@After
	public void tearDown() throws Exception
	{
		if(sensor != null)
			sensor.close();
		pair.close();
	}

	private void enable(String model) throws JposException
	{
		TestEntries.set("fjmotionsensor", "PortName", pair.portName, "Model", model);
		sensor = new MotionSensor();
		sensor.addStatusUpdateListener(e -> events.add(e.getStatus()));
		sensor.open("fjmotionsensor");
		// Enabled with no claim; this device refuses claim, as the last test checks.
		sensor.setDeviceEnabled(true);
	}

	private Integer next(long ms) throws InterruptedException
	{
		// Null when nothing arrives within ms milliseconds, which lets tests assert that no event
		// came.
		return events.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Enabling asks for the status; the sensor, already seeing motion, answers D1. */
	private void enableWhileMotionIsSeen(String model) throws Exception
	{
		enable(model);
		assertEquals((Integer)MotionSensorConst.MOTION_M_PRESENT, next(3000));
		assertTrue(sensor.getMotion());
	}

	@Test
	public void aioEnableAsksTheSensorForItsStatus() throws Exception
	{
		// Motion is set before enable so the sensor already sees it when queried.
		new AioBoard(pair).setMotion(true, false);
		// Set before enable, whose own set of PortName and Model keeps these values.
		TestEntries.set("fjmotionsensor", "BaudRate", "38400", "StopBit", "2");
		enableWhileMotionIsSeen("AIO");
		List<String> settings = PtyPair.settings(pair.portName);
		assertTrue(settings.toString(), settings.containsAll(Arrays.asList("38400", "cstopb")));
	}

	@Test
	public void lcd1EnableAndMotion() throws Exception
	{
		new LcdSensor(pair).setMotion(true, false);
		enableWhileMotionIsSeen("LCD1");
	}

	@Test
	public void lcd2EnableAndMotion() throws Exception
	{
		new LcdSensor(pair).setMotion(true, false);
		enableWhileMotionIsSeen("LCD2");
	}

	@Test
	public void motionFiresPresentAndAbsentFollowsTimeoutAfterItStops() throws Exception
	{
		AioBoard board = new AioBoard(pair);
		enable("AIO");
		// Absent is reported only after motion has been gone for this Timeout of 600 ms.
		sensor.setTimeout(600);
		// The board starts without motion, so enabling fires nothing.
		assertNull(next(300));
		assertFalse(sensor.getMotion());
		board.setMotion(true, true);
		assertEquals((Integer)MotionSensorConst.MOTION_M_PRESENT, next(3000));
		assertTrue(sensor.getMotion());
		long stopped = System.currentTimeMillis();
		board.setMotion(false, true);
		assertEquals((Integer)MotionSensorConst.MOTION_M_ABSENT, next(3000));
		// Absent follows the stop only after roughly the Timeout set above.
		assertTrue(System.currentTimeMillis() - stopped >= 500);
		assertFalse(sensor.getMotion());
	}

	@Test
	public void waitForMotionTimesOutWithoutMotionAndReturnsOnMotion() throws Exception
	{
		AioBoard board = new AioBoard(pair);
		enable("AIO");
		long start = System.currentTimeMillis();
		try {
			// No motion comes, so this must throw JPOS_E_TIMEOUT after at least 600 ms.
			sensor.waitForMotion(600);
			fail("waitForMotion returned without motion");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
		}
		assertTrue(System.currentTimeMillis() - start >= 600);
		// Raises motion 500 ms later on another thread while waitForMotion blocks the test thread.
		new Thread(() -> {
			try {
				Thread.sleep(500);
				board.setMotion(true, true);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		start = System.currentTimeMillis();
		sensor.waitForMotion(5000);
		// Returning well before the 5000 ms limit shows it woke on motion rather than on timeout.
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertTrue(sensor.getMotion());
	}

	@Test
	public void freezeEventsHoldsThemBack() throws Exception
	{
		AioBoard board = new AioBoard(pair);
		enable("AIO");
		sensor.setFreezeEvents(true);
		board.setMotion(true, true);
		// Nothing is delivered while frozen, yet getMotion already reflects the change.
		assertNull(next(1000));
		assertTrue(sensor.getMotion());
		sensor.setFreezeEvents(false);
		assertEquals((Integer)MotionSensorConst.MOTION_M_PRESENT, next(3000));
	}

	@Test
	public void claimAndReleaseAreRefusedForThisSharedDevice() throws Exception
	{
		new AioBoard(pair);
		enable("AIO");
		// Step 0 tries claim and step 1 release; each must throw JPOS_E_ILLEGAL.
		for(int step = 0; step < 2; step++)
			try {
				if(step == 0)
					sensor.claim(1000);
				else
					sensor.release();
				fail("accepted");
			} catch(JposException e) {
				assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
			}
	}
}
