/*
 * Drives a serial device for JavaPOS clients. Subscribers register callbacks, the first
 * subscription opens and configures the port, and a single background thread then loops: it writes
 * queued output, then reads any waiting input. Output is placed on a shared queue by
 * outputMS1Device and written by processOutput on that thread, split into 64-byte chunks for
 * ttyUSB ports. Incoming bytes go through a small state machine in processInput, and each complete
 * two-byte frame is copied and passed to every subscriber's receiveMS1Status. Port handle, queue,
 * subscriber list and thread are static and shared by all instances; the last unSubscribe stops
 * the thread and closes the port.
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
 * Instances come from getFJMS1Wrapper, and the same object serves as the Runnable of the I/O
 * thread.
 */
public class fjMS1handler extends DeviceService implements Runnable,fjMS1const{
	/**
	 * Single polling thread shared by all subscribers; null means none is running, so the next
	 * addSubscriber starts one.
	 */
	protected static Thread readThread = null;
	/**
	 * Native port handle; 0 means the port is not open, which is what subscribeMS1 checks before
	 * opening it.
	 */
	protected static int fd = 0;
	protected static int iNumSubscribers = 0;
	/**
	 * Set by unSubscribe to end the run loop; it is cleared again before a new thread starts.
	 */
	protected static boolean bTerminate = false;
	protected static int iOwnerID = 0;
	protected static boolean bMS1Trace = false;
	/**
	 * Lock object guarding MS1OutputQueue between callers of outputMS1Device and the I/O thread.
	 */
	protected static Object semOutput = new String("Output Access");
    //Port settings
    protected int m_iBaudRate = 19200;
    protected int m_iDataBits = 8;
    protected int m_iParity = 0;
    protected int m_iStopBit = 1;
    protected String m_strPortName = "";
    
    /**
     * Pending fjMS1outputitem objects in FIFO order; processOutput removes one per loop pass.
     */
    protected static Vector MS1OutputQueue;

    private static fjnativeiors232 nativeportService = null;
	protected static fjMS1handler objFJMS1Wrapper = null;
	
	/**
	 * Replaced by a new array sized to each read count in processInput.
	 */
	private byte[] inBuffer = new byte[6];
    private boolean m_bRxFrameReady;
	private int m_iCurrentIndex = 0;
	private int m_iMS1MsgLen;
	/**
	 * Position in the frame being assembled; it persists across reads, so a frame split over two
	 * reads is still joined.
	 */
	private int m_iRxByteCnt;
	private int m_iRxBlockSize = 0;
	private int m_iESCIndex = 0;
	/**
	 * Defaults here are overwritten by getConfig, which resets every setting before reading the
	 * entry.
	 */
	private int m_iGetVersionRetries = 20;
    private boolean m_bBreakUpOutputPackets = false;
	/**
	 * Milliseconds to sleep before retrying a chunk the driver reported as unavailable.
	 */
	private int m_iWriteDelay = 100;
	/**
	 * Milliseconds slept on each pass of the run loop, between output and the read poll.
	 */
	private int m_iIODelay = 5;
	private boolean m_bDumpInput = false;
	private boolean m_bDumpOutput = false;
	private boolean m_bDumpOutputTime = false;
	private boolean m_bDumpRetries = false;
	
	/**
	 * Frame assembly buffer; the state machine fills only its first two bytes.
	 */
	private byte[] rxBuffer = new byte[1200];

	/**
	 * One registered subscriber; strName is the logicalName used to match it in enableTrace and
	 * unSubscribe, and bTrace enables per-subscriber logging.
	 */
	private class CallBackListEntry {
		private fjMS1events cbCallBack;
		private String strName;
		private int iDevType;
		private boolean bTrace;
	}
	
	/**
	 * Created lazily on the first accepted subscription and reset to null whenever getFJMS1Wrapper
	 * builds a new handler.
	 */
	private static Collection MS1CallBackList = null;
	
    //Constructor    
    protected fjMS1handler(){
    }
    
	/**
	 * Called from subscribeMS1 with the lock on this held, so list changes do not interleave with
	 * the list copies made in post.
	 */
	public void addSubscriber(int iDevType, fjMS1events objCallback, JposEntry je) {
		CallBackListEntry tmp = new CallBackListEntry();
		Collection cbCallBackList = null;
		
		tmp.cbCallBack = objCallback;
		tmp.iDevType = iDevType;
		tmp.bTrace = false;
		
		if (je.hasPropertyWithName("logicalName")) {
			tmp.strName = (String) je.getPropertyValue("logicalName");
		}

		// Only type 6 is accepted; any other type is logged and returns before the counter or list
		// is touched.
		switch (iDevType) {
			case 6:
				if (MS1CallBackList == null){
					MS1CallBackList = new ArrayList();
				}
				cbCallBackList = MS1CallBackList;
				break;
			default:
				logMsg("<fjMS1handler.addSubscriber> error - invalid device type", 0);
				return;
		}
		
		// The count is what unSubscribe decrements to decide when to stop the thread and close the
		// port.
		iNumSubscribers++;
		cbCallBackList.add(tmp);
		
		// Only the first subscriber starts the thread; bTerminate is cleared first so the new loop
		// does not exit at once after an earlier shutdown.
		if (readThread == null){
			bTerminate = false;
			readThread = new Thread(this);
			readThread.start();
		}

		return;
	}

	/**
	 * An iDest of 0 or 6 reaches the MS1 subscribers; any other value gives an empty list and no
	 * callbacks.
	 */
	protected void BroadcastError(int iDest, int iErrorCode) {
		Collection cbList = new ArrayList();
		CallBackListEntry tmp = null;
		
		if ((iDest == 0) || (iDest == 6)) {
			if (MS1CallBackList  != null){
				// Iterates over a copy, so callbacks run without depending on the shared list
				// staying unchanged.
				cbList.addAll(MS1CallBackList);
			}
		}
		
		Iterator lit = cbList.iterator();
		while( lit.hasNext() ) {
			tmp = (CallBackListEntry) lit.next();
			
			if (tmp.bTrace) {
				logMsg("<fjMS1handler.BroadcastError> to " + tmp.strName + " MS1 subscriber",0);
			}

			tmp.cbCallBack.receiveMS1Error(iErrorCode);

		}

		return;
	}

	/**
	 * Builds an int little-endian: byte j is shifted left by 8*j, e.g. {0x34, 0x12} with length 2
	 * gives 0x1234; lengths above 4 shift bits out of range.
	 */
	protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) {
		int iResult = 0x00000000;

		for (int j = 0; j < iLen; j++) {
			iResult += (byteArray[j+iOffset] & 0xFF) << (8*j);
		}

		return iResult;   
	}
	
	/**
	 * Returns two lowercase hex digits, e.g. 10 gives "0a".
	 */
	public static String byteToHex(byte b) {
		int j;

		//convert negative numbers to unsigned equivalent
		if (b < 0) {
			// Two's-complement negation back to the same bits, masked to 0..255: for -1, -(-1)=1,
			// ~1+1=-1, and -1 & 0xff = 255, giving "ff".
			j = (~(b * -1) + 1) & 0xff;
		}
		else {
			j = (int) b;
		}
 
		String hexStr = Integer.toHexString(j);

		if (j < 0x10) {
			hexStr = "0" + hexStr;
		}
		return hexStr;
	}

	/**
	 * Scans the kernel usb-serial driver listing for a line that holds both the VID and PID text;
	 * returns null when there is no match or the file cannot be read.
	 */
	protected String chkttyUSB(String VID, String PID) {
		String strPortName = null;
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));
			String s = new String();

			while((s = in.readLine())!= null) {
				// Upper-casing matches the case produced by mapPortName, which builds VID and PID
				// from an upper-cased name.
				s = s.toUpperCase();
				if ((s.indexOf(VID) != -1) && (s.indexOf(PID) != -1)) {
					// The text before the first colon is taken as the ttyUSB index, e.g. a line
					// starting "0:" that matches gives "/dev/ttyUSB0".
					int idx = s.indexOf(":");
					if(idx!=-1) {
						strPortName = new String("/dev/ttyUSB");
						strPortName = strPortName + s.substring(0, idx);
						logMsg("<fjMS1handler.chkttyUSB> strPortName = " + strPortName,0);                  
						break;
					}
				}
			}
			in.close();
		}
		catch (FileNotFoundException e) {
			logMsg("<fjMS1handler.chkttyUSB>  ERR: file not found",0);
		}
		catch (EOFException e) {
			;
		}
		catch (IOException e) {
			logMsg("<fjMS1handler.chkttyUSB> ERR: IO exception = " +  e.getMessage(),0);
		}

		return strPortName;
	}

	/**
	 * Sleeps 2 seconds, then closes the native handle.
	 */
	protected void closeMS1Service() {
		try {
			Thread.sleep(2000);
		}
		catch (InterruptedException e) {
			;
		}

		try {
			logMsg("<fjMS1handler.closeMS1Service> close port",0);
			fd = nativeportService.wPortClose(fd);
			// Resetting fd makes the next subscribeMS1 reopen the port; if close throws, this line
			// is skipped and fd keeps its value.
			fd = 0;
		}
		catch(IOException io) {
			logMsg("<fjMS1handler.closeMS1Service> wPortClose IOException = " + io.getMessage(), 0);
		}
	}
	
	/**
	 * Sets the trace flag only on the first subscriber whose logicalName equals the one in je.
	 */
	public void enableTrace(int iDeviceType, boolean bEnable, JposEntry je) {     
		String strName = "";
		CallBackListEntry tmp = null;
		Collection cbList = null;

		if (je.hasPropertyWithName("logicalName")) {
			strName = (String) je.getPropertyValue("logicalName");
		}

		switch(iDeviceType) {
			case 6:
				cbList = MS1CallBackList;
				if (cbList != null) {
					Iterator lit = cbList.iterator();
					while( lit.hasNext() ) {
						tmp = (CallBackListEntry) lit.next();
						if (tmp.strName.equals(strName)) {
							tmp.bTrace = bEnable;
							logMsg("<fjMS1handler.enableTrace> " + tmp.strName + " trace: " + bEnable, 0);     
							break;
						}
					}
				} 
				break;
			default:
				logMsg("<fjMS1handler.enableTrace> invalid device type: " + iDeviceType, 0);
				return;
		}

		return;
	}
	
	/**
	 * Every setting is first reset to its default, so values from an earlier configuration do not
	 * carry over when the port is reopened.
	 */
	protected void getConfig(JposEntry je) {
		m_strPortName = "/dev/ttyS11";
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

		if (je != null){
			if (je.hasPropertyWithName("PortName")) {
				setPortName((String) je.getPropertyValue("PortName"));
                // A ttyUSB name, whether given directly or found by setPortName's mapping,
                // switches processOutput to 64-byte chunked writes.
                if (m_strPortName.indexOf("ttyUSB") != -1){
                    logMsg("<fjMS1handler.getConfig> Linux TeamUSB configuration; break up outbound data ", 0);
                    m_bBreakUpOutputPackets = true;
                }
			}
			if (je.hasPropertyWithName("BaudRate")) {
				// Numeric properties are parsed as decimal text; a non-numeric value throws
				// NumberFormatException out of getConfig.
				m_iBaudRate = new Integer((String) je.getPropertyValue("BaudRate")).intValue();
			}
			if (je.hasPropertyWithName("DataBits")){
				m_iDataBits = new Integer((String)je.getPropertyValue("DataBits")).intValue();
			}
			if (je.hasPropertyWithName("StopBit")){
				m_iStopBit = new Integer((String)je.getPropertyValue("StopBit")).intValue();
			}
			if (je.hasPropertyWithName("Parity")){
				m_iParity = new Integer((String)je.getPropertyValue("Parity")).intValue();
			}
			if (je.hasPropertyWithName("GetVersionRetries")) {
				m_iGetVersionRetries = new Integer((String)je.getPropertyValue("GetVersionRetries")).intValue();
				logMsg("<fjMS1handler.getConfig> GetVersionRetries =  " + m_iGetVersionRetries, 0); 	
			}
			if (je.hasPropertyWithName("WriteDelay")) {
				m_iWriteDelay = new Integer((String)je.getPropertyValue("WriteDelay")).intValue();
				logMsg("<fjMS1handler.getConfig> WriteDelay =  " + m_iWriteDelay, 0); 	
			}
			
			if (je.hasPropertyWithName("IODelay")) {
				m_iIODelay = new Integer((String)je.getPropertyValue("IODelay")).intValue();
				logMsg("<fjMS1handler.getConfig> IODelay =  " + m_iIODelay, 0); 	
			}

			if (je.hasPropertyWithName("DumpInput")) {
				// Boolean(String) yields true only for "true" in any letter case; any other text
				// gives false.
				m_bDumpInput = new Boolean((String)je.getPropertyValue("DumpInput")).booleanValue();
				logMsg("<fjMS1handler.getConfig> DumpInput =  " + m_bDumpInput, 0);
			}

			if (je.hasPropertyWithName("DumpOutput")) {
				m_bDumpOutput = new Boolean((String)je.getPropertyValue("DumpOutput")).booleanValue();
				logMsg("<fjMS1handler.getConfig> DumpOutput =  " + m_bDumpOutput, 0);
			}

			if (je.hasPropertyWithName("DumpOutputTime")) {
				m_bDumpOutputTime = new Boolean((String)je.getPropertyValue("DumpOutputTime")).booleanValue();
				logMsg("<fjMS1handler.getConfig> DumpOutputTime =  " + m_bDumpOutputTime, 0);
			}

			if (je.hasPropertyWithName("DumpRetries")) {
				m_bDumpRetries = new Boolean((String)je.getPropertyValue("DumpRetries")).booleanValue();
				logMsg("<fjMS1handler.getConfig> DumpRetries =  " + m_bDumpRetries, 0);
			}
		}
		logMsg("<fjMS1handler.getConfig> open port; portname = " + m_strPortName,0);
		logMsg("<fjMS1handler.getConfig> baud rate =  " + m_iBaudRate, 0);

		logMsg("<fjMS1handler.getConfig> data bits =  " + m_iDataBits, 0);

		logMsg("<fjMS1handler.getConfigP> stop bits =  " + m_iStopBit, 0);
		logMsg("<fjMS1handler.getConfig> parity =  " + m_iParity, 0);
		
	    
		return;
	}
	
	/** 
	 * Returns the shared handler, creating a new one when none exists or multi is set
	 * 
	 * @param multi
	 */
	public static synchronized fjMS1handler getFJMS1Wrapper(boolean multi){
		// Passing multi=true always builds a new handler, and doing so resets the shared static
		// state: port handle, subscriber list, count and output queue.
		if (objFJMS1Wrapper == null || multi) {
			objFJMS1Wrapper = new fjMS1handler ();
			try {
				System.loadLibrary("nativeportio");
			}
			catch (Exception e) {
				;
			}
			nativeportService = new fjnativeiors232();
			MS1CallBackList = null;
			bTerminate = false;
			fd = 0;
			iNumSubscribers = 0;
			MS1OutputQueue = new Vector();
		}
		return objFJMS1Wrapper;
	}
	
	//For debugging purposes
	protected void logMsg(String msg, int iLevel) {
		super.logMsg(msg, iLevel);
	}
	
	/**
	 * Turns a name such as "/usb/0x1234/0x5678" into a ttyUSB device path. Upper-casing gives
	 * "/USB/0X1234/0X5678", the tokenizer skips empty parts to give USB, 0X1234 and 0X5678, and
	 * the result is "VENDOR:1234" and "PRODUCT:5678" for chkttyUSB. Any other form returns null.
	 */
	protected String mapPortName(String portname) {
		String ttyUSBName = null;
		String strVID = null;
		String strPID = null;

		String tmp = portname.toUpperCase();
		if (tmp.indexOf("USB") != -1) {
			StringTokenizer st = new StringTokenizer(tmp, "/");
			if (st.countTokens() == 3) {
				String token = st.nextToken();
				token = st.nextToken();
				if (token.startsWith("0X")) {
					strVID = "VENDOR:" + token.substring(2, token.length());
					logMsg("<fjMS1handler.mapPortName>  strVID found = " + strVID,0);
				}
				token = st.nextToken();
				if (token.startsWith("0X")) {
					strPID = "PRODUCT:" + token.substring(2, token.length());
					logMsg("<fjMS1handler.mapPortName>  strPID found = " + strPID,0);
					ttyUSBName = chkttyUSB(strVID, strPID);
				}
			}
		}

		return ttyUSBName;
	}

    /**
     * Sending output from POS device to the MS1 
     * 
     * @param iOrig - origin of the data
     * @param outStream - the data the POS wants to send to MS1
     * @param iLen - total byte size of output
     * @return nbr of bytes actually signaled as "written" on the synchronized comm port queue
     */
    public synchronized int outputMS1Device(int iOrig, byte [] outStream, int iLen) throws IOException {
        // Only queues the item and returns iLen at once; the bytes reach the port later, when the
        // I/O thread's processOutput removes the item, so no write error is reported back here.
        int iOutLen = 0;
        fjMS1outputitem objOutputItem = new fjMS1outputitem(iOrig, outStream, iLen);
        
        synchronized (semOutput) {
            MS1OutputQueue.addElement(objOutputItem);
        }
        iOutLen = iLen;
        return iOutLen;
    }
	
	/**
	 * The copy is made while holding the lock used by subscribeMS1 and unSubscribe, and the
	 * callbacks then run outside that lock on the I/O thread.
	 */
	private void post(byte[] Input, Collection cbList){
		CallBackListEntry tmp = null;

        if (cbList != null) {
            synchronized (this) {
                cbList = new ArrayList(cbList);
            }
            Iterator lit = cbList.iterator();
            while( lit.hasNext() ) {
                tmp = (CallBackListEntry) lit.next();
                
                if (tmp.bTrace){
                    logMsg("<fjMS1handler.post> Passing data to subscriber " + tmp.strName, 0);
                }
    
                tmp.cbCallBack.receiveMS1Status( Input );
    
            }
        } else {
            logMsg("<fjMS1handler.post> No MS1 subscriber for input", 0);
        }
	}
	
	/**
	 * Each subscriber delivery gets a new array of exactly BufSize bytes, so rxBuffer can be
	 * reused for the next frame.
	 */
	private void postMS1Input(byte[] Buffer, int BufSize){
		byte[] InputBuffer = new byte[BufSize];
        
        System.arraycopy(Buffer, 0, InputBuffer, 0, BufSize);   
		
        post(InputBuffer, MS1CallBackList);
	}
	
	/**
	 * Called from run with the number of bytes waiting; rc is replaced by the count actually read,
	 * and a read error drops this batch.
	 */
	private void processInput(int rc) {
		byte newData = (byte)0x00;
		
		if (m_bDumpInput) {
			logMsg("<fjMS1handler.processInput> read count  = " + rc,0);
		}

        inBuffer = new byte[rc];            	

        try {
           rc = nativeportService.wPortRead(fd, inBuffer, rc);
        }
        catch(IOException io) {
            logMsg("<fjMS1handler.processInput> Error reading " + m_strPortName + io.getMessage(),0);
            logMsg("<fjMS1handler.processInput> Error reading; rc = " + rc + "; expected = " + inBuffer.length,0);                        	
            return;
        }

		if (m_bDumpInput) {
			for(int i = 0; i < rc; i++) {
				logMsg("inBuffer["+i+"] = " + byteToHex(inBuffer[i]), 0);
			}
		}
		
		// m_iMS1MsgLen tracks how many bytes of this read remain unprocessed after the current
		// one.
		m_iMS1MsgLen = rc;
		m_iCurrentIndex = 0;
		 
		while(m_iCurrentIndex < rc){
			newData = inBuffer[m_iCurrentIndex++];
			m_iMS1MsgLen = rc - m_iCurrentIndex;
			logMsg("newData = " + byteToHex(newData), 0);
			logMsg("m_iRxByteCnt = " + m_iRxByteCnt, 0);

			// Frame rule: byte 0 must be 'D' and byte 1 must be '0' or '1'. For input "XD1", 'X'
			// resets the state, then 'D' and '1' complete the frame {'D','1'}, which is posted.
			switch(m_iRxByteCnt){
				case 0:
					if (newData == 'D') {
						 m_iESCIndex = m_iCurrentIndex - 1; 
						 rxBuffer[m_iRxByteCnt++] = newData;
					}
					else {
						logMsg("<fjMS1handler.processInput> out of synch",0);
						resetMS1StateMachine();
					}
					break;
				case 1:
					if ((newData == '0') || (newData ==  '1')) {
						rxBuffer[m_iRxByteCnt++] = newData;
						m_bRxFrameReady = true;
					}
					else {
						logMsg("<fjMS1handler.processInput> Invalid Response Byte",0);
						resetMS1StateMachine();
						// The rejected byte is dropped, not re-checked as the start of a new
						// frame.
						continue;
					}
					break;

				default:
					logMsg("<fjMS1handler.processInput> out of synch",0);
					resetMS1StateMachine();
					break;
			}
			
			// A frame is always exactly two bytes, so m_iRxByteCnt is 2 when posting; the counters
			// are then cleared for the next frame.
			if (m_bRxFrameReady) {
				postMS1Input(rxBuffer, m_iRxByteCnt);
				m_bRxFrameReady = false;
				m_iRxByteCnt = 0;
				resetMS1StateMachine();

				if (m_iMS1MsgLen == 0) {
					resetMS1StateMachine();
				}
			}
		}
		
		return;
	}
	
	/**
	 * Sends at most one queued item per call while holding semOutput, so outputMS1Device callers
	 * wait during the write and any retry sleeps.
	 */
	private void processOutput() {
		Object obj = null;
		fjMS1outputitem objOutput = null;
		boolean retry = false;
		
        synchronized (semOutput) {            
            if (MS1OutputQueue.size() > 0) {
                obj = MS1OutputQueue.firstElement();
                objOutput = (fjMS1outputitem) obj;
                MS1OutputQueue.removeElementAt(0);
                if ((objOutput.iDeviceID == 6) && (bMS1Trace)) {
					logMsg("<fjMS1handler.processOutput> sending cashdrawer tone output", 0);
			    }
				
				
                // Whole-item write for non-ttyUSB ports; an IOException is logged and the item is
                // discarded.
                if (!m_bBreakUpOutputPackets) {
					if (m_bDumpOutput) {
						logMsg("<fjMS1handler.processOutput>  sending output",0);
						for(int i = 0; i < objOutput.iLen; i++) {
							logMsg("outBuffer["+i+"] = " + byteToHex(objOutput.outStream[i]), 0);
						}
					}                    		
					try {
						nativeportService.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
					}
					catch(IOException io){
						logMsg("<fjMS1handler.processOutput> wPortWrite IOException= " + io.getMessage(),0);
					}
                }
                else { 
                	// for linux teamusb break up output into chunks of up to 64 bytes
                	int offset = 0;
                	// Chunks are up to 64 bytes, e.g. 150 bytes go out as 64, 64 and 22.
                	while (offset < objOutput.iLen) {
                    	retry = false;
                    	int write_size = 64;
                    	if ((offset + write_size) > objOutput.iLen) {
                    		write_size = objOutput.iLen - offset;
                    	}
                    	byte[] oStream = new byte[write_size];
                    	int j = offset;
                    	int i = 0;
                    	while (i < write_size) {
                    		oStream[i] = objOutput.outStream[j];
                    		if (m_bDumpOutput) {
								logMsg("oStream["+i+"] = " + byteToHex(oStream[i]), 0);                            
                    		}
                    		i++;
                    		j++;
                    	}
                    	try {
							if (m_bDumpOutputTime) {
								logMsg("fjMS1handler.processOutpout before wPortWrite: write_size = " + write_size, 0);                            
							}

	                    	nativeportService.wPortWrite(fd, oStream, write_size);

							if (m_bDumpOutputTime) {
								logMsg("fjMS1handler.processOutpout after wPortWrite" + write_size, 0);                            
							}
                    	}
                    	catch(IOException io){
							// detect if driver busy condition - yes retry write after delay
							if (io.getMessage().indexOf("unavailable") != -1)  {
								if (m_bDumpRetries) {
									logMsg("<fjMS1handler.processOutpout> detect driver busy; setting retry", 0);
								}
								retry = true;
							}  
                    	}
                    	// The offset moves on unless the error message held "unavailable"; other
                    	// write errors skip the chunk, while a busy driver causes the same chunk
                    	// to be resent after m_iWriteDelay ms, with no limit on the number of
                    	// retries.
                    	if (!retry) {
                    		offset = offset + write_size;
                    	}
                    	oStream = null;
						
						if (retry) {
							if (m_bDumpOutputTime) {
								logMsg("<fjMS1handler.processOutpout> retry write before sleep", 0);
							}
							try {
								Thread.sleep(m_iWriteDelay);
							}
							catch (InterruptedException e) {
								;
							}
							if (m_bDumpOutputTime) {
								logMsg("<fjMS1handler.processOutpout> after sleep", 0);
							}
						}	
					}
                }                
                objOutput = null;
                obj = null;
            }
        }

		return;
	}
	
	/**
	 * Returns the receive state machine to waiting for the first frame byte.
	 */
	private void resetMS1StateMachine() {
		m_iMS1MsgLen = 0;
		m_iRxByteCnt = 0;
		m_iRxBlockSize = 0;
		m_bRxFrameReady = false;

		return;
	}

	/**
	 * Each pass writes one queued item, sleeps m_iIODelay ms, polls the waiting byte count and
	 * processes any input, until bTerminate is set.
	 */
	public void run() {
		int rc = 0;
		
		resetMS1StateMachine();

		while(!bTerminate)
		{
			processOutput();

			try {
				Thread.sleep(m_iIODelay);
			}
			catch (InterruptedException e) {
				;
			}

            try {
				rc = nativeportService.wPortGetReadCount(fd);
			}
			catch(IOException io){
				// A failed read-count poll skips input for this pass only; the loop goes on to its
				// next output step.
				continue;
			}

			if (rc != 0) {
				processInput(rc);
			}
		}
	}

	/**
	 * Writes the bytes straight to the port rather than through the queue; returns 0 on success or
	 * 111 on IOException.
	 */
	private synchronized int sendCommand(byte[] command, int length)
	{
		int rc = 0;
		try {
			if (m_bDumpOutput) {
				logMsg("<fjMS1handler.sendCommand> sending output",0);
				for(int i = 0; i < length; i++) {
					logMsg("command["+i+"] = " + byteToHex(command[i]), 0);
				}
			}                    		
			rc = nativeportService.wPortWrite(fd,command, length);
 		}
		catch(IOException io){
			logMsg("<fjMS1handler.sendCommand> IOException= " + io.getMessage(),0);
            return 111;
		}
     
     	return(0);
	}	

	/**
	 * Rates below 19200 return 0 without doing anything. When SendCmd is set, a command is sent to
	 * the device, then it waits 2 s before changing the local port settings.
	 */
	private int setBaud(int BaudRate, boolean SendCmd)
	{
		int result = 0;
		byte[] command = new byte[3];
	   
		if (BaudRate < 19200) {
			return result;
		}

		if (SendCmd)  {
			command[0] = 0x1b;
			command[1] = 0x05;
			switch(BaudRate)
			 {
				case (57600):// set to 57600
					command[2] = 4;
					break;
				case (38400):// set to 38400
					command[2] = 3;
					break;
				case (19200):// set to 19200
					command[2] = 2;
					break;
				case (115200):// set to 115200
					command[2] = 5;
					break;
			 }

			 logMsg("<fjMS1handler.setBaud> sending CMD to set baud to " + BaudRate,0);
			 result = sendCommand(command, 3);

			 try {
				 Thread.sleep(2000);
			 }
			 catch(InterruptedException e){
				 ;
			 }
		}

	   if (result == 0) {
			try{
				logMsg("<fjMS1handler.setBaud> Setting port params",0);
				logMsg("<fjMS1handler.setBaud> BaudRate = " + BaudRate,0);
				logMsg("<fjMS1handler.setBaud> DataBits = " + m_iDataBits,0);
				logMsg("<fjMS1handler.setBaud> StopBit = " + m_iStopBit,0);
				logMsg("<fjMS1handler.setBaud> Parity = " + m_iParity,0);
				
				result = nativeportService.wPortSetParams(fd, BaudRate, m_iDataBits,
						 m_iStopBit, m_iParity, 4);
				logMsg("<fjMS1handler.setBaud> set PortParam result = "+result,0);
				// At 57600 and above, hardware flow control, DTR and RTS are turned on and both
				// buffers are purged; result holds only the last call's return value.
				if(BaudRate >= 57600) {
					result = nativeportService.wPortSetHWFlowControl(fd, true);
					logMsg("<fjMS1handler.setBaud> set HWFlowCtl result = "+result,0);
	                result = nativeportService.wPortSetDTR(fd, true);
					logMsg("<fjMS1handler.setBaud> set DTR result = "+result,0);
	                result = nativeportService.wPortSetRTS(fd, true);
					logMsg("<fjMS1handler.setBaud> set RTS result = "+result,0);
	                result = nativeportService.wPortPurge(fd, true, true);
					logMsg("<fjMS1handler.setBaud> PortPurge result = "+result,0);
				}
			}
		   catch(IOException io){
				logMsg("<fjMS1handler.setBaud> IOException= " + io.getMessage(),0);
				return 111;
		   }
	   }	 
	   
	   return(result);
	}

	/**
	 * A name that mapPortName resolves to a ttyUSB path is used in its place; otherwise the
	 * configured name is kept as given.
	 */
	protected void setPortName(String cfgPortName) {
        String tmpPortName = mapPortName(cfgPortName);

        if (tmpPortName != null) {
        	m_strPortName = tmpPortName;
        	logMsg("<fjMS1handler.setPortName> override portname with mapPortName = " + m_strPortName, 0);
            
        }
        else {
        	m_strPortName = cfgPortName;
        	logMsg("<fjMS1handler.setPortName> override portname with cfgPortName = " + m_strPortName, 0);
        } 
        return;
	}
    
    private int setUpMS1() {
        int result = 0;
		return (result);
    }
	
	private void setUpPort() throws IOException {

		int i = 0;
		// Index i stays 0, so the port opens with the first entry of each table: 19200 baud, 8
		// data bits, 1 stop bit, parity 0.
		int[] baud_table = new int[] {19200, 38400, 57600, 115200};
		int[] data_table = new int[] {8, 8, 8, 8};
		int[] stop_table = new int[] {1, 1, 1, 2};
		int[] par_table = new int[] {0, 0, 0, 0};
	    
		int rc = 0;
		try{
		   // A failed open is logged and rethrown, so subscribeMS1 can close the port and pass the
		   // error on.
		   fd = nativeportService.wPortOpen(m_strPortName);
		}
		catch(IOException io){
			logMsg("<fjMS1handler.setUpPort> nativeport wPortOpen exception = " + io.getMessage(),0);
			throw io;
		}
		
		rc = nativeportService.wPortSetParams(fd, baud_table[i], 
				data_table[i], stop_table[i], par_table[i], 4);
			
		rc = nativeportService.wPortSetDTR(fd, true);

		rc = nativeportService.wPortPurge(fd, true, true);
		

		if ((setUpMS1() != 0)) {
			throw new IOException("<fjMS1handler.setUpPort> failed to setUpMS1");
		}

		return;
	}
	
	 /** 
	* subscribeMS1 method implementation
	* 
	* @param iDevType
	* @param objCallback
	* @param je
	* @throws IOException 
	*/
   public synchronized int subscribeMS1(int iDevType, fjMS1events objCallback, JposEntry je) throws IOException {
	   
	   // m_bEnableTrace and the base getConfig belong to DeviceService.
	   if (!m_bEnableTrace) {
		   super.getConfig(je);
	   }
		
	   // Only the first subscription while the port is closed reads configuration and opens the
	   // port; later subscribers share the open handle.
	   if (fd == 0) {
		   // port not open yet; setup port
		   getConfig(je);
		   
		   try {
			   setUpPort();
			   
		   }
		   catch (IOException io) {
			   // On failure no subscriber is added, and the port is closed if the open had already
			   // succeeded.
			   logMsg("<fjMS1handler.subscribeMS1> setUpPort error = " + io.getMessage(),0);
			   if (fd != 0)
				   closeMS1Service();
			   throw io;
		   }
		   logMsg("<fjMS1handler.subscribeMS1> wPortOpen successful; fd = " + fd
					+ ", starting I/O thread",0);
			}

	   // Adds the callback and starts the I/O thread if none is running.
	   addSubscriber(iDevType, objCallback, je); 
	   return(0);
   }
   
   /**
    * Removes the first subscriber with a matching logicalName and decrements the shared count; at
    * zero it stops the thread and closes the port.
    */
   public synchronized void unSubscribe(int iDevType, JposEntry je) throws IOException {
	   String strName = "";
	   CallBackListEntry tmp = null;
	   Collection cbList = null;
	   
	   if (je.hasPropertyWithName("logicalName")) {
			strName = (String) je.getPropertyValue("logicalName");
	   }

	   switch(iDevType){
		   case 6:
			   cbList = MS1CallBackList;
			   break;
		   default:
			   break;
	   }

	   if (cbList != null) {
		   Iterator lit = cbList.iterator();
		   while( lit.hasNext() ) {
			   tmp = (CallBackListEntry) lit.next();
			   if (tmp.strName.equals(strName)) {
				   cbList.remove(tmp);
				   logMsg("<fjMS1handler.unSubscribe> " + strName + " unsubscribed",0);
				   // Leaving right after remove avoids using the iterator once the list has been
				   // changed.
				   break;
			   }
		   }
	   }

	   if (--iNumSubscribers <= 0) {
			logMsg("<fjMS1handler.unSubscribe> no subscriber, terminating I/O thread",0);
			bTerminate = true;
			try {
				// The 500 ms pause gives the run loop time to see bTerminate before readThread is
				// cleared.
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				;
			}
			// Clearing the reference lets the next addSubscriber start a fresh thread.
			readThread = null;
			m_strTraceFile = "";
			m_bEnableTrace = false;
	        // Also resets fd to 0, so a later subscribeMS1 reopens and reconfigures the port.
	        closeMS1Service();
	   }
   }
}
