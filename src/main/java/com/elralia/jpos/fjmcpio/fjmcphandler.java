/*
 * Shares one serial link to a multi-device controller among subscribers of three device types (1,
 * 2 and 5), each of which registers a callback. The first subscribeMCP reads the port settings and
 * opens the port. It then finds the controller's baud rate by asking for its firmware version at
 * each rate in turn, and may switch to the configured rate before addSubscriber starts a single
 * thread running run. That thread alternates between writing one item queued by outputMCPDevice
 * and reading whatever bytes are available; processInput assembles those bytes into ESC-led
 * frames, and post hands each frame to the matching callback list. The port, queue, lists and
 * thread are static and shared, and the last unSubscribe stops the thread and closes the port.
 */
package com.elralia.jpos.fjmcpio;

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
 * Acts both as the subscriber registry and as the Runnable body of the I/O thread; callers obtain
 * the one instance through getFJMCPWrapper.
 */
public class fjmcphandler extends DeviceService implements java.lang.Runnable, fjmcpconst
{
	/**
	 * I/O thread; null means none is running, which addSubscriber checks before starting one and
	 * unSubscribe restores.
	 */
	protected static Thread readThread;
	/**
	 * Native port handle; 0 means the port is not open, which subscribeMCP tests to decide whether
	 * to configure and open it, and which closeMCPService restores.
	 */
	protected static int fd;
	/**
	 * Counts accepted addSubscriber calls minus unSubscribe calls; reaching 0 or below shuts down
	 * the thread and the port.
	 */
	protected static int iNumSubscribers;
	/**
	 * Polled by run at the top of each pass; setting it true ends the thread after its current
	 * pass.
	 */
	protected static boolean bTerminate;
	protected static int iOwnerID = 0;
	protected static boolean bCDTrace = false;
	
	/**
	 * Lock object guarding MCPOutputQueue between callers of outputMCPDevice and processOutput on
	 * the I/O thread.
	 */
	protected static Object semOutput = new String("Output Access");
	/**
	 * Together with bCDTrace, selects which device IDs (1, 2 or 5) get a log line for each send in
	 * processOutput.
	 */
	protected static boolean bCMOSTrace = false;
	protected static boolean bPSUTrace = false;

	/**
	 * Serial settings filled in by getConfig; m_iBaudRate is the rate the controller is switched
	 * to after detection, and the data, stop and parity values are applied by setBaud.
	 */
	protected int m_iBaudRate = 19200;
	protected int m_iDataBits = 8;
	protected int m_iParity = 0;	// no parity
	protected int m_iStopBit = 1;
	protected String m_strPortName = "/dev/ttyS11"; // default
	
	/**
	 * FIFO of fjmcpoutputitem objects; outputMCPDevice appends and processOutput removes one per
	 * pass of the I/O loop.
	 */
	protected static Vector MCPOutputQueue;
	
	private static fjnativeiors232 nativeportService;
	
	protected static fjmcphandler objFJMCPWrapper;

	/**
	 * processInput replaces this with an array of exactly the readable byte count before every
	 * read.
	 */
	private byte[] inBuffer = new byte[6]; 

	/**
	 * Receive state machine: m_iRxByteCnt is how many bytes of the current frame sit in rxBuffer
	 * and selects the next parsing step, and m_iMCPMsgLen is how many bytes of the current read
	 * remain. These persist across processInput calls, so a frame split over two reads is
	 * continued.
	 */
	private boolean m_bRxFrameReady;
	protected int m_iBlockSize = 256;
	private int m_iCurrentIndex = 0;
	private int m_iMCPMsgLen;
	private int m_iRxByteCnt;
	private int m_iRxBlockSize = 0;
	private int m_iESCIndex = 0;
	/**
	 * While m_GetDeviceConfigStart is true, the next completed frame goes to processGetConfig
	 * instead of to subscribers, and processGetConfig sets m_GetDeviceConfigDone to end the wait
	 * in getFirmwareVersion.
	 */
	private boolean m_GetDeviceConfigStart = false;
	private boolean m_GetDeviceConfigDone = true;
	/**
	 * Number of empty 200 ms polls getFirmwareVersion tolerates; the default of 20 allows about 4
	 * s of silence.
	 */
	private int m_iGetVersionRetries = 20;
	
	/**
	 * Hex text of frame bytes 2 and 3 from the firmware reply, e.g. byte 0x81 gives "81";
	 * getFirmwareVersion parses them back in base 16.
	 */
	String strVersion1 = null;
	String strVersion2 = null;
	/**
	 * -1 marks an undetected version; setUpPort throws if either is still -1 after trying every
	 * rate.
	 */
	private int m_FirmwareMajorVersion = 0;
	private int m_FirmwareMinorVersion = 0;
	/**
	 * True when the port name contains ttyUSB; processOutput then writes in pieces of up to 64
	 * bytes and retries a piece after m_iWriteDelay ms when the driver reports it unavailable.
	 */
	private boolean m_bBreakUpOutputPackets = false;
	private int m_iWriteDelay = 100;
	/**
	 * Milliseconds run sleeps between its output step and each read poll.
	 */
	private int m_iIODelay = 5;
	private boolean m_bDumpInput = false;
	private boolean m_bDumpOutput = false;
	private boolean m_bDumpOutputTime = false;
	private boolean m_bDumpRetries = false;
	
	/**
	 * Holds the frame being assembled; its 1200-byte size caps the long CMOS frame, whose bytes
	 * are stored only while the count is below this length.
	 */
	private byte[] rxBuffer = new byte[1200];

	/**
	 * Subscriber lists for device types 5, 1 and 2; addSubscriber creates each on first use and
	 * getFJMCPWrapper sets them to null. A list is locked while entries are added or removed and
	 * while post copies it.
	 */
	private static Collection CDCallBackList = null;
	private static Collection CMOSCallBackList = null;
	private static Collection PSUCallBackList = null;
	
	/**
	 * One registration: the callback, the logicalName from the JposEntry (null if it has none),
	 * the device type, and a per-subscriber trace flag set by enableTrace.
	 */
	private class CallBackListEntry
	{
		private fjmcpevents cbCallBack;
		private String strName;
		private int iDevType;
		private boolean bTrace;
	}

	/**
	 * Does nothing; the shared static state is set up only in getFJMCPWrapper.
	 */
	protected fjmcphandler()
	{
	}

/**
 * Accepts only types 1, 2 and 5; any other type is logged and not counted. The count is raised
 * before the entry is added, and the I/O thread is started on this object only if none is
 * recorded.
 */
public void addSubscriber(int iDevType, fjmcpevents objCallback, JposEntry je)
{
	CallBackListEntry tmp = new CallBackListEntry();
	Collection cbCallBackList = null;
	
	tmp.cbCallBack = objCallback;
	tmp.iDevType = iDevType;
	tmp.bTrace = false;
	
	if (je.hasPropertyWithName("logicalName"))
		tmp.strName = (String)je.getPropertyValue("logicalName");	

	switch (iDevType)
	{
	case 1:
		if (CMOSCallBackList == null)
			CMOSCallBackList = new ArrayList();
		
		cbCallBackList = CMOSCallBackList;
		break;
		
	case 2:
		if (PSUCallBackList == null)
			PSUCallBackList = new ArrayList();
		
		cbCallBackList = PSUCallBackList;
		break;

	case 5:
		if (CDCallBackList == null)
			CDCallBackList = new ArrayList();
		
		cbCallBackList = CDCallBackList;
		break;
		
		default:
			logMsg ("<fjmcphandler.addSubscriber> error - invalid device type", 0);
			return;
	}

	iNumSubscribers++;

	synchronized (cbCallBackList)
	{
		cbCallBackList.add(tmp);
	}

	// readThread is cleared only by unSubscribe, so later subscribers share the thread that is
	// already running.
	if (readThread == null)
	{
		bTerminate = false;
			
		readThread = new Thread(this);
		readThread.start();		
	}
}

/**
 * iDest 0 reaches all three lists, and 1, 2 or 5 reaches one; any other value reaches nobody.
 * Entries are gathered into a fresh list first, so a callback that subscribes or unsubscribes does
 * not disturb the loop.
 */
protected void BroadcastError(int iDest, int iErrorCode)
{
	Collection cbList = new ArrayList();
	CallBackListEntry tmp = null;
	
	if (iDest == 0 || iDest == 1)
	{
		if (CMOSCallBackList != null)
			cbList.addAll(CMOSCallBackList);
	}

	if (iDest == 0 || iDest == 2)
	{
		if (PSUCallBackList != null)
			cbList.addAll(PSUCallBackList);
	}

	if (iDest == 0 || iDest == 5)
	{
		if (CDCallBackList != null)
			cbList.addAll(CDCallBackList);
	}

	Iterator lit = cbList.iterator();

	while (lit.hasNext())
	{
		tmp = (CallBackListEntry)lit.next();
		
		if (tmp.bTrace)
			logMsg ("<fjmcphandler.BroadcastError> to " + tmp.strName + " MCP subscriber", 0);

		tmp.cbCallBack.receiveMCPError(iErrorCode);
	}

}

/**
 * Little-endian: the byte at iOffset is the least significant. For bytes 0x10 and 0x02 the result
 * is 0x10 + (0x02 << 8) = 528. Each byte is masked to 0..255 first so that negative bytes do not
 * sign-extend.
 */
protected int bytesToInt (byte[] byteArray, int iOffset, int iLen)
{
	int j, iResult = 0;

	for (j = 0; j < iLen; j++)
		iResult = iResult + ((0x000000ff & (int)byteArray[j+iOffset]) << (((j) * 8))); 

	return iResult;
}


/**
 * Gives two lowercase hex digits for any byte. For a negative byte, negating and then taking the
 * two's complement restores the original value, and the 0xFF mask yields 0..255, so -1 becomes 255
 * and prints "ff". Values below 0x10 get a leading zero, so 10 prints "0a".
 */
public static String byteToHex(byte b) 
{
	int j;
	if (b < 0)
	{
		int i = b * -1;
		i = ~i + 1;
		j = i & 0xFF;
	}
	else
		j = (int) b;

	String hexStr = Integer.toHexString(j);

	if (j < 0x10)
		hexStr = "0" + hexStr;

	return hexStr;
}

/**
 * Scans each line of /proc/tty/driver/usb-serial, upper-casing it so that the upper-case VID and
 * PID strings built by mapPortName match. The first line containing both gives /dev/ttyUSB plus
 * the text before its first colon; a matching line that starts "0:" gives /dev/ttyUSB0. Returns
 * null if the file is missing, cannot be read or has no match.
 */
protected String chkttyUSB(String VID, String PID)
{
    String strPortName = null;

    try
    {
    	BufferedReader in = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));

    	String s = new String();
    	int idx;
    
    	while ((s = in.readLine()) != null)
    	{
    		s = s.toUpperCase();

    		if (s.indexOf(VID) != -1)
    		{
    			// found a VID match; look for PID match
    			if (s.indexOf(PID) != -1)
    			{
    				// found a VID and PID match; check portname
    				idx = s.indexOf(":");
    		
    				if (idx != -1)
    				{
    					strPortName = new String("/dev/ttyUSB");
    					strPortName+=(String)s.substring(0, idx);
    					logMsg("<fjmcphandler.chkttyUSB> strPortName = " + strPortName, 0);
    					break;
    				}			

    			}
    		} 
    	} // while
    
    	in.close();	

    }
    catch (FileNotFoundException e)	
    {
        logMsg("<fjmcphandler.chkttyUSB>  ERR: file not found", 0);
    }
    catch (EOFException e) { }
    catch (IOException e)
    {
    	logMsg("<fjmcphandler.chkttyUSB> ERR: IO exception = " + e.getMessage(), 0);
    }

    return strPortName;
}

/**
 * Waits 2 s, then closes the native port and sets fd to 0 whatever wPortClose returned, so a later
 * subscribeMCP reopens it. If the close throws, the failure is only logged and fd keeps its old
 * value.
 */
protected void closeMCPService()
{
	try
	{
		Thread.sleep(2000);
	} 
	catch (InterruptedException e) {}
			
	try
	{
	    logMsg("<fjmcphandler.closeMCPService> close port", 0);
	    fd = nativeportService.wPortClose(fd);
	    fd = 0;
	} catch (IOException io)
	{
	    logMsg("<fjmcphandler.closeMCPService> wPortClose IOException = " + io.getMessage(), 0);
	} 
}

/**
 * Sets the trace flag of the first subscriber of the given type whose logicalName matches the
 * entry's name (the empty string if the entry has none). Does nothing if that type has no list yet
 * or if no name matches.
 */
public void enableTrace(int iDeviceType, boolean bEnable, JposEntry je)
{
	String strName = "";
	CallBackListEntry tmp = null;
	Collection cbList = null;

	if (je.hasPropertyWithName("logicalName"))
		strName = (String) je.getPropertyValue("logicalName");	

	switch (iDeviceType)
	{
	case 1:
		cbList = CMOSCallBackList;
		break;
		
	case 2:
		cbList = PSUCallBackList;
		break;

	case 5:
		cbList = CDCallBackList;
		break;
		
	default:
		logMsg ("<fjmcphandler.enableTrace> invalid device type: " + iDeviceType, 
			0);
		return;
	}

	if (cbList == null)
		return;

	Iterator lit = cbList.iterator();

	while (lit.hasNext())
	{
		tmp = (CallBackListEntry) lit.next();

		if (tmp.strName.equals(strName))
		{
			tmp.bTrace = bEnable;

			logMsg ("<fjmcphandler.enableTrace> " + tmp.strName + " trace: " + bEnable, 
				0);
			return;
		}
	}
}

/**
 * Resets every setting to its default before reading the entry, so values from an earlier
 * subscriber do not carry over and absent properties keep their defaults. Numeric properties are
 * parsed with new Integer, so non-numeric text throws NumberFormatException out of subscribeMCP;
 * boolean properties are true only for the text "true" in any case.
 */
protected void getConfig(JposEntry je)
{
    m_strPortName = "/dev/ttyS11";     // defaults
    m_iParity = 0;
    m_iBaudRate = 19200;
    m_iStopBit = 1;
    m_iDataBits = 8;
    m_bBreakUpOutputPackets = false;
    // After getConfig the write delay defaults to 10 ms, not to the field initializer's 100.
    m_iWriteDelay = 10;
    m_iIODelay = 5;
    m_bDumpInput = false;
    m_bDumpOutput = false;
    m_bDumpOutputTime = false;
    m_bDumpRetries = false;
    m_iGetVersionRetries = 20;

	// A null entry leaves all defaults in place.
	if(je != null)	
	{
		// map the configured port name first
	    if  (je.hasPropertyWithName("PortName")) 
	    {
	    	setPortName((String)je.getPropertyValue("PortName"));

	    	// Checked after setPortName, so a USB VID/PID name that mapped to /dev/ttyUSBn also
	    	// turns on fragmented output.
	    	if (m_strPortName.indexOf("ttyUSB") != -1)
	    	{
	    		logMsg ("<fjmcphandler.getConfig> Linux TeamUSB configuration; " +
	    			"break up outbound data ", 0);
	    		
	    		m_bBreakUpOutputPackets = true;
	    	}
	    }
	
	    if  (je.hasPropertyWithName("BaudRate")) 
	    	m_iBaudRate = new Integer((String)je.getPropertyValue("BaudRate")).intValue();
	    
	    if  (je.hasPropertyWithName("DataBits")) 
	    	m_iDataBits = new Integer((String)je.getPropertyValue("DataBits")).intValue();
		      
	    if  (je.hasPropertyWithName("StopBit")) 
	    	m_iStopBit = new Integer((String)je.getPropertyValue("StopBit")).intValue();
	
	    if  (je.hasPropertyWithName("Parity")) 
	    	m_iParity = new Integer((String)je.getPropertyValue("Parity")).intValue();

        // read the optional timing and diagnostic properties

	    if  (je.hasPropertyWithName("GetVersionRetries")) 
	    {
	    	m_iGetVersionRetries = new Integer((String)je.getPropertyValue("GetVersionRetries")).intValue();

		    logMsg("<fjmcphandler.getConfig> GetVersionRetries =  " +
			    String.valueOf(m_iGetVersionRetries), 0);
	    }

	    if  (je.hasPropertyWithName("WriteDelay")) 
	    {
	    	m_iWriteDelay = new Integer((String)je.getPropertyValue("WriteDelay")).intValue();

		    logMsg("<fjmcphandler.getConfig> WriteDelay =  " +
			    String.valueOf(m_iWriteDelay), 0);
	    }

	    if  (je.hasPropertyWithName("IODelay")) 
	    {
	    	m_iIODelay = new Integer((String)je.getPropertyValue("IODelay")).intValue();

		    logMsg("<fjmcphandler.getConfig> IODelay =  " +
			    String.valueOf(m_iIODelay), 0);
	    }

	    if  (je.hasPropertyWithName("DumpInput")) 
	    {
	    	m_bDumpInput = new Boolean((String)je.getPropertyValue("DumpInput")).booleanValue();

		    logMsg("<fjmcphandler.getConfig> DumpInput =  " +
			    String.valueOf(m_bDumpInput), 0);
	    }

	    if  (je.hasPropertyWithName("DumpOutput")) 
	    {
	    	m_bDumpOutput = new Boolean((String)je.getPropertyValue("DumpOutput")).booleanValue();

		    logMsg("<fjmcphandler.getConfig> DumpOutput =  " +
			    String.valueOf(m_bDumpOutput), 0);
	    }

	    if  (je.hasPropertyWithName("DumpOutputTime")) 
	    {
	    	m_bDumpOutputTime = new Boolean((String)je.getPropertyValue("DumpOutputTime")).booleanValue();

		    logMsg("<fjmcphandler.getConfig> DumpOutputTime =  " +
			    String.valueOf(m_bDumpOutputTime), 0);
	    }

	    if  (je.hasPropertyWithName("DumpRetries")) 
	    {
	    	m_bDumpRetries = new Boolean((String)je.getPropertyValue("DumpRetries")).booleanValue();

		    logMsg("<fjmcphandler.getConfig> DumpRetries =  " +
			    String.valueOf(m_bDumpRetries), 0);
	    }

	}
	
	logMsg("<fjmcphandler.getConfig> open port; portname = " +
	    String.valueOf(m_strPortName),
	    0);
	    
	logMsg("<fjmcphandler.getConfig> baud rate =  " +
	    String.valueOf(m_iBaudRate), 0);
	
	logMsg("<fjmcphandler.getConfig> data bits =  " +
	    String.valueOf(m_iDataBits), 0);
	
	logMsg("<fjmcphandler.getConfigP> stop bits =  " +
	    String.valueOf(m_iStopBit), 0);
		
	logMsg("<fjmcphandler.getConfig> parity =  " +
	    String.valueOf(m_iParity), 0);
	
}

/**
 * Sends ESC 10 1, then polls the port itself every 200 ms and feeds any bytes to processInput
 * until processGetConfig marks the reply done. Only polls that find nothing to read count against
 * m_iGetVersionRetries, so a device sending unrelated data keeps the loop going. A timeout throws
 * JposException JPOS_E_FAILURE, which setUpPort treats as a cue to try the next rate; IOExceptions
 * from the write or the poll propagate and abort detection.
 */
private void getFirmwareVersion() throws IOException, JposException
{
    byte[] getVersionCmd = new byte[3];
    boolean bFound = false;

    getVersionCmd[0] = 27;
    getVersionCmd[1] = 10;
    getVersionCmd[2] = 1;    // offset 1 for firmware version
    m_FirmwareMajorVersion = -1;
    m_FirmwareMinorVersion = -1;

    // reset state machine variables
    resetMCPStateMachine();
    m_GetDeviceConfigStart = true;
    m_GetDeviceConfigDone = false;
    int retries;
    
    try
    {
    	if (m_bDumpOutput)
	    {        
	    	for (int i = 0; i < getVersionCmd.length; i++)
	    	{
	           logMsg("getVersionCmd[" + i + "] = " + (byteToHex(getVersionCmd[i])), 
	              	0);
	    	}
	    }

    	nativeportService.wPortWrite(fd, getVersionCmd, getVersionCmd.length);
    }
    catch (IOException  wio)
    {
        logMsg("<fjmcphandler.getFirmwareVersion> wPortWrite error =" + wio.getMessage(), 0);
        throw wio;
    }

    retries = 0;

    while (! m_GetDeviceConfigDone && (retries < m_iGetVersionRetries))
    {
    	try { Thread.sleep(200); } catch (InterruptedException e) {}	
		
    	int rc = 0;
    	try
    	{
    		rc = nativeportService.wPortGetReadCount(fd);
    	}
    	catch (IOException io)
    	{
    		logMsg("<fjmcphandler.getFirmwareVersion> wPortGetReadCount error =" + io.getMessage(), 
   				0);

    		throw io;
    	} 

    	if (rc != 0) 
    	{	
    		processInput(rc);
    	}
    	else
    	{
    		retries++;
    	}
    }

    // retries equals the limit only when the loop ended by running out of empty polls; with a
    // limit of 0 the loop never runs and this throws at once.
    if (retries == m_iGetVersionRetries)
    {
    	logMsg("<fjmcphandler.getFirmwareVersion> timeout error", 
    		0);

    	logMsg("<fjmcphandler.getFirmwareVersion> strversion1 = " + 
    		strVersion1 + "; strVersion2 = " + strVersion2, 0);
    	
    	throw new JposException(JposConst.JPOS_E_FAILURE, 
    		"<fjmcphandler.getFirmwareVersion> firmware version timeout");
    }

    // Parsing the hex text back gives each byte's unsigned value, e.g. "81" becomes 129 and "25"
    // becomes 37, which setUpPort compares with 0x81 and 37.
    m_FirmwareMajorVersion = Integer.parseInt (strVersion1, 16);
    m_FirmwareMinorVersion = Integer.parseInt (strVersion2, 16);

    logMsg("<fjmcphandler.getFirmwareVersion> FirmwareMajorVersion  = " +
	    String.valueOf(Integer.toHexString(m_FirmwareMajorVersion)), 0);

    logMsg("<fjmcphandler.getFirmwareVersion> FirmwareMinorVersion  = " +
	    String.valueOf(Integer.toHexString(m_FirmwareMinorVersion)), 0);
}

/**
 * Static and synchronized, so concurrent first calls still create only one instance. The first
 * call also loads the native library, creates the port service and the output queue, and clears
 * the shared static state; later calls return the same object unchanged.
 */
public static synchronized fjmcphandler getFJMCPWrapper()
{
    if (objFJMCPWrapper == null)
    {    
    	objFJMCPWrapper = new fjmcphandler();		  	
		// Only Exception subclasses are caught here; a load failure such as UnsatisfiedLinkError
		// is an Error and propagates to the caller.
		try
		{
		    System.loadLibrary("nativeportio");
		}
		catch (Exception e)
		{
		}
		nativeportService = new fjnativeiors232();
	    CMOSCallBackList = null;
	    PSUCallBackList = null;
	    CDCallBackList = null;

	    bTerminate = false;
	    fd = 0;
	    iNumSubscribers = 0;
	    MCPOutputQueue = new Vector();
    }

    return objFJMCPWrapper;
}

protected void logMsg(String msg, int iLevel)
{
    super.logMsg(msg, iLevel);
}

/**
 * Recognises only a name that contains USB in any case and splits on slashes into exactly three
 * parts, as in usb/0x1234/0xabcd, which gives VENDOR:1234 and PRODUCT:ABCD for chkttyUSB. Each hex
 * part must begin with 0x. Any other form, such as /dev/ttyUSB0, which splits into two parts,
 * returns null.
 */
protected String mapPortName(String portname)
{
	String ttyUSBName = null;
	String tmp = portname.toUpperCase();

	if (tmp.indexOf("USB") != -1)
	{
		String strVID = null;
		String strPID = null;
		
		StringTokenizer st = new StringTokenizer(tmp, "/");

		if (st.countTokens() == 3)	// name/0xVID/0xPID
		{
			String token = st.nextToken();
			
			token = st.nextToken();	// 0xvid
			
			if (token.startsWith("0X"))
			{
				strVID = "VENDOR:" + token.substring(2, token.length());
				logMsg ("<fjmcphandler.mapPortName>  strVID found = " + 
						strVID, 0);					
			}

			token = st.nextToken();	// 0xPID

			if (token.startsWith("0X"))
			{
				strPID = "PRODUCT:" + token.substring(2, token.length());
				logMsg ("<fjmcphandler.mapPortName>  strPID found = " + 
						strPID, 0);
				
				ttyUSBName = chkttyUSB (strVID, strPID);
			}			
			
		}

	}

	return ttyUSBName;
}

/**
 * Only queues the item; the I/O thread writes it later, so the returned iLen means the data was
 * accepted, not sent, and write failures are logged by processOutput rather than thrown here.
 */
public synchronized int outputMCPDevice(
	int iOrig, byte[] outStream, int iLen) throws IOException
{
	int iOutLen = 0; 

	fjmcpoutputitem objOutputItem = 
		new fjmcpoutputitem(iOrig, outStream, iLen);

	synchronized (semOutput)
	{
		MCPOutputQueue.addElement(objOutputItem);
	}

	return iLen;
}

/**
 * Copies the list under its lock and runs the callbacks on the copy outside it, so a callback can
 * subscribe or unsubscribe without blocking or disturbing the loop. Frame type 2 goes to
 * receiveCMOSData and type 3 to receiveASBStatus; any other type goes to receiveASBStatus only
 * when its byte 5 is 0.
 */
private void post(byte[] Input, Collection cbList)
{
	CallBackListEntry tmp = null;

	if (cbList != null)
	{
		Iterator lit;
		synchronized (cbList)
		{
			lit = new ArrayList(cbList).iterator();
		}
	
		while (lit.hasNext())
		{
			tmp = (CallBackListEntry)lit.next();
	
			if (tmp.bTrace)
				logMsg ("<fjmcphandler.post> Passing data to subscriber " + tmp.strName, 
					0);
	
			if (Input[1] == 2)
				tmp.cbCallBack.receiveCMOSData(Input);
			else if (Input[1] == 3)
				tmp.cbCallBack.receiveASBStatus(Input);
			else
			{
				if (Input[5] == 0)
					tmp.cbCallBack.receiveASBStatus(Input);
				else
					logMsg ("<fjmcphandler.post> invalid ASB status: 0x" +
						byteToHex(Input[5]), 0);
			}
		}
	}
	else
	{
		// The list is null only if no subscriber of that type has registered, since unSubscribe
		// empties a list but keeps it; the frame is then dropped.
		logMsg ("<fjmcphandler.post> No MCP subscriber for " + (Input[1] == 2 ? 
							"CMOS data" : "ASB status"), 
				0);
	}
}

/**
 * Copies the frame into an array of its exact length, so subscribers get no stale tail of
 * rxBuffer, which the next frame overwrites. Routing is by byte 1, and types other than 1, 2 and
 * 3, such as a type 0 frame that arrives outside firmware detection, are only logged.
 */
private void postMCPInput(byte[] Buffer, int BufSize)
{
	byte[] InputBuffer = new byte[BufSize];

	System.arraycopy(Buffer, 0, InputBuffer, 0, BufSize);

	switch ((int) InputBuffer[1])
	{
		case 1:
			// broadcast asb status to PSU and cashdrawer
	
			post (InputBuffer, PSUCallBackList);
			post (InputBuffer, CDCallBackList);
			break;
						
		case 2:
			post (InputBuffer, CMOSCallBackList);
			break;

		case 3:
			post (InputBuffer, PSUCallBackList);
			break;
			
		default:
			logMsg ("<fjmcphandler.processMCPInput> invalid MCP device type: " + 
		 		InputBuffer[1], 0);

		 	break;
	}
}

/**
 * Takes the version from bytes 2 and 3 of the first frame completed while m_GetDeviceConfigStart
 * is set; for the 4-byte type 0 frame ESC 0 0x81 0x25 these give "81" and "25". Clearing the start
 * flag sends later frames to subscribers, and setting done ends the loop in getFirmwareVersion.
 */
private void processGetConfig(byte[] InputBuffer, int BufSize)
{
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

    logMsg ("<fjmcphandler.processGetConfig> strVersion1 = " + strVersion1, 
   		0);
	
    logMsg ("<fjmcphandler.processGetConfig> strVersion2 = " + strVersion2, 
		0);

    m_GetDeviceConfigStart = false;
    m_GetDeviceConfigDone = true;
}

/**
 * Reads rc bytes and feeds them one at a time to a state machine keyed on m_iRxByteCnt. Each frame
 * starts with ESC (27), and byte 1 gives its type (0 to 4), which fixes its length: type 0 ends at
 * 4 bytes, type 3 at 4 with its fifth byte consumed but not stored, and type 1 at 6. Type 2 with
 * subtype 1 runs to a length carried in bytes 5 and 6.
 */
private void processInput(int rc)
{
	byte newData = 0;
	
	if (m_bDumpInput)
		logMsg("<fjmcphandler.processInput> read count  = " + String.valueOf(rc), 
		   0);

    inBuffer = new byte[rc];

    try
    {
    	rc = nativeportService.wPortRead(fd, inBuffer, rc);
    } catch (IOException io)
    {
	    logMsg("<fjmcphandler.processInput> Error reading " + 
	    	m_strPortName + io.getMessage(), 0);

		logMsg("<fjmcphandler.processInput> Error reading; rc = " + 
			rc + "; expected = " + inBuffer.length, 0);

		// A failed read returns without touching the receive state, so a partly assembled frame is
		// continued by the next read.
		return;
    }

    if (m_bDumpInput)
    {
	    for (int i=0; i < rc; i++)              
	    {
	        logMsg("inBuffer[" + i + "] = " + (byteToHex(inBuffer[i])), 
	           0);
		}
    }

    m_iMCPMsgLen = rc;
    m_iCurrentIndex = 0;
    
	// The post-decrement tests the old count, and resetMCPStateMachine sets the count to 0, so any
	// reset inside this loop also drops the rest of the current read.
	while ((m_iMCPMsgLen--) != 0)
	{
		newData =  inBuffer[m_iCurrentIndex++];

		switch (m_iRxByteCnt)
		{
			case 0:
				// Bytes before an ESC are skipped one at a time without a reset, so the parser
				// resynchronises on the next ESC.
				if(newData == 27)
				{
					m_iESCIndex = m_iCurrentIndex - 1;
					rxBuffer[m_iRxByteCnt++] = newData;
				}
				else
				{
					// the data was not an escape. Something is wrong. Ignore
					logMsg("<fjmcphandler.processInput> out of synch", 0);
				}
		
				break;

			case 1: // message type
				// Type 4 passes this check, but no later step completes it, so such frames end in
				// the reset of the default branch.
				if (newData >= 0 && newData <= 4)
				{
					rxBuffer[m_iRxByteCnt++] = newData;
				}
				else
				{
					// invalid type. Something is wrong. Reset state machine
					logMsg("<fjmcphandler.processInput> Invalid Response Byte", 0);
					resetMCPStateMachine();
					continue;	
				}

				break;

			case 2: //sub msg type
				rxBuffer[m_iRxByteCnt++] = newData;
			
				if (rxBuffer[1] == 2)
				{
					if (rxBuffer[2] != 1)
					{
						m_bRxFrameReady = true;    // CMOS Data only has three bytes
					}
				}

				break;

			case 3:
				rxBuffer[m_iRxByteCnt++] = newData;

				if (rxBuffer[1] == 0)
				{
					m_bRxFrameReady = true;
				}

				break;

			case 4:
				// A type 3 frame completes on its fifth byte without storing it, so only four
				// bytes are posted.
				if (rxBuffer[1] == 3)
				{
					m_bRxFrameReady = true;
				}
				else
					rxBuffer[m_iRxByteCnt++] = newData;

				break;

			case 5: // count lo byte
				rxBuffer[m_iRxByteCnt++] = newData;
			
				if (rxBuffer[1] == 1)
				{
					m_bRxFrameReady = true;
				}

				break;

			default: // section 6-n of packet
				// Only type 2 subtype 1 frames extend beyond six bytes; anything else reaching
				// this branch resets and discards the rest of the read.
				if (rxBuffer[1] == 2 &&
					rxBuffer[2] == 1 && m_iRxByteCnt < rxBuffer.length)
				{
					rxBuffer[m_iRxByteCnt++] = newData;

					// At seven bytes the little-endian length in bytes 5 and 6 is known; for 0x10
					// and 0x00 it is 16, so the frame completes at 19 stored bytes. A zero length
					// is replaced by 100, which ends the frame at 103 bytes.
					if (m_iRxByteCnt == 7)
					{
						m_iRxBlockSize = bytesToInt(rxBuffer, 5, 2);

						if (m_iRxBlockSize == 0)
						{
							logMsg("<fjmcphandler.processInput> read block length of 0; force to sysinfo block size", 
								0);

							m_iRxBlockSize = 100;
						}
					}
			
					if (m_iRxByteCnt == (m_iRxBlockSize + 3))
					{
						m_bRxFrameReady = true;
					}
				}
				else
				{
					// unknown type. Something is wrong. Reset state machine
					logMsg("<fjmcphandler.processInput> MCP Invalid Response", 0);
					resetMCPStateMachine();
				}
		}

		if (m_bRxFrameReady)
		{
			// In the configuration branch the byte count and the ready flag are left set, and the
			// check below clears them only when this byte was the last of the read.
			if (m_GetDeviceConfigStart)
			{
				processGetConfig(rxBuffer, m_iRxByteCnt);
			}
			else
			{
				postMCPInput (rxBuffer, m_iRxByteCnt);
			    m_bRxFrameReady = false;
			    m_iRxByteCnt = 0;
			}
			
			if (m_iMCPMsgLen == 0)
				resetMCPStateMachine();
		}
	} // while 
}

/**
 * Sends at most one queued item per call and holds semOutput for the whole write, so callers of
 * outputMCPDevice wait while it is written. Without fragmentation, a failed write is logged and
 * the item is dropped. With fragmentation, the item goes out in pieces of up to 64 bytes, so 150
 * bytes go as 64, 64 and 22.
 */
private void processOutput()
{
	boolean retry = false;
	
	synchronized (semOutput)
	{
		if (MCPOutputQueue.size() > 0)
		{
			Object obj = MCPOutputQueue.firstElement();
			fjmcpoutputitem objOutput = (fjmcpoutputitem)obj;
			
			MCPOutputQueue.removeElementAt(0);

			if (objOutput.iDeviceID == 1 && bCMOSTrace)
				logMsg("<fjmcphandler.processOutput> sending CMOS output", 
					0);
			else if (objOutput.iDeviceID == 5 && bCDTrace)
				logMsg("<fjmcphandler.processOutput> sending cashdrawer tone output", 
					0);
			else if (objOutput.iDeviceID == 2 && bPSUTrace)
				logMsg("<fjmcphandler.processOutput> sending PSU output", 
					0);


			if (! m_bBreakUpOutputPackets)
			{
				if (m_bDumpOutput)
				{
					logMsg("<fjmcphandler.processOutput>  sending output", 0);
					
					for (int i=0; i < objOutput.iLen; i++)              
					{
						logMsg("outBuffer[" + i + "] = " + 
							 (byteToHex(objOutput.outStream[i])), 0);
					}
				}

				try
				{
					nativeportService.wPortWrite(fd, objOutput.outStream, objOutput.iLen);                      
				} catch (IOException io)
				{
					logMsg("<fjmcphandler.processOutput> wPortWrite IOException= " + io.getMessage(), 0);
				}
			}
			else
			{
				int offset = 0;
				while (offset < objOutput.iLen)
				{
			    	retry = false;	// reset retry flag

		 			int write_size = 64; // break up output into pieces;

		 			if ((offset + write_size) > objOutput.iLen)
						write_size = (objOutput.iLen - offset);
			
					byte[] oStream = new byte[write_size];
		 			int j = offset;
		 			for (int i = 0; i < write_size; i++)
					{
						oStream[i] = objOutput.outStream[j++];
						if (m_bDumpOutput)
						{
							logMsg("oStream[" + i + "] = " + 
								(byteToHex(oStream[i])), 0);
						}
					}

					try
					{
						if (m_bDumpOutputTime)
							logMsg("fjmcphandler.processOutpout before wPortWrite: write_size = " 
								+ String.valueOf(write_size), 0);

						nativeportService.wPortWrite(fd, oStream, write_size);

						if (m_bDumpOutputTime)
							logMsg("fjmcphandler.processOutpout after wPortWrite" 
								+ String.valueOf(write_size), 0);
					} 
					catch (IOException io)
					{
						// if driver is busy, will try again, otherwise, move on

						if (io.getMessage().indexOf("unavailable") != -1)
						{
							if (m_bDumpRetries)
								logMsg("<fjmcphandler.processOutpout> detect driver busy; setting retry", 0);
							retry = true;
						}
					} 

					// A retry keeps the offset, so the same piece is sent again, with no limit on
					// attempts; any other IOException leaves retry false, and that piece is
					// skipped.
					if (retry == false)
						offset += write_size;	// move on to next fragment
								
					oStream = null;	// return object list to heap;
			
					if (retry)
					{
						if (m_bDumpOutputTime)
							logMsg("<fjmcphandler.processOutpout> retry write before sleep", 
								0);

						try
						{
							// short delay time to next write
							Thread.currentThread().sleep(m_iWriteDelay);
						} 
						catch (InterruptedException e) {}

						if (m_bDumpOutputTime)
							logMsg("<fjmcphandler.processOutpout> after sleep", 0);
					}
				} // while
			} // else
			
			objOutput = null;
			obj = null;
		}
	}
}

/**
 * Called before each firmware query, at thread start and on framing errors; it leaves
 * m_GetDeviceConfigStart and the version fields unchanged.
 */
private void resetMCPStateMachine()
{
	m_iMCPMsgLen = 0;
	m_iRxByteCnt = 0;
	m_iRxBlockSize = 0;
	m_bRxFrameReady = false;
}

/**
 * Each pass sends one output item, pauses m_iIODelay ms, then polls the readable count; read
 * errors and empty polls go straight to the next pass, which still handles output. bTerminate is
 * checked once per pass.
 */
public void run()
{
	int rc = 0;

	// Starts from a clean receive state, since the firmware-version exchange in setUpPort can
	// leave the frame count and ready flag set.
	resetMCPStateMachine();

	while (!bTerminate)
	{
		processOutput();
		
		try
		{
			Thread.currentThread().sleep(m_iIODelay);
		} 
		catch (InterruptedException e) {}

		try
		{
			rc = nativeportService.wPortGetReadCount(fd);
		}
		catch (IOException io)
		{
			continue;
		}

		if (rc == 0) 
			continue;	
						
		processInput(rc);
	}
}

/**
 * Writes directly on the caller's thread, bypassing MCPOutputQueue; its only callers run from
 * setUpPort. Returns 0 whatever wPortWrite reported, and JPOS_E_FAILURE only when an IOException
 * occurs.
 */
private synchronized int sendCommand(byte[] command, int length)
{
	int result = 0;
	
	try
	{
		if (m_bDumpOutput)
		{
			logMsg("<fjmcphandler.sendCommand> sending output", 
				0);
			
			for (int i=0; i < length; i++)              
			{
				logMsg("command[" + i + "] = " + (byteToHex(command[i])), 
					0);
			}
		}

		result = nativeportService.wPortWrite(fd, command, length);		
	} 
	catch (IOException io) 
	{
		logMsg("<fjmcphandler.sendCommand> IOException= " + io.getMessage(), 0);
		return JposConst.JPOS_E_FAILURE;
	}

	return 0;
}

/**
 * Sends ESC 8 followed by the mode byte; setUpMCP uses mode 1.
 */
private int setASBMode(byte param)
{
	int result = 0;
	byte[] command = new byte[3];

	command[0] = 27;
	command[1] = 8;
	command[2] = param;

	result = sendCommand (command, 3);
	
	return result;
}

/**
 * Rates below 19200 return 0 with no change. With SendCmd, it first sends ESC 5 and a rate code
 * (19200→2, 38400→3, 57600→4, 115200→5), waits 2 s, then sets the host port to match; rates of
 * 57600 and up also get hardware flow control, DTR and RTS, and a purge. Returns what the last
 * native call returned, or JPOS_E_FAILURE if the send fails or an IOException occurs.
 */
private int setBaud(int BaudRate, boolean SendCmd)
{
    int result = 0;
    byte[] command = new byte[3];

    if (BaudRate < 19200)
	    return result;  // only handle standard std baud rates
	    
    if (SendCmd)		// send the command only if requested
    {
		command[0] = 27;
		command[1] = 5;
		
		switch(BaudRate)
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

		logMsg("<fjmcphandler.setBaud> sending CMD to set baud to " + 
			String.valueOf(BaudRate), 0);
		
		result = sendCommand (command, 3);
  			
		// The command goes out at the old rate, so it must precede the host-side change below.
		try { Thread.currentThread().sleep(2000); } 
		catch (InterruptedException e) {}
    }

    if (result == 0)
    {			
        try
        {
        	logMsg("<fjmcphandler.setBaud> Setting port params", 0);
        	logMsg("<fjmcphandler.setBaud> BaudRate = " + String.valueOf(BaudRate), 0);
        	logMsg("<fjmcphandler.setBaud> DataBits = " + String.valueOf(m_iDataBits), 0);
        	logMsg("<fjmcphandler.setBaud> StopBit = " + String.valueOf(m_iStopBit), 0);
        	logMsg("<fjmcphandler.setBaud> Parity = " + String.valueOf(m_iParity), 0);

            result = nativeportService.wPortSetParams(fd, BaudRate, m_iDataBits,
                    m_iStopBit, m_iParity, 4);	// 4 = no flow control

            logMsg("<fjmcphandler.setBaud> set PortParam result = " + String.valueOf(result), 0);

            if (BaudRate >= 57600)
            {
                result = nativeportService.wPortSetHWFlowControl(fd, true);
            	logMsg("<fjmcphandler.setBaud> set HWFlowCtl result = " + String.valueOf(result), 0);
                
                result = nativeportService.wPortSetDTR(fd, true);
            	logMsg("<fjmcphandler.setBaud> set DTR result = " + String.valueOf(result), 0);

                result = nativeportService.wPortSetRTS(fd, true);
            	logMsg("<fjmcphandler.setBaud> set RTS result = " + String.valueOf(result), 0);
                
                result = nativeportService.wPortPurge(fd, true, true);
            	logMsg("<fjmcphandler.setBaud> PortPurge result = " + String.valueOf(result), 0);
            }

        } 
        catch (IOException io)
        {
        	logMsg("<fjmcphandler.setBaud> IOException= " + io.getMessage(), 0);
	        return JposConst.JPOS_E_FAILURE;
        }
    }
	
    return result;
}

/**
 * A VID/PID name that resolves through mapPortName replaces the configured text; otherwise the
 * configured name is used as given.
 */
protected void setPortName (String cfgPortName)
{
    String tmpPortName = mapPortName(cfgPortName);

    if (tmpPortName != null)
    {
    	m_strPortName = tmpPortName;
    	logMsg("<fjmcphandler.setPortName> override portname with mapPortName = "
    		+ (String) m_strPortName, 0);
    }
    else
    {
    	m_strPortName = cfgPortName;
    	logMsg("<fjmcphandler.setPortName> override portname with cfgPortName = "
    		+ (String) m_strPortName, 0);
    }
}

/**
 * Returns 0 regardless of what setASBMode returned.
 */
private int setUpMCP()
{
	setASBMode ((byte) 1);
	return 0; 
}

/**
 * Opens the port and tries 19200, 38400, 57600 and 115200 in turn, setting the host side and
 * asking for the firmware version at each rate; the first rate that answers ends the loop with i
 * at its index. A JPOS_E_FAILURE timeout waits 3 s before the next rate, while an IOException
 * stops detection. If no rate answers, the versions stay -1 and the check below throws, so
 * baud_table[i] is read only with a valid index.
 */
private void setUpPort() throws IOException
{
	int i = 0;

	int[] baud_table = {19200, 38400, 57600, 115200};
	int[] data_table = {8, 8, 8, 8};
	int[] stop_table = {1, 1, 1, 2};	// special case for 115200
	int[] par_table = {0, 0, 0, 0};
	
	int rc;
	
	try
	{
	    fd = nativeportService.wPortOpen(m_strPortName);
	} 
	catch (IOException  io)
	{
	    logMsg("<fjmcphandler.setUpPort> nativeport wPortOpen exception = " 
	    	+ io.getMessage(), 0);
	    
	    throw io;
	}
		
	// set baud to min 19200 to read firmware version
	
	for (i = 0; i < baud_table.length; i++)
	{
	    logMsg("<fjmcphandler.setUpPort> autodetect baud rate"
	    	+ "; trying " + baud_table[i] + ":" 
	    	+ data_table[i] + ":" 
	    	+ stop_table[i] + ":" 
	    	+ par_table[i], 0);
	    
	    rc = nativeportService.wPortSetParams(
	    	fd, baud_table[i], data_table[i], stop_table[i], 
	    	par_table[i], 4);		// 4 = no flow control
	    
        if (baud_table[i] >= 57600)
        {
            rc = nativeportService.wPortSetHWFlowControl(fd, true);
        }
        
        rc = nativeportService.wPortSetDTR(fd, true);
        
        rc = nativeportService.wPortPurge(fd, true, true);
    	
	try
	{
	    getFirmwareVersion();
	}
	catch (JposException je)
	{
		if (je.getErrorCode() == JposConst.JPOS_E_FAILURE)
		{
			logMsg ("<fjmcphandler.setUpPort> getFirmwareVersion failure; retry", 0);
	
			// delay before trying the next baud rate
			try {Thread.sleep(3000);} catch (Exception e) {}
		}
	    continue;
	}
	catch (IOException e)
	{
	    logMsg("<fjmcphandler.setUpPort> getFirmwareVersion failure = " +
	    	e.getMessage(), 0);

	    throw e;
	}
	  
        break;  // we got it
	} // for i

    if (m_FirmwareMajorVersion == -1 || m_FirmwareMinorVersion == -1)
        throw new IOException("<fjmcphandler.setUpPort> failed to getFirmwareVersion");

   	boolean changeBaud = false;

   	// For bytes 0x81 and 0x25 the parsed values are 129 and 37, which select this branch; here the
   	// rate changes only if the configured rate differs from the detected one and is at most 38400.
   	if (m_FirmwareMinorVersion >= 37 && m_FirmwareMajorVersion >= 0x81)
   	{
        logMsg("<fjmcphandler.setUpPort> " +
        	"new TeamCombo firmware detected", 0);

        if (baud_table[i] != m_iBaudRate && m_iBaudRate <= 38400)
        	changeBaud = true;
   	}
   	else if (m_FirmwareMinorVersion >= 36 && m_FirmwareMajorVersion >= 0x80)
    {
        logMsg("<fjmcphandler.setUpPort> " +
        	"TeamUSB firmware detected", 0);

        if (baud_table[i] != m_iBaudRate)
        	changeBaud = true;
    }
   	else	// simple translation combo unit; max baud is 19200
    {
        logMsg("<fjmcphandler.setUpPort> " +
        	"old TeamCombo firmware detected", 0);

        // Only configured rates up to 19200 qualify here, and setBaud ignores rates below 19200,
        // so the only change this branch can make is to 19200.
        if (baud_table[i] != m_iBaudRate && m_iBaudRate <= 19200)
        	changeBaud = true;
    }
   		        
    if (changeBaud)
   	{
		logMsg("<fjmcphandler.setUpPort>  changing to " + 
			m_iBaudRate + " baud", 0);

   		// setBaud also applies m_iDataBits, m_iStopBit and m_iParity from the configuration in
   		// place of the values used during detection.
   		int result = setBaud (m_iBaudRate, true);

   		if (result != 0)
   			throw new IOException("<fjmcphandler.setUpPort> failed to changeBaud");
    }

    if (setUpMCP() != 0)
        throw new IOException("<fjmcphandler.setUpPort> failed to setUpMCP");
}

/**
 * Synchronized on the single instance, so concurrent subscribers cannot both open the port. The
 * first caller, seen by fd still being 0, configures and opens the port, and addSubscriber starts
 * the I/O thread only after setUpPort succeeds, so firmware detection has the port to itself. A
 * setup failure closes an opened port, rethrows, and registers nothing.
 */
public synchronized int subscribeMCP(int iDevType, fjmcpevents objCallback, JposEntry je)
	throws IOException
{
	if (! m_bEnableTrace)	// don't let the device override tracing
		super.getConfig(je);

	if (fd == 0)	// not open yet
	{
		getConfig(je);	
	    
	    try
	    {
	    	setUpPort();
	    }
	    catch (IOException io)
	    {
	    	logMsg ("<fjmcphandler.subscribeMCP> setUpPort error = " + io.getMessage(),
	    		0);

	    	if (fd != 0)
	    		closeMCPService();
	    	
	    	throw io;
	    }
	    
	    logMsg("<fjmcphandler.subscribeMCP> wPortOpen successful; fd = " + fd +
	    	", starting I/O thread", 0);
	}
    
	addSubscriber(iDevType, objCallback, je);

	return 0;
}

/**
 * Removes the first entry of the given type whose logicalName matches, breaking right after the
 * removal so the iterator never advances over the changed collection. The subscriber count drops
 * on every call, whether or not an entry matched or the type was valid.
 */
public synchronized void unSubscribe(int iDevType, JposEntry je) throws IOException
{
	String strName = "";
	CallBackListEntry tmp = null;
	Collection cbList = null;
	
	if (je.hasPropertyWithName("logicalName"))
		strName = (String) je.getPropertyValue("logicalName");	

	switch (iDevType)
	{
	case 1:
		cbList = CMOSCallBackList;
		break;
		
	case 2:
		cbList = PSUCallBackList;
		break;

	case 5:
		cbList = CDCallBackList;
		break;
	}

	if (cbList != null)
	synchronized (cbList)
	{
		Iterator lit = cbList.iterator();

		while (lit.hasNext())
		{
			tmp = (CallBackListEntry) lit.next();

			if (tmp.strName.equals(strName))
			{
				cbList.remove(tmp);
				
				logMsg ("<fjmcphandler.unSubscribe> " + strName + 
					" unsubscribed", 0);
					
				break;		
			}
		}
	}
		
	iNumSubscribers--;

	if (iNumSubscribers <= 0)
	{
		logMsg("<fjmcphandler.unSubscribe> no subscriber, " + 
			"terminating I/O thread", 0);
		
	    // The 500 ms pause lets the I/O thread send what is still queued (fjpsu.release queues a
	    // power off just before this); closeMCPService then gives it 2 s to notice bTerminate
	    // before the port is closed under it.
		try
		{
			Thread.sleep(500);
		} 
		catch (InterruptedException e) {}
		
	    bTerminate = true;

	    // Clearing readThread lets the next addSubscriber start a new thread; the old one ends
	    // when it next checks bTerminate.
	    readThread = null;
	    
	    // clean up settings
		m_strTraceFile = "";
		m_bEnableTrace = false;

		// close opened service port
	    closeMCPService();
	}
}

}
