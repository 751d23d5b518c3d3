/*
 * Shares one native serial port among motion-sensor subscribers and runs a background thread that
 * both writes queued output and parses incoming bytes into two-byte status frames. A caller gets
 * the shared handler from getFJMS2Wrapper. subscribeMS2 then opens the port on first use, where a
 * static fd of 0 means closed, and addSubscriber registers a callback and starts the thread.
 * outputMS2Device only enqueues; run takes one queued item per loop under semOutput, sleeps
 * IODelay ms, then polls the read count and hands any bytes to processInput, whose state machine
 * posts each frame to every registered callback. unSubscribe removes a callback by logical name
 * and, when the count falls to zero, stops the loop and closes the port.
 */
package com.elralia.jpos.fjmotionsensor;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.config.JposEntry;

/**
 * The port handle, thread, subscriber list and output queue are static, so every instance shares
 * them; frame-assembly state and configuration belong to the instance whose run is executing.
 */
public class fjMS2handler extends DeviceService implements Runnable,fjMS2const {

	/**
	 * Null when no I/O thread is running; addSubscriber starts one only then, and unSubscribe
	 * clears it after the last subscriber leaves.
	 */
	protected static Thread readThread;	
	/**
	 * Native port handle; 0 means the port is not open, which is how subscribeMS2 decides to
	 * configure and open it and how closeMS2Service marks it closed.
	 */
	protected static int fd;
	/**
	 * Incremented for each accepted addSubscriber and decremented on every unSubscribe call,
	 * whether or not a matching entry was found; reaching zero shuts the I/O thread down.
	 */
	protected static int iNumSubscribers;
	/**
	 * Tested by run at the top of each pass; set by unSubscribe and cleared before a new thread
	 * starts.
	 */
	protected static boolean bTerminate;
	protected static int iOwnerID = 0;
	protected static boolean bMS2Trace = false;
	/**
	 * Lock for MS2OutputQueue; processOutput holds it for a whole write including retry sleeps, so
	 * outputMS2Device waits meanwhile.
	 */
	protected static Object semOutput = new String("Output Access");
	protected int m_iBaudRate = 19200;
	protected int m_iDataBits = 8;
	protected int m_iParity = 0;
	protected int m_iStopBit = 1;
	protected String m_strPortName = "";
	
	protected static Vector MS2OutputQueue;
	private static fjnativeiors232 nativeportService;
	protected static fjMS2handler objFJMS2Wrapper;
	/**
	 * Replaced on each read by an array sized to that read's count.
	 */
	private byte[] inBuffer = new byte[6];
	private boolean m_bRxFrameReady;
	/**
	 * Next index into inBuffer while processInput walks a read.
	 */
	private int m_iCurrentIndex = 0;
	/**
	 * Bytes of the current read not yet consumed; resetMS2StateMachine zeroes it, which ends the
	 * processInput loop.
	 */
	private int m_iMS2MsgLen;
	/**
	 * Bytes of the current frame held in rxBuffer: 0 while waiting for the start byte, 1 after it;
	 * kept across reads, so a frame split between two reads is still joined.
	 */
	private int m_iRxByteCnt;
	private int m_iRxBlockSize = 0;
	private int m_iESCIndex = 0;
	private int m_iGetVersionRetries = 20;
	
	/**
	 * Set by getConfig when the port name contains ttyUSB; makes processOutput write in chunks of
	 * at most 64 bytes.
	 */
	private boolean m_bBreakUpOutputPackets = false;
	/**
	 * Milliseconds to wait before retrying a chunk the driver reported unavailable; getConfig
	 * resets it to 10 before reading WriteDelay.
	 */
	private int m_iWriteDelay = 100;
	private int m_iIODelay = 5;
	private boolean m_bDumpInput = false;
	private boolean m_bDumpOutput = false;
	private boolean m_bDumpOutputTime = false;
	private boolean m_bDumpRetries = false;
	/**
	 * Frame assembly area; only its first m_iRxByteCnt bytes are valid, and postMS2Input copies
	 * them out before the next frame overwrites them.
	 */
	private byte[] rxBuffer = new byte[1200];
	
	/**
	 * Subscribers for device type 6, created lazily by addSubscriber and reset to null by
	 * getFJMS2Wrapper.
	 */
	private static Collection MS2CallBackList = null;
	
	/**
	 * One subscriber: its callback, the logicalName that enableTrace and unSubscribe search by,
	 * and a per-subscriber flag that gates trace logging.
	 */
	private class CallBackListEntry{
		
		private fjMS2events cbCallBack;
		private String strName;
		private int iDevType;
		private boolean bTrace;
	}

	/**
	 * Instances come from getFJMS2Wrapper, which also initialises the shared static state.
	 */
	protected fjMS2handler() {
			
	}

	
	
	/**
	 * Only device type 6 is accepted; any other type is logged and ignored without touching the
	 * count or starting the thread. Names are not checked for duplicates, so the same logical name
	 * can be added twice and each unSubscribe removes one entry.
	 */
	public void addSubscriber(int iDevType,fjMS2events cbCallBack,JposEntry je) {
		
		CallBackListEntry tmp = new CallBackListEntry();
		Collection cbCallBackList = null;
		tmp.cbCallBack = cbCallBack;
		tmp.iDevType = iDevType;
		tmp.bTrace = false;
		if (je.hasPropertyWithName("logicalName"))
			tmp.strName = (String) je.getPropertyValue("logicalName");

		switch(iDevType) {
			case 6:
			if (MS2CallBackList == null)
				MS2CallBackList = new ArrayList();
			cbCallBackList = MS2CallBackList;
			break;
			
			default:
			logMsg("<fjMS2handler.addSubscriber> error - invalid device type",0);
			return;
		}
		iNumSubscribers++;
		synchronized (cbCallBackList) {
			cbCallBackList.add(tmp);
		}
		// The thread runs this instance's run; bTerminate is cleared first so a loop stopped by an
		// earlier unSubscribe does not exit at once.
		if (readThread == null) {
			bTerminate = false;
			readThread = new Thread(this);
			readThread.start();
		}
		
	}

	/**
	 * iDest 0 or 6 reaches the MS2 list; any other value copies nothing and no callback runs.
	 */
	protected void BroadcastError(int iDest,int iErrorCode) {
		
		Collection cbList = new ArrayList();
		CallBackListEntry tmp = null;

		if ((iDest == 0) || (iDest == 6)) {
			if (MS2CallBackList != null)
				cbList.addAll(MS2CallBackList);
		}

		Iterator lit = cbList.iterator();
		while (lit.hasNext()) {
			tmp = (CallBackListEntry) lit.next();
			if (tmp.bTrace)
				logMsg("<fjMS2handler.BroadcastError> to " + tmp.strName + " MS2 subscriber",0);
			tmp.cbCallBack.receiveMS2Error(iErrorCode);
		}
		
	}

	/**
	 * Little-endian: the byte at iOffset is least significant, e.g. {0x34, 0x12} with iLen 2 gives
	 * 0x1234; each byte is masked to 0..255 so negative bytes do not sign-extend. Meaningful for
	 * iLen up to 4.
	 */
	protected int bytesToInt(byte[] byteArray,int iOffset,int iLen) {

		int iResult = 0;
		
		for (int j = 0;j < iLen;j++)
			iResult += (( ((int)byteArray[j + iOffset]) & 0xff) << 8*j);
		
		return iResult;
	}

	public static String byteToHex(byte b) {
		
		int j;
		
		// Returns hex String representation of byte b
		if (b < 0) {
			// ~(-b) + 1 equals b, and the mask (applied last, since + binds tighter than &) gives
			// the unsigned value, e.g. b = -1 gives 255 and the string ff.
			j = ~((int)b * (-1)) + 1 & 0xFF;
		}
		else
			j = (int) b;
		
		String hexDigit = Integer.toHexString(j);
		// Pads to two lowercase digits, e.g. 10 becomes 0a.
		if (j < 16)
		    hexDigit = "0" + hexDigit;
		return hexDigit;
	} 
	
	/**
	 * Scans the usb-serial driver table for a line holding both the VID and PID strings, already
	 * uppercased by mapPortName, and builds the path from the text before that line's first colon;
	 * a line beginning 0: that contains VENDOR:1234 and PRODUCT:ABCD yields /dev/ttyUSB0. Returns
	 * null when the file is missing or unreadable or no line matches.
	 */
	protected String chkttyUSB(String VID,String PID) {
		
		int idx;
		BufferedReader in = null;
		String strPortName = null;
		
		try {
			in = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));
			String s = new String();
			
			while (((s = in.readLine()) != null)) {
				s = s.toUpperCase();
				if ((s.indexOf(VID) != -1) && (s.indexOf(PID) != - 1)){
					idx = s.indexOf(":");
					if (idx != -1) {
						strPortName = new String("/dev/ttyUSB");
						strPortName += s.substring(0,idx);
						logMsg("<fjMS2handler.chkttyUSB> " + "strPortName = " + strPortName,0);
						break;
					}
					else {
						// A matching line without a colon is skipped and scanning goes on.
						continue;
					}	
				}
			}
			in.close();
		}
		catch (FileNotFoundException e0) {
			logMsg("<fjMS2handler.chkttyUSB>  " + "ERR: file not found",0);
		}
		catch (EOFException e1) {
		}
		catch (IOException e) {
			logMsg("<fjMS2handler.chkttyUSB> " + "ERR: IO exception = " + e.getMessage(),0);
		}
		
		return strPortName;
	}
	
	/**
	 * Waits 2 s, then closes the handle. fd is set to 0 only when wPortClose succeeds, so after a
	 * failed close subscribeMS2 still treats the port as open and will not reopen it.
	 */
	protected void closeMS2Service() {
		
	    try {
	    	Thread.sleep(2000);
	    }
	    catch (InterruptedException ie) {}
	    
		try {

			logMsg("<fjMS2handler.closeMS2Service> close port",0);
			fd = nativeportService.wPortClose(fd);
			fd = 0;
		}
		catch (IOException io1) {
			logMsg("<fjMS2handler.closeMS2Service> wPortClose IOException = " + io1.getMessage(),0);
		}

		
	}
	
	/**
	 * Sets bTrace on the first subscriber whose logical name equals the entry's; an unknown device
	 * type or no match changes nothing.
	 */
	public void enableTrace(int iDeviceType,boolean bEnable,JposEntry je) {
		
		String strName = "";
		CallBackListEntry tmp = null;
		Collection cbList = null;
		Iterator lit;

		if (je.hasPropertyWithName("logicalName"))
			strName = (String) je.getPropertyValue("logicalName");

		
		switch(iDeviceType) {
		
		case 6:
		
			cbList = MS2CallBackList;
			break;
		
		default:
			logMsg("<fjMS2handler.enableTrace> invalid device type: " + iDeviceType,0);
			return;
		}
		
		if (cbList != null) {
			lit = cbList.iterator();
			while (lit.hasNext()) {
				tmp = (CallBackListEntry) lit.next();
				if (tmp.strName.equals(strName)) {
					tmp.bTrace = bEnable;
					logMsg("<fjMS2handler.enableTrace> " + tmp.strName + " trace: " + bEnable,0);
					return;
				}
			}
		}
		
		
	}

	/**
	 * Every setting is first reset to its default, so values from an earlier call never carry
	 * over, then each property present overrides one. Numeric properties are parsed with Integer,
	 * so non-numeric text throws NumberFormatException; boolean properties are true only for the
	 * text true, ignoring case.
	 */
	protected void getConfig(JposEntry je)  {
		
		//Set defaults:
		
		m_strPortName =  "/dev/ttyS11";
		m_iParity = 0;
		m_iBaudRate = 19200;
		m_iStopBit = 1;
		m_iDataBits = 8;
		m_bBreakUpOutputPackets = false;
		m_iWriteDelay = 10;
		m_iIODelay = 5;
		m_bDumpInput = false;
		m_bDumpOutput = false;
		m_bDumpOutputTime = false;
		m_bDumpRetries = false;
		m_iGetVersionRetries = 20;

		if (je != null) {
			
			if (je.hasPropertyWithName("PortName")) {
				setPortName((String) je.getPropertyValue("PortName"));
				// Checked after setPortName, so a VID/PID specification resolved to /dev/ttyUSBn
				// also turns on chunked output.
				if (m_strPortName.indexOf("ttyUSB") != -1) {
					logMsg("<fjMS2handler.getConfig> Linux TeamUSB configuration; break up outbound data ",0);
					m_bBreakUpOutputPackets = true;
					
				}
			}

			if (je.hasPropertyWithName("BaudRate")) {
				m_iBaudRate = (new Integer((String) je.getPropertyValue("BaudRate"))).intValue();
			}

			if (je.hasPropertyWithName("DataBits")) {
				m_iDataBits = (new Integer((String) je.getPropertyValue("DataBits"))).intValue();
			}
			
			if (je.hasPropertyWithName("StopBit")) {
				m_iStopBit = (new Integer((String) je.getPropertyValue("StopBit"))).intValue();
			}
			
			if (je.hasPropertyWithName("Parity")) {
				m_iParity = (new Integer((String) je.getPropertyValue("Parity"))).intValue();
			}
			
			if (je.hasPropertyWithName("GetVersionRetries")) {
				m_iGetVersionRetries = (new Integer((String) je.getPropertyValue("GetVersionRetries"))).intValue();
				logMsg("<fjMS2handler.getConfig> GetVersionRetries =  " + m_iGetVersionRetries,0);
			}
			
			if (je.hasPropertyWithName("WriteDelay")) {
				m_iWriteDelay = (new Integer((String) je.getPropertyValue("WriteDelay"))).intValue();
				logMsg("<fjMS2handler.getConfig> WriteDelay =  " + m_iWriteDelay,0);
			}
			
			if (je.hasPropertyWithName("IODelay")) {
				m_iIODelay = (new Integer((String) je.getPropertyValue("IODelay"))).intValue();
				logMsg("<fjMS2handler.getConfig> IODelay =  " + m_iIODelay,0);
			}

			if (je.hasPropertyWithName("DumpInput")) {
				m_bDumpInput = (new Boolean((String) je.getPropertyValue("DumpInput"))).booleanValue();
				logMsg("<fjMS2handler.getConfig> DumpInput =  " + m_bDumpInput,0);
			}
			if (je.hasPropertyWithName("DumpOutput")) {
				m_bDumpOutput = (new Boolean((String) je.getPropertyValue("DumpOutput"))).booleanValue();
				logMsg("<fjMS2handler.getConfig> DumpOutput =  " + m_bDumpOutput,0);
			}
			if (je.hasPropertyWithName("DumpOutputTime")) {
				m_bDumpOutputTime = (new Boolean((String) je.getPropertyValue("DumpOutputTime"))).booleanValue();
				logMsg("<fjMS2handler.getConfig> DumpOutputTime =  " + m_bDumpOutputTime,0);
			}
			if (je.hasPropertyWithName("DumpRetries")) {
				m_bDumpRetries = (new Boolean((String) je.getPropertyValue("DumpRetries"))).booleanValue();
				logMsg("<fjMS2handler.getConfig> DumpRetries =  " + m_bDumpRetries,0);
			}
			
		}
		
		
		logMsg("<fjMS2handler.getConfig> open port; portname = " + m_strPortName,0);
		logMsg("<fjMS2handler.getConfig> baud rate =  " + m_iBaudRate,0);
		logMsg("<fjMS2handler.getConfig> data bits =  " + m_iDataBits,0);
		logMsg("<fjMS2handler.getConfigP> stop bits =  " + m_iStopBit,0);
		logMsg("<fjMS2handler.getConfig> parity =  " + m_iParity,0);
		
	}

	/**
	 * Returns the shared instance, creating it on first call or whenever multi is true; creating
	 * it resets the subscriber list, count, port handle and output queue, so a multi call discards
	 * whatever state an earlier instance had set up.
	 */
	public synchronized static fjMS2handler getFJMS2Wrapper(boolean multi)	{
		
		if (objFJMS2Wrapper == null || multi) {
			
			objFJMS2Wrapper = new fjMS2handler();

			try{
			    System.loadLibrary("nativeportio");
			}
			catch(Exception e){
		    }

			nativeportService = new fjnativeiors232();
			
			MS2CallBackList = null;

			bTerminate = false;

			fd = 0;
			iNumSubscribers = 0;

			MS2OutputQueue = new Vector();
		}

		return objFJMS2Wrapper;
	}

	
	
	protected void logMsg(String msg,int iLevel) {
		super.logMsg(msg,iLevel);
	}


	/**
	 * Expects exactly three slash-separated parts, the last two hex with a 0x prefix:
	 * usb/0x1234/0xabcd gives VENDOR:1234 and PRODUCT:ABCD. StringTokenizer drops empty parts, so
	 * /dev/ttyUSB0 has two tokens and yields null, leaving setPortName to use the name unchanged.
	 */
	protected String mapPortName(String portname) {
		
		String ttyUSBName = null;
		String tmp = portname.toUpperCase();
		
		if (tmp.indexOf("USB") != -1) {
			// Must be a USB VID/PID specification
			
			String strVID = null;
			String strPID = null;
		    StringTokenizer st = new StringTokenizer(tmp,"/");
		    if (st.countTokens() == 3) {
		    	String token = st.nextToken();
		    	token = st.nextToken();
		    	if (token.startsWith("0X")) {
		    		strVID = "VENDOR:" + token.substring(2,token.length());
		    		logMsg("<fjMS2handler.mapPortName>  " + "strVID found = " + strVID,0);
		    	}
		    	token = st.nextToken();
		    	// chkttyUSB runs only when the PID token has the prefix; otherwise null is
		    	// returned.
		    	if (token.startsWith("0X")) {
		    		strPID = "PRODUCT:" + token.substring(2,token.length());
		    		logMsg("<fjMS2handler.mapPortName>  " + "strPID found = " + strPID,0);
		    		ttyUSBName = chkttyUSB(strVID,strPID);
		    	}
		    }
		}
		
		return ttyUSBName;
		
	}


	/**
	 * Only queues the bytes and returns iLen at once; the I/O thread writes them later, one queued
	 * item per pass, and write failures are logged there rather than reported to the caller.
	 */
	public synchronized int outputMS2Device(int iOrig,byte[] outStream,int iLen) throws IOException {
		
		int iOutLen = 0;

		fjMS2outputitem objOutputItem = new fjMS2outputitem(iOrig,outStream,iLen);
		
		synchronized(semOutput) {
			MS2OutputQueue.addElement(objOutputItem);
		}
		
		return iLen;
	}
	
	/**
	 * The list is copied under its lock and callbacks run on the copy, so a callback that
	 * subscribes or unsubscribes does not disturb the iteration. Every subscriber receives the
	 * same array.
	 */
	private void post(byte[] Input,Collection cbList) {
		
		CallBackListEntry tmp = null;

		if (cbList != null) {
			Collection snapshot;
			synchronized (cbList) {
				snapshot = new ArrayList(cbList);
			}
			Iterator lit = snapshot.iterator();
			while (lit.hasNext()) {
				tmp = (CallBackListEntry) lit.next();
				if (tmp.bTrace)
					logMsg("<fjMS2handler.post> Passing data to subscriber " + tmp.strName,0);
				tmp.cbCallBack.receiveMS2Status(Input);
			}
		}
		
		else {
			logMsg("<fjMS2handler.post> No MS2 subscriber for input",0);
		}
		
	}

	/**
	 * Copies the frame out of rxBuffer, which the next frame overwrites.
	 */
	private void postMS2Input(byte[] Buffer,int BufSize) {
		
		byte[] InputBuffer = new byte[BufSize];
		System.arraycopy(Buffer,0,InputBuffer,0, BufSize);
		post(InputBuffer,MS2CallBackList);
	}

	/**
	 * rc is the count from wPortGetReadCount; the read may return fewer bytes, and only that many
	 * are parsed. A frame is the start byte 0x44 followed by 0x30 or 0x31, so a read of 44 30 44
	 * 31 posts [44 30] and then [44 31]. A stray byte resets the state machine, which also zeroes
	 * the remaining count, so the rest of that read is dropped.
	 */
	private void processInput(int rc)  {
		
		byte newData = 0;
		
		if (m_bDumpInput)
			logMsg("<fjMS2handler.processInput> read count  = " + rc,0);
			
		inBuffer = new byte[rc];
				
		try {
			rc = nativeportService.wPortRead(fd,inBuffer,rc);
		}
		catch (IOException io) {
			logMsg("<fjMS2handler.processInput> Error reading " + m_strPortName + io.getMessage(),0);
			logMsg("<fjMS2handler.processInput> Error reading; rc = " + rc + "; expected = " + inBuffer.length,0);
			return;
		}

		if (m_bDumpInput ) {
			for (int i = 0;i < rc;i++)
				logMsg("inBuffer[" + i + "] = " + byteToHex(inBuffer[i]),0);
		}
		
		m_iMS2MsgLen = rc;
		m_iCurrentIndex = 0;
		// The post-decrement tests the count before a byte is used; once a reset has set it to 0
		// the test fails and the loop ends.
		while (m_iMS2MsgLen-- != 0) {
			
			// Process stream byte by byte
			
			newData = inBuffer[m_iCurrentIndex++];
			// Logged for every byte, regardless of the DumpInput setting.
			logMsg("newData = " + byteToHex(newData),0);
			logMsg("m_iRxByteCnt = " + m_iRxByteCnt,0);
			switch(m_iRxByteCnt) {
				
			case 0:
				// wait for start byte
				if (newData == 0x44) {
					m_iESCIndex = m_iCurrentIndex - 1;
	                rxBuffer[m_iRxByteCnt++] = newData;
	            }
				else {
					logMsg("<fjMS2handler.processInput> out of synch",0);
		            resetMS2StateMachine();
				}
				break;
				
				
			case 1:
				// validate response byte
				if ((newData == 0x30) || (newData == 0x31)) {
			        rxBuffer[m_iRxByteCnt++] = newData;
			        m_bRxFrameReady = true;
				}
				else {
					logMsg("<fjMS2handler.processInput> Invalid Response Byte",0);
	                resetMS2StateMachine();
					continue;
				}
				break;				

			default:
				logMsg("<fjMS2handler.processInput> out of synch",0);
	            resetMS2StateMachine();
			    break;
			} // switch
			// Only case 1 sets the flag, so every posted frame is exactly two bytes.
			if (!m_bRxFrameReady)
				continue;
			
			// Complete MS2 message received; pass to registered subscriber
				
			postMS2Input(rxBuffer,m_iRxByteCnt); // post to high-level apps
			m_bRxFrameReady = false;
			m_iRxByteCnt = 0;
			// resetMS2StateMachine also zeroes m_iMS2MsgLen, so the remaining count is kept
			// aside and restored, letting later frames in this read be processed.
			int iRemaining = m_iMS2MsgLen;
			resetMS2StateMachine();
			m_iMS2MsgLen = iRemaining;
			if (m_iMS2MsgLen == 0)
				resetMS2StateMachine();
			
		} // while

	}

	
	/**
	 * Sends at most one queued item per call and holds semOutput until the whole item is written.
	 * In direct mode a single write is tried, and a failure drops the item after logging it.
	 */
	private void processOutput() {
		
		fjMS2outputitem objOutput;
		Object obj;
		boolean retry = false;
		
		synchronized (semOutput) {
			if (MS2OutputQueue.size() > 0) {
				obj = MS2OutputQueue.firstElement();
				objOutput = (fjMS2outputitem) obj;
				MS2OutputQueue.removeElementAt(0);
				if (objOutput.iDeviceID == 6) {
					if (bMS2Trace)
			            logMsg("<fjMS2handler.processOutput> sending cashdrawer tone output",0);
				}
				if (! m_bBreakUpOutputPackets) {
					if (m_bDumpOutput) {
						logMsg("<fjMS2handler.processOutput>  sending output",0);
						for (int i = 0;i < objOutput.iLen;i++)
							logMsg("outBuffer[" + i + "] = " + byteToHex(objOutput.outStream[i]),0);
					}
					try {
						nativeportService.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
					}
					catch (IOException io) {
						logMsg("<fjMS2handler.processOutput> " + "wPortWrite IOException= " + io.getMessage(),0);
						}
				}
				else {
					// send in blocks of 64 bytes or less
					int offset = 0;
					while (offset < objOutput.iLen) {
						    retry = false;
							int write_size = 64;
							if ((offset + write_size) > objOutput.iLen)
								write_size = objOutput.iLen - offset;
							byte[] oStream = new byte[write_size];
							for (int i = 0,j = offset; i < write_size; i++,j++) {
								oStream[i] = objOutput.outStream[j];
								if (m_bDumpOutput)
									logMsg("oStream[" + i + "] = " + byteToHex(oStream[i]),0);
								
							}
		                    try {
		                    	if (m_bDumpOutputTime)
		                    		logMsg("fjMS2handler.processOutpout before wPortWrite: write_size = " + write_size,0);
								nativeportService.wPortWrite(fd, oStream, write_size);
								if (m_bDumpOutputTime)
									logMsg("fjMS2handler.processOutpout after wPortWrite" + write_size,0);
							}
							catch (IOException io) {
								if (io.getMessage().indexOf("unavailable") != -1) {
									if (m_bDumpRetries)
										logMsg("<fjMS2handler.processOutpout> detect driver busy; setting retry",0);
									retry = true;
								}
							}
							if (! retry)
								offset += write_size;
							oStream = null;
							if (retry)  {
								if (m_bDumpOutputTime)
									logMsg("<fjMS2handler.processOutpout> retry write before sleep",0);
							      try {
							            Thread.sleep(m_iWriteDelay);
							        }
							        catch (InterruptedException ie) {
							        }
							      if (m_bDumpOutputTime)
										logMsg("<fjMS2handler.processOutpout> after sleep",0);
								      
							}
							
					} // while
				}
				objOutput = null;
				obj = null;
			}
		} // synch
		
	}



	/**
	 * Returns the parser to waiting for a start byte; zeroing m_iMS2MsgLen also ends the current
	 * processInput loop.
	 */
	private void resetMS2StateMachine() {
		
		m_iMS2MsgLen = 0;
		m_iRxByteCnt = 0;
		m_iRxBlockSize = 0;
		m_bRxFrameReady = false;
	}

	
	/**
	 * Main thread. Handles I/O
	 */
	public void run() {
		
		int rc = 0;

		// Each new thread starts from an empty frame.
		resetMS2StateMachine();
        
	    // Loop until unSubscribe sets bTerminate
		while (!bTerminate) {
			
			// Output goes first, one queued item per pass; input is polled after the IODelay
			// sleep.
			processOutput();
				
		    try {
		    	Thread.sleep(m_iIODelay);
		    }
		    catch (InterruptedException ie) {
		    }
		    
	        try {
				rc = nativeportService.wPortGetReadCount(fd);
			}
			catch (IOException io0) {
				// A failed read-count poll skips input for this pass, and the loop returns to the
				// bTerminate test and output.
				continue;
			}
			if (rc != 0) 
				processInput(rc);
			
		}
		
	}

	/**
	 * Returns 0 after the write whatever count wPortWrite returned, or 111 on IOException.
	 */
	private synchronized int sendCommand(byte[] command,int length) {

           int rc = 0;
           
	        try {
	            if (m_bDumpOutput) {
	            	logMsg("<fjMS2handler.sendCommand> sending output",0);
	            	for (int i = 0; i < length;i++)
	            		logMsg("command[" + i + "] = " + byteToHex(command[i]),0);
	            }
	            rc = nativeportService.wPortWrite(fd,command,length);
	        }
	        catch (IOException io) {
	        	logMsg("<fjMS2handler.sendCommand> IOException= " + io.getMessage(), 0);
	        	return 111;
	        }

		return 0;
	}

	
	
	/**
	 * Rates below 19200 do nothing and return 0. With SendCmd the device gets a 3-byte command
	 * whose last byte is 2, 3, 4 or 5 for 19200, 38400, 57600 or 115200 (0 for any other rate),
	 * followed by a 2 s pause before the local port is changed to match. If sending fails, the
	 * port is left unchanged and 111 is returned. From 57600 up, hardware flow control, DTR and
	 * RTS are enabled and both buffers purged. The result is that of the last native call, or 111
	 * on IOException.
	 */
	private int setBaud(int BaudRate,boolean SendCmd) {
		
		int result = 0;
		byte[] command = new byte[3];

		if (BaudRate >= 19200) {
			if (SendCmd) {
				command[0] = 27;
				command[1] = 5;
				switch (BaudRate) {
				
				case 19200:
					command[2] = 2;
					break;
				case 38400:
					command[2] = 3;
					break;
				case 57600:
					command[2] = 4;
					break;
				case 115200:
					command[2] = 5;
					break;
				default:
					break;
				}
			
			logMsg("<fjMS2handler.setBaud> sending CMD to set baud to " + BaudRate,0);
			result = sendCommand(command,3);

		    try {
		        Thread.sleep(2000);
		    }
		    catch (InterruptedException ie) {
		    }
			}

			if (result == 0) {
				
				try {
					logMsg("<fjMS2handler.setBaud> Setting port params",0);
		            logMsg("<fjMS2handler.setBaud> BaudRate = " + BaudRate,0);
					logMsg("<fjMS2handler.setBaud> DataBits = " + m_iDataBits,0);
					logMsg("<fjMS2handler.setBaud> StopBit = " + m_iStopBit,0);
					logMsg("<fjMS2handler.setBaud> Parity = " + m_iParity,0);

		    		result = nativeportService.wPortSetParams(fd,BaudRate,m_iDataBits,m_iStopBit,m_iParity,4);

					logMsg("<fjMS2handler.setBaud> set PortParam result = " + result,0);

					if (BaudRate >= 57600) {
						result = nativeportService.wPortSetHWFlowControl(fd, true);
			    		logMsg("<fjMS2handler.setBaud> set HWFlowCtl result = " + result,0);
						result = nativeportService.wPortSetDTR(fd,true);
					    logMsg("<fjMS2handler.setBaud> set DTR result = " + result,0);
						result = nativeportService.wPortSetRTS(fd, true);
			    		logMsg("<fjMS2handler.setBaud> set RTS result = " + result,0);
						result = nativeportService.wPortPurge(fd,true,true);
			            logMsg("<fjMS2handler.setBaud> PortPurge result = " + result,0);
					}
			    }
			    catch (IOException io4) {
		    	   logMsg("<fjMS2handler.setBaud> IOException= " + io4.getMessage(), 0);
		    	   return 111;
			    }
			}
			
		}
		
		return result;
	}
	
	/**
	 * A VID/PID spec that matches no device falls back to the raw text as the port name.
	 */
	protected void setPortName(String cfgPortName) {
		
		String tmpPortName = mapPortName(cfgPortName);
		if (tmpPortName != null) {
			m_strPortName = tmpPortName;
			logMsg("<fjMS2handler.setPortName> override portname with mapPortName = " + m_strPortName,0);

		}
		else {
			m_strPortName = cfgPortName;
			logMsg("<fjMS2handler.setPortName> override portname with cfgPortName = " + m_strPortName,0);
		}
	}

	private int setUpMS2() {

		return 0;
	}

	
	/**
	 * i stays 0, so the port always opens with the first table column: 19200 baud, 8 data bits, 1
	 * stop bit, parity 0; the BaudRate, DataBits, StopBit and Parity read by getConfig are not
	 * applied here. If wPortOpen throws, fd keeps its earlier value and the exception is rethrown.
	 */
	private void setUpPort() throws IOException {
		
		int i = 0;
		
		int[] baud_table = {19200,38400,57600,115200};
		int[] data_table = {8,8,8,8};
		int[] stop_table = {1,1,1,2};
		int[] par_table = {0,0,0,0};
			
		try {
		   	fd = nativeportService.wPortOpen(m_strPortName);
		   }
		   catch (IOException io) {
				logMsg("<fjMS2handler.setUpPort> nativeport wPortOpen exception = " + io.getMessage(),0);
				throw io;
		   }
		    
		   int rc = nativeportService.wPortSetParams(fd, baud_table[i],data_table[i],stop_table[i],par_table[i] ,4);
		   rc = nativeportService.wPortSetDTR(fd,true);
		    
		   rc = nativeportService.wPortPurge(fd,true,true);
		    
		   if (setUpMS2() != 0) {
				throw new IOException("<fjMS2handler.setUpPort> failed to setUpMS2");
			}
		    
	}
	
	
	/**
	 * Because fd is static, only the first subscriber configures and opens the port; later ones
	 * are just added. If setUpPort fails, the port is closed when a handle was obtained and the
	 * exception is rethrown, so no subscriber is added.
	 */
	public synchronized int subscribeMS2(int iDevType,fjMS2events cbCallBack,JposEntry je) throws IOException {
		
		if (! m_bEnableTrace)
				  super.getConfig(je);

		if (fd == 0) {		
	
			getConfig(je);
	    
			try {
				setUpPort();
			}
			catch (IOException io) {
				logMsg("<fjMS2handler.subscribeMS2> setUpPort error = " + io.getMessage(),0);
				if (fd != 0)
					closeMS2Service();
				throw io;
			}
			
			logMsg("<fjMS2handler.subscribeMS2> wPortOpen successful; fd = " + fd + ", starting I/O thread",0);
		}
		
		addSubscriber(iDevType,cbCallBack,je);
		
	    return 0;    
	}
	
	/**
	 * Removes the first subscriber with the entry's logical name, then decrements the count even
	 * if nothing matched or the type is not 6. At zero it sets bTerminate, waits 500 ms, clears
	 * readThread so a later subscribe starts a new thread, turns off the inherited trace settings
	 * and closes the port, which waits a further 2 s.
	 */
	public synchronized void unSubscribe(int iDevType,JposEntry je) throws IOException {
		
		String strName = "";
		CallBackListEntry tmp = null;
		Collection cbList = null;
		Iterator lit;
		
		if (je.hasPropertyWithName("logicalName"))
			strName = (String) je.getPropertyValue("logicalName");

		switch(iDevType) {
		
		case 6:
			cbList = MS2CallBackList;
			break;
					
		default:
			break;
		}
		if (cbList != null) {
			synchronized (cbList) {
			lit = cbList.iterator();
			while (lit.hasNext()) {
				tmp = (CallBackListEntry) lit.next();
				if (tmp.strName.equals(strName)) {
					// The break right after the removal means the iterator is not advanced after
					// the collection changes.
					cbList.remove(tmp);
					logMsg("<fjMS2handler.unSubscribe> " + strName + " unsubscribed",0);
					break;
				}
			}
			}
		}

		if (--iNumSubscribers <= 0) {
			logMsg("<fjMS2handler.unSubscribe> no subscriber, terminating I/O thread",0);
			bTerminate = true; // shut down I/O thread
		    try {
		    	Thread.sleep(500);
		    }
		    catch (InterruptedException ie) {
		    }
			readThread = null;
			m_strTraceFile = "";
			m_bEnableTrace = false;
			closeMS2Service();
		}
		
	}

}
