/*
 * Implements a JavaPOS scanner device service on top of a shared native handler that delivers raw
 * scanner frames through a callback. open waits on the handler's shared readiness flag, obtains
 * the handler, and builds the input queue and two semaphore objects with their events. claim
 * subscribes the inner callback class, sends the physical enable command and starts run on its own
 * thread. The callback queues frames while the device is enabled and signals the data-queued
 * event; run takes one frame at a time, optionally decodes it, and fires a DataEvent. Calls go
 * open, claim, setDeviceEnabled(true), setDataEventEnabled(true), and release and close undo them.
 */
package com.elralia.jpos.fjscanner9900;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeio9900.fjnative9900const;
import com.elralia.jpos.fjnativeio9900.fjnative9900events;
import com.elralia.jpos.fjnativeio9900.fjnative9900handler;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService17;

public class fjscanner9900 extends DeviceService implements Runnable, JposConst, ScannerConst, fjnative9900const, ScannerService17
{
	// declaration of objects and instances
	protected fjnative9900handler native9900Handler = null;
	protected EventCallbacks m_DCCallBack;
	/**
	 * Created by setEventCallBack during claim and handed to subscribe9900; release sets it to
	 * null so each claim subscribes a fresh instance.
	 */
	protected SCANNER9900Event ScannerCallBack;
	
	// misc. constants
	protected static final int scannerDataEventType		= 1;
	protected static final int scannerErrorEventType	= 2;
	protected static final int scannerStatusEventType	= 3;
	
	/**
	 * Callbacks given to open; run fires every DataEvent through them on the worker thread.
	 */
	protected EventCallbacks m_callBacks;
	
	protected boolean m_bDataEventEnabled;		/*	P-R/W	*/
	protected boolean m_bDecodeData;			/*	P-R/W	*/
	protected boolean m_bDeviceEnabled;
	protected boolean m_bClaimed;
	protected boolean m_bAutoDisable;
	protected boolean m_bTerminate;
	
	/**
	 * Set by run to the frame just taken from the queue, before the DataEvent fires; getScanData
	 * returns that same array.
	 */
	protected byte[] m_ScanData;				/*	P-R	*/
	/**
	 * Filled by decodeScanData when DecodeData is on, otherwise set to an empty array;
	 * m_ScanDataType is set to 0 in that case.
	 */
	protected byte[] m_ScanDataLabel;			/*	P-R	*/
	protected byte m_ScanDataType;				/*	P-R */
	
	protected String strScannerPortName		= "/dev/ttyS6";
	protected int fd 					= 0;
	protected int i_DataFormat			= 0;
	
	// handlers of required external native objects
	protected fjnativeiors232	myFJNativeIO	= null;
	
	protected Vector SCANNERInputQueue	= null;
	
	/**
	 * Each lock is a distinct String made with new, so no two locks share identity with each other
	 * or with an interned literal; this one guards every access to SCANNERInputQueue.
	 */
	protected final Object semSCANNERInputQueue	= new String("Scanner Input Queue Semaphore");
	
	protected final Object semSem1Access			= new String("Semaphore1 Access");
	protected final Object semSem2Access			= new String("Semaphore2 Access");
	protected final Object semSem3Access			= new String("Semaphore3 Access");
	
	protected semhandle m_Semaphore1;
	
	/**
	 * The order matters: run treats result bit 0x1 as m_Sem1Events[0] (terminate) and bit 0x2 as
	 * m_Sem1Events[1] (data events enabled).
	 */
	protected eventhandle[] m_Sem1Events = new eventhandle[2];
	protected eventhandle 	m_EvtTerminateDataThread;
	protected eventhandle 	m_EvtDataEventEnabled;
	
	protected semhandle m_Semaphore2;
	/**
	 * Holds only the data-queued event, which the callback and release set, and which claim and
	 * run (on finding the queue empty) reset.
	 */
	protected eventhandle[] m_Sem2Events = new eventhandle[1];
	protected eventhandle 	m_EvtDataQueued;
	
	protected boolean 		m_bFreezeEvents = false;
							
	// properties and defaults
	protected int 			m_iBaudRate = 9600;
	protected int 			m_iDataBits = 7;
	protected int 			m_iParity = 2;
	protected int 			m_iStopBit = 1;
	protected int			m_iCapPowerReporting = JPOS_PR_NONE;
	/**
	 * JavaPOS encodes versions as major*1000000 + minor*1000 + build, so 1007000 reads as 1.7.0,
	 * matching ScannerService17.
	 */
	protected int			m_iDeviceServiceVersion = 1007000;
	protected int			m_iPowerNotify = 0;
	protected int			m_iPowerState = JPOS_PS_UNKNOWN;		/*	P-R	*/
	/**
	 * JPOS_S_CLOSED until open succeeds; nearly every method checks it first and throws while
	 * closed.
	 */
	protected int			m_iState = JPOS_S_CLOSED;
	protected String		m_strCheckHealthText = "";
	protected String		m_strDeviceServiceDescription = "Acme Scanner Service  Copyright (C) 2001-2013  Acme Systems Ltd. All Rights Reserved.";
	protected String		m_strPhysicalDeviceDescription = "Acme 9900 Scanner";	/*	P-R	*/
	protected String		m_strPhysicalDeviceName = "Acme 9900 Scanner";		/*	P-R	*/
	
	private  String m_strTrace_Enable = "false";	
	
	/**
	 * Passed to subscribe9900 as the event sink; the scale methods exist only to satisfy
	 * fjnative9900events and do nothing here.
	 */
	protected class SCANNER9900Event implements fjnative9900events
	{
//-------------------------------------------------------	   
// SCALE events
//-------------------------------------------------------	    
	    public void receiveSCALEStatus(byte[] scaleData) throws JposException
	    {

	    }

	    public void receiveSCALEWeight(byte[] scaleData) throws JposException
	    {

	    }
	    
	    public void receiveSCALEADJStatus(byte[] scaleData) throws JposException
	    {

	    }
	    
	    public void receiveSCALEError(IOException ie) 
	    {
	    	
	    }
	    
	    public void receiveSCALEError(JposException ie) 
	    {
	    	
	    }
	    
//-----------------------------------------------------	    
// Scanner events
//-----------------------------------------------------	    	    
	    
        public void receiveSCANNERError(IOException ie) 
        {
        	// Scanner I/O errors are only printed to standard output; they change no state and
        	// never reach the application.
        	ie.printStackTrace(System.out);
        }
        
        /**
         * The whole scannerData array is queued and iOffset and iLen are ignored, so run treats
         * the array's full length as one frame.
         */
        public void receiveSCANNERData(byte[] scannerData, int iOffset, int iLen)
        {
        	// Frames arriving while m_bDeviceEnabled is false are dropped, including those between
        	// claim and setDeviceEnabled(true), since claim enables physically without setting
        	// this flag.
        	if (! m_bDeviceEnabled) 
        	{
        		return;
        	}
        	
        	synchronized (semSCANNERInputQueue)
        	{
        		SCANNERInputQueue.addElement(scannerData);
        		
        		// Setting the event inside the queue lock pairs with run, which resets it under
        		// the same lock only when the queue is empty, so a new frame can't be followed by
        		// a stale reset.
        		synchronized (semSem2Access)
        		{
        			m_Semaphore2.setEvent(m_EvtDataQueued);
        		}
        	}
        }
	}

    public fjscanner9900()
    {
    	System.out.println("<fjscanner9900> DS Loaded");
    }
    
	// convert a byte to their hex string equivalent
	private static String byteToHex(byte b)
	{
	    // For negative bytes the arithmetic yields b+256: for -1, ~(1)+1 is -1 and & 0xff gives
	    // 255, so "ff". There is no zero padding, so 10 gives "a", not "0a".
	    String hexStr = "";
	    int j = 0;
	    
	    if (b < 0)
	    {
	        j = ~(b * -1) + 1 & 0xff;
	        hexStr = Integer.toHexString(j);
	    }    	
	    else
	    {
	    	j = b;
	    	hexStr = Integer.toHexString(j);	    	
	    }

	    return hexStr;
	}    
	     
	// To verify if the Service is operational 
    public void checkHealth(int level) throws JposException
    {
    	// The three preconditions are checked in order opened, claimed, enabled, each throwing its
    	// own error code.
    	int rc = 0;
    	
    	if (m_iState == JPOS_S_CLOSED)
    		throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.checkHealth> service not opened");
    	
    	if (! m_bClaimed)
    		throw new JposException(JPOS_E_NOTCLAIMED,"<fjscanner9900.checkHealth> service is not claimed");
    	
    	if (! m_bDeviceEnabled)
    		throw new JposException(JPOS_E_DISABLED, "<fjscanner9900.checkHealth> device is disabled");
    	
    	switch (level)
    	{
    		case JPOS_CH_INTERNAL:
    			rc = doCheckHealthInternal();
    			break;
    		
    		case JPOS_CH_EXTERNAL:
    			rc = doCheckHealthExternal();
    			break;
    		
    		case JPOS_CH_INTERACTIVE:
    		    rc = doCheckHealthInteractive();
    			break;
    		
    		// An unknown level yields JPOS_E_ILLEGAL, and the thrown message carries whatever text
    		// the last check left in m_strCheckHealthText.
    		default:
    			rc = JPOS_E_ILLEGAL;
    			break;
    	}
    	
    	// Only the internal level returns JPOS_SUCCESS; external and interactive return
    	// JPOS_E_ILLEGAL, so those levels always throw.
    	if (rc != JPOS_SUCCESS)
    		throw new JposException(rc, "<fjscanner9900.checkHealth> error "+m_strCheckHealthText);
    }
		
	public void claim(int timeout) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "<fjscanner9900.claim> service not opened");	
		
		// A second claim while claimed returns without subscribing again or starting another
		// thread.
		if (m_bClaimed)
			return;
		
		// The callback must exist before subscribe9900, which receives it.
		setEventCallBack();
		
		try
		{
			logMsg(" <fjscanner9900.claim> before subscribing", 0);
			
			// Byte 2 is the same value passed in every handler call in this class; a non-success
			// result aborts the claim before any enable command or thread start.
			int iResult	= native9900Handler.subscribe9900((byte) 2, ScannerCallBack, jposEntry);
			if (iResult != JPOS_SUCCESS)
				throw new JposException(JPOS_E_FAILURE, " <fjscanner9900.claim> Scanner is not claimed. Failed in subscribing fjnative9900: "+iResult);
			logMsg(" <fjscanner9900.claim> after subscribing", 0);			
			// Carries the trace setting read by getConfig or changed by directIO over to the
			// handler.
			native9900Handler.enableTrace((byte) 2, m_bEnableTrace);
		}
		catch (IOException ioe)
		{
			throw new JposException(JPOS_E_FAILURE, "<fjscanner9900.claim> fail to subscribe fj9900 service wrapper");			
		}
		
		// The enable command goes through fj9900Output and therefore needs the handler
		// subscription made above; a failure here throws and leaves the service unclaimed.
		setPhysicalEnable(true);
		logMsg("<fjscanner9900.claim()> setPhysicalEnabled(true) completed", 0);				
		
		m_bTerminate = false;
		
		// Both events are reset before the thread starts so a terminate or data signal left by a
		// previous release doesn't end or wake the new thread at once.
		synchronized (semSem1Access)
		{
		    m_Semaphore1.resetEvent(m_EvtTerminateDataThread);					
		}
		
		synchronized (semSem2Access)
		{
		    m_Semaphore2.resetEvent(m_EvtDataQueued);					
		}
		
		// The thread starts before m_bClaimed is set; run never reads m_bClaimed.
		new Thread(this).start();
		
		m_bClaimed = true;	
	}

	public void clearInput() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "<fjscanner9900.clearInput> service not opened");	
		
		if (! m_bClaimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "<fjscanner9900.clearInput> service is not claimed");	
		
		// Drops every frame still waiting, then reports the state as idle.
		synchronized (semSCANNERInputQueue)
		{
			SCANNERInputQueue.removeAllElements();
		}
		
		m_iState = JPOS_S_IDLE;		
	}

	public void close() throws JposException
	{
		// handle the services was never opened
		// raise an error exception
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.close> serivce is not opened");
		
		// Releasing first signals the worker thread and unsubscribes before the semaphores and
		// queue it uses are set to null.
		if (m_bClaimed)
			release();
		
		m_iState = JPOS_S_CLOSED;
		
		// After this point, a second open creates fresh events and semaphores. m_Sem1Events and
		// m_Sem2Events are left null here, and open allocates them again.
		m_EvtTerminateDataThread 	= null;
		m_EvtDataQueued			= null;
		m_EvtDataEventEnabled			= null;
		m_Sem1Events			= null;
		m_Sem2Events			= null;
		
		// release Semaphores
		m_Semaphore1 = null;
		m_Semaphore2 = null;
		
		// cleanup before exit
		// destroy the Scanner port queue
		SCANNERInputQueue = null;
		
		// destory the fjnativeio handler
		myFJNativeIO = null;
		
		// force the garbage collection
		System.gc();
	}
	
	// map the symbology identifier at offset 3 to a ScanDataType and copy the label that follows it
	private void decodeScanData(byte[] scanData, int iLen)
	{
		// The symbology identifier is the byte at offset 3. For 'D' and for 'FF', Index moves past
		// the extra identifier byte, so the label starts one byte later and is one byte shorter.
		// A 15-byte data length gives a 14-byte label, or 13 bytes after a two-byte identifier.
		int Index = 3;
		// run only decodes when frame length minus 5 is positive, so frames here are at least 6
		// bytes and offset 3 exists.
		switch (scanData[Index])
		{
            // UPC-A
            case 'A':
                // Within a letter, the data length picks between two type codes: for 'A', iLen 14
                // gives 111 and iLen 13 gives 101.
                if (iLen > 13)
                {
                    m_ScanDataType = 111;
                }
                else
                {
                    m_ScanDataType = 101;
                }
    		    break;

            case 'D':
                m_ScanDataType = 115;
                Index += 1;
    			break;

            // UPC-E
            case 'E':
                if (iLen > 8)
                {
                    m_ScanDataType = 112;
                }
                else
                {
                    m_ScanDataType = 102;
                }
    			break;

            case 'F':
                // Only for a second 'F' does the index advance; a single 'F' chooses 119 or 104 by
                // whether iLen exceeds 14.
                if (scanData[Index+1] == 'F')
                {
                    if (iLen > 10)
                    {
                        m_ScanDataType = 118;
                    }
                    else
                    {
                        m_ScanDataType = 103;
                    }
                    Index += 1;
                }
                else if (iLen > 14)
                {
                    m_ScanDataType = 119;
                }
                else
                {
                    m_ScanDataType = 104;
                }
                break;

                // Code 39
            case 'M':
                m_ScanDataType = 108;
    			break;

            case 'N':
                m_ScanDataType = 107;
    			break;

            case 'O':
                m_ScanDataType = 105;
    			break;

            case 'P':
                m_ScanDataType = 106;
    			break;

            default:
                // An unknown identifier gives type 0, but the label is still copied starting at
                // offset 4.
                m_ScanDataType = 0;
    			break;
		}
		
		// The label is what follows the identifier, up to the ETX.
		m_ScanDataLabel = new byte[iLen + 2 - Index]; 
		// Trace for a 20-byte frame: iLen is 15, Index stays 3, the label covers offsets 4 to 17,
		// and the frame's last two bytes are left out.
		for (int i = 0; i < m_ScanDataLabel.length; i++)
		{
		    m_ScanDataLabel[i] = scanData[Index+i+1];
		}
	}
	
	public void deleteInstance() throws JposException
	{
		
	}
	
	public void directIO(int command, int[] data, Object object) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.checkHealth> service not opened");
		
		if (! m_bClaimed)
			throw new JposException(JPOS_E_NOTCLAIMED,"<fjscanner9900.checkHealth> service is not claimed");
		
		// Command 0 does nothing; 1 and 2 switch tracing on or off here and in the handler when it
		// exists; data and object are not read.
		switch (command)
		{
			case 0:
				break;
			
			case 1:
				m_bEnableTrace = true;
				logMsg("<fjscanner9900.directIO> trace enabled", 0);
				if (native9900Handler != null)
        			native9900Handler.enableTrace((byte) 2, m_bEnableTrace);
				break;
			
			case 2:
				logMsg("<fjscanner9900.directIO> trace disabled", 0);
				m_bEnableTrace = false;
				if (native9900Handler != null)
        			native9900Handler.enableTrace((byte) 2, m_bEnableTrace);
				break;
				
			default:
				logMsg("<fjscanner9900.directIO> undefined command: "+command, 0);
				// Any other command throws JPOS_E_ILLEGAL with the command number as the extended
				// code.
				throw new JposException(JPOS_E_ILLEGAL, command, "<fjscanner9900.diretIO> undefined command: "+command);
		}
	}
	
	protected int doCheckHealthExternal()
	{
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
        
        return JPOS_E_ILLEGAL;		
	}
	
	protected int doCheckHealthInteractive()
	{
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
        
        return JPOS_E_ILLEGAL;
	}
	
	protected int doCheckHealthInternal()
	{
		m_strCheckHealthText = "Internal HCheck: Successful";
		
		return JPOS_SUCCESS;
	}

	/**
	 * Synchronized so enable and disable commands from claim, setDeviceEnabled, release and run's
	 * auto-disable are sent one at a time.
	 */
	public synchronized void fj9900Output(int i_scannerCommand) throws JposException
	{
		byte[] fj9900Command	= { 0 };
		
		fj9900Command = native9900Handler.makefj9900Command(i_scannerCommand);
		
		logMsg("<fjscanner9900.fj9900Output> send command: "+i_scannerCommand, 0);
		
		try
		{
			// An IOException from the handler becomes JPOS_E_FAILURE, which setPhysicalEnable and
			// setDeviceEnabled rewrap again.
			native9900Handler.output9900Device((byte) 2, fj9900Command, fj9900Command.length);
		}
		catch (IOException ioe)
		{
			throw new JposException(JPOS_E_FAILURE, "<fjscanner9900.fj9900Output> fail to send command");
		}
	}
	
	public boolean getAutoDisable() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getAutoDisable> service not opened");
		
	    return m_bAutoDisable;		
	}
	
	public int getCapPowerReporting() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getCapPowerReporting> service not opened");
		
	    return m_iCapPowerReporting;		
	}
	
	public String getCheckHealthText() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getCheckHealthText> service not opened");
		
	    return m_strCheckHealthText;		
	}
	
	public boolean getClaimed() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getClaimed> service not opened");
		
	    return m_bClaimed;		
	}
	
	protected void getConfig(JposEntry je)
	{
		// This local shadows the field of the same name, which stays "false".
		String m_strTrace_Enable = "false";
		
		super.getConfig(je);
	
		if (je != null)
		{
			m_bEnableTrace = false;
			
			if (je.hasPropertyWithName("trace"))
				m_strTrace_Enable = (String) je.getPropertyValue("trace");
			
			// Tracing turns on only when the "trace" property is exactly "true"; "TRUE" leaves it
			// off, and a null entry keeps the previous m_bEnableTrace.
			if ("true".equals(m_strTrace_Enable))
				m_bEnableTrace = true;			
		}
	}
	
	public int getDataCount() throws JposException
	{
		int iCount = 0;
	
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getDataCount> service not opened");
		
		synchronized (semSCANNERInputQueue)
		{
			// Counts frames still waiting, including ones held while data events are disabled or
			// frozen.
			iCount = SCANNERInputQueue.size();
		}
		
		return iCount;
	}
	
	public boolean getDataEventEnabled() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getDataEventEnabled> service not opened");
		
		return m_bDataEventEnabled;		
	}
	
	public boolean getDecodeData() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getDecodeData> service not opened");
		
		return m_bDecodeData;		
	}
		
	public boolean getDeviceEnabled() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getDeviceEnabled> service not opened");
		
		return m_bDeviceEnabled;		
	}
	
	public String getDeviceServiceDescription() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getDeviceServiceDescription> service not opened");
		
		return m_strDeviceServiceDescription;		
	}
	
	public int getDeviceServiceVersion() throws JposException
	{
		// No closed check here, so the version is readable before open; getState behaves the same.
		return m_iDeviceServiceVersion;		
	}
	
	public boolean getFreezeEvents() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getFreezeEvents> service is not opened");
		
		return m_bFreezeEvents;		
	}
	
	public String getPhysicalDeviceDescription() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getPhysicalDeviceDescription> service not opened");
		
		return m_strPhysicalDeviceDescription;		
	}
	
	public String getPhysicalDeviceName() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getPhysicalDeviceName> service not opened");
		
		return m_strPhysicalDeviceName;		
	}
	
	public int getPowerNotify() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getPowerNotify> service not opened");
		
		return m_iPowerNotify;		
	}
	
	public int getPowerState() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getPowerState> service not opened");
		
		return m_iPowerState;		
	}
	
	public byte[] getScanData() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getScanData> service not opened");
		
		return m_ScanData;		
	}
	
	public byte[] getScanDataLabel() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getScanDataLabel> service not opened");
		
		return m_ScanDataLabel;		
	}
	
	public int getScanDataType() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.getScanDataType> service not opened");
		
		return m_ScanDataType;		
	}
	
	public int getState() throws JposException
	{
	    return m_iState;		
	}
	
	protected void init9900Handler() throws JposException
	{
		// The handler is obtained once and kept across close, which does not clear it, so a later
		// open reuses the same instance.
		if(native9900Handler == null)
		{
			native9900Handler = fjnative9900handler.getFJNative9900Wrapper();		
			if (native9900Handler == null)
		    	throw new JposException(JPOS_E_FAILURE, "<fjscanner9900.init9900Handler> fail to create fj9900 Wrapper");
		}
	}
		
	protected void logMsg(String msg, int iLevel)
	{
		super.logMsg(msg, iLevel);
	}
	
	private void myDebugStop()
	{
		// Set break point on this method for debugging.
	}
	
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		// Opening an open service throws JPOS_E_ILLEGAL rather than JPOS_E_CLOSED.
		if (m_iState != JPOS_S_CLOSED)
			throw new JposException(JPOS_E_ILLEGAL,"<fjscanner9900.open> service already opened");
		
		getConfig(jposEntry);
		
		// We are about to create the Native Handler.  Unless the ready flag is -1, wait until
		// it reaches 2, which is set after the create has completed and has been initialized
		if( fjnative9900handler.m_iObjFJNative9900WrapperReady == -1)
		{
			logMsg(" <fjscanner9900.open> fjnative9900handler.m_iObjFJNative9900WrapperReady: "+fjnative9900handler.m_iObjFJNative9900WrapperReady, 1);
		}
		else
		{
			// Polls every 1000 ms with no upper bound until some service sets the shared flag to
			// 2; a flag of -1, left by a failed initialization, skips the wait so this open
			// retries.
			while (fjnative9900handler.m_iObjFJNative9900WrapperReady != 2)
			{
				logMsg(" <fjscanner9900.open> before call waitABit() fjnative9900handler.m_iObjFJNative9900WrapperReady: "+fjnative9900handler.m_iObjFJNative9900WrapperReady, 1);
				waitABit(1000);
			}
		}
		
		try
		{
			// The flag reads 1 while initialization runs, 2 on success and -1 on failure, so other
			// services opening the same handler wait or retry accordingly.
			fjnative9900handler.m_iObjFJNative9900WrapperReady = 1;
			logMsg(" <fjscanner9900.open> before call init9900Handler(), fjnative9900handler.m_iObjFJNative9900WrapperReady: "+fjnative9900handler.m_iObjFJNative9900WrapperReady, 1);
			init9900Handler();			
			fjnative9900handler.m_iObjFJNative9900WrapperReady = 2;
		}
		catch (JposException e)
		{
			fjnative9900handler.m_iObjFJNative9900WrapperReady = -1;
			throw new JposException(JPOS_E_FAILURE, "<fjscanner9900.open> failed in init9900Handler()");	
		}
		
		// create the Native SCANNER port input queue
		if (SCANNERInputQueue == null)
		{
			// An existing queue is kept; close sets it to null, so a reopen gets a new empty one.
			SCANNERInputQueue = new Vector();
		}
		
		m_callBacks 			= cb;
		
		// Every open resets these properties to false, whatever they were before a previous close.
		m_bDataEventEnabled			= false;
		m_bDeviceEnabled			= false;
		m_bClaimed					= false;
		m_bDecodeData				= false;
		m_bFreezeEvents				= false;
		m_bAutoDisable				= false;
		m_bTerminate				= false;
		
		// Fresh semaphores and events are built on each open because close sets the previous ones
		// to null.
		m_Semaphore1 				= new semhandle();
		m_Semaphore2 				= new semhandle();
		
		m_EvtTerminateDataThread 	= new eventhandle(false, false);
		m_EvtDataQueued				= new eventhandle(false, false);
		m_EvtDataEventEnabled		= new eventhandle(false, false);
		
		// Events for Semaphore1
		m_Sem1Events		= new eventhandle[2];
		m_Sem1Events[0]		= m_EvtTerminateDataThread;
		m_Sem1Events[1]		= m_EvtDataEventEnabled;
		
		// assign events to Semaphore1
		m_Semaphore1.setSemaphore(m_Sem1Events);		
		
		// Events for Semaphore2
		m_Sem2Events		= new eventhandle[1];
		m_Sem2Events[0]		= m_EvtDataQueued;
		
		// assign events to Semaphore2
		m_Semaphore2.setSemaphore(m_Sem2Events);		
		
		m_iState = JPOS_S_IDLE;
	}

	public void release() throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.release> service not opened");
		if (! m_bClaimed)
			throw new JposException(JPOS_E_NOTCLAIMED,"<fjscanner9900.release> service is not claimed");
		
		// Disabling the device first sends the physical disable command and makes the callback
		// drop any further frames.
		setDataEventEnabled(false);
		setDeviceEnabled(false);
		
		// unsubscribe all services associated with the device
		try
    	{
    		// If unsubscribing fails, the exception leaves before the worker is signalled, and
    		// m_bClaimed stays true.
    		native9900Handler.unSubscribe9900((byte) 2);
    	}
    	catch (IOException ioe)
    	{
    		throw new JposException(JPOS_E_FAILURE, "<fjscanner9900.release> fail to unsubscribe KBD service event handler");
    	}		
				    	
    	synchronized (semSem1Access)
    	{
    	    // The terminate event wakes run from its first wait; the data-queued event below wakes
    	    // it from the second, after which it loops back and finds terminate set.
    	    m_Semaphore1.setEvent(m_EvtTerminateDataThread);
    	}
    	
    	synchronized (semSem2Access)
    	{
    	    m_Semaphore2.setEvent(m_EvtDataQueued);
    	}
  	    
    	synchronized (semSCANNERInputQueue)
    	{
    	    SCANNERInputQueue.removeAllElements();			
    	}
    	
    	if (ScannerCallBack != null)
    	{
    		ScannerCallBack = null;
    	}
    	
    	// Catches any frame queued between the first clear and this one.
    	synchronized (semSCANNERInputQueue)
    	{
    		if (SCANNERInputQueue.size() > 0)
    		{
    			SCANNERInputQueue.removeAllElements();
    		}
    	}
    	
    	m_bClaimed = false;		
	}
	
	public void run()
	{
		byte[] ScannedData = new byte[1];
		int m_iDataLength 	= 0;
		int iEvtIndex = 0;
		boolean bGotEvent = false;
		byte[] byScanData = new byte[0];
		
		while (m_bTerminate == false)
		{
			// Blocks, with -1 as the timeout argument, until the terminate or data-events-enabled
			// event is set.
			iEvtIndex = m_Semaphore1.waitForMultipleObjects(-1);
			
			// Terminate is tested first, so it wins when both bits are set at once.
			if((iEvtIndex & 0x00000001) == 0x00000001)
				break;
			else if ((iEvtIndex & 0x00000002) == 0x00000002)
			{
			  	iEvtIndex = m_Semaphore2.waitForMultipleObjects(-1);
			    if (m_bTerminate == true)
			        break;
			    
	            // While data events are off or events are frozen, the frame stays in the queue for
	            // a later pass.
	            if (m_bDataEventEnabled && !m_bFreezeEvents)
	            {
	                bGotEvent = false;

	                synchronized (semSCANNERInputQueue)
	                {
	                	if (SCANNERInputQueue.size() > 0)
	                	{
	                        Object obj 		= SCANNERInputQueue.firstElement();

	                        byte[] byScanned 	= (byte[]) obj;
	                        // Frame length minus 5 is the data length: a 20-byte frame gives 15,
	                        // and frames of 5 bytes or fewer give zero or less.
	                        m_iDataLength		= byScanned.length - 5;

	                        m_ScanData = new byte[byScanned.length];
	                        // m_ScanData ends up referring to the dequeued array itself, not to
	                        // the array allocated on the line before.
	                        m_ScanData = byScanned;

	                        bGotEvent = true;
	                        
	                        // One frame per pass; with more queued, the data-queued event stays
	                        // set so the next pass proceeds without blocking.
	                        SCANNERInputQueue.removeElementAt(0);
	                        logMsg("<fjscanner9900.ProcessDataThread.run> dequeue scan data ", 0);
	                        bGotEvent = true;
	                	}
	                	else
	                	{
	                		synchronized (semSem2Access)
	                		{
	                		    // Reset under the queue lock so the next pass blocks until the
	                		    // callback adds a frame and sets the event again.
	                		    m_Semaphore2.resetEvent(m_EvtDataQueued);
	                		}
	                	}
	                }
	                
	                if (bGotEvent)
	                {
	                    // Frames of 5 bytes or fewer are treated as replies to enable or disable
	                    // commands and fire no event.
	                    if (m_iDataLength > 0)
	                    {
	                        try
	                        {
	                            // Data events go off during delivery, which also resets the
	                            // Semaphore1 event, so no other frame is taken while the
	                            // application reads the scan properties.
	                            setDataEventEnabled(false);
	                        }
	                        catch (JposException je) {	}

	                        // With AutoDisable on, the device is physically disabled before the
	                        // event is delivered and stays disabled afterward. A failure in
	                        // this step is ignored.
	                        if (m_bAutoDisable)
	                        {
	                            try
	                            {
	                                setDeviceEnabled(false);
	                            }
	                            catch (JposException je) { }                        	
	                        }
	                        
		                	if (m_bDecodeData)
		                	{
		                		// Decoding reads the symbology byte at offset 3. It copies
		                		// the bytes that follow it, or that follow the second
		                		// identifier byte for 'D' and 'FF'.
		                		decodeScanData(m_ScanData, m_iDataLength);
		                	}
		                	else
		                	{                      	
		                		m_ScanDataLabel 	= new byte[0];
							    m_ScanDataType 	= 0;
		                	}
	                        
	                        logMsg("<fjscanner9900.run> fire data event", 0);
	                        // Fired on the worker thread with status 0; the application reads the
	                        // data through the getScanData methods.
	                        m_callBacks.fireDataEvent(new DataEvent("Scanner", 0));

	                        try
	                        {
	                            // Data events are turned back on automatically once the callback
	                            // returns, so the application need not set DataEventEnabled again.
	                            setDataEventEnabled(true);
	                        }
	                        catch (JposException je) { }
	                    }
	                    else
	                    {
	                        logMsg("  <fjscanner9900.run> recevied physical enable/disable response code", 0);
	                    }
	                }
	            }
			}
		}
	}	
	
	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.setAutoDisable> service not opened");
		
        m_bAutoDisable	= autoDisable;	
	}
	
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_ILLEGAL,"<fjscanner9900.setDataEventEnabled> service is not opened");
		// The event set or reset here gates run's first wait, so this flag controls whether queued
		// frames are delivered.
		m_bDataEventEnabled = dataEventEnabled;
		
		if(m_bDataEventEnabled)
			m_Semaphore1.setEvent(m_EvtDataEventEnabled);
		else
			m_Semaphore1.resetEvent(m_EvtDataEventEnabled);
	}
	
	public void setDecodeData(boolean decodeData) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.setDecodeData> service not opened");
		m_bDecodeData = decodeData;
	}
	
	public void setDeviceEnabled(boolean bDeviceEnabled) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.setDeviceEnabled> service not opened");
		
		// Requires a claim because the change sends a physical command through the subscribed
		// handler.
		if (! m_bClaimed)
			throw new JposException(JPOS_E_NOTCLAIMED,"<fjscanner9900.setDeviceEnabled> service is not claimed");
		
		try
		{
			setPhysicalEnable(bDeviceEnabled);
		}
		catch (JposException je)
		{
		    throw new JposException(JPOS_E_FAILURE, "<fjscanner9900> setDeviceEnabled( " + bDeviceEnabled + " ) failed");
		}
		
		// Updated only after the physical command succeeds, so on failure the previous value
		// stays.
		m_bDeviceEnabled = bDeviceEnabled;
	}

	protected void setEventCallBack() throws JposException
	{
		// Reuses the existing callback within one claim cycle; release sets it to null so the next
		// claim builds a new one.
		if (ScannerCallBack == null)
		{
			ScannerCallBack = new SCANNER9900Event();			
		}
	}
	
	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.setFreezeEvents> service is not opened");
		
        m_bFreezeEvents = freezeEvents;		
	}
	
	protected void setPhysicalEnable(boolean bEnable) throws JposException
	{
		try
		{
            if (bEnable)
            {
            	// Codes 8 and 9 are turned into device bytes by the handler's makefj9900Command;
            	// any failure becomes JPOS_E_FAILURE naming the requested state.
            	fj9900Output(8);
            }
            else
            {
            	fj9900Output(9);
            }
		}
		catch (JposException je)
		{
		    throw new JposException(JPOS_E_FAILURE, "<fjscanner9900> setPhysicalEnabled( " + bEnable + " ) failed");
		}
	}
	
	public void setPowerNotify(int powerNotify) throws JposException
	{
		// Without power reporting, enabling notification is rejected with JPOS_E_ILLEGAL before
		// the closed check runs.
		if(m_iCapPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED)
			throw new JposException(JPOS_E_ILLEGAL, "<fjscanner9900.setPowerNotify> not supported");
		if (m_iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED,"<fjscanner9900.setPowerNotify> service not opened");
		else
			m_iPowerNotify = powerNotify;
	}
	
	private void waitABit(int iElapseTime)
	{
		logMsg(" <fjscanner9900.waitABit> wait a bit, \tiElapseTime: "+iElapseTime, 0);
		
		try	
		{
			// An interrupt ends the sleep early and is ignored; the polling loop in open just
			// checks the flag again.
			Thread.sleep(iElapseTime);
		}
		catch (InterruptedException ie)
		{}    	
		
		return;
	}
	
}
