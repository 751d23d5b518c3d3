/*
 * Checks the fjD25msr MSR service against a D25Reader on a pseudo-terminal and supplies the
 * fixtures that fjD25SRmsrTest imports statically: the three tracks, next() and the shared swipe
 * check. Setup opens and claims the device but leaves it disabled, so the frame test can see what
 * claim alone sends before enable and disable. Swipes go through the reader, and the service's
 * events land in one queue that next() takes in order. Other tests cover failed-track errors at
 * card and track level and the statistics the reader reports.
 */
package com.elralia.jpos.fjmsr;

import static com.elralia.jpos.Waits.waitFor;
import static org.junit.Assert.*;

import java.io.IOException;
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
import stubs.D25Reader;
import stubs.PtyPair;

public class fjD25msrTest
{
	/**
	 * Read as parsed further down: account 4111111111111111, name DOE/JOHN Q.MR, expiration 2512,
	 * service code 101, discretionary data 123456789.
	 */
	static final String T1 = "B4111111111111111^DOE/JOHN Q.MR^2512101123456789";
	/**
	 * The same account, then 2512, 101 and discretionary data 1234567 after the '='.
	 */
	static final String T2 = "4111111111111111=25121011234567";
	static final String T3 = "011234567890123445=7247241000";

	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private D25Reader reader;
	private MSR msr;

	@Before
	public void openAndClaim() throws Exception
	{
		reader = new D25Reader("/tmp/d25msrtest-reader");
		TestEntries.set("fjD25msr", "PortName", reader.pair.portName);
		msr = new MSR();
		msr.addDataListener(events::add);
		msr.addErrorListener(events::add);
		msr.open("fjD25msr");
		msr.claim(1000);
	}

	@After
	public void close() throws Exception
	{
		msr.close();
		reader.close();
	}

	/**
	 * Waits at most 5 s and fails on no event; getClass must equal the type exactly, so a subclass
	 * of the asked type fails the check.
	 */
	static <T> T next(BlockingQueue<Object> events, Class<T> type) throws InterruptedException
	{
		Object e = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		assertEquals(type, e.getClass());
		return type.cast(e);
	}

	/** The last frame the reader got, without its sequence number and check. */
	private byte[] lastFrame()
	{
		// The frame is cloned so that zeroing bytes does not change the reader's recorded list; an
		// empty list throws here.
		byte[] f = reader.frames.get(reader.frames.size() - 1).clone();
		f[3] = f[f.length - 1] = 0;
		return f;
	}

	/** A card reader stand-in's swipe. */
	interface Swipe
	{
		/**
		 * A null entry stands for a failed track, as the failure tests pass it.
		 */
		void swipe(String... tracks) throws IOException;
	}

	/**
	 * With DataEventEnabled set, swipes T1 to T3 without and then with sentinels: the DataEvent
	 * gives the track lengths, the tracks and the parsed fields follow.
	 */
	static void swipeGivesTracksAndParsedFields(MSR msr, Swipe reader, BlockingQueue<Object> events) throws Exception
	{
		reader.swipe(T1, T2, T3);
		// The status packs one length per byte: 48 + (31 << 8) + (29 << 16) = 1908528 for these
		// tracks.
		assertEquals(T1.length() + (T2.length() << 8) + (T3.length() << 16), next(events, DataEvent.class).getStatus());
		assertEquals(T1, new String(msr.getTrack1Data()));
		assertEquals(T2, new String(msr.getTrack2Data()));
		assertEquals(T3, new String(msr.getTrack3Data()));
		assertEquals("4111111111111111", msr.getAccountNumber());
		assertEquals("DOE", msr.getSurname());
		assertEquals("JOHN", msr.getFirstName());
		assertEquals("Q", msr.getMiddleInitial());
		assertEquals("MR", msr.getTitle());
		assertEquals("2512", msr.getExpirationDate());
		assertEquals("101", msr.getServiceCode());
		assertEquals("123456789", new String(msr.getTrack1DiscretionaryData()));
		assertEquals("1234567", new String(msr.getTrack2DiscretionaryData()));

		// every track keeps both its sentinels
		msr.setTransmitSentinels(true);
		msr.setDataEventEnabled(true);
		reader.swipe(T1, T2, T3);
		next(events, DataEvent.class);
		assertEquals("%" + T1 + "?", new String(msr.getTrack1Data()));
		assertEquals(";" + T2 + "?", new String(msr.getTrack2Data()));
		assertEquals(";" + T3 + "?", new String(msr.getTrack3Data()));
		assertEquals("DOE", msr.getSurname());
	}

	@Test
	public void claimAsksTheVersionAndEnableDisableSendTheReaderFrames() throws Exception
	{
		// Only claim has run, so its frame is the last one the reader got.
		assertArrayEquals(PtyPair.bytes(0x02, 0x06, 0x00, 0, 0x07, 0), lastFrame());
		msr.setDeviceEnabled(true);
		// The frames go out asynchronously, so the test waits for the reader's state before it
		// looks at the frame.
		waitFor(() -> reader.on);
		assertArrayEquals(PtyPair.bytes(0x02, 0x08, 0x03, 0, 0x01, 0x01, 0x07, 0), lastFrame());
		msr.setDeviceEnabled(false);
		waitFor(() -> !reader.on);
		assertArrayEquals(PtyPair.bytes(0x02, 0x07, 0x03, 0, 0x01, 0x00, 0), lastFrame());
	}

	@Test
	public void swipeFiresDataEventWithTracksAndParsedFields() throws Exception
	{
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		swipeGivesTracksAndParsedFields(msr, reader::swipe, events);
	}

	@Test
	public void failedTrackFiresErrorEventAtCardAndTrackLevel() throws Exception
	{
		msr.setDeviceEnabled(true);
		msr.setDataEventEnabled(true);
		reader.swipe(T1, null, T3);
		ErrorEvent e = next(events, ErrorEvent.class);
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		// At card level the extended code is the reader's 204.
		assertEquals(204, e.getErrorCodeExtended());
		assertEquals(JposConst.JPOS_EL_INPUT, e.getErrorLocus());

		msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
		reader.swipe(T1, null, T3);
		e = next(events, ErrorEvent.class);
		assertEquals(JposConst.JPOS_E_EXTENDED, e.getErrorCode());
		// At track level the code becomes JPOS_E_EXTENDED and 204 sits in track 2's byte (204 << 8
		// = 52224), while track 1, which is fine, still gives its data.
		assertEquals(204 << 8, e.getErrorCodeExtended());
		assertEquals(T1, new String(msr.getTrack1Data()));
	}

	@Test
	public void retrieveStatisticsGivesWhatTheReaderReports() throws Exception
	{
		// The good read count is derived: 10 total − 2 failed = 8, as checked below.
		reader.totalReads = 10;
		reader.failedReads = 2;
		String[] stats = { "" };
		msr.retrieveStatistics(stats);
		// All whitespace is removed so the check does not depend on how the XML is laid out.
		String s = stats[0].replaceAll("\\s", "");
		for(String expected : new String[] { "<Name>GoodReadCount</Name><Value>8</Value>",
				"<Name>FailedReadCount</Name><Value>2</Value>", "<Name>HoursPoweredCount</Name><Value>1234</Value>",
				"<Name>Type</Name><Value>ISO1/2/3</Value>", "<Name>TotalReadCount</Name><Value>10</Value>",
				"<ModelName>D25-MSR-ISO3</ModelName>", "<SerialNumber>D25001</SerialNumber>",
				"<ManufacturerDate>2012-06-30</ManufacturerDate>", "<FirmwareRevision>0205</FirmwareRevision>" })
			assertTrue(expected + " in " + s, s.contains(expected));
	}
}
