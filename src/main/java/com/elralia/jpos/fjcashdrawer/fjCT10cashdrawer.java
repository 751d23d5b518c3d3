/*
 * Implements a JavaPOS CashDrawer service over a CT10 native wrapper. open fetches the native
 * handlers, builds the semaphores and starts a beep thread; claim subscribes the callbacks and
 * starts an event thread; release and close undo these steps. Drawer state reaches the service
 * only through CashDrawerEvents, whose status bytes go to processCT10CDStatus, which updates
 * m_DrawerOpened, wakes a blocked openDrawer or waitForDrawerClose, and queues a CEvent. doEvents,
 * running on the event thread, pops queued events in order and fires StatusUpdateEvents while the
 * device is enabled and events are not frozen. Getters need open, openDrawer and
 * waitForDrawerClose also need the device enabled, and status arrives only while claim's CT10
 * subscription is active.
 */
package com.elralia.jpos.fjcashdrawer;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeioct10.fjnativect10events;
import com.elralia.jpos.fjnativeioct10.fjnativect10handler;
import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.awt.Toolkit;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService17;
import jpos.services.EventCallbacks;

/**
 * JavaPOS CashDrawer Service.
 * Support CT10 family cash drawer
 * </p>
 * <b> JCL Parameter:<b>
 * <p><b>kbdtype</b><br> 1=FJ133, 2=FJ92, 3=JAVA native<br> Default=1.
 * <p><b>CDTypeFJ</b><br> set false for KENT cash drawer<br> Default=true (FJ CD).
 * 
 */
public class fjCT10cashdrawer extends DeviceService implements Runnable, CashDrawerService17, JposConst
{
    /** 
     ************************************************************************* 
     *  <p> EventThread Class. </p>  
     *  <p> Runs the loop that delivers queued Drawer Open and Drawer Close events. </p> 
     *  
     *************************************************************************
     */ 
    private static class EventThread extends Thread
    {
        /**
         * Service whose doEvents loop this thread runs; doEvents returns only when a terminate
         * event is signalled or m_bTerminated is set, and the thread then ends.
         */
        private final fjCT10cashdrawer cashDrawer;
        private EventThread(fjCT10cashdrawer appCashDrawer)
        {
            cashDrawer = appCashDrawer;
        }

        /**
         * Started by claim and joined by release, so a new EventThread is built for each claim.
         */
        public void run()
        {
            cashDrawer.logMsg("  <fjCT10cashdrawer.EventThread> "
                             + "started", 0);
            cashDrawer.doEvents();
        }
    }

    /** 
     ************************************************************************* 
     *  <p> CEvent Class. </p>  
     *  <p> Used for Queuing Status Events </p> 
     *  
     *************************************************************************
     */ 
    class CEvent
    {
		 /**
		  * processCT10CDStatus stores 1 for opened and 0 for closed, and doEvents fires a
		  * StatusUpdateEvent only for these two values.
		  */
		 int DrawerStatus;
    }

    private boolean m_Claimed = false;
    private boolean m_DeviceEnabled = false;
    private String m_DeviceServiceDescription = "Fujitsu Cash Drawer";

    private EventCallbacks m_Callbacks;
	private byte   m_EventType      = 0; //Event Queueing 
    /**
     * Last reported state, 0 or 1 once processCT10CDStatus has run. The start value (byte)0xAA
     * equals neither, so the first status report after loading always counts as a change and
     * queues an event.
     */
    private byte   m_PreviousStatus = (byte)0xAA;
	/**
	 * Selects the one bit of the first status byte that processCT10CDStatus reads; for example
	 * 0x06 & 0x04 gives 4, taken as 1, while 0x03 & 0x04 gives 0.
	 */
	private byte   m_StatusMask = 0x04;
    /**
     * Set alongside m_DrawerOpened in processCT10CDStatus and cleared by open.
     */
    private boolean  m_CDStatus = false;
    private boolean  m_CapStatus = false;
    /**
     * Drawer state as last reported by the native status callback; read by getDrawerOpened,
     * openDrawer, waitForDrawerClose and the beep loop in run.
     */
    private boolean  m_DrawerOpened = false;
	private Thread   m_InputThread;

    /**
     * Beep settings read by run and passed to outputTone; waitForDrawerClose overwrites all three,
     * after validation, before it wakes the beep thread.
     */
    private int m_iFrequency = 1200;  // Beep Frequency
    private int m_iDuration = 1 ;     // Beep Duration
    private int m_iDelay = 1 ;        // Delay between Beeps
	/**
	 * Milliseconds openDrawer waits on m_Semaphore3 for the callback to report the drawer open
	 * before failing.
	 */
	private int m_iOpenDrawerTimeout = 3000;  // Timeout for openDrawer 
    /**
     * Identifier passed to every nativect10Handler call; getConfig sets it to 1 or 2 from
     * DrawerNumber.
     */
    private int m_iCashDrawerType;
    /**
     * Replaced by getConfig, which uses 1 as its own default; type 3 uses the Java toolkit beep
     * and skips all keyboard handler work.
     */
    private int m_iKeyboardType = 3;  // 3 = JAVA native
    /**
     * When false, processCT10CDStatus inverts the masked status bit, so a set bit means closed.
     */
    private boolean m_bCDTypeFJ = true;

	/**
	 * Set by close to end both the run beep loop and the doEvents loop; cleared again by open.
	 */
	private boolean  m_bTerminated   = false;
	/**
	 * Tells processCT10CDStatus to signal m_Semaphore1 on a close; set and tested under
	 * m_CloseLock.
	 */
	private boolean  m_bWaitingForDrawerClose = false;
	/**
	 * Held by waitForDrawerClose while it tests m_DrawerOpened and sets m_bWaitingForDrawerClose,
	 * and by processCT10CDStatus while it records a close, so a close cannot land between that
	 * test and that flag and leave the waiter unsignalled.
	 */
	private final Object m_CloseLock = new Object();
	/**
	 * Tells processCT10CDStatus to signal m_Semaphore3 when the drawer opens; set by openDrawer
	 * around its timed wait.
	 */
	private boolean  m_bWaitingForDrawerOpen = false;

	/**
	 * Built with new String so each lock is a distinct object rather than the shared interned
	 * literal. This one guards the set and reset of m_EvtFreezeEvents in setFreezeEvents.
	 */
	final Object semSem4Access = new String("Semaphore4 Access");
	/**
	 * Guards the set and reset of m_EvtEventReady between queueStatusUpdateEvent and doEvents.
	 */
	final Object semSem5Access = new String("Semaphore5 Access");

    /**
     * Each semhandle waits on the eventhandle array given to setSemaphore in open; this one
     * carries the drawer-close signal to waitForDrawerClose.
     */
    private semhandle m_Semaphore1;
    private eventhandle[] m_Sem1Events = new eventhandle[1];
    private eventhandle m_EvtWaitForDrawerClose;

    /**
     * Wakes the beep loop in run; set by waitForDrawerClose after its timeout and by close so the
     * loop can see m_bTerminated.
     */
    private semhandle m_Semaphore2;
    private eventhandle[] m_Sem2Events = new eventhandle[1];
	private eventhandle m_EvtStartBeep;

    /**
     * Carries the drawer-open signal from processCT10CDStatus to openDrawer.
     */
    private semhandle m_Semaphore3;
    private eventhandle[] m_Sem3Events = new eventhandle[1];
	private eventhandle m_EvtWaitForDrawerOpen;

	/**
	 * Index 0 is the terminate event, shared with m_Semaphore5; index 1 is set while events are
	 * not frozen, so doEvents blocks here during a freeze.
	 */
	private semhandle m_Semaphore4;
    private eventhandle[] m_Sem4Events = new eventhandle[2];
	private eventhandle m_EvtFreezeEvents;
	private eventhandle m_EvtTerminateEventThread;

	/**
	 * Index 0 is the same terminate event; index 1 is set each time queueStatusUpdateEvent adds to
	 * the queue.
	 */
	private semhandle m_Semaphore5;
    private eventhandle[] m_Sem5Events = new eventhandle[2];
	private eventhandle m_EvtEventReady;

    /**
     * Thread running doEvents; created in claim, joined and cleared in release.
     */
    private EventThread m_EventThread;
    /**
     * Created in open only when m_iKeyboardType is 1 or 2; used for subscription, trace and tone
     * output.
     */
    private fjnativekbdhandler nativeKBDHandler = null;
	/**
	 * Fetched in open; carries commands out through sendCommand and status back through
	 * CDCallback.
	 */
	private fjnativect10handler nativect10Handler = null;

    private CashDrawerEvents CDCallback;
    private KBDEvents        KBDCallback;
    /**
     * FIFO of CEvent filled by queueStatusUpdateEvent and drained by doEvents on another thread;
     * each Vector call is synchronized on the Vector itself.
     */
    private Vector m_EventQueue; 


    /** 
     ************************************************************************* 
     *  <p> CashDrawerEvents Class. </p> 
     *  <p> Events recevied from the native interface for CT10 Cash Drawer. </p> 
     *  
     *************************************************************************
     */
    protected class CashDrawerEvents implements fjnativect10events
    {
    	public CashDrawerEvents() 
    	{
    	}

    	/**
    	 * Receives Cash Drawer Status Event from Native CT10 Wrapper
    	 * @param drwStatus
    	 * @throws JposException
    	 */
    	public void receiveCashDrawerStatus (byte[] drwStatus) throws JposException
    	{
    		// Native status reports enter the service here; processCT10CDStatus does all state
    		// changes and queuing.
    		processCT10CDStatus(drwStatus);
    	}   

        /**
         * Receives CT10 Data Event from Native CT10 Wrapper
         * @param drwData
         * @throws JposException
         */
        public void receiveCashDrawerData (byte[] drwData) throws JposException
        {
        } 

        /**
         * Printer status and data reports from the wrapper are accepted and dropped, as are drawer
         * data reports above.
         */
        public void receivePrinterStatus(byte[] status, int offset, int len)
        {
        } 

        public void receivePrinterData(byte[] data, int offset, int len)
        {
        } 
     }


    /** 
     *************************************************************************
     *  <p> KBDEvents Class. </p> 
     *  <p> Receives Events from the keyboard interface. </p> 
     *    
     *************************************************************************
     */ 
    protected class KBDEvents implements fjnativekbdevents
    {
        public KBDEvents()
        {
        }

        /**
         * KBDCallback is subscribed in claim when a keyboard handler is used, but none of its
         * methods act on what they receive.
         */
        public void receiveScanCode(int ScanCode)
        {
        }
    
        public void receiveKeylockPosition(int KeylockPosition)
        {
        }

        public void receiveMSRData(byte[] RawData, int RawOffSet, int RawLen)
        {
        }
    
        public void receiveKBDError(int ErrorCode)
        {
        }
        
        public void receiveManageData(byte[] RawData, int RawOffSet, int RawLen)
        {
        }
    }


    //-------------------------------------------------------------------------
    // Data Members
    //

    private boolean m_bFreezeEvents = false;
    /**
     * With JPOS_PR_NONE, setPowerNotify rejects JPOS_PN_ENABLED.
     */
    protected int m_iCapPowerReporting = JPOS_PR_NONE;
    /**
     * Follows the JavaPOS major*1000000 + minor*1000 + build form, so 1007000 is version 1.7.0.
     */
    protected int m_iDeviceServiceVersion = 1007000;
    protected int m_iPowerNotify = JPOS_PN_DISABLED;
    protected int m_iPowerState = JPOS_PS_UNKNOWN;

    private int m_iState = JPOS_S_CLOSED;
    protected String m_strCheckHealthText = "";
    protected String m_strDeviceServiceDescription =
        "Fujitsu CT10 Cashdrawer Service " +
        " Copyright (C)" + " 2001-2013  " + "Fujitsu Frontech North America Inc." + " All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Fujitsu CT10 Cashdrawer";
    protected String m_strPhysicalDeviceName = "Fujitsu CT10 Cashdrawer";
    /**
     * Zero-based drawer index written into the open-drawer command; getConfig sets it to
     * DrawerNumber minus one.
     */
    private int m_iDrawerNumber = 1;

    //-------------------------------------------------------------------------
    // Constructor
    //

    public fjCT10cashdrawer()
    {
        super();
        // Only logs; configuration, handlers and threads are set up later by open.
        logMsg("  <fjCT10cashdrawer> DS Loaded", 0);
    }

    //-------------------------------------------------------------------------
    // CashDrawer Methods
    //

    public void checkHealth(int level) throws JposException
    {
        int rc = 0;

        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.checkHealth> service not opened");
        }

        // Only the internal level can succeed; external and interactive each set their text and
        // return JPOS_E_ILLEGAL.
        switch(level)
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

        default:
            // An unknown level leaves m_strCheckHealthText as the last call set it, so the
            // exception message repeats that older text.
            rc = JPOS_E_ILLEGAL;
            break;                                                      
        }

        if(rc != JPOS_SUCCESS)
        {
            throw new JposException(rc, 
                "<fjCT10cashdrawer.checkHealth> error " + m_strCheckHealthText);
        }
    }

    public void claim(int timeout) throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, JPOS_SUCCESS, 
                "<fjCT10cashdrawer.claim> device not opened");
        }

		// Callback objects are built once and reused; release nulls them, so the next claim builds
		// new ones.
		setEventCallBacks();

		// The keyboard subscription comes first; if it fails, the CT10 subscription and event
		// thread are never attempted and m_Claimed stays false.
		if (m_iKeyboardType != 3)
		{
			try {
				nativeKBDHandler.subscribeKBD(4,
					(fjnativekbdevents) KBDCallback, jposEntry);
				nativeKBDHandler.enableTrace(4, m_bEnableTrace);
			}
			catch (java.lang.Exception ioe1)
			{
				logMsg("<fjCT10cashdrawer.claim> Fail to subscribe KBD service wrapper", 0);
				throw new JposException(JPOS_E_FAILURE, "<fjCT10cashdrawer.claim> Fail to subscribe KBD service wrapper");
			}
		}


        try 
        {
			// A nonzero result raises a JposException inside the try, which the catch below
			// rewraps as JPOS_E_FAILURE with the claim prefix added again to its message.
			if (nativect10Handler.subscribect10( m_iCashDrawerType,
			   										  (fjnativect10events) CDCallback,
			   										jposEntry) != 0)
				throw new JposException(JPOS_E_FAILURE, "<fjCT10cashdrawer.claim> fail to subscribe CT10 service wrapper");
			nativect10Handler.enableTrace(m_iCashDrawerType, m_bEnableTrace);
        }
        catch(java.lang.Exception ioe)
        {
        	logMsg("<fjCT10cashdrawer.claim> " + ioe.getMessage(), 0);
        	throw new JposException(JPOS_E_FAILURE, "<fjCT10cashdrawer.claim> " + ioe.getMessage());
        }

		//Create and Start Generate Events Thread 
        m_EventThread = new EventThread(this);
		// doEvents does not read m_Claimed, so events can be delivered from here on once the
		// device is enabled.
		m_EventThread.start();
        m_Claimed = true;
    }

    public void close() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_ILLEGAL, JPOS_SUCCESS, 
                "<fjCT10cashdrawer.close> illegal command");
        }

		// release stops the event thread, unsubscribes both callbacks and disables the device.
		if (m_Claimed)
		{
			release();
		}

		// Setting m_bTerminated and then waking m_Semaphore2 lets the run beep thread leave its
		// wait and see the flag; a beep loop in progress also exits on its next check.
		m_bTerminated = true;
		m_Semaphore2.setEvent(m_EvtStartBeep);

        if (m_DeviceEnabled)
        {
        	m_DeviceEnabled = false;
        }
        
		// Everything open created is dropped here; a later open rebuilds it.
		m_Callbacks = null;
		m_EvtWaitForDrawerClose = null;
		m_EvtStartBeep = null;

		m_Sem1Events = null;
		m_Sem2Events = null;
		m_Sem3Events = null;
		m_Sem4Events = null;
        m_Sem5Events = null;

        m_Semaphore1 = null;
        m_Semaphore2 = null;
        m_Semaphore3 = null;
        m_Semaphore4 = null;
        m_Semaphore5 = null;

		if( nativect10Handler != null)
		{
			// Trace is turned off before the reference is dropped; open fetches the wrapper again
			// through getFJNativeCT10Wrapper.
			nativect10Handler.enableTrace( m_iCashDrawerType,false);
			nativect10Handler = null;
		}

		if ((m_iKeyboardType != 3) && (nativeKBDHandler != null))
		{
			nativeKBDHandler.enableTrace(5,false);
			nativeKBDHandler = null;
		}

        m_iState = JPOS_S_CLOSED;
        return;
    }

    public void deleteInstance() throws JposException
    {
    }

    public void directIO(int command, int[] data, Object object) throws JposException
    {
		switch (command)
		{
			// Command 0 is accepted and does nothing; data and object are ignored by every
			// command.
			case 0:
				break;
				
			case 1 :		/* enable trace */
				m_bEnableTrace = true;
				logMsg("  <fjCT10cashdrawer.directIO> trace enabled",0);
				// Enabling passes trace on to the keyboard handler only for keyboard types 1 and
				// 2.
				if (nativeKBDHandler != null)
					if (m_iKeyboardType != 3)
						nativeKBDHandler.enableTrace(5, m_bEnableTrace);
				break;

			case 2 :		/* disable trace */
				logMsg("  <fjCT10cashdrawer.directIO> trace disabled",0);
				m_bEnableTrace = false;
				if (nativeKBDHandler != null)
					nativeKBDHandler.enableTrace(5, m_bEnableTrace);
				break;

			default:
				logMsg("  <fjCT10cashdrawer.directIO> undefined command: " + command, 0);
				// The command number is passed as the extended error code.
				throw new JposException(JPOS_E_ILLEGAL, command,
                "<fjCT10cashdrawer.diretIO> undefined command: " + command);
		}

    }

    protected int doCheckHealthExternal()
    {
        m_strCheckHealthText = "External HCheck: Not Supported";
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
	 * Sends a fixed status request to the CT10 wrapper. The result is only whether the write
	 * succeeded; m_DrawerOpened changes later, when the status arrives through
	 * processCT10CDStatus.
	 */
	private int getCT10CDStatus()
    {
			int result=0;
			byte[] prCMD = new byte[] {0x1B, 0x3D, 0x01, 0x1D, 0x61, (byte) 0xFF};
			result = sendCommand(prCMD, prCMD.length);
			if (result != 0) {
				return JPOS_E_FAILURE;
			} else {
				return 0;
			}
	}

    public int getCapPowerReporting() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getCapPowerReporting> service not opened");
        }

        return m_iCapPowerReporting;
    }

    public boolean getCapStatus() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getCapStatus> service not opened");
        }

        return m_CapStatus;
    }

    public boolean getCapStatusMultiDrawerDetect() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getCapStatusMultiDrawerDetect> service not opened");
        }
 
        return false;
    }

    public String getCheckHealthText() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getCheckHealthText> service not opened");
        }

        return m_strCheckHealthText;
    }

    public boolean getClaimed() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, JPOS_SUCCESS, 
                "<fjCT10cashdrawer.getClaimed> Device Not Opened");
        }

        return m_Claimed;
    }

    protected void getConfig(JposEntry je)
    {
        super.getConfig(je);

        int temp = 0;
        // Reset before parsing so that an absent or invalid DrawerNumber means drawer index 0.
        m_iDrawerNumber = 0;
        
		// setup default values
		m_iKeyboardType = 1;
        // These defaults override the field initializers, so an entry without kbdtype selects type
        // 1, not 3.
        m_bCDTypeFJ = true;

        if (je != null)
        {
			// "kbdtype"
			// "1" == FJ133
			// "2" == FJ92
			// "3" == JAVA native
            if (je.hasPropertyWithName("kbdtype"))
            {
                // A non-numeric value makes the Integer constructor throw NumberFormatException
                // out of getConfig and so out of open. Values outside 1 to 3 are logged and type 1
                // is kept.
                temp = new Integer((String) je.getPropertyValue("kbdtype")).intValue();
				if ((temp >= 1) && (temp <= 3))
				{
					m_iKeyboardType = temp;
					logMsg("<fjCT10cashdrawer.config> kbdtype = " + m_iKeyboardType, 0);
				}
				else
				{
					logMsg("<fjCT10cashdrawer.config> invalid kbdtype = " + temp + "using default FJ133", 0);
				}
            }

			// "DrawerNumber"
			// "1" or "2", default is drawer 1
            m_iCashDrawerType = 1;
            // m_iCashDrawerType was just set to 1, so it stays 1 unless DrawerNumber is 2; with a
            // null entry it is not assigned at all.
            if (je.hasPropertyWithName("DrawerNumber") == true)
            {
                temp = new Integer((String) je.getPropertyValue("DrawerNumber")).intValue();

                if (temp == 1 || temp == 2)
				{
					if (temp==2)
					{
						m_iCashDrawerType = 2;
					}
					else
					{
						m_iCashDrawerType = 1;
					}

					// Example: DrawerNumber "2" gives m_iCashDrawerType 2 and m_iDrawerNumber 1,
					// which openDrawer writes as byte 0x31. An invalid value keeps type 1 and
					// index 0.
					m_iDrawerNumber = temp-1;
				}
                else
                {
                    logMsg("<fjCT10cashdrawer.config> Error in JCL; using default drawer number 1", 0);
                }
            }

			// "CDTypeFJ"
			// "true" for FJ CT10 cash drawer
			// "false" for Kent cash drawer
            if (je.hasPropertyWithName("CDTypeFJ"))
            {
                // Boolean parsing yields true only for "true" in any letter case; any other text
                // gives false, which inverts the status bit.
                m_bCDTypeFJ = new Boolean((String) je.getPropertyValue("CDTypeFJ")).booleanValue();

				logMsg("<fjCT10cashdrawer.config> CDTypeFJ = " + m_bCDTypeFJ, 0);
            }
        }

        return;
    }

    public boolean getDeviceEnabled() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, JPOS_SUCCESS, 
                "<fjCT10cashdrawer.getDeviceEnabled>  Device Not Opened");
        }

        return m_DeviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getDeviceServiceDescription> service not opened");
        }

        return m_strDeviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException
    {
        return m_iDeviceServiceVersion;
    }

    public boolean getDrawerOpened() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getDrawerOpened> service not opened");
        }

        if(!m_DeviceEnabled)
        {
            throw new JposException(JPOS_E_DISABLED, 
                "<fjCT10cashdrawer.getDrawerOpened> device not enabled");
        }

        // The value comes from the last status callback; setDeviceEnabled(true) sends a status
        // request to refresh it.
        return m_DrawerOpened;
    }

    public boolean getFreezeEvents() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getFreezeEvents> service is not opened");
        }

        return m_bFreezeEvents;
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getPhysicalDeviceDescription> service not opened");
        }

        return m_strPhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getPhysicalDeviceName> service not opened");
        }

        return m_strPhysicalDeviceName;
    }

    public int getPowerNotify() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getPowerNotify> service not opened");
        }

        return m_iPowerNotify;
    }

    public int getPowerState() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getPowerState> service not opened");
        }

        return m_iPowerState;
    }

    public int getState() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.getState> service not opened");
        }

        return m_iState;
    }

	protected void logMsg(String msg, int iLevel)
	{
		// Every message is logged at level 0, whatever iLevel is passed.
		super.logMsg(msg, 0);
	}

    public void open(String logicalName, EventCallbacks cb) throws JposException
    {
        if(m_iState != JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_ILLEGAL, JPOS_SUCCESS, 
                "<fjCT10cashdrawer.open> already opened");
        }

		// Configuration is read first because the keyboard type decides which handlers are fetched
		// below.
		getConfig(jposEntry);

		if ((m_iKeyboardType != 3) && (nativeKBDHandler == null))
		{
			// Type 1 uses fjnativekbdhandler and type 2 fj92kbdhandler; type 3 needs no handler.
			if (m_iKeyboardType == 1)
			{
				nativeKBDHandler = fjnativekbdhandler.getFJNativeKBDWrapper();
			}
			else
			{
				nativeKBDHandler = fj92kbdhandler.getFJNativeKBDWrapper();
			}

			if (nativeKBDHandler == null)
			{
				throw new JposException(JPOS_E_FAILURE, "<fjCT10cashdrawer.open> fail to create KBD handler");
			}
		}

		if (nativect10Handler == null)
		{
			nativect10Handler =  (fjnativect10handler)fjnativect10handler.getFJNativeCT10Wrapper();

			if (nativect10Handler==null )
			{
				        throw new JposException(JPOS_E_FAILURE, "<fjCT10cashdrawer.open> fail to create CT10CD handler");
			}
		}

		m_iState = JPOS_S_IDLE;
		m_Callbacks = cb;

		// Initialize Class variables
		m_DrawerOpened = false;   // Drawer Opened Flag
		// Flags are reset so drawer and wait state from a previous open does not carry over.
		m_CDStatus     = false;   // OPOS Drawer Status
		m_bTerminated = false;
		m_bWaitingForDrawerClose = false;
		m_bWaitingForDrawerOpen = false;
		m_bFreezeEvents = false;

		// Create Semaphore Objects
		m_Semaphore1 = new semhandle();
		m_Semaphore2 = new semhandle();
		m_Semaphore3 = new semhandle();
		m_Semaphore4 = new semhandle();
		m_Semaphore5 = new semhandle();

		m_Sem1Events = new eventhandle[1];
		m_Sem2Events = new eventhandle[1];
		m_Sem3Events = new eventhandle[1];
		m_Sem4Events = new eventhandle[2];
		m_Sem5Events = new eventhandle[2];

		// Create Events
		m_EvtWaitForDrawerClose = new eventhandle(false, true);
		m_EvtWaitForDrawerOpen = new eventhandle(false, true);
		m_EvtStartBeep = new eventhandle(false, true);

		// This semaphore waits for WaitForDrawerClose event
		m_Sem1Events[0] = m_EvtWaitForDrawerClose;
		m_Semaphore1.setSemaphore(m_Sem1Events);

		// This semaphore provides timer expired event to start beeping
		m_Sem2Events[0] = m_EvtStartBeep;
		m_Semaphore2.setSemaphore(m_Sem2Events);

		// This semaphore waits for openDrawer command
		m_Sem3Events[0] = m_EvtWaitForDrawerOpen;
		m_Semaphore3.setSemaphore(m_Sem3Events);

		// This semaphore accesses m_bFreezeEvents flag 
		m_EvtTerminateEventThread = new eventhandle(false, true);
		m_EvtFreezeEvents = new eventhandle(false, false);
		m_Sem4Events[0] = m_EvtTerminateEventThread;
		m_Sem4Events[1] = m_EvtFreezeEvents;
		m_Semaphore4.setSemaphore(m_Sem4Events);

		// This semaphore is for generating events
		m_EvtEventReady = new eventhandle(false, false);
		m_Sem5Events[0] = m_EvtTerminateEventThread;
		m_Sem5Events[1] = m_EvtEventReady;
		m_Semaphore5.setSemaphore(m_Sem5Events);

		// Initialize Event Queue Vector
		m_EventQueue = new Vector();

		// Starts the beep loop in run, which lasts until close sets m_bTerminated; it is separate
		// from the event thread that claim starts.
		new Thread(this).start();

		m_CapStatus = true;
		// Starts unfrozen: setting m_EvtFreezeEvents lets doEvents pass its m_Semaphore4 wait.
		m_Semaphore4.setEvent(m_EvtFreezeEvents);
	}

    // 
    // openDrawer
    //
    public void openDrawer() throws JposException
    {
		int result = 0;
		int rc = 0;
	
		logMsg("  <fjCT10cashdrawer.openDrawer> openDrawer Method",0);
	
		// Marking the wait before any command is sent means a status report that arrives early
		// still signals m_Semaphore3.
		if (!m_DrawerOpened)
		{
			m_bWaitingForDrawerOpen = true;
		}

		byte[] command = {0x1B, 0x3D, 0x01, 0x1B, 0x70, 0x30, 0x32, (byte)0xC8};
		// Byte 5 selects the drawer: 0x30 plus the zero-based index, so index 0 gives 0x30 and
		// index 1 gives 0x31.
		command[5] = (byte)(0x30 + m_iDrawerNumber);

		if (!m_DeviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, JPOS_SUCCESS, 
				"<fjCT10cashdrawer.openDrawer> Device Disabled");
		} else {

			logMsg("  <fjCT10cashdrawer.openDrawer> send open drawer command", 0);
			// Written through sendCommand, which serializes it with other CT10 writes.
			result = sendCommand(command, command.length);
			if (result != 0) {
				throw new JposException(JPOS_E_FAILURE, JPOS_SUCCESS,
					"<fjCT10cashdrawer.openDrawer> failed writing to port");
			} else {

				m_bWaitingForDrawerOpen = true;

				// A status request follows the open command so the callback reports the new state
				// and can release the wait below.
				result = getCT10CDStatus();
				if (result != 0) {
					throw new JposException(JPOS_E_FAILURE, JPOS_SUCCESS,
					"<fjCT10cashdrawer.openDrawer> failed writing to port");
				} else {
					// If a report has already set m_DrawerOpened, the wait is skipped; otherwise
					// it is bounded by m_iOpenDrawerTimeout, 3000 ms, and -1 means no open was
					// reported in time.
					if (!m_DrawerOpened) 
					{
						rc = m_Semaphore3.waitForMultipleObjects(m_iOpenDrawerTimeout);
						if (rc == -1) 
						{
							m_bWaitingForDrawerOpen = false;
							logMsg("  <fjCT10cashdrawer.openDrawer> timer expired", 0);
							throw new JposException(JPOS_E_FAILURE, JPOS_SUCCESS,
								"<fjCT10cashdrawer.openDrawer> open drawer timeout");
						}
					}
				}
			}
		}
		// Cleared so later open reports do not signal m_Semaphore3.
		m_bWaitingForDrawerOpen = false;
    }


    /** 
     ********************************************************************* 
	 * <p> outputTone </p>	
     * <p><b>outputTone</b>    
	 * <br>Output the tone by passing the sound frequency and duration<br>
     *  <b>Parameters:</b> 
     *      @param;   TonePitch - Pitch value 
     *      @param;   ToneDuration - Tone duration in msec 
     * <p><b>Returns:</b><br> 
     *       0 - success<br> 
     *       JPOS_E_FAILURE - error<br> 
     * </p> 
     ********************************************************************* 
     */ 
	private int outputTone( int TonePitch, int ToneDuration )
	{
		byte[] cmdToneOn = null;
		byte[] cmdToneOff = null;

		byte[] cmdSingle600 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x20};
		byte[] cmdContInt600= new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x21};
		byte[] cmdCont600 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x22};

		byte[] cmdSingle1200 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x24};
		byte[] cmdContInt1200 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x25};
		byte[] cmdCont1200 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x26};

		byte[] cmdSingle2400 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x28};
		byte[] cmdContInt2400= new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x29};
		byte[] cmdCont2400 = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x2a};
		byte[] cmdBuzzOff = new byte[] {(byte) 0xf3, 0x7f, (byte) 0xf3, 0x2F};

		// FJ92 keyboard sound commands
		byte[] cmd92Cont600 = new byte[] {0x02, 0x0d, 0x04, 0x00, 0x06, (byte) 0xff, 0x00, 0x3c, 0x78, 0x00, 0x3c, 0x78, 0x00};
		byte[] cmd92Cont1200 = new byte[] {0x02, 0x0d, 0x04, 0x00, 0x06, (byte) 0xff, 0x00, 0x78, 0x78, 0x00, 0x78, 0x78, 0x00};
		byte[] cmd92Cont2400 = new byte[] {0x02, 0x0d, 0x04, 0x00, 0x06, (byte) 0xff, 0x00, (byte) 0xf0, 0x78, 0x00, (byte) 0xf0, 0x78, 0x00};
		byte[] cmd92BuzzOff = new byte[] {0x02, 0x0d, 0x04, 0x00, 0x06, 0x00, 0x00, 0x3c, 0x78, 0x00, 0x3c, 0x78, 0x00};

		// Keyboard type 3 ignores pitch and duration and gives one toolkit beep per call; the
		// m_iDelay sleep in run then paces repeats.
		if (m_iKeyboardType == 3)
		{
			//Generate Beep using Java API
			Toolkit.getDefaultToolkit().beep();
		}

		else if (TonePitch > 0 )
		{
			try
			{
				// Only 600, 1200 and 2400 pick a tone command, type 1 taking the first table and
				// type 2 the second; waitForDrawerClose maps any other frequency to 1200. Another
				// pitch leaves cmdToneOn null, and the exception that follows is caught below as
				// JPOS_E_FAILURE.
				if (TonePitch == 600)
				{
					// command to turn on 600 Hz keyboard tone
					if (m_iKeyboardType == 1)
					{
                		cmdToneOn = cmdCont600;
					}
					else
					{
						cmdToneOn = cmd92Cont600;
					}
				}
				else if (TonePitch == 1200)
				{
					// command to turn on 1200 Hz keyboard tone
					if (m_iKeyboardType == 1)
					{
                		cmdToneOn = cmdCont1200;
					}
					else
					{
						cmdToneOn = cmd92Cont1200;
					}
				}
				else if (TonePitch == 2400)
				{
					// command to turn on 2400 Hz keyboard tone
					if (m_iKeyboardType == 1 )
					{
               			cmdToneOn = cmdCont2400;
					}
					else
					{
						cmdToneOn = cmd92Cont2400;
					}
				}

				//Write to Keyboard Interface
				nativeKBDHandler.outputKBDDevice(4, cmdToneOn, cmdToneOn.length);
				//Sleep Duration
				try {Thread.sleep(ToneDuration); } catch(InterruptedException e) {}


				// command to turn off last keyboard tone
				if (m_iKeyboardType == 1 )
				{
					cmdToneOff = cmdBuzzOff;
				}
				else
				{
					cmdToneOff = cmd92BuzzOff;
				}

    			//Write to Keyboard Interface
				nativeKBDHandler.outputKBDDevice(4, cmdToneOff, cmdToneOff.length);
			}
			catch(java.lang.Exception ioe) 
			{
				logMsg("  <fjCT10cashdrawer.outputTone> IOException= " + ioe.getMessage(), 0);
				return JPOS_E_FAILURE;
			}
		}
		return 0;
	}

	/** 
	 ********************************************************************* 
	 *  <p> processCT10CDStatus </p> 
	 *    
	 *  <p>Only the bit selected by m_StatusMask is examined. A change of 
	 *  that bit queues a status update event and wakes any waiting 
	 *  openDrawer or waitForDrawerClose call. </p>  
	 *   
	 * @param  CT10CDStatus:  a byte array, only the first byte is used
	 *  
     ********************************************************************* 
     */
	private void processCT10CDStatus(byte[] CT10CDStatus)
	{
		// compare status only for interested bits
		byte m_CurrentStatus;
		
		// Only the first byte matters; an empty array throws ArrayIndexOutOfBoundsException back
		// to the wrapper callback.
		m_CurrentStatus = (byte)(CT10CDStatus[0] & m_StatusMask);
		
		logMsg("  <fjCT10cashdrawer.processCT10CDStatus> Status = " + m_CurrentStatus, 0);
		
		// status bit set means opened for an FJ drawer
		if (m_CurrentStatus != 0)
		{
			// Normalized to 1 so the inversion and the comparison with m_PreviousStatus work on 0
			// or 1 only.
			m_CurrentStatus = 1; 
		}

		// if Kent CD, reverse the meaning of flags
		if (m_bCDTypeFJ == false)
		{
			// Example: a masked value of 1 becomes 0, closed, when m_bCDTypeFJ is false.
			m_CurrentStatus = (byte)(m_CurrentStatus ^ 1);
		}

		// Repeated reports of the same state change nothing, so each open or close is queued once.
		if (m_PreviousStatus != m_CurrentStatus)
		{
			m_PreviousStatus = m_CurrentStatus;

			if (m_CurrentStatus != 0)
			{   //Drawer is opened
				logMsg("  <fjCT10cashdrawer.processCT10CDStatus> drawer is opened", 0);
				m_DrawerOpened = true;
				m_CDStatus = true;
				queueStatusUpdateEvent(1);
				if (m_bWaitingForDrawerOpen) 
				{
					// Signalled only while openDrawer has marked itself waiting.
					m_Semaphore3.setEvent(m_EvtWaitForDrawerOpen);
				}
			}
			else
			{
				logMsg("  <fjCT10cashdrawer.processCT10CDStatus> drawer is closed", 0);
				synchronized (m_CloseLock)
				{
					m_DrawerOpened = false;
					m_CDStatus = false;
					queueStatusUpdateEvent(0);
					if (m_bWaitingForDrawerClose) 
					{
						// Wakes waitForDrawerClose from either its timed or its unbounded wait;
						// the beep loop in run also stops once m_DrawerOpened is false.
						m_Semaphore1.setEvent(m_EvtWaitForDrawerClose);
					}
				}
			}

			m_EventType |= 0x01; //Queue Status Update Event
		}
	}


	/** 
	 ********************************************************************* 
	 * <p> queueStatusUpdateEvent  </p>
	 * <p> Queue Event Data </p>  
	 *      
	 * @param  Status:     Event Status (Drawer Open/Drawer Close) 
	 *      
     ********************************************************************* 
     */
	private synchronized void queueStatusUpdateEvent(int Status)
	{
        logMsg("  <fjCT10cashdrawer.queueStatusUpdateEvent> " + "Status = " + Status, 0);

		// Synchronized on the service, so concurrent callbacks add events one at a time in the
		// order they enter.
		CEvent Event = new CEvent();
		Event.DrawerStatus = Status;

		m_EventQueue.addElement(Event);
       
		logMsg("  <fjCT10cashdrawer.queueStatusUpdateEvent> " + "Event Queued", 0);
		
		synchronized (semSem5Access)
		{
			// The set here and the reset in doEvents both take semSem5Access, so they never run at
			// the same time.
			m_Semaphore5.setEvent(m_EvtEventReady);
			logMsg("  <fjCT10cashdrawer.queueStatusUpdateEvent> " + "Sem5 Set", 0);
		}
	}


	/** 
	 ************************************************************************* 
	 *  <p> doEvents </p> 
	 *
	 *  <p> Unblocks after setting of Sem5 Event  - m_Semaphore5.setEvent(m_EvtEventReady) 
	 *      Generates the Event if the Freeze Event Flag is False.  </p>
	 *
	 *  <p> Uses two Sem Objects     
	 *      1.Sem5 : blocks until there are events in the queue
	 *      2.Sem4 : waits until freeze Event flag is false       </P>   
	 *      
     ************************************************************************* 
     */
	private void doEvents()
	{
		CEvent Event;

        logMsg("<fjCT10cashdrawer.doEvents> ", 0);
		while(!m_bTerminated)
		{
			// Waits with timeout -1; bit 0 of the result is the terminate event at index 0.
			int iEvtIndex = m_Semaphore5.waitForMultipleObjects(-1);
			if ((iEvtIndex & 0x01) == 1)
			{
                break;
			}

			logMsg("  <fjCT10cashdrawer.doEvents> " + "Event Ready (Sem5)", 0);

			// Without bit 1 the wake was not for a queued event, so the loop waits again.
			if ((iEvtIndex & 0x02) != 2)
			{
				continue;
			}

            if (m_bTerminated)
            {
                break;
            }

			// Blocks while setFreezeEvents(true) has reset m_EvtFreezeEvents; queued events stay
			// in the Vector until unfrozen or terminated.
			iEvtIndex = m_Semaphore4.waitForMultipleObjects(-1);
			if ((iEvtIndex & 0x01) == 1)
			{
				 break;
			}

			logMsg("  <fjCT10cashdrawer.doEvents> " + "Freeze Events False - "
					+ " Event Sem Set", 0);

			logMsg("  <fjCT10cashdrawer.doEvents> " + "queue size:" +
				m_EventQueue.size(), 0);

			// m_EvtEventReady is reset only here, after the queue is found empty, so while events
			// remain each pass takes one and loops back for the next.
			if (m_EventQueue.isEmpty())
			{
				synchronized (semSem5Access)
				{
					m_Semaphore5.resetEvent(m_EvtEventReady);
					continue;
				}
			}

			Event = new CEvent();
			// The oldest event is taken first, so listeners see opens and closes in the order they
			// were reported.
			Event = (CEvent)m_EventQueue.firstElement();
			m_EventQueue.removeElementAt(0);

			logMsg("  <fjCT10cashdrawer.doEvents> " + "Remove Element", 0);

			switch(Event.DrawerStatus)
			{
			case 1:
				logMsg("  <fjCT10cashdrawer.doEvents> " + "Status Update Event - "
					   + "Status: " + Event.DrawerStatus, 0);
				// Events taken while disabled are dropped, not kept for later. The status values 1
				// and 0 match CashDrawerConst.CASH_SUE_DRAWEROPEN and CASH_SUE_DRAWERCLOSED.
				if (m_DeviceEnabled)
					m_Callbacks.fireStatusUpdateEvent(new StatusUpdateEvent("CashDrawer", 1));
				break;
			case 0:
				logMsg("  <fjCT10cashdrawer.doEvents> " + "Status Update Event - "
					   + "Status: " + Event.DrawerStatus, 0);
				if (m_DeviceEnabled)
					m_Callbacks.fireStatusUpdateEvent(new StatusUpdateEvent("CashDrawer", 0));	
				break;
			}
		}

		logMsg("  <fjCT10cashdrawer.doEvents> " + "Thread terminated", 0);
		// Events left at termination are discarded, so the thread that the next claim starts does
		// not deliver stale states.
		if(!m_EventQueue.isEmpty())
		{
			 m_EventQueue.removeAllElements();
		}
    }

    public void release() throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.release> service is not opened");
        }
        if(!m_Claimed)
        {
            throw new JposException(JPOS_E_NOTCLAIMED,
                "<fjCT10cashdrawer.release> service is not claimed");
        }

        // Stop the event thread started by claim; the next claim starts a new one.
        if (m_EventThread != null)
        {
            // When release runs on the event thread itself, such as from a listener called by
            // fireStatusUpdateEvent, it cannot join itself, so it only signals and the loop ends
            // at its next check.
            m_Semaphore5.setEvent(m_EvtTerminateEventThread);
            if (Thread.currentThread() != m_EventThread)
            {
                // Also signalled on m_Semaphore4 in case doEvents is blocked by a freeze; after
                // the join both are reset so the next claim's thread does not stop at once.
                m_Semaphore4.setEvent(m_EvtTerminateEventThread);
                try { m_EventThread.join(); } catch (InterruptedException e) {}
                m_Semaphore5.resetEvent(m_EvtTerminateEventThread);
                m_Semaphore4.resetEvent(m_EvtTerminateEventThread);
            }
            m_EventThread = null;
        }

        try
        {
            nativect10Handler.unSubscribeCT10(m_iCashDrawerType);
				// The device is disabled after the drawer callback is unsubscribed.
				setDeviceEnabled(false);
			CDCallback = null;
        }
        catch(java.io.IOException ioe)
        {
            throw new JposException(JPOS_E_FAILURE,
            "<fjCT10cashdrawer.release> fail to unsubscribe CT10CD service event handler - " +
                ioe.getMessage());
        }

		if (m_iKeyboardType != 3)
		{
			try
			{
				// The keyboard callback is removed only for types 1 and 2, matching claim.
				nativeKBDHandler.unSubscribe(4);
				KBDCallback = null;
			}
			catch(java.lang.Exception ioe)
			{
				throw new JposException(JPOS_E_FAILURE,
					"<fjCT10cashdrawer.release> fail to unsubscribe KBD service event handler - " +
						ioe.getMessage());
			}
		}


        // Reached only when both unsubscribes succeed.
        m_Claimed = false;
    }

	public void run()
	{
		int rc = 0;

		while (!m_bTerminated)
		{
			// Waits with timeout -1 until waitForDrawerClose's beep timeout or close sets
			// m_EvtStartBeep.
			rc = m_Semaphore2.waitForMultipleObjects(-1);
			// Beeps repeat while the drawer stays open: each round sounds m_iDuration ms and
			// sleeps m_iDelay ms, for example 500 + 250, about 750 ms per cycle at the clamped
			// minimums.
			while ((!m_bTerminated) && (m_DrawerOpened == true))
			{
				rc = outputTone(m_iFrequency, m_iDuration);
				try {Thread.sleep(m_iDelay); } catch(InterruptedException e) {}	
			}
		}
	}

	private synchronized int sendCommand(byte[] command, int length)
	{
		// Synchronized so commands from openDrawer, setDeviceEnabled and other threads reach the
		// wrapper one at a time; only IOException is turned into JPOS_E_FAILURE.
		try {
			nativect10Handler.outputCT10Device(m_iCashDrawerType, command, length);
			return 0;
		} catch (java.io.IOException io) {
			logMsg("  <fjCT10cashdrawer.sendCommand> IOException= " + io.getMessage(), 0);
			return JPOS_E_FAILURE;
		}

	}

	private int setCT10CDMode(byte param)
	{
			    int result=0;

			    return result;

	}

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, JPOS_SUCCESS, 
                "<fjCT10cashdrawer.setDeviceEnable> Device Not Opened");
        }
        // set m_DeviceEnabled to new value
        m_DeviceEnabled = deviceEnabled;

        // Enabling sends a status request but ignores its result; m_DrawerOpened updates when the
        // callback answers. Disabling only clears the flag, after which doEvents drops dequeued
        // events.
        if (m_DeviceEnabled) {
			getCT10CDStatus();
        }

    }

    /** 
     ************************************************************************* 
     * <p> setEventCallBacks   </p>
     * <p> Creates the event callbacks - CDCallback, KBDCallback
     *     if they do not exist yet                              </p>
     * 
     * @throws JposException
     *
     *************************************************************************
     */
	protected void setEventCallBacks() throws JposException
	{
		// Builds CDCallback always and KBDCallback only for keyboard types 1 and 2; existing
		// objects are kept and reused.
		if (CDCallback == null)
		{
			CDCallback = new CashDrawerEvents();

			if(CDCallback == null)
			{
				throw new JposException(JPOS_E_FAILURE,
					"<fjCT10cashdrawer.setEventCallBack> Fail to instantiate CDCallback object");
			}
		}

		if (KBDCallback == null)
		{
			if (m_iKeyboardType != 3)
			{
				KBDCallback = new KBDEvents();

				if(KBDCallback == null)
				{
					throw new JposException(JPOS_E_FAILURE,
						"<fjCT10cashdrawer.setEventCallBack> Fail to instantiate KBDCallback object");
				}
			}
		}
	}

    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.setFreezeEvents> service is not opened");
        }

		m_bFreezeEvents=freezeEvents;

		// Freezing resets m_EvtFreezeEvents so doEvents halts at its m_Semaphore4 wait; unfreezing
		// sets it again, and events queued meanwhile are then delivered in order.
		synchronized(semSem4Access)
		{
			if (m_bFreezeEvents)
				m_Semaphore4.resetEvent(m_EvtFreezeEvents);
			else
				m_Semaphore4.setEvent(m_EvtFreezeEvents);
		}
    }

    public void setPowerNotify(int powerNotify) throws JposException
    {
        // Checked before the open state, so with JPOS_PR_NONE a request for JPOS_PN_ENABLED fails
        // with JPOS_E_ILLEGAL even when closed.
        if(m_iCapPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED)
        {
           throw new JposException(JPOS_E_ILLEGAL, 
               "<fjCT10cashdrawer.setPowerNotify> not supported");
        }

        if(m_iState == JPOS_S_CLOSED)
        {
            throw new JposException(JPOS_E_CLOSED, 
                "<fjCT10cashdrawer.setPowerNotify> service not opened");
        }

        // Power notify cannot be changed while the device is enabled.
        if(m_DeviceEnabled)
        {
           throw new JposException(JPOS_E_ILLEGAL, 
             "<fjCT10cashdrawer.setPowerNotify> device not enabled");
        }

        m_iPowerNotify = powerNotify;
    }

    public void waitForDrawerClose(
        int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) 
		throws JposException
    {
		int rc=0;
		logMsg("  <fjCT10cashdrawer.waitForDrawerClose> beepTimeout:" + beepTimeout, 0);
	
		if(m_iState == JPOS_S_CLOSED)
		{
			logMsg("  <fjCT10cashdrawer.waitForDrawerClose> service not opened", 0);
			throw new JposException(JPOS_E_CLOSED, "<fjCT10cashdrawer.waitForDrawerClose> service not opened");
		}

		if (!m_DeviceEnabled) 
		{
			logMsg("  <fjCT10cashdrawer.waitForDrawerClose> Device Disabled", 0);
			throw new JposException(JPOS_E_DISABLED, JPOS_SUCCESS, "<fjCT10cashdrawer.waitForDrawerClose> Device Disabled");
		} 

		// do some parameter validation
		if (beepTimeout < 0)
		{
			logMsg("  <fjCT10cashdrawer.waitForDrawerClose> invalid beepTimeout", 0);
			throw new JposException(JPOS_E_ILLEGAL, JPOS_SUCCESS, "<fjCT10cashdrawer.waitForDrawerClose> invalid beepTimeout");
		}

		// Beep parameters are checked only when beepTimeout is positive; with 0 there is no
		// beeping and the other arguments are ignored.
		if ( beepTimeout > 0 )
		{
			//BeepTimeout greater than zero, set default values
			if (((beepFrequency != 600) && (beepFrequency != 1200) && (beepFrequency != 2400)))
			{
				// Any frequency other than 600, 1200 or 2400 becomes 1200 instead of failing.
				beepFrequency = 1200;
			}

			if (beepDuration < 0)
			{
				logMsg("  <fjCT10cashdrawer.waitForDrawerClose> invalid beepDuration", 0);
				throw new JposException(JPOS_E_ILLEGAL, JPOS_SUCCESS, "<fjCT10cashdrawer.waitForDrawerClose> invalid beepDuration");
			}
			if (beepDuration < 500)
			{
				 // Example: beepDuration 100 and beepDelay 0 become 500 and 250; negative values
				 // fail instead.
				 beepDuration = 500;
			}

			if (beepDelay < 0)
			{
				logMsg("  <fjCT10cashdrawer.waitForDrawerClose> invalid beepDelay", 0);
				throw new JposException(JPOS_E_ILLEGAL, JPOS_SUCCESS, " <fjCT10cashdrawer.waitForDrawerClose> invalid beepDelay");
			}

			if (beepDelay < 250)
			{
				beepDelay = 250;
			}
		}

		synchronized (m_CloseLock)
		{
			// If the drawer is already closed, the call returns at once without beeping.
			if (m_DrawerOpened != true)
			{
				return;
			}

			m_bWaitingForDrawerClose = true;
		}

		if( beepTimeout > 0 ) 
		{
			// First wait: up to beepTimeout ms for the close signal; -1 means the drawer stayed
			// open, which starts the beep.
			rc = m_Semaphore1.waitForMultipleObjects(beepTimeout);
			logMsg("  <fjCT10cashdrawer.waitForDrawerClose> wait timer expired, start beep.", 0);

		}

		// Also entered when beepTimeout is 0, which skips the timed wait and any beep and goes
		// straight to the unbounded wait.
		if ((rc == -1 ) || (beepTimeout == 0 )) 
		{
			if (beepTimeout > 0)
			{
				//BeepTimeout greater than zero, generate beep
				m_iFrequency = beepFrequency;
				m_iDuration = beepDuration;
				m_iDelay = beepDelay;
				m_Semaphore2.setEvent(m_EvtStartBeep);
			}

			logMsg("  <fjCT10cashdrawer.waitForDrawerClose> wait for drawer close", 0);
			// Waits with timeout -1; beeping stops when m_DrawerOpened turns false, and this call
			// returns once processCT10CDStatus signals the close.
			rc = m_Semaphore1.waitForMultipleObjects(-1);
			logMsg("  <fjCT10cashdrawer.waitForDrawerClose> drawer closed", 0);
		} 

		// Cleared so later closes do not signal m_Semaphore1 with no waiter.
		m_bWaitingForDrawerClose = false;
    }

}
