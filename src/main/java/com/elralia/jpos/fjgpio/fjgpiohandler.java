/*
 * Shares one serial port among GPIO device services and moves ESC-framed messages between that
 * port and registered callbacks. Callers obtain the handler from getFJGPIOWrapper and call
 * subscribeGPIO. The first subscriber reads the configuration and opens the port through the
 * native rs232 wrapper, and addSubscriber starts a single background thread whose run loop
 * alternates two jobs: it sends one item queued by outputGPIODevice, then reads whatever bytes are
 * waiting. Incoming bytes are assembled by a byte-at-a-time state machine into frames, and each
 * frame is handed to the callbacks of a subscriber list chosen by the device type byte. The port
 * descriptor, callback lists, thread and output queue are static, so every instance shares them,
 * and the last unSubscribe stops the thread and closes the port.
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
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Implements Runnable so that addSubscriber can hand this instance to a Thread; run then executes
 * with this instance's configuration fields.
 */
public class fjgpiohandler extends DeviceService implements Runnable, fjgpioconst
{

    /**
     * CallBackListEntry
     *
     * Class holding information about active callback listeners
     */
    private class CallBackListEntry
    {
        /**
         * Receives the status frames and errors for one subscriber.
         */
        private fjgpioevents cbCallBack;
        private String strName;
        /**
         * Device type code the entry was registered under: 1, 2 or 5.
         */
        private int iDevType;
        /**
         * When true, post and BroadcastError log each delivery to this subscriber; enableTrace
         * sets it.
         */
        private boolean bTrace;

	}    

    
	interface Marker {}

	/**
	 * The one shared I/O thread; addSubscriber starts it only while this is null, and unSubscribe
	 * clears it after the last subscriber leaves.
	 */
	protected static Thread readThread;
    /**
     * Native port descriptor; 0 means no port is open, and subscribeGPIO opens the port only in
     * that case.
     */
    protected static int fd ;
    protected static int iOwnerID = 0 ;			// ID of registered owner

    /**
     * Counts subscribeGPIO registrations; unSubscribe shuts everything down when the count falls
     * to zero or below.
     */
    protected static int iNumSubscribers;
    /**
     * Polled by run on each pass; setting it true ends the I/O loop after the current pass.
     */
    protected static boolean bTerminate;
    protected static boolean bCDTrace = false;
    /**
     * Used only as the monitor that guards GPIOOutputQueue; building it with new String gives a
     * distinct object rather than a shared interned literal.
     */
    protected static Object semOutput = new String ("Output Access");
    protected static boolean bCMOSTrace = false;    
    protected static boolean bPSUTrace = false;
    
    //----------------------------------------------------------------------------------------
    // Service Attributes
    //----------------------------------------------------------------------------------------    

    protected int m_iBaudRate = 19200;
    protected int m_iDataBits = 8;
    protected int m_iParity = 0;                // Define: 0=None, 1=Odd, 2=Even	
	protected int m_iStopBit = 1;				// Define: 1=1 stop bit, 2=2 stop bits
	protected String m_strPortName = "/dev/ttyS11";		        // connector name	
	/**
	 * FIFO of fjgpiooutputitem objects; outputGPIODevice appends to it and processOutput removes
	 * from the head, both while holding semOutput.
	 */
	protected static Vector GPIOOutputQueue;
    private static fjnativeiors232 nativeportService; // jnative rs232 object
    /**
     * Singleton instance returned by getFJGPIOWrapper.
     */
    protected static fjgpiohandler objFJGPIOWrapper;
    
    private byte[]	inBuffer = new byte[6];
    private boolean m_bRxFrameReady;
	protected int m_iBlockSize = 256;
	/**
	 * Read position inside inBuffer while processInput walks through the bytes of one read.
	 */
	private int m_iCurrentIndex = 0;                // index in input buffer	
	private int m_iGPIOMsgLen;
    private int m_iRxByteCnt;
    private int m_iRxBlockSize = 0;
    private int m_iESCIndex = 0;

    /**
     * True while a get-version reply is awaited; processInput then routes the next complete frame
     * to processGetConfig instead of to subscribers.
     */
    private boolean m_GetDeviceConfigStart = false;          
    /**
     * The wait loop in getFirmwareVersion ends when processGetConfig sets this back to true.
     */
    private boolean m_GetDeviceConfigDone = true ;           // false while waiting for a get config command to complete
    /**
     * Number of empty read polls, 200 ms apart, that getFirmwareVersion tolerates before timing
     * out.
     */
    private int m_iGetVersionRetries = 20;
    String strVersion1 = null;
    String strVersion2 = null;    

    private int m_FirmwareMajorVersion = 0;
    private int m_FirmwareMinorVersion = 0;  
    private boolean m_bBreakUpOutputPackets = false;    
    /**
     * Milliseconds processOutput sleeps before retrying a 64-byte chunk the driver reported as
     * unavailable.
     */
    private int m_iWriteDelay = 100;
    /**
     * Milliseconds run sleeps on each pass between sending output and polling for input.
     */
    private int m_iIODelay = 5;
    private boolean m_bDumpInput = false;
    private boolean m_bDumpOutput = false;
    private boolean m_bDumpOutputTime = false;
    private boolean m_bDumpRetries = false;        
   
    /**
     * Assembly buffer for one incoming frame; m_iRxByteCnt is the fill count and carries over
     * between reads, so a frame can span several reads.
     */
    private byte[] rxBuffer = new byte[1200] ;
  
    
    /**
     * Callback lists per device type (CD is 5, CMOS is 1, PSU is 2); addSubscriber creates each
     * list the first time its type registers, so a list stays null while its type has never
     * subscribed.
     */
    private static java.util.Collection CDCallBackList = null;
    private static java.util.Collection CMOSCallBackList = null;
    private static java.util.Collection PSUCallBackList = null;

    
    /**
     * Kept protected so that instances come from getFJGPIOWrapper, which also resets the shared
     * static state.
     */
    protected fjgpiohandler()
    { 
    }      
	
     /**
      * Registers a callback under a device type and makes sure the I/O thread is running. The
      * logical name from the JposEntry becomes the key that enableTrace and unSubscribe later
      * match on. An invalid type is logged and returns before the subscriber count changes.
      */
     public void addSubscriber (int iDevType, fjgpioevents objCallback, JposEntry je)   
     {
         
        java.util.Collection cbCallBackList = null;
        CallBackListEntry tmp = new CallBackListEntry();
      
        tmp.cbCallBack = objCallback;
        tmp.iDevType = iDevType;
        tmp.bTrace = false;
         
        // Without a logicalName property, strName stays null.
        if (je.hasPropertyWithName("logicalName"))
            tmp.strName = (String) je.getPropertyValue("logicalName");

        // create data event list 
        switch (iDevType)
        {
            case 5:     // CD
                    if (CDCallBackList == null)      
                        CDCallBackList = new java.util.ArrayList(); 
                    cbCallBackList = CDCallBackList;   

                break;
            case 1:     // CMOS
                    if (CMOSCallBackList == null)
                        CMOSCallBackList = new java.util.ArrayList();
                    cbCallBackList = CMOSCallBackList;   

                break;

            case 2:     // PSU
                   if (PSUCallBackList == null)      
                        PSUCallBackList = new java.util.ArrayList();
                    cbCallBackList = PSUCallBackList;    
                
                break;


            // Only types 1, 2 and 5 have lists; any other value is rejected here.
            default:
                logMsg("<fjgpiohandler.addSubscriber> error - invalid device type", 0); 
                return;

        }   
        
            // Add entry to call back list
            iNumSubscribers ++;
            // Counting happens before the add; both happen only for a valid type.
            cbCallBackList.add(tmp);
        
        
            // A single thread serves every subscriber; later subscribers reuse the running one.
            if (readThread == null)          
            {

                // Start listener thread if necessary
                bTerminate = false;  
                readThread = new Thread(this);

                // Start the thread
                readThread.start();
            }    

     }
	
	
/**
 * BroadcastError 
 * 
 * Broadcast an error to the subscribers of the given device type (0 = all)
 *  
 */    
     protected void BroadcastError(int iDest, int iErrorCode)
     {
         // Gathers the chosen lists into a fresh collection and calls receiveGPIOError on each
         // entry, in order CMOS, then PSU, then CD. An iDest of 0 selects all three lists, and an
         // unknown iDest selects none, so nothing is called. Lists that are still null are
         // skipped.
         Iterator lit;
         CallBackListEntry tmp = null;
         java.util.Collection cbList = new java.util.ArrayList();
         
        if (((iDest == 0) || (iDest == 1)) && (CMOSCallBackList != null)) 
            cbList.addAll(CMOSCallBackList);      
                    
        if (((iDest == 0) || (iDest == 2)) && (PSUCallBackList != null)) 
            cbList.addAll(PSUCallBackList);           
     
        if (((iDest == 0) || (iDest == 5)) && (CDCallBackList != null)) 
            cbList.addAll(CDCallBackList);      
     
         lit = cbList.iterator();      

         while (lit.hasNext())    
        {
             tmp = (CallBackListEntry) lit.next(); 
             
             if (tmp.bTrace)                
                logMsg("<fjgpiohandler.BroadcastError> to " + tmp.strName + " GPIO subscriber", 0);   

             tmp.cbCallBack.receiveGPIOError(iErrorCode);
        }


 	}    
    
    	
	/**
	 * Assembles iLen bytes starting at iOffset as a little-endian unsigned value; for example
	 * bytes {0x34, 0x12} at offset 0 with length 2 give 0x34 + (0x12 << 8) = 0x1234. Lengths above
	 * 4 shift bits out of the int.
	 */
	protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) 
	{  
	    int iResult = 0;
	
	    // Masking with 0xff stops sign extension, so a byte of -1 contributes 255 rather than -1.
	    for (int j = 0; j < iLen; j++) 
	        iResult += (byteArray[j + iOffset] & 0xff) << 8 * j;
	    
	    return iResult;     

	}     

	public static String byteToHex(byte b) 
	{
        // Returns hex String representation of byte b
		int   j;
	
		// two's complement?
		if (b < 0)
		    j = (~( -b) + 1) & 0xff;
		else
		    j = b;  
		   
		// For a negative b, ~(-b) + 1 equals b again, and the mask leaves the unsigned value: b =
		// -1 gives j = 255 and "ff".
		String  hexStr = Integer.toHexString(j);
        
		// Pads to two digits: 10 becomes "a" and then "0a".
		if (j < 16)
		    hexStr = "0" + hexStr;  
	    
		return hexStr;
	}	    	    
    
    /**
     * Searches the kernel's usb-serial table for a line holding both the VID and PID tags. It
     * returns "/dev/ttyUSB" plus the text before that line's first colon, and null when no line
     * matches or the file cannot be read.
     */
    protected String chkttyUSB(String VID, String PID)
    {
        int idx;
        String strPortName = null;
            
        try{
            // Each line is upper-cased before matching, so VID and PID must arrive upper-case, as
            // mapPortName builds them.
            BufferedReader in = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));
            String s = new String();

            while ((s = in.readLine()) != null)
            {
                s = s.toUpperCase();
                if (((s.indexOf(VID)) != -1) && ((s.indexOf(PID)) != -1))
                {
                    // The text before the first colon is taken as the port index: a line "3: ...
                    // VENDOR:ABCD PRODUCT:1234" gives "/dev/ttyUSB3".
                    idx = s.indexOf(":"); 

                    if (idx != -1)
                    {
                        strPortName = new String("/dev/ttyUSB");
                        strPortName = strPortName + s.substring(0, idx);
                        logMsg("<fjgpiohandler.chkttyUSB> strPortName = " + strPortName,0);  
                        break;
                    }   
                    
                }
            }   
            
            in.close();

        }
        catch ( FileNotFoundException e)
        {
            logMsg("<fjgpiohandler.chkttyUSB>  ERR: file not found",0);  
        }
        catch (EOFException eofe)
        {

        }
        catch (IOException e)
        {
            logMsg("<fjgpiohandler.chkttyUSB> ERR: IO exception = " + e.getMessage(), 0);   

        }                   

        return strPortName;
        
    }
    
 	
	/**
	 * Closes the shared port and zeroes fd, so the next subscribeGPIO opens the port again.
	 */
	protected void closeGPIOService()
	{
	    // called when the last subscriber unsubscribes
        try 
        {
            // Waits 2 s before closing the port; an interrupt only shortens this wait.
            Thread.sleep(2000);         

        } catch (InterruptedException e) {
        
        }       
	    
	    
	    
        try //to close the port
        {
            logMsg("<fjgpiohandler.closeGPIOService> close port",0);
            fd = nativeportService.wPortClose(fd);
            // The return value of wPortClose is overwritten; fd is forced to 0 after a successful
            // close.
            fd = 0;
        }       

		catch (IOException io) //error on close
        {
            logMsg("<fjgpiohandler.closeGPIOService> wPortClose IOException = " + io.getMessage(),0);      
        }  	        

	   
	}
	
	
    /**
     * Sets the trace flag on the first entry in the given type's list whose logical name matches
     * the entry's logicalName. The name defaults to an empty string when the entry has no
     * logicalName property. An invalid type is logged and ignored.
     */
    public void enableTrace(int iDeviceType, boolean bEnable, JposEntry je)
    {
        String strName = "";
        CallBackListEntry tmp = null;        
        java.util.Collection cbList = null;
        Iterator lit;
        
        
        if (je.hasPropertyWithName("logicalName"))
            strName = (String) je.getPropertyValue("logicalName");
        
        switch (iDeviceType)
        {
            case 1:     // CMOS
                cbList = CMOSCallBackList;
                break;
                                            
            case 2:     // PSU
                cbList = PSUCallBackList;   
                break;
                    
            case 5:     // CD
                cbList = CDCallBackList;
                break;
                
                    default:                
                logMsg("<fjgpiohandler.enableTrace> invalid device type: " + iDeviceType, 0);                 
                return;
        }
        
        if (cbList != null)
        {
            lit = cbList.iterator();   

           while (lit.hasNext())       
            {
                tmp = (CallBackListEntry) lit.next();  

                if (tmp.strName.equals(strName))
                {                
                    tmp.bTrace = bEnable;
                    logMsg("<fjgpiohandler.enableTrace> " + tmp.strName + " trace: " + bEnable, 0);     
                    break;
                }  
            }          
        }
    }

    /**
     * Resets every port and debug setting to its default and then overrides each one the JposEntry
     * defines. A null entry keeps all defaults. Numeric properties are parsed with new Integer, so
     * a non-numeric string throws NumberFormatException to the caller. Boolean properties are true
     * only for "true", ignoring case.
     */
    protected void getConfig(JposEntry je)
    {
        
        // start with default value
        m_strPortName = "/dev/ttyS11";    
        m_iParity = 0;
        m_iBaudRate = 19200;
        m_iStopBit = 1;
        m_iDataBits = 8;
        m_bBreakUpOutputPackets = false;   
        // The write delay default here is 10 ms, unlike the field's initial value of 100.
        m_iWriteDelay = 10;
        m_iIODelay = 5;                
        m_bDumpInput = false;
        m_bDumpOutput = false;        
        m_bDumpOutputTime = false;
        m_bDumpRetries = false;   
        m_iGetVersionRetries = 20;

        if (je != null)
        {
            // receive port name from configuration
            if (je.hasPropertyWithName("PortName"))
            {
                setPortName((String) je.getPropertyValue("PortName"));
                // Checks the mapped name, so a USB vendor/product name resolved by setPortName
                // also switches output to 64-byte chunks.
                if (m_strPortName.indexOf("ttyUSB") != -1)
                {
                    logMsg("<fjgpiohandler.getConfig> Linux TeamUSB configuration; break up outbound data ", 0);
                    m_bBreakUpOutputPackets = true;                        
                }
            }
            if (je.hasPropertyWithName("BaudRate"))
                m_iBaudRate = new Integer((String) je.getPropertyValue("BaudRate"));
            if (je.hasPropertyWithName("DataBits"))
                m_iDataBits = new Integer((String) je.getPropertyValue("DataBits"));	
            if (je.hasPropertyWithName("StopBit"))
                m_iStopBit = new Integer((String) je.getPropertyValue("StopBit"));		
            if (je.hasPropertyWithName("Parity"))
                m_iParity = new Integer((String) je.getPropertyValue("Parity"));

	        if (je.hasPropertyWithName("GetVersionRetries"))
            {
                m_iGetVersionRetries = new Integer((String) je.getPropertyValue("GetVersionRetries"));
                logMsg("<fjgpiohandler.getConfig> GetVersionRetries =  " + m_iGetVersionRetries, 0);
            } 
            
            if (je.hasPropertyWithName("WriteDelay"))
            {
                m_iWriteDelay = new Integer((String) je.getPropertyValue("WriteDelay"));
                logMsg("<fjgpiohandler.getConfig> WriteDelay =  " + m_iWriteDelay, 0);
            }    
            
            
            if (je.hasPropertyWithName("IODelay"))
            {
                m_iIODelay = new Integer((String) je.getPropertyValue("IODelay"));
                logMsg("<fjgpiohandler.getConfig> IODelay =  " + m_iIODelay, 0);
            }    
            
            if (je.hasPropertyWithName("DumpInput"))
            {
                m_bDumpInput = new Boolean((String) je.getPropertyValue("DumpInput"));
                logMsg("<fjgpiohandler.getConfig> DumpInput =  " + m_bDumpInput, 0);
            }     
            
            if (je.hasPropertyWithName("DumpOutput"))
            {
                m_bDumpOutput = new Boolean((String) je.getPropertyValue("DumpOutput"));
                logMsg("<fjgpiohandler.getConfig> DumpOutput =  " + m_bDumpOutput, 0);
            }   

            if (je.hasPropertyWithName("DumpOutputTime"))
            {
                m_bDumpOutputTime = new Boolean((String) je.getPropertyValue("DumpOutputTime"));
                logMsg("<fjgpiohandler.getConfig> DumpOutputTime =  " + m_bDumpOutputTime, 0);
            }   
            
           if (je.hasPropertyWithName("DumpRetries"))
            {
                m_bDumpRetries = new Boolean((String) je.getPropertyValue("DumpRetries"));
                logMsg("<fjgpiohandler.getConfig> DumpRetries =  " + m_bDumpRetries, 0);
            }   
            
        }
        
		// Logs the final effective values, whether they came from the defaults or from the entry.
		logMsg("<fjgpiohandler.getConfig> open port; portname = " + m_strPortName, 0); 
		logMsg("<fjgpiohandler.getConfig> baud rate =  " + m_iBaudRate, 0);
		logMsg("<fjgpiohandler.getConfig> data bits =  " + m_iDataBits, 0);
		logMsg("<fjgpiohandler.getConfigP> stop bits =  " + m_iStopBit, 0);
		logMsg("<fjgpiohandler.getConfig> parity =  " + m_iParity, 0);
        

    }

    /**
     * Sends the three-byte get-version command, then polls the port every 200 ms and feeds
     * incoming bytes through processInput until processGetConfig marks the reply done. It throws
     * JposException on timeout. The two hex strings from the reply become the major and minor
     * firmware version numbers.
     */
    private void getFirmwareVersion()    throws IOException, JposException   // no call back until the firmware version is determined
	{
        byte [] getVersionCmd = new byte[3];
        boolean bFound = false;
        
        // Clears partial frame state first, so the reply frame is assembled from its first byte.
        getVersionCmd[0] = 27;      // ESC
        getVersionCmd[1] = 10;
        getVersionCmd[2] = 1;
        int i, rc = 0;
        int retries = 0;
        
        m_FirmwareMajorVersion = -1;
        m_FirmwareMinorVersion = -1;
   
        resetGPIOStateMachine();       
        // Setting these two flags before the write makes processInput route the next complete
        // frame to processGetConfig.
        m_GetDeviceConfigStart = true ;
        m_GetDeviceConfigDone = false;                                      
        
		  // write the command
        try 
        {
            if (m_bDumpOutput)
            {
                for (i = 0; i < getVersionCmd.length; i++)
                    logMsg("getVersionCmd[" + i + "] = " + byteToHex(getVersionCmd[i]), 0);
            }
            
            // Write failures are logged and rethrown; the version fields stay -1.
            rc = nativeportService.wPortWrite(fd, getVersionCmd, getVersionCmd.length);           
        }
        catch (IOException wio)   
        {
           logMsg("<fjgpiohandler.getFirmwareVersion> wPortWrite error =" + wio.getMessage(), 0); 
           throw wio;
        }         
        
        //  wait for the response; only polls without data count as retries
        while (! m_GetDeviceConfigDone  && (retries < m_iGetVersionRetries))
      {
           try
           {
                Thread.sleep(200);
           }
                catch (InterruptedException e)
           {};                              
            
           try 
            {
                rc = nativeportService.wPortGetReadCount(fd);
            }  

            catch (IOException io) 
            {
               logMsg("<fjgpiohandler.getFirmwareVersion> wPortGetReadCount error =" + io.getMessage(), 0); 
               throw io;
                                        
            } 

            // Only empty polls count toward the limit: with the default of 20, about 4 s of
            // silence times out. A slow trickle of bytes can keep the loop running longer.
            if (rc != 0) 
            {
			    processInput(rc);
            }
            else
               retries ++; 
      }
        
        // A limit of 0 never enters the loop and lands here at once, because 0 retries equals the
        // limit.
        if ( retries == m_iGetVersionRetries)
        {
        	logMsg("<fjgpiohandler.getFirmwareVersion> timeout error", 0); 
            logMsg("<fjgpiohandler.getFirmwareVersion> strversion1 = " + strVersion1 + "; strVersion2 = " + strVersion2, 0);    
            
            throw new JposException (JposConst.JPOS_E_FAILURE, "<fjgpiohandler.getFirmwareVersion> firmware version timeout");
        }       

        
         // Parses the two-digit hex strings: a version byte printed as "1a" becomes 26.
         m_FirmwareMajorVersion= Integer.parseInt(strVersion1, 16);
         m_FirmwareMinorVersion= Integer.parseInt(strVersion2, 16);
		logMsg("<fjgpiohandler.getFirmwareVersion> FirmwareMajorVersion  = " + Integer.toHexString(m_FirmwareMajorVersion), 0);
		logMsg("<fjgpiohandler.getFirmwareVersion> FirmwareMinorVersion  = " + Integer.toHexString(m_FirmwareMinorVersion), 0);

	}  	    
	
    /**
     * Returns the shared handler. The first call, and every call with multi set to true, builds a
     * new instance and resets all static state: callback lists, fd, the subscriber count and the
     * output queue. It does not stop a running I/O thread or close an open port.
     */
    public static synchronized fjgpiohandler getFJGPIOWrapper(boolean multi)
    {
        if ((objFJGPIOWrapper == null) || multi)
        {    
        
            objFJGPIOWrapper = new fjgpiohandler();  
                                                    
            try
            {
                 // Only Exception is caught here; a failed load raises UnsatisfiedLinkError, which
                 // is an Error and is not caught.
                 System.loadLibrary("nativeportio");
            }
            catch(Exception e)
            {
            }
            
            nativeportService = new fjnativeiors232();
            CMOSCallBackList = null;
            PSUCallBackList = null;
            CDCallBackList = null;    
            bTerminate = false;
            fd = 0;
            iNumSubscribers = 0;

            // The queue is replaced, so items still queued for an older instance are dropped.
            GPIOOutputQueue = new Vector();
        }
        
        return objFJGPIOWrapper;
        
    }   
	
    
    protected void logMsg(String msg, int iLevel)
    {
        
        super.logMsg(msg, iLevel);
    }
    
	
	/**
	 * Maps a name of the form name/0x<vid>/0x<pid> to a /dev/ttyUSB path through chkttyUSB; for
	 * example "usb/0x1a2b/0x3c4d" yields tags "VENDOR:1A2B" and "PRODUCT:3C4D". It returns null
	 * when the name does not contain USB, does not have exactly three slash-separated parts, has a
	 * third part without 0X, or matches no device.
	 */
	protected String mapPortName(String portname) 
	{
	    String  ttyUSBName = null;
        String tmp = portname.toUpperCase();
	    
	    // map a USB port name of the form <name>/0x<vid>/0x<pid> to a linux ttyUSB port
	    
	    if (tmp.indexOf("USB") != -1)
	    {		    String token;
		    	String strVID = null;
		    	String strPID = null;
                StringTokenizer st = new StringTokenizer(tmp,"/");
			    // The first token is only skipped; the whole name is checked for USB in any
			    // position.
			    if (st.countTokens() == 3)
			    {
			    	token = st.nextToken();
			    	token = st.nextToken(); 
			    	// Upper-casing earlier means "0x" in the configuration matches this "0X"
			    	// prefix.
			    	if (token.startsWith("0X"))
			    	{
			    		strVID = "VENDOR:" + token.substring(2, token.length()); 
			    		logMsg("<fjgpiohandler.mapPortName>  strVID found = " + strVID, 0);
			    	}
			    	token = st.nextToken(); 
			    	if (token.startsWith("0X"))
                    {
                        strPID = "PRODUCT:" + token.substring(2, token.length());
			    		logMsg("<fjgpiohandler.mapPortName>  strPID found = " + strPID, 0);
			    		
			    		// Runs only when the product part has the 0X prefix; without a vendor
			    		// prefix, strVID is still null when it is passed on.
			    		ttyUSBName = chkttyUSB(strVID,strPID);
			    	}
                }
		
	    }
	    
	    return ttyUSBName;
	}      

	/**
	 * Queues the bytes for the I/O thread and returns at once. The caller's array is handed to the
	 * output item, and actual writing and its errors happen later in processOutput, so the
	 * returned iLen does not confirm that anything was sent.
	 */
	public synchronized int outputGPIODevice(int iOrig, byte [] outStream, int iLen) throws IOException
   {
        int iOutLen = 0;

        // Queue the output
        fjgpiooutputitem objOutputItem = new fjgpiooutputitem(iOrig, outStream, iLen);

        synchronized (semOutput) 
        {
            // Holds semOutput, so this blocks while processOutput is writing an item.
            GPIOOutputQueue.addElement(objOutputItem);
        } 

        return iLen;	
        
    }

/**
 * post data
 * 
 *@param  	Input buffer to post
 *           cbList  list of subscribers    
 * 
 * 
 */
    private void post(byte[] Input, java.util.Collection cbList)                           
	{
        // Delivers a complete frame to every entry in the list through receiveGPIOStatus when the
        // type byte at index 1 is 1, 2 or 5; any other type is logged once per entry. A null list
        // is only logged.
        Iterator lit;
        CallBackListEntry tmp = null;        
		if (cbList != null)
		{    
		    // subscribe and unSubscribe change the list while holding this handler's lock
		    synchronized (this)
		    {
		        // Iterates over a copy, so callbacks run without the lock and a concurrent
		        // subscribe or unsubscribe cannot break the iteration.
		        lit = new java.util.ArrayList(cbList).iterator();
		    }
		    
		    while (lit.hasNext())
		    {
		        tmp = (CallBackListEntry) lit.next();   
                
                if (tmp.bTrace)                
                    logMsg("<fjgpiohandler.post> Passing data to subscriber " + tmp.strName, 0);   
                
                if (Input[1] == 1)    //CMOS
		            tmp.cbCallBack.receiveGPIOStatus(Input); 	                 
                else if (Input[1] == 2) //PSU
		            tmp.cbCallBack.receiveGPIOStatus(Input); 	                 		            
		        else if (Input[1] == 5) //CD/ESC
		            tmp.cbCallBack.receiveGPIOStatus(Input); 	                 		            
                else       
                    logMsg("<fjgpiohandler.post> invalid GPIO status: 0x" + byteToHex(Input[1]),0);   
		    }
        }
        else     // No subscriber 
            logMsg("<fjgpiohandler.post> No GPIO subscriber for input",0);   		
	}

/**
 * postGPIOInput
 * 
 * Passes the input buffer to the notify function of each subscriber in the GPIO input queue
 * 
 *
 */    
    
    private void postGPIOInput(byte [] Buffer, int BufSize)
    {
        // Copies the frame out of rxBuffer, because rxBuffer is reused for the next frame. It then
        // picks a subscriber list from the type byte at index 1 and hands the copy to post. Any
        // type other than 1, 2 or 5 is logged and dropped.
        byte [] InputBuffer = new byte [BufSize];
	    System.arraycopy(Buffer, 0, InputBuffer, 0, BufSize);  
        
        // route to a subscriber list based on the device type byte

		switch (InputBuffer[1])
		{
		    case 1:      //CMOS
		        post(InputBuffer, CDCallBackList);
		        break;    
		        
	       case 2: //PSU
		        post(InputBuffer, CDCallBackList);
		        break;   
	            
            case 5: //CASH DRAWER
		        post(InputBuffer, PSUCallBackList);
                break; 
		        
            default:
                logMsg("<fjgpiohandler.processGPIOInput> invalid GPIO device type: " + InputBuffer[1], 0);
                break;
		}        
    }
	
    /**
     * Handles the get-version reply: the frame is ESC, type, then two version bytes, and those at
     * index 2 and 3 are stored as two-digit hex strings. Clearing the start flag returns later
     * frames to subscribers; setting the done flag ends the wait loop in getFirmwareVersion.
     */
    private void processGetConfig(byte [] InputBuffer, int BufSize)
    { 
        int  iDataCount = 0;
        int  iCode = 0;

        byte [] Buffer = new byte [BufSize];
        System.arraycopy(InputBuffer, 0, Buffer, 0, BufSize);

        byte byVersion1 = Buffer[2];
        byte byVersion2 = Buffer[3]; 
        strVersion1 = byteToHex(byVersion1); 
        strVersion2 = byteToHex(byVersion2); 

        logMsg("<fjgpiohandler.processGetConfig> strVersion1 = " + strVersion1, 0);   
        logMsg("<fjgpiohandler.processGetConfig> strVersion2 = " + strVersion2, 0);             
        
        m_GetDeviceConfigStart = false;
        m_GetDeviceConfigDone = true; 
    }     


	/**
	 * Reads rc waiting bytes and feeds them one at a time through a state machine whose position
	 * is m_iRxByteCnt. Position 0 must be ESC (27). Position 1 must be a type byte of 1, 2, 5, 6
	 * or 7. After that, bytes are stored until a CR (13) ends the frame. For example, the reads
	 * 27, 5 and then 65, 13 build [27, 5, 65] across two calls and deliver it with count 3; the CR
	 * itself is not stored.
	 */
	private void processInput(int rc)
	{
        int i;
        byte newData = 0;
		if (m_bDumpInput)
	    	logMsg("<fjgpiohandler.processInput> read count  = " + rc, 0);  

		// A fresh buffer sized to the reported count is allocated on every read.
		inBuffer = new byte[rc];

        try 
        {
            rc = nativeportService.wPortRead(fd, inBuffer, rc);  
        } 
		catch (IOException io) 
		{
		  logMsg("<fjgpiohandler.processInput> Error reading " + m_strPortName + io.getMessage(), 0); 
		  logMsg("<fjgpiohandler.processInput> Error reading; rc = " + rc + "; expected = " + inBuffer.length, 0);  
		  return;
        } 

		if (m_bDumpInput)
		{
		    for (i = 0; i < rc; i++)
		        logMsg("inBuffer[" + i + "] = " + byteToHex(inBuffer[i]), 0);          
		} 
        
        // The count actually read replaces the count that was requested.
        m_iGPIOMsgLen = rc;
        m_iCurrentIndex = 0;

        // Post-decrement: the body runs exactly m_iGPIOMsgLen times, and a value of 0 after the
        // body means the last byte of this read was just handled.
        while (m_iGPIOMsgLen-- != 0)   // byte at a time
        {
            newData = inBuffer[m_iCurrentIndex++]; 
            logMsg("newData = " + byteToHex(newData), 0);
            logMsg("m_iRxByteCnt = " + m_iRxByteCnt, 0);
            
            switch (m_iRxByteCnt)
            {
                // Any byte other than ESC is dropped here, so bytes are skipped until a frame
                // start is found.
                case 0:
                    // first byte of a frame must be an ESC
                    if (newData == 27)
                    {
                        // m_iESCIndex records where in inBuffer the current frame began.
                        m_iESCIndex = m_iCurrentIndex - 1;
                        rxBuffer[m_iRxByteCnt++] = newData ;
                    }
                    else
                    {
                        // packet out of synch
                        
                        logMsg("<fjgpiohandler.processInput> out of synch", 0);
                    }    

                    break;

                case 1:
                    // The type byte is accepted only if it is one of five codes; anything else
                    // restarts the frame search.
                    if ((newData == 1) || (newData == 2) || (newData == 5) || (newData == 0x6) || (newData == 0x7)) //CMOS/PSU/ESC
                    {					    
                        rxBuffer[m_iRxByteCnt++] = newData ;
                    }     
                    else
                    {    
                        logMsg("<fjgpiohandler.processInput> Invalid Response Byte" , 0);
                        // The reset also zeroes m_iGPIOMsgLen, so the rest of this read is
                        // discarded; continue skips the frame-ready check below.
                        resetGPIOStateMachine();
                        continue;
                    }
					
			    break; 
                       
			    // Bytes past the type byte are appended until CR; at 1200 stored bytes the frame
			    // is abandoned and the count returns to 0.
			    default:
                                
		            if (newData == 13)         //CR is terminator
		            {
		                m_bRxFrameReady = true ;  
		            } 
		            else if (m_iRxByteCnt < rxBuffer.length)
		                rxBuffer[m_iRxByteCnt++] = newData;
		            else    // a frame longer than the buffer is dropped and the frame search starts again
		                m_iRxByteCnt = 0;
                       
            }       
        
        
            
		    // Runs after every byte, so a frame is dispatched as soon as its CR arrives, even in
		    // the middle of a read.
		    if (m_bRxFrameReady) 
		    {
                  // Only the subscriber path clears the frame-ready flag and the byte count here;
                  // after a version reply, the reset below clears them only when the reply ended
                  // this read.
                  if (m_GetDeviceConfigStart)           // via GetVersion
                  {
                        processGetConfig(rxBuffer, m_iRxByteCnt);                          
                  }
                  else                   
		          {
                        postGPIOInput(rxBuffer, m_iRxByteCnt);
                        // prepare for the next message
                        m_bRxFrameReady = false;
                        m_iRxByteCnt = 0;                
                  }                

		          // Zero means the CR was the final byte of this read.
		          if (m_iGPIOMsgLen == 0)
		          {
		              resetGPIOStateMachine();
		          }
            }    

        }
    }
    
    /**
     * Sends at most one queued item per call, taking the oldest first, and holds semOutput for the
     * whole write so producers wait. An item whose write fails with an IOException is logged and
     * dropped, except for the chunk retry below.
     */
    private void processOutput()
    {

 	    boolean retry = false;
        // Look for data in output queue and if found, send it      
        synchronized (semOutput) 
        {
            // An empty queue makes the call return without doing anything, so run just moves on to
            // input.
            if (GPIOOutputQueue.size() > 0)
            {
                Object obj = GPIOOutputQueue.firstElement();
                fjgpiooutputitem objOutput = (fjgpiooutputitem) obj;
                GPIOOutputQueue.removeElementAt(0);
 
                // Write the data to the device             

                if  ((objOutput.iDeviceID == 1) && bCMOSTrace)  
                    logMsg("<fjgpiohandler.processOutput> sending CMOS output", 0);                     
                else if ((objOutput.iDeviceID == 5) && bCDTrace) 
                    logMsg("<fjgpiohandler.processOutput> sending cashdrawer tone output", 0);                     
               else if ((objOutput.iDeviceID == 2) && bPSUTrace)  
                    logMsg("<fjgpiohandler.processOutput> sending PSU output", 0);                                 
 
               // Team USB ports get the data in packets of at most 64 bytes
            	if (! m_bBreakUpOutputPackets)
            	{
                    // Non-USB ports get the whole item in one write.
                    if (m_bDumpOutput)
                    {
                        logMsg("<fjgpiohandler.processOutput>  sending output", 0);  
		                for (int i=0; i < objOutput.iLen; i++)
		                    logMsg("outBuffer[" + i + "] = " + byteToHex(objOutput.outStream[i]), 0);         
                    }    
                    
                    try
                    {
                        nativeportService.wPortWrite(fd, objOutput.outStream, objOutput.iLen );
            }
                    catch (IOException io) 
                    {   
                        logMsg("<fjgpiohandler.processOutput> wPortWrite IOException= " + io.getMessage(), 0);
                    }
            		    
            	  }                        
            	  else
               {

                    // Chunked path: the item is sent in slices of at most 64 bytes; for a 150-byte
                    // item the slices are 64, 64 and 22.
                    int offset = 0;            

                    while (offset < objOutput.iLen)
                    {
                       retry = false;
                        int i, j;
              int write_size = 64;                    
                        i = 0;
                        j = offset;

                        // Shortens the last slice to what remains of the item.
                        if (offset + write_size > objOutput.iLen)
                            write_size = objOutput.iLen - offset;
                    

                        byte [] oStream = new byte [write_size];

              while (i < write_size)
              {
                     oStream[i] = objOutput.outStream[j];
                             if (m_bDumpOutput)
                                logMsg("oStream[" + i + "] = " + byteToHex(oStream[i]), 0);            
                            i ++;
                            j ++;
              }                

                            try
                            {
                        if (m_bDumpOutputTime)
                            logMsg("fjgpiohandler.processOutpout before wPortWrite: write_size = " + write_size, 0);
                        
                                nativeportService.wPortWrite(fd, oStream, write_size);
                        
                        if (m_bDumpOutputTime)
                            logMsg("fjgpiohandler.processOutpout after wPortWrite" + write_size, 0);
                            }
                            catch (IOException io2) 
                            {
                                // Only an IOException whose message contains "unavailable" marks
                                // the slice for retry; any other IOException leaves retry false,
                                // so the offset advances and that slice is skipped.
                                if ( (io2.getMessage().indexOf("unavailable") != -1)) 
                                {
                                    if (m_bDumpRetries)
                                        logMsg("<fjgpiohandler.processOutpout> detect driver busy; setting retry", 0);                                                             

                                    retry = true;              
                                }    
                            }   

                            // On retry the offset stays put, and the same slice is rebuilt and
                            // written again after the delay, with no limit on the number of
                            // attempts.
                            if (! retry)
                                offset += write_size;
                    
                            oStream = null; 
                    
                    if (retry)
                    {
                        if (m_bDumpOutputTime)
                            logMsg("<fjgpiohandler.processOutpout> retry write before sleep", 0);   

                        try
                                    {
                            // Sleeps for m_iWriteDelay milliseconds while still holding semOutput,
                            // so outputGPIODevice callers stay blocked during retries.
                            Thread.sleep(m_iWriteDelay);
                                    }
                                    catch (InterruptedException e) { };                        
                        
                        if (m_bDumpOutputTime)
                            logMsg("<fjgpiohandler.processOutpout> after sleep", 0);   

                        }
                    } 
                  }   
                
                objOutput = null;
                obj = null;
            }
        }         

    } 
    
    /**
     * Returns the frame parser to waiting for ESC. Because m_iGPIOMsgLen is zeroed as well, a call
     * from inside processInput's loop ends processing of the current read.
     */
    private void resetGPIOStateMachine()
	{
	    // Called to stop process of an out-of-synch frame
      
        m_iGPIOMsgLen = 0;
        m_iRxByteCnt = 0;
        m_iRxBlockSize = 0;
		m_bRxFrameReady = false;
	}
        
    
 	/**
 	 * Body of the shared I/O thread: each pass sends one queued item, sleeps m_iIODelay ms, polls
 	 * the byte count and parses any input, until bTerminate is set.
 	 */
 	public void run() //wait for next message from the gpio device and post it
	{
	    
		int rc = 0;
		// Starts from a clean frame state in case a previous thread left a partial frame behind.
		resetGPIOStateMachine();
	    //get the next message    

	    while (!bTerminate)
	    {
            // send gpio outgoing commands if any                   
	        processOutput();
	        // process next input message

            try
            {
                Thread.sleep(m_iIODelay);
            }
            catch (InterruptedException e) { };                              
            
            try 
            {
                rc = nativeportService.wPortGetReadCount(fd);
            }  
            catch (IOException io) 
            {
                // A failed poll skips only input for this pass; the next pass still sends output.
                continue;
            }                                               
            
            if (rc != 0) 
                processInput(rc);
	    }    
    } 
    
	/**
	 * Writes a command directly, bypassing the output queue. It returns 0 when the write returns
	 * without an exception, whatever count the write returned, and 111 on IOException.
	 */
	private synchronized int sendCommand(byte [] command, int length)
	{

	    int rc = 0;

		try 
		{                           
            if (m_bDumpOutput)
            {
                logMsg("<fjgpiohandler.sendCommand> sending output", 0);  
		        for (int i=0; i < length; i++)
		            logMsg("command[" + i + "] = " + byteToHex(command[i]), 0);        
            } 

            rc = nativeportService.wPortWrite(fd, command, length);	        
		}
        catch (IOException io) 
        {   
            logMsg("<fjgpiohandler.sendCommand> IOException= " + io.getMessage(), 0);
            return 111; 
        }
	    
	    return 0;
	    
	}

    /**
     * Sends the three-byte command ESC, 8, param through sendCommand and returns its result, 0 or
     * 111.
     */
    private int setASBMode(byte param)
    {

    	int result = 0;  
        byte [] command = new byte[3];			      
	
	    command[0] = 27;     // ESC
        command[1] = 0x8;
        command[2] = param;              
                
        result = sendCommand(command, 3);
        return result;
     
    }
	/**
	 * For rates of at least 19200, optionally tells the device to switch speed and then
	 * reconfigures the local port to match. Lower rates return 0 without touching either the
	 * device or the port.
	 */
	private int setBaud(int BaudRate, boolean SendCmd) 
	{
	    int result = 0;
		byte [] command = new byte[3];
	
		// Example: 9600 fails this test, so the method returns 0 and nothing changes.
		if (BaudRate >= 19200) 
	    {
    		if (SendCmd)
	    	{
                command[0] = 27;     // ESC
		        command[1] = 0x5;
                // Rate codes: 19200 is 2, 38400 is 3, 57600 is 4 and 115200 is 5; any other rate
                // keeps the array's default 0 as the third byte.
                switch (BaudRate)
                {
        			case 19200:
	        		    command[2] = 0x2;
		        	    break;

        			case 38400:
	        		    command[2] = 0x3;
		        	    break;
        			case 57600:
	        		    command[2] = 0x4; 
		        	    break;
        			case 115200:
	        		    command[2] = 0x5;
		        	    break;

                }  
                logMsg("<fjgpiohandler.setBaud> sending CMD to set baud to " + BaudRate, 0);
                result = sendCommand(command, 3);                
	    	   
                // The 2 s pause runs even when the send failed.
                try 
                {
                    // wait for response to be sent from the device before changing the baud rate
	                Thread.sleep(2000);
                } 
                catch (InterruptedException e) 
                { }
			}

            // A failed device command (111) leaves the local port settings unchanged.
            if (result == 0)
			{	
			    try
			    {
	                // Data bits, stop bit and parity come from the fields that getConfig loaded.
	                logMsg("<fjgpiohandler.setBaud> Setting port params", 0);
                    logMsg("<fjgpiohandler.setBaud> BaudRate = " + BaudRate, 0);
                    logMsg("<fjgpiohandler.setBaud> DataBits = " + m_iDataBits, 0);
                    logMsg("<fjgpiohandler.setBaud> StopBit = " + m_iStopBit, 0);
                    logMsg("<fjgpiohandler.setBaud> Parity = " + m_iParity, 0);

                    // set parameters
                    result = nativeportService.wPortSetParams(fd, BaudRate, m_iDataBits, m_iStopBit, m_iParity, 4);   
                    logMsg("<fjgpiohandler.setBaud> set PortParam result = " + result, 0);     

                    // At 57600 and above, hardware flow control, DTR and RTS are switched on and
                    // both buffers are purged; the returned result is that of the last call only,
                    // the purge.
                    if (BaudRate >= 57600) 
                    {
                        result = nativeportService.wPortSetHWFlowControl(fd, true);
                        logMsg("<fjgpiohandler.setBaud> set HWFlowCtl result = " + result, 0);   
                        result = nativeportService.wPortSetDTR(fd, true);
                        logMsg("<fjgpiohandler.setBaud> set DTR result = " + result, 0);      
                        result = nativeportService.wPortSetRTS(fd, true); 
                        logMsg("<fjgpiohandler.setBaud> set RTS result = " + result, 0);                          
                        result = nativeportService.wPortPurge(fd, true, true); 
                        logMsg("<fjgpiohandler.setBaud> PortPurge result = " + result, 0);    
                    }
                }
                catch (IOException io) 
		    {
                    logMsg("<fjgpiohandler.setBaud> IOException= " + io.getMessage(), 0);
                    return 111;
                }
            }
		}

        // Returns 0 when SendCmd is false and the rate is at least 19200 and the parameter calls
        // succeed, or the last native call's value.
        return result;
    }  	  

    /**
     * Stores the USB-mapped path when mapPortName resolves one, otherwise the configured name
     * unchanged.
     */
    protected void setPortName(String cfgPortName)          // override configuration port with a mapped value if USB used
    {
        String tmpPortName = mapPortName(cfgPortName);      // check for USB
        
        if ( tmpPortName != null)
        {
            m_strPortName = tmpPortName;
	    	logMsg("<fjgpiohandler.setPortName> override portname with mapPortName = " + m_strPortName, 0); 
	    }
	    else
        {
            m_strPortName = cfgPortName;
	    	logMsg("<fjgpiohandler.setPortName> override portname with cfgPortName = " + m_strPortName, 0);
        }	    
    }

	private int setUpGPIO()
	{

	    int result = 0;
		
		return result;

	} 	

	private void setUpPort() throws IOException   
	{
        int rc;
        // The port opens with the configured m_i* values (defaults 19200 baud, 8 data bits, 1 stop
        // bit, no parity).

        try 
        {

            // open the port
            fd = nativeportService.wPortOpen(m_strPortName);
        }
        catch (IOException io) 
        {   
            logMsg("<fjgpiohandler.setUpPort> nativeport wPortOpen exception = "+ io.getMessage(),0);
            throw io;
        }

		// The return codes of these setup calls are stored in rc but no later check reads them.
		rc = nativeportService.wPortSetParams(fd, m_iBaudRate, m_iDataBits, m_iStopBit, m_iParity, 4);      

        // set flow control
		rc = nativeportService.wPortSetDTR(fd, true);

		// purge port
		rc = nativeportService.wPortPurge(fd, true, true);   

        if (setUpGPIO() != 0)
            throw new IOException ("<fjgpiohandler.setUpPort> failed to setUpGPIO");
	    

    } 
	    
	
    /**
     * Registers a callback under a device type, opening the shared port first when no port is
     * open. If opening fails, a partly opened port is closed and the IOException reaches the
     * caller without the subscriber being added. Synchronized with unSubscribe, so the open check
     * and the registration cannot interleave with a shutdown.
     */
    public synchronized int subscribeGPIO(int iDevType, fjgpioevents objCallback, JposEntry je) throws IOException
	{

        if (! m_bEnableTrace)       // load the trace settings before opening the port
            super.getConfig(je);

        // Only the first subscriber's JposEntry configures the port; later subscribers reuse it as
        // it is.
        if (fd == 0)
        {
       		// get configuration information
		    getConfig(je);

		    // open the underlying port
		    try
		    {
              setUpPort();
		    }
		    catch (IOException io)
		    {
		        logMsg("<fjgpiohandler.subscribeGPIO> setUpPort error = " +io.getMessage(),0);
                // fd is nonzero only if wPortOpen succeeded before a later step failed.
                if (fd != 0)
                    closeGPIOService();
                throw io;
            }  

            logMsg("<fjgpiohandler.subscribeGPIO> wPortOpen successful; fd = " + fd + ", starting I/O thread", 0); 
        }
        
        // Also starts the I/O thread if none is running.
        addSubscriber(iDevType, objCallback, je);
        
		return 0;

	} 
    
    /**
     * Removes the first entry in the type's list whose logical name matches, and when the count
     * reaches zero, stops the I/O thread and closes the port. An unknown type leaves cbList null,
     * so nothing is removed.
     */
    public synchronized void unSubscribe(int iDevType, JposEntry je) throws IOException
    {
        String strName = "";
        CallBackListEntry tmp = null;        
        java.util.Collection cbList = null;
        Iterator lit;
        
        if (je.hasPropertyWithName("logicalName"))
            strName = (String) je.getPropertyValue("logicalName");
        
        switch (iDevType)
        {
            case 1:     // CMOS
                cbList = CMOSCallBackList;
                break;
                                            
            case 2:     // PSU
                cbList = PSUCallBackList;   
                break;
                    
            case 5:     // CD
                cbList = CDCallBackList;
                break;

        }
     
        
        if (cbList != null)
        {
            lit = cbList.iterator();   

            while (lit.hasNext())       
            {
                tmp = (CallBackListEntry) lit.next();  

                // The removal is followed at once by break, so the iterator is never advanced
                // after the list changed.
                if (tmp.strName.equals(strName))
                {                
                    cbList.remove(tmp); 
                    logMsg("<fjgpiohandler.unSubscribe> " + strName + " unsubscribed", 0);                      
                    break;
                }  
            }          
        }
            
        // The count drops on every call, whether or not an entry matched.
        iNumSubscribers --;
        
        if (iNumSubscribers <= 0)
        {
            logMsg("<fjgpiohandler.unSubscribe> no subscriber, terminating I/O thread",0); 
            // The thread sees this flag at the top of its next pass.
            bTerminate = true;
			
            try
            {
                // 500 ms lets the thread, which sleeps only m_iIODelay per pass, reach the flag
                // check before the port closes.
                Thread.sleep(500);
            }
            catch (InterruptedException e) { };            
           
			// Cleared so the next addSubscriber starts a new thread.
			readThread = null;
			
            m_strTraceFile = "";
            m_bEnableTrace = false;
			// Trace settings were cleared first, so the next subscribeGPIO reloads them with
			// super.getConfig.
			closeGPIOService();
		    
        } 
    }
    
}
