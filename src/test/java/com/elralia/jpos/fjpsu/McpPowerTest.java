/*
 * Tests the fjpsu POSPower service against an McpBoard on a port, through its power status.
 * enable() writes the port and PowerFailDelayTime entries, then opens, claims and enables the
 * device. The board records each command as a hex string for await() and commands(), and
 * setPowerStatus changes what it reports. Status codes from StatusUpdateEvents go into a queue
 * that event() polls with a timeout. The tests cover the start-up sequence, power fail and return,
 * alarms, shutdown with its delays, and power notification.
 */
package com.elralia.jpos.fjpsu;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.JposConst;
import jpos.POSPower;
import jpos.POSPowerConst;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import stubs.McpBoard;

/** fjpsu through fjmcphandler against the MCP board stand-in's power status. */
public class McpPowerTest
{
	private McpBoard board;
	private final POSPower power = new POSPower();
	/**
	 * Only each event's status code is kept.
	 */
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

	@Before
	public void setUp() throws Exception
	{
		board = new McpBoard("/tmp/e-mcp-psu");
		power.addStatusUpdateListener(new StatusUpdateListener() {
			public void statusUpdateOccurred(StatusUpdateEvent e)
			{
				events.add(e.getStatus());
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		// The close is skipped when the test has already closed the device, as the shutdown test
		// does.
		if(power.getState() != JposConst.JPOS_S_CLOSED)
			power.close();
		board.close();
	}

	private void enable(String powerFailDelayTime) throws Exception
	{
		// PowerFailDelayTime comes from the entry, as getPowerFailDelayTime returns 1000 after
		// enable("1000").
		TestEntries.set("fjpsu", "PortName", board.portName, "PowerFailDelayTime", powerFailDelayTime);
		power.open("fjpsu");
		power.claim(1000);
		power.setDeviceEnabled(true);
	}

	private Integer event(int seconds) throws InterruptedException
	{
		// Returns null when nothing arrives in time, so assertNull can prove that no event came.
		return events.poll(seconds, TimeUnit.SECONDS);
	}

	@Test
	public void enableRunsTheStartUpSequenceAndAPowerFailAndItsReturnAreReported() throws Exception
	{
		enable("0");
		// "1b0801" appears twice in the sequence; waiting for the second one means the whole
		// start-up list has been sent before it is compared in order.
		assertTrue(board.await("1b0801", 2, 5000));
		assertEquals(Arrays.asList("1b0a01", "1b0801", "1b0802", "1b0a01", "1b0e03", "1b0b01", "1b0211", "1b0b01",
				"1b0201", "1b0b01", "1b047e", "1b0801"), board.commands());
		assertEquals(JposConst.JPOS_PS_ONLINE, power.getPowerState());

		// Status 0x08 is reported as power off and 0x00 as online again, each with an event and a
		// matching PowerState.
		board.setPowerStatus(0x08);
		assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_OFF), event(3));
		assertEquals(JposConst.JPOS_PS_OFF, power.getPowerState());
		board.setPowerStatus(0x00);
		assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_ONLINE), event(3));
		assertEquals(JposConst.JPOS_PS_ONLINE, power.getPowerState());
	}

	@Test
	public void alarmsFireTheirEventsAndUPSChargeStateAsksTheBoard() throws Exception
	{
		enable("0");
		assertEquals(POSPowerConst.PWR_UPS_FULL, power.getUPSChargeState());

		// fan, lithium battery, lead battery, charger, extension fan
		board.setPowerStatus(0xF2);
		// The five alarm events must arrive in this order.
		for(int status : new int[] { 15, 120, 13, 4, 15 })
			assertEquals(Integer.valueOf(status), event(3));
		// the extension fan alarm switches off in EnforcedShutdownDelayTime, 300 s
		assertTrue(board.await("1b011e", 1, 3000));
		// After the alarm status the charge state reads low instead of full.
		assertEquals(POSPowerConst.PWR_UPS_LOW, power.getUPSChargeState());
	}

	@Test
	public void shutdownPOSSendsThePowerOffWithItsDelay() throws Exception
	{
		enable("0");
		power.setEnforcedShutdownDelayTime(20000);
		power.shutdownPOS();
		// shutdownPOS must send "1b0102" within 3 s.
		assertTrue(board.await("1b0102", 1, 3000));
		power.close();
		// After close, the queue must hold PWR_SUE_SHUTDOWN and the board must get "1b0203".
		assertEquals(Integer.valueOf(POSPowerConst.PWR_SUE_SHUTDOWN), event(3));
		assertTrue(board.await("1b0203", 1, 3000));
	}

	@Test
	public void enforcedShutdownDelayTimeEndsAPowerFailWithThePowerOff() throws Exception
	{
		enable("0");
		// A 1000 ms delay: the shutdown event must follow the power-off event by at least 800 ms,
		// which leaves room for timer slack.
		power.setEnforcedShutdownDelayTime(1000);
		board.setPowerStatus(0x08);
		assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_OFF), event(3));
		long start = System.currentTimeMillis();
		assertEquals(Integer.valueOf(POSPowerConst.PWR_SUE_SHUTDOWN), event(3));
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertTrue(board.await("1b0203", 1, 3000));
	}

	@Test
	public void powerFailDelayTimeHoldsThePowerOffEventBackAndPowerNotifyDisabledSilencesIt() throws Exception
	{
		enable("1000");
		assertEquals(1000, power.getPowerFailDelayTime());
		board.setPowerStatus(0x08);
		long start = System.currentTimeMillis();
		assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_OFF), event(3));
		// With PowerFailDelayTime 1000, the power-off event comes at least 900 ms after the status
		// change.
		assertTrue(System.currentTimeMillis() - start >= 900);
		board.setPowerStatus(0x00);
		assertEquals(Integer.valueOf(JposConst.JPOS_SUE_POWER_ONLINE), event(3));

		// PowerNotify is changed between a disable and an enable, since the JavaPOS rule allows
		// setting it only while the device is disabled.
		power.setDeviceEnabled(false);
		power.setPowerNotify(JposConst.JPOS_PN_DISABLED);
		power.setDeviceEnabled(true);
		board.setPowerStatus(0x08);
		// With notification disabled, no event comes within 2 s and the power state stays unknown.
		assertNull(event(2));
		assertEquals(JposConst.JPOS_PS_UNKNOWN, power.getPowerState());
	}
}
