/*
 * Runs the fj92msr entry through MSR against a K92Controller. setUp writes PortName and short
 * delays, opens, claims and waits for the frame that claim sends; tearDown releases, closes and
 * stops the controller. Tests feed card tracks as 0x03 frames and check data events, track and
 * field properties, track selection with sentinels, per-track errors, statistics and queue
 * handling. Events of both kinds go into one queue polled with a 3-second limit.
 */
package com.elralia.jpos.fjmsr;

import static org.junit.Assert.*;
import static stubs.K92Controller.body;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.JposConst;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import stubs.K92Controller;
import stubs.PtyPair;

/** fj92msr (on fjmsr) through jpos.MSR on the K92 controller stand-in (fj92kbdhandler). */
public class K92MsrTest
{
	private static final long T = 3000;
	/**
	 * Tracks without sentinels. Track 1 holds the account number, the name DOE/JOHN A.MR, the
	 * expiry 2512 and the service code 101 that the field asserts expect.
	 */
	private static final String T1 = "B4111111111111111^DOE/JOHN A.MR^2512101";
	private static final String T2 = "4111111111111111=2512101";
	private static final String T3 = "0112345678901234567=8901";

	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private K92Controller k92;
	private MSR msr;

	@Before
	public void setUp() throws Exception
	{
		k92 = new K92Controller("/tmp/c-k92-msrtest", "92:3.14.15");
		TestEntries.set("fj92msr", "PortName", k92.pair.portName, "ResetDelay", "50", "CommandDelay", "20");
		msr = new MSR();
		msr.addDataListener(e -> events.add(e));
		msr.addErrorListener(e -> events.add(e));
		msr.open("fj92msr");
		msr.claim(1000);
		assertEquals("02 01 01", body(k92.await(0x02, 0x01, T)));
	}

	@After
	public void tearDown() throws Exception
	{
		msr.release();
		msr.close();
		k92.close();
	}

	/** A track frame's data: id, status 0, length, the characters less 0x20 (track 1) or 0x30. */
	private static byte[] track(int id, String s)
	{
		byte[] b = new byte[s.length() + 3];
		b[0] = (byte)id;
		// Byte 1, the status, stays 0 from array creation.
		b[2] = (byte)s.length();
		for(int i = 0; i < s.length(); i++)
			b[3 + i] = (byte)(s.charAt(i) - (id == 1 ? 0x20 : 0x30));
		return b;
	}

	private void swipe() throws Exception
	{
		k92.send(0x03, 0x00, track(1, T1));
		k92.send(0x03, 0x00, track(2, T2));
		k92.send(0x03, 0x00, track(3, T3));
	}

	private Object event() throws InterruptedException
	{
		return events.poll(T, TimeUnit.MILLISECONDS);
	}

	private void waitForCount(int n) throws Exception
	{
		for(int i = 0; i < 100 && msr.getDataCount() != n; i++)
			Thread.sleep(30);
		assertEquals(n, msr.getDataCount());
	}

	@Test
	public void enableAndDisableSendTheReaderFrames() throws Exception
	{
		msr.setDeviceEnabled(true);
		assertEquals("03 01 01", body(k92.next(T)));
		msr.setDeviceEnabled(false);
		assertEquals("03 01 00", body(k92.next(T)));
	}

	@Test
	public void aSwipeFiresADataEventWithTheTracksAndTheirFields() throws Exception
	{
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		swipe();
		// The status packs one length per byte: track 1 in bits 0-7, track 2 in 8-15 and track 3
		// in 16-23. Here that is 39 + 24·256 + 24·65536 = 1579047.
		assertEquals(T1.length() + (T2.length() << 8) + (T3.length() << 16), ((DataEvent)event()).getStatus());
		assertEquals(T1, new String(msr.getTrack1Data()));
		assertEquals(T2, new String(msr.getTrack2Data()));
		assertEquals(T3, new String(msr.getTrack3Data()));
		assertEquals("4111111111111111", msr.getAccountNumber());
		assertEquals("DOE", msr.getSurname());
		assertEquals("JOHN", msr.getFirstName());
		assertEquals("A", msr.getMiddleInitial());
		assertEquals("MR", msr.getTitle());
		assertEquals("2512", msr.getExpirationDate());
		assertEquals("101", msr.getServiceCode());

		msr.setTransmitSentinels(true);
		msr.setTracksToRead(MSRConst.MSR_TR_1_3);
		msr.setDataEventEnabled(true);
		swipe();
		// With sentinels, each selected track grows by two. Track 2 is not selected, so it adds
		// length 0 and its array is empty, while the name and expiry still come from track 1.
		assertEquals(T1.length() + 2 + ((T3.length() + 2) << 16), ((DataEvent)event()).getStatus());
		assertEquals("%" + T1 + "?", new String(msr.getTrack1Data()));
		assertEquals(0, msr.getTrack2Data().length);
		assertEquals(";" + T3 + "?", new String(msr.getTrack3Data()));
		assertEquals("DOE", msr.getSurname());
		assertEquals("2512", msr.getExpirationDate());
	}

	@Test
	public void aFailedTrackFiresAnErrorEventWithItsStatus() throws Exception
	{
		msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		k92.send(0x03, 0x00, track(1, T1));
		// The second frame's data is two bytes instead of a track frame, so the whole swipe yields
		// an error event and nothing is queued.
		k92.send(0x03, 0x00, PtyPair.bytes(2, 2));
		k92.send(0x03, 0x00, track(3, T3));
		ErrorEvent e = (ErrorEvent)event();
		assertEquals(JposConst.JPOS_E_EXTENDED, e.getErrorCode());
		assertEquals(204 << 8, e.getErrorCodeExtended());
		assertEquals(0, msr.getDataCount());
	}

	@Test
	public void retrieveStatisticsReportsTheReadersCountsSerialAndDates() throws Exception
	{
		final List<String> requests = new ArrayList<String>();
		Thread reader = new Thread(() -> {
			try {
				byte[] m1 = new byte[25], m2 = new byte[48];
				// Reply bytes at offsets 8, 12, 16 and 24 give Minutes Powered 150, GoodReadCount
				// 41, FailedReadCount 3 and Total Reads 44; 150 minutes also gives
				// HoursPoweredCount 2.
				m1[8] = (byte)150; m1[12] = 41; m1[16] = 3; m1[24] = 44;
				System.arraycopy("SN-0042".getBytes(), 0, m2, 0, 7);
				// The 16 digits hold two 8-digit dates, and the first is expected back as
				// ManufacturerDate.
				System.arraycopy("2024013120240201".getBytes(), 0, m2, 32, 16);
				// The thread answers each request only after it arrives, so retrieveStatistics,
				// blocking on the test thread, gets its replies in order. requests records the
				// bodies, or an exception's text, for the final assert.
				requests.add(body(k92.await(0x09, 0x07, T)));
				k92.send(0x09, 0x00, m1);
				requests.add(body(k92.await(0x09, 0x09, T)));
				k92.send(0x09, 0x00, m2);
				requests.add(body(k92.await(0x09, 0x09, T)));
				k92.send(0x09, 0x00, (byte)1);
			} catch(Exception e) {
				requests.add(e.toString());
			}
		});
		reader.start();
		String[] stats = { "" };
		// The one-element array receives the statistics as an XML string.
		msr.retrieveStatistics(stats);
		reader.join();
		assertEquals("[09 07 99, 09 09 0e 40 30, 09 09 0e 90 01]", requests.toString());
		String[] expected = { "GoodReadCount", "41", "FailedReadCount", "3", "HoursPoweredCount", "2",
				"Total Reads", "44", "Minutes Powered", "150", "CADL", "Yes" };
		for(int i = 0; i < expected.length; i += 2)
			assertTrue(stats[0], stats[0].contains("<Name>" + expected[i] + "</Name>\r\n\t\t\t<Value>"
					+ expected[i + 1] + "</Value>"));
		assertTrue(stats[0].contains("<SerialNumber>SN-0042</SerialNumber>"));
		assertTrue(stats[0].contains("<ManufacturerDate>20240131</ManufacturerDate>"));
		assertTrue(stats[0].contains("<FirmwareRevision>3.14.15</FirmwareRevision>"));
	}

	@Test
	public void dataCountClearInputAndAutoDisable() throws Exception
	{
		msr.setDeviceEnabled(true);
		swipe();
		waitForCount(1);
		swipe();
		waitForCount(2);
		msr.clearInput();
		assertEquals(0, msr.getDataCount());

		msr.setAutoDisable(true);
		msr.setDataEventEnabled(true);
		// Both swipes were cleared, so enabling data events must fire nothing.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		swipe();
		assertTrue(event() instanceof DataEvent);
		assertFalse(msr.getDeviceEnabled());
		assertEquals(0, msr.getDataCount());
		// The enable frame awaited first comes from setDeviceEnabled at the start of the test; the
		// disable frame follows when AutoDisable turns the device off after the event.
		assertEquals("03 01 01", body(k92.await(0x03, 0x01, T)));
		assertEquals("03 01 00", body(k92.await(0x03, 0x01, T)));
	}
}
