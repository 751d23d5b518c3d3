/*
 * Tests the fjslimscan and newls2000 Scanner services against a SlimScanner device. Each test
 * calls claim() with its logical name instead of a shared setup, and claim() pauses after claiming
 * while the service empties the port. scan() sends a label in one or more pieces and requires the
 * first queued event to be a DataEvent. The device records the commands it gets and its enabled
 * state, and the tests check these for enable, disable, AutoDisable and the RTS-driven newls2000.
 * Other tests cover decoding, split labels, bad bytes and frozen events.
 */
package com.elralia.jpos.fjslimscan;

import static com.elralia.jpos.Waits.waitFor;
import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.JposConst;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import stubs.SlimScanner;

public class SlimScanTest
{
	private SlimScanner device;
	private Scanner scanner;
	private final LinkedBlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

	/**
	 * The pty path includes the logical name, so each service gets its own port.
	 */
	private void claim(String logicalName) throws Exception
	{
		device = new SlimScanner("/tmp/g-scan-" + logicalName);
		TestEntries.set(logicalName, "PortName", device.portName);
		scanner = new Scanner();
		scanner.open(logicalName);
		scanner.addDataListener(events::add);
		scanner.addErrorListener(events::add);
		scanner.claim(1000);
		// the service empties the port as its reader starts
		Thread.sleep(300);
	}

	@After
	public void closeScanner() throws Exception
	{
		scanner.close();
		device.close();
	}

	/**
	 * Each piece is written separately, so the service has to put a label together from several
	 * reads.
	 */
	private String scan(String... pieces) throws Exception
	{
		device.scan(pieces);
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
		return new String(scanner.getScanData(), "ISO-8859-1");
	}

	private void enable() throws Exception
	{
		scanner.setDeviceEnabled(true);
		scanner.setDataEventEnabled(true);
	}

	@Test
	public void claimAndEnableSendTheEnableALabelFiresADataEventAndDisableStopsTheScanner() throws Exception
	{
		claim("fjslimscan");
		// Claim alone makes the device enabled; enabling then brings the command count to two.
		waitFor(() -> device.enabled);
		enable();
		waitFor(() -> device.commands.size() == 2);
		// With DecodeData off, ScanData must equal the label exactly and ScanDataLabel must be
		// empty.
		assertEquals("A012345678905", scan("A012345678905"));
		assertEquals(0, scanner.getScanDataLabel().length);
		scanner.setDeviceEnabled(false);
		waitFor(() -> !device.enabled);
	}

	@Test
	public void decodeDataGivesTheLabelAndTypeOfEachSymbology() throws Exception
	{
		claim("fjslimscan");
		scanner.setDecodeData(true);
		enable();
		scan("A012345678905");
		assertEquals("012345678905", new String(scanner.getScanDataLabel(), "ISO-8859-1"));
		assertEquals(ScannerConst.SCAN_SDT_UPCA, scanner.getScanDataType());
		// DataEventEnabled is set again before the second scan.
		scanner.setDataEventEnabled(true);
		scan("FF12345670");
		assertEquals("12345670", new String(scanner.getScanDataLabel(), "ISO-8859-1"));
		assertEquals(ScannerConst.SCAN_SDT_EAN8, scanner.getScanDataType());
	}

	@Test
	public void aLabelSplitOverThreeReadsArrivesWhole() throws Exception
	{
		claim("fjslimscan");
		enable();
		assertEquals("A012345678905", scan("A0123", "45678", "905"));
	}

	@Test
	public void bytesOutsideTheScannersSetFireAnErrorEvent() throws Exception
	{
		claim("fjslimscan");
		enable();
		// "a12" must produce an ErrorEvent, not a DataEvent, with JPOS_E_FAILURE and extended code
		// 5.
		device.scan("a12");
		ErrorEvent error = (ErrorEvent)events.poll(5, TimeUnit.SECONDS);
		assertEquals(JposConst.JPOS_E_FAILURE, error.getErrorCode());
		assertEquals(5, error.getErrorCodeExtended());
	}

	@Test
	public void autoDisableDisablesTheScannerAfterALabel() throws Exception
	{
		claim("fjslimscan");
		scanner.setAutoDisable(true);
		enable();
		scan("A012345678905");
		// DeviceEnabled is already false once the DataEvent has arrived, and the device then
		// reports itself disabled.
		assertFalse(scanner.getDeviceEnabled());
		waitFor(() -> !device.enabled);
	}

	@Test
	public void frozenEventsWaitInTheQueueAndClearInputDropsThem() throws Exception
	{
		claim("fjslimscan");
		scanner.setFreezeEvents(true);
		enable();
		device.scan("A012345678905");
		// The frozen label is counted but not delivered; clearInput drops it, and only "E01234565"
		// comes out after unfreezing.
		waitFor(() -> dataCount() == 1);
		scanner.clearInput();
		assertEquals(0, scanner.getDataCount());
		device.scan("E01234565");
		waitFor(() -> dataCount() == 1);
		assertTrue(events.isEmpty());

		scanner.setFreezeEvents(false);
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof DataEvent);
		assertEquals("E01234565", new String(scanner.getScanData(), "ISO-8859-1"));
	}

	@Test
	public void newls2000EnablesOnTheRtsLineAndFiresADataEvent() throws Exception
	{
		claim("newls2000");
		enable();
		// The label must arrive whole, as with fjslimscan.
		assertEquals("A012345678905", scan("A012345678905"));
		scanner.setDeviceEnabled(false);
		// enable and disable go on the RTS line (a no-op on a pseudo-terminal), not as data
		assertTrue(device.commands.isEmpty());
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
