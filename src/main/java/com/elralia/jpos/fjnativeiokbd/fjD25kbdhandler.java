/*
 * Drives a D25 keyboard as one shared instance for all subscribers. subscribeKBD opens the port
 * only while fd is 0, applies line settings unless the model is HID, and polls for the firmware
 * version before registering the caller. The run loop then alternates between writing one queued
 * command and reading whatever bytes have arrived. processInput assembles those bytes into frames
 * in rxBuffer, and processReceiveData checks each complete frame and dispatches it.
 * outputKBDDevice stamps the sequence number and check on a command and only queues it, so every
 * queued write happens on the run thread.
 */
package com.elralia.jpos.fjnativeiokbd;

import com.elralia.jpos.fjnativeiors232.fjnativeiors232;

import java.io.IOException;
import java.util.Vector;

import jpos.config.JposEntry;

////////////////////////////////////////////////////////////////////////////////
//
//  Component  - D25 keyboard handler for the MSR service fjD25msr
//  File       - fjD25kbdhandler.java
//
//  The D25 speaks the framed protocol of fjD25kbdconst (STX|LEN|ID|SQ|DATA...|check, LEN the whole
//  frame, the check as fj92kbdhandler's) on the line named by PortName, opened through
//  fjnativeiors232 as fj92kbdhandler opens its keyboard. Frames whose ID has the MSR type in its
//  high nibble go to receiveMSRData from the track number on; a reply to the CPU (generic ID) is
//  the firmware version while subscribeKBD waits for it, else manage data for receiveManageData.
//
////////////////////////////////////////////////////////////////////////////////

public class fjD25kbdhandler extends fjnativekbdhandler implements fjD25kbdconst {

	/**
	 * Created once by getFJD25NativeKBDWrapper; nativeKBDService is shared through it.
	 */
	protected static fjD25kbdhandler objFJD25NativeKBDWrapper = null;
	private static fjnativeiors232 nativeKBDService;

	// The next command sequence number
	private static byte m_SeqNum = 0x01;

	// Model=HID: the keyboard is a HID device, which has no line settings; the MSR service then
	// waits longer for the next track
	public boolean m_bHID = false;

	/**
	 * Line settings read by getConfig and passed to wPortSetParams only for non-HID models; a
	 * property missing from the entry keeps whatever value these already hold.
	 */
	private int m_iBaudRate = 9600;
	private int m_iDataBits = 8;
	private int m_iParity = 0;
	private int m_iStopBits = 1;
	/**
	 * The poll loop in getFirmwareVersion runs retries+1 times at 100 ms each, so
	 * GetVersionRetries=3 waits at most about 400 ms.
	 */
	private int m_iGetVersionRetries = D25_GET_VERSION_RETRIES;

	/**
	 * Set from a generic-ID frame only while m_GetDeviceConfigDone is false; if no reply comes
	 * they stay 0.
	 */
	private int m_FirmwareMajorVersion = 0;
	private int m_FirmwareMinorVersion = 0;
	/**
	 * Stays true except while getFirmwareVersion waits; while it is false, processReceiveData
	 * takes the next generic-ID frame as the version reply instead of manage data.
	 */
	private boolean m_GetDeviceConfigDone = true;

	// Assembles the incoming frame
	private byte[] rxBuffer = new byte[256];
	/**
	 * Bytes of the current frame held in rxBuffer; 0 means the next byte must be a start byte.
	 */
	private int m_iRxByteCnt = 0;

	protected fjD25kbdhandler() {
	}

	// Called to allocate the singleton instance of this class.
	public static synchronized fjD25kbdhandler getFJD25NativeKBDWrapper() {
		// The first call creates the instance and resets the inherited static state (callbacks,
		// terminate flag, descriptor, subscriber count, output queue); later calls return the same
		// object.
		if (objFJD25NativeKBDWrapper == null) {
			objFJD25NativeKBDWrapper = new fjD25kbdhandler();

			// create instance of the serial port service
			nativeKBDService = new fjnativeiors232();

			KeyboardCallback = null;
			MSRCallback = null;
			KeylockCallback = null;
			ToneCallback = null;
			CDCallback = null;
			bTerminate = false;
			fd = 0;
			iNumSubscribers = 0;
			KBDOutputQueue = new Vector<fjkbdoutputitem>();
		}
		return objFJD25NativeKBDWrapper;
	}

	/**
	 * Sums the first DataLength bytes modulo 256 and negates the sum, so a valid frame, check
	 * included, adds to 0 mod 256. Example: bytes 0x02, 0x05 sum to 0x07, giving check 0xF9.
	 */
	protected byte calcCheckSum(byte[] pCommandBuff, int DataLength) {
		byte BCC = 0x00;
		for (int Index = 0; Index < DataLength; Index++) {
			BCC += pCommandBuff[Index];
		}
		return (byte)(-BCC);
	}

	/**
	 * fd is zeroed even when the close fails, so the next subscribeKBD opens the port again.
	 */
	protected void closeKBDService() {
		try {
			logMsg("<fjD25kbdhandler.unSubscribe> close kbd", 0);
			nativeKBDService.wPortClose(fd);
		}
		catch (IOException io) {
			logMsg("<fjD25kbdhandler.unSubscribe> wPortClose IOException " + io.getMessage(), 0);
		}
		fd = 0;
	}

	/**
	 * PortName and HID are reset to their defaults on every call. The numeric properties are
	 * strings parsed with Integer, so a non-numeric value throws NumberFormatException out of
	 * subscribeKBD.
	 */
	protected void getConfig(JposEntry je, int iDevType) {
		m_strPortName = "/dev/ttyUSB0";
		m_bHID = false;
		if (je == null) {
			return;
		}
		if (je.hasPropertyWithName("PortName")) {
			m_strPortName = (String)je.getPropertyValue("PortName");
		}
		if (je.hasPropertyWithName("Model")) {
			// Any Model value other than exactly HID means a serial line.
			m_bHID = ((String)je.getPropertyValue("Model")).equals("HID");
		}
		if (je.hasPropertyWithName("BaudRate")) {
			m_iBaudRate = new Integer((String)je.getPropertyValue("BaudRate")).intValue();
		}
		if (je.hasPropertyWithName("DataBits")) {
			m_iDataBits = new Integer((String)je.getPropertyValue("DataBits")).intValue();
		}
		if (je.hasPropertyWithName("StopBit")) {
			m_iStopBits = new Integer((String)je.getPropertyValue("StopBit")).intValue();
		}
		if (je.hasPropertyWithName("Parity")) {
			m_iParity = new Integer((String)je.getPropertyValue("Parity")).intValue();
		}
		if (je.hasPropertyWithName("GetVersionRetries")) {
			m_iGetVersionRetries = new Integer((String)je.getPropertyValue("GetVersionRetries")).intValue();
		}
	}

	public int getFirmwareMajorVersion() {
		return m_FirmwareMajorVersion;
	}

	public int getFirmwareMinorVersion() {
		return m_FirmwareMinorVersion;
	}

	// Asks for the mode (generic ID, D25_CMD_ENABLE_MODE, no parameter); the reply carries the
	// firmware version, minor and major, after PARAM1. No reply leaves the version at 0.
	private void getFirmwareVersion() throws IOException {
		// This command is written directly instead of queued, so its sequence number and check are
		// stamped here.
		byte[] getVersionCmd = makeKBDCommand(D25_PKT_CMD_ONLY_SIZE, D25_PKT_GENERIC_ID, D25_CMD_ENABLE_MODE, 0, 0);
		getVersionCmd[D25_PKT_SEQUENCE_OFFSET] = getSequenceNumber();
		getVersionCmd[getVersionCmd.length-1] = calcCheckSum(getVersionCmd, getVersionCmd.length-1);

		// Clearing the version and receive state first means a missing reply leaves 0.0, and the
		// false flag routes the next generic frame into the version fields.
		m_FirmwareMajorVersion = 0;
		m_FirmwareMinorVersion = 0;
		m_iRxByteCnt = 0;
		m_GetDeviceConfigDone = false;
		nativeKBDService.wPortWrite(fd, getVersionCmd, getVersionCmd.length);

		// Polls on the caller's thread, feeding bytes through processInput, until a reply sets the
		// flag or the retries run out.
		for (int retries = 0; !m_GetDeviceConfigDone && (retries <= m_iGetVersionRetries); retries++) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
			int rc = nativeKBDService.wPortGetReadCount(fd);
			if (rc > 0) {
				processInput(rc);
			}
		}
		// Forced true after a timeout so that later generic frames go to receiveManageData.
		m_GetDeviceConfigDone = true;
		logMsg("<fjD25kbdhandler.getFirmwareVersion> FirmwareVersion = " + m_FirmwareMajorVersion + "." + m_FirmwareMinorVersion, 0);
	}

	/**
	 * The byte counter runs 0x01 to 0x7F and then through the negative values 0x80 to 0xFF; the
	 * increment after 0xFF (-1) gives 0, which is skipped, so 0 is never used.
	 */
	protected byte getSequenceNumber() {
		byte Number = m_SeqNum;
		m_SeqNum++;
		if (m_SeqNum == 0x00) { m_SeqNum = 0x01; }
		return Number;
	}

	// The sequence number and the check are filled in by outputKBDDevice.
	public byte[] makeKBDCommand(int size, int deviceID, int deviceCmd, int param1, int param2) {
		byte[] cmd = new byte[size];
		cmd[D25_PKT_STX_OFFSET] = D25_PKT_START;
		cmd[D25_PKT_LEN_OFFSET] = (byte)size;
		cmd[D25_PKT_ID_OFFSET] = (byte)deviceID;
		cmd[D25_PKT_SEQUENCE_OFFSET] = 0x00;
		cmd[D25_PKT_CMD_OFFSET] = (byte)deviceCmd;
		// LEN is the whole size, so the last byte, left 0, is the check slot; PARAM1 is written
		// only when size reaches D25_PKT_CMD_SIZE, and PARAM2 only when size is larger.
		if (size >= D25_PKT_CMD_SIZE) {
			cmd[D25_PKT_PARAM1_OFFSET] = (byte)param1;
		}
		if (size > D25_PKT_CMD_SIZE) {
			cmd[D25_PKT_PARAM2_OFFSET] = (byte)param2;
		}
		return cmd;
	}

	/**
	 * iLen must be the full frame length, because the check goes at iLen-1 over the bytes before
	 * it. The return only confirms queuing; a failed write shows up later, in the log of
	 * processOutput.
	 */
	public synchronized int outputKBDDevice(int iOrig, byte[] outStream, int iLen) throws IOException {
		fjkbdoutputitem objOutputItem = new fjkbdoutputitem(iOrig, outStream, iLen);
		// semOutput guards the queue against processOutput on the run thread.
		synchronized (semOutput) {
			objOutputItem.outStream[D25_PKT_SEQUENCE_OFFSET] = getSequenceNumber();
			objOutputItem.outStream[iLen-1] = calcCheckSum(objOutputItem.outStream, iLen-1);
			KBDOutputQueue.addElement(objOutputItem);
		}
		return iLen;
	}

	private void processInput(int rc) throws IOException {
		byte[] inBuffer = new byte[rc];
		// Bytes are fed through the assembler one at a time, so a frame may span several reads and
		// one read may hold several frames.
		rc = nativeKBDService.wPortRead(fd, inBuffer, rc);

		for (int i = 0; i < rc; i++) {
			// While waiting for a start, any other byte is dropped until a start byte
			// resynchronises.
			if ((m_iRxByteCnt == D25_PKT_STX_OFFSET) && (inBuffer[i] != D25_PKT_START)) {
				logMsg("<fjD25kbdhandler.processInput> out of synch", 0);
				continue;
			}
			rxBuffer[m_iRxByteCnt++] = inBuffer[i];
			// Once LEN has arrived it is checked on every byte: a LEN below the frame overhead
			// resets assembly, and otherwise the frame is handed on when exactly LEN bytes are
			// held (LEN 9 dispatches at the ninth byte). Masking to 0..255 keeps a frame within
			// the 256-byte rxBuffer.
			if (m_iRxByteCnt > D25_PKT_LEN_OFFSET) {
				int iPktLen = rxBuffer[D25_PKT_LEN_OFFSET] & 0xFF;
				if (iPktLen < D25_PKT_FRAME_SZ) {
					logMsg("<fjD25kbdhandler.processInput> bad length " + iPktLen, 0);
					m_iRxByteCnt = 0;
				}
				else if (m_iRxByteCnt == iPktLen) {
					processReceiveData(rxBuffer, iPktLen);
					m_iRxByteCnt = 0;
				}
			}
		}
	}

	/**
	 * Writes at most one queued command per call, oldest first; a failed write is logged and that
	 * command is dropped.
	 */
	private void processOutput() {
		synchronized (semOutput) {
			if (KBDOutputQueue.size() > 0) {
				fjkbdoutputitem objOutput = (fjkbdoutputitem)KBDOutputQueue.firstElement();
				KBDOutputQueue.removeElementAt(0);
				try {
					if (bMSRTrace) {
						logMsg("<fjD25kbdhandler.processOutput> sending MSR output", 0);
					}
					nativeKBDService.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
				}
				catch (IOException io) {
					logMsg("<fjD25kbdhandler.processOutput> wPortWrite IOException= " + io.getMessage(), 0);
				}
			}
		}
	}

	private void processReceiveData(byte[] Buffer, int BufSize) {
		if (calcCheckSum(Buffer, BufSize-1) != Buffer[BufSize-1]) {
			logMsg("<fjD25kbdhandler.processReceiveData> check invalid", 0);
			return;
		}
		// Payload length is LEN minus the frame overhead.
		int iDataCount = BufSize - D25_PKT_FRAME_SZ;
		int iID = Buffer[D25_PKT_ID_OFFSET] & 0xFF;

		// Any ID whose upper four bits equal D25_PKT_MSR_ID counts as MSR data, whatever its low
		// nibble.
		if ((iID >> 4) == D25_PKT_MSR_ID) {
			if (MSRCallback != null) {
				if (bMSRTrace) {
					logMsg("<fjD25kbdhandler.processReceiveData> Passing MSR data to MSR subscriber", 0);
				}
				MSRCallback.receiveMSRData(Buffer, D25_PKT_MSR_TRACK_NO_OFFSET, iDataCount);
			}
		}
		else if (iID == D25_PKT_GENERIC_ID) {
			// While getFirmwareVersion waits, the first generic frame with a valid check is taken
			// as the version reply, whatever its command byte.
			if (!m_GetDeviceConfigDone) {
				m_FirmwareMinorVersion = Buffer[D25_PKT_FWVER_MINOR_OFFSET] & 0xFF;
				m_FirmwareMajorVersion = Buffer[D25_PKT_FWVER_MAJOR_OFFSET] & 0xFF;
				m_GetDeviceConfigDone = true;
			}
			else if (MSRCallback != null) {
				if (bMSRTrace) {
					logMsg("<fjD25kbdhandler.processReceiveData> Passing Manage data to MSR subscriber", 0);
				}
				MSRCallback.receiveManageData(Buffer, D25_PKT_DATA_OFFSET, iDataCount);
			}
		}
	}

	/**
	 * Each pass writes at most one command, sleeps 50 ms and then reads, so the queue drains at
	 * about 20 commands per second; read errors are logged and the loop continues until bTerminate
	 * is set.
	 */
	public void run() {
		// Starts assembly at a frame boundary, dropping any partial frame left from
		// getFirmwareVersion.
		m_iRxByteCnt = 0;

		// Start the message pump
		while (!bTerminate) {
			processOutput();
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
			}
			try {
				int rc = nativeKBDService.wPortGetReadCount(fd);
				if (rc > 0) {
					processInput(rc);
				}
			}
			catch (IOException io) {
				logMsg("<fjD25kbdhandler.run> read IOException= " + io.getMessage(), 0);
			}
		}
	}

	public synchronized int subscribeKBD(int iDevType, fjnativekbdevents objCallback, JposEntry jposEntry) throws IOException {
		// Bring in all the trace parameters
		if (!m_bEnableTrace) {
			super.getConfig(jposEntry);
		}

		// Only a subscribe made while fd is 0 opens the port; later subscribers only register.
		if (fd == 0) {
			getConfig(jposEntry, iDevType);
			logMsg("<fjD25kbdhandler.subscribeKBD> open kbd; portname = " + m_strPortName, 0);
			try {
				fd = nativeKBDService.wPortOpen(m_strPortName);
				if (fd <= 0) {
					fd = 0;
					throw new IOException("<fjD25kbdhandler.subscribeKBD> kbd open error");
				}
				if (!m_bHID) {
					nativeKBDService.wPortSetParams(fd, m_iBaudRate, m_iDataBits, m_iStopBits, m_iParity, 10);
				}
				// Runs synchronously before addSubscriber. Any IOException from the open, the line
				// setup or this query closes the port and rethrows with the port name, so the
				// caller is not registered.
				getFirmwareVersion();
			}
			catch (IOException io) {
				logMsg("<fjD25kbdhandler.subscribeKBD> I/O exception= " + io.getMessage() + " " + m_strPortName, 0);
				if (fd > 0) {
					closeKBDService();
				}
				throw new IOException("" + io.getMessage() + " " + m_strPortName);
			}
		}

		// Register as a subscriber
		addSubscriber(iDevType, objCallback);
		return 0;
	}
}
