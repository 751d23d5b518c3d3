/*
 * Implements the magnetic stripe reader (MSR) properties and methods that the device classes
 * share, on top of a native keyboard handler that delivers swipes. open reads the configuration
 * and obtains the native handler. It then creates the input queue and two semaphores with their
 * events, and starts the event dispatch thread on this object. claim subscribes a callback to the
 * handler, and setDeviceEnabled and setDataEventEnabled then turn on reading and delivery. Raw
 * track bytes are checked by checkTrack1/checkTrack23, mapped to characters in place by the decode
 * methods, and split into account, name, date and service-code fields by the parse methods.
 * release undoes claim, and close releases if needed, signals the thread to stop and drops the
 * queue, events and handler.
 */
package com.elralia.jpos.fjmsr;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.MSRService110;

////////////////////////////////////////////////////////////////////////////////
//
// Module .........: fjmsr
//
// Description .....: MSR service base: properties, events, track decoding and parsing
//                    for the device classes (fj92msr). The device class brings the
//                    event dispatch thread (run), the track packet checks and parsing,
//                    DataCount and the statistics.
////////////////////////////////////////////////////////////////////////////////
public abstract class fjmsr extends DeviceService implements Runnable, MSRService110, fjmsrconst {

	/**
	 * Hands the message to logMsg only while DEBUG is set; with DEBUG false the message is dropped
	 * at every level.
	 */
	protected void logDebugMsg(String msg, int level){
		if(DEBUG){
			super.logMsg(msg, level);
		}
	}


	/**
	 * Gates both logDebugMsg and logDebugBuf; it starts false, so both stay silent until something
	 * sets it.
	 */
	protected boolean    				DEBUG = false;

	/**
	 * Obtained in initKBDHandler during open and set back to null by close. claim, release, close
	 * and the trace commands all call it, each with the value 2 as first argument.
	 */
	protected fjnativekbdhandler			nativeKBDHandler = null;

	// callback
	protected EventCallbacks             	m_DCCallBack;

	/**
	 * Waits over m_Sem1Events: slot 0 is the terminate event that close sets, slot 1 the
	 * data-event-enabled event that setDataEventEnabled sets and resets. Calls on it are made
	 * while holding semSem1Access.
	 */
	protected semhandle						m_Semaphore1;
	protected eventhandle[]             	m_Sem1Events = new eventhandle[2];
	protected eventhandle               	m_EvtTerminateDataThread;
	protected eventhandle               	m_EvtDataEventEnabled;

	/**
	 * Waits over m_Sem2Events, whose only slot is m_EvtDataQueued; close sets that event so a
	 * thread blocked on it wakes. Calls on it are made while holding semSem2Access.
	 */
	protected semhandle						m_Semaphore2;
	protected eventhandle[]             	m_Sem2Events = new eventhandle[1];
	protected eventhandle               	m_EvtDataQueued;

	/**
	 * Callback passed to subscribeKBD; created by setEventCallBack during claim and set to null by
	 * release, so each claim after a release subscribes a new instance.
	 */
	protected MSREvents						MSRCallback = null;
	/**
	 * Pending swipes. Created in open only when null, emptied by clearInput and release, and set
	 * to null by close, so it exists only between open and close.
	 */
	protected Vector						MSRInputQueue = null;

	// properties
	protected boolean                       m_bDataEventEnabled;
	/**
	 * Set by setDeviceEnabled, which needs a claim; release clears it through
	 * setDeviceEnabled(false), and setPowerNotify is refused while it is true.
	 */
	protected boolean                       m_bDeviceEnabled;
	protected boolean                       m_bClaimed;
	protected boolean                       m_bFreezeEvents;
	protected boolean                       m_bDecodeData;
	protected boolean                       m_bParseDecodeData;
	protected boolean                       m_bAutoDisabled;

	/**
	 * Set by close just before it signals the semaphores; open clears it again.
	 */
	protected boolean                       m_bTerminated;
	/**
	 * Starts CLOSED; open sets it to IDLE after the dispatch thread is started and close puts it
	 * back. The accessors that test it throw JPOS_E_CLOSED while closed, but the writable-track,
	 * firmware and statistics capability getters do not test it.
	 */
	protected int                           m_iState = JposConst.JPOS_S_CLOSED;
	/**
	 * Bit set of tracks to read; open sets it to 7, tracks 1, 2 and 3 as 1|2|4, and
	 * setTracksToRead stores any int unchecked.
	 */
	protected int                           m_iTracksToRead;

	protected String                        m_strAccountNumber;
	protected String                        m_strExpirationDate;
	protected String                        m_strFirstName;
	protected String                        m_strMiddleInitial;
	protected String                        m_strServiceCode;
	protected String                        m_strSuffix;
	protected String                        m_strSurname;
	protected String                        m_strTitle;
	/**
	 * The track arrays hold raw bytes until decodeTrack1Data or decodeTrack23Data overwrites them
	 * in place with characters; initMSRData replaces them with empty arrays.
	 */
	protected byte[]                        m_Track1Data;
	protected byte[]                        m_Track1DiscretionaryData;
	protected byte[]                        m_Track2Data;
	protected byte[]                        m_Track2DiscretionaryData;
	protected byte[]                        m_Track3Data;
	protected byte[]                        m_Track4Data;

	/**
	 * Either 0 or 1, enforced by setErrorReportingType; open resets it to 0.
	 */
	protected int                           m_iErrorReportingType;
	/**
	 * JavaPOS version encoding major*1000000 + minor*1000 + build, so 1010000 reads as 1.10.0;
	 * getDeviceServiceVersion returns it even while closed.
	 */
	protected int                           m_iDeviceServiceVersion = 1010000;

	protected String                        m_strDeviceServiceDescription = "POSPC MSR Service" +
	" " +
	" Copyright (C) 2001-2013  Examplecorp Ltd. All Rights Reserved.";
	protected String                        m_strPhysicalDeviceDescription = "Examplecorp POSPC MSR";
	protected String                        m_strPhysicalDeviceName = "Examplecorp POSPC MSR";

	protected String m_strCheckHealthText="";
	/**
	 * 0 is JPOS_PR_NONE, which makes setPowerNotify refuse the value 1.
	 */
	protected int m_iCapPowerReporting=0;
	protected int m_iPowerNotify=0;
	/**
	 * 2000 is JPOS_PS_UNKNOWN; nothing in this class assigns it again.
	 */
	protected int m_iPowerState=2000;
	/**
	 * open turns ISO support on and both JIS capabilities off each time.
	 */
	protected boolean m_bCapISO;
	protected boolean m_bCapJISOne;
	protected boolean m_bCapJISTwo;
	protected boolean m_bCapTransmitSentinels;
	protected boolean m_bTransmitSentinels;
	protected boolean m_bTransmitSentinelsConfig = false;

	/**
	 * Each lock is built with new String so that it is a distinct object, since a string literal
	 * is interned and could be the very object locked elsewhere in the JVM. semMSRProperty guards
	 * the parsed fields and track arrays, semMSRInputQueue the queue, and the other two the calls
	 * on each semaphore.
	 */
	final Object semMSRInputQueue = new String("MSR InputQueue Semaphore");
	final Object semSem1Access = new String("Semaphore1 Access");
	final Object semSem2Access = new String("Semaphore2 Access");
	final Object semMSRProperty = new String("MSR Property Semaphore");

	protected boolean                       m_bCapCompareFirmwareVersion = false;
	protected boolean                       m_bCapUpdateFirmware = false;
	protected boolean                       m_bCapUpdateStatistics = false;
	/**
	 * With 0 writable tracks, writeTracks and setTracksToWrite throw JPOS_E_ILLEGAL; the firmware
	 * and statistics capabilities above gate their methods in the same way.
	 */
	protected int                           m_iCapWritableTracks = 0;
	protected int                           m_iEncodingMaxLength = 0;
	protected int                           m_iTracksToWrite = 0;

	/**
	 * Little-endian decode of size bytes, size up to 4, each byte masked to unsigned.
	 */
	protected int bytesToInt(byte in[], int offset, int size){
		// Example: in = {0x34, 0x12}, offset 0, size 2 gives 0x34 + (0x12 << 8) = 0x1234 = 4660.
		// With size 4 and a last byte of 0x80 or more, the shift reaches the sign bit and the
		// result is negative; offset+size must lie within the array.
		int ret=0;
		for (int i = 0; i < size; i++){
			ret += (in[i+offset]&0xff) << 8*i;
		}
		return ret;
	}

	/**
	 * The callback that claim() subscribes with. This one ignores everything; a device class
	 * installs its own subclass in setEventCallBack.
	 */
	protected class MSREvents implements fjnativekbdevents {

		public void receiveScanCode(int iScanCode) {};
		public void receiveKeylockPosition(int iKeylockPosition){};
		public void receiveMSRData(byte [] rawData, int iOffset, int iRawLen) {};
		public void receiveManageData(byte [] rawData, int iOffset, int iRawLen) {};
		public void receiveKBDError(int iError) {};
	};

	/**
	 * Two-digit lowercase hex for one byte.
	 */
	protected String byteToHex(byte b)
	{
		int tmp;

		tmp = b;
		// For a negative byte, ((-b) ^ 0xFF) + 1 is its unsigned value, the same as b & 0xFF: b =
		// -1 gives (1 ^ 0xFF) + 1 = 0xFF, and b = -128 gives (0x80 ^ 0xFF) + 1 = 0x80.
		if (b < 0){
			tmp = (((-1* b) ^ 0xFF) + 1);
			tmp &= 0xFF;
		}

		String st = Integer.toHexString(tmp);

		// Values below 16 give a single hex digit, so a zero is prepended: 5 becomes "05".
		if (tmp < 16) {
			st = ("0" + st);
		}
		return st;
	}

	/**
	 * Dumps only when both the trace flag and DEBUG are on. Buffers under 256 bytes, or any size
	 * when large-buffer tracing is on, print whole; otherwise the first 200 and last 56 bytes
	 * print with a dotted line between, so 300 bytes show indexes 0-199 and then 244-299.
	 */
	protected void logDebugBuf(String title, byte[] buf) {
		if(m_bEnableTrace&&DEBUG){
			int i;
			String strBuf = "";
			if(m_bEnableTraceLargeBuffer||buf.length<256){
				for (i = 0; i < buf.length; i++) {
					strBuf = strBuf + byteToHex(buf[i]) + " ";
				}
				logMsg(title, 0);
				logMsg("" + strBuf, 0);
			}else{
				for (i = 0; i < 200; i++) {
					strBuf = strBuf + byteToHex(buf[i]) + " ";
				}
				logMsg(title, 0);
				logMsg("" + strBuf, 0);

				strBuf = "";
				for (i = buf.length-56; i < buf.length; i++) {
					strBuf = strBuf + byteToHex(buf[i]) + " ";
				}
				logMsg(".............", 0);
				logMsg("" + strBuf, 0);
			}
		}
	}

	/**
	 * Checks a raw, undecoded track 1 block: start sentinel 0x45, end sentinel 0x1f at length-2,
	 * odd parity on the low 7 bits of every byte and a zero 6-bit LRC over all bytes. Returns 0 if
	 * good, 201 bad start, 202 bad end, 203 parity error, 204 LRC error.
	 */
	protected int checkTrack1(byte[] MSRBuffer,int startoffset,int length)
	{
		int i;
		byte ucLRC;
		byte ucParity;

		// The buffer must hold startoffset+length bytes with length at least 2; the last byte,
		// after the end sentinel, is the LRC character.
		if(MSRBuffer[startoffset]!=0x45)
			return 201;
		if(MSRBuffer[startoffset+length-2]!=0x1f)
			return 202;

		// Every byte, sentinels and LRC character included, is XORed into ucLRC, so a valid block
		// leaves its low 6 bits zero. Parity is tested in the same pass, so a parity fault returns
		// 203 before the LRC is looked at.
		ucLRC = 0;
		for(i=0; i<length; i++){
			ucLRC ^= MSRBuffer[startoffset+i];
			ucParity = MSRBuffer[startoffset+i];
			// For a 7-bit byte, after these folds bit 0 holds the inverted XOR of bits 0-5 while
			// bit 6 is unchanged, so the byte passes only with an odd count of ones in bits 0-6.
			// Example: 0x45 has bits 0, 2 and 6 set; the XOR of bits 0-5 is 0, inverted 1, which
			// equals bit 6, so it passes.
			ucParity ^= (ucParity >> 3);
			ucParity ^=	((ucParity >> 1) ^ (ucParity >> 2));
			ucParity ^= 1;
			if ((ucParity >> 6) != (ucParity & 1))
			{
				logMsg("  <fjmsr.checkTrack1> parity error ", 0);
				return 203;
			}
		}

		ucLRC &= 0x3f;
		if(ucLRC>0)
		{
			logMsg("  <fjmsr.checkTrack1> LRC error ", 0);
			return 204;
		}
		return 0;
	}

	/**
	 * The same check as checkTrack1 for the 5-bit characters of tracks 2 and 3 (start sentinel
	 * 0x0b, parity at bit 4, 4-bit LRC).
	 */
	protected int checkTrack23(byte[] Track23Buffer,int startoffset,int length)
	{
		int i;
		byte ucLRC;
		byte ucParity;

		if(Track23Buffer[startoffset]!=0x0b)
			return 201;
		if(Track23Buffer[startoffset+length-2]!=0x1f)
			return 202;

		// Same LRC scheme on 5-bit characters: the low 4 bits of the XOR over all bytes, LRC
		// character included, must be zero.
		ucLRC=0;
		for(i=0; i<length; i++)
		{
			ucLRC ^= Track23Buffer[startoffset + i];
			ucParity = Track23Buffer[startoffset + i];
			// For a 5-bit byte, after these folds bit 0 holds the inverted XOR of bits 0-3 while
			// bit 4 is unchanged, so the byte passes only with an odd count of ones in bits 0-4.
			// Example: 0x0b has bits 0, 1 and 3 set; the XOR is 1, inverted 0, which equals bit 4,
			// so it passes.
			ucParity ^=	( ucParity >> 2 );
			ucParity ^= ( ucParity >> 1 );
			ucParity ^= ( (byte)1 );
			if ((ucParity >> 4) != (ucParity & 1))
			{
				logMsg("  <fjmsr.checkTrack23> parity error ", 0);
				return 203;
			}
		}
		ucLRC &= 0x0f;
		if(ucLRC>0)
		{
			logMsg("  <fjmsr.checkTrack23> LRC error ", 0);
			return 204;
		}
		return 0;
	}

	//-------------------------------------------------------------------------
	public void claim (int timeout) throws JposException
	{
		// A second claim while claimed returns without subscribing again. Claiming does not enable
		// the reader; setDeviceEnabled must follow.
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.claim> service not opened");
		if (m_bClaimed== true)
			return;

		// The callback must exist before subscribeKBD; a device class that overrides
		// setEventCallBack supplies its own MSREvents subclass here.
		setEventCallBack();

		// subscribe native KBD lib
		try {
			// open set nativeKBDHandler, so the CLOSED check above keeps it non-null here. If
			// subscribing fails, the IOException becomes JPOS_E_FAILURE, m_bClaimed stays false,
			// and the callback made above is kept for the next claim.
			nativeKBDHandler.subscribeKBD(2,MSRCallback,jposEntry);
			//set the trace state on the native code
			nativeKBDHandler.enableTrace(2,m_bEnableTrace);
		} catch (IOException ioe){
			throw new JposException(JposConst.JPOS_E_FAILURE,"<fjmsr.claim> failed - " + ioe.getMessage());
		}

		// Set only after both native calls succeed, so a failed claim can simply be retried.
		m_bClaimed = true;
	}
	//-------------------------------------------------------------------------
	//Override DeviceService method
	protected  void getConfig(JposEntry je)
	{
		// open calls this first, reading the entry that the factory passed to setJposEntry, so
		// configuration is in place before the handler is obtained.
		super.getConfig(je);
	}
	//-------------------------------------------------------------------------
	public boolean getTransmitSentinels() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmsr.getTransmitSentinels> service not opened");
		logMsg("  <fjmsr.getTransmitSentinels> Enabled = "+String.valueOf(m_bTransmitSentinels),0);
		return(m_bTransmitSentinels);
	}

	//-------------------------------------------------------------------------
	protected void initKBDHandler() throws JposException{
		logMsg("  <fjmsr.initKBDHandler>", 0);
		// An existing handler is reused; close clears it, so each open after a close fetches a new
		// wrapper. A null wrapper fails open with JPOS_E_FAILURE while m_iState is still CLOSED.
		if (nativeKBDHandler==null){
			logMsg("  <fjmsr.initKBDHandler> - New wrapper", 0);
			nativeKBDHandler = fjnativekbdhandler.getFJNativeKBDWrapper();
			if (nativeKBDHandler==null){
				throw new JposException(JposConst.JPOS_E_FAILURE,"<fjmsr.initKBDHandler> fail to create KBD native library");
			}
		}
	}

	//-------------------------------------------------------------------------
	protected void initMSRData()
	{
		// Held so that the synchronized getters never see some fields from the last swipe and
		// others already cleared. The arrays become empty rather than null, so the track getters
		// return empty arrays before any swipe.
		synchronized(semMSRProperty){

		m_strAccountNumber		 		= "";
		m_strExpirationDate				= "";
		m_strFirstName					= "";
		m_strMiddleInitial				= "";
		m_strServiceCode				= "";
		m_strSuffix						= "";
		m_strSurname					= "";
		m_strTitle						= "";
		m_Track1Data				    = new byte[0];
		m_Track1DiscretionaryData	    = new byte[0];
		m_Track2Data				    = new byte[0];
		m_Track2DiscretionaryData	    = new byte[0];
		m_Track3Data				    = new byte[0];
		m_Track4Data				    = new byte[0];

		}//sync
	}

	//-----------------------------------------------------------------------
	// Sends MSR_CMD_ENABLE_INPUT / MSR_CMD_DISABLE_INPUT to the reader. The
	// keyboard device file reader needs no command; device classes override.
	protected void KBDOutput(int Command)throws JposException{
		logMsg("<fjmsr.KBDOutput> Command = " + Command, 0);
	}

	//-------------------------------------------------------------------------
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		// Only this state test guards against a second open, since m_iState becomes IDLE at the
		// end of open.
		if (m_iState != JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_ILLEGAL,"<fjmsr.open> Service already opened");

		getConfig(jposEntry);  // Get config values from JposConfig

		initKBDHandler(); // instantiate the proper KBD native Wrapper for this device

		m_DCCallBack  = cb;

		// close sets the queue to null, so reopening after close always starts with an empty
		// queue.
		if(MSRInputQueue==null)
			MSRInputQueue = new Vector();

		//set all member data to initial value
		m_iTracksToRead = 7;
		// With TracksToRead above, these reset every property to its default on each open so
		// nothing from an earlier session carries over; data events start disabled, and decoding
		// and parsing start on.
		m_bDataEventEnabled = false;
		m_bDeviceEnabled = false;
		m_bClaimed = false;
		m_bFreezeEvents = false;
		m_bDecodeData = true;
		m_bParseDecodeData = true;
		m_bAutoDisabled = false;
		m_bTerminated = false;
		m_iErrorReportingType = 0;

		m_bCapISO = true;
		m_bCapJISOne = false;
		m_bCapJISTwo = false;

		// Clears fields from any earlier session before the dispatch thread is started.
		initMSRData();

		// initialize events
		m_Semaphore1 = new semhandle();
		// Fresh semaphores and events are needed on every open because close sets all of them to
		// null.
		m_Semaphore2 = new semhandle();

		m_EvtTerminateDataThread = new eventhandle(false,false);
		m_EvtDataQueued = new eventhandle(false,false);
		m_EvtDataEventEnabled = new eventhandle(false,false);

		// close() drops the event arrays, recreate them when reopening
		if (m_Sem1Events == null) m_Sem1Events = new eventhandle[2];
		if (m_Sem2Events == null) m_Sem2Events = new eventhandle[1];

		// set an array of events to semaphore
		m_Sem1Events[0] = m_EvtTerminateDataThread;
		m_Sem1Events[1] = m_EvtDataEventEnabled;
		m_Semaphore1.setSemaphore(m_Sem1Events);

		m_Sem2Events[0] = m_EvtDataQueued;
		m_Semaphore2.setSemaphore(m_Sem2Events);

		// start the event dispatch thread
		new Thread(this).start();
		// The thread is started only after the queue, semaphores and events exist, and the state
		// turns IDLE afterwards.
		m_iState = JposConst.JPOS_S_IDLE;
	}
	//-------------------------------------------------------------------------
	//Override DeviceService method
	public void close () throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_ILLEGAL,"<fjmsr.close> service is not opened");

		// Releasing first disables the reader and data events and unsubscribes from the handler
		// while the events and queue still exist.
		if (m_bClaimed)
			release();

		// The flag is set before signalling, because each thread checks it right after waking.
		m_bTerminated = true;
		// Setting the terminate event on Semaphore1 and the data-queued event on Semaphore2 wakes
		// a waiter on either one; each is set under the lock that guards that semaphore.
		synchronized(semSem1Access){
		m_Semaphore1.setEvent(m_EvtTerminateDataThread);
		}
		synchronized(semSem2Access){
		m_Semaphore2.setEvent(m_EvtDataQueued);
		}

		m_iState = JposConst.JPOS_S_CLOSED;

		m_EvtTerminateDataThread = null;
		m_EvtDataQueued = null;
		m_EvtDataEventEnabled = null;
		m_Sem1Events = null;
		m_Sem2Events = null;

		m_Semaphore1 = null;
		m_Semaphore2 = null;

		// The queue still exists here because open created it and only close drops it.
		synchronized(semMSRInputQueue){
		if(MSRInputQueue.size()>0)
			MSRInputQueue.removeAllElements();
		MSRInputQueue = null;
		}

		//reset the trace state on the native code
		if (nativeKBDHandler != null) {
			// Tracing is switched off on the native side before the handler reference is dropped;
			// the next open obtains a handler again through initKBDHandler.
			nativeKBDHandler.enableTrace(2,false);
			nativeKBDHandler = null;
		}

		m_DCCallBack = null;
	}
	//-------------------------------------------------------------------------
	public void release() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.release> service not opened");

		if (m_bClaimed == false)
			throw new JposException (JposConst.JPOS_E_NOTCLAIMED,"<fjmsr.release> service is not claimed");

		// The reader and data events are disabled first, while still claimed, because
		// setDeviceEnabled throws JPOS_E_NOTCLAIMED once m_bClaimed is false.
		setDeviceEnabled(false);
		setDataEventEnabled(false);

		try {
			// If unsubscribing fails, the service stays claimed with its callback, so release can
			// be called again.
			nativeKBDHandler.unSubscribe(2);
		} catch (IOException ioe) {
			throw new JposException(JposConst.JPOS_E_FAILURE,"<fjmsr.release> fail to unsubscribe KBD service event handler");
		}

		if (MSRCallback!= null)
			MSRCallback = null;

		// release input queue
		synchronized (semMSRInputQueue){
		if (MSRInputQueue.size() > 0)
			MSRInputQueue.removeAllElements();
		}

		m_bClaimed = false;
	}
	//-------------------------------------------------------------------------
	public void clearInput() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.clearInput> service not opened");

		if (m_bClaimed == false)
			throw new JposException (JposConst.JPOS_E_NOTCLAIMED,"<fjmsr.clearInput> service is not claimed");

		synchronized (semMSRInputQueue)
		{
		// Drops every pending swipe and sets the state back to IDLE; the properties from the last
		// delivered swipe stay, and clearInputProperties is what clears those.
		MSRInputQueue.removeAllElements();
		}

		m_iState = JposConst.JPOS_S_IDLE;
	}
	//-------------------------------------------------------------------------
	protected void decodeTrack1Data()
	{
		// Decode Track 1: 6-bit characters from 0x20
		byte[] DecodedData = new byte[m_Track1Data.length];
		int   iCount;

		// Each byte keeps its low 6 bits plus 32: raw 0x22 becomes 0x42 'B', the start sentinel
		// 0x45 becomes 0x25 '%', and the end sentinel 0x1f becomes 0x3f '?'. The result is copied
		// back over m_Track1Data, so the raw bytes are lost and every byte, whatever it held, is
		// mapped.
		for(iCount = 0;iCount < m_Track1Data.length;iCount++)
		{
			DecodedData[iCount] = (byte)((m_Track1Data[iCount] & 0x3F) + 32);
		}

		for(iCount = 0;iCount < DecodedData.length;iCount++)
		{
			m_Track1Data[iCount] = DecodedData[iCount];
		}
	}
	//-------------------------------------------------------------------------
	protected void decodeTrack23Data(byte[] Track23Data)
	{
		// Decode Track 2 and track 3: 4-bit characters from 0x30
		byte[] DecodedData = new byte[Track23Data.length];
		int   iCount;

		// Low 4 bits plus 48: raw 0x01 becomes '1', the start sentinel 0x0b becomes ';', separator
		// 0x0d becomes '=' and end sentinel 0x1f becomes '?'; the mask drops parity bit 4. The
		// caller's array is overwritten, so passing m_Track2Data or m_Track3Data decodes that
		// field in place.
		for(iCount = 0;iCount < Track23Data.length;iCount++)
		{
			DecodedData[iCount] = (byte)((Track23Data[iCount] & 0x0F) + 48);
		}

		for(iCount = 0;iCount < DecodedData.length;iCount++)
		{
			Track23Data[iCount] = DecodedData[iCount];
		}
	}
	//-------------------------------------------------------------------------
	// Fills the track 1 fields from decoded m_Track1Data, iOffset past the start
	// sentinel if any: B PAN ^ SURNAME / FIRST M.TITLE ^ YYMM SSS discretionary
	protected void parseTrack1Data(int iOffset){
		// Worked example with TransmitSentinels on and iOffset 0, data "B4111111111111111^DOE/JOHN
		// A.MR^2512101123?" of 43 bytes: account 4111111111111111, surname DOE, first name JOHN,
		// middle initial A, title MR, date 2512, service code 101 and discretionary data 123.
		int   j;
		int iLength=0;
		iLength=m_Track1Data.length;
		int iCount;

		logMsg("  <fjmsr.parseTrack1Data> length = "+String.valueOf(iLength), 0);

		// The byte at iOffset must be the format code 'B' (0x42). For any other code the method
		// returns at once and every field keeps its previous value; with 'B' all text fields are
		// cleared first, but the discretionary array is not.
		if(m_Track1Data[iOffset] ==0x42)
		{
			m_strAccountNumber="";
			m_strFirstName="";
			m_strSurname="";
			m_strMiddleInitial="";
			m_strTitle="";
			m_strExpirationDate="";
			m_strServiceCode="";
			m_strSuffix="";
		}
		else
		{
			return;
		}

		iOffset++;

		//0-20 pan
		for( iCount=0;iCount<(20)&&iOffset+iCount<iLength&&m_Track1Data[iOffset+iCount]!=0x5e;iCount++);  //found the first separator
		// The PAN must end with '^' (0x5e) within 20 characters, and the block length minus the
		// PAN length must be at least 12. Otherwise parsing stops with the fields cleared. In the
		// example iCount is 16 and 43 - 16 = 27 passes.
		if(iOffset+iCount>=iLength || m_Track1Data[iOffset+iCount]!=0x5e || iLength-iCount<(12)){
			logMsg("  <fjmsr.parseTrack1Data> invalid data", 0);
			return;
		}

		m_strAccountNumber=new String(m_Track1Data,iOffset,iCount);

		// strip spaces from the account number
		{
			// Spaces inside the PAN are removed, so "4111 1111" becomes "41111111"; jj counts the
			// bytes kept.
			byte[] tempBuf=m_strAccountNumber.getBytes();
			byte[] tempBuf2 = new byte[iCount];

			int jj=0;
			for(int ii=0;ii<iCount;ii++){
				if(tempBuf[ii]!=0x20){
					tempBuf2[jj]=tempBuf[ii];
					jj++;
				}
			}

			m_strAccountNumber = new String(tempBuf2,0,jj);
		}

		//0-26 name
		iOffset+=iCount;
		iOffset++;

		//name
		for (iCount=0;iCount<(iLength-iOffset)&&m_Track1Data[iOffset+iCount]!=0x2f&&m_Track1Data[iOffset+iCount]!=0x5e&&m_Track1Data[iOffset+iCount]!=0x3f;iCount++);
		// The surname runs up to '/', '^' or '?'; in the example it stops at the '/' at index 21,
		// giving DOE.
		m_strSurname=new String(m_Track1Data,iOffset,iCount);

		//first name
		iOffset+=iCount;
		// A '/' after the surname means a first name and optional middle initial and title follow,
		// while '^' or '?' goes straight to the date.
		if (m_Track1Data[iOffset]!=0x5e&&m_Track1Data[iOffset]!=0x3f){
			iOffset++;

			// The first name is up to 26 characters ending at '^', a space or '.'; in the example
			// it is JOHN, which stops at the space at index 26.
			for( iCount=0;iCount<(26)&&m_Track1Data[iOffset+iCount]!=0x5e&&m_Track1Data[iOffset+iCount]!=0x20&&m_Track1Data[iOffset+iCount]!=0x2e;iCount++);

			m_strFirstName=new String(m_Track1Data,iOffset,iCount);
			iOffset +=iCount;

			//separator
			if(m_Track1Data[iOffset]==0x20 ){ //start with 'space'
				//ignore space
				while(m_Track1Data[iOffset]==0x20){
					iOffset ++;
				}

				//middle initial
				if(m_Track1Data[iOffset]>=0x41&&m_Track1Data[iOffset]<=0x5a){
					// After the spaces, only a single letter A-Z counts as the middle initial; in
					// the example A at index 27, leaving iOffset on the '.' at 28.
					m_strMiddleInitial=new String(m_Track1Data,iOffset,1);
					iOffset ++;
				}
			}

			//title
			if (m_Track1Data[iOffset]==0x2e){
				iOffset++;

				// The title follows a '.', up to 26 characters ending at '^' or a space; in the
				// example MR at 29-30, leaving iOffset on the '^' at 31.
				for(iCount=0;iCount<(26)&&m_Track1Data[iOffset+iCount]!=0x5e&&m_Track1Data[iOffset+iCount]!=0x20;iCount++);
				m_strTitle=new String(m_Track1Data,iOffset,iCount);
				iOffset +=iCount;
			}

			// Anything else left over is skipped up to the next '^', but this scan stops at index
			// 50 whatever it finds; the example is already on '^'.
			if (m_Track1Data[iOffset]!=0x5e){
				while (m_Track1Data[iOffset]!=0x5e&&iOffset<50){
					iOffset++;
				}
			}
		}

		//date
		iOffset ++;
		// The increment above steps over the '^'; the date is taken only when at least 4 bytes
		// remain, otherwise it stays empty. In the example it is 2512 at 32-35.
		if((iLength - iOffset)>=(4)){
			m_strExpirationDate=new String(m_Track1Data,iOffset , 4);
			iOffset +=4;
		}

		//service code
		if((iLength - iOffset)>=(3)){
			// The service code is taken only when 3 bytes remain; in the example it is 101 at
			// 36-38, leaving iOffset at 39.
			m_strServiceCode=new String(m_Track1Data,iOffset , 3);
			iOffset +=3;
		}

		//DiscretionaryData
		int iEnd = m_bTransmitSentinels ? 1 : 0;
		// With TransmitSentinels on, the last byte is the end sentinel and is left out: 43 - 39 -
		// 1 = 3 bytes, 123. If nothing remains, the previous discretionary array is kept rather
		// than emptied.
		if((iLength - iOffset-iEnd)>0){
			m_Track1DiscretionaryData=new byte[iLength - iOffset-iEnd];
			for(j=0;j<(iLength - iOffset-iEnd);j++)
			{
				m_Track1DiscretionaryData[j]=m_Track1Data[iOffset+j];
			}
		}
	}

	//-------------------------------------------------------------------------
	// Fills the track 2 fields from decoded m_Track2Data: PAN = YYMM SSS discretionary
	protected void parseTrack2Data(int iOffset)
	{
		int   j;
		int   iCount;

		// Unlike track 1, these three fields are cleared on every call before any check, so
		// invalid data leaves them empty; the discretionary array is not cleared.
		m_strAccountNumber="";
		m_strExpirationDate="";
		m_strServiceCode="";

		int iLength=m_Track2Data.length;
		logMsg("  <fjmsr.parseTrack2Data> length = "+String.valueOf(iLength), 0);

		//0-20 PAN
		for( iCount=0;iCount<(20)&&iOffset+iCount<iLength&&m_Track2Data[iOffset+iCount]!=0x3d&&m_Track2Data[iOffset+iCount]!=0x3f;iCount++);
		// The PAN ends at '=' (0x3d) or '?' (0x3f) within 20 characters. Reaching the end of the
		// data first ends parsing, while hitting the 20-character limit leaves the account number
		// empty but parsing goes on. Example "4111111111111111=25121011234?" with iOffset 0 gives
		// iCount 16, with '=' at index 16.
		if(iOffset+iCount>=iLength) {
			logMsg("  <fjmsr.parseTrack2Data> invalid data", 0);
			return;
		}
		if(m_Track2Data[iOffset+iCount]==0x3d||m_Track2Data[iOffset+iCount]==0x3f)
			m_strAccountNumber=new String(m_Track2Data,iOffset,iCount);

		// The data length minus the PAN length must be at least 7, room for the date and service
		// code; the example gives 29 - 16 = 13.
		if (iLength-iCount < (7)){
			logMsg("  <fjmsr.parseTrack2Data> warning: no separator; no service code; no exp date" , 0);
			return;
		}

		// Steps over the PAN and then the separator, to 16 + 1 = 17 in the example.
		iOffset+=iCount;

		//Separator
		iOffset ++;

		//date
		if ((iLength - iOffset)>=(4)){
			// The date 2512 sits at 17-20 and the service code 101 at 21-23; each is taken only
			// when enough bytes remain.
			m_strExpirationDate=new String(m_Track2Data,iOffset , 4);
			iOffset +=4;
		}

		//service code
		if((iLength - iOffset)>=(3)){
			m_strServiceCode=new String(m_Track2Data,iOffset , 3);
			iOffset +=3;
		}

		//DiscretionaryData
		int iEnd = m_bTransmitSentinels ? 1 : 0;
		// Example with TransmitSentinels on: 29 - 24 - 1 = 4 bytes, 1234, with the trailing '?'
		// left out.
		if((iLength - iOffset-iEnd)>0){
			m_Track2DiscretionaryData=new byte[iLength - iOffset-iEnd];
			for(j=0;j<(iLength - iOffset-iEnd);j++)
			{
				m_Track2DiscretionaryData[j]=m_Track2Data[iOffset+j];
			}
		}
	}

	//-------------------------------------------------------------------------
	protected void setEventCallBack () throws JposException
	{
		// Creates the base callback, whose methods ignore everything, only when none exists, so a
		// callback kept from a failed claim is reused, and the null set by release forces a new
		// one.
		if (MSRCallback== null)
			MSRCallback = new MSREvents();
	}
	//-------------------------------------------------------------------------
	public void setTransmitSentinels (boolean transmitSentinels) throws JposException
	{
		// The capability is tested before the open state, so with m_bCapTransmitSentinels false
		// this throws JPOS_E_ILLEGAL even while closed. The value only changes whether the parse
		// methods leave the last byte out of the discretionary data.
		if (m_bCapTransmitSentinels== false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.setTransmitSentinels> not supported");

		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.setTransmitSentinels> service not opened");

		m_bTransmitSentinels=transmitSentinels;
	}

	public void writeTracks (byte[][] data,int timeout) throws JposException
	{
		if (m_iCapWritableTracks == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.writeTracks> not supported");
	}

	public void clearInputProperties () throws JposException
	{
		// Resets all parsed fields and track arrays to empty under semMSRProperty, with no open or
		// claim check; the input queue is not touched.
		initMSRData();
	}

	public void updateFirmware (String data) throws JposException
	{
		if (m_bCapUpdateFirmware == false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.updateFirmware> not supported");
	}

	public void compareFirmwareVersion (String file,int[] result)throws JposException
	{
		if (m_bCapCompareFirmwareVersion == false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.compareFirmwareVersion> not supported");
	}

	public void updateStatistics (String statistics)throws JposException
	{
		if (m_bCapUpdateStatistics  == false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.updateStatistics> not supported");
	}

	public void resetStatistics (String statistics)throws JposException
	{
		// Both the statistics-reporting capability from the base class and m_bCapUpdateStatistics
		// must be true.
		if (getCapStatisticsReporting() == false || m_bCapUpdateStatistics  == false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.resetStatistics> not supported");
	}

	public void setParseDecodeData (boolean parseDecodeData) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setParseDecodeData> service not opened");

		// set property
		m_bParseDecodeData = parseDecodeData;
	}
	//-------------------------------------------------------------------------
	public void setPowerNotify (int powerNotify) throws JposException
	{
		// Without power reporting only 1, JPOS_PN_ENABLED, is refused and 0 is accepted. This test
		// comes before the open test, and the value can change only while the device is disabled.
		if (m_iCapPowerReporting == 0 &&  powerNotify == 1)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.setPowerNotify> not supported");
		}
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.setPowerNotify> service not opened");

		if (m_bDeviceEnabled == true)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.setPowerNotify> device is enabled");

		//set property
		m_iPowerNotify = powerNotify;
	}
	//-------------------------------------------------------------------------
	public int getCapPowerReporting () throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getCapPowerReporting> service not opened");
		return m_iCapPowerReporting;
	}
	//-------------------------------------------------------------------------
	public void setTracksToRead (int tracksToRead) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setTracksToRead> service not opened");
		m_iTracksToRead = tracksToRead;
	}
	//-------------------------------------------------------------------------
	public int getTracksToRead() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getTracksToRead> service not opened");
		return m_iTracksToRead;
	}
	//-------------------------------------------------------------------------
	public int getPowerNotify() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getPowerNotify> service not opened");
		return m_iPowerNotify;
	}
	//-------------------------------------------------------------------------
	public int getPowerState() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getPowerState> service not opened");
		return m_iPowerState;
	}
	//-------------------------------------------------------------------------
	public String getServiceCode() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getServiceCode> service not opened");
		// The lock makes the read wait while initMSRData is clearing the fields.
		synchronized (semMSRProperty){
		return m_strServiceCode;
		}
	}
	//-------------------------------------------------------------------------
	public int getState() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getState> service not opened");
		return m_iState;
	}
	//-------------------------------------------------------------------------
	public String getSuffix() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getSuffix> service not opened");
		synchronized (semMSRProperty){
		return m_strSuffix;
		}
	}
	//-------------------------------------------------------------------------
	public String getSurname() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getSurname> service not opened");
		synchronized (semMSRProperty){
		return m_strSurname;
		}
	}
	//-------------------------------------------------------------------------
	public String getTitle() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getTitle> service not opened");
		synchronized (semMSRProperty){
		return m_strTitle;
		}
	}
	//-------------------------------------------------------------------------
	public String getMiddleInitial() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getMiddleInitial> service not opened");
		synchronized (semMSRProperty){
		return m_strMiddleInitial;
		}
	}
	//-------------------------------------------------------------------------
	public int getErrorReportingType() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getErrorReportingType> service not opened");
		return m_iErrorReportingType;
	}
	//-------------------------------------------------------------------------
	public String getExpirationDate() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getExpirationDate> service not opened");
		synchronized (semMSRProperty){
		return m_strExpirationDate;
		}
	}
	//-------------------------------------------------------------------------
	public String getFirstName() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getFirstName> service not opened");
		synchronized (semMSRProperty){
		return m_strFirstName;
		}
	}
	//-------------------------------------------------------------------------
	public void setErrorReportingType(int errorReportingType) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setErrorReportingType> service not opened");

		// 0 card level, 1 track level
		if (errorReportingType != 0 &&
				errorReportingType != 1) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjmsr.setErrorReportingType> invalid type");
		}

		m_iErrorReportingType = errorReportingType;
	}
	//-------------------------------------------------------------------------
	public void setDecodeData(boolean decodeData) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setDecodeData> service not opened");
		m_bDecodeData = decodeData;
	}
	//-------------------------------------------------------------------------
	public boolean getDecodeData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getDecodeData> service not opened");
		return m_bDecodeData;
	}
	//-------------------------------------------------------------------------
	public boolean getDataEventEnabled() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getDataEventEnabled> service not opened");
		synchronized (semMSRProperty){
		return m_bDataEventEnabled;
		}
	}
	//-------------------------------------------------------------------------
	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setAutoDisable> service not opened");
		m_bAutoDisabled = autoDisable;
	}
	//-------------------------------------------------------------------------
	public boolean getAutoDisable() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getAutoDisable> service not opened");
		return m_bAutoDisabled;
	}
	//-------------------------------------------------------------------------
	public boolean getCapISO() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getCapISO> service not opened");
		return m_bCapISO;
	}
	//-------------------------------------------------------------------------
	public boolean getCapJISOne() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getCapJISOne> service not opened");
		return m_bCapJISOne;
	}
	//-------------------------------------------------------------------------
	public boolean getCapJISTwo() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getCapJISTwo> service not opened");
		return m_bCapJISTwo;
	}
	//-------------------------------------------------------------------------
	public String getAccountNumber() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getAccountNumber> service not opened");
		synchronized (semMSRProperty){
		return m_strAccountNumber;
		}
	}
	//-------------------------------------------------------------------------
	public void directIO (int command, int[] data, Object object) throws JposException
	{
		// Command 0 does nothing, and 1 and 2 switch tracing on and off here and, when a handler
		// exists, in the native code. There is no open check, so while closed only the local flag
		// changes. Any other command throws JPOS_E_ILLEGAL with the command number as the extended
		// code.
		switch(command){
		case 0:  //TEST_CMD_DUMMY
			break;
		case 1:  //Enable trace
			m_bEnableTrace = true;
			logMsg("  <fjmsr.directIO> trace enabled",0);
			if(nativeKBDHandler!=null)
				nativeKBDHandler.enableTrace(2,m_bEnableTrace);
			break;
		case 2:  //disable trace
			logMsg("  <fjmsr.directIO> trace disabled",0);
			m_bEnableTrace = false;
			if(nativeKBDHandler!=null)
				nativeKBDHandler.enableTrace(2,m_bEnableTrace);
			break;
		default:
			throw new JposException (JposConst.JPOS_E_ILLEGAL, command ,
					"<fjmsr.diretIO> undefined command: " + command);
		}
	}
	//-------------------------------------------------------------------------
	protected int doCheckHealthExternal ()
	{
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
		// 106 is JPOS_E_ILLEGAL, which checkHealth passes on as the error code of its exception.
		return 106;
	}
	//-------------------------------------------------------------------------
	protected int doCheckHealthInteractive ()
	{
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
		return 106;
	}
	//-------------------------------------------------------------------------
	protected int doCheckHealthInternal()
	{
		// Returns 0, so checkHealth returns normally for level 1.
		m_strCheckHealthText = "Internal HCheck: Successful";
		return 0;
	}
	//-------------------------------------------------------------------------
	public void checkHealth(int level) throws JposException
	{
		int rc;

		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.checkHealth> service not opened");

		// Levels 1, 2 and 3 are the JavaPOS internal, external and interactive checks. Any other
		// level yields 106, JPOS_E_ILLEGAL, and the message then carries whatever
		// m_strCheckHealthText held from an earlier check.
		switch (level)
		{
		case 1:
			rc = doCheckHealthInternal();
			break;
		case 2:
			rc = doCheckHealthExternal();
			break;
		case 3:
			rc = doCheckHealthInteractive();
			break;
		default:
			rc = 106;
		}
		if (rc != 0)
			throw new JposException (rc,"<fjmsr.checkHealth> error " + m_strCheckHealthText);
	}
	//-------------------------------------------------------------------------
	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setFreezeEvents> service is not opened");
		m_bFreezeEvents = freezeEvents;
	}
	//-------------------------------------------------------------------------
	public boolean getFreezeEvents() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getFreezeEvents> service is not opened");
		return m_bFreezeEvents;
	}
	//-------------------------------------------------------------------------
	public int getDeviceServiceVersion() throws JposException
	{
		// There is no state check, so the version can be read before open.
		return m_iDeviceServiceVersion;
	}
	//-------------------------------------------------------------------------
	public String getDeviceServiceDescription() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getDeviceServiceDescription> service not opened");
		return m_strDeviceServiceDescription;
	}
	//-------------------------------------------------------------------------
	public void deleteInstance() throws JposException
	{
	}
	//-------------------------------------------------------------------------
	public boolean getClaimed() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getClaimed> service not opened");
		return m_bClaimed;
	}
	//-------------------------------------------------------------------------
	public String getCheckHealthText() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getCheckHealthText> service not opened");
		return m_strCheckHealthText;
	}
	//-------------------------------------------------------------------------
	public boolean getDeviceEnabled() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getDeviceEnabled> service not opened");
		return m_bDeviceEnabled;
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack1Data() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getTrack1Data> service not opened");
		synchronized (semMSRProperty){
		// Returns the array itself; the decode methods write into this same array, while
		// initMSRData swaps in a new empty one.
		return m_Track1Data;
		}
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getTrack1DiscretionaryData> service not opened");
		synchronized (semMSRProperty){
		return m_Track1DiscretionaryData;
		}
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack2Data() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getTrack2Data> service not opened");
		synchronized (semMSRProperty){
		return m_Track2Data;
		}
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getTrack2DiscretionaryData> service not opened");
		synchronized (semMSRProperty){
		return m_Track2DiscretionaryData;
		}
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack3Data() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjmsr.getTrack3Data> service not opened");
		synchronized (semMSRProperty){
		return m_Track3Data;
		}
	}
	//-------------------------------------------------------------------------
	public boolean getParseDecodeData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getParseDecodeData> service not opened");
		return m_bParseDecodeData;
	}
	//-------------------------------------------------------------------------
	public String getPhysicalDeviceDescription() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getPhysicalDeviceDescription> service not opened");
		return m_strPhysicalDeviceDescription;
	}
	//-------------------------------------------------------------------------
	public String getPhysicalDeviceName() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getPhysicalDeviceName> service not opened");
		return m_strPhysicalDeviceName;
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack4Data() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getTrack4Data> service not opened");
		return m_Track4Data;
	}
	//-------------------------------------------------------------------------
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setDeviceEnabled> service not opened");

		// Requires a claim. The flag is stored before the command is sent, and the base KBDOutput
		// only logs, so enabling reaches the device only through a device class's KBDOutput.
		if (m_bClaimed == false)
			throw new JposException (JposConst.JPOS_E_NOTCLAIMED,"<fjmsr.setDeviceEnabled> service is not claimed");

		// set property, then enable or disable the reader
		m_bDeviceEnabled = deviceEnabled;
		if(m_bDeviceEnabled){
			KBDOutput(MSR_CMD_ENABLE_INPUT);
		}else
			KBDOutput(MSR_CMD_DISABLE_INPUT);
	}
	//-------------------------------------------------------------------------
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.setDataEventEnabled> service not opened");

		logMsg("<fjmsr.setDataEventEnabled> DataEventEnabled = " + String.valueOf(dataEventEnabled), 0);

		// Enabling wakes the event dispatch thread to deliver a queued swipe; disabling resets
		// the event so that it blocks again.
		synchronized (semMSRProperty){
		// There is no claim check, so data events can be switched while only opened; release calls
		// this with false after disabling the device.
		m_bDataEventEnabled = dataEventEnabled;
		}
		// m_Semaphore1 is used under this lock because close takes the same lock to signal
		// termination before it drops the semaphore.
		synchronized (semSem1Access){
		if(dataEventEnabled)
			m_Semaphore1.setEvent(m_EvtDataEventEnabled);
		else
			m_Semaphore1.resetEvent(m_EvtDataEventEnabled);
		}
	}
	//-------------------------------------------------------------------------
	public void setTracksToWrite(int tracks) throws JposException
	{
		if(m_iCapWritableTracks == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjmsr.setTracksToWrite> not supported");
		// Any value is stored unchecked once the capability is nonzero.
		m_iTracksToWrite = tracks;
	}
	//-------------------------------------------------------------------------
	public int getTracksToWrite() throws JposException
	{
		return m_iTracksToWrite;
	}
	//-------------------------------------------------------------------------
	public int getEncodingMaxLength() throws JposException
	{
		return m_iEncodingMaxLength;
	}
	//-------------------------------------------------------------------------
	public int getCapWritableTracks() throws JposException
	{
		// These capability getters, like getTracksToWrite and getEncodingMaxLength, have no open
		// check, unlike getCapTransmitSentinels.
		return m_iCapWritableTracks;
	}
	//-------------------------------------------------------------------------
	public boolean getCapUpdateFirmware() throws JposException
	{
		return m_bCapUpdateFirmware;
	}
	//-------------------------------------------------------------------------
	public boolean getCapCompareFirmwareVersion() throws JposException
	{
		return m_bCapCompareFirmwareVersion;
	}
	//-------------------------------------------------------------------------
	public boolean getCapUpdateStatistics() throws JposException
	{
		return m_bCapUpdateStatistics;
	}
	//-------------------------------------------------------------------------
	public boolean getCapTransmitSentinels() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjmsr.getCapTransmitSentinels> service not opened");
		return m_bCapTransmitSentinels;
	}
	//-------------------------------------------------------------------------
}
