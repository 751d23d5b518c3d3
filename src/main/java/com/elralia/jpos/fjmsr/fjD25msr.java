/*
 * Implements a JavaPOS magnetic stripe reader service (MSRService110) on top of a native keyboard
 * handler that delivers card data through callbacks. Card data moves through three stages. The
 * callback object queues one packet per track on MSRTrackDataQueue. InputThread joins up to
 * m_iMaxNumTracks packets (or wait timeouts) into one card buffer, checks it and queues it on
 * MSRInputQueue. The dispatch thread run(), started by open, parses one buffer into the card
 * properties and fires a DataEvent or ErrorEvent through the EventCallbacks. The expected call
 * order is open, claim, setDeviceEnabled(true), setDataEventEnabled(true); each data event turns
 * data events off again, and close sets m_bTerminated and signals both semaphores so the two
 * threads leave their loops.
 */
package com.elralia.jpos.fjmsr;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiokbd.fjD25kbdhandler;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService110;

////////////////////////////////////////////////////////////////////////////////
//
// Module .........: fjD25msr
//
// Description .....: accessing fjD25msr peripheral
////////////////////////////////////////////////////////////////////////////////
public class fjD25msr extends DeviceService implements Runnable, MSRService110 {

	/**
	 * Forwards to the inherited logMsg only while DEBUG is true. DEBUG starts false, so the
	 * card-field getters that log through here write nothing by default.
	 */
	protected void logDebugMsg(String msg, int level){
		if(DEBUG){
			super.logMsg(msg, level);
		}
	}
	
	
	/**
	 * Besides gating debug logging and logDebugBuf, this flag lets setTracksToWrite store a value
	 * even when no track is writable.
	 */
	protected boolean    				DEBUG = false;

	/**
	 * Obtained in initKBDHandler. claim subscribes through it, KBDOutput sends device commands
	 * through it, and InputThread reads its m_bHID flag to lengthen its waits. Every call passes
	 * device number 2.
	 */
	protected fjD25kbdhandler			nativeKBDHandler = null;
	
	// callback
	protected EventCallbacks             	m_DCCallBack;

	/**
	 * Waited on with no timeout by run(). Its two events are the terminate request and the
	 * data-event-enabled flag. open rebuilds it and close nulls it.
	 */
	protected semhandle						m_Semaphore1;
	protected eventhandle[]             	m_Sem1Events = new eventhandle[2];
	protected eventhandle               	m_EvtTerminateDataThread;
	protected eventhandle               	m_EvtDataEventEnabled;

	/**
	 * Holds the single data-queued event, set for each packet added to MSRTrackDataQueue.
	 * InputThread waits on it with a timeout.
	 */
	protected semhandle						m_Semaphore2;
	protected eventhandle[]             	m_Sem2Events = new eventhandle[1];
	protected eventhandle               	m_EvtDataQueued;

	/**
	 * Native callback object. setEventCallBack creates it during claim, claim registers it with
	 * subscribeKBD, and release drops it.
	 */
	protected MSREvents						MSRCallback = null;
	/**
	 * Complete card buffers (byte[]) waiting for run() to dispatch them, oldest first. Every
	 * access holds semMSRInputQueue.
	 */
	protected Vector						MSRInputQueue = null;
	protected Thread						InputQueueThread;

	// properties
	protected boolean                       m_bDataEventEnabled;
	/**
	 * Both callback classes drop incoming card packets while this is false. setDeviceEnabled sets
	 * it before sending the matching enable or disable command.
	 */
	protected boolean                       m_bDeviceEnabled;
	protected boolean                       m_bClaimed;
	/**
	 * While true, run() leaves queued card buffers in place and only sleeps.
	 */
	protected boolean                       m_bFreezeEvents;
	protected boolean                       m_bDecodeData;
	protected boolean                       m_bParseDecodeData;
	/**
	 * When true, run() disables the device right after each data event, before firing it.
	 */
	protected boolean                       m_bAutoDisabled;

	/**
	 * Set only by close. Both worker loops test it after every wake-up so they can exit.
	 */
	protected boolean                       m_bTerminated;
	/**
	 * JPOS_S_CLOSED until open ends. Most public methods throw JPOS_E_CLOSED while it holds. run()
	 * sets JPOS_S_ERROR before firing error events, and clearInput sets it back to JPOS_S_IDLE.
	 */
	protected int                           m_iState = JposConst.JPOS_S_CLOSED;
	/**
	 * Bit mask of tracks to parse: 1 selects track 1, 2 selects track 2, 4 selects track 3, and
	 * open sets 7 (all three). For a track whose bit is clear, the parsers skip the data and its
	 * status stays 0.
	 */
	protected int                           m_iTracksToRead;

	/**
	 * Card properties filled by parseTrack1Data and parseTrack2Data. initMSRData resets them to
	 * empty strings under semMSRProperty before each parse.
	 */
	protected String                        m_strAccountNumber;
	protected String                        m_strExpirationDate;
	protected String                        m_strFirstName;
	protected String                        m_strMiddleInitial;
	protected String                        m_strServiceCode;
	protected String                        m_strSuffix;
	protected String                        m_strSurname;
	protected String                        m_strTitle;
	/**
	 * A zero-length array means the track has no data. run() relies on that when it builds the
	 * data event status from the lengths.
	 */
	protected byte[]                        m_Track1Data;
	protected byte[]                        m_Track1DiscretionaryData;
	protected byte[]                        m_Track2Data;
	protected byte[]                        m_Track2DiscretionaryData;
	protected byte[]                        m_Track3Data;
	protected byte[]                        m_Track4Data;

	/**
	 * Only 0 or 1 can be stored (setErrorReportingType enforces this). With 0, the first bad
	 * selected track ends parsing with its converted code; with 1, per-track statuses are recorded
	 * and parsing continues.
	 */
	protected int                           m_iErrorReportingType;
	protected int                           m_iDeviceServiceVersion = 1010000;

	protected String                        m_strDeviceServiceDescription = "D25 MSR Service" +
	" " +
	" Copyright (C) 2001-2013  Fujitsu Frontech North America Inc. All Rights Reserved.";
	protected String                        m_strPhysicalDeviceDescription = "Fujitsu D25 MSR";
	protected String                        m_strPhysicalDeviceName = "Fujitsu D25 MSR";
	
	
	/**
	 * Filled from the handler in claim and only written to the log.
	 */
	protected int							m_iFirmwareMajorVersion = 0;
	protected int							m_iFirmwareMiddleVersion = 0;
	protected int							m_iFirmwareMinorVersion = 0;
	
	/**
	 * Number of per-track records expected per swipe; getConfig accepts only 2 or 3. InputThread
	 * counts packets and timeouts up to this value, and the parsers walk at most this many
	 * records.
	 */
	protected int							m_iMaxNumTracks = 3;
	protected boolean                       m_bCapStatisticsReporting = true;
	
    /**
     * Last manageability reply, copied by receiveManageData. retrieveStatistics clears
     * m_bManageDataReceived before each request and reads this buffer only after the flag is set
     * again.
     */
    protected byte[]						m_ManageData;
    protected int							m_ManageDataLength = 0;
    protected boolean						m_bManageDataReceived = false;
    
	/**
	 * Created and started once in open when null; close sets it back to null.
	 */
	private InputThread inputThread=null;
    /**
     * Single-track packets from fjD25MSREvents waiting for InputThread. Every access holds
     * semMSRTrackDataQueue.
     */
    protected Vector						MSRTrackDataQueue = null;
	/**
	 * new String creates a separate object, so this lock is never shared with an interned literal
	 * or with the other lock objects.
	 */
	final Object semMSRTrackDataQueue = new String("MSR TrackDataQueue Semaphore");
    /**
     * Per-track statuses written by parseMSRData. run() zeroes them before each parse and packs
     * them into the extended code of track-level error events.
     */
    protected int m_Track1Status=0;
    protected int m_Track2Status=0;
    protected int m_Track3Status=0;
    protected int m_Track4Status=0;
    
    /**
     * Incremented by InputThread for each buffer that passes ckParseMSRData, decremented when
     * run() fires a data event, and zeroed by open and clearInput.
     */
    protected int m_DataCount=0;

    /**
     * Reads size bytes in little-endian order: {0x34, 0x12} with offset 0 and size 2 gives 0x34 +
     * (0x12 << 8) = 4660. The parsers call it with size 1, so a track length comes out as 0..255.
     */
    protected int bytesToInt(byte in[], int offset, int size){
        int ret=0;
        for (int i = 0; i < size; i++){
         ret += (in[i+offset]&0xff) << 8*i;
        }
        return ret;
    }
    
	/**
	 * The callback that setEventCallBack actually installs. Unlike the MSREvents base, it sends
	 * card packets through MSRTrackDataQueue so InputThread can join the tracks, and it keeps
	 * manageability replies for retrieveStatistics.
	 */
	protected class fjD25MSREvents extends MSREvents {


 	   protected fjD25MSREvents() {
 		   super();
	    }

		public void receiveScanCode(int iScanCode) {
			/* do nothing to ignore scan code from keyboard */
		}
		
        public void receiveKeylockPosition(int iKeylockPosition){
			/* do nothing to ignore keylock position from keyboard */
        }

	   /**
	    * Copies exactly iRawLen bytes starting at iOffset into a new array, so the queued packet
	    * does not depend on the caller's buffer. The packet is appended and Semaphore2 is
	    * signalled inside the same queue lock, which wakes InputThread before its timeout ends.
	    */
	   public void receiveMSRData(byte [] rawData, int iOffset, int iRawLen){
		   int i=0; 

		   // Packets arriving while the device is disabled are dropped here, so swipes made then
		   // never reach either queue.
		   if (m_bDeviceEnabled==false){ 
		      return; // disable - ignore card data
		  }
		   synchronized(semMSRTrackDataQueue){
		   byte[] rawMSRData = new byte[iRawLen]; // allocate new buffer 

		   // copy raw data to new buffer
		   for (i=0; i<iRawLen; i++) {
			   rawMSRData[i] = rawData[iOffset+i];
		   }

		   logMsg(" <fjD25msr.fjD25MSREvents> Add MSR data packet to Input Queue - length: "+String.valueOf(rawMSRData.length), 0);
		   logDebugBuf(" <fjD25msr.fjD25MSREvents> MSR data ", rawMSRData);

		   // put this packet onto the track data queue
			MSRTrackDataQueue.addElement(rawMSRData);
		        // set an event to release the thread which is waiting for event
			synchronized(semSem2Access){
			m_Semaphore2.setEvent(m_EvtDataQueued);
			}
		   }// sync
	   }

	   /**
	    * Copies iRawLen + iOffset bytes starting at index 0, header included. The fixed offsets
	    * retrieveStatistics reads (5, 11, 21, 25 and so on) therefore count from the start of the
	    * raw buffer. The flag is set only after the copy finishes.
	    */
	   public void receiveManageData(byte [] rawData, int iOffset, int iRawLen) { 
		   logMsg(" <fjD25msr.fjD25MSREvents> Manageability data packet length: " + (iRawLen + iOffset), 0);

		    // copy raw data to new buffer
		    m_ManageData = new byte[iRawLen + iOffset];
		    m_ManageDataLength = iRawLen + iOffset;
		   for (int i=0; i<m_ManageDataLength ; i++) {	
			   m_ManageData[i] = rawData[i]; 
		   }
		   m_bManageDataReceived = true;
			
	        // Builds a space-separated hex dump of the same bytes for the log.
	        String szStrTemp = "";
			for (int i=0; i<iRawLen+iOffset; i++) {	
				szStrTemp += byteToHex(rawData[i]) + " ";
			}

		    logMsg(" <fjD25msr.fjD25MSREvents> Manage data packet = " + szStrTemp, 0);
	   }

	   public void receiveKBDError(int iError) {
	   }
	}
    
	/**
	 * Joins the single-track packets of one swipe into one card buffer for MSRInputQueue. A packet
	 * and a wait timeout each count as one track. A swipe that yields fewer packets than
	 * m_iMaxNumTracks is therefore still completed by timeouts.
	 */
	protected class InputThread extends Thread{
		int iByteRead;
		int rc;
		int iEvtIndex=0;
   public InputThread() {
		iByteRead = 0;
		rc = 0;
		iEvtIndex = 0;
   }
	public void run() {

		// Loop: wait up to iEvtTimeout ms for the data-queued event, take at most one packet, then
		// start a new card buffer or extend the current one.
		logMsg(" <fjD25msr.InputThread> Input Thread Start ", 0);
		int iEvtTimeout, iEvtTimeoutDefault, iEvtWaitNextTrackTimeout, iCallbackEvtIndex;
        // Both waits are in milliseconds. When the handler reports HID, the code adds 100 ms to
        // the wait.
        iEvtTimeoutDefault=200;
        iEvtWaitNextTrackTimeout = 200;
	    iEvtTimeout = iEvtTimeoutDefault;
	    iCallbackEvtIndex = 0;

		// initialize data and event 
		byte[] rawMSRData = new byte[10];
		int     iRawLength = 0;
		int     iEvtIndex = 0; // event index
		
		byte[] tmpMSRData = new byte[10];
		int     iTmpLength = 0;
		boolean  bExpectNextTrack = false;
		int     iNumTracks = 0;
		int rc=0;
		
		while(m_bTerminated!=true){
			
	    	// The code treats -1 as a timeout. Any other result means the event fired; the event
	    	// is then reset so the next wait blocks again.
	    	iCallbackEvtIndex = m_Semaphore2.waitForMultipleObjects(iEvtTimeout);
	    	
			// close sets m_bTerminated before signalling this semaphore, so the thread exits here
			// instead of touching the queue that close is about to null.
			if(m_bTerminated) break;
			
			if(iCallbackEvtIndex!=-1){
				synchronized(semSem2Access){ 
			     m_Semaphore2.resetEvent(m_EvtDataQueued);
				}
			}
			
			// iTmpLength stays 0 when the queue is empty, and the branch below reads that as "no
			// packet".
			iTmpLength=0;
			synchronized(semMSRTrackDataQueue){
				if (MSRTrackDataQueue.size() > 0) {
			            Object obj = MSRTrackDataQueue.firstElement();
			            tmpMSRData = (byte[]) obj;
			            iTmpLength = tmpMSRData.length;

					MSRTrackDataQueue.removeElementAt(0); // remove this packet from queue

				   logMsg("<fjD25msr.InputThread> received MSR data from Input Queue, length = " + String.valueOf(iTmpLength),
																										   0);

				}
			}


			// a packet arrived, or the wait timed out
			if(iTmpLength>0||iCallbackEvtIndex==-1) {

				// A swipe is in progress. With m_iMaxNumTracks 3: packet (count 1), packet (count
				// 2), then a 200 ms timeout (count 3) completes the buffer, which is then checked
				// and queued.
				if (bExpectNextTrack) {
		              if (iTmpLength > 0) {
		            		// resize copies the iRawLength bytes already held into a longer array;
		            		// the new packet is then appended after them.
		            		rawMSRData = (byte[]) resize(rawMSRData, iTmpLength + iRawLength);
		            		System.arraycopy(tmpMSRData, 0, rawMSRData, iRawLength, iTmpLength);
		            	    iRawLength += iTmpLength;
		              }
		        	iNumTracks++;
		            // Below the expected count: go back and wait for the next track.
		            if (iNumTracks != m_iMaxNumTracks) {
		        		if(nativeKBDHandler.m_bHID==true){
		        			iEvtTimeout = iEvtTimeoutDefault+100; // extra 100ms wait for HID
		        		}
		        		else{
		        			iEvtTimeout = iEvtTimeoutDefault;
		        		}

		        		continue;
		            } 
		            else {
		        	iEvtTimeout = iEvtTimeoutDefault;
		        	// ckParseMSRData only classifies the joined buffer here. run() parses it again
		        	// later to fill the properties.
		        	rc = ckParseMSRData(rawMSRData);
		        		// When the check fails and buffers are already waiting, a two-byte {99,
		        		// 99} record goes to the head of the queue. ckParseMSRData reads it as
		        		// track id 99 with status 99 and returns convertHardError(99) = -111, so
		        		// run() handles that error before the older data. The failed buffer still
		        		// goes to the tail.
		        		synchronized(semMSRInputQueue){
				    	if(rc!=0){
				    		if(MSRInputQueue.size()>0){
				    		byte b[] = { 99, 99 };
				    		MSRInputQueue.insertElementAt(b, 0);
				    		}
				    	}
					    MSRInputQueue.addElement(rawMSRData);
					    // Only buffers that pass the check count toward DataCount.
					    if(rc==0) m_DataCount++; 
	           		   }
			    	// MSRInputQueue now holds the only reference to the buffer. The next swipe
			    	// starts a fresh array in the else branch below.
			    	if (rawMSRData != null) rawMSRData= null;
				    if (nativeKBDHandler.m_bHID == true) {					
				        	iEvtTimeout = iEvtTimeoutDefault + 100; // extra 100ms wait for HID
				     } 
				    else {
				        iEvtTimeout = iEvtTimeoutDefault;
				    }
				    bExpectNextTrack = false;
	 			      iNumTracks=0;
	 			      continue;
		            }
				} 
				else {
				        // No swipe in progress: a packet starts a new buffer. A timeout here
				        // (iTmpLength 0) does nothing.
				        if (iTmpLength > 0) {
				        	rawMSRData = new byte[iTmpLength];
				        	iRawLength = iTmpLength;
				    		System.arraycopy(tmpMSRData, 0, rawMSRData, 0, iRawLength);
				    	    if (nativeKBDHandler.m_bHID == true) {					
				        		iEvtTimeout = iEvtTimeoutDefault + 100; // extra 100ms wait for HID
				            } 
				            else {
				        		// The non-HID wait for the next track is iEvtWaitNextTrackTimeout,
				        		// currently the same 200 ms as the default.
				        		iEvtTimeout = iEvtWaitNextTrackTimeout;
				            }
				        	iNumTracks++;
				        	bExpectNextTrack = true;
				        }
				}
			}

		}
	}
}
	

//	Release Properties
	protected String m_strCheckHealthText="";
	/**
	 * With this capability at 0, setPowerNotify rejects a request of 1.
	 */
	protected int m_iCapPowerReporting=0;
	protected int m_iPowerNotify=0;
	protected int m_iPowerState=2000;
	/**
	 * open sets these: ISO and TransmitSentinels supported, JIS One and JIS Two not.
	 */
	protected boolean m_bCapISO; 
	protected boolean m_bCapJISOne; 
	protected boolean m_bCapJISTwo; 
	protected boolean m_bCapTransmitSentinels; 
	protected boolean m_bTransmitSentinels; 
	/**
	 * Read from the TransmitSentinels config entry. open copies it into m_bTransmitSentinels,
	 * which setTransmitSentinels can then change.
	 */
	protected boolean m_bTransmitSentinelsConfig = false; 


    /**
     * semMSRProperty guards the parsed card properties and writes to m_bDataEventEnabled.
     * semSem1Access and semSem2Access guard the event set and reset calls on each semaphore.
     */
    final Object semMSRInputQueue = new String("MSR InputQueue Semaphore");
    final Object semSem1Access = new String("Semaphore1 Access");
    final Object semSem2Access = new String("Semaphore2 Access");
    final Object semMSRProperty = new String("MSR Property Semaphore");
	
	
    /**
     * These stay false or 0 here, so writeTracks, updateFirmware, compareFirmwareVersion,
     * updateStatistics and resetStatistics throw JPOS_E_ILLEGAL.
     */
    protected boolean                       m_bCapCompareFirmwareVersion = false;
	protected boolean                       m_bCapUpdateFirmware = false;
	protected boolean                       m_bCapUpdateStatistics = false;
	protected int                           m_iCapWritableTracks = 0;
	protected int                           m_iEncodingMaxLength = 0;
	protected int                           m_iTracksToWrite = 0;


	/**
	 * Base callback. It ignores scan codes and keylock positions. It puts card packets straight
	 * onto MSRInputQueue, bypassing InputThread, and drops manageability replies. setEventCallBack
	 * installs the fjD25MSREvents subclass instead.
	 */
	protected class MSREvents implements fjnativekbdevents {

		public void receiveScanCode(int iScanCode) {};
		public void receiveKeylockPosition(int iKeylockPosition){};

	    public void receiveMSRData(byte [] rawData, int iOffset, int iRawLen) 
	   	{
	   	 int i;
	   	 
			if (m_bDeviceEnabled == false){
		    	return; // disable - ignore card data
	       	}

			// Keeps iRawLen - 1 bytes from iOffset: with iRawLen 10, nine bytes are queued and the
			// last is dropped.
			byte[] rawMSRData = new byte[iRawLen-1]; // allocate new buffer

			// copy raw data to new buffer
			for (i=0; i<iRawLen-1; i++) {
			        rawMSRData[i] = rawData[iOffset+i];
			}

			// put this packet onto MSR Input Queue
			synchronized (semMSRInputQueue){
			MSRInputQueue.addElement(rawMSRData);

			// set an event to release the thread which is waiting for event
			synchronized(semSem2Access){
			m_Semaphore2.setEvent(m_EvtDataQueued);
			}
			}
		}	
	    
	   	public void receiveManageData(byte [] rawData, int iOffset, int iRawLen) {}

	   	public void receiveKBDError(int iError)
	   	{
	   	}  
	
	};
    
	
	/**
	 * Turns a signed byte into its unsigned value through two's complement. For b = -1: (1 ^ 0xFF)
	 * + 1 = 0xFE + 1 = 0xFF, giving "ff". Values under 16 get a leading zero: 10 gives "0a".
	 */
	protected String byteToHex(byte b)
	{
	    int tmp;
	    
	    tmp = b;
	    if (b < 0){
	    	tmp = (((-1* b) ^ 0xFF) + 1);
	    	tmp &= 0xFF;
	    }
	    
	    String st = Integer.toHexString(tmp);
	    
	    if (tmp < 16) {
	    	st = ("0" + st);
	    }
	    return st;
	 
	}

	/**
	 * Writes nothing unless both m_bEnableTrace and DEBUG are true.
	 */
	protected void logDebugBuf(String title, byte[] buf) {
		if(m_bEnableTrace&&DEBUG){
			// Buffers under 256 bytes, or any size when large-buffer tracing is on, are dumped in
			// full.
			if((m_bEnableTraceLargeBuffer||buf.length<256)){

			String strBuf = "";
			for (int i = 0; i < buf.length; i++) {
				strBuf = strBuf + byteToHex(buf[i]) + " ";
			}
			logMsg(title, 0);
			logMsg("" + strBuf, 0);

		}else{
			// large buffer: log the first 200 and the last 56 bytes
			int start_index=0;
			// Large buffer: only the first 200 and the last 56 bytes are dumped. For 300 bytes
			// that is indexes 0..199, then 244..299.
			int end_index=200;
			String strBuf = "";
			int i=0;
			for (i = start_index; i < end_index; i++) {
				strBuf = strBuf + byteToHex(buf[i]) + " ";
			}
			logMsg(title, 0);
			logMsg("" + strBuf, 0);

			start_index=buf.length-56;
			end_index=buf.length;
			strBuf = "";
			for (i = start_index; i < end_index; i++) {
				strBuf = strBuf + byteToHex(buf[i]) + " ";
			}
			logMsg(".............", 0);
			logMsg("" + strBuf, 0);

		}
		}
	}

	/**
	 * Checks one raw track 1 record. It returns 201 if the first byte is not 0x45, 202 if the byte
	 * before the last is not 0x1f, 203 on a parity error, 204 on an LRC error, and 0 otherwise.
	 */
	protected int checkTrack1(byte[] MSRBuffer,int startoffset,int length)
	{
		int i;
		byte ucLRC;
		byte ucParity;

		if(MSRBuffer[startoffset]!=0x45) 
			return 201;
		if(MSRBuffer[startoffset+length-2]!=0x1f) 
			return 202;

		ucLRC = 0;
		for(i=0; i<length; i++){
			ucLRC ^= MSRBuffer[startoffset+i];
			ucParity = MSRBuffer[startoffset+i]; 
			// The folds leave bit 0 equal to the inverse of the XOR of bits 0..5, then compare it
			// with bit 6, which checks odd parity over seven bits. For 0x45: bits 0..5 XOR to 0,
			// the inverse is 1, and bit 6 is 1, so the byte passes.
			ucParity ^= (ucParity >> 3);
			ucParity ^=	((ucParity >> 1) ^ (ucParity >> 2));
			ucParity ^= 1; 
			if ((ucParity >> 6) != (ucParity & 1))
				{
					logMsg("  <fjD25msr.checkTrack1> parity error ", 0);
					return 203;
				}
		}

		// XORing every byte, the last included, must leave the low six bits at zero.
		ucLRC &= 0x3f;
		if(ucLRC>0) 
		{
			logMsg("  <fjD25msr.checkTrack1> LRC error ", 0);
			return 204;
		}
		return 0;
	}

	/**
	 * Same checks as checkTrack1 for tracks 2 and 3, with 0x0b as the required first byte and
	 * five-bit characters.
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

		ucLRC=0;
		for(i=0; i<length; i++) 
		{
			ucLRC ^= Track23Buffer[startoffset + i];
			ucParity = Track23Buffer[startoffset + i];
			// The folds compare bit 4 with the inverse of the XOR of bits 0..3, which checks odd
			// parity over five bits. For 0x0b: bits 0..3 XOR to 1, the inverse is 0, and bit 4 is
			// 0, so the byte passes.
			ucParity ^=	( ucParity >> 2 );
			ucParity ^= ( ucParity >> 1 );
			ucParity ^= ( (byte)1 );
			if ((ucParity >> 4) != (ucParity & 1))
			{
				logMsg("  <fjD25msr.checkTrack23> parity error ", 0);
				return 203;
			}
		}
		// Only the low four bits of the running XOR must be zero.
		ucLRC &= 0x0f;
		if(ucLRC>0) 
		{
			logMsg("  <fjD25msr.checkTrack23> LRC error ", 0);
			return 204;
		}
		return 0;
	}

	

	//-------------------------------------------------------------------------
	public void claim (int timeout) throws JposException
	{


		// Throws when closed. A second claim returns without subscribing again.
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fD25jmsr.claim> service not opened");
		if (m_bClaimed== true) 
			return;

		// The callback must exist before subscribeKBD registers it with the native handler.
		setEventCallBack();


		// subscribe native KBD lib
		 try {
			nativeKBDHandler.subscribeKBD(2,MSRCallback,jposEntry);
			//set the trace state on the native code
			nativeKBDHandler.enableTrace(2,m_bEnableTrace);
		} catch (IOException ioe){
			throw new JposException(JposConst.JPOS_E_FAILURE,"<fjD25msr.claim> failed - " + ioe.getMessage());
		}

		// Set only after subscription succeeded. On an IOException the service stays unclaimed and
		// the exception is reported as JPOS_E_FAILURE.
		m_bClaimed = true; 

		// get firmware version from native library
		m_iFirmwareMajorVersion = nativeKBDHandler.getFirmwareMajorVersion();
		m_iFirmwareMiddleVersion = nativeKBDHandler.getFirmwareMiddleVersion();
		m_iFirmwareMinorVersion = nativeKBDHandler.getFirmwareMinorVersion();
		logMsg("<fjD25msr.claim> FirmwareMajorVersion = " + String.valueOf(m_iFirmwareMajorVersion), 0);
		logMsg("<fjD25msr.claim> FirmwareMiddleVersion = " + String.valueOf(m_iFirmwareMiddleVersion), 0);
		logMsg("<fjD25msr.claim> FirmwareMinorVersion = " + String.valueOf(m_iFirmwareMinorVersion), 0);
	}
	//-------------------------------------------------------------------------
	private int convertHardError(int error){
		int cvtError;

		// Maps native status codes to service codes: 0→0, 1→204, 4→111, 99→-111; any other value
		// passes through unchanged. run() tests for -111 to choose its card-level error branch.
		switch(error){
		case 0:
		cvtError = 0;
		break;
		case 1:
		cvtError = 204;
		break;
		case 4:
		cvtError = 111;
		break;
		case 99:
		cvtError = -111;
		break;
		default:
		cvtError = error;
		break;
		}
		logMsg("<fjD25msr.convertHardError> Error = " + error + "  cvtError = " + cvtError, 
				0);

		return cvtError;
	}    
	//-------------------------------------------------------------------------
	//Override DeviceService method
	protected  void getConfig(JposEntry je)
	{
		// Inherited settings are read first. m_iMaxNumTracks is then reset to 3 on every call, so
		// a null entry, a missing key or a rejected value leaves 3.
		super.getConfig(je);

		// get device specific config
		m_iMaxNumTracks = 3;
		if(je==null)
			return; 

		int temp;   
		if(je.hasPropertyWithName("MaxNumTracks"))
		{
			// A non-numeric value makes the Integer constructor throw NumberFormatException, which
			// this method does not catch. Values other than 2 or 3 are only logged.
			temp = new Integer((String)je.getPropertyValue("MaxNumTracks")).intValue();
			if (temp == 2 || temp == 3 )
			{
				m_iMaxNumTracks = temp;
				logMsg("<fjD25msr.getConfig> MaxNumTracks = " + String.valueOf(m_iMaxNumTracks),0);
			}
			else
			    logMsg("<fjD25msr.getConfig> invalid MaxNumTracks = " + String.valueOf(temp) + "using default of 2",0);
		}
		
		if(je.hasPropertyWithName("TransmitSentinels"))
		{
			// Boolean(String) yields true only for "true", ignoring case; any other text gives
			// false.
			m_bTransmitSentinelsConfig = (new Boolean((String)je.getPropertyValue("TransmitSentinels"))).booleanValue();
			logMsg("<fjD25msr.getConfig> -- TransmitSentinels = " + String.valueOf(m_bTransmitSentinelsConfig),0);
			
		}
		
	}
	//-------------------------------------------------------------------------
	public boolean getTransmitSentinels() throws JposException {
		// Reports the flag that decides whether parseMSRData keeps the leading and trailing bytes
		// of each track.
		if (m_iState == JposConst.JPOS_S_CLOSED) throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25msr.getTrack3Data> service not opened");
		logMsg("  <fjD25msr.getTransmitSentinels> Enabled = "+String.valueOf(m_bTransmitSentinels),0);
		return(m_bTransmitSentinels);
	}

	//-------------------------------------------------------------------------
	protected void initKBDHandler() throws JposException{
		logMsg("  <fjD25msr.initKBDHandler>", 0);
		// Keeps an existing handler. A null result from the factory is reported as JPOS_E_FAILURE,
		// which leaves open before any state changes.
		if (nativeKBDHandler==null){
			logMsg("  <fjD25msr.initKBDHandler> - New wrapper", 0);
			nativeKBDHandler = fjD25kbdhandler.getFJD25NativeKBDWrapper();
			if (nativeKBDHandler==null){
				throw new JposException(JposConst.JPOS_E_FAILURE,"<fjD25msr.initKBDHandler> fail to create KBD native library");
			}
		}
	}

	//-------------------------------------------------------------------------
	protected void initMSRData()
	{
		// Clears under the lock the property getters use, so a getter sees either the old values
		// or the cleared ones.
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
	protected void KBDOutput(int Command)throws JposException{
		// Maps a command code to the arguments for makeKBDCommand: 2 enables the reader, 3
		// disables it, and 10 to 13 request manageability data. Any other code returns without
		// sending or sleeping.
		byte[] KBCommand = { 0 };
		
		if (Command == 2) {
			KBCommand = nativeKBDHandler.makeKBDCommand(0x08, 3, 1, 1, 7);
			logMsg("<fjD25msr.KBDOutput> enable MSR", 0);
		} 
		else if (Command == 3) {
			KBCommand = nativeKBDHandler.makeKBDCommand(0x07, 3, 1, 0, 0);
			logMsg("<fjD25msr.KBDOutput> disable MSR", 0);
		} 
		else if (Command == 10) {
			KBCommand = nativeKBDHandler.makeKBDCommand(0x06, 0, 10, 0, 0);
			logMsg("<fjD25msr.KBDOutput> Manageability - 1", 0);
		} 
		else if (Command == 11) {
			KBCommand = nativeKBDHandler.makeKBDCommand(0x07, 0, 11, 1, 0);
			logMsg("<fjD25msr.KBDOutput> Manageability - 2", 0);
		} 
		else if (Command == 12) {
			KBCommand = nativeKBDHandler.makeKBDCommand(0x06, 0, 12, 0, 0);
			logMsg("<fjD25msr.KBDOutput> Manageability - 3", 0);
		} 
		else if (Command == 13) {
			KBCommand = nativeKBDHandler.makeKBDCommand(0x06, 0, 13, 0, 0);
			logMsg("<fjD25msr.KBDOutput> Manageability - 4", 0);
		} 
		else {
			return;
		}
		// The command goes to device 2. An IOException becomes JPOS_E_FAILURE whichever command
		// was sent.
		try {
			nativeKBDHandler.outputKBDDevice(2,  KBCommand,   KBCommand.length);
		} catch (IOException ioe) {
			logMsg("<fjD25msr.KBDOutput> fail to disable MSR, IOException= "+ ioe.getMessage(), 0);
			throw new JposException(JposConst.JPOS_E_FAILURE,"<fjD25msr.KBDOutput> fail to disable MSR");
		}
		
		// The 500 ms pause after every command makes each device enable or disable, and each
		// statistics request, take at least half a second.
		try { Thread.sleep(500); } catch(InterruptedException e){};
	}
	
	//-------------------------------------------------------------------------
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		// A second open without close throws JPOS_E_ILLEGAL.
		if (m_iState != JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_ILLEGAL,"<fjD25msr.open> Service already opened");

		// Config must be read before anything else, since open copies m_bTransmitSentinelsConfig a
		// few steps later.
		getConfig(jposEntry);  // Get config values from JposConfig

		initKBDHandler(); // instantiate the proper KBD native Wrapper for this device 

		m_DCCallBack  = cb;

		// Kept when already present; close nulls it, so a reopen gets a new, empty queue.
		if(MSRInputQueue==null)
			MSRInputQueue = new Vector();

		//set all member data to initial value
		m_iTracksToRead = 7;
		// Per-open defaults: all three tracks selected, decoding and parsing on, events off, error
		// reporting type 0.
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
		m_bCapTransmitSentinels = true;
		if(m_bTransmitSentinelsConfig==true){
			logMsg("<fjD25msr.Open> -- m_bTransmitSentinels = true -- from Config",0);
			m_bTransmitSentinels = true; // user can get and set value
		}
		else{
			m_bTransmitSentinels = false; 
		}


		initMSRData();

		// initialize events
		m_Semaphore1 = new semhandle();
		// Events and semaphores have to exist before either thread starts, because both threads
		// wait on them at once.
		m_Semaphore2 = new semhandle();

		m_EvtTerminateDataThread = new eventhandle(false,false);
		m_EvtDataQueued = new eventhandle(false,false);
		m_EvtDataEventEnabled = new eventhandle(false,false);

		// set an array of events to semaphore
		m_Sem1Events = new eventhandle[2];
		m_Sem2Events = new eventhandle[1];
		m_Sem1Events[0] = m_EvtTerminateDataThread;
		m_Sem1Events[1] = m_EvtDataEventEnabled;
		m_Semaphore1.setSemaphore(m_Sem1Events);

		m_Sem2Events[0] = m_EvtDataQueued;
		m_Semaphore2.setSemaphore(m_Sem2Events);

		// start the event dispatch thread
		new Thread(this).start();
		// The state becomes idle only after the dispatch thread has been started.
		m_iState = JposConst.JPOS_S_IDLE;
		m_bCapTransmitSentinels = true; // support sentinels
		
		
		    // Created before InputThread starts, because the thread reads this queue under its
		    // lock on every pass.
		    if (MSRTrackDataQueue == null)
		    	MSRTrackDataQueue = new Vector();
		    
		    // Only one InputThread per open. close nulls the reference so the next open starts a
		    // new one.
		    if(inputThread==null){
		    	inputThread = new InputThread();
		        inputThread.start();
		    }
		    
		    m_DataCount=0;

	}
	//-------------------------------------------------------------------------
	//Override DeviceService method
	public void close () throws JposException
	{


		// Closing a service that is not open throws JPOS_E_ILLEGAL.
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_ILLEGAL,"<fjD25msr.close> service is not opened");

		// Release first, so the device disable and the unsubscribe run while the handler is still
		// set.
		if (m_bClaimed)
			release();

		// The flag is set before the events are signalled, so each thread sees it as soon as it
		// wakes and exits.
		m_bTerminated = true;
		synchronized(semSem1Access){

		m_Semaphore1.setEvent(m_EvtTerminateDataThread);
		}
		synchronized(semSem2Access){
		m_Semaphore2.setEvent(m_EvtDataQueued);
		}


		m_iState = JposConst.JPOS_S_CLOSED;

		// After this, both threads can only exit. Reopening builds new events and semaphores.
		m_EvtTerminateDataThread = null;
		m_EvtDataQueued = null;
		m_EvtDataEventEnabled = null;
		m_Sem1Events = null;
		m_Sem2Events = null;

		m_Semaphore1 = null;
		m_Semaphore2 = null;
		
		// The lock is held while the queue is emptied and nulled, so a callback in progress
		// finishes its append first.
		synchronized(semMSRInputQueue){
		if(MSRInputQueue.size()>0)
			MSRInputQueue.removeAllElements();
		MSRInputQueue = null;
		}

		//reset the trace state on the native code
		if (nativeKBDHandler != null) {
			// Turns native tracing off before the handler reference is dropped; initKBDHandler
			// fetches a handler again on the next open.
			nativeKBDHandler.enableTrace(2,false);
			nativeKBDHandler = null;
		}

		m_DCCallBack = null;
		
		inputThread = null;
	    synchronized(semMSRTrackDataQueue){
	      if (MSRTrackDataQueue.size() > 0)
	        MSRTrackDataQueue.removeAllElements();

	      MSRTrackDataQueue = null;
	    }
	    

	}
	//-------------------------------------------------------------------------
	public void release() throws JposException
	{

		// Release is only allowed while open and claimed.
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.release> service not opened");

		if (m_bClaimed == false)
			throw new JposException (JposConst.JPOS_E_NOTCLAIMED,"<fjD25msr.release> service is not claimed");

		// Sends the disable command (KBDOutput 3), then resets the data-event-enabled event so
		// run() blocks again.
		setDeviceEnabled(false);
		setDataEventEnabled(false);

		try {
			// Unsubscribing stops native callbacks for device 2. An IOException here leaves
			// m_bClaimed true.
			nativeKBDHandler.unSubscribe(2);
		} catch (IOException ioe) {
			throw new JposException(JposConst.JPOS_E_FAILURE,"<fjD25msr.release> fail to unsubscribe KBD service event handler");
		}

		if (MSRCallback!= null)
			MSRCallback = null;

		// release input queue
		synchronized (semMSRInputQueue){
		// Discards any card buffers and track packets not yet dispatched.
		if (MSRInputQueue.size() > 0)
			MSRInputQueue.removeAllElements();
		}

		m_bClaimed = false;
		
		
	    synchronized(semMSRTrackDataQueue){
	      if (MSRTrackDataQueue.size() > 0)
	        MSRTrackDataQueue.removeAllElements();
	    }

	}
	//-------------------------------------------------------------------------
	public void clearInput() throws JposException
	{
		// Clearing input requires an open, claimed service.
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.clearInput> service not opened");

		if (m_bClaimed == false)
			throw new JposException (JposConst.JPOS_E_NOTCLAIMED,"<fjD25msr.clearInput> service is not claimed");


		synchronized (semMSRInputQueue)
		{
		MSRInputQueue.removeAllElements();
		}
		
		// Returning to idle is how the error state set by run() ends after an error event.
		m_iState = JposConst.JPOS_S_IDLE;
	    synchronized(semMSRTrackDataQueue){
	      if (MSRTrackDataQueue.size() > 0)
	        MSRTrackDataQueue.removeAllElements();     	
	    }
	    synchronized (semMSRInputQueue){
		if (MSRInputQueue.size() > 0)
			MSRInputQueue.removeAllElements();
		// Both queues are emptied and DataCount goes back to 0 under the input queue lock.
		m_DataCount=0;
	    }

	}
	//-------------------------------------------------------------------------
	protected void decodeTrack1Data()	
	{	
		// Decode Track 1	
		byte[] DecodedData = new byte[m_Track1Data.length];	
		byte Data;	
		byte cData;	
		int   iCount;	
		int   i;	


		// Decodes in place: each byte becomes (b & 0x3F) + 32, so raw 0x05 and raw 0x45 both
		// become 37.
		for(iCount = 0;iCount < m_Track1Data.length;iCount++)
		{	
			cData = (byte)m_Track1Data[iCount]; 	
			Data = (byte)((cData & 0x3F) + 32);  	
			DecodedData[iCount] = Data; 	
		}	

		for(i=0;i<DecodedData.length;i++) 	
		{	
			m_Track1Data[i] = DecodedData[i]; 	
		}	
	}
	//-------------------------------------------------------------------------
	protected void decodeTrack23Data(byte[] Track23Data)	
	{	
		// Decode Track 2 and track 3	

		byte[] DecodedData = new byte[Track23Data.length];	
		byte Data;	
		byte cData;	
		int   iCount;	
		int   i;	


		// Decodes the array passed in, in place: each byte becomes (b & 0x0F) + 48, so raw 0x13
		// becomes 3 + 48 = 51.
		for(iCount = 0;iCount < Track23Data.length;iCount++)
		{	
			cData = (byte)Track23Data[iCount]; 	
			Data = (byte)((cData & 0x0F) + 48);  	
			DecodedData[iCount] = Data; 	
		}	

		for(i=0;i<DecodedData.length;i++) 	
		{	
			Track23Data[i] = DecodedData[i]; 	
		}	
	}
	
	//-------------------------------------------------------------------------
	protected int ckErrorMSRData(byte [] MSRData) {
		// Walks the same record layout as ckParseMSRData and returns the converted status of the
		// first record whose status is nonzero. It returns 0 when every record it walks has status
		// 0.
		int     iNumTrack = 0;
		int     iLen = 0;
		int     iRC = 0;
		int     iTrackID = 0;
		int     iTrackLen = 0;
		int     iTrackDataOffset = 0;
		int     iTrackStatus = 0;
		int     iDataLen = 0;
		int     j = 0;
		int     iDataOffset = 0;

	    int MSRLength = MSRData.length;
		iLen = 0;
			
		// check # of tracks and # of data
		for (iNumTrack=0; (iNumTrack<m_iMaxNumTracks && iLen<MSRLength); iNumTrack++){
			
			iTrackID = MSRData[iLen+0];
			iTrackStatus = MSRData[iLen+1];
			// A status-0 record is [id][0][len][len bytes]; any other status is a two-byte
			// [id][status] record with no data.
			if (iTrackStatus == 0){
				iTrackLen = bytesToInt(MSRData, iLen + 2, 1); // get track length
				iTrackDataOffset = iLen+3;
				iLen = iLen + iTrackLen + 3;
				continue;
			}else
			{
				iTrackLen = 0;
				iTrackDataOffset = iLen+2;
				iLen = iLen + iTrackLen + 2;
				logMsg("<fjD25msr.ckErrorMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
				0); 	 
				return convertHardError(iTrackStatus);
			}
		}
		return 0;

	}
//-------------------------------------------------------------------------
	protected int ckParseMSRData(byte [] MSRData) {
		// Classifies a joined card buffer without changing any property. It returns -111 at once
		// for a status-99 record, 201 for an unknown track id, and 202 for a selected track that
		// is too long. It also returns the converted status of a bad selected track when the
		// reporting type is 0, and otherwise 111 when some selected track recorded an error, or 0.
		int     iNumTrack = 0;
		int     iLen = 0;
		int     iRC = 0;
		int     iTrackID = 0;
		int     iTrackLen = 0;
		int     iTrackDataOffset = 0;
		int     iTrackStatus = 0;
		int     iDataLen = 0;
		int     j = 0;
		int     iDataOffset = 0;
	    int MSRLength = MSRData.length;
	    int t_Track1Status=0;
	    int t_Track2Status=0;
	    int t_Track3Status=0;
	    int t_Track4Status=0;
		iLen = 0;
			
		// check # of tracks and # of data
		for (iNumTrack=0; (iNumTrack<m_iMaxNumTracks && iLen<MSRLength); iNumTrack++){
			
			iTrackID = MSRData[iLen+0];
			// The status is masked with 0xFF so it is read as 0..255 and the comparison with 99
			// works.
			iTrackStatus = MSRData[iLen+1]&0xFF;
			// Example: 01 00 05 followed by 5 data bytes is a track 1 record, and the next record
			// starts at index 8. A record 02 04 is two bytes long, so the next one starts 2 bytes
			// later.
			if (iTrackStatus == 0){
				iTrackLen = bytesToInt(MSRData, iLen + 2, 1); // get track length
				iTrackDataOffset = iLen+3;
				iLen = iLen + iTrackLen + 3;
			}else
			{
				iTrackLen = 0;
				iTrackDataOffset = iLen+2;
				iLen = iLen + iTrackLen + 2;
			}
			
		    if (iTrackStatus != 0) 
		    {
			    // Status 99 ends parsing whatever m_iTracksToRead and m_iErrorReportingType say.
			    // The {99, 99} marker from InputThread takes this path.
			    if(iTrackStatus == 99 ){//fatal (unrecoverable) card error 
				    logMsg("<fjD25msr.ckParseMSRData> EL_INPUT_DATA; id = "+iTrackID + " status = " + iTrackStatus, 
					        0);
				    return convertHardError(iTrackStatus);
			    }
  
		    }

    
			// Every record reaches this switch, so an id other than 1 to 3 returns 201 even when
			// its track is not selected.
			switch (iTrackID) {
			case 1:
					if ((m_iTracksToRead & 1) == 1) {
						// about track data
						if (iTrackStatus == 0)  
						{
							t_Track1Status = convertHardError(iTrackStatus);
						}
						else 
						{ 
							// Reporting type 0 stops at the first bad selected track, for example
							// status 1 returns 204. Type 1 stores the code and goes on to the next
							// record.
							if(m_iErrorReportingType == 0)
							{
								logMsg("<fjD25msr.ckParseMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
								0);

								return convertHardError(iTrackStatus);
							}
							else
							{
								t_Track1Status = convertHardError(iTrackStatus);
							}
						}
						 	
						// The length is one unsigned byte (0..255). The limits are 79 for track 1,
						// 40 for track 2 and 107 for track 3, and a longer selected track returns
						// 202.
						if(iTrackLen>=0 && iTrackLen<=79){ 
		
					    }else{
					    	// bad track 1 data length
							logMsg("<fjD25msr.ckParseMSRData> invalid track1 length", 0);
							return 202;
					    }
					}
				break;
			case 2:
					if ((m_iTracksToRead & 2) == 2) {
						// about track data
						if (iTrackStatus == 0)  
						{
							t_Track2Status = convertHardError(iTrackStatus);
						}
						else 
						{
							if(m_iErrorReportingType == 0)
							{
								logMsg("<fjD25msr.ckParseMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
								0);

								return convertHardError(iTrackStatus);
							}
							else
							{
								t_Track2Status = convertHardError(iTrackStatus);
							}							
						}



						if(iTrackLen>=0 && iTrackLen<=40){ 
							
					    }else{
					    	// bad track 2 data length
							logMsg("<fjD25msr.ckParseMSRData> invalid track2 length", 0);
							return 202;
					    }
					}
				break;
			case 3:
					if ((m_iTracksToRead & 4) == 4) {
						// about track data
						if (iTrackStatus == 0)  
						{
							t_Track3Status = convertHardError(iTrackStatus);
						}
						else 
						{
							if(m_iErrorReportingType == 0)
							{
							logMsg("<fjD25msr.ckParseMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
									0);

							return convertHardError(iTrackStatus);
							}
							else
							{
								t_Track3Status = convertHardError(iTrackStatus);
							}							
						}
							

						if(iTrackLen<0||iTrackLen>107){ 
							// bad track 3 data length
							logMsg("<fjD25msr.parseMSRData> invalid track3 length", 0);
							return 202;
						}

					}
				break;
			default:
				logMsg("<fjD25msr.parseMSRData> invalid track ID", 0);
				return 201;
			}
		}
        
		// Only reachable with nonzero track statuses when the reporting type is 1, because type 0
		// has already returned.
		if(t_Track1Status !=0 || t_Track2Status !=0 || t_Track3Status !=0){
			return 111;
		}
		else{
			return 0;
		}
	}
	
	
	//-------------------------------------------------------------------------
	protected int parseMSRData(byte [] MSRData){
		// Same walk as ckParseMSRData, but it also fills m_Track1Status..m_Track3Status and the
		// track data and name fields. The callers clear the properties first through initMSRData.
		int     iNumTrack = 0;
		int     iLen = 0;
		int     iRC = 0;
		int     iTrackID = 0;
		int     iTrackLen = 0;
		int     iTrackDataOffset = 0;
		int     iTrackStatus = 0;
		int     iDataLen = 0;
		int     j = 0;
		int     iDataOffset = 0;
	    int MSRLength = MSRData.length;
		iLen = 0;
			
		// check # of tracks and # of data
		for (iNumTrack=0; (iNumTrack<m_iMaxNumTracks && iLen<MSRLength); iNumTrack++){
			
			iTrackID = MSRData[iLen+0];
			// Masked read as in ckParseMSRData, so status 99 matches and the fatal case returns
			// -111.
			iTrackStatus = MSRData[iLen+1]&0xFF;
			if (iTrackStatus == 0){
				iTrackLen = bytesToInt(MSRData, iLen + 2, 1); // get track length
				iTrackDataOffset = iLen+3;
				iLen = iLen + iTrackLen + 3;
			}else
			{
				iTrackLen = 0;
				iTrackDataOffset = iLen+2;
				iLen = iLen + iTrackLen + 2;
			}
			
		    if (iTrackStatus != 0) 
		    {
			    if(iTrackStatus == 99 ){//fatal (unrecoverable) card error 
				    logMsg("<fjD25msr.parseMSRData> EL_INPUT_DATA; id = "+iTrackID + " status = " + iTrackStatus, 
					        0);
				    return convertHardError(iTrackStatus);
			    }
  
		    }

    
			switch (iTrackID) {
			case 1:
				//Append Surname; FirstName etc.
					if ((m_iTracksToRead & 1) == 1) {
						// about track data
						 if (iTrackStatus == 0)  
						 {
							 m_Track1Status = convertHardError(iTrackStatus);
						 }
						 else 
						 {
								if(m_iErrorReportingType == 0)
								{
									logMsg("<fjD25msr.ckParseMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
									0);

									return convertHardError(iTrackStatus);
								}
								else
								{
									m_Track1Status = convertHardError(iTrackStatus);
								}	
						 }

						 // With a nonzero status, the track's data stays as initMSRData left it:
						 // an empty array.
						 if(m_Track1Status!=0) {
						 }	
					     else if ((iTrackLen > 0 && iTrackLen <= 79) && 
							 iTrackLen > 3 && m_Track1Status==0 ) {
					    	// Slicing example for iTrackLen 40. With sentinels, bytes 0..38 are
					    	// kept (39 bytes, only the last dropped). Without sentinels, bytes
					    	// 1..37 are kept (37 bytes, the first and the last two dropped). A
					    	// length of 3 or less sets status 202.
					    	if(m_bTransmitSentinels==true){
					    		iDataLen = iTrackLen - 1;
					    		j = 0;
					    	}
					    	else{
					    		iDataLen = iTrackLen - 3;
					    		j = 1;
					    	}
					    	
					        m_Track1Data = new byte[iDataLen];
					        for (int i=0; i < iDataLen; i++) {
					            m_Track1Data[i] = MSRData[iTrackDataOffset + j++];
					        }
	

					        // Decoding must come before field parsing, because parseTrack1Data
					        // searches for separator values in the decoded bytes.
					        if (m_bDecodeData){
					            decodeTrack1Data();
					        }
					            
					    	// With sentinels the leading byte is still in the array, so field
					    	// parsing starts at offset 1.
					    	if (m_bParseDecodeData == true){
					    		logMsg("<fjD25msr.parseMSRData> Parse Decode Data Track 1", 0);
					    		iDataOffset = 0;
					    		if(m_bTransmitSentinels==true)
					    			iDataOffset = 1; 
					    		parseTrack1Data(iDataOffset);
					    	}
					    }else{
					    	// bad track 1 data length
							logMsg("<fjD25msr.parseMSRData> invalid track1 length", 0);
							m_Track1Status=202;
					    }
					}else{
				    	m_Track1Status=0;
					}
				break;
			case 2:
				//Append AccountNumber, ExpirationDate, ServiceCode
					if ((m_iTracksToRead & 2) == 2) {
						// about track data
						if (iTrackStatus == 0)  
						{
							m_Track2Status = convertHardError(iTrackStatus);
						}
						else 
						{
								if(m_iErrorReportingType == 0)
								{
									logMsg("<fjD25msr.ckParseMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
									0);

									return convertHardError(iTrackStatus);
								}
								else
								{
									m_Track2Status = convertHardError(iTrackStatus);
								}							
						}

						// Track 2 follows the track 1 rules with a 40-byte limit. Its fields are
						// parsed by parseTrack2Data, which overwrites the account number,
						// expiration date and service code taken from track 1.
						if(m_Track2Status!=0) {
						}
						else if ((iTrackLen > 0 && iTrackLen <= 40) && 
								iTrackLen > 3 && m_Track2Status==0 ) {
					    	if(m_bTransmitSentinels==true){
					    		iDataLen = iTrackLen - 1;
					    		j = 0;
					    	}
					    	else{
					    		iDataLen = iTrackLen - 3;
					    		j = 1;
					    	}
					        m_Track2Data = new byte[iDataLen];
					        for (int i=0; i < iDataLen; i++) {
					            m_Track2Data[i] = MSRData[iTrackDataOffset + j++];
					            
					        }
					        if (m_bDecodeData)
					            decodeTrack23Data(m_Track2Data);

	
					    	if (m_bParseDecodeData == true){
					    		logMsg("<fjD25msr.parseMSRData> Parse Decode Data Track 2", 0);
					    		iDataOffset = 0;
					    		if(m_bTransmitSentinels==true)
					    			iDataOffset = 1; 
					    		parseTrack2Data(iDataOffset);
					    	}
						
					    }else{
					    	// bad track 2 data length
							logMsg("<fjD25msr.parseMSRData> invalid track2 length", 0);
							m_Track2Status=202;
					    }
					}else{
				    	m_Track2Status=0;
					}
				break;
			case 3:
					if ((m_iTracksToRead & 4) == 4) {
						// about track data
						if (iTrackStatus == 0)  
						{
							m_Track3Status = convertHardError(iTrackStatus);
						}
						else 
						{
								if(m_iErrorReportingType == 0)
								{
								logMsg("<fjD25msr.ckParseMSRData> bad data; id = "+iTrackID + " status = " + iTrackStatus, 
										0);

								return convertHardError(iTrackStatus);
								}
								else
								{
									m_Track3Status = convertHardError(iTrackStatus);
								}							
						}
							

						if(m_Track3Status!=0) {
						}	
						else if ((iTrackLen > 0 && iTrackLen <= 107) && 
								iTrackLen > 3 && m_Track3Status==0 ) {
					    	// Track 3 is sliced and decoded like track 2 but has no field parsing.
					    	if(m_bTransmitSentinels==true){
					    		iDataLen = iTrackLen-1;
					    		j = 0;
					    	}
					    	else{
					    		iDataLen = iTrackLen-3;
					    		j = 1;
					    	}
					    	
					        m_Track3Data = new byte[iDataLen];

					        for (int i=0; i < iDataLen; i++) {
					            m_Track3Data[i] = MSRData[iTrackDataOffset +j++];
					        }
					        if (m_bDecodeData)
					            decodeTrack23Data(m_Track3Data);
					    
					    }
						else{
					    	// bad track 3 data length
							logMsg("<fjD25msr.parseMSRData> invalid track3 length", 0);
							m_Track3Status=202;
					    }
					}else{
				    	m_Track3Status=0;
					}
				break;
			default:
				    logMsg("<fjD25msr.parseMSRData> invalid track ID", 0);
					return 201;
			}
		}
		// Returns 111 when any track status is nonzero, including the 202 set for a length out of
		// range.
		if(m_Track1Status !=0 ||m_Track2Status !=0 ||m_Track3Status !=0 ){
			return 111;
		}
		else{
			return 0;
		}
			
	}

	
	
	
	

	//-------------------------------------------------------------------------
	protected void parseTrack1Data(int iOffset){
		// Reads decoded track 1 in the order first byte, account number, name parts, expiration
		// date, service code, discretionary data. Each field is cut at the separator bytes tested
		// below.
		int   j;
		int iLength=0;
		iLength=m_Track1Data.length;
		int iCount;

		logMsg("  <fjD25msr.parseTrack1Data> length = "+String.valueOf(iLength), 0);

        // The first decoded byte must be 0x42. When it is not, the method returns without touching
        // any field.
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
		
        // Skips the checked byte; the account number starts right after it.
        iOffset++;
        
		//0-20 pan
		for( iCount=0;iCount<(20)&&iOffset+iCount<iLength&&m_Track1Data[iOffset+iCount]!=0x5e;iCount++);  //found the first separator 
		// The account number is at most 20 bytes and must end on 0x5e. With iLength 60 and the
		// separator found at iCount 16, the 60 - 16 >= 12 check passes. When the checks fail, only
		// the fields cleared above remain, all empty.
		if(iOffset+iCount>=iLength || m_Track1Data[iOffset+iCount]!=0x5e || iLength-iCount<(12)){ 
			logMsg("  <fjD25msr.parseTrack1Data> invalid data", 0); 
			return;
		}

		m_strAccountNumber=new String(m_Track1Data,iOffset,iCount);

		// strip spaces from the account number
		{
			// The bytes are copied without 0x20 (space) bytes: 8 bytes with two spaces give a
			// 6-character account number.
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
		// Skips the separator that ended the account number.
		iOffset++;

		//name
		for (iCount=0;iCount<(iLength-iOffset)&&m_Track1Data[iOffset+iCount]!=0x2f&&m_Track1Data[iOffset+iCount]!=0x5e&&m_Track1Data[iOffset+iCount]!=0x3f;iCount++);
		// The surname runs to the first 0x2f, 0x5e or 0x3f, or to the end of the data.
		m_strSurname=new String(m_Track1Data,iOffset,iCount);

		//first name
		iOffset+=iCount;
		// Only a surname that ended on 0x2f is followed by a first name. A 0x5e or 0x3f goes
		// straight to the date.
		if (m_Track1Data[iOffset]!=0x5e&&m_Track1Data[iOffset]!=0x3f){
			iOffset++;

			// The first name is at most 26 bytes and stops at 0x5e, 0x20 or 0x2e.
			for( iCount=0;iCount<(26)&&m_Track1Data[iOffset+iCount]!=0x5e&&m_Track1Data[iOffset+iCount]!=0x20&&m_Track1Data[iOffset+iCount]!=0x2e;iCount++);  

			m_strFirstName=new String(m_Track1Data,iOffset,iCount);	
			iOffset +=iCount;

			//separator
			if(m_Track1Data[iOffset]==0x20 ){ //start with 'space'
				//ignor space
				while(m_Track1Data[iOffset]==0x20){
					iOffset ++;
				}

				//middle initial
				if(m_Track1Data[iOffset]>=0x41&&m_Track1Data[iOffset]<=0x5a){
					// After any run of 0x20 bytes, a single byte in 0x41..0x5a is taken as the
					// middle initial.
					m_strMiddleInitial=new String(m_Track1Data,iOffset,1);
					iOffset ++;
				}
			}

			//title
			if (m_Track1Data[iOffset]==0x2e){
				// A 0x2e introduces the title: up to 26 bytes ending at 0x5e or 0x20.
				iOffset++;

				for(iCount=0;iCount<(26)&&m_Track1Data[iOffset+iCount]!=0x5e&&m_Track1Data[iOffset+iCount]!=0x20;iCount++);
				m_strTitle=new String(m_Track1Data,iOffset,iCount);	
				iOffset +=iCount;

			}

			if (m_Track1Data[iOffset]!=0x5e){
				// Skips any remaining name bytes up to the next 0x5e, but never past offset 50.
				while (m_Track1Data[iOffset]!=0x5e&&iOffset<50){
					iOffset++;
				}
			}
		}

		//date
		iOffset ++;
		// The separator is skipped, then 4 bytes of date and 3 of service code are taken, each
		// only if enough bytes remain.
		if((iLength - iOffset)>=(4)){
			m_strExpirationDate=new String(m_Track1Data,iOffset , 4);
			iOffset +=4; 
		}

		//service code
		if((iLength - iOffset)>=(3)){
			m_strServiceCode=new String(m_Track1Data,iOffset , 3);
			iOffset +=3; 
		}

		//DiscretionaryData
		int iEnd = m_bTransmitSentinels ? 1 : 0;
		if((iLength - iOffset-iEnd)>0){
			m_Track1DiscretionaryData=new byte[iLength - iOffset-iEnd];
			for(j=0;j<(iLength - iOffset-iEnd);j++)
			{
				m_Track1DiscretionaryData[j]=m_Track1Data[iOffset+j];		
			}
		}

	}

	//-------------------------------------------------------------------------
	protected void parseTrack2Data(int iOffset)
	{
		int   j;
		int   iCount;
		
				// These three fields are cleared even when track 1 set them, so track 2 values
				// replace them.
				m_strAccountNumber="";
				m_strExpirationDate="";
				m_strServiceCode="";
				
				int iLength=m_Track2Data.length;
				logMsg("  <fjD25msr.parseTrack2Data> length = "+String.valueOf(iLength), 0); 

				//0-20 PAN
				for( iCount=0;iCount<(20)&&iOffset+iCount<iLength&&m_Track2Data[iOffset+iCount]!=0x3d&&m_Track2Data[iOffset+iCount]!=0x3f;iCount++);
				// No separator (0x3d or 0x3f) within 20 bytes before the end means invalid data;
				// only the cleared fields remain.
				if(iOffset+iCount>=iLength) {
					logMsg("  <fjD25msr.parseTrack2Data> invalid data", 0); 
					return;
				}
				if(m_Track2Data[iOffset+iCount]==0x3d||m_Track2Data[iOffset+iCount]==0x3f)
					m_strAccountNumber=new String(m_Track2Data,iOffset,iCount);


				// Example with iLength 30 and the separator at iCount 16. iOffset moves to 17; the
				// date is bytes 17..20 and the service code bytes 21..24. The discretionary data
				// is the remaining 5 bytes, or 4 with sentinels. Fewer than 7 bytes after the
				// account number stops after the account number.
				if (iLength-iCount < (7)){
					logMsg("  <fjD25msr.parseTrack2Data> warning: no separator; no service code; no exp date" , 0); 
					return; 
				}

				iOffset+=iCount;

				//Separator
				iOffset ++;

				//date
				if ((iLength - iOffset)>=(4)){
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
				if((iLength - iOffset-iEnd)>0){
					m_Track2DiscretionaryData=new byte[iLength - iOffset-iEnd];
					for(j=0;j<(iLength - iOffset-iEnd);j++)
					{
						m_Track2DiscretionaryData[j]=m_Track2Data[iOffset+j];		
					}
				}

	}

	/**
	 * Shortcut that copies from index 0.
	 */
	private static Object resize(Object array, int newLength) {
		return resize(array, 0, newLength);
	}

	/**
	 * Makes a new array of the same component type and copies min(oldLength - offset, newLength)
	 * elements. A 10-byte array grown to 18 keeps its 10 bytes, followed by 8 zeros.
	 */
	private static Object resize(Object array, int offset, int newLength) {
		Class c = array.getClass();
		Object newArray = Array.newInstance(c.getComponentType(), newLength);
		int oldLength = Array.getLength(array);// array.length
		System.arraycopy(array, offset, newArray, 0, Math.min(oldLength
				- offset, newLength));

		return newArray;
	}

	//-------------------------------------------------------------------------
	//Override Runnable method
	public  void run()
	{
        // Dispatch loop: wait on Semaphore1, and while data events are enabled and not frozen take
        // one card buffer, check it, parse it and fire one event. The data-event-enabled event is
        // not reset here, so while it stays set the loop comes round about every 300 ms.
        byte[] rawMSRData = new byte[256];
        int     iRC = 0;
        int     iRawLength = 0;
        int     iEvtIndex = 0; // event index
        int     iQuesize=0;
        int     iErrorResponse;

		  	

		while(m_bTerminated!=true) {
			//wait for event
			iEvtIndex = m_Semaphore1.waitForMultipleObjects(-1);

			// The code reads the result as a bit mask: bit 1 means terminate, bit 2 means data
			// events were enabled.
			if ((iEvtIndex&1)==1)
				break;
			if ((iEvtIndex&2)==2){
				if (m_bTerminated==true){ 
					return;
				}

				// Frozen or disabled events leave queued buffers untouched until the state
				// changes.
				if (m_bDataEventEnabled==true && m_bFreezeEvents!=true){

					iRawLength = 0;
					iQuesize=0;
					synchronized (semMSRInputQueue){

						// search Input Queue for data packet
						iQuesize = MSRInputQueue.size();
						if (iQuesize > 0){
							Object obj = MSRInputQueue.firstElement();
							rawMSRData = (byte[]) obj;
							iRawLength = rawMSRData.length;
							MSRInputQueue.removeElementAt(0); // remove this packet from queue

							logMsg("<fjD25msr.thread> received MSR data from Input Queue, length = " + String.valueOf(iRawLength), 
									0);
							logDebugBuf(" <fjD25msr.thread> MSR data packet = ", rawMSRData);
						}
					}
					if(iQuesize>0){
						// Checked again, because m_iTracksToRead, m_iErrorReportingType or
						// m_iMaxNumTracks may have changed since InputThread queued the buffer.
						iRC = ckParseMSRData(rawMSRData);
						if(iRC == 0){
							
							m_Track1Status=0;			
							m_Track2Status=0;
							m_Track3Status=0;
							m_Track4Status=0;

							logMsg("<fjD25msr.thread> Parse MSR Data "+String.valueOf(iRawLength), 0);
							
							// Clearing and parsing under the property lock keeps getters from
							// seeing a mix of old and new fields.
							synchronized (semMSRProperty){
								initMSRData(); // initialize MSR data
								parseMSRData(rawMSRData); // parse track data and fill in property
							}

							logMsg("<fjD25msr.thread> Parse MSR Return Code = " + String.valueOf(iRC), 0);
							// Packs the track lengths into the status: track 1 in the low byte,
							// track 2 shifted 8 bits, track 3 shifted 16. Lengths 76, 37 and 0
							// give 76 + (37 << 8) = 9548.
							int iDataEventStatus = 0;
							
							if (m_Track1Data.length > 0) {
			                    iDataEventStatus += m_Track1Data.length;
			                }
			                if (m_Track2Data.length > 0) {
			                    iDataEventStatus += (m_Track2Data.length << 8);
			                }
			                if (m_Track3Data.length > 0) {
			                    iDataEventStatus += (m_Track3Data.length << 16);
			                }
			                
			                // When all three tracks are empty, for example with none of them
			                // selected, no event fires. The buffer is still consumed and DataCount
			                // is not decremented.
			                if (iDataEventStatus != 0) {
					                
					            // data events are one shot: disable before firing
					            try { setDataEventEnabled(false); } catch(JposException je) {}

					            //Disable the device if AutoDisable is true
					            if (m_bAutoDisabled == true){
					            	try { setDeviceEnabled(false); } catch(JposException je) {}
					       
					            }
					            // Data events are turned off first, which also resets the
					            // Semaphore1 event. The loop then blocks after this event until
					            // the application enables data events again.
					            logMsg("<fjD25msr.thread> fires data event - Event Status = " + iDataEventStatus
					            		+ " DataEventEnabled = " + m_bDataEventEnabled, 0);

					            
					            // DataCount drops by one for each data event fired.
					            m_DataCount--;
					            //fired data event
					            DataEvent de = new DataEvent("MSR", iDataEventStatus);
					            m_DCCallBack.fireDataEvent(de);
					            logMsg("<fjD25msr.thread> Return from Data event", 0);
			                	
			                }
						}
						else{
							
								if(m_iErrorReportingType==0){
									// Reporting type 0. For -111 (status 99 or the {99, 99}
									// marker) the error event carries extended code 0 and locus 3,
									// and input is cleared only if the listener sets the response
									// to 12.
									if(iRC == -111 ){
										m_iState = JposConst.JPOS_S_ERROR;
										
									      logMsg("<fjD25msr.thread> fires error event - locus = EL_INPUT_DATA card level", 0);
									      iErrorResponse = 13 ; 
									      ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_FAILURE ,
									    		                          0 , 3, iErrorResponse);
									      m_DCCallBack.fireErrorEvent(ee);
									      logMsg("<fjD25msr.thread> Return from error event - Card level", 0);	
									      if (ee.getErrorResponse() == 12){
									    	  try { clearInput(); } catch(JposException je) {} 	
									      }										
									}
									else{
										
										 // Any other code becomes JPOS_E_FAILURE with iRC as the
										 // extended code and locus 2, and input is always cleared
										 // afterwards.
										 m_iState = JposConst.JPOS_S_ERROR;
										 logMsg("<fjD25msr.thread> fires error event - Card level", 0);
									      iErrorResponse = 12;
									      ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_FAILURE,
									    		                                      iRC , 2, iErrorResponse);
									      m_DCCallBack.fireErrorEvent(ee);
									      logMsg("<fjD25msr.thread> Return from error event - Card level", 0);	
									      try { clearInput(); } catch(JposException je) {}
									}
	
								}
									else{
										// Reporting type 1 handles -111 the same way as type 0.
										if(iRC == -111 ){ //Card level
											
											m_iState = JposConst.JPOS_S_ERROR;
											logMsg("<fjD25msr.thread> fires error event - locus = EL_INPUT_DATA track level", 0);
										     iErrorResponse = 13;
										      ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_FAILURE,
										    		                                   0 , 3, iErrorResponse);
										      m_DCCallBack.fireErrorEvent(ee);												 
										      logMsg("<fjD25msr.thread> Return from error event - Track level", 0);
										      if (ee.getErrorResponse() == 12){
											    	  try { clearInput(); } catch(JposException je) {}
										      }
										}
										else{ //Bad data


											  // A track-level failure is parsed once more so
											  // m_Track1Status..m_Track3Status are filled, and the
											  // properties keep the tracks that were good.
											  initMSRData(); // initialize MSR data
											  m_Track1Status=0;			
											  m_Track2Status=0;
											  m_Track3Status=0;
											  m_Track4Status=0;
											  
											  synchronized (semMSRProperty){
												  parseMSRData(rawMSRData);
											  }
											  // Packs the statuses like the data event lengths:
											  // track 2 at 204 with the others 0 gives 204 << 8 =
											  // 52224.
											  int iErrorEventStatus = 0;
											  iErrorEventStatus += (m_Track1Status);
											  iErrorEventStatus += ((m_Track2Status) << 8);
            				                  iErrorEventStatus += ((m_Track3Status) << 16);

								            logMsg("<fjD25msr.thread> fires error event - track level, Error Code = " + iErrorEventStatus, 
								            		0);
										      iErrorResponse = 12;
										      ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_EXTENDED, 
												           iErrorEventStatus, 2, iErrorResponse);
											  m_DCCallBack.fireErrorEvent(ee);
										      logMsg("<fjD25msr.thread> Return from error event - Track level" + " - RspCode = ER_CLEAR", 0);
									    	  try { clearInput(); } catch(JposException je) {}

										}										
										

									}
								
						}
						
						if (rawMSRData != null) rawMSRData = null;

						logDebugMsg("<fjD25msr.thread> rawMSRData = null", 0);
						
						// A short pause after each buffer before the next pass.
						try { Thread.sleep(100); } catch(InterruptedException e){}
					}
				}
			} 
		        // Runs after every wake-up, including those that processed nothing, so the polling
		        // rate is capped.
		        try { Thread.sleep(200); } catch(InterruptedException e){}
			}  
	}
	
	//-------------------------------------------------------------------------
	protected void setEventCallBack () throws JposException
	{
		// Creates the callback only once per claim; release sets it back to null.
		if (MSRCallback== null)
			MSRCallback = new fjD25MSREvents();

	}
	//-------------------------------------------------------------------------
	protected void waitForMagageData(int iTimeOutSec){
		
		// Polls every 100 ms, ten times per second. For 2 that is up to 20 polls, about 2 seconds,
		// and the loop ends early once the reply arrives. The caller tests m_bManageDataReceived
		// itself to tell a reply from a timeout.
		int count = iTimeOutSec * 10;
		
		while(m_bManageDataReceived == false){
			if (count-- <= 0) break;
			
			try { Thread.sleep(100); } catch(InterruptedException e){}
		}

	}
	//-------------------------------------------------------------------------
	public void retrieveStatistics (String[] statistics) throws JposException
	{
		// Every field starts at a default ("N/A" for most) and keeps it when the matching reply
		// does not arrive in time.
		String sStats = "";
		String Req = "";
		String U_List = "";
		String M_List = "";
		String E_List = "";		
		String szInstallDate="N/A";
		String szModel="Type";
		String szInterface="USB";
		String szSerialNo="N/A";
		String szManufactureDate="N/A";
		String szFWLoadDate="N/A";
		String szFWVersion="N/A";
		String szHoursPoweredCount="N/A";
		String szCommunicationErrorCount="N/A";
		String szGoodReadCount="N/A";
		String szFailedReadCount="N/A";
		String szType=" ";
		String szTotalReadCount="N/A";
		int iTotalReads,iTemp;
		
		
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fD25jmsr.retrieveStatistics> service not opened");
		if (m_bClaimed== false) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"<fD25jmsr.retrieveStatistics> service not claimed");
		if (m_bCapStatisticsReporting== false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fD25jmsr.retrieveStatistics> not supported");
		

		
		
		
		// statistics[0] carries the request string in and the formatted result out.
		Req = statistics[0];  
		logMsg("<fjD25msr.retrieveStatistics> Req= " + statistics[0], 0);
		
		
		
	    // Each request clears the flag before sending, so a reply left over from an earlier
	    // request cannot be taken for this one.
	    m_bManageDataReceived = false;
	    KBDOutput(10);
	    waitForMagageData(2);
		// Reply 10 layout from the start of the raw buffer: serial number at 5 (6 bytes),
		// manufacture date at 11 (10), firmware version at 21 (4), powered hours as a 4-byte
		// little-endian int at 25.
		if(m_bManageDataReceived==true){
			
			
			//serial no
			szSerialNo = new String(m_ManageData, 5, 6);
			logMsg("<fjD25msr.retrieveStatistics M-1> szSerialNo= " + szSerialNo ,0);
			//mfg date
			szManufactureDate =  new String(m_ManageData, 11, 10);
			logMsg("<fjD25msr.retrieveStatistics M-1> szManufactureDate= " + szManufactureDate ,0);
			//fw version		
			szFWVersion =  new String(m_ManageData, 21, 4);
			logMsg("<fjD25msr.retrieveStatistics M-1> szFWVersion= " + szFWVersion ,0);
			//HoursPoweredCount
			iTemp = constructInt(m_ManageData,25);
			logMsg("<fjD25msr.retrieveStatistics M-1> iTemp= " + iTemp ,0);
			szHoursPoweredCount = Integer.toString(iTemp);
			logMsg("<fjD25msr.retrieveStatistics M-1> szHoursPoweredCount= " + szHoursPoweredCount ,0);
			
            szInterface = "USB";
	    }
		
	    m_bManageDataReceived = false;
	    KBDOutput(11);
	    waitForMagageData(2);
		// Reply 11 holds a 12-byte model string at offset 5.
		if(m_bManageDataReceived==true){
			//model
			szModel = new String(m_ManageData, 5, 12);
	    }
		
	    m_bManageDataReceived = false;
	    KBDOutput(13);
	    waitForMagageData(2);
		if(m_bManageDataReceived==true){
	              //The Total Read Count is the sum of failed read count and good read count
			//its a 4-byte double word
			iTemp = constructInt(m_ManageData,6);
			// Reply 13 holds the total read count at offset 6 and the failed count at 14, both
			// little-endian. A total of 100 with 3 failed gives a good count of 97.
			szTotalReadCount=Integer.toString(iTemp);
			iTotalReads=iTemp;

	              //The Failed Read Count
	              //its 4-byte double word
	        	iTemp = constructInt(m_ManageData,14);
	             szFailedReadCount=Integer.toString(iTemp);

	              //the Good Read Count
	              szGoodReadCount=Integer.toString(iTotalReads-iTemp);

			szType="";
			{
				// Byte 5 of reply 13 selects the type text: 0x03 or 0x04. Any other value leaves
				// it empty.
				if ( m_ManageData[5] == 0x03 )
				{
					szType="JIS 1/2";
				}
				if ( m_ManageData[5] == 0x04)
				{
					szType="ISO 1/2/3";
				}
			}
		}

	    // Builds three comma-separated name,value lists in order, which FormatStatistics combines
	    // with the request.
	    U_List="";
	    U_List+="GoodReadCount" + "," + szGoodReadCount + ",";
	    U_List+="FailedReadCount" + "," + szFailedReadCount + ",";
	    U_List+="HoursPoweredCount" + "," + szHoursPoweredCount + ",";
	    U_List+="CommunicationErrorCount" + "," + szCommunicationErrorCount + ",";
	                          
	    M_List="";
	    M_List+="Type" + "," + szType + ",";
	    M_List+="TotalReadCount" + "," + szTotalReadCount + ",";

	    E_List="";
    	E_List+="1.10" + ",";
	    E_List+="MSR" + ",";
	    E_List+="Fujitsu" + ",";
	     E_List+= szModel + ",";
	    E_List+= szSerialNo + ",";
	    E_List+= szManufactureDate + ",";
	    E_List+=szFWVersion + ",";
	    E_List+=szInterface + ",";
	    E_List+=szInstallDate + ",";

		sStats = FormatStatistics(Req,U_List,M_List,E_List,"");
		
		statistics[0]=sStats;
		
		logMsg("<fjD25msr.retrieveStatistics> stats = " + statistics[0], 0);
		
	}
	//-----------------------------------------------------------------------
	public int constructInt(byte[] in,int offset){
		int ret;
		
		// Assembles four bytes little-endian: 01 02 00 00 at offset gives 0x00000201 = 513.
		ret = (in[offset+3] & 255);
		ret = ret << 8 | (in[offset+2] & 255);
		ret = ret << 8 | (in[offset+1] & 255);
		ret = ret << 8 | (in[offset] & 255);
		
		return ret;
	}
	public boolean getCapStatisticsReporting () throws JposException
	{
		return m_bCapStatisticsReporting;
	}
	
	/**
	 * Read without a lock; InputThread, run() and clearInput all change this count.
	 */
	public int getDataCount () throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getDataCount> service not opened");

		return(m_DataCount);
	}
	
	public void setTransmitSentinels (boolean transmitSentinels) throws JposException
	{
		// The capability is tested before the state. m_bCapTransmitSentinels is false until open
		// sets it, so before the first open this throws JPOS_E_ILLEGAL rather than JPOS_E_CLOSED.
		// A new value takes effect at the next parse.
		if (m_bCapTransmitSentinels== false)

			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.setTransmitSentinels> not supported");

		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.setTransmitSentinels> service not opened");
		
		m_bTransmitSentinels=transmitSentinels;
		
	}
	
	public void writeTracks (byte[][] data,int timeout) throws JposException
	{
		// Throws while no track is writable; otherwise it returns without writing anything.
		if (m_iCapWritableTracks == 0)

			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.writeTracks> not supported");
		
		
		
	}
	
	public void clearInputProperties () throws JposException
	{
		initMSRData();
	}
	
	public void updateFirmware (String data) throws JposException
	{
		if (m_bCapUpdateFirmware == false)

			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.updateFirmware> not supported");
		
	}
	
	public void compareFirmwareVersion (String file,int[] result)throws JposException
	{
		if (m_bCapCompareFirmwareVersion == false)

			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.compareFirmwareVersion> not supported");
		
	}
	
	public void updateStatistics (String statistics)throws JposException
	{
		if (m_bCapUpdateStatistics  == false)

			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.updateStatistics> not supported");
	}
	
	public void resetStatistics (String statistics)throws JposException
	{
		
		// Requires both statistics reporting and statistics update support.
		if (m_bCapStatisticsReporting == false || m_bCapUpdateStatistics  == false)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.resetStatistics> not supported");

		
	}
	
	public void setParseDecodeData (boolean parseDecodeData) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setParseDecodeData> service not opened");

		// set property
		m_bParseDecodeData = parseDecodeData;
	}
	//-------------------------------------------------------------------------
	public void setPowerNotify (int powerNotify) throws JposException
	{
		// Requesting 1 without power reporting is rejected first. The value also cannot change
		// while the device is enabled.
		if (m_iCapPowerReporting == 0 &&  powerNotify == 1)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.setPowerNotify> not supported");
		}
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.setPowerNotify> service not opened");

		if (m_bDeviceEnabled == true)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.setPowerNotify> device is enabled");
	

		//set property
		m_iPowerNotify = powerNotify;
	}
	
	//-------------------------------------------------------------------------
	public int getCapPowerReporting () throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getCapPowerReporting> service not opened");

		// get property
		return m_iCapPowerReporting;
	}
	//-------------------------------------------------------------------------
	public void setTracksToRead (int tracksToRead) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setTracksToRead> service not opened");

		// set property
		m_iTracksToRead = tracksToRead;
	}
	//-------------------------------------------------------------------------
	public int getTracksToRead() throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getTracksToRead> service not opened");

		// get property
		logMsg("  <fjD25msr.getTracksToRead> Tracks = "+String.valueOf(m_iTracksToRead), 0);
		return m_iTracksToRead;
	}
	//-------------------------------------------------------------------------
	public int getPowerNotify() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getPowerNotify> service not opened");
		return m_iPowerNotify;
	}
	//-------------------------------------------------------------------------
	public int getPowerState() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getPowerState> service not opened");
		return m_iPowerState;
	}
	//-------------------------------------------------------------------------
	public String getServiceCode() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getServiceCode> service not opened");
		logDebugMsg("  <fjD25msr.getServiceCode> Service Code = "+String.valueOf(m_strServiceCode), 0);

		// Returns the field itself under the property lock, so the caller receives whatever run()
		// last assigned.
		synchronized (semMSRProperty){
		return m_strServiceCode;
		}
		
	}
	//-------------------------------------------------------------------------
	public int getState() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getState> service not opened");
		return m_iState;
	}
	//-------------------------------------------------------------------------
	public String getSuffix() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getSuffix> service not opened");
		logDebugMsg("  <fjD25msr.getSuffix> Suffix = "+String.valueOf(m_strSuffix), 0);

		synchronized (semMSRProperty){
		return m_strSuffix;
		}
		
	}
	//-------------------------------------------------------------------------
	public String getSurname() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getSurname> service not opened");
		logDebugMsg("  <fjD25msr.getSurname> Sur Name = "+String.valueOf(m_strSurname), 0);

		synchronized (semMSRProperty){
		return m_strSurname;
		}
		
	}
	//-------------------------------------------------------------------------
	public String getTitle() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getTitle> service not opened");
		logDebugMsg("  <fjD25msr.getTitle> Title = "+String.valueOf(m_strTitle), 0);

		 synchronized (semMSRProperty){
		return m_strTitle;
		 }
		
	}
	//-------------------------------------------------------------------------
	public String getMiddleInitial() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getMiddleInitial> service not opened");
		logDebugMsg("  <fjD25msr.getMiddleInitial> Middle Initial = "+String.valueOf(m_strMiddleInitial), 0);

		 synchronized (semMSRProperty){
		return m_strMiddleInitial;
		 }
		
	}
	//-------------------------------------------------------------------------
	public int getErrorReportingType() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getErrorReportingType> service not opened");
		logMsg("  <fjD25msr.getErrorReportingType> Type = "+String.valueOf(m_iErrorReportingType), 0);

		return m_iErrorReportingType;
	}
	//-------------------------------------------------------------------------
	public String getExpirationDate() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getExpirationDate> service not opened");
		logDebugMsg("  <fjD25msr.getExpirationDate> Exp Date = "+String.valueOf(m_strExpirationDate), 0);

		return m_strExpirationDate;
	}
	//-------------------------------------------------------------------------
	public String getFirstName() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getFirstName> service not opened");
		logDebugMsg("  <fjD25msr.getFirstName> First Name = "+String.valueOf(m_strFirstName), 0);

		return m_strFirstName;
	}
	//-------------------------------------------------------------------------
	public void setErrorReportingType(int errorReportingType) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setErrorReportingType> service not opened");

		// Only 0 and 1 are accepted; run() and the parsers test for 0 and treat any other stored
		// value as 1.
		if (errorReportingType != 0 && 
				errorReportingType != 1) {
			// invalid property value for JPOS_E_ILLEGAL
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25msr.setErrorReportingType> invalid type");
		}

		// set property
		m_iErrorReportingType = errorReportingType;
	}
	//-------------------------------------------------------------------------
	public void setDecodeData(boolean decodeData) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setDecodeData> service not opened");

		// set property
		m_bDecodeData = decodeData;
	}
	//-------------------------------------------------------------------------
	public boolean getDecodeData() throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getDecodeData> service not opened");

		// get property
		logMsg("  <fjD25msr.getDecodeData> Enabled = "+String.valueOf(m_bDecodeData), 0);
		return m_bDecodeData;
	}
	//-------------------------------------------------------------------------
	public boolean getDataEventEnabled() throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getDataEventEnabled> service not opened");
		
		 // Reads the flag that run() tests, under the same lock setDataEventEnabled uses to write
		 // it.
		 synchronized (semMSRProperty){
		logMsg("  <fjD25msr.getDataEventEnabled> Enabled  = "+String.valueOf(m_bDataEventEnabled), 0);

		return m_bDataEventEnabled;
		 }
	}
	//-------------------------------------------------------------------------
	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setAutoDisable> service not opened");

		m_bAutoDisabled = autoDisable;
	}
	//-------------------------------------------------------------------------
	public boolean getAutoDisable() throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getAccountNumber> service not opened");
		logMsg("  <fjD25msr.getAutoDisable> Enabled = "+String.valueOf(m_bAutoDisabled), 0);

		return m_bAutoDisabled;
	}
	//-------------------------------------------------------------------------
	public boolean getCapISO() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getCapISO> service not opened");
		return m_bCapISO;
	}
	//-------------------------------------------------------------------------
	public boolean getCapJISOne() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getCapJISOne> service not opened");
		return m_bCapJISOne;
	}
	//-------------------------------------------------------------------------
	public boolean getCapJISTwo() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getCapJISTwo> service not opened");
		return m_bCapJISTwo;
	}
	//-------------------------------------------------------------------------
	public String getAccountNumber() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getAccountNumber> service not opened");
		logDebugMsg("  <fjD25msr.getAccountNumber> Account Number = "+String.valueOf(m_strAccountNumber), 0);

		synchronized (semMSRProperty){
		return m_strAccountNumber;
		}
		
	}
	//-------------------------------------------------------------------------
	public void directIO (int command, int[] data, Object object) throws JposException
	{
		// 0 does nothing, 1 and 2 turn tracing on and off here and in the native handler (when one
		// exists), and any other command throws JPOS_E_ILLEGAL with the command as the extended
		// code.
		switch(command){
		case 0:  //TEST_CMD_DUMMY
			break;
		case 1:  //Enable trace
			m_bEnableTrace = true;
			logMsg("  <fjD25msr.directIO> trace enabled",0);
			if(nativeKBDHandler!=null)
				nativeKBDHandler.enableTrace(2,m_bEnableTrace);
			break;
		case 2:  //disable trace
			logMsg("  <fjD25msr.directIO> trace disabled",0);
			m_bEnableTrace = false;
			if(nativeKBDHandler!=null)
				nativeKBDHandler.enableTrace(2,m_bEnableTrace);
			break;
		default:
			throw new JposException (JposConst.JPOS_E_ILLEGAL, command ,
					"<fjD25msr.diretIO> undefined command: " + command);
		}
	}
	//-------------------------------------------------------------------------
	protected int doCheckHealthExternal ()
	{
		// External and interactive checks both set the text and return 106, which checkHealth
		// turns into an exception.
		int rc = 0;
		m_strCheckHealthText = "Interactive HCheck: Not Supported"; 
		rc=106;

		return rc;
	}
	//-------------------------------------------------------------------------
	protected int doCheckHealthInteractive ()
	{
		int rc = 0;
		m_strCheckHealthText = "Interactive HCheck: Not Supported"; 
		rc=106;

		return rc;
	}
	//-------------------------------------------------------------------------
	protected int doCheckHealthInternal()
	{
		int rc = 0;
		m_strCheckHealthText = "Internal HCheck: Successful";        
		return rc;
	}
	//-------------------------------------------------------------------------
	public void checkHealth(int level) throws JposException
	{
		int rc;

		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjcashdrawer.checkHealth> service not opened");

		// Level 1 succeeds. Levels 2 and 3, and any other level, produce a nonzero rc, which is
		// thrown with that rc as the error code and the health text in the message.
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
			throw new JposException (rc,"<fjD25msr.checkHealth> error " + m_strCheckHealthText);
	}
	//-------------------------------------------------------------------------
	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setFreezeEvents> service is not opened");

		// set property
		m_bFreezeEvents = freezeEvents;
	}
	//-------------------------------------------------------------------------
	public boolean getFreezeEvents() throws JposException
	{
		// check if service is opened
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getFreezeEvents> service is not opened");
		logMsg("  <fjD25msr.getFreezeEvents> Enabled = "+String.valueOf(m_bFreezeEvents), 0);

		// get property
		return m_bFreezeEvents;
	}
	//-------------------------------------------------------------------------
	public int getDeviceServiceVersion() throws JposException
	{
		logMsg("<fjD25msr.getDeviceServiceVersion> m_iDeviceServiceVersion = "
				+String.valueOf(m_iDeviceServiceVersion), 0);
		return m_iDeviceServiceVersion;
	}
	//-------------------------------------------------------------------------
	public String getDeviceServiceDescription() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getDeviceServiceDescription> service not opened");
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
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getClaimed> service not opened");
		return m_bClaimed;
	}
	//-------------------------------------------------------------------------
	public String getCheckHealthText() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getDeviceEnabled> service not opened");
		return m_strCheckHealthText;
	}
	//-------------------------------------------------------------------------
	public boolean getDeviceEnabled() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getDeviceEnabled> service not opened");
		 logMsg("  <fjD25msr.getDeviceEnabled> Enabled  = "+String.valueOf(m_bDeviceEnabled), 0);
		return m_bDeviceEnabled;
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack1Data() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getTrack1Data> service not opened");

		// The String is built on every call, even when DEBUG keeps the log message from being
		// written.
		String s = new String(m_Track1Data, 0, m_Track1Data.length);
		logDebugMsg("  <fjD25msr.getTrack1Data> Data = " + String.valueOf(s), 0);
		
	    synchronized (semMSRProperty){
		return m_Track1Data;
		}
		
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getTrack1DiscretionaryData> service not opened");

		String s = new String(m_Track1DiscretionaryData, 0, m_Track1DiscretionaryData.length);
		logDebugMsg("  <fjD25msr.getTrack1DiscretionaryData> Data = " + String.valueOf(s), 0);
		
		 synchronized (semMSRProperty){
		return m_Track1DiscretionaryData;
		 }
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack2Data() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getTrack2Data> service not opened");
		String s = new String(m_Track2Data, 0, m_Track2Data.length);
		logDebugMsg("  <fjD25msr.getTrack2Data> Data = " + String.valueOf(s), 0);
		
		 synchronized (semMSRProperty){
		return m_Track2Data;
		 }
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getTrack2DiscretionaryData> service not opened");
		String s = new String(m_Track2DiscretionaryData, 0, m_Track2DiscretionaryData.length);
		logDebugMsg("  <fjD25msr.getTrack2DiscretionaryData> Data = " + String.valueOf(s), 0);
		
		 synchronized (semMSRProperty){
		return m_Track2DiscretionaryData;
		 }
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack3Data() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,"<fjD25msr.getTrack3Data> service not opened");
		String s = new String(m_Track3Data, 0, m_Track3Data.length);
		logDebugMsg("  <fjD25msr.getTrack3Data> Data = " + String.valueOf(s), 0);
		
		 synchronized (semMSRProperty){
		return m_Track3Data;
		 }
	}
	
	public boolean getParseDecodeData() throws JposException
	{
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getParseDecodeData> service not opened");

		logMsg("  <fjD25msr.getParseDecodeData> Enabled = "+String.valueOf(m_bParseDecodeData), 0);
		return m_bParseDecodeData;
	}
	//-------------------------------------------------------------------------
	public String getPhysicalDeviceDescription() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getPhysicalDeviceDescription> service not opened");
		return m_strPhysicalDeviceDescription;
	}
	//-------------------------------------------------------------------------
	public String getPhysicalDeviceName() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getPhysicalDeviceName> service not opened");
		return m_strPhysicalDeviceName;
	}
	//-------------------------------------------------------------------------
	public byte[] getTrack4Data() throws JposException
	{
		if(m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getTrack4Data> service not opened");
		return m_Track4Data;
	}
	//-------------------------------------------------------------------------
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		// check service state
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setDeviceEnabled> service not opened");

		// Enabling needs a claimed service because the command goes through the subscribed
		// handler.
		if (m_bClaimed == false)
			throw new JposException (JposConst.JPOS_E_NOTCLAIMED,"<fjD25msr.setDeviceEnabled> service is not claimed");


		// set property
		m_bDeviceEnabled = deviceEnabled;
		// true sends command 2 and false sends command 3. The flag is already set at that point,
		// so callbacks accept or drop data from the moment of the call.
		if(m_bDeviceEnabled){
			KBDOutput(2);
		}else
			KBDOutput(3);

	}

	//-------------------------------------------------------------------------
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		//check if service state opened 
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.setDataEventEnabled> service not opened");

		logMsg("<fjD25msr.setDataEventEnabled> DataEventEnabled = " + String.valueOf(dataEventEnabled),
				0);


		// Enabling sets the Semaphore1 event that lets run() take a buffer; disabling resets it so
		// run() blocks on its next wait.
		if(dataEventEnabled){

			synchronized (semMSRProperty){
			m_bDataEventEnabled = dataEventEnabled;
			}
			
			synchronized (semSem1Access){
			m_Semaphore1.setEvent(m_EvtDataEventEnabled); // wake the event dispatch thread
			}
		}
		else{

			synchronized (semMSRProperty){
			m_bDataEventEnabled = dataEventEnabled;
			}
			
			synchronized (semSem1Access){
			m_Semaphore1.resetEvent(m_EvtDataEventEnabled);
			}
		}
	}
	//-------------------------------------------------------------------------
	public void setTracksToWrite(int tracks) throws JposException
	{
		// With DEBUG off and no writable tracks, setting a value throws.
		if(DEBUG==false && (m_iCapWritableTracks == 0))
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjD25msr.setTracksToWrite> not supported");
		m_iTracksToWrite = tracks;
	}
	//-------------------------------------------------------------------------
	public int getTracksToWrite() throws JposException
	{
		logMsg("  <fjD25msr.getTracksToWrite> Tracks = "+String.valueOf(m_iTracksToWrite), 0);
		return m_iTracksToWrite;
	}
	//-------------------------------------------------------------------------
	public int getEncodingMaxLength() throws JposException
	{
		logMsg("  <fjD25msr.getEncodingMaxLength> Length = "+String.valueOf(m_iEncodingMaxLength), 0);
		return m_iEncodingMaxLength;
	}
	//-------------------------------------------------------------------------
	public int getCapWritableTracks() throws JposException
	{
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
		// Before open this throws JPOS_E_CLOSED; after open it returns the true that open set.
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException (JposConst.JPOS_E_CLOSED,"<fjD25msr.getCapTransmitSentinels> service not opened");

		return m_bCapTransmitSentinels;
	}
	//-------------------------------------------------------------------------
}
