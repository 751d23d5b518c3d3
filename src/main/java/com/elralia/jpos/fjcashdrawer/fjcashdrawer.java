/*
 * Implements a JavaPOS cash drawer service that drives the drawer through an MCP wrapper and
 * sounds reminder tones through a keyboard wrapper or the host. open reads the configuration,
 * obtains the wrapper handlers, creates three semaphore/event pairs and starts a beep thread.
 * claim then subscribes callbacks, so ASB status reports reach processASBStatus. After open,
 * processASBStatus is the only place that changes m_DrawerOpened: it fires StatusUpdateEvents,
 * held while events are frozen, and wakes openDrawer or waitForDrawerClose through their
 * semaphores. waitForDrawerClose can also hand tone settings to the beep thread, which repeats
 * outputTone until the drawer reads closed, and close releases the claim, stops that thread and
 * drops the handlers.
 */
package com.elralia.jpos.fjcashdrawer;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjmcpio.fjmcpevents;
import com.elralia.jpos.fjmcpio.fjmcphandler;
import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService17;
import jpos.services.EventCallbacks;

/**
 * The instance is itself the Runnable that open starts as the beep thread. The same object serves
 * JavaPOS calls from the application and callbacks from the wrappers, so flags such as
 * m_DrawerOpened and the waiting flags are read and written from more than one thread.
 */
public class fjcashdrawer extends DeviceService implements Runnable, CashDrawerService17
{
    private boolean m_Claimed = false;
    private boolean m_DeviceEnabled = false;
    private String m_DeviceServiceDescription = "Fujitsu Cash Drawer";

    private EventCallbacks m_Callbacks;

    private byte m_EventType = 0;
    /**
     * Starts at 0xAA, which a masked status (0x00, 0x01 or 0x02) can never equal, so the first ASB
     * report after loading always counts as a change and fires an event.
     */
    private byte m_PreviousStatus = (byte) 0xAA;
    /**
     * Selects the drawer's bit in byte 3 of the ASB status; getConfig sets 0x01 for drawer 1 and
     * 0x02 for drawer 2.
     */
    private byte m_StatusMask = 0x01;

    private boolean m_CDStatus = false;
    /**
     * Returned by getCapStatus; open sets it true.
     */
    private boolean m_CapStatus = false;

    /**
     * True while the last ASB report showed the drawer open. Both the beep loop in run and the
     * early return in waitForDrawerClose depend on it.
     */
    private boolean m_DrawerOpened = false;
    private Thread m_InputThread;

    /**
     * Tone settings read by the beep thread: a pitch selector of 600, 1200 or 2400, then a
     * duration and a delay in milliseconds as passed to Thread.sleep. waitForDrawerClose
     * overwrites all three before it signals a beep.
     */
    private int m_iFrequency = 1200;
    private int m_iDuration = 1;
    private int m_iDelay = 1;

    /**
     * Milliseconds that openDrawer waits for the ASB report showing the drawer open before it
     * fails.
     */
    private int m_iOpenDrawerTimeout = 3000;

    /**
     * Keyboard kind from the kbdtype property. 1 and 2 pick different keyboard wrappers and tone
     * command formats; 3 means no keyboard wrapper is used and tones come from the host.
     */
    private int m_iKeyboardType = 1;

    /**
     * When false, processASBStatus inverts the drawer bit, so a set bit then means closed.
     */
    private boolean m_bCDTypeFJ = true;

    /**
     * Set by close to end the loop in run; cleared again by open.
     */
    private boolean m_bTerminated = false;
    /**
     * These two flags tell processASBStatus whether a caller is blocked on the close or the open
     * event, so it signals only when someone is waiting.
     */
    private boolean m_bWaitingForDrawerClose = false;
    private boolean m_bWaitingForDrawerOpen = false;
    /**
     * Makes the open check in waitForDrawerClose and the close update in processASBStatus atomic.
     * Without it, a close could land between the check and the setting of
     * m_bWaitingForDrawerClose, and the waiter would never be signalled.
     */
    private final Object m_CloseLock = new Object();

    // Semaphore and event handles
    private semhandle m_Semaphore1;              // wait for drawer close
    /**
     * open binds each semaphore to a one-element array holding its event. openDrawer,
     * waitForDrawerClose and run pair setEvent with waitForMultipleObjects on these.
     */
    private eventhandle[] m_Sem1Events = new eventhandle[1];
    private eventhandle m_EvtWaitForDrawerClose;

    private semhandle m_Semaphore2;             // thread for beep (ToneOut)
    private eventhandle[] m_Sem2Events = new eventhandle[1];
    private eventhandle m_EvtStartBeep;

    private semhandle m_Semaphore3;             // wait for drawer open
    private eventhandle[] m_Sem3Events = new eventhandle[1];
    private eventhandle m_EvtWaitForDrawerOpen;

    /**
     * Obtained in open and dropped in close; the keyboard handler stays null when kbdtype is 3.
     */
    private fjnativekbdhandler nativeKBDHandler = null;
    private fjmcphandler nativeMCPHandler = null;

    /**
     * Receives MCP wrapper callbacks once claim has subscribed it. Only the ASB status report is
     * acted on, and it goes straight to processASBStatus.
     */
    protected class CashDrawerEvents implements fjmcpevents
    {
        public void receiveASBStatus(byte[] data)
        {
            processASBStatus(data);
        }

        public void receiveMCPError(int iError)
        {
        }

        public void receiveCMOSData(byte[] CMOSData)
        {
        }
    }

    /**
     * Subscribed to the keyboard wrapper in claim when kbdtype is not 3. Every method is empty, so
     * this service ignores keyboard input.
     */
    protected class KBDEvents implements fjnativekbdevents
    {
        public void receiveKBDError(int iErrorCode)
        {
        }

        public void receiveKeylockPosition(int iKeylockPosition)
        {
        }

        public void receiveManageData(byte[] rawData, int iOffset, int iRawLen)
        {
        }

        public void receiveMSRData(byte[] rawData, int iOffset, int iRawLen)
        {
        }

        public void receiveScanCode(int iScanCode)
        {
        }

    }

    private CashDrawerEvents CDCallback;
    private KBDEvents KBDCallback;

    /**
     * While true, fireStatusUpdateEvent queues events in m_HeldEvents instead of delivering them.
     * Both fields are guarded by the m_HeldEvents monitor.
     */
    private boolean m_bFreezeEvents = false;
    private final Vector m_HeldEvents = new Vector();

    // JavaPOS
    protected int m_iCapPowerReporting = 0;
    /**
     * Encodes 1.7.0 under the JavaPOS major*1000000 + minor*1000 + build rule, matching
     * CashDrawerService17.
     */
    protected int m_iDeviceServiceVersion = 1007000;
    protected int m_iPowerNotify = 0;
    protected int m_iPowerState = 2000;
    /**
     * JPOS_S_CLOSED until open succeeds and again after close; most methods refuse to run while it
     * is closed.
     */
    private int m_iState = JposConst.JPOS_S_CLOSED;

    protected String m_strCheckHealthText = "";
    protected String m_strDeviceServiceDescription = "Cashdrawer Service  Copyright (C) 2001-2013  Example Vendor Inc. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Fujitsu Cashdrawer";
    protected String m_strPhysicalDeviceName = "Fujitsu Cashdrawer";
    /**
     * Zero-based drawer index sent as the third byte of the solenoid pulse command; getConfig maps
     * DrawerNumber 1 or 2 to 0 or 1.
     */
    private int m_iDrawerNumber = 0;

    // Constructor
    public fjcashdrawer()
    {
        super();
        logMsg("  <fjcashdrawer> DS Loaded", 0);
    } // end of constructor

    // Methods
    public void checkHealth(int level) throws JposException
    {
        int rc = 0;

        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjcashdrawer.checkHealth> service not opened");

        // Level 1 succeeds; levels 2 and 3 and any other value yield 106, so only the internal
        // check can pass. Each helper also sets m_strCheckHealthText, which getCheckHealthText
        // returns afterwards.
        switch (level)
        {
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
                rc = 106;
                // (0 != rc) will cause JPOS_E_ILLEGAL to be thrown
        } // end of switch (level)

        // rc doubles as the JposException error code, so the 106 from the helpers becomes the code
        // that is thrown.
        if (0 != rc)
            throw new JposException(rc,"<fjcashdrawer.checkHealth> error " + m_strCheckHealthText);
    } // end of checkHealth

    /**
     * Needs open to have run first, because it uses the wrapper handlers that open creates.
     * Subscribing hands the callback objects to the wrappers so status reports start arriving. Any
     * subscription failure becomes JPOS_E_FAILURE and leaves m_Claimed false.
     */
    public void claim(int timeout) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,0,"<fjcashdrawer.claim> device not opened");

        // Instantiate handles to callback objects
        setEventCallBacks();
        // Subscribe for specific event
        // Subscribe with KBD service unless the keyboard is the native one
        if (m_iKeyboardType != 3)
        {
            try
            {
                // The keyboard wrapper is addressed with 4 here, in outputTone and in release; the
                // MCP wrapper is addressed with 5.
                nativeKBDHandler.subscribeKBD(4, KBDCallback, jposEntry);
                nativeKBDHandler.enableTrace(4, m_bEnableTrace);
            }
            catch (Exception ioe1)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE,"<fjkbd.claim> Fail to subscribe KBD service wrapper");
            }
        }

        try
        {
            // Subscribe to MCP wrapper to handle events
            nativeMCPHandler.subscribeMCP(5, CDCallback, jposEntry);
            nativeMCPHandler.enableTrace(5, m_bEnableTrace, jposEntry);
        }
        catch (Exception ioe)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,"<fjcashdrawer.claim> fail to subscribe MCP wrapper - "+ioe.getMessage());
        }

        // Mark device as claimed
        m_Claimed = true;

    } // end of claim

    public void close() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,0,"<fjcashdrawer.close> illegal command");

        // Releasing first unsubscribes the callbacks while the handlers still exist.
        if (m_Claimed) release();

        // The flag must be set before the event: the beep thread wakes from its wait without
        // timeout, sees m_bTerminated and leaves run. The signal must also come before
        // m_Semaphore2 is set to null below, since the thread is woken through it.
        m_bTerminated = true;
        m_Semaphore2.setEvent(m_EvtStartBeep);

        if (m_DeviceEnabled)
            m_DeviceEnabled = false;

        // Nullify internal variables
        m_Callbacks = null;

        m_EvtWaitForDrawerClose = null;
        m_EvtStartBeep = null;

        m_Sem1Events = null;
        m_Sem2Events = null;

        m_Semaphore1 = null;
        m_Semaphore2 = null;

        // Disable trace & nullify MCP wrapper
        if (null != nativeMCPHandler)
        {
            nativeMCPHandler.enableTrace(5, false, jposEntry);
            nativeMCPHandler = null;
        }

        // Disable trace & nullify KBD wrapper
        if (m_iKeyboardType != 3 && null != nativeKBDHandler)
        {
            nativeKBDHandler.enableTrace(5, false);
            nativeKBDHandler = null;
        }

        // Mark device as closed
        m_iState = JposConst.JPOS_S_CLOSED;
    } // end of close

    public void deleteInstance() throws JposException
    {
    } // end of deleteInstance

    /**
     * Command 0 does nothing, and 1 and 2 switch trace on and off and forward the setting to the
     * keyboard wrapper. Any other value throws JPOS_E_ILLEGAL with the command as extended code.
     * data and object are not used, and the call works whether or not the service is open.
     */
    public void directIO(int command, int[] data, Object object) throws JposException
    {
        switch (command)
        {
            case 0:
                break;

            case 1:
                m_bEnableTrace = true;
                logMsg("  <fjcashdrawer.directIO> trace enabled", 0);
                if (null != nativeKBDHandler && m_iKeyboardType != 3)
                {
                    nativeKBDHandler.enableTrace(5, m_bEnableTrace);
                }
                break;

            case 2:
                logMsg("  <fjcashdrawer.directIO> trace disabled", 0);
                m_bEnableTrace = false;
                if (null != nativeKBDHandler)
                {
                    nativeKBDHandler.enableTrace(5, m_bEnableTrace);
                }
                break;

            default:
                logMsg("  <fjcashdrawer.directIO> undefined command: "+command, 0);
                throw new JposException(JposConst.JPOS_E_ILLEGAL,command,"<fjcashdrawer.diretIO> undefined command: "+command);
        }
    } // end of directIO

    /**
     * Returns 106 so that checkHealth throws with that code.
     */
    protected int doCheckHealthExternal()
    {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return 106;
    }

    protected int doCheckHealthInteractive()
    {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return 106;
    }

    /**
     * Reports success without sending anything to the device.
     */
    protected int doCheckHealthInternal()
    {
        m_strCheckHealthText = "Internal HCheck: Successful";
        return 0;
    }

    /**
     * Sends the ESC 11 0x01 status request through sendCommand and maps a send failure to 111.
     * Nothing is read back here; drawer state changes only when an ASB report reaches
     * processASBStatus.
     */
    private int getASBStatus(boolean waitFlag)
    {
        int result = 0;
        byte[] command = new byte[3];

        command[0] = 27;    // ESC
        command[1] = 11;    // get device status
        command[2] = 0x01;  // ASB status

        result = sendCommand(command, 3);
        if (0 != result)
            return 111;
        else
            return 0;
    }

    public int getCapPowerReporting() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getCapPowerReporting> service not opened");

        return m_iCapPowerReporting;
    }

    public boolean getCapStatus() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getCapStatus> service not opened");

        return m_CapStatus;
    }

    public boolean getCapStatusMultiDrawerDetect() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getCapStatusMultiDrawerDetect> service not opened");

        return false;
    }

    public String getCheckHealthText() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getCheckHealthText> service not opened");

        return m_strCheckHealthText;
    }

    public boolean getClaimed() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,0,"<fjcashdrawer.getClaimed> Device Not Opened");

        return m_Claimed;
    }

    /**
     * Resets the drawer index, mask, keyboard type and drawer type to their defaults before
     * reading, so a property missing from this entry cannot keep a value from an earlier open.
     * Numeric properties are parsed from strings, and a non-numeric value throws
     * NumberFormatException out of open.
     */
    protected void getConfig(JposEntry je)
    {
        super.getConfig(je);
        int temp = 0;
        m_iDrawerNumber = 0;
        m_StatusMask = 0x01;
        m_iKeyboardType = 1;
        m_bCDTypeFJ = true;

        if (je != null)
        {
            if (je.hasPropertyWithName("kbdtype")==true)
            {
                temp = (new Integer((String) je.getPropertyValue("kbdtype"))).intValue();
                if (temp >= 1 && temp <= 3)
                {
                    m_iKeyboardType = temp;
                    logMsg("<fjcashdrawer.config> kbdtype = "+m_iKeyboardType, 0);
                }
                else
                    logMsg("<fjcashdrawer.config> invalid kbdtype = "+temp+"using default FJ133", 0);
            }
            if(je.hasPropertyWithName("DrawerNumber") == true)
            {
                // Example: DrawerNumber "2" gives mask 0x02 and index 1; "3" is logged and the
                // defaults 0x01 and 0 stay.
                temp = (Integer.valueOf((String) je.getPropertyValue("DrawerNumber"))).intValue();
                if(temp == 1 || temp == 2)
                {
                    if (temp==2)
                        m_StatusMask = 0x02;
                    m_iDrawerNumber = temp-1;
                }
                else
                    logMsg("<fjcashdrawer.config> Error in JCL; using default drawer number 1", 0);
            }

            if (je.hasPropertyWithName("CDTypeFJ"))
            {
                // Boolean parses "true" in any letter case as true and every other string as
                // false.
                m_bCDTypeFJ = (new Boolean( (String) je.getPropertyValue("CDTypeFJ") )).booleanValue();
                logMsg("<fjcashdrawer.config> CDTypeFJ = "+m_bCDTypeFJ, 0);
            }
        }
        // end of config
    }

    public boolean getDeviceEnabled() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) 
            throw new JposException(JposConst.JPOS_E_CLOSED,0,"<fjcashdrawer.getDeviceEnabled>  Device Not Opened");
            
        return m_DeviceEnabled;
    } // end of getDeviceEnabled

    public String getDeviceServiceDescription() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getDeviceServiceDescription> service not opened");

        return m_strDeviceServiceDescription;
    } // end of getDeviceServiceDescription

    /**
     * Unlike the other getters, this one answers even before open.
     */
    public int getDeviceServiceVersion() throws JposException
    {
        return m_iDeviceServiceVersion;
    } // end of getDeviceServiceVersion

    public boolean getDrawerOpened() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getDrawerOpened> service not opened");

        return m_DrawerOpened;
    } // end of getDrawerOpened

    public boolean getFreezeEvents() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getFreezeEvents> service is not opened");

        return m_bFreezeEvents;
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getPhysicalDeviceDescription> service not opened");

        return m_strPhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getPhysicalDeviceName> service not opened");

        return m_strPhysicalDeviceName;
    }

    public int getPowerNotify() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getPowerNotify> service not opened");
        return m_iPowerNotify;
    } // end of getPowerNotify

    public int getPowerState() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getPowerState> service not opened");
        return m_iPowerState;
    } // end of getPowerState

    public int getState() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.getState> service not opened");
        return m_iState;
    } // end of getState

    /**
     * Logs at level 0 whatever iLevel is passed.
     */
    protected void logMsg(String msg, int iLevel)
    {
        super.logMsg(msg, 0);
    } // end of logMsg

    /**
     * Fails if already open. Handlers come from factory methods and are created only while null;
     * close clears them, so each reopen gets new ones. kbdtype 2 selects the alternative keyboard
     * wrapper, and 3 creates none.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException
    {
        if (m_iState != JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,0,"<fjcashdrawer.open> already opened");

        getConfig(jposEntry);

        if (m_iKeyboardType != 3 && null == nativeKBDHandler)
        {
            if (m_iKeyboardType == 1) // default
                 nativeKBDHandler = fjnativekbdhandler.getFJNativeKBDWrapper();
            else
                 nativeKBDHandler = fj92kbdhandler.getFJNativeKBDWrapper();

            if (null == nativeKBDHandler)
                 throw new JposException(JposConst.JPOS_E_FAILURE, "<fjcashdrawer.open> fail to create KBD handler");

        }

        if (null == nativeMCPHandler)
        {
            nativeMCPHandler = fjmcphandler.getFJMCPWrapper();
            if (null == nativeMCPHandler)
                throw new JposException(JposConst.JPOS_E_FAILURE, "<fjcashdrawer.open> fail to create MCP handler");
        }

        // JPOS_S_IDLE marks the service as opened; every accessor guarded by a JPOS_S_CLOSED check
        // works only after this.
        m_iState = JposConst.JPOS_S_IDLE;
        // Resetting these flags and emptying the held events makes each open start with the drawer
        // assumed closed and nobody waiting.
        m_Callbacks = cb;
        m_DrawerOpened = false;
        m_CDStatus = false;
        m_bTerminated = false;
        m_bWaitingForDrawerClose = false;
        m_bWaitingForDrawerOpen = false;
        m_bFreezeEvents = false;
        m_HeldEvents.removeAllElements();

        // New semaphores and events are made on each open, since close drops the previous ones.
        // They must exist before the beep thread starts below, because run waits on m_Semaphore2
        // at once.
        m_Semaphore1 = new semhandle();
        m_Semaphore2 = new semhandle();
        m_Semaphore3 = new semhandle();
        m_EvtWaitForDrawerClose = new eventhandle(false,true);
        m_EvtWaitForDrawerOpen = new eventhandle(false,true);
        m_EvtStartBeep = new eventhandle(false,true);
        m_Sem1Events = new eventhandle[] { m_EvtWaitForDrawerClose };
        m_Semaphore1.setSemaphore(m_Sem1Events);
        m_Sem2Events = new eventhandle[] { m_EvtStartBeep };
        m_Semaphore2.setSemaphore(m_Sem2Events);
        m_Sem3Events[0] = m_EvtWaitForDrawerOpen;
        m_Semaphore3.setSemaphore(m_Sem3Events);

        // Start the beep thread
        (new Thread(this)).start();

        m_CapStatus = true;

    } // end of open

    /**
     * Does nothing if the last ASB report already showed the drawer open. Otherwise it sends the
     * solenoid pulse for the configured drawer and blocks up to m_iOpenDrawerTimeout (3000 ms)
     * until processASBStatus signals the open event. A write failure or a timeout throws
     * JPOS_E_FAILURE, and the disabled check applies only on this path.
     */
    public void openDrawer() throws JposException
    {
        int result = 0;
        int rc = 0;

        byte[] command = new byte[3];

        if (!m_DrawerOpened)
        {
            command[0] = 27;    // ESC
            command[1] = 9;     // solenoid pulse
            command[2] = (byte) m_iDrawerNumber;

            if (!m_DeviceEnabled)
               throw new JposException(JposConst.JPOS_E_DISABLED, 0, "<fjcashdrawer.openDrawer> Device Disabled");

            logMsg("  <fjcashdrawer.openDrawer> send open drawer command", 0);

            result = sendCommand(command, 3);

            if (0 != result)
                throw new JposException(JposConst.JPOS_E_FAILURE,0,"<fjcashdrawer.openDrawer> failed writing to port 10");

            // Tells processASBStatus to signal m_EvtWaitForDrawerOpen when it sees the drawer
            // open; the flag is cleared on both the timeout and the success exit.
            m_bWaitingForDrawerOpen = true;

            rc = m_Semaphore3.waitForMultipleObjects( m_iOpenDrawerTimeout );
            if ( rc == -1 )      // time out error
            {
                m_bWaitingForDrawerOpen = false;
                logMsg("  <fjcashdrawer.openDrawer> timer expired", 0);
                throw new JposException(JposConst.JPOS_E_FAILURE,0,"<fjcashdrawer.openDrawer> open drawer timeout");
            }
            m_bWaitingForDrawerOpen = false;
        }
    } // end of openDrawer

    /**
     * Sounds one tone of ToneDuration milliseconds: it writes a continuous-tone command for the
     * pitch, sleeps, then writes the buzzer-off command. kbdtype 1 selects the 4-byte command set
     * and 2 the 13-byte set. It returns 0, or 111 when a keyboard write throws; a pitch of 0 or
     * less sounds nothing.
     */
    private int outputTone(int TonePitch, int ToneDuration)
    {
        byte[] cmdToneOn = null;
        byte[] cmdToneOff = null;

         // vector to command to turn Tone on at specific TonePitch (600, 1200, 2400)
         // cmdTone_Type_600 = { Header1, Header2, Header3, Command }
        final byte[] cmdSingle600 = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x20};
        final byte[] cmdContInt600 = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x21};
        final byte[] cmdCont600    = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x22};

        final byte[] cmdSingle1200  = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x24};
        final byte[] cmdContInt1200 = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x25};
        final byte[] cmdCont1200    = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x26};

        final byte[] cmdSingle2400  = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x28};
        final byte[] cmdContInt2400 = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x29};
        final byte[] cmdCont2400    = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x2A};

        // command for turning tone OFF
        final byte[] cmdBuzzOff = {(byte) 0xF3, 0x7F, (byte) 0xF3, 0x2F};
        final byte[] cmd92Cont600 = {0x02, 0x0D, 0x04, 0x00, 0x06, (byte)0xFF,0x00,0x3C,0x78,0x00,0x3C,0x78,0x00};
        final byte[] cmd92Cont1200 = {0x02, 0x0D, 0x04, 0x00, 0x06, (byte)0xFF,0x00,0x78,0x78,0x00,0x78,0x78,0x00};
        final byte[] cmd92Cont2400 = {0x02, 0x0D, 0x04, 0x00, 0x06, (byte)0xFF ,0x00,(byte)0xF0,0x78,0x00,(byte)0xF0,0x78,0x00};
        final byte[] cmd92BuzzOff = {0x02, 0x0D, 0x04, 0x00, 0x06, 0x00, 0x00, 0x3C, 0x78,0x00,0x3C,0x78,0x00};

        // the native keyboard has no tone commands, so just do Host generated BEEP
        if (3 == m_iKeyboardType)
        {
            // The host beep ignores pitch and duration.
            Toolkit.getDefaultToolkit().beep();   // java.awt.Toolkit
            return 0;
        }

        // If a Tone is being asked for, then sound it on the keyboard
        if (TonePitch > 0)
        {
           try
            {
                // Only 600, 1200 and 2400 are mapped; waitForDrawerClose accepts no other
                // frequency, and the default is 1200.
                if (TonePitch == 600)
                {
                    if (1 == m_iKeyboardType)
                        cmdToneOn = cmdCont600;
                    else
                        cmdToneOn = cmd92Cont600;
                }
                else if (TonePitch == 1200)
                {
                    if (1 == m_iKeyboardType)
                        cmdToneOn = cmdCont1200;
                    else
                        cmdToneOn = cmd92Cont1200;
                }
                else if (TonePitch == 2400)
                {
                    if (1 == m_iKeyboardType)
                        cmdToneOn = cmdCont2400;
                    else
                        cmdToneOn = cmd92Cont2400;
                } // end of else

                // Write command on Turn Tone On
                nativeKBDHandler.outputKBDDevice(4,cmdToneOn,cmdToneOn.length );

                // Sleep tone duration
                try { Thread.sleep(ToneDuration); } catch (InterruptedException e) {}

                // Turn Buzzer off
                if (1 == m_iKeyboardType)
                    cmdToneOff = cmdBuzzOff;
                else
                    cmdToneOff = cmd92BuzzOff;
                // Turning the buzzer off after the sleep limits each tone to ToneDuration
                // milliseconds.
                nativeKBDHandler.outputKBDDevice(4,cmdToneOff,cmdToneOff.length );
            } // end of try
            catch (Exception ioe)
            {
                logMsg("  <fjcashdrawer.outputTone> IOException= "+ioe.getMessage(), 0);
                return 111;
            } // end of catch
        } // end of if TonePitch

        return 0;

    } // end of outputTone

    /**
     * Turns a raw ASB report into drawer state. Example: byte 3 = 0x03 with drawer 2 gives 0x03 &
     * 0x02 = 0x02, which is nonzero, so the drawer is open; with CDTypeFJ false, 0x02 ^ 0x02 =
     * 0x00 means closed instead.
     */
    private void processASBStatus(byte [] ASBStatus)
    {
        byte m_CurrentStatus;       // inverted for legacy CD
        // The drawer's bit is taken from byte 3 of the ASB status: mask 0x01 for drawer 1, 0x02
        // for drawer 2.
        m_CurrentStatus = (byte) (ASBStatus[3] & m_StatusMask);
        // Invert the logic for legacy CD
        if (!m_bCDTypeFJ)
             m_CurrentStatus = (byte) (m_CurrentStatus ^ m_StatusMask);

        // Only transitions act; repeated reports of the same state fire nothing.
        if (m_PreviousStatus != m_CurrentStatus)
        {
            m_PreviousStatus = m_CurrentStatus;

            if (m_CurrentStatus != 0)
            {
                logMsg("  <fjcashdrawer.processASBStatus> drawer is opened", 0);
                m_DrawerOpened = true;
                m_CDStatus = true;
                // 1 and 0 are CASH_SUE_DRAWEROPEN and CASH_SUE_DRAWERCLOSED in JavaPOS
                // CashDrawerConst.
                fireStatusUpdateEvent(1);

                if (m_bWaitingForDrawerOpen)
                    m_Semaphore3.setEvent(m_EvtWaitForDrawerOpen);
            }
            else
            {
                logMsg("  <fjcashdrawer.processASBStatus> drawer is closed", 0);
                // Held together with waitForDrawerClose's check, so a close either happens before
                // that method sees the drawer open, or after it has set m_bWaitingForDrawerClose
                // and can be signalled.
                synchronized (m_CloseLock)
                {
                    m_DrawerOpened = false;
                    m_CDStatus = false;
                    if (m_bWaitingForDrawerClose)
                        m_Semaphore1.setEvent(m_EvtWaitForDrawerClose);
                }
                // Fired after leaving the lock, so listener code never runs while m_CloseLock is
                // held.
                fireStatusUpdateEvent(0);
            }
            m_EventType |= 0x01;  // StatusUpdateEvent
        } // end of if (m_PreviousStatus)
    } // end of processASBStatus

    /**
     * Unsubscribes the MCP callback and, unless kbdtype is 3, the keyboard one. Each callback
     * object is dropped only after its unsubscribe succeeds, and setEventCallBacks recreates it on
     * the next claim. A failure throws JPOS_E_FAILURE and leaves m_Claimed true.
     */
    public void release() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.release> service is not opened");
        if (!m_Claimed) 
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"<fjcashdrawer.release> service is not claimed");

        // Unsubscribe event handler to MCP service wrapper
        try
        {
            nativeMCPHandler.unSubscribe(5,jposEntry);
            CDCallback = null;
        }
        catch (IOException ioe)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,"<fjcashdrawer.release> fail to unsubscribe MCP service event handler - "+ioe.getMessage());
        }

        // Unsubscribe event handler to KBD service wrapper
        if (m_iKeyboardType != 3)
        {
            try
            {
                nativeKBDHandler.unSubscribe(4);
                KBDCallback = null;
            }
            catch (Exception ioe)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE,"<fjcashdrawer.release> fail to unsubscribe KBD service event handler - "+ioe.getMessage());
            }
        }

        m_Claimed = false;
    } // end of release

    /**
     * Body of the beep thread started by open. It blocks on m_Semaphore2 until waitForDrawerClose
     * asks for a beep or close asks it to stop. It then alternates outputTone and a sleep of
     * m_iDelay while the drawer reads open; if the drawer already reads closed, it goes straight
     * back to waiting. Example: 1200, 500 and 250 give one tone about every 750 ms.
     */
    public void run()
    {
        int rc = 0;

        while(!m_bTerminated)	//wait until thread is terminated (by close() method)
        {
            // wait until a beep is requested
            rc = m_Semaphore2.waitForMultipleObjects(-1);
            // keep beeping while the drawer stays open
            while (!m_bTerminated && m_DrawerOpened)
            {
                // output tone to keyboard at specified frequency
                rc = outputTone(m_iFrequency, m_iDuration);
                // sleep the specified delay
                try { Thread.sleep(m_iDelay); } catch (InterruptedException e) {}
            }

        }
    }

    // This function should not throw any exception
    private synchronized int sendCommand(byte[] command, int length)
    {
        // The method is synchronized, so writes from different callers reach the MCP wrapper one
        // at a time. An IOException is logged and turned into 111 instead of being thrown.
        try
        {
            nativeMCPHandler.outputMCPDevice(5, command, length);
            return 0;
        }
        catch (IOException io)
        {
            logMsg("  <fjcashdrawer.sendCommand> IOException= "+io.getMessage(), 0);
            return 111;
        }
    }

    /**
     * Builds the ESC 8 set-status command with the caller's parameter byte and returns
     * sendCommand's 0 or 111.
     */
    private int setASBMode(byte param)
    {
        int result = 0;
        byte[] command = new byte[3];

        command[0] = 27;    // ESC
        command[1] = 8;     // set device status
        command[2] = param;

        result = sendCommand(command, 3);

        return result;
    }

    /**
     * Enabling also requests the ASB status, so the current drawer state reaches processASBStatus
     * soon after; a failed request does not stop the enable. Disabling only clears the flag.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,0,"<fjcashdrawer.setDeviceEnable> Device Not Opened");

        m_DeviceEnabled = deviceEnabled;
        if (m_DeviceEnabled)
            getASBStatus(false);
    }

    /**
     * Creates each callback only while it is null, so repeated claims reuse the object; no
     * keyboard callback is made when kbdtype is 3.
     */
    protected void setEventCallBacks() throws JposException
    {
        if (null == CDCallback)
        {
            CDCallback = new CashDrawerEvents();
            if (null == CDCallback)
                throw new JposException(JposConst.JPOS_E_FAILURE,"<fjcashdrawer.setEventCallBack> Fail to instantiate CDCallback object");
        }

        if (null == KBDCallback && m_iKeyboardType != 3)     // just for pass-through mode
        {
            KBDCallback = new KBDEvents();
            if (null == KBDCallback)
                throw new JposException(JposConst.JPOS_E_FAILURE,"<fjcashdrawer.setEventCallBack> Fail to instantiate KBDCallback object");
        }
    } // end of setEventCallBacks

    /**
     * Freezing only sets the flag. Thawing takes a copy of the queue and empties it under the
     * lock, then delivers the held events in arrival order after leaving it. That way a listener
     * runs without the lock held, and a concurrent fireStatusUpdateEvent does not block behind it.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.setFreezeEvents> service is not opened");
        Object[] held = new Object[0];
        synchronized (m_HeldEvents)
        {
            m_bFreezeEvents = freezeEvents;
            if (!freezeEvents)
            {
                held = m_HeldEvents.toArray();
                m_HeldEvents.removeAllElements();
            }
        }
        for (int i = 0; i < held.length; i++)
            m_Callbacks.fireStatusUpdateEvent((StatusUpdateEvent) held[i]);
    }

    // While events are frozen, status events are held and delivered in order when they thaw.
    private void fireStatusUpdateEvent(int status)
    {
        // Checks the flag and queues under the same monitor that setFreezeEvents uses, so each
        // event is either taken by the next thaw or delivered directly, and none stays in the
        // queue.
        StatusUpdateEvent event = new StatusUpdateEvent("CashDrawer", status);
        synchronized (m_HeldEvents)
        {
            if (m_bFreezeEvents)
            {
                m_HeldEvents.addElement(event);
                return;
            }
        }
        m_Callbacks.fireStatusUpdateEvent(event);
    }

    /**
     * The capability check comes before the open check, so asking for 1 without power reporting
     * fails with JPOS_E_ILLEGAL even when closed. The value changes only while the device is
     * disabled.
     */
    public void setPowerNotify(int powerNotify) throws JposException
    {
        if(m_iCapPowerReporting == 0 && powerNotify == 1)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjcashdrawer.setPowerNotify> not supported");
        }
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.setPowerNotify> service not opened");

        if (m_DeviceEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"<fjcashdrawer.setPowerNotify> device not enabled");

        m_iPowerNotify = powerNotify;
    }

    /**
     * Returns at once if the drawer already reads closed. Otherwise it waits up to beepTimeout
     * milliseconds for the close signal, and if that times out it starts the beep thread and waits
     * without limit. With beepTimeout 0 it waits without limit and never beeps.
     */
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException
    {
        int rc = 0;

        if (m_iState == JposConst.JPOS_S_CLOSED)
        {
            logMsg("  <fjcashdrawer.waitForDrawerClose> service not opened", 0);
            throw new JposException(JposConst.JPOS_E_CLOSED,"<fjcashdrawer.waitForDrawerClose> service not opened");
        }
        if (!m_DeviceEnabled)
        {
            logMsg("  <fjcashdrawer.waitForDrawerClose> Device Disabled", 0);
            throw new JposException(JposConst.JPOS_E_DISABLED,0,"<fjcashdrawer.waitForDrawerClose> Device Disabled");
        }
        if(beepTimeout < 0)
        {
            logMsg( "  <fjcashdrawer.waitForDrawerClose> invalid beepTimeout", 0);
            throw new JposException(JposConst.JPOS_E_ILLEGAL,0,"<fjcashdrawer.waitForDrawerClose> invalid beepTimeout");
        }
        // Beep arguments are checked and raised to their minimums only when a beep timeout is
        // given; with beepTimeout 0 they are ignored.
        if(beepTimeout > 0)
        {
            if((beepFrequency != 600) && (beepFrequency != 1200) && (beepFrequency != 2400))
            {
                logMsg( "  <fjcashdrawer.waitForDrawerClose> invalid beepFrequency", 0);
                throw new JposException(JposConst.JPOS_E_ILLEGAL,0,"<fjcashdrawer.waitForDrawerClose> invalid beepFrequency");
            }
            if(beepDuration < 0)
            {
                logMsg("  <fjcashdrawer.waitForDrawerClose> invalid beepDuration", 0);
                throw new JposException(JposConst.JPOS_E_ILLEGAL,0,"<fjcashdrawer.waitForDrawerClose> invalid beepDuration");
            }
            // Example: beepDuration 100 becomes 500 and beepDelay 0 becomes 250, so each tone
            // cycle lasts at least about 750 ms.
            if(beepDuration < 500)
            {
                beepDuration = 500;
            }
            if(beepDelay < 0)
            {
                logMsg( "  <fjcashdrawer.waitForDrawerClose> invalid beepDelay", 0);
                throw new JposException(JposConst.JPOS_E_ILLEGAL,0," <fjcashdrawer.waitForDrawerClose> invalid beepDelay");
            }
            if(beepDelay < 250)
            {
                beepDelay = 250;
            }
        }

        // Checks the drawer and sets the waiting flag under the lock that processASBStatus holds
        // when it records a close, so the close signal cannot fall between the two steps.
        synchronized (m_CloseLock)
        {
            if (!m_DrawerOpened) //not opened?
            {
                return;
            }

            m_bWaitingForDrawerClose = true;
        }

        // Check if beep is required, if yes check timeout and generate beep
        if(beepTimeout > 0)
        {
            // first wait for optional beep timeout
            rc = m_Semaphore1.waitForMultipleObjects(beepTimeout);
            logMsg("  <fjcashdrawer.waitForDrawerClose> wait timer expired, start beep.", 0);
        }
        // rc is -1 only when the first wait timed out with the drawer still open. If the close
        // arrived within beepTimeout, the beep and the second wait are both skipped; for example,
        // beepTimeout 2000 with a close after 1500 ms returns without a beep.
        if ( rc == -1 ||       // time out for beep
             beepTimeout == 0 )           // no beep requested
        {
            if(beepTimeout > 0)
            {
                 //start beep
                 m_iFrequency = beepFrequency;
                 m_iDuration = beepDuration;
                 m_iDelay = beepDelay;

                 // Set after the three fields above, so the beep thread reads the new settings
                 // when it wakes; it beeps until processASBStatus clears m_DrawerOpened.
                 m_Semaphore2.setEvent(m_EvtStartBeep); //set the Event to signaled state
            }

            // now wait for drawer close
            logMsg("  <fjcashdrawer.waitForDrawerClose> wait for drawer close", 0);
            // -1 means no timeout, so only the close signal from processASBStatus ends this wait;
            // the same state change ends the beep loop.
            rc = m_Semaphore1.waitForMultipleObjects(-1);  //wait for no timeout, until event is in signaled state

            logMsg("  <fjcashdrawer.waitForDrawerClose> drawer closed", 0);
        }

        // Once this is cleared, later closes no longer signal m_EvtWaitForDrawerClose.
        m_bWaitingForDrawerClose = false;
    }

} // end of fjcashdrawer class
