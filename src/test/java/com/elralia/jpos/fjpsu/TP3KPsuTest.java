/*
 * Checks the fjTP3Kpsu POSPower service against a PsuBoard on a pseudo-terminal pair: power
 * failure and its return, the supervisor battery bit giving UPS critical and full, and PowerNotify
 * disabled. claim writes PortName and the test's properties, then opens and claims a fresh
 * POSPower. Its listener records each status together with the PowerState read inside the
 * listener, so expect can confirm the state was updated before the event fired. enable turns the
 * device on, waits until the board has seen a request and expects the online report.
 */
package com.elralia.jpos.fjpsu;

import static com.elralia.jpos.Waits.waitFor;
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
import jpos.POSPower;
import jpos.POSPowerConst;
import stubs.PsuBoard;
import stubs.PtyPair;

public class TP3KPsuTest
{
	/** each StatusUpdateEvent's status and the PowerState read when it came */
	private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
	private PtyPair pair;
	private PsuBoard board;
	private POSPower psu;

	@Before
	public void setUp() throws Exception
	{
		pair = new PtyPair("/tmp/tp3kpsutest-board");
		// The board is attached before the service opens, so it can answer the status request on
		// enable.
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
		psu.addStatusUpdateListener(e -> {
			try {
				// Reading PowerState inside the listener shows whether the service updated it
				// before firing.
				events.add(new int[] { e.getStatus(), psu.getPowerState() });
			} catch(JposException x) {
				// A failed read puts the error code in the PowerState slot, so expect fails
				// showing that code and the listener thread loses nothing.
				events.add(new int[] { e.getStatus(), x.getErrorCode() });
			}
		});
		psu.open("fjTP3Kpsu");
		psu.claim(1000);
	}

	/** Enabling asks the board for its status and reports the power online. */
	private void enable() throws Exception
	{
		psu.setDeviceEnabled(true);
		waitFor(() -> board.requests > 0);
		expect(JposConst.JPOS_SUE_POWER_ONLINE, JposConst.JPOS_PS_ONLINE);
	}

	/** The next event has this status, and PowerState read in the listener already said so. */
	private void expect(int status, int powerState) throws InterruptedException
	{
		int[] event = events.poll(3, TimeUnit.SECONDS);
		assertNotNull("no StatusUpdateEvent", event);
		assertArrayEquals(new int[] { status, powerState }, event);
	}

	@Test
	public void powerFailAndItsReturnAreReported() throws Exception
	{
		claim();
		enable();
		board.setPowerFailed(true);
		expect(JposConst.JPOS_SUE_POWER_OFF, JposConst.JPOS_PS_OFF);
		board.setPowerFailed(false);
		expect(JposConst.JPOS_SUE_POWER_ONLINE, JposConst.JPOS_PS_ONLINE);
	}

	@Test
	public void supervisorBatteryBitReportsCriticalAndFull() throws Exception
	{
		claim("BaudRate", "38400", "StopBit", "1");
		List<String> settings = PtyPair.settings(pair.portName);
		// One stop bit shows as -cstopb in stty's listing.
		assertTrue(settings.toString(), settings.containsAll(Arrays.asList("38400", "-cstopb")));
		enable();
		board.setBatteryLow(true);
		// A low battery changes only the UPS charge report; power stays online.
		expect(POSPowerConst.PWR_SUE_UPS_CRITICAL, JposConst.JPOS_PS_ONLINE);
		assertEquals(POSPowerConst.PWR_UPS_CRITICAL, psu.getUPSChargeState());
		board.setBatteryLow(false);
		expect(POSPowerConst.PWR_SUE_UPS_FULL, JposConst.JPOS_PS_ONLINE);
		assertEquals(POSPowerConst.PWR_UPS_FULL, psu.getUPSChargeState());
	}

	@Test
	public void powerNotifyDisabledLeavesThePowerStateUnknownAndFiresNothing() throws Exception
	{
		claim("PowerFailDelayTime", "5000");
		// PowerFailDelayTime from the entry can be read right after claim.
		assertEquals(5000, psu.getPowerFailDelayTime());
		// Set before enabling, because changing it once enabled is refused below.
		psu.setPowerNotify(JposConst.JPOS_PN_DISABLED);
		psu.setDeviceEnabled(true);
		board.setPowerFailed(true);
		// With notification off, the power failure fires nothing and PowerState stays unknown.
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
