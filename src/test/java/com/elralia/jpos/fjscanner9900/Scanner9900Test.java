/*
 * Tests the fjscanner9900 Scanner service against a ScannerScale9900 device that sends labels on
 * scan() and records the frames it receives. Setup opens and claims the scanner and waits until
 * the device reports itself enabled, before DeviceEnabled is set at all. scan() writes a label,
 * waits for the DataEvent and returns ScanData as ISO-8859-1 text, one character per byte. The
 * tests cover enable and disable, decoding, AutoDisable, and frozen events with clearInput.
 */
package com.elralia.jpos.fjscanner9900;

import static com.elralia.jpos.Waits.waitFor;
import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import stubs.ScannerScale9900;

public class Scanner9900Test
{
	private ScannerScale9900 device;
	private Scanner scanner;
	/**
	 * Holds the DataEvents of the listener added in setup.
	 */
	private final LinkedBlockingQueue<DataEvent> events = new LinkedBlockingQueue<DataEvent>();

	@Before
	public void claimScanner() throws Exception
	{
		device = new ScannerScale9900("/tmp/g-scan-scanner9900");
		TestEntries.set("fjscanner9900", "PortName", device.portName);
		scanner = new Scanner();
		scanner.open("fjscanner9900");
		scanner.addDataListener(events::add);
		scanner.claim(1000);
		waitFor(() -> device.scannerEnabled);
	}

	@After
	public void closeScanner() throws Exception
	{
		scanner.close();
		device.close();
	}

	private String scan(String code) throws Exception
	{
		device.scan(code);
		assertNotNull("no DataEvent", events.poll(5, TimeUnit.SECONDS));
		return new String(scanner.getScanData(), "ISO-8859-1");
	}

	@Test
	public void aLabelScannedWhileEnabledFiresADataEventAndDisableStopsTheScanner() throws Exception
	{
		scanner.setDeviceEnabled(true);
		// Enabling must send a second "01", after the one sent at claim, before any label is
		// scanned.
		waitFor(() -> device.received.stream().filter("01"::equals).count() == 2);
		scanner.setDataEventEnabled(true);
		// With DecodeData off, ScanData holds the label, perhaps among other bytes, and
		// ScanDataLabel is empty.
		assertTrue(scan("A012345678905").contains("A012345678905"));
		assertEquals(0, scanner.getScanDataLabel().length);

		scanner.setDeviceEnabled(false);
		waitFor(() -> !device.scannerEnabled);
	}

	@Test
	public void decodeDataGivesTheLabelAndTypeOfEachSymbology() throws Exception
	{
		// With decoding on, "A012345678905" gives label "012345678905" of type UPC-A, and
		// "FF12345670" gives "12345670" of type EAN-8.
		scanner.setDecodeData(true);
		scanner.setDeviceEnabled(true);
		scanner.setDataEventEnabled(true);
		scan("A012345678905");
		assertEquals("012345678905", new String(scanner.getScanDataLabel(), "ISO-8859-1"));
		assertEquals(ScannerConst.SCAN_SDT_UPCA, scanner.getScanDataType());
		scan("FF12345670");
		assertEquals("12345670", new String(scanner.getScanDataLabel(), "ISO-8859-1"));
		assertEquals(ScannerConst.SCAN_SDT_EAN8, scanner.getScanDataType());
	}

	@Test
	public void autoDisableDisablesTheScannerForTheDataEvent() throws Exception
	{
		LinkedBlockingQueue<Boolean> enabledInEvent = new LinkedBlockingQueue<Boolean>();
		// This listener records DeviceEnabled as seen inside the event; with AutoDisable it is
		// already false there, and the device then gets "02".
		scanner.addDataListener(e -> {
			try {
				enabledInEvent.add(scanner.getDeviceEnabled());
			} catch(Exception x) {
				throw new RuntimeException(x);
			}
		});
		scanner.setAutoDisable(true);
		scanner.setDeviceEnabled(true);
		scanner.setDataEventEnabled(true);
		scan("A012345678905");
		assertEquals(false, enabledInEvent.poll(5, TimeUnit.SECONDS));
		waitFor(() -> device.received.contains("02"));
	}

	@Test
	public void frozenEventsWaitInTheQueueAndClearInputDropsThem() throws Exception
	{
		// Frozen events stay queued and counted: clearInput drops the first label, and unfreezing
		// delivers only the second.
		scanner.setFreezeEvents(true);
		scanner.setDeviceEnabled(true);
		scanner.setDataEventEnabled(true);
		device.scan("A012345678905");
		waitFor(() -> dataCount() == 1);
		scanner.clearInput();
		assertEquals(0, scanner.getDataCount());
		device.scan("E01234565");
		waitFor(() -> dataCount() == 1);
		assertTrue(events.isEmpty());

		scanner.setFreezeEvents(false);
		assertNotNull(events.poll(5, TimeUnit.SECONDS));
		assertTrue(new String(scanner.getScanData(), "ISO-8859-1").contains("E01234565"));
	}

	/**
	 * Wraps the checked exception so the call can sit inside waitFor's lambda.
	 */
	private int dataCount()
	{
		try {
			return scanner.getDataCount();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
