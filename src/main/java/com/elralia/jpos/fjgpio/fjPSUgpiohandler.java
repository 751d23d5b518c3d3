/*
 * Shares one serial link to an I/O board among device services that subscribe by device type 1, 2
 * or 5, and relays frames both ways. subscribeGPIO opens and configures the port on the first
 * subscription, and addSubscriber starts a single background thread that runs run(). Callers of
 * outputGPIODevice only queue bytes; the thread writes them in processOutput, polls the port, and
 * has processInput assemble ESC...CR frames that go to the subscribers' callbacks. The port
 * handle, thread, terminate flag, subscriber count, callback lists and output queue are static, so
 * every instance shares them. When unSubscribe drops the count to zero or below, it stops the
 * thread and closes the port.
 */
package com.elralia.jpos.fjgpio;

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

public class fjPSUgpiohandler extends DeviceService implements Runnable,  fjPSUgpioconst
{
	/**
	 * One subscriber: its callback, its logical name (null when the entry has no logicalName
	 * property), its device type and a per-subscriber trace flag that BroadcastError and post
	 * check before logging.
	 */
	private class CallBackListEntry {
		private fjPSUgpioevents cbCallBack;
		private String strName;
		private int iDevType;
		private boolean bTrace;
	}

/**
 * The single I/O thread; null means none is running, and addSubscriber starts one only in that
 * case.
 */
protected  static  Thread readThread;
/**
 * Native port handle; 0 means no port is open, which is what makes subscribeGPIO open and
 * configure the port.
 */
protected  static int fd;

protected static int iNumSubscribers;
/**
 * Polled by run() on each loop pass; unSubscribe sets it to end the I/O thread.
 */
protected  static boolean bTerminate;
protected static int iOwnerID = 0;

protected static boolean bCDTrace = false;
/**
 * Lock object that guards every access to GPIOOutputQueue, taken by both the queueing caller and
 * the I/O thread.
 */
protected static Object semOutput = new String("Output Access");
protected static boolean bCMOSTrace = false;
protected static boolean bPSUTrace  = false;
/**
 * These field initializers are overwritten by getConfig before the port is opened, where the
 * defaults become 115200 baud and 2 stop bits.
 */
protected int m_iBaudRate = 19200;
protected int m_iDataBits = 8;
protected int m_iParity = 0;
protected int m_iStopBit = 1;
protected String m_strPortName = "/dev/ttyS11";

protected static Vector GPIOOutputQueue;
private static fjnativeiors232 nativeportService;

protected static fjPSUgpiohandler objfjPSUgpioWrapper = null;
// Beginning of Private Section
private byte[] inBuffer = new byte[6];
/**
 * Set when the CR that ends a frame arrives; cleared by resetGPIOStateMachine or after a frame is
 * posted.
 */
private boolean m_bRxFrameReady;
protected int  m_iBlockSize = 256;
/**
 * Read position in inBuffer during one processInput call; m_iGPIOMsgLen counts the bytes still
 * left in that read.
 */
private int m_iCurrentIndex = 0;
private int m_iGPIOMsgLen;
/**
 * Number of bytes of the current frame stored in rxBuffer; it survives between reads, so a frame
 * split across two reads is completed by the next call.
 */
private int m_iRxByteCnt;

private int m_iRxBlockSize = 0; 
private int m_iESCIndex = 0;

/**
 * While Start is true, a complete frame is treated as the firmware version reply rather than as
 * device input; Done ends the polling loop in getFirmwareVersion.
 */
private boolean m_GetDeviceConfigStart = false;
private boolean m_GetDeviceConfigDone = true;
private int m_iGetVersionRetries = 20;

String strVersion1 = null;
String strVersion2 = null;

private int m_FirmwareMajorVersion = 0;
private int m_FirmwareMinorVersion = 0;


private boolean m_bBreakUpOutputPackets = false;
private int m_iWriteDelay = 100;
private int m_iIODelay = 5;

private boolean m_bDumpInput = false;
private boolean m_bDumpOutput = false;
private boolean m_bDumpOutputTime = false;
private boolean m_bDumpRetries = false;

//add storages to hold data when message is incomplete
private byte[] rxBuffer = new byte [1200];

/**
 * Static per-type subscriber lists, created lazily by addSubscriber and set back to null by
 * getfjPSUgpioWrapper when it creates an instance.
 */
private static Collection	CDCallBackList = null;
private static Collection  	CMOSCallBackList = null;
private static Collection	PSUCallBackList = null;

// Beginning of Protected Section

protected fjPSUgpiohandler()
{
}



/**
 * Files the callback under its type's list (1, 2 or 5) and counts it; any other type is logged and
 * the call returns without counting or starting the thread. The first successful subscription also
 * starts the I/O thread, so the thread exists only once a subscriber can receive its input.
 */
public void addSubscriber(int iDevType, fjPSUgpioevents objCallback,
JposEntry je)
{
	CallBackListEntry tmp  = new CallBackListEntry();
	Collection cbCallBackList = null;

	tmp.cbCallBack = objCallback;
	tmp.iDevType = iDevType;
	tmp.bTrace = false;
	if (je.hasPropertyWithName("logicalName"))
		tmp.strName = (String) je.getPropertyValue("logicalName");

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
			logMsg("<fjPSUgpiohandler.addSubscriber> error - invalid device type", 0);
	return;
	}

	// The count is raised only after a valid type was matched, since the default case returns
	// before this line.
	iNumSubscribers++;
	cbCallBackList.add(tmp);

	// bTerminate is cleared before start so that a thread started after an earlier shutdown does
	// not stop on its first loop pass.
	if (readThread == null)
	{
		bTerminate = false;
		readThread = new Thread(this);
		readThread.start();
	}
}


/**
 * iDest 0 addresses all three lists, while 1, 2 or 5 addresses just that type's list. The chosen
 * lists are merged into a fresh collection first, so each subscriber gets receivePSUGPIOError with
 * the same code.
 */
protected  void BroadcastError(int iDest, int iErrorCode)
{
	Collection cbList = new ArrayList();
	CallBackListEntry tmp = null;

	if ((iDest == 0 || iDest == 1) && CMOSCallBackList != null)
		cbList.addAll(CMOSCallBackList);

	if ((iDest == 0 || iDest == 2) && PSUCallBackList != null)
		cbList.addAll(PSUCallBackList);

	if ((iDest == 0 || iDest == 5) && CDCallBackList != null)
		cbList.addAll(CDCallBackList);

	Iterator lit = cbList.iterator();
	while (lit.hasNext())
	{
		tmp = (CallBackListEntry) lit.next();
		if (tmp.bTrace)
			logMsg("<fjPSUgpiohandler.BroadcastError> to "+tmp.strName+" GPIO subscriber",0);
		
		tmp.cbCallBack.receivePSUGPIOError(iErrorCode);
	}
}

/**
 * Reads iLen bytes starting at iOffset as an unsigned little-endian number: bytes 0x34, 0x12 with
 * iLen 2 give 0x34 + (0x12 << 8) = 0x1234. Four bytes fill the whole int, so a top byte of 0x80 or
 * higher gives a negative result.
 */
protected int  bytesToInt(byte[] byteArray, int iOffset, int iLen)
{
	int  iResult = 0;
	int  j;
	for (j=0; j < iLen; ++j)
	{
		iResult += (byteArray[j+iOffset] & 0xFF) << 8*j ;
	}

	return iResult;
}

/**
 * Returns two lowercase hex digits for a byte. For b = -1: b*-1 = 1, ~1 + 1 = -1, & 0xff = 255,
 * giving "ff". For b = 10, toHexString gives "a" and the padding makes it "0a".
 */
public static String byteToHex (byte b)
{
	int     j;
	String  hexStr;

	if (b < 0)
		j = ~(b*-1) + 1 & 0xff;
	else
		j = b;

	hexStr = Integer.toHexString (j);
	if (j < 16) hexStr = "0" + hexStr;
	return hexStr;
}


/**
 * Scans the kernel's usb-serial listing for a line that contains both the VID and PID strings,
 * case-insensitively because each line is upper-cased. The text before the line's first colon
 * becomes the device number. A line "3: ... VENDOR:1234 PRODUCT:5678" gives "/dev/ttyUSB3".
 * Returns null when nothing matches or the file can't be read.
 */
protected  String chkttyUSB(String VID, String PID)
{
	String      strPortName = null;
	try 
	{
		BufferedReader  in  = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));
		String  s = new String();
		
		while ((s = in.readLine()) != null)
		{
			s = s.toUpperCase();
			if (s.indexOf(VID) != -1)
			{
				if (s.indexOf(PID) != -1)
				{
					int idx = s.indexOf(":");
					if (idx != -1)
					{
						strPortName = new String("/dev/ttyUSB");
						strPortName += s.substring(0,idx);
						logMsg("<fjPSUgpiohandler.chkttyUSB> strPortName = "+strPortName,0);
						break;
					}
				}
			}
		}
		
        in.close();
		
	}
	catch (FileNotFoundException e)
	{
		logMsg("<fjPSUgpiohandler.chkttyUSB>  ERR: file not found", 0);
	}
	catch (EOFException e)
	{
	}
	catch (IOException e)
	{
       	logMsg("<fjPSUgpiohandler.chkttyUSB> ERR: IO exception = "+
				e.getMessage(),0);
       	
	}


	return strPortName;
}

/**
 * The 2 second pause comes before the close, so a pending write gets time to finish. fd is set to
 * 0 even though wPortClose returned a value, so the next subscribeGPIO opens the port again.
 */
protected void closeGPIOService()
{
	try {
		Thread.sleep(2000);             // wait 2 seconds before closing the port
	}
	catch (InterruptedException e)
	{}


	try
	{
		logMsg("<fjPSUgpiohandler.closeGPIOService> close port",0);
		fd = nativeportService.wPortClose(fd);
		fd = 0;
	}
	catch (IOException io)
	{
	 logMsg("<fjPSUgpiohandler.closeGPIOService> wPortClose IOException = "+
		io.getMessage(),0);
	}
}

/**
 * Finds the first subscriber of the given type whose logical name equals the entry's logicalName
 * ("" when the property is absent), sets its trace flag and stops. When nothing matches, nothing
 * happens.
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
			logMsg("<fjPSUgpiohandler.enableTrace> invalid device type: "+iDeviceType,0);
			return;
	}

	if (cbList != null)
	{
		Iterator lit = cbList.iterator();
	
		while (lit.hasNext())
		{
			tmp = (CallBackListEntry) lit.next();
			if (tmp.strName.equals(strName))
			{
				tmp.bTrace = bEnable;
				logMsg("<fjPSUgpiohandler.enableTrace> "+tmp.strName+" trace: "+bEnable,0);
				return;
			}
		} // while

    }


}

/**
 * Resets every communication and debug setting to its default, then overrides each one the
 * JposEntry supplies. Numeric properties are parsed from strings with new Integer, so a
 * non-numeric value throws NumberFormatException. Boolean properties are true only for the text
 * "true", ignoring case.
 */
protected void getConfig(JposEntry je)
{
	// initialize communication parameters to defaults
	m_strPortName = "/dev/ttyS11";
	m_iParity = 0;
	m_iBaudRate = 115200;
	m_iStopBit = 2;
	m_iDataBits = 8;
	m_bBreakUpOutputPackets = false;
	m_iWriteDelay = 10;
	m_iIODelay = 5;
	m_bDumpInput = false;
	m_bDumpOutput = false;
	m_bDumpOutputTime = false;
	m_bDumpRetries = false;
	m_iGetVersionRetries = 20;



	if (je != null)
	{

		if (je.hasPropertyWithName("PortName"))
		{
			// setPortName may replace the configured name with a /dev/ttyUSB path, so the ttyUSB
			// check below sees the mapped name.
			setPortName((String) je.getPropertyValue("PortName"));

			// ttyUSB ports get their outbound data broken up into packets
			if (m_strPortName.indexOf("ttyUSB") != -1)
			{
				logMsg("<fjPSUgpiohandler.getConfig> Linux TeamUSB configuration; break up outbound data ",0);
				m_bBreakUpOutputPackets = true;
			}

		}

		if (je.hasPropertyWithName("BaudRate"))
			m_iBaudRate = (new Integer((String) je.getPropertyValue("BaudRate"))).intValue();

		if (je.hasPropertyWithName("DataBits"))
			m_iDataBits = (new Integer((String) je.getPropertyValue("DataBits"))).intValue();

		if (je.hasPropertyWithName("StopBit"))
			m_iStopBit = (new Integer((String) je.getPropertyValue("StopBit"))).intValue();

		if (je.hasPropertyWithName("Parity"))
			m_iParity = (new Integer((String) je.getPropertyValue("Parity"))).intValue();

		if (je.hasPropertyWithName("GetVersionRetries"))
		{
			m_iGetVersionRetries = (new Integer((String) je.getPropertyValue("GetVersionRetries"))).intValue();
			logMsg("<fjPSUgpiohandler.getConfig> GetVersionRetries =  "+m_iGetVersionRetries, 0);
		}

		if (je.hasPropertyWithName("WriteDelay"))
		{
			m_iWriteDelay = (new Integer((String) je.getPropertyValue("WriteDelay"))).intValue();
			logMsg("<fjPSUgpiohandler.getConfig> WriteDelay =  "+m_iWriteDelay, 0);
		}

		if (je.hasPropertyWithName("IODelay"))
		{
			m_iIODelay = (new Integer((String) je.getPropertyValue("IODelay"))).intValue();
			logMsg("<fjPSUgpiohandler.getConfig> IODelay =  "+m_iIODelay, 0);
		}

		if (je.hasPropertyWithName("DumpInput"))
		{
			m_bDumpInput = (new Boolean((String) je.getPropertyValue("DumpInput"))).booleanValue();
			logMsg("<fjPSUgpiohandler.getConfig> DumpInput =  "+m_bDumpInput, 0);
		}

		if (je.hasPropertyWithName("DumpOutput"))
		{
			m_bDumpOutput = (new Boolean((String) je.getPropertyValue("DumpOutput"))).booleanValue();
			logMsg("<fjPSUgpiohandler.getConfig> DumpOutput =  "+m_bDumpOutput, 0);
		}

		if (je.hasPropertyWithName("DumpOutputTime"))
		{
			m_bDumpOutputTime = (new Boolean((String) je.getPropertyValue("DumpOutputTime"))).booleanValue();
			logMsg("<fjPSUgpiohandler.getConfig> DumpOutputTime =  "+m_bDumpOutputTime, 0);
		}

		if (je.hasPropertyWithName("DumpRetries"))
		{
			m_bDumpRetries = (new Boolean((String) je.getPropertyValue("DumpRetries"))).booleanValue();
			logMsg("<fjPSUgpiohandler.getConfig> DumpRetries =  "+m_bDumpRetries, 0);
		}

	}

	logMsg("<fjPSUgpiohandler.getConfig> open port; portname = "+m_strPortName, 0);
	logMsg("<fjPSUgpiohandler.getConfig> baud rate =  "+m_iBaudRate, 0);
	logMsg("<fjPSUgpiohandler.getConfig> data bits =  "+m_iDataBits, 0);
	logMsg("<fjPSUgpiohandler.getConfigP> stop bits =  "+m_iStopBit, 0);
	logMsg("<fjPSUgpiohandler.getConfig> parity =  "+m_iParity, 0);
}


/**
 * Sends ESC 10 1 and then polls the port every 200 ms, calling processInput itself until
 * processGetConfig sets m_GetDeviceConfigDone. Only empty polls count as retries, so with 20
 * retries it gives up after about 4 s without data. On success the hex strings are parsed back to
 * numbers, for example "0a" becomes 10.
 */
private  void getFirmwareVersion() throws IOException,JposException
{
	// initialize
	byte[] getVersionCmd = new byte[3];
	boolean bFound = false;
	int  i;
	getVersionCmd [0] = 27;
	getVersionCmd [1] = 10;
	getVersionCmd [2] = 1;


	int  rc = 0;
	int  retries = 0;
	m_FirmwareMajorVersion = -1;
	m_FirmwareMinorVersion = -1;

	// reset rx state machine
	resetGPIOStateMachine();

	m_GetDeviceConfigStart = true;
	m_GetDeviceConfigDone = false;
	try {

		//  debugging
		if (m_bDumpOutput)
		{
			for (i=0; i < getVersionCmd.length; ++i)
				logMsg("getVersionCmd["+i+"] = "+byteToHex(getVersionCmd[i]),0);
		}

		nativeportService.wPortWrite(fd, getVersionCmd, getVersionCmd.length);
	}
	catch (IOException wio)
	{
		logMsg("<fjPSUgpiohandler.getFirmwareVersion> wPortWrite error ="+ wio.getMessage(),0);
		throw wio;
	}

	while (!m_GetDeviceConfigDone && retries < m_iGetVersionRetries)
	{


		try {
				Thread.sleep(200);             // sleep few hundred msecs and retry read
			}
			catch (InterruptedException e)
			{}

		try
		{
			rc = nativeportService.wPortGetReadCount (fd);
		}
		catch (IOException io)
		{
			logMsg("<fjPSUgpiohandler.getFirmwareVersion> wPortGetReadCount error ="+
				io.getMessage(),0);
			throw io;
		}

		if ( rc != 0)
		{
			processInput(rc);
		}
		else
		{
			++retries;
		}
	}
	
	// check the outcome
	if (retries == m_iGetVersionRetries)
	{
		logMsg("<fjPSUgpiohandler.getFirmwareVersion> timeout error",0);
		logMsg("<fjPSUgpiohandler.getFirmwareVersion> strversion1 = "+strVersion1+"; strVersion2 = "+strVersion2,
				0);
		throw new JposException(JposConst.JPOS_E_FAILURE,"<fjPSUgpiohandler.getFirmwareVersion> firmware version timeout");
	}
	else
	{
		m_FirmwareMajorVersion = Integer.parseInt(strVersion1,16);
		m_FirmwareMinorVersion = Integer.parseInt(strVersion2,16);
		logMsg("<fjPSUgpiohandler.getFirmwareVersion> FirmwareMajorVersion  = "+Integer.toHexString(m_FirmwareMajorVersion),0);
		logMsg("<fjPSUgpiohandler.getFirmwareVersion> FirmwareMinorVersion  = "+Integer.toHexString(m_FirmwareMinorVersion),0);

	}


}


/**
 * Returns the shared instance, creating it on the first call or on every call with multi true.
 * Each creation loads the native library, makes a new native port object, and resets all static
 * state: callback lists, fd, subscriber count, terminate flag and output queue.
 */
public static synchronized fjPSUgpiohandler getfjPSUgpioWrapper(boolean multi)
{
	if (objfjPSUgpioWrapper == null || multi)
	{
		objfjPSUgpioWrapper = new fjPSUgpiohandler();

		try
		{
			System.loadLibrary("nativeportio");
		}
		catch (Exception e)
		{}

		nativeportService = new fjnativeiors232();

		CMOSCallBackList = null;
		PSUCallBackList = null;
		CDCallBackList = null;
		bTerminate = false;
		fd = 0;
		iNumSubscribers = 0;
		GPIOOutputQueue = new Vector();
	}
	return objfjPSUgpioWrapper;
}

protected  void logMsg(String msg,int iLevel)
{
	super.logMsg(msg,iLevel);
}

/**
 * Turns a name like "usb/0x1234/0x5678" into a /dev/ttyUSB path. It upper-cases the name and
 * splits it on '/', and only with exactly three tokens does it build "VENDOR:1234" and
 * "PRODUCT:5678" for chkttyUSB. Any other form returns null, so setPortName keeps the configured
 * name.
 */
protected String mapPortName(String portname)
{
	String ttyUSBName = null;
	String tmp = portname.toUpperCase();

	if (tmp.indexOf("USB") != -1)
	{
		String      strVID = null, strPID = null;
		StringTokenizer st = new StringTokenizer(tmp,"/");

		if (st.countTokens() == 3)	// USB/0xXXX/0xYYY format
		{
			String token = st.nextToken();
			token = st.nextToken();
			if (token.startsWith("0X"))
			{
				// VENDOR:086A
				strVID = "VENDOR:"+token.substring(2,token.length());
				logMsg("<fjPSUgpiohandler.mapPortName>  strVID found = "+strVID,0);
			}

			token = st.nextToken();
			if (token.startsWith("0X"))
			{
				strPID = "PRODUCT:"+token.substring(2,token.length());
				logMsg("<fjPSUgpiohandler.mapPortName>  strPID found = "+strPID,0);
				
				ttyUSBName = chkttyUSB(strVID,strPID);
			}
		}
	}

	return ttyUSBName;
}

/**
 * Only queues the bytes as an output item under semOutput and reports iLen as written. The real
 * write happens later on the I/O thread in processOutput, so write errors never reach this caller.
 */
public  synchronized  int outputGPIODevice(int iOrig, byte[] outStream,int iLen) throws IOException
{
    int         iOutLen = 0;

	fjPSUgpiooutputitem objOutputItem = new fjPSUgpiooutputitem(iOrig,outStream,iLen);
	
	
	synchronized(semOutput)
	{
		GPIOOutputQueue.addElement(objOutputItem);
	}

	return iLen;
}

/**
 * Delivers the frame to each subscriber in cbList when its type byte is 1, 2 or 5, and logs any
 * other type byte per subscriber.
 */
private void post(byte[] Input, Collection cbList)
{
	CallBackListEntry tmp = null;

	if (cbList != null)
	{
		Iterator lit;
		// subscribe and unSubscribe change the list while holding this handler's lock
		synchronized (this)
		{
			lit = new ArrayList(cbList).iterator();
		}

		while (lit.hasNext())
		{
			tmp = (CallBackListEntry) lit.next();
			if (tmp.bTrace)
				logMsg("<fjPSUgpiohandler.post> Passing data to subscriber "+tmp.strName,0);

			if (Input[1] == 1)
				tmp.cbCallBack.receivePSUGPIOStatus(Input);
			else if (Input[1] == 2)
				tmp.cbCallBack.receivePSUGPIOStatus(Input);
			else if (Input[1] == 5)
				tmp.cbCallBack.receivePSUGPIOStatus(Input);
			else
			logMsg("<fjPSUgpiohandler.post> invalid GPIO status: 0x"+byteToHex(Input[1]),0);
	
		} // while
	}
	else
		logMsg("<fjPSUgpiohandler.post> No GPIO subscriber for input",0);
}

/**
 * Copies the frame out of rxBuffer before posting, because rxBuffer is reused for the next frame
 * while subscribers may keep the array. The type byte at index 1 chooses which subscriber list
 * receives it.
 */
private void postGPIOInput(byte[] Buffer,int  BufSize)
{
	byte[] InputBuffer = new byte[BufSize];

	System.arraycopy(Buffer,0,InputBuffer,0,BufSize);

	switch (InputBuffer[1])
	{
		case 1:
			post(InputBuffer,CDCallBackList);
			break;

		case 2:
			post(InputBuffer,CDCallBackList);
			break;

		case 5:
			post(InputBuffer,PSUCallBackList);
			break;

		default:
			logMsg("<fjPSUgpiohandler.processGPIOInput> invalid GPIO device type: "+InputBuffer[1],0);
			break;
    }

}
/**
 * A version reply frame holds ESC, the type byte and then the major and minor version bytes at
 * indexes 2 and 3. These are stored as two-digit hex strings, and the flags are flipped so that
 * getFirmwareVersion stops polling.
 */
private  void processGetConfig( byte[] InputBuffer, int BufSize)
{
	int  iDataCount = 0;
	int  iCode = 0;
	byte byVersion1,byVersion2;
	byte[] Buffer = new byte[BufSize];

	System.arraycopy(InputBuffer,0,Buffer,0,BufSize);
	
	// get config
	byVersion1 = Buffer[2];
	byVersion2 = Buffer[3];

	strVersion1 = byteToHex(byVersion1);
	strVersion2 = byteToHex(byVersion2);

	logMsg("<fjPSUgpiohandler.processGetConfig> strVersion1 = "+strVersion1,0);
	logMsg("<fjPSUgpiohandler.processGetConfig> strVersion2 = "+strVersion2,0);

	m_GetDeviceConfigStart = false;
	m_GetDeviceConfigDone = true;
}

/**
 * Reads rc bytes and feeds them one at a time into a state machine keyed on m_iRxByteCnt: 0 waits
 * for ESC, 1 checks the type byte, and later bytes are payload until CR. For 1B 05 12 34 0D, ESC
 * and 05 are stored, then 12 and 34 (count 4), and 0D marks the frame ready. That frame is posted
 * with length 4; the CR itself is not stored.
 */
private  void processInput(int rc)
{
	int          i;

	byte        newData = 0;

	if (m_bDumpInput)
	{
		logMsg("<fjPSUgpiohandler.processInput> read count  = "+rc,0);
	}

	// A fresh buffer sized to the reported read count, so bytes are never dropped for lack of
	// room.
	inBuffer = new byte[rc];

	try {
			rc = nativeportService.wPortRead(fd, inBuffer, rc);
		} catch (IOException io) 
	   	{
			logMsg("<fjPSUgpiohandler.processInput> Error reading "+ m_strPortName+io.getMessage(),0);
			logMsg("<fjPSUgpiohandler.processInput> Error reading; rc = "+rc+"; expected = "+inBuffer.length,0);
			return;
		}

	if (m_bDumpInput)
	{
		for (i = 0; i < rc; i++)
		{
			logMsg("inBuffer["+i+"] = "+byteToHex(inBuffer[i]),0);
		}
	}


	m_iGPIOMsgLen = rc;
	m_iCurrentIndex = 0;

	// The post-decrement makes m_iGPIOMsgLen the number of bytes left after the current one, so
	// the check for 0 further down means this byte was the last of the read.
	while (m_iGPIOMsgLen-- != 0)
	{
		newData = inBuffer[m_iCurrentIndex++];

		logMsg("newData = "+byteToHex(newData),0);
		logMsg("m_iRxByteCnt = "+m_iRxByteCnt,0);

		switch (m_iRxByteCnt)
		{
			case 0:
				// frame starts with ESC
				if (newData != 27)
				{
					// Bytes before an ESC are skipped one at a time until a frame start appears.
					logMsg("<fjPSUgpiohandler.processInput> out of synch",0);

				}
				else
				{
					m_iESCIndex = m_iCurrentIndex - 1;
					rxBuffer[m_iRxByteCnt++] = newData;
				}
				break;


			case 1:
				if (newData != 1 && newData != 2 && newData != 5 && newData != 6 && newData != 7)
				{
					logMsg("<fjPSUgpiohandler.processInput> Invalid Response Byte",0);
					// The reset also zeroes m_iGPIOMsgLen, so the loop ends and the rest of this
					// read is discarded; continue skips the frame-ready check.
					resetGPIOStateMachine();
					continue;

				}
				else
				{
					rxBuffer[m_iRxByteCnt++] = newData;

				}
				break;

			default:
				// frame ends with CR
				if (newData == 13)
				{
					m_bRxFrameReady = true;
				}
				else if (m_iRxByteCnt < rxBuffer.length)
				{
					rxBuffer[m_iRxByteCnt++] = newData;
				}
				else
				{
					// a frame longer than the buffer is dropped and the frame search starts again
					m_iRxByteCnt = 0;
				}
				break;

		}

		if (m_bRxFrameReady)
		{
			if (m_GetDeviceConfigStart)
				processGetConfig(rxBuffer, m_iRxByteCnt);
			else
			{
				postGPIOInput(rxBuffer, m_iRxByteCnt);
				m_bRxFrameReady = false;
				m_iRxByteCnt = 0;
			}

			// The frame state is cleared only when a frame finishes on the last byte of a read. A
			// frame cut off by the end of the read keeps its state and continues with the next
			// read.
			if (m_iGPIOMsgLen == 0)
				resetGPIOStateMachine();
		} // m_bRxFrameReady
	}  // while
}

/**
 * Takes at most one item from the front of the queue per call, while holding semOutput. It writes
 * the item in one call, or, for ttyUSB ports, in chunks of at most 64 bytes: 150 bytes go out as
 * 64, 64 and 22. A chunk whose write fails with a message containing "unavailable" is resent after
 * m_iWriteDelay ms; after any other write error the offset still advances, so that chunk is
 * skipped.
 */
private  void processOutput()
{
    byte[]      oStream;
    int         write_size,i,j,offset;

    boolean     retry = false;

    synchronized(semOutput)
    {
        if(GPIOOutputQueue.size() > 0)
        {

			Object obj = GPIOOutputQueue.firstElement();
            fjPSUgpiooutputitem objOutput = (fjPSUgpiooutputitem)obj;
            
            GPIOOutputQueue.removeElementAt(0);
                       
            if (objOutput.iDeviceID == 1 && bCMOSTrace)
				logMsg("<fjPSUgpiohandler.processOutput> sending CMOS output",0);
            else if (objOutput.iDeviceID == 5 && bCDTrace)
				logMsg("<fjPSUgpiohandler.processOutput> sending cashdrawer tone output",0);
            else if (objOutput.iDeviceID == 2 && bPSUTrace)
				logMsg("<fjPSUgpiohandler.processOutput> sending PSU output",0);

			// write the whole output at once
			if (!m_bBreakUpOutputPackets)
			{
				if (m_bDumpOutput)
				{
					logMsg("<fjPSUgpiohandler.processOutput>  sending output",0);
					for (i = 0; i < objOutput.iLen; ++i)
					   logMsg("outBuffer["+i+"] = "+byteToHex(objOutput.outStream[i]),0);
				}

				try {
						nativeportService.wPortWrite(fd,objOutput.outStream, objOutput.iLen);
					} 
					catch (IOException io)
					{
						logMsg("<fjPSUgpiohandler.processOutput> wPortWrite IOException= "+io.getMessage(),0);
					}
			}
			else
			{
			
				//  break up the output into packets of at most 64 bytes
				offset = 0;
				while (offset < objOutput.iLen)
				{
					retry = false;

					write_size = 64;

					if ((offset + write_size) > objOutput.iLen)
						write_size = objOutput.iLen - offset;

					oStream = new byte[write_size];
					for (i = 0, j = offset; i < write_size; ++i,++j)
					{
						oStream[i] = objOutput.outStream[j];

						if (m_bDumpOutput)
							logMsg("oStream["+i+"] = "+byteToHex(oStream[i]),0);

					}

					try {
							if (m_bDumpOutputTime)
								logMsg("fjPSUgpiohandler.processOutpout before wPortWrite: write_size = "+write_size,0);
	
							nativeportService.wPortWrite(fd,oStream,write_size);
							if (m_bDumpOutputTime)
								logMsg("fjPSUgpiohandler.processOutpout after wPortWrite"+ write_size,0);
						}
						catch (IOException io) {
							if (io.getMessage().indexOf("unavailable") != -1)
							{
								if(m_bDumpRetries)
									logMsg("<fjPSUgpiohandler.processOutpout> detect driver busy; setting retry",0);
								retry = true;
							}
						}

					// The offset stays put on retry, so the same chunk is copied and written again
					// on the next loop pass.
					if (!retry)
						offset += write_size;

					oStream = null;

					if (retry)
					{
						if (m_bDumpOutputTime)
							logMsg("<fjPSUgpiohandler.processOutpout> retry write before sleep",0);

						// wait m_iWriteDelay msecs before writing the packet again
						try {
							Thread.sleep(m_iWriteDelay);
						}
						catch (InterruptedException e)
						{}

						if (m_bDumpOutputTime)
							logMsg("<fjPSUgpiohandler.processOutpout> after sleep",0);
						
					}
				} // while offset

			}

            objOutput = null;
            obj = null;
        }  
    }
}

/**
 * Drops any partly assembled frame and zeroes the remaining-byte count, which also ends an ongoing
 * processInput loop.
 */
private void resetGPIOStateMachine()
{
           m_iGPIOMsgLen = 0;
           m_iRxByteCnt = 0;
           m_iRxBlockSize = 0;
           m_bRxFrameReady = false;
}

/**
 * Loops until bTerminate is set: it sends one queued item, sleeps m_iIODelay ms, asks how many
 * bytes are waiting and parses them. A failed read-count query skips input for that pass only.
 */
public void run()
{
	int         rc = 0;
	
	resetGPIOStateMachine();
	
	
	while (bTerminate != true)
	{
		processOutput();
		
		// I/O polling interval
		try {
			Thread.sleep(m_iIODelay);
		}
		catch (InterruptedException e)
		{}
	
	
		try {
			rc = nativeportService.wPortGetReadCount (fd);
		} catch (IOException io) 
		{ continue; }
	
		if ( rc != 0 )
		{
			processInput(rc);
		}
	} // while
}

/**
 * Writes the command directly, not through the output queue. It returns 0 on success and 111 when
 * the write throws; the native return value is not passed on.
 */
private synchronized int sendCommand(byte[] command, int length)
{
    int rc = 0;

	try {

		if (m_bDumpOutput)
		{
			logMsg("<fjPSUgpiohandler.sendCommand> sending output",0);
			for (int i = 0; i < length; ++i)
				logMsg("command["+i+"] = "+byteToHex(command[i]),0);
		}	

		rc = nativeportService.wPortWrite(fd,command,length);
	} catch (IOException io) {
		logMsg("<fjPSUgpiohandler.sendCommand> IOException= "+io.getMessage(),0);
		return 111;
	}

    return 0;
}

/**
 * Sends the three-byte command ESC 8 param and returns sendCommand's 0 or 111.
 */
private int setASBMode(byte param)
{
    int result = 0;
    byte[] command = new byte[3];

    command[0] = 27;
    command[1] = 8;
    command[2] = param;

    result = sendCommand(command, 3);
    return result;

}

/**
 * Rates below 19200 return 0 and change nothing. Otherwise it can first tell the board the new
 * rate (ESC 5 with code 2 to 5 for 19200, 38400, 57600, 115200) and wait 2 s. Only if that
 * succeeded does it reconfigure the local port to the same rate. It returns the last native call's
 * result, or 111 on an exception.
 */
private int setBaud(int BaudRate,boolean SendToIOPort)
{
	// initialize local vars
    int result = 0;
    byte[] command = new byte[3];

	// lower than 19.2K is not supported
    if (BaudRate >= 19200)
    {
	    // send the set baud command to I/O board
	    if (SendToIOPort)
	    {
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

				// send it
			logMsg("<fjPSUgpiohandler.setBaud> sending CMD to set baud to "+BaudRate,0);

			result = sendCommand(command, 3);

			try {
				Thread.sleep(2000);             // sleep 2 seconds
			}
			catch (InterruptedException e)
			{}
	    }

	    // A failed board command (111) leaves the local port at its old rate, so both sides keep
	    // the same speed.
	    if (result == 0)
	    {
			try
			{
				// set the port parameters
				logMsg("<fjPSUgpiohandler.setBaud> Setting port params",0);
				logMsg("<fjPSUgpiohandler.setBaud> BaudRate = "+BaudRate,0);
				logMsg("<fjPSUgpiohandler.setBaud> DataBits = "+m_iDataBits,0);
				logMsg("<fjPSUgpiohandler.setBaud> StopBit = "+m_iStopBit,0);
				logMsg("<fjPSUgpiohandler.setBaud> Parity = "+m_iParity,0);

				result = nativeportService.wPortSetParams(fd,BaudRate,m_iDataBits,m_iStopBit,m_iParity,4);

				logMsg("<fjPSUgpiohandler.setBaud> set PortParam result = "+result,0);

				// set hardware flow control, DTR and RTS for baud rates >= 57600
				if (BaudRate >= 57600)
				{
					result = nativeportService.wPortSetHWFlowControl(fd,true);
					logMsg("<fjPSUgpiohandler.setBaud> set HWFlowCtl result = "+result,0);
					result = nativeportService.wPortSetDTR(fd,true);
					logMsg("<fjPSUgpiohandler.setBaud> set DTR result = "+result,0);
					result = nativeportService.wPortSetRTS(fd,true);
					logMsg("<fjPSUgpiohandler.setBaud> set RTS result = "+result,0);
					result = nativeportService.wPortPurge(fd,true,true);
					logMsg("<fjPSUgpiohandler.setBaud> PortPurge result = "+result,0);
				}
			} catch (IOException io)
			{
				logMsg("<fjPSUgpiohandler.setBaud> IOException= "+io.getMessage(),0);
				return 111;
			}
	    }
    }
    return result;

}

/**
 * A USB vendor/product form that chkttyUSB resolves wins; otherwise the configured name is used
 * unchanged.
 */
protected void setPortName(String cfgPortName)
{
	String tmpPortName = mapPortName(cfgPortName);

	if (tmpPortName != null)
	{
		m_strPortName = tmpPortName;
		logMsg("<fjPSUgpiohandler.setPortName> override portname with mapPortName = "+m_strPortName,0);
	}
	else
	{
		m_strPortName = cfgPortName;
		logMsg("<fjPSUgpiohandler.setPortName> override portname with cfgPortName = "+m_strPortName,0);

	}
}

private int setUpGPIO()
{
	return 0;
}
/**
 * Opens m_strPortName and applies the configured rate, data bits, stop bits and parity. It then
 * raises DTR and purges both directions so that stale bytes are not parsed as frames. The native
 * return codes are ignored; only an exception from wPortOpen aborts.
 */
private void setUpPort() throws IOException
{

	try {
			fd = nativeportService.wPortOpen(m_strPortName);
		} catch (IOException io)
		{
			logMsg("<fjPSUgpiohandler.setUpPort> nativeport wPortOpen exception = "+ io.getMessage(),0);
			throw io;
		}

	// The configured port parameters; their defaults are 115200 baud, 8 data bits, 2 stop bits,
	// no parity.
	logMsg("<fjPSUgpiohandler.setUpPort> setting port params "+m_iBaudRate+":"+m_iDataBits+":"+m_iStopBit+":"+m_iParity,0);

	// set communication params on port blindly without regard on going in or out of autoconfig mode
	int rc = nativeportService.wPortSetParams(fd,m_iBaudRate,m_iDataBits,m_iStopBit,m_iParity,
        4);

	// Hardware flow control is switched on only for rates of 57600 and above.
	if (m_iBaudRate >= 57600)
		rc = nativeportService.wPortSetHWFlowControl(fd,true);

	rc = nativeportService.wPortSetDTR(fd,true);

	rc = nativeportService.wPortPurge(fd,true,true);
	
	
	if (setUpGPIO() != 0)
		throw new IOException("<fjPSUgpiohandler.setUpPort> failed to setUpGPIO");

}

/**
 * Loads the trace settings while tracing is off. The port is opened and configured only when none
 * is open yet, so later subscribers share the existing port and its first configuration. If setup
 * fails, a partly opened port is closed and the exception is rethrown before the subscriber is
 * added.
 */
public synchronized int subscribeGPIO(int iDevType, fjPSUgpioevents objCallback, JposEntry je) throws IOException
{                              
	int result = 0;

	if (!m_bEnableTrace)
		super.getConfig(je);
	
	if (fd == 0)
	{
		
		getConfig(je);
		try {
			setUpPort();
		} catch (IOException io)
		{
			logMsg("<fjPSUgpiohandler.subscribeGPIO> setUpPort error = "+ io.getMessage(),0);
			if (fd != 0)
				closeGPIOService();
			throw io;
		}
		logMsg("<fjPSUgpiohandler.subscribeGPIO> wPortOpen successful; fd = "+fd+", starting I/O thread",0);
	}

	addSubscriber(iDevType,objCallback,je);
	return result;
}

/**
 * Removes the first subscriber of the type whose logical name matches. The count drops on every
 * call, whether or not an entry matched. When it reaches zero or below, the I/O thread is told to
 * stop, given 500 ms to see the flag, forgotten, the trace settings are cleared and the port is
 * closed.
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

		default:
			break;
	}
	
	if (cbList != null)
	{
		Iterator lit = cbList.iterator();
	
		while (lit.hasNext())
		{
			tmp = (CallBackListEntry) lit.next();
			if (tmp.strName.equals(strName))
			{
				// Removing through the collection changes it under the iterator, so the break
				// right after is needed to avoid iterating further.
				cbList.remove(tmp);
				logMsg("<fjPSUgpiohandler.unSubscribe> "+strName+" unsubscribed",0);
				break;
			}
		} // while

    }

	--iNumSubscribers;

	if (iNumSubscribers <= 0)
	{
		logMsg("<fjPSUgpiohandler.unSubscribe> no subscriber, terminating I/O thread",
			0);
		bTerminate = true;
		

		// give the I/O thread time to shut down
		try {
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{}

		// Clearing the reference lets the next addSubscriber start a new I/O thread.
		readThread = null;
		m_strTraceFile = "";
		m_bEnableTrace = false;
        closeGPIOService();
	}
}
} // class
