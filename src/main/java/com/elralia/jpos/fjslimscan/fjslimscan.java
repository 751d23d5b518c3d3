/*
 * Runs a serial barcode scanner as a JavaPOS scanner service, using the native RS232 wrapper for
 * all port I/O. open loads the port settings and builds the queue and the event handles, and claim
 * opens and checks the port, sends the enable command and starts two threads. The reader thread
 * (run) polls the port, splits the bytes into packets ended by 0x0D and appends data or error
 * events to scanEventQueue. ProcessDataThread blocks on two semaphores, takes one event from the
 * front of the queue, fills the scan-data fields and fires the callback. Calls must go open,
 * claim, then enable; release stops both threads and closes the port, and close also drops the
 * handles.
 */
package com.elralia.jpos.fjslimscan;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService17;

/**
 * Implements Runnable so the service object itself is the body of the reader thread started in
 * claim.
 */
public class fjslimscan extends DeviceService implements Runnable, ScannerService17 {
  
	/**
	 * Tags stored in each queued fjslimscanevent; ProcessDataThread fires a data event for this
	 * type and an error event for any other.
	 */
	protected static final int scannerDataEventType = 1;
	protected static final int scannerErrorEventType = 2;
	
	protected EventCallbacks m_callBacks;
	protected boolean m_bDataEventEnabled;
	protected boolean m_bDecodeData;
	protected boolean m_bDeviceEnabled;
	protected boolean m_bClaimed;
	protected boolean m_bAutoDisable;
	/**
	 * Set by release and read by both thread loops; because the process thread may be blocked in a
	 * wait, release also signals the events so the thread sees the flag.
	 */
	protected boolean m_bTerminate;
	/**
	 * The next three fields are written by ProcessDataThread just before fireDataEvent, so the
	 * getters return the last event delivered.
	 */
	protected byte[] m_ScanData;
	protected byte[] m_ScanDataLabel;
	protected byte m_ScanDataType;
	/**
	 * Set to null by release so that the next claim builds a new thread, since a Thread object
	 * cannot be started a second time.
	 */
	protected ProcessDataThread processThread;
	private Thread readerThread;
	
	protected String strScannerPortName = "/dev/ttyS6";
	/**
	 * Port handle from wPortOpen; claim treats a negative value as failure.
	 */
	protected int fd=0;
	protected fjnativeiors232 myFJNativeIO=null;

	/**
	 * FIFO of pending events: the reader thread appends and the process thread removes element 0.
	 * Always accessed under semEventQueue.
	 */
	protected Vector scanEventQueue;
	/**
	 * new String gives each lock a distinct object, so code that locks on an equal interned
	 * literal does not share the monitor.
	 */
	protected final Object semEventQueue = new String("Scanner Event Queue Semaphore");
	protected final Object semSem1Access = new String("Semaphore1 Access");
	protected final Object semSem2Access = new String("Semaphore2 Access");
	protected semhandle m_Semaphore1;
	/**
	 * Slot 0 holds the terminate event and slot 1 the data-event-enabled event; the process thread
	 * tests bits 0x01 and 0x02 in the same order.
	 */
	protected eventhandle[] m_Sem1Events = new eventhandle[2];
	protected eventhandle m_EvtTerminateDataThread;
	protected eventhandle m_EvtDataEventEnabled;
	protected semhandle m_Semaphore2;
	protected eventhandle[] m_Sem2Events = new eventhandle[1];
	protected eventhandle m_EvtDataQueued;
	
	protected boolean m_bFreezeEvents = false;
	protected int m_iBaudRate = 9600;
	protected int m_iCapPowerReporting = JposConst.JPOS_PR_NONE;
	protected int m_iDataBits = 8;
	protected int m_iDeviceServiceVersion = 1007000;
	protected int m_iParity = 2;
	protected int m_iPowerNotify = JposConst.JPOS_PN_DISABLED;
	protected int m_iPowerState = jpos.JposConst.JPOS_PS_UNKNOWN;
	protected int m_iState = JposConst.JPOS_S_CLOSED;
	protected int m_iStopBit = 1;
	protected String m_strCheckHealthText = "";
	protected String m_strDeviceServiceDescription = "Acme Scanner Service  Copyright (C) 2001-2013  Acme Devices Corp. All Rights Reserved.";
	protected String m_strPhysicalDeviceDescription = "Acme SlimScan 1200 Scanner";
	protected String m_strPhysicalDeviceName = "Acme SlimScan Scanner";

	public fjslimscan() {
		System.out.println("  <fjslimscan> DS Loaded");
	}

	/**
	 * Queues an error event and signals data-queued so the process thread wakes. The locks are
	 * nested semEventQueue then semSem2Access, the same order the other threads use, so they
	 * cannot deadlock against each other.
	 */
	private void buildErrorEvent(int iError, int iExtError) {
		fjslimscanevent errorEvent = new fjslimscanevent(scannerErrorEventType);
		synchronized(semEventQueue)
		{
			errorEvent.setErrCode(iError, iExtError);
			scanEventQueue.addElement(errorEvent);
			synchronized(semSem2Access) {
				m_Semaphore2.setEvent(m_EvtDataQueued);
			}
		}
	}
	

	/**
	 * Level 1 always succeeds; levels 2 and 3 set the text and return JPOS_E_ILLEGAL, and any
	 * other level also gives JPOS_E_ILLEGAL. A non-zero result is thrown with the current
	 * m_strCheckHealthText.
	 */
	public void checkHealth(int level) throws JposException {
		int rc = 0;
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjcashdrawer.checkHealth> service not opened");
		switch (level) {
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
			rc = JposConst.JPOS_E_ILLEGAL;
		}
		if (rc != 0)
			throw new JposException(rc, "<fjslimscan.checkHealth> error "
					+ String.valueOf(m_strCheckHealthText));
	}

	/**
	 * Ignores a close failure so that the exception the caller is about to throw is the one
	 * reported.
	 */
	private void closePort() {
		try {
			myFJNativeIO.wPortClose(fd);
		} catch (IOException e) {
		}
	}

	/**
	 * Steps run in order, and each failure closes the port again before throwing: open, CTS check,
	 * line settings, enable command, then thread start. A second claim while claimed returns at
	 * once.
	 */
	public void claim(int timeout) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.claim> service not opened");

		if (m_bClaimed)
			return;

		try {
			fd = myFJNativeIO.wPortOpen(strScannerPortName);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"<fjslimscan.claim> open port failed");
		}
		if (fd < 0) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"<fjslimscan.claim> open port failed");
		}
		try {
			// No CTS is reported as JPOS_E_OFFLINE, not as a general failure, so a caller can tell
			// an absent scanner from an I/O error.
			boolean rc = myFJNativeIO.wPortIsCTS(fd);
			if (!rc) {
				closePort();
				throw new JposException(JposConst.JPOS_E_OFFLINE,
						"<fjslimscan.claim> check CTS failed");
			}
		} catch (IOException e1) {
			closePort();
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"<fjslimscan.claim> check CTS failed");
		}
		// set port params
 		try {
			myFJNativeIO.wPortSetParams(fd, m_iBaudRate, m_iDataBits, m_iStopBit, m_iParity, 14);
		} catch (IOException ie) {
			logMsg("  <fjslimscan.claim> PortSetParams IOException= "
					+ String.valueOf(ie.getMessage()), 0);
				closePort();
				throw new JposException(JposConst.JPOS_E_FAILURE, 1);
		}
		// enable scanner
		try {
			// The scanner is enabled at the hardware level here even though m_bDeviceEnabled stays
			// false. The reader thread then reads and drops its bytes until
			// setDeviceEnabled(true).
			setPhysicalEnable(true);
		} catch (JposException je) {
			closePort();
			throw je;
		}

		// Clears the terminate flag and the terminate and data-queued events left set by an
		// earlier release; otherwise the new threads would exit or wake at once.
		m_bTerminate = false;
 		synchronized(semSem1Access) {
 			m_Semaphore1.resetEvent(m_EvtTerminateDataThread);
 		}
 		synchronized(semSem2Access) {
 			m_Semaphore2.resetEvent(m_EvtDataQueued);
 		}
 		// start read thread
		readerThread = new Thread(this);
		readerThread.start();
		// Reuses an existing thread object only if release has not cleared it.
		if (processThread == null)
			processThread = new ProcessDataThread(this);
		processThread.start();

		// Set last, so a failed claim leaves the service unclaimed.
		m_bClaimed = true;
	}

	/**
	 * Drops every queued data and error event and returns the state to idle, which also ends an
	 * error state.
	 */
	public void clearInput() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.clearInput> service not opened");

		if (!m_bClaimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"<fjslimscan.clearInput> service is not claimed");

		synchronized(semEventQueue) {
			scanEventQueue.removeAllElements();
		}

		m_iState = JposConst.JPOS_S_IDLE;
	}

	/**
	 * Releases first if claimed, then drops the handles, the queue and the native wrapper, so a
	 * later open builds them all again.
	 */
	public void close() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.close> serivce is not opened");

		if (m_bClaimed)
			release();

		m_iState = JposConst.JPOS_S_CLOSED;
		m_EvtTerminateDataThread=null;
		m_EvtDataQueued=null;
		m_EvtDataEventEnabled=null;
		m_Sem1Events=null;
		m_Sem2Events=null;
		m_Semaphore1=null;
		m_Semaphore2=null;
		scanEventQueue=null;
		myFJNativeIO = null;
		System.gc();
	}


	/**
	 * Sets m_ScanDataType from the first byte and copies the rest into m_ScanDataLabel. Index
	 * counts the prefix bytes beyond the first that are skipped. An empty packet (iLen 0) falls to
	 * default and gives type 0 and an empty label.
	 */
	private void decodeScanData(byte[] scanData, int iLen) {
		
		int Index=0;
		// first byte identifies the label type
		switch(iLen > 0 ? scanData[Index] : 0) {
		case 65: 
			// Example: first byte 65 with 12 more bytes gives iLen 13, which is not above 13, so
			// the type is 101; with 13 more bytes it is 111.
			if(iLen>13)
				m_ScanDataType=111;
			else
				m_ScanDataType=101;
			break;
		case 68: 
			// This prefix is two bytes long, so the label starts at scanData[2].
			Index++;
			m_ScanDataType=115;
			break;
			
		case 69: 
			if(iLen>8)
				m_ScanDataType=112;
			else
				m_ScanDataType=102;
			break;
			
		case 70: 
			// Reads scanData[1] only when the packet is at least two bytes long.
			if(iLen > 1 && scanData[Index+1]==70) {
				// A repeated 70 makes the prefix two bytes. Example: 70, 70 plus 8 bytes gives
				// iLen 10, so the type is 103 and the label holds 8 bytes.
				Index++;
				if(iLen>10)
					m_ScanDataType=118;
				else
					m_ScanDataType=103;
			} else {
				if(iLen>14)
					m_ScanDataType=119;
				else
					m_ScanDataType=104;
			}
			break;
		case 77: 
			m_ScanDataType=108;
			break;
		case 78: 
			m_ScanDataType=107;
			break;
		case 79: 
			m_ScanDataType=105;
			break;
		case 80: 
			m_ScanDataType=106;
			break;
		default:
			m_ScanDataType=0;
			break;
		}
		// Length is iLen minus the prefix, clamped at 0. Example: iLen 13, Index 0 gives 12 label
		// bytes copied from scanData[1..12].
		m_ScanDataLabel = new byte[Math.max(iLen - 1 - Index, 0)];
		for(int i=0;i<(iLen-1-Index); i++) {
			m_ScanDataLabel[i] = scanData[Index+i+1];
		}
	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * Command 0 does nothing, and 1 and 2 switch the inherited trace flag. Every other value, 3
	 * and 4 included, is logged and thrown as JPOS_E_ILLEGAL with the command as the extended
	 * code.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException {
		switch (command) {
		case 0:
			break;
	
		case 1:
			m_bEnableTrace = true;
			logMsg("  <fjslimscan.directIO> trace enabled", 0);
			break;
	
		case 2:
			logMsg("  <fjslimscan.directIO> trace disabled", 0);
			m_bEnableTrace = false;
			break;
	
		case 3:
		case 4:
		default:
			logMsg("  <fjslimscan.directIO> undefined command: " + String.valueOf(command), 0);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, command,
					"<fjslimscan.diretIO> undefined command: " + String.valueOf(command));
		}
	}

	protected int doCheckHealthExternal() {
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
		return JposConst.JPOS_E_ILLEGAL;
	}

	protected int doCheckHealthInteractive() {
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
		return JposConst.JPOS_E_ILLEGAL;
	}

	protected int doCheckHealthInternal() {
		m_strCheckHealthText = "Internal HCheck: Successful";
		return 0;
	}

	public boolean getAutoDisable() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getAutoDisable> service not opened");
		return m_bAutoDisable;
	}

	public int getCapPowerReporting() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getCapPowerReporting> service not opened");
		return m_iCapPowerReporting;
	}

	public String getCheckHealthText() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getCheckHealthText> service not opened");
		return m_strCheckHealthText;
	}

	public boolean getClaimed() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getClaimed> service not opened");
		return m_bClaimed;
	}
	
	/**
	 * Resets every serial setting to its default before applying the entry, so settings from a
	 * previous open never carry over. Numeric properties must be Strings holding integers;
	 * anything else throws ClassCastException or NumberFormatException.
	 */
	protected void getConfig(JposEntry je) {
		super.getConfig(je);
		
		strScannerPortName = "/dev/ttyS6";
		m_iBaudRate = 9600;
		m_iDataBits = 8;
		m_iParity = 2;
		m_iStopBit = 1;

		if(je != null) {
			if(je.hasPropertyWithName("PortName"))
				strScannerPortName = (String)je.getPropertyValue("PortName");
			if(je.hasPropertyWithName("BaudRate"))
				m_iBaudRate = new Integer((String)je.getPropertyValue("BaudRate"));
			if(je.hasPropertyWithName("DataBits"))
				m_iDataBits = new Integer((String)je.getPropertyValue("DataBits"));
			if(je.hasPropertyWithName("StopBit"))
				m_iStopBit = new Integer((String)je.getPropertyValue("StopBit"));
			if(je.hasPropertyWithName("Parity"))
				m_iParity = new Integer((String)je.getPropertyValue("Parity"));
		}
	}

	/**
	 * Counts queued error events as well as data events.
	 */
	public int getDataCount() throws JposException {
		int iCount = 0;

		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getDataCount> service not opened");

		synchronized (semEventQueue) {
			iCount = scanEventQueue.size();
		}
		return iCount;
	}

	public boolean getDataEventEnabled() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getDataEventEnabled> service not opened");
		return m_bDataEventEnabled;
	}

	public boolean getDecodeData() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getDecodeData> service not opened");
		return m_bDecodeData;
	}

	public boolean getDeviceEnabled() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getDeviceEnabled> service not opened");
		if (!m_bClaimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"<fjslimscan.getDeviceEnabled> service is not claimed");
		return m_bDeviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getDeviceServiceDescription> service not opened");
		return m_strDeviceServiceDescription;
	}

	/**
	 * Unlike the other getters, this one answers while the service is closed.
	 */
	public int getDeviceServiceVersion() throws JposException {
		return m_iDeviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getFreezeEvents> service is not opened");
		return m_bFreezeEvents;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getPhysicalDeviceDescription> service not opened");
		return m_strPhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getPhysicalDeviceName> service not opened");
		return m_strPhysicalDeviceName;
	}

	public int getPowerNotify() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getPowerNotify> service not opened");
		return m_iPowerNotify;
	}

	public int getPowerState() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getPowerState> service not opened");
		return m_iPowerState;
	}

	public byte[] getScanData() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getScanData> service not opened");
		return m_ScanData;
	}

	public byte[] getScanDataLabel() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getScanDataLabel> service not opened");
		return m_ScanDataLabel;
	}

	public int getScanDataType() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getScanDataType> service not opened");
		return m_ScanDataType;
	}

	public int getState() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.getState> service not opened");
		return m_iState;
	}
	
	protected void logMsg(String msg, int iLevel) {
		super.logMsg(msg, iLevel);
	}
	
	private void myDebugStop() {
	}

	/**
	 * Only legal from the closed state. The native wrapper and the queue are kept if they are
	 * still there, but the flags and the semaphores are built again on every open.
	 */
	public void open(String logicalName, EventCallbacks cb)
			throws JposException {
		if (m_iState != JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"<fjslimscan.open> service already opened");
		// Loads settings first, so claim opens the port with the configured name and line
		// parameters.
		getConfig(jposEntry);
		if(myFJNativeIO==null) {
			myFJNativeIO = new fjnativeiors232();
			if(myFJNativeIO == null)
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"<fjslimscan.open> fail to create native RS232 library");
		}
		m_callBacks = cb;
		if(scanEventQueue == null)
			scanEventQueue = new Vector();

		m_bClaimed = false;
		m_bDataEventEnabled = false;
		m_bDecodeData = false;
		m_bDeviceEnabled = false;
		m_bTerminate = false;
		m_bAutoDisable = false;
		m_bFreezeEvents = false;
		m_iState = 	JposConst.JPOS_S_IDLE;
		
		// Semaphore1 waits on terminate or data-event-enabled, and Semaphore2 waits on
		// data-queued. Each semaphore is bound to its event array here, so the array order fixes
		// the bit values the process thread tests.
		m_Semaphore1 = new semhandle();
		m_Semaphore2 = new semhandle();
		m_EvtTerminateDataThread = new eventhandle(false, false);
		m_EvtDataQueued = new eventhandle(false, false);
		m_EvtDataEventEnabled = new eventhandle(false, false);	
		m_Sem1Events = new eventhandle[2];
		m_Sem2Events = new eventhandle[1];
		m_Sem1Events[0] = m_EvtTerminateDataThread;
		m_Sem1Events[1] = m_EvtDataEventEnabled;
		m_Semaphore1.setSemaphore(m_Sem1Events);
		m_Sem2Events[0] = m_EvtDataQueued;
		m_Semaphore2.setSemaphore(m_Sem2Events);
	}

	/**
	 * Disables the device and data events before stopping the threads, so no new data is queued or
	 * delivered during shutdown.
	 */
	public void release() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjslimscan.release> serivce is not opened");
		if (!m_bClaimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjslimscan.release> service is not claimed");

		setDeviceEnabled(false);
		setDataEventEnabled(false);

		// Sets the flag, then signals both events, because the process thread may be waiting on
		// either semaphore.
		m_bTerminate = true;
 		synchronized(semSem1Access) {
 			m_Semaphore1.setEvent(m_EvtTerminateDataThread);
 		}
 		synchronized(semSem2Access) {
 			m_Semaphore2.setEvent(m_EvtDataQueued);
 		}
		try {
			if (readerThread != null)
				readerThread.join();
			// Skips joining when release is called from a callback on the process thread itself,
			// since a thread joining itself would wait forever.
			if (processThread != null && processThread != Thread.currentThread())
				processThread.join();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		// Sends the disable command after both threads have stopped, so the reader is no longer
		// polling the port.
		setPhysicalEnable(false);
					
		try {
			myFJNativeIO.wPortClose(fd);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"<fjslimscan.release> close port IOException="
							+ String.valueOf(e.getMessage()));
		}
		// Discards events that arrived before the threads stopped, so a later claim starts with an
		// empty queue.
		synchronized(semEventQueue) {
			scanEventQueue.removeAllElements();
		}
		processThread = null;
		m_bClaimed = false;
	}

	/**
	 * Reader loop. It purges the port once, then polls the byte count every 300 ms until
	 * m_bTerminate. Bytes are cut into packets at each 0x0D, and a tail with no 0x0D is held in
	 * PartialScanData and put in front of the next packet.
	 */
	public void run() {
		
		int rc = 0;
		int iByteRead = 0;
		int iPartialLength = 0;
		int iFinalLength = 0;
		int iStartIndex = 0;
		int iEndIndex = 0;
		int iLen = 0;
		boolean bFoundEndSentinel = false;
		boolean bPartialRead = false;
		boolean bReadCountFailed = false;
		byte[] PartialScanData = new byte[0];

		try {
			// Drops anything buffered before the claim so old bytes are not reported as a scan.
			rc = myFJNativeIO.wPortPurge(fd, true, true);
		} catch(IOException e) {
			logMsg("  <fjslimscan.thread> wPortPurge IOException= "
					+ String.valueOf(e.getMessage()), 0);
			buildErrorEvent(JposConst.JPOS_E_FAILURE, 2);
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e1) {
		}

		while (!m_bTerminate) {
			try {
				iByteRead = myFJNativeIO.wPortGetReadCount(fd);
				bReadCountFailed = false;
			} catch (IOException er) {
				logMsg("  <fjslimscan.thread> PortGetReadCount IOException= "
						+ String.valueOf(er.getMessage()), 0);
				if (!bReadCountFailed)
					buildErrorEvent(JposConst.JPOS_E_FAILURE, 3);
				bReadCountFailed = true;

				// A port that keeps failing is polled at the normal interval and queues one error
				// event until a count is read again.
				try {
					Thread.sleep(300L);
				} catch (InterruptedException interruptedException) {
				}
				continue;
			}
			
			// A count of 0 reads nothing and goes straight to the 300 ms sleep.
			if (iByteRead > 0) {
				byte[] inBuf = new byte[iByteRead];
				try {
					rc = myFJNativeIO.wPortRead(fd, inBuf, iByteRead);
				} catch (IOException er) {
					logMsg("  <fjslimscan.thread> wPortRead IOException= "
							+ String.valueOf(er.getMessage()), 0);
					try {
						rc = myFJNativeIO.wPortPurge(fd, true, true);
					} catch (IOException e) {
						logMsg("  <fjslimscan.thread> wPortPurge IOException= "
								+ String.valueOf(e.getMessage()), 0);
						buildErrorEvent(JposConst.JPOS_E_FAILURE, 2);
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException interruptedException) {
					}
					continue;
				}
				// A short read makes packet boundaries unreliable, so the whole batch is purged
				// and skipped.
				if (rc != iByteRead) {
					logMsg("  <fjslimscan.thread> PortRead error. Length= " + rc, 0);
					try {
						rc = myFJNativeIO.wPortPurge(fd, true, true);
					} catch (IOException e) {
						logMsg("  <fjslimscan.thread> wPortPurge IOException= "
								+ String.valueOf(e.getMessage()), 0);
						buildErrorEvent(JposConst.JPOS_E_FAILURE, 2);
					}
					continue;
				}
				// While the device is disabled, bytes are read and thrown away, which keeps the
				// driver buffer empty.
				if (m_bDeviceEnabled) {
					// One bad byte rejects the whole batch with extended code 5, but any stored
					// partial piece is kept.
					boolean flag = validateData(inBuf, iByteRead);
					if (!flag) {
						logMsg("  <fjslimscan.thread> bad scanned data", 0);
						buildErrorEvent(JposConst.JPOS_E_FAILURE, 5);
						continue;
					}
					
                	// Example: "123\r45" queues the 3-byte packet "123" and stores "45" as a
                	// partial. A following "67\r" then completes it as the 4-byte "4567". The 0x0D
                	// is never part of the data, and a lone 0x0D queues an empty packet.
                	iEndIndex=0;
                	while(iEndIndex < iByteRead) {
                		// extract one scan data
                		iStartIndex=iEndIndex;
                		iLen=0;
                		bFoundEndSentinel =false;
                		
                		while(iEndIndex<iByteRead) {
                			// Post-increment leaves iEndIndex just past the 0x0D, which is where
                			// the next packet starts.
                			if(inBuf[iEndIndex++] == 0x0D) {
                				// last byte in a scan data packet
                				bFoundEndSentinel=true;
                				break;
                			}
                			iLen++;
                		}
                		if(bFoundEndSentinel) {
                			
                			// Without a stored piece, the packet is passed to setData as an offset
                			// and length into inBuf.
                			if(bPartialRead==false) {
	                			fjslimscanevent dataEvent = new fjslimscanevent(scannerDataEventType);
	                			dataEvent.setData(inBuf, iStartIndex, iLen);
	
	                			synchronized(semEventQueue)
	                			{
	                				logMsg("  <fjslimscan.thread> good scan, put data on input queue", 0);
	                				scanEventQueue.addElement(dataEvent);
    								synchronized(semSem2Access) {
    									m_Semaphore2.setEvent(m_EvtDataQueued);
    								}
	                			}
                			} else {
                				// have a partial read
                    			iFinalLength=iPartialLength+iLen;
                    			// Only the first packet of a batch can complete a partial, since
                    			// the partial is cleared here. So its bytes start at inBuf[0] and
                    			// iStartIndex is 0.
                    			byte[] ScanData = new byte[iFinalLength];
                    			for(int i=0;i<iPartialLength;i++)
                    				ScanData[i]=PartialScanData[i];
                    			for(int i=0;i<iLen;i++)
                    				ScanData[i+iPartialLength]=inBuf[i];

                    			fjslimscanevent dataEvent = new fjslimscanevent(scannerDataEventType);
                    			dataEvent.setData(ScanData, 0, iFinalLength);
	                			synchronized(semEventQueue)
	                			{
	                				scanEventQueue.addElement(dataEvent);
	                				synchronized(semSem2Access) {
	    								m_Semaphore2.setEvent(m_EvtDataQueued);
	    							}
	                				bPartialRead=false;
	                				iPartialLength=0;
	                			}
                			}                            
                		} else {
               				// possible partial scan data, added to any piece stored before
                			bPartialRead=true;
                			// Grows the stored piece by copying it into a new array, so a packet
                			// split over three or more reads is rebuilt in order.
                			byte[] StoredPiece = PartialScanData;
                			PartialScanData = new byte[iPartialLength+iLen];
                			System.arraycopy(StoredPiece, 0, PartialScanData, 0, iPartialLength);
                			for(int i=0;i<iLen;i++)
                    			PartialScanData[i+iPartialLength]=inBuf[i+iStartIndex];
                			iPartialLength+=iLen;
                		}
                	}
				}
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException interruptedException) {
			}
		}
	}

	public void setAutoDisable(boolean autoDisable) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjslimscan.setAutoDisable> service not opened");
		m_bAutoDisable = autoDisable;
	}

	/**
	 * Setting the flag also sets or clears the event that lets ProcessDataThread pass its first
	 * wait; while it is clear, queued events stay in the queue.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled)
			throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjslimscan.setDataEventEnabled> service is not opened");
		
		m_bDataEventEnabled = dataEventEnabled;
		if(m_bDataEventEnabled)
			m_Semaphore1.setEvent(m_EvtDataEventEnabled);
		else
			m_Semaphore1.resetEvent(m_EvtDataEventEnabled);		
	}

	public void setDecodeData(boolean decodeData) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.setDecodeData> service not opened");

		m_bDecodeData = decodeData;
	}

	/**
	 * The flag is set before the command is sent, so it follows the request even when the write
	 * fails.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.setDeviceEnabled> service not opened");

		if (!m_bClaimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"<fjslimscan.setDeviceEnabled> service is not claimed");

		m_bDeviceEnabled = deviceEnabled;
		try
		{
			setPhysicalEnable(deviceEnabled);
		}
		catch(JposException je)
		{
			// a failed scanner command is not reported here
		}
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjslimscan.setFreezeEvents> service is not opened");
		m_bFreezeEvents = freezeEvents;
	}

	/**
	 * Writes one of the fixed command byte arrays from fjslimscanconst, and turns a write failure
	 * into JPOS_E_FAILURE.
	 */
	protected void setPhysicalEnable(boolean bEnable) throws JposException {
		byte[] scannerCmd;
		if (bEnable) {
			scannerCmd = fjslimscanconst.enableScanner;
		} else {
			scannerCmd = fjslimscanconst.disableScanner;
		}
		try {
			myFJNativeIO.wPortWrite(fd, scannerCmd, scannerCmd.length);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"scanner cmd failed");
		}
	}

	/**
	 * The capability check comes first, so enabling notification is refused as illegal even while
	 * the service is closed. The value can change only while the device is disabled.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		if (m_iCapPowerReporting == JposConst.JPOS_PR_NONE
				&& powerNotify == JposConst.JPOS_PN_ENABLED) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"<fjslimscan.setPowerNotify> not supported");
		}
		
		if (m_iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjslimscan.setPowerNotify> service not opened");
		
		if (m_bDeviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"<fjslimscan.setPowerNotify> device not enabled");
		m_iPowerNotify = powerNotify;
	}

	/**
	 * Example: "0123\r" passes, while any lower-case letter, space or other control byte fails the
	 * check.
	 */
	private boolean validateData(byte[] inBuf, int inLen) {
		// only digits, upper case letters and CR are accepted
		for(int i=0;i<inLen;i++)
			if( !((inBuf[i]>=0x30 && inBuf[i]<=0x39) ||  (inBuf[i]>=0x41 && inBuf[i]<=0x5A) || 
					inBuf[i]==0x0D))
				return false;

		return true;
	}

	/**
	 * Delivers queued events one at a time. Each delivery clears DataEventEnabled, so the
	 * application must enable data events again before the next event is taken.
	 */
	protected static class ProcessDataThread extends Thread {

		private final fjslimscan service;

		public ProcessDataThread(fjslimscan service) {
			this.service = service;
		}

		@Override
		public void run() {
			byte[] ScannedData = new byte[1];
			int iDataLength = 0;
			int iEvtIndex = 0;
			int iErrorResponse;

			boolean bGotEvent = false;

			fjslimscanevent thisEvent = null;

			while (!service.m_bTerminate) {
				// The value is tested as a bit mask: 0x01 is the terminate event and 0x02 the
				// data-event-enabled event. Terminate is tested first, so it wins when both are
				// set.
				iEvtIndex = service.m_Semaphore1.waitForMultipleObjects(-1); // wait indefinitely
				if((iEvtIndex & 0x01)==0x01)
					break; // terminate event
				else if ((iEvtIndex & 0x02)==0x02) {	// DataEventEnabled event
					// Blocks until the reader or buildErrorEvent signals data-queued, or release
					// signals it to wake this thread.
					service.m_Semaphore2.waitForMultipleObjects(-1); // wait indefinitely
					// Rechecks after the wait, because release signals data-queued only to wake
					// this thread.
					if(service.m_bTerminate)
							break;
					// While events are frozen or data events are off, the event stays queued and
					// the loop waits again.
					if( service.m_bDataEventEnabled && !service.m_bFreezeEvents) {
						bGotEvent = false;
						
						synchronized (service.semEventQueue) {
							if (service.scanEventQueue.size() > 0) {
								Object obj = service.scanEventQueue.firstElement();
								thisEvent = (fjslimscanevent) obj;
								service.scanEventQueue.removeElementAt(0);
								service.logMsg("  <fjslimscan.ProcessDataThread.run> dequeue scan data ", 0);
								bGotEvent = true;
							} else
								synchronized (service.semSem2Access) {
									service.m_Semaphore2.resetEvent(service.m_EvtDataQueued);
								}
						}
						
						// turn off dataEventEnabled once an event has been taken from the queue
						if (bGotEvent) {
							try {
								service.setDataEventEnabled(false);
							} catch (JposException jex) {
							}
							// turn device off if autodisable is true
							if (service.m_bAutoDisable) {
								try {
									service.setDeviceEnabled(false);
								} catch (JposException jex) {
								}
							}
							if (thisEvent.getEventType() == scannerDataEventType) {
								byte[] temp = thisEvent.getData();
								iDataLength = temp.length;
								// Copies the event bytes into a new array held by the service and
								// decodes them only when DecodeData is on; otherwise the label is
								// empty and the type is 0.
								service.m_ScanData = new byte[iDataLength];
								for (int i = 0; i < iDataLength; i++)
									service.m_ScanData[i] = temp[i];
								if(service.m_bDecodeData) {
									service.decodeScanData(temp, iDataLength);
								} else {
									service.m_ScanDataLabel = new byte[0];
									service.m_ScanDataType = 0;
								}
								service.logMsg("  <fjslimscan.ProcessDataThread.run> fire data event", 0);
								service.m_callBacks.fireDataEvent(new DataEvent("Scanner",
										JposConst.JPOS_SUCCESS));
							} else {
								// The state reads as error only while fireErrorEvent runs and
								// returns to idle afterwards.
								service.m_iState = JposConst.JPOS_S_ERROR;
								service.logMsg("  <fjslimscan.ProcessDataThread.run> fire error event", 0);
								iErrorResponse = JposConst.JPOS_ER_CLEAR;
								service.m_callBacks.fireErrorEvent(new ErrorEvent(
										"Scanner", thisEvent.getErrCode(),
										thisEvent.getExErrCode(),
										JposConst.JPOS_EL_INPUT,
										iErrorResponse));
								service.m_iState = JposConst.JPOS_S_IDLE;
							}
						}
					}
				}
			}
		}
	}
}
