package com.elralia.jpos.fjpsu;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPower;
import jpos.POSPowerConst;
import stubs.PsuBoard;
import stubs.PtyPair;

public class TP3KPsuTest
{
	private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
	private PtyPair pair;
	private PsuBoard board;
	private POSPower psu;

	@Before
	public void setUp() throws Exception
	{
		pair = new PtyPair("/tmp/tp3kpsutest-board");
		board = new PsuBoard(pair);
	}

	@After
	public void tearDown() throws Exception
	{
		if(psu != null)
			psu.close();
		pair.close();
	}

	private void claim(String... props) throws JposException
	{
		TestEntries.set("fjTP3Kpsu", "PortName", pair.portName);
		TestEntries.set("fjTP3Kpsu", props);
		psu = new POSPower();
		psu.addStatusUpdateListener(e -> events.add(e.getStatus()));
		psu.open("fjTP3Kpsu");
		psu.claim(1000);
	}

	/** Enabling asks the board for its status and reports the power online. */
	private void enable() throws Exception
	{
		psu.setDeviceEnabled(true);
		assertTrue(board.requests > 0);
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, next());
		assertEquals(JposConst.JPOS_PS_ONLINE, psu.getPowerState());
	}

	private int next() throws InterruptedException
	{
		Integer status = events.poll(3, TimeUnit.SECONDS);
		assertNotNull("no StatusUpdateEvent", status);
		return status;
	}

	@Test
	public void powerFailAndItsReturnAreReported() throws Exception
	{
		claim();
		enable();
		board.setPowerFailed(true);
		assertEquals(JposConst.JPOS_SUE_POWER_OFF, next());
		assertEquals(JposConst.JPOS_PS_OFF, psu.getPowerState());
		board.setPowerFailed(false);
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, next());
		assertEquals(JposConst.JPOS_PS_ONLINE, psu.getPowerState());
	}

	@Test
	public void supervisorBatteryBitReportsCriticalAndFull() throws Exception
	{
		claim();
		enable();
		board.setBatteryLow(true);
		assertEquals(POSPowerConst.PWR_SUE_UPS_CRITICAL, next());
		assertEquals(POSPowerConst.PWR_UPS_CRITICAL, psu.getUPSChargeState());
		board.setBatteryLow(false);
		assertEquals(POSPowerConst.PWR_SUE_UPS_FULL, next());
		assertEquals(POSPowerConst.PWR_UPS_FULL, psu.getUPSChargeState());
	}

	@Test
	public void powerNotifyDisabledLeavesThePowerStateUnknownAndFiresNothing() throws Exception
	{
		claim("PowerFailDelayTime", "5000");
		assertEquals(5000, psu.getPowerFailDelayTime());
		psu.setPowerNotify(JposConst.JPOS_PN_DISABLED);
		psu.setDeviceEnabled(true);
		board.setPowerFailed(true);
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertEquals(JposConst.JPOS_PS_UNKNOWN, psu.getPowerState());
		try {
			psu.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			fail("PowerNotify set while enabled");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		}
	}
}
