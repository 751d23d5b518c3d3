/*
 * Checks the fjD25SRmsr MSR service against a D25SRReader that answers on a pseudo-terminal,
 * reusing the card tracks, next() and the shared swipe check from fjD25msrTest. Each test starts
 * with the device open, claimed and enabled. One queue collects both DataEvents and ErrorEvents,
 * so a test can assert the order in which the service delivers them. The tests cover raw track
 * bytes with their check byte, failed tracks at card and data level, and TracksToRead.
 */
package com.elralia.jpos.fjmsr;

import static com.elralia.jpos.fjmsr.fjD25msrTest.*;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
import stubs.D25SRReader;

public class fjD25SRmsrTest
{
	/**
	 * Both listeners add to this one queue, so it keeps the arrival order across DataEvents and
	 * ErrorEvents.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private D25SRReader reader;
	private MSR msr;

	@Before
	public void openClaimEnable() throws Exception
	{
		reader = new D25SRReader("/tmp/d25srmsrtest-reader");
		// The entry is written before open so the service opened next finds the reader's port.
		TestEntries.set("fjD25SRmsr", "PortName", reader.pair.portName);
		msr = new MSR();
		msr.addDataListener(events::add);
		msr.addErrorListener(events::add);
		msr.open("fjD25SRmsr");
		msr.claim(1000);
		msr.setDeviceEnabled(true);
	}

	@After
	public void close() throws Exception
	{
		msr.close();
		reader.close();
	}

	@Test
	public void swipeFiresDataEventWithTracksAndParsedFields() throws Exception
	{
		msr.setDataEventEnabled(true);
		swipeGivesTracksAndParsedFields(msr, reader::swipe, events);
	}

	@Test
	public void rawModeReencodesTheTracksWithTheirLRC() throws Exception
	{
		// With DecodeData off and sentinels on, each track must equal D25Reader.raw for its track
		// number and its sentinel-framed text, not the plain string.
		msr.setDecodeData(false);
		msr.setTransmitSentinels(true);
		msr.setDataEventEnabled(true);
		reader.swipe(T1, T2, T3);
		next(events, DataEvent.class);
		assertArrayEquals(D25Reader.raw(1, "%" + T1 + "?"), msr.getTrack1Data());
		assertArrayEquals(D25Reader.raw(2, ";" + T2 + "?"), msr.getTrack2Data());
		assertArrayEquals(D25Reader.raw(3, ";" + T3 + "?"), msr.getTrack3Data());
	}

	@Test
	public void failedTrackFiresErrorEventAndBehindQueuedDataAnInputDataErrorFirst() throws Exception
	{
		msr.setDataEventEnabled(true);
		// A null track makes the reader fail that track; unlike fjD25msr, this service gives
		// JPOS_E_FAILURE as the extended code too.
		reader.swipe(T1, null, T3);
		ErrorEvent e = next(events, ErrorEvent.class);
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCodeExtended());
		assertEquals(JposConst.JPOS_EL_INPUT, e.getErrorLocus());

		// a failed swipe while a good one waits: the JPOS_EL_INPUT_DATA error comes before the data
		msr.setDataEventEnabled(false);
		// This good swipe stays queued because data events are off; the loop waits up to 50 × 100
		// ms = 5 s for DataCount to rise.
		reader.swipe(T1, T2, T3);
		for(int i = 0; i < 50 && msr.getDataCount() == 0; i++)
			Thread.sleep(100);
		reader.swipe(T1, null, T3);
		Thread.sleep(1500); // the service closes a record after two more 200 ms waits
		// Enabling releases the queue in the order asserted: the JPOS_EL_INPUT_DATA error, then
		// the DataEvent, then, once enabled again, the JPOS_EL_INPUT error of the failed swipe.
		msr.setDataEventEnabled(true);
		e = next(events, ErrorEvent.class);
		assertEquals(JposConst.JPOS_EL_INPUT_DATA, e.getErrorLocus());
		next(events, DataEvent.class);
		msr.setDataEventEnabled(true);
		assertEquals(JposConst.JPOS_EL_INPUT, next(events, ErrorEvent.class).getErrorLocus());

		// a failed track outside TracksToRead does not fail the swipe
		msr.setTracksToRead(MSRConst.MSR_TR_1_2);
		msr.setDataEventEnabled(true);
		reader.swipe(T1, T2, null);
		next(events, DataEvent.class);
	}
}
