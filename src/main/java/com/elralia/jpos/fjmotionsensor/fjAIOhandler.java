/*
 * Shares one serial link among cash drawer, CMOS, PSU and motion sensor services, each registered
 * as a callback subscriber under a device type code (1 CMOS, 2 PSU, 5 cash drawer, 6 motion
 * sensor). The first subscribeAIO call reads the JposEntry settings and opens and configures the
 * port, and addSubscriber starts one background thread running run(), which alternates between
 * writing one queued output item and reading whatever bytes are waiting. outputAIODevice only
 * queues; processOutput drains that queue under the semOutput lock. Incoming bytes pass through
 * the frame parser in processInput and are routed by postAIOInput to the subscriber list for the
 * frame's type. When unSubscribe brings the subscriber count to zero, the thread is told to stop
 * and the port is closed, so a later subscription reopens it.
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

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Static fields hold what every subscriber shares (port handle, thread, subscriber lists, output
 * queue); the parser and configuration fields belong to each instance.
 */
public class fjAIOhandler extends DeviceService implements Runnable, fjAIOconst
{

	/**
	 * The single I/O thread; addSubscriber starts one only while this is null, and unSubscribe
	 * clears it after the last subscriber leaves.
	 */
	protected static Thread readThread;
	/**
	 * Native port handle; 0 means no port is open, which is how subscribeAIO decides to open one
	 * and why closeAIOService sets it back to 0.
	 */
	protected static int fd;
	/**
	 * Raised by addSubscriber for a valid device type and lowered by unSubscribe; reaching zero or
	 * below shuts the thread and port down.
	 */
	protected static int iNumSubscribers;
	/**
	 * Checked by run() at the top of each pass; setting it true stops the thread after its current
	 * pass.
	 */
	protected static boolean bTerminate;
	protected static int iOwnerID = 0;
	protected static boolean bCDTrace = false;
	/**
	 * Lock guarding AIOOutputQueue; the enqueue in outputAIODevice and the whole dequeue-and-write
	 * in processOutput both hold it.
	 */
	protected static Object semOutput = new String( "Output Access" );
	protected static boolean bCMOSTrace = false;
	protected static boolean bPSUTrace = false;


	/**
	 * getConfig resets these serial settings to the same defaults before applying JposEntry
	 * properties.
	 */
	protected int m_iBaudRate = 19200;
	protected int m_iDataBits = 8;
	protected int m_iParity = 0;
	protected int m_iStopBit = 1;
	protected String m_strPortName = "/dev/ttyS11";
     /** Output queue */
     protected static Vector AIOOutputQueue;
	/** Native port service */
	private static fjnativeiors232 nativeportService;

	/** Singleton instance */
	protected static fjAIOhandler objFJAIOWrapper;

	/**
	 * processInput replaces this with an array sized to the byte count the port reports for each
	 * read.
	 */
	private byte [] inBuffer = new byte[6];
	private boolean m_bRxFrameReady;
	protected int m_iBlockSize = 256;
	private int m_iCurrentIndex = 0;
	private int m_iAIOMsgLen;
	/**
	 * Bytes of the current frame stored in rxBuffer, which is also the parser's state: 0 waits for
	 * a start byte, 1 expects the response byte, and higher values collect data until a carriage
	 * return.
	 */
	private int m_iRxByteCnt;
	private int m_iRxBlockSize = 0;
	private int m_iESCIndex = 0;
	/**
	 * While m_GetDeviceConfigStart is true the next complete frame is taken as the firmware
	 * version reply instead of being routed to subscribers; m_GetDeviceConfigDone ends the polling
	 * in getFirmwareVersion.
	 */
	private boolean m_GetDeviceConfigStart = false;
	private boolean m_GetDeviceConfigDone = true;
	/**
	 * Number of empty polls, 200 ms apart, that getFirmwareVersion allows before timing out.
	 */
	private int m_iGetVersionRetries = 20;
	/**
	 * Hex strings of the two version bytes from the device reply, filled in by processGetConfig.
	 */
	String strVersion1 = null;
	String strVersion2 = null;
	private int m_FirmwareMajorVersion = 0;
	private int m_FirmwareMinorVersion = 0;

	/**
	 * When true, processOutput writes each item in chunks of at most 64 bytes; getConfig sets it
	 * for ttyUSB ports.
	 */
	private boolean m_bBreakUpOutputPackets = false;

	/**
	 * Milliseconds to wait before retrying a chunk write.
	 */
	private int m_iWriteDelay = 100;
	/**
	 * Milliseconds run() sleeps in each pass between output and input.
	 */
	private int m_iIODelay = 5;

	private boolean m_bDumpInput = false;
	private boolean m_bDumpOutput = false;
	private boolean m_bDumpOutputTime = false;
	private boolean m_bDumpRetries = false;

	/**
	 * Frame assembly buffer reused for every frame.
	 */
	private byte[] rxBuffer = new byte[1200];

    /**
     * One subscription: the callback, the logicalName that enableTrace and unSubscribe match on,
     * the device type, and a per-subscriber trace flag.
     */
    private class CallBackListEntry {
    	private fjAIOevents cbCallBack;
    	private String strName;
    	private int iDevType;
    	private boolean bTrace;
    }

	/**
	 * Created lazily by addSubscriber; additions, removals and the snapshot in post synchronize on
	 * the list itself.
	 */
	private static Collection MSCallBackList = null;
	private static Collection CDCallBackList = null;
	private static Collection CMOSCallBackList = null;
	private static Collection PSUCallBackList = null;

	protected fjAIOhandler() {
    }

	/**
	 * Picks the list for the device type, creating it on first use, appends the entry and starts
	 * the I/O thread if none is running. An unknown type is logged and returns before the
	 * subscriber count changes.
	 */
	public void addSubscriber(int iDevType, fjAIOevents objCallback, JposEntry je) {
		CallBackListEntry tmp = new CallBackListEntry();
		Collection cbCallBackList = null;

		tmp.cbCallBack = objCallback;
		tmp.iDevType = iDevType;
		tmp.bTrace = false;

		// Without a logicalName the entry's name stays null.
		if (je.hasPropertyWithName("logicalName")) {
			tmp.strName = (String)je.getPropertyValue("logicalName");
		}

		switch (iDevType)
        {
        	case 1: // CMOS
        		if (CMOSCallBackList == null) {
        			CMOSCallBackList = new ArrayList();
        		}
        		cbCallBackList = CMOSCallBackList;
            	break;

        	case 2: // PSU
        		if (PSUCallBackList == null) {
					PSUCallBackList = new ArrayList();
        		}
        		cbCallBackList = PSUCallBackList;
            	break;

        	case 5: // cash drawer
        		if (CDCallBackList == null) {
					CDCallBackList = new ArrayList();
        		}
        		cbCallBackList = CDCallBackList;
            	break;

        	case 6: // motion sensor
        		if (MSCallBackList == null) {
					MSCallBackList = new ArrayList();
        		}
        		cbCallBackList = MSCallBackList;
            	break;

        	default:
                logMsg("<fjAIOhandler.addSubscriber> error - invalid device type", 0);
                return;
        }

        iNumSubscribers++;

		synchronized (cbCallBackList) {
			cbCallBackList.add(tmp);
		}

		// The new thread runs this instance's run(), so its parser and configuration fields are
		// the ones used for all input.
		if (readThread == null)
		{
			bTerminate = false;
			readThread = new Thread(this);
			readThread.start();
		}
	}

	/**
	 * Gathers every selected list into one new list and then calls receiveAIOError on each entry
	 * of that copy; null lists are skipped, and a destination other than 0, 1, 2, 5 or 6 reaches
	 * nobody.
	 */
	protected void BroadcastError(int iDest, int iErrorCode)
	{
		Collection cbList = new ArrayList();
		CallBackListEntry tmp = null;
		// iDest 0 addresses all device types
		if (((iDest == 0) || (iDest == 1)) && (CMOSCallBackList != null))
		{
			cbList.addAll(CMOSCallBackList);
		}
		if (((iDest == 0) || (iDest == 2)) && (PSUCallBackList != null))
		{
			cbList.addAll(PSUCallBackList);
		}
		if (((iDest == 0) || (iDest == 5)) && (CDCallBackList != null))
		{
			cbList.addAll(CDCallBackList);
		}
		if (((iDest == 0) || (iDest == 6)) && (MSCallBackList != null))
		{
			cbList.addAll(MSCallBackList);
		}
		Iterator lit = cbList.iterator();
		while (lit.hasNext())
		{
			tmp = (CallBackListEntry)lit.next();
			if (tmp.bTrace) {
				logMsg(new StringBuffer("<fjAIOhandler.BroadcastError> to ").append(tmp.strName).append(" AIO subscriber").toString(), 0);
			}
			tmp.cbCallBack.receiveAIOError(iErrorCode);
		}
	}

    /**
     * Little-endian: byte j is masked to 0..255 and shifted left by 8*j bits. For example bytes
     * 0x34, 0x12 with iLen 2 give 0x34 + (0x12 << 8) = 0x1234.
     */
    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) {
        int j;
        int iResult = 0;

        for (j = 0; j < iLen; j++) {
            int temp = byteArray[j + iOffset] & 0x000000FF;
            iResult += temp << (8 * j);
        }
        return iResult;
    }

   /**
    * byteToHex - convert a byte to a hex string
    *
    * @param   b byte to be converted
    * @return A hex string
    */
  public static String byteToHex(byte b) {
    // A negative byte is mapped to its unsigned value: for b = -16, -1 * b = 16, ~16 + 1 = -16,
    // and -16 & 0xff = 240, which prints as "f0".
    int j = 0;
    if (b < 0 ) {
    	j = (~((-1) * b) + 1) & 0xff;
    } else {
    	j = b;
    }
    String hexStr = Integer.toHexString(j);
    // Single digits are padded to two, so 10 becomes "0a"; the letters are lower case.
    if (j < 16)
      hexStr = "0" + hexStr;
    return hexStr;
  }


	/**
	 * Scans the usb-serial driver table for a line containing both the VID and PID strings and
	 * returns /dev/ttyUSB plus the text before that line's first colon; a matching line starting
	 * with "3:" gives /dev/ttyUSB3. Lines are uppercased before matching. Returns null when
	 * nothing matches, the file is missing or reading fails.
	 */
	protected String chkttyUSB(String VID, String PID) {
		String strPortName = null;
		try
		{
		    BufferedReader in = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));
		    String s = new String();
		    int idx;
		    do
		    {
				 if ((s = in.readLine()) != null)
		        {
					s = s.toUpperCase();
					//check if VID is in the string
					if (s.indexOf(VID) == -1)
					{
						// Inside do-while(true), continue goes to the always-true condition, so
						// the next line is read.
						continue;
					}

					//check if PID is in the string, we have a match
					if (s.indexOf(PID) == -1)
					{
						continue;
					}

					//extract the port number in front of the first colon
					idx = s.indexOf(":");
					if (idx != -1 )
					{
						strPortName = new String("/dev/ttyUSB");
						strPortName += s.substring(0, idx);
						logMsg("<fjAIOhandler.chkttyUSB> strPortName = "+strPortName, 0);
						break;
					}
		        }
		        else {
			        break;
				}
			} while (true);

			 in.close();
		}
		catch (FileNotFoundException e)
		{
			logMsg("<fjAIOhandler.chkttyUSB>  ERR: file not found", 0);
		}
		catch (EOFException e)
		{
		}
		catch (IOException e)
		{
			logMsg("<fjAIOhandler.chkttyUSB> ERR: IO exception = "+e.getMessage(), 0);
		}
		return strPortName;
	}

	/**
	 * Waits two seconds, closes the port and sets fd to 0 so the next subscribeAIO reopens it; if
	 * the close throws, the error is logged and fd keeps its old value.
	 */
	protected void closeAIOService() {
		   try {
               Thread.sleep(2000);
	    } catch (InterruptedException e) {
        }

		try {
			logMsg("<fjAIOhandler.closeAIOService> close port", 0);
			fd = nativeportService.wPortClose(fd);
			fd = 0;
		} catch (IOException io) {
			logMsg("<fjAIOhandler.closeAIOService> wPortClose IOException = "+io.getMessage(), 0);
		}
	}


	/**
	 * Sets the trace flag of the first subscriber of this type whose logicalName matches the
	 * entry's; a type whose list does not exist yet changes nothing.
	 */
	public void enableTrace(int iDeviceType, boolean bEnable, JposEntry je) {
		String strName="";
		CallBackListEntry tmp = null;

		Collection cbList = null;

		if (je.hasPropertyWithName("logicalName")) {
			strName = (String)je.getPropertyValue("logicalName");
		}

		switch (iDeviceType) {
			case 1:
				 cbList = CMOSCallBackList;
				 break;

			case 5:
				 cbList = CDCallBackList;
				 break;
			case 6:
				 cbList = MSCallBackList;
				 break;

			case 2:
				 cbList = PSUCallBackList;
				 break;

			default:
				 logMsg("<fjAIOhandler.enableTrace> invalid device type: "+iDeviceType, 0);
				 return;
		}

		if (cbList != null)
		{
			Iterator lit = cbList.iterator();
			while (lit.hasNext()) {
				tmp = (CallBackListEntry)lit.next();
				if (tmp.strName.equals(strName))
				{
					tmp.bTrace = bEnable;
					logMsg(new StringBuffer("<fjAIOhandler.enableTrace> ").append(tmp.strName).append(" trace: ").append(bEnable).toString(), 0);
					break;
				}
			}
		}
	}

	/**
	 * Resets every setting to its default and then applies whichever properties the entry has, so
	 * values from an earlier call never carry over. Numbers are parsed as decimal text and a
	 * malformed value throws NumberFormatException; booleans become true only for the text "true",
	 * ignoring case. WriteDelay defaults to 10 ms here.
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

		if (je != null) {
			if (je.hasPropertyWithName("PortName")) {
				setPortName((String)je.getPropertyValue("PortName")); //Always put portname first
				if (m_strPortName.indexOf("ttyUSB") != -1) {
					logMsg("<fjAIOhandler.getConfig> Linux TeamUSB configuration; break up outbound data ", 0 );
					m_bBreakUpOutputPackets = true;
				}
			}
			if (je.hasPropertyWithName("BaudRate")) {
				m_iBaudRate = new Integer((String)je.getPropertyValue("BaudRate")).intValue();
			}
	        if (je.hasPropertyWithName("DataBits")) {
				m_iDataBits	= new Integer((String)je.getPropertyValue("DataBits")).intValue();
			}
			if (je.hasPropertyWithName("StopBit")) {
				m_iStopBit = new Integer((String)je.getPropertyValue("StopBit")).intValue();
			}
			if (je.hasPropertyWithName("Parity")) {
				m_iParity = new Integer((String)je.getPropertyValue("Parity")).intValue();
			}
	        if (je.hasPropertyWithName("GetVersionRetries")) {
				m_iGetVersionRetries = new Integer((String)je.getPropertyValue("GetVersionRetries")).intValue();
				logMsg("<fjAIOhandler.getConfig> GetVersionRetries =  "+m_iGetVersionRetries, 0);
			}
	        if (je.hasPropertyWithName("WriteDelay")) {
				m_iWriteDelay = new Integer((String)je.getPropertyValue("WriteDelay")).intValue();
				logMsg("<fjAIOhandler.getConfig> WriteDelay =  "+m_iWriteDelay, 0);
			}
	        if (je.hasPropertyWithName("IODelay")) {
				m_iIODelay = new Integer((String)je.getPropertyValue("IODelay")).intValue();
				logMsg("<fjAIOhandler.getConfig> IODelay =  "+m_iIODelay, 0);
			}
	        if (je.hasPropertyWithName("DumpInput")) {
				m_bDumpInput = new Boolean((String)je.getPropertyValue("DumpInput")).booleanValue();
				logMsg("<fjAIOhandler.getConfig> DumpInput =  "+m_bDumpInput, 0);
			}
	        if (je.hasPropertyWithName("DumpOutput")) {
				m_bDumpOutput = new Boolean((String)je.getPropertyValue("DumpOutput")).booleanValue();
				logMsg("<fjAIOhandler.getConfig> DumpOutput =  "+m_bDumpOutput, 0);
			}
	        if (je.hasPropertyWithName("DumpOutputTime")) {
				m_bDumpOutputTime = new Boolean((String)je.getPropertyValue("DumpOutputTime")).booleanValue();
				logMsg("<fjAIOhandler.getConfig> DumpOutputTime =  "+m_bDumpOutputTime, 0);
			}
	        if (je.hasPropertyWithName("DumpRetries")) {
				m_bDumpRetries = new Boolean((String)je.getPropertyValue("DumpRetries")).booleanValue();
				logMsg("<fjAIOhandler.getConfig> DumpRetries =  "+m_bDumpRetries, 0);
			}

		}

		logMsg("<fjAIOhandler.getConfig> open port; portname = "+m_strPortName, 0);
		logMsg("<fjAIOhandler.getConfig> baud rate =  "+m_iBaudRate, 0);
		logMsg("<fjAIOhandler.getConfig> data bits =  "+m_iDataBits, 0);
		logMsg("<fjAIOhandler.getConfigP> stop bits =  "+m_iStopBit, 0);
		logMsg("<fjAIOhandler.getConfig> parity =  "+m_iParity, 0);



	}

	/**
	 * Sends ESC, 10, 1, flags the parser so the reply goes to processGetConfig, and polls every
	 * 200 ms, feeding waiting bytes to processInput. Only polls that find no bytes count as
	 * retries, so with the default of 20 the method throws JPOS_E_FAILURE after 20 empty polls,
	 * about four seconds of silence. On success the hex strings are parsed back, so "1a" becomes
	 * 26.
	 */
	private void getFirmwareVersion() throws IOException, JposException {
        byte[] getVersionCmd = new byte[3];
        int i = 0;
        int retries = 0;
        boolean bFound = false;
        int rc;

        // ESC, get version command, parameter
        getVersionCmd[0] = 27;
        getVersionCmd[1] = 10;
        getVersionCmd[2] = (byte) 1;

        m_FirmwareMajorVersion = -1; //set from the device reply
        m_FirmwareMinorVersion = -1; //set from the device reply


        // Starting from an empty frame keeps leftover bytes from being taken for the reply.
        resetAIOStateMachine();
        m_GetDeviceConfigStart = true;
        m_GetDeviceConfigDone = false;

        try {
			if (m_bDumpOutput) {
				for (i = 0; i < getVersionCmd.length; i++) {
					logMsg(new StringBuffer("getVersionCmd[").append(i).append("] = ").append(byteToHex(getVersionCmd[i])).toString(), 0);
        		}
        	}
          	nativeportService.wPortWrite(fd, getVersionCmd, getVersionCmd.length);
		} catch (IOException wio) {
				logMsg("<fjAIOhandler.getFirmwareVersion> wPortWrite error ="+wio.getMessage(), 0);
				throw wio;
		}

		while (!m_GetDeviceConfigDone && retries < m_iGetVersionRetries) {
 			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e) {}

  			try {
				rc = nativeportService.wPortGetReadCount(fd);
			} catch (IOException io) {
				logMsg("<fjAIOhandler.getFirmwareVersion> wPortGetReadCount error ="+io.getMessage(), 0);
				throw io;
			}

			if (rc!= 0) {
				processInput(rc);
			} else {
				retries++;
			}
		}

		if (retries == m_iGetVersionRetries) {
			logMsg("<fjAIOhandler.getFirmwareVersion> timeout error", 0);
			logMsg(new StringBuffer("<fjAIOhandler.getFirmwareVersion> strversion1 = ").append(strVersion1).append("; strVersion2 = ").append(strVersion2).toString(), 0);
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjAIOhandler.getFirmwareVersion> firmware version timeout");
		}

		m_FirmwareMajorVersion = Integer.parseInt(strVersion1, 16);
		m_FirmwareMinorVersion = Integer.parseInt(strVersion2, 16);
		logMsg("<fjAIOhandler.getFirmwareVersion> FirmwareMajorVersion  = "+Integer.toHexString(m_FirmwareMajorVersion), 0);
		logMsg("<fjAIOhandler.getFirmwareVersion> FirmwareMinorVersion  = "+Integer.toHexString(m_FirmwareMinorVersion), 0);

	}



	/**
	* Singleton method to provide access to common reference
	*
	* @param multi Multi-open instance
	* @return the singleton instance
	*/
	public synchronized static fjAIOhandler getFJAIOWrapper(boolean multi)
	{
		// With multi true every call creates a new instance and resets the shared port handle,
		// queue, counters and three of the subscriber lists; otherwise only the first call does
		// and later calls return the same object.
		if ((objFJAIOWrapper == null) || multi) {
			objFJAIOWrapper = new fjAIOhandler();
			try {

				System.loadLibrary("nativeportio");

			} catch(Exception e)
			{

			}

			// These are static, so creating them here replaces them for every instance.
			nativeportService = new fjnativeiors232();

			CMOSCallBackList = null;
			PSUCallBackList = null;
			CDCallBackList = null;

			bTerminate = false;
			fd = 0;
			iNumSubscribers = 0;

		    AIOOutputQueue = new Vector();
		}


		return objFJAIOWrapper;
	}


	protected void logMsg(String msg, int iLevel) {
		super.logMsg(msg, iLevel);

    }

	/**
	 * Uppercases the name and splits it on "/"; anything other than exactly three tokens returns
	 * null. "USB/0x1234/0x5678" gives "VENDOR:1234" and "PRODUCT:5678" for chkttyUSB, while
	 * "/dev/ttyUSB0" contains USB but splits into two tokens, so null is returned and setPortName
	 * keeps the name as configured.
	 */
	protected String mapPortName(String portname) {

		//portname of the form USB/0x<vid>/0x<pid>; the vid and pid are
		//looked up in /proc/tty/driver/usb-serial to find the port name

		String ttyUSBName = null;
		String tmp = portname.toUpperCase();

		if (tmp.indexOf("USB") != -1) {

			String strVID = null;
			String strPID = null;
			StringTokenizer st = new StringTokenizer(tmp, "/");

			if (st.countTokens() != 3)
				return ttyUSBName;

			{
				// The first token, the USB prefix, is skipped.
				String token = st.nextToken();
				token = st.nextToken();
				if (token.startsWith("0X")) {
					strVID="VENDOR:"+token.substring(2, token.length());
					logMsg("<fjAIOhandler.mapPortName>  strVID found = "+strVID, 0);
				}

				token = st.nextToken();
				if (token.startsWith("0X")) {
					strPID="PRODUCT:"+token.substring(2, token.length());
					logMsg("<fjAIOhandler.mapPortName>  strPID found = "+strPID, 0);

					ttyUSBName = chkttyUSB(strVID, strPID);

				}
			}
		}
		return ttyUSBName;
	}

	/**
	 * Wraps the request in an fjAIOoutputitem, queues it and reports iLen as written; the bytes
	 * reach the port later in processOutput, in queue order. Because processOutput holds semOutput
	 * while writing, a caller can block here until the current item has been sent.
	 */
	public synchronized int outputAIODevice(int iOrig, byte[] outStream, int iLen)
			throws IOException
	{
		int iOutLen = 0;
		fjAIOoutputitem objOutputItem;
		objOutputItem = new fjAIOoutputitem(iOrig, outStream, iLen);

		//Place output request on queue, ordered by FIFO
		synchronized (semOutput)
         {
             AIOOutputQueue.addElement(objOutputItem);
         }
		return iLen;
	}

	/**
	 * Walks a snapshot of the list taken under its lock, so subscribers can be added or removed
	 * while callbacks run. Frames whose type byte is 1, 2 or 5 go to every subscriber in the
	 * snapshot.
	 */
	private void post(byte [] Input, Collection cbList)
	{
		CallBackListEntry tmp = null;
		if (cbList != null)
		{
			Iterator lit;
			synchronized (cbList) {
				lit = new ArrayList(cbList).iterator();
			}
			while (lit.hasNext())
			{
				tmp = (CallBackListEntry)lit.next();
				if (tmp.bTrace) {
					logMsg("<fjAIOhandler.post> Passing data to subscriber "+tmp.strName, 0);
				}

				if (Input[0] == (byte)'D') //status frame starting with D(44 hex)
				{
					tmp.cbCallBack.receiveAIOStatus(Input);
					return;
				}
				else if (Input[1] == 1)
				{
					tmp.cbCallBack.receiveAIOStatus(Input);
				}
				else if (Input[1] == 2)
				{
					tmp.cbCallBack.receiveAIOStatus(Input);
				}
				else if (Input[1] == 5)
				{
					tmp.cbCallBack.receiveAIOStatus(Input);
				}
				else
					logMsg("<fjAIOhandler.post> invalid AIO status: 0x"+byteToHex(Input[1]), 0);

			}

		}
		else
		{
			logMsg("<fjAIOhandler.post> No AIO subscriber for input", 0);
		}

	}

	/**
	 * Copies the frame into an array of exactly BufSize bytes, so subscribers never hold rxBuffer,
	 * which the parser reuses. A 'D' frame goes to motion sensor subscribers; otherwise byte 1
	 * chooses the list: 1 and 2 go to cash drawer subscribers, 5 to PSU subscribers, and any other
	 * value, including the 6 and 7 the parser accepts, is logged.
	 */
	private void postAIOInput(byte[] Buffer, int BufSize) {

		byte[] InputBuffer = new byte[BufSize];
		System.arraycopy(Buffer, 0, InputBuffer, 0, BufSize);

		if (InputBuffer[0] == (byte)'D') //status frame starting with D(44 hex)
		{
			post(InputBuffer, MSCallBackList);
			return;
		}

		switch (InputBuffer[1]) {
			case 1:
				 post(InputBuffer, CDCallBackList);
				 break;
			case 2:
				 post(InputBuffer, CDCallBackList);
				 break;
			case 5:
				 post(InputBuffer, PSUCallBackList);
				 break;
			default:
				 logMsg("<fjAIOhandler.processAIOInput> invalid AIO device type: "+InputBuffer[1], 0);
		}
	}

	/**
	 * Takes the two bytes after the start and response bytes as major and minor version, so
	 * Buffer[2] = 0x1A becomes "1a", then clears the start flag and sets done so
	 * getFirmwareVersion stops polling.
	 */
	private void processGetConfig(byte[] InputBuffer, int BufSize) {
        int iDataCount = 0;
        int iCode = 0;
        byte byVersion1;
        byte byVersion2;
        byte[] Buffer = new byte[BufSize];

        System.arraycopy(InputBuffer, 0, Buffer, 0, BufSize);

        byVersion1 = Buffer[2];
        byVersion2 = Buffer[3];

	strVersion1 = byteToHex(byVersion1);
	strVersion2 = byteToHex(byVersion2);
	logMsg("<fjAIOhandler.processGetConfig> strVersion1 = "+strVersion1, 0);
	logMsg("<fjAIOhandler.processGetConfig> strVersion2 = "+strVersion2, 0);

	m_GetDeviceConfigStart = false;
	m_GetDeviceConfigDone = true;
	return;
	}

	/**
	 * Reads the waiting bytes and feeds them one at a time through a parser whose state lives in
	 * m_iRxByteCnt and rxBuffer, so a frame split across two reads is completed on the next call.
	 * A frame starts with ESC (27) or 'D'; after ESC the response byte must be 1, 2, 5, 6 or 7,
	 * and data follows up to a carriage return. A response byte of '0' or '1' ends a two-byte
	 * frame at once, such as 'D', '1'.
	 */
	private void processInput(int rc)
	{
        int i = 0;
        byte newData = 0x00;
        boolean bMotionData = false;

		if (m_bDumpInput)
			logMsg("<fjAIOhandler.processInput> read count  = "+rc, 0);

		// Read the input into a buffer
		inBuffer = new byte[rc];
		try
       {
           // rc becomes the count actually read, and only that many bytes are parsed.
           rc = nativeportService.wPortRead(fd, inBuffer, rc);
       }
       catch(IOException io)
       {
           logMsg(new StringBuffer("<fjAIOhandler.processInput> Error reading ").append(m_strPortName).append(io.getMessage()).toString(), 0);
       	   logMsg(new StringBuffer("<fjAIOhandler.processInput> Error reading; rc = ").append(rc).append("; expected = ").append(inBuffer.length).toString(), 0);
		   return;
       }

		if (m_bDumpInput) {
			for (i = 0; i < rc; i++) {
				logMsg(new StringBuffer("inBuffer[").append(i).append("] = ").append(byteToHex(inBuffer[i])).toString(), 0);
			}
		}

		m_iAIOMsgLen = rc;
		m_iCurrentIndex = 0;

		// Post-decrement loop: it runs m_iAIOMsgLen times, taking bytes from inBuffer at
		// m_iCurrentIndex.
		while (m_iAIOMsgLen-- != 0) {

			newData = inBuffer[m_iCurrentIndex++];
			logMsg("newData = "+byteToHex(newData), 0);
			logMsg("m_iRxByteCnt = "+m_iRxByteCnt, 0);

			switch (m_iRxByteCnt) {
				case 0:
					 //check for ESC
					 if (newData == (byte)27) {
					 	// Records where in this read the frame began.
					 	m_iESCIndex = m_iCurrentIndex - 1;
						rxBuffer[m_iRxByteCnt++] = newData;
					 }
					 else if (newData == (byte)'D') //status frame starting with D(44 hex)
					 {
					 	m_iESCIndex = m_iCurrentIndex - 1;
						rxBuffer[m_iRxByteCnt++] = newData;
						bMotionData = true;
					 }
					 else {
					     // log error
					 	 logMsg("<fjAIOhandler.processInput> out of synch", 0);
					 }
					 break;
				// Example: ESC, 1, 0x10, CR parses as start byte, response byte 1, one data byte,
				// then frame ready with m_iRxByteCnt 3, and the frame is routed to cash drawer
				// subscribers.
				case 1:
					 //get response byte
					 if ((newData == 1) || (newData == 2) || (newData == 5) || (newData == 6) || (newData == 7)) {
							rxBuffer[m_iRxByteCnt++] = newData;
					 }
					 else if ((newData == (byte)'0') || (newData == (byte)'1')) {
							rxBuffer[m_iRxByteCnt++] = newData;
							m_bRxFrameReady = true;
							break;
					 }
					 else {
							// log error
							logMsg("<fjAIOhandler.processInput> Invalid Response Byte", 0);
							// Resetting also zeroes m_iAIOMsgLen, so the loop condition fails and
							// the rest of this read is discarded; continue skips the frame-ready
							// check.
							resetAIOStateMachine();
            				continue;
					 }
					 break;
				default:
					 // look for <CR>
					 if (newData == 13) {
					 	// The carriage return ends the frame without being stored, so m_iRxByteCnt
					 	// is the frame length.
					 	m_bRxFrameReady = true;
					 } else if (m_iRxByteCnt < rxBuffer.length) {
					 	// rxBuffer holds 1200 bytes; a run of bytes without a carriage return
					 	// longer than that is dropped and the frame search starts again.
					 	rxBuffer[m_iRxByteCnt++] = newData;
					 } else {
					 	logMsg("<fjAIOhandler.processInput> frame too long", 0);
					 	// Dropping the collected bytes sends the parser back to waiting for a
					 	// start byte.
					 	m_iRxByteCnt = 0;
					 	bMotionData = false;
					 }
					 break;

			}

            // While the version request is pending, the frame goes to processGetConfig instead of
            // subscribers.
            if (m_bRxFrameReady) {

            	if (m_GetDeviceConfigStart) {
					processGetConfig(rxBuffer, m_iRxByteCnt);
				}
				else {
					postAIOInput(rxBuffer, m_iRxByteCnt);

              // Motion frames clear the motion flag; the bytes still left in this read are kept
              // and parsed as further frames.
              if (bMotionData) {
                    bMotionData = false;
                  }

					m_bRxFrameReady = false;
					m_iRxByteCnt = 0;

				}

				// Once every byte of the read has been used, the parser is reset completely,
				// including the frame-ready flag.
				if (m_iAIOMsgLen == 0) {
					resetAIOStateMachine();
				}
			}
		}
	}
	/**
	 * Sends at most one queued item per call, holding semOutput for the whole write, including
	 * retry sleeps.
	 */
	private void processOutput()
	{
        int i = 0;
        int offset = 0;
        boolean retry = false;

		synchronized (semOutput) {
           	//Process output queue

        	if ( AIOOutputQueue.size() > 0)
        	{
				Object obj = (Object) AIOOutputQueue.firstElement();
          	   fjAIOoutputitem objOutput = (fjAIOoutputitem) obj;
	           	AIOOutputQueue.removeElementAt(0);

	           	//These are informational messages, no error is generated if false
	           	if ((objOutput.iDeviceID == 1) && bCMOSTrace)
					logMsg("<fjAIOhandler.processOutput> sending CMOS output", 0);
	           	else if ((objOutput.iDeviceID == 5) && bCDTrace)
					logMsg("<fjAIOhandler.processOutput> sending cashdrawer tone output", 0);
	           	else if ((objOutput.iDeviceID == 2) && bPSUTrace)
					logMsg("<fjAIOhandler.processOutput> sending PSU output", 0);

				if (!m_bBreakUpOutputPackets) {
					if (m_bDumpOutput) {
						logMsg("<fjAIOhandler.processOutput>  sending output", 0);
						for (i = 0; i < objOutput.iLen; i++) {
							logMsg(new StringBuffer("outBuffer[").append(i).append("] = ").append(byteToHex(objOutput.outStream[i])).toString(), 0);
						}
					}
					try {
						nativeportService.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
					} catch (IOException io) {
						logMsg("<fjAIOhandler.processOutput> wPortWrite IOException= "+io.getMessage(), 0);
					}
				} else  {
					// write in chunks of at most 64 bytes
					offset = 0;
					while (offset < objOutput.iLen) {
						retry = false;
						int j = offset;
						int write_size = 64;
						if ((offset + write_size) > objOutput.iLen) {
							write_size = objOutput.iLen - offset;
						}

						byte[] oStream = new byte[write_size];
						for (i = 0; i < write_size; i++) {
							oStream[i] = objOutput.outStream[j];

							if (m_bDumpOutput) {
								logMsg(new StringBuffer("oStream[").append(i).append("] = ").append(byteToHex(oStream[i])).toString(), 0);
							}
							j++;
						}

						try {
							if (m_bDumpOutputTime)
								logMsg("fjAIOhandler.processOutpout before wPortWrite: write_size = "+write_size, 0);
							nativeportService.wPortWrite(fd, oStream, write_size);
							if (m_bDumpOutputTime)
								logMsg("fjAIOhandler.processOutpout after wPortWrite"+write_size, 0);
						} catch (IOException io) {
							if (io.getMessage().indexOf("unavailable") != -1) {
								if (m_bDumpRetries)
									logMsg("<fjAIOhandler.processOutpout> detect driver busy; setting retry", 0);
								retry = true;
							}
						}

						if (!retry) {
							offset += write_size;
						}

						oStream = null;

						if (retry) {
							if (m_bDumpOutputTime)
								logMsg("<fjAIOhandler.processOutpout> retry write before sleep", 0);
							try {
								Thread.sleep(m_iWriteDelay);
							} catch (InterruptedException e) {}
							if (m_bDumpOutputTime)
								logMsg("<fjAIOhandler.processOutpout> after sleep", 0);
						}


					}
				}

				objOutput = null;
				obj = null;
			}
		}
	}

	/**
	 * Zeroing m_iAIOMsgLen also ends the byte loop in processInput when called from inside it.
	 */
	private void resetAIOStateMachine()
	{
		m_iAIOMsgLen = 0;
		m_iRxByteCnt = 0;
		m_iRxBlockSize = 0;
		m_bRxFrameReady = false;
	}
	/**
	 * Each pass writes one queued output item, sleeps m_iIODelay ms, then reads and parses the
	 * bytes waiting. A failing read-count query skips input for that pass only.
	 */
	public void run()
	{
		int rc = 0;

		resetAIOStateMachine();
		while (!bTerminate)
		{
			processOutput();
			try {
					Thread.sleep(m_iIODelay);
			} catch (InterruptedException e) {}

			try {
				rc = nativeportService.wPortGetReadCount(fd);
			} catch (IOException io) {
				continue;
			}

			if (rc != 0)
				processInput(rc);
		}
	}

    /**
     * Writes directly, bypassing the output queue, and returns 0 on success or 111 when the write
     * throws; the count from wPortWrite is not used.
     */
    private synchronized int sendCommand(byte[] command, int length)
    {
		int i=0;
		int rc=0;

		try
		{
			if (m_bDumpOutput) {
				logMsg("<fjAIOhandler.sendCommand> sending output", 0);
				for (i = 0; i < length; i++) {
					logMsg(new StringBuffer("command[").append(i).append("] = ").append(byteToHex(command[i])).toString(), 0);
				}
			}

			rc = nativeportService.wPortWrite(fd, command, length);
		}
		catch (IOException io)
		{
			logMsg("<fjAIOhandler.sendCommand> IOException= "+io.getMessage(), 0);
			return 111;
		}

		return 0;
	}

	/**
	 * Sends ESC, 8, param and returns sendCommand's code.
	 */
	private int setASBMode(byte param)
	{

		int result = 0;
        byte[] command=new byte[3];
		command[0] = 27;
		command[1] = 8;
		command[2] = param;

        result = sendCommand(command, 3);

		return result;
	}



	/**
	 * Does nothing and returns 0 for rates below 19200. With SendCmd the device is first sent ESC,
	 * 5 and a code (19200 gives 2, 38400 gives 3, 57600 gives 4, 115200 gives 5) and given two
	 * seconds before the host port changes; if that write failed, the host port is left alone and
	 * 111 is returned. Rates of 57600 and up also get hardware flow control, DTR, RTS and a purge.
	 * The result is that of the last native call.
	 */
	private int setBaud(int BaudRate, boolean SendCmd)
	{
		int result = 0;
		byte[] command=new byte[3];


        if (BaudRate >= 19200)
        {
            if (SendCmd)
            {
                // ESC, set baud command, baud code
                command[0] = 27;
                command[1] = 5;
    	        switch (BaudRate)
                {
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
                }

                logMsg("<fjAIOhandler.setBaud> sending CMD to set baud to "+BaudRate, 0);
                result = sendCommand(command, 3);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }

            }
            if (result == 0) {
                try {
                    logMsg("<fjAIOhandler.setBaud> Setting port params", 0);
                    logMsg("<fjAIOhandler.setBaud> BaudRate = "+BaudRate, 0);
                    logMsg("<fjAIOhandler.setBaud> DataBits = "+m_iDataBits, 0);
                    logMsg("<fjAIOhandler.setBaud> StopBit = "+m_iStopBit, 0);
                    logMsg("<fjAIOhandler.setBaud> Parity = "+m_iParity, 0);

                    result = nativeportService.wPortSetParams(fd, BaudRate, m_iDataBits, m_iStopBit, m_iParity, 4);

                    logMsg("<fjAIOhandler.setBaud> set PortParam result = "+result, 0);
                    if (BaudRate >= 57600) {
                    	result = nativeportService.wPortSetHWFlowControl(fd, true);
                    	logMsg("<fjAIOhandler.setBaud> set HWFlowCtl result = "+result, 0);

                        result = nativeportService.wPortSetDTR(fd, true);
                    	logMsg("<fjAIOhandler.setBaud> set DTR result = "+result, 0);

                        result = nativeportService.wPortSetRTS(fd, true);
                    	logMsg("<fjAIOhandler.setBaud> set RTS result = "+result, 0);

                        result = nativeportService.wPortPurge(fd, true, true);
                    	logMsg("<fjAIOhandler.setBaud> PortPurge result = "+result, 0);
                    }
                } catch (IOException io) {
					logMsg("<fjAIOhandler.setBaud> IOException= "+io.getMessage(), 0);
					return 111;
                }
            }
        }

		return result;
    }


	/**
	 * A path resolved by mapPortName wins; when it returns null the configured text is used as the
	 * port path unchanged.
	 */
	protected void setPortName(String cfgPortName) {

		String tmpPortName = mapPortName(cfgPortName);
		if (tmpPortName != null) {
			m_strPortName = tmpPortName;
			logMsg("<fjAIOhandler.setPortName> override portname with mapPortName = "+m_strPortName, 0);
		} else {
			m_strPortName = cfgPortName;
			logMsg("<fjAIOhandler.setPortName> override portname with cfgPortName = "+m_strPortName, 0);
		}
	}


	private int setUpAIO()
	{
		return 0;
	}

    /**
     * Opens m_strPortName, applies the stored settings, raises DTR and purges; the native return
     * codes are not checked, and an exception from the open is logged and rethrown.
     */
    private void setUpPort()throws IOException
    {
		try {
			fd = nativeportService.wPortOpen(m_strPortName);
		} catch (IOException io) {
			logMsg("<fjAIOhandler.setUpPort> nativeport wPortOpen exception = "+io.getMessage(), 0);
			throw io;
		}

			// The port opens with the configured parameters (defaults 19200 baud, 8 data bits, 1
			// stop bit, parity 0).
			int rc = nativeportService.wPortSetParams(fd, m_iBaudRate, m_iDataBits, m_iStopBit, m_iParity, 4);
			rc = nativeportService.wPortSetDTR(fd, true);
			rc = nativeportService.wPortPurge(fd, true, true);

		if (setUpAIO() != 0) {
			throw new IOException("<fjAIOhandler.setUpPort> failed to setUpAIO");
		}
	}

    /**
     * Base class configuration is read only while tracing is off. The first subscription, seen as
     * fd == 0, loads this class's settings and opens the port; if that fails, any handle already
     * obtained is closed and the exception goes to the caller without adding the subscriber. Later
     * subscriptions reuse the open port and its settings.
     */
    public synchronized int subscribeAIO(int iDevType, fjAIOevents objCallback, JposEntry je)
    		throws IOException {

        if (!m_bEnableTrace)
            super.getConfig(je);
		// Open the port on the first subscription, then add as subscriber
		if (fd == 0)
		{
			//read properties
			getConfig(je);

			//Set up port and AIO
			try {
                setUpPort();
			} catch (IOException io) {
				logMsg("<fjAIOhandler.subscribeAIO> setUpPort error = "+io.getMessage(), 0);
				if (fd != 0)
					closeAIOService();
				throw io;
			}

			logMsg(new StringBuffer("<fjAIOhandler.subscribeAIO> wPortOpen successful; fd = ").append(fd).append(", starting I/O thread").toString(), 0);
		}

		addSubscriber(iDevType, objCallback, je);

		return 0;
    }


    /**
     * Removes the first subscriber of the type whose logicalName matches, then lowers the count.
     * At zero or below the thread is told to stop and given 500 ms to finish its pass, the base
     * class trace settings are cleared, and the port is closed after closeAIOService's own
     * two-second wait.
     */
    public synchronized void unSubscribe(int iDevType, JposEntry je) throws IOException
    {
		String strName="";
		CallBackListEntry tmp = null;

		Collection cbList = null;

		if (je.hasPropertyWithName("logicalName"))
		{
			strName = (String)je.getPropertyValue("logicalName");
		}

		switch (iDevType) {
			case 1:
				 cbList = CMOSCallBackList;
				 break;

			case 5:
				 cbList = CDCallBackList;
				 break;

			case 2:
				 cbList = PSUCallBackList;
				 break;

                       case 6:
                                cbList = MSCallBackList;
                                break;


			default:;
		}

		if (cbList != null)
		{
			Iterator lit = cbList.iterator();
			while (lit.hasNext()) {
				tmp = (CallBackListEntry)lit.next();
				if (tmp.strName.equals(strName))
				{
					synchronized (cbList) {
						cbList.remove(tmp);
					}
					logMsg(new StringBuffer("<fjAIOhandler.unSubscribe> ").append(strName).append(" unsubscribed").toString(), 0);
					break;
				}
			}
		}

		iNumSubscribers--;

		if (iNumSubscribers<=0)
		{
			logMsg("<fjAIOhandler.unSubscribe> no subscriber, terminating I/O thread", 0);
			bTerminate = true;

            try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e) {}

			// Clearing this lets the next addSubscriber start a new thread.
			readThread = null;
            m_strTraceFile="";
		    m_bEnableTrace = false;

			// Port is only closed if all subscribers have unsubscribed.
			closeAIOService();
		}
  	}

}
