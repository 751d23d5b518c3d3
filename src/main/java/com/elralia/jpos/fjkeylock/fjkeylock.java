/*
 * Implements a JavaPOS Keylock service on top of a native keyboard handler. The inner
 * KeylockEvents callback adds each raw position from the handler to KeylockInputQueue and signals
 * m_EvtDataQueued. A worker thread started by open() drains that queue in run(), maps the codes to
 * Keylock constants and stores m_iKeyPosition. It then either wakes a pending setDeviceEnabled,
 * wakes waitForKeylockChange, or fires a StatusUpdateEvent, which is held back while events are
 * frozen. Calls must go open, then setDeviceEnabled, before positions can be read or waited on;
 * close() stops the thread and drops the semaphores, so only a new open() makes the service usable
 * again.
 */
package com.elralia.jpos.fjkeylock;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.KeylockConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.KeylockService17;

/**
 * claim() and release() always throw, so the service runs unclaimed and m_bClaimed stays false.
 */
public class fjkeylock extends DeviceService implements Runnable, KeylockService17, JposConst
{
    protected boolean m_bDataEventEnabled;
    protected boolean m_bDeviceEnabled;
    protected boolean m_bClaimed;
    protected boolean m_bFreezeEvents;
    /**
     * Set by run() when the position changes while events are frozen; setFreezeEvents(false)
     * clears it and fires one event with the current position, so several changes during a freeze
     * yield a single event.
     */
    protected boolean m_bStatusPending;
    /**
     * Set by close(); run() tests it both before and after each wait, which is why close also
     * signals the data event to wake the thread.
     */
    protected boolean m_bTerminated;
    /**
     * True only while waitForKeylockChange is looping; while set, run() signals semaphore 3 on
     * every mapped position.
     */
    protected boolean m_bWaitForChange;
    /**
     * Length in milliseconds of each wait slice in waitForKeylockChange; a positive timeout is cut
     * into timeout / 300 slices.
     */
    protected final int m_iPeekInterval = 300;

    protected int m_iDeviceServiceVersion = 1007000;
    protected String m_strDeviceServiceDescription = "POSPC Keylock Service  Copyright (C) 2001-2013  Acme Retail Systems Ltd. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Acme Retail Systems POSPC Keylock";
    protected String m_strPhysicalDeviceName = "Acme Retail Systems POSPC Keylock";
    protected String m_strCheckHealthText = "";

    /**
     * Stays JPOS_S_CLOSED until open() sets JPOS_S_IDLE and again after close(); most methods
     * throw JPOS_E_CLOSED while it is closed.
     */
    protected int m_iState = JPOS_S_CLOSED;
    /**
     * setPowerNotify rejects JPOS_PN_ENABLED while this is JPOS_PR_NONE.
     */
    protected int m_iCapPowerReporting = JPOS_PR_NONE;
    protected int m_iPowerNotify = JPOS_PN_DISABLED;
    protected int m_iPowerState = JPOS_PS_UNKNOWN;

    /**
     * Created on first setDeviceEnabled by setEventCallBack, reused on later enables, and nulled
     * by close().
     */
    KeylockEvents KeylockCallback = null;

    /**
     * Mapped position (a Keylock constant or LOCK_KP_AUX), 0 until a mapped reading arrives;
     * open() resets it and otherwise only run() writes it, under semKeyPosition.
     */
    protected int m_iKeyPosition;
    protected int m_iPositionCount;
    /**
     * FIFO of raw Integer codes from the callback; every access is made while holding
     * semKeylockInputQueue.
     */
    protected Vector KeylockInputQueue;
    /**
     * Built with new String so each lock is its own object and never shared with an interned
     * literal used elsewhere.
     */
    final Object semKeylockInputQueue = new String("KLK input queue access semaphore");
    /**
     * Guards set and reset of m_EvtDataQueued, which the callback, close() and run() all touch.
     */
    final Object semSem2Access = new String("Semaphore2 Access");
    final Object semKeyPosition = new String("KeyPosition access semaphore");

    protected EventCallbacks m_callBacks;
    protected fjnativekbdhandler nativeKBDHandler = null;

    /**
     * True only while setDeviceEnabled waits for its position reply; it lets the callback queue
     * positions while disabled and makes run() wake the caller instead of firing an event.
     */
    protected boolean m_bWaitAsyncResponse;
    /**
     * Each semaphore waits on a one-element event array: 1 on the reply to the position request, 2
     * on data in the input queue, 3 on a position reported during waitForKeylockChange.
     */
    protected semhandle m_Semaphore1;
    protected eventhandle m_Sem1Events[] = new eventhandle[1];
    protected eventhandle m_EvtAsyncResponse;

    protected semhandle m_Semaphore2;
    protected eventhandle m_Sem2Events[] = new eventhandle[1];
    /**
     * Not cleared by the wait; run() resets it itself once it finds the queue empty, so the thread
     * keeps looping while items remain.
     */
    protected eventhandle m_EvtDataQueued;

    protected semhandle m_Semaphore3;
    protected eventhandle m_Sem3Events[] = new eventhandle[1];
    protected eventhandle m_EvtPositionChanged;

    /**
     * Sent to handler channel 3 by sendGetKeyLockPositionCmd; the answer comes back through
     * receiveKeylockPosition like any other position.
     */
    private byte [] cmdCurrentPosition =  {
                                             (byte)0xF3,
                                             (byte)0x7f,
                                             (byte)0xF3,
                                             (byte)0x01
                                            };


    /**
     * Only receiveKeylockPosition acts; scan codes, card data, errors and raw data from the
     * handler are ignored.
     */
    protected class KeylockEvents implements fjnativekbdevents
    {
        public void receiveScanCode(int iScanCode) {}
        public void receiveMSRData(byte[] MSRData, int iOffset, int iLen) {}
        public void receiveKBDError(int iError) {}
        public void receiveManageData(byte[] rawData, int iOffset, int iRawLen) {}
        public void receiveKeylockPosition(int iKeylockPosition)
        {
            Integer objData = null;
            // Positions are dropped while disabled, except during setDeviceEnabled, which needs
            // the reply to its position request.
            if (!m_bDeviceEnabled && !m_bWaitAsyncResponse)
                return;
            // Adding and signalling under the queue lock means run() cannot find the queue empty
            // and reset the event between the two steps, so no queued item is left without a
            // signal.
            synchronized (semKeylockInputQueue)
            {
                objData = new Integer(iKeylockPosition);
                KeylockInputQueue.addElement(objData);
                synchronized(semSem2Access)
                {
                    m_Semaphore2.setEvent(m_EvtDataQueued);
                }
            }
        }
    }

    /**
     * Only marks the service closed; queue, semaphores and thread are built in open().
     */
    public fjkeylock()
    {
        m_iState = JPOS_S_CLOSED;
        System.out.println("  <fjkeylock> DS Loaded");
    }

    /**
     * Internal checks always succeed; external and interactive return JPOS_E_ILLEGAL after setting
     * the health text, and an unknown level throws JPOS_E_ILLEGAL with whatever text the last
     * check left.
     */
    public void checkHealth(int level) throws JposException
    {
        final int rc;
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjcashdrawer.checkHealth> service not opened");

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
            rc = JPOS_E_ILLEGAL;
            break;
        }

        if (rc != JPOS_SUCCESS) 
        {
            throw new JposException(rc, "<fjkeylock.checkHealth> error " + m_strCheckHealthText);
        }
    }

    public void claim(int timeout) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "<fjkeylock.claim> Claim not allowed");
    }

    /**
     * The handler is unsubscribed first so no new positions arrive while the queue is cleared; if
     * that fails the exception leaves the service open and unchanged.
     */
    public void close() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.claim> service is not opened");

        try
        {
            nativeKBDHandler.unSubscribe(3);
            KeylockCallback = null;
        }
        catch(IOException ioe)
        {
            throw new JposException(JPOS_E_FAILURE, "<fjkeylock.release> fail to unsubscribe KBD service event handler");
        }

        synchronized(semKeylockInputQueue)
        {
            if (KeylockInputQueue.size() > 0)
                KeylockInputQueue.removeAllElements();
        }

        // The flag must be set before the event is signalled so the woken thread sees it at its
        // post-wait check and exits rather than reading the now-empty queue.
        m_bTerminated = true;
        synchronized(semSem2Access)
        {
            m_Semaphore2.setEvent(m_EvtDataQueued);
        }
        m_iState = JPOS_S_CLOSED;

        // From here no event can be signalled or waited on until open() builds new ones.
        m_EvtAsyncResponse = null;
        m_EvtDataQueued = null;
        m_EvtPositionChanged = null;
        m_Sem1Events = null;
        m_Sem2Events = null;
        m_Sem3Events = null;
        m_Semaphore1 = null;
        m_Semaphore2 = null;
        m_Semaphore3 = null;
        synchronized(semKeylockInputQueue)
        {
            if (KeylockInputQueue.size() > 0)
                KeylockInputQueue.removeAllElements();
            KeylockInputQueue = null;
        }
        if (nativeKBDHandler != null)
        {
            nativeKBDHandler.enableTrace(3, false);
            nativeKBDHandler = null;
        }
        m_callBacks = null;

        // Only requests a collection; the call returns without guaranteeing one.
        System.gc();
    }

    public void deleteInstance() throws JposException {}

    /**
     * Command 0 does nothing, 1 and 2 switch tracing on and off, passed to the handler if it
     * exists (setDeviceEnabled applies the flag again); any other command throws JPOS_E_ILLEGAL
     * with the command as extended code.
     */
    public void directIO(int command, int[] data, Object object) throws JposException
    {
        switch(command)
        {
        case 0:
            break;
        case 1:
            m_bEnableTrace = true;
            logMsg("  <fjkeylock.directIO> trace enabled", 0);
            if (nativeKBDHandler != null)
                nativeKBDHandler.enableTrace(3, m_bEnableTrace);
            break;
        case 2:
            logMsg("  <fjkeylock.directIO> trace disabled", 0);
            m_bEnableTrace = false;
            if (nativeKBDHandler != null)
                nativeKBDHandler.enableTrace(3, m_bEnableTrace);
            break;
        default:
            logMsg("  <fjkeylock.directIO> undefined command: " + command, 0);
            throw new JposException(JPOS_E_ILLEGAL, command, "<fjkeylock.diretIO> undefined command: " + command);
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

    public int getCapPowerReporting() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getDeviceEnabled> service not opened");
        return m_iCapPowerReporting;
    }

    public String getCheckHealthText() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getDeviceEnabled> service not opened");
        return m_strCheckHealthText;
    }

    public boolean getClaimed() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED) 
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getClaimed> service is not opened");
        return m_bClaimed;
    }

    protected void getConfig(JposEntry jposEntry) 
    {
        super.getConfig(jposEntry); 
    }

    public boolean getDeviceEnabled() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED) 
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getDeviceEnabled> service is not opened");
        return m_bDeviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getDeviceServiceDescription> service not opened");
        return m_strDeviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException
    {
        return m_iDeviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjslimscan.getFreezeEvents> service is not opened");
        return m_bFreezeEvents;
    }

    /**
     * Returns the last value stored by run(); after a successful enable this is the mapped reply,
     * unless that reply mapped to 0.
     */
    public int getKeyPosition() throws JposException
    {
        int iKeyPosition = 0;
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getKeyPosition> service is not opened");
        if (!m_bDeviceEnabled)
            throw new JposException(JPOS_E_DISABLED, "<fjkeylock.getKeyPosition> service is not enabled");
        synchronized(semKeyPosition)
        {
            iKeyPosition = m_iKeyPosition;
        }
        return iKeyPosition;
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkbd.getPhysicalDeviceDescription> service not opened");
        return m_strPhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getPhysicalDeviceName> service not opened");
        return m_strPhysicalDeviceName;
    }

    public int getPositionCount() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getKeyPosition> service is not opened");
        return m_iPositionCount;
    }

    public int getPowerNotify() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getPowerNotify> service not opened");
        return m_iPowerNotify;
    }

    public int getPowerState() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getPowerState> service not opened");
        return m_iPowerState;
    }

    public int getState() throws JposException
    {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.getState> service not opened");
        return m_iState;
    }

    /**
     * Fetches the handler once and keeps it until close() nulls it, so repeated opens after close
     * fetch it again.
     */
    protected void initKBDHandler() throws JposException
    {
        if (nativeKBDHandler == null)
        {
            nativeKBDHandler = fjnativekbdhandler.getFJNativeKBDWrapper();
            if (nativeKBDHandler == null)
                throw new JposException(JPOS_E_FAILURE, "<fjkeylock.initKBDHandler> fail to create KBD native library");
        }
    }

    public void logMsg(String msg, int iLevel)
    {
        super.logMsg(msg, iLevel);
    }

    /**
     * Raw codes 0x82 to 0x85 map to LOCK, NORM, SUPR and LOCK_KP_AUX (4); e.g. 0x84 gives
     * KeylockConst.LOCK_KP_SUPR. Any other code, including KBD_POSITION_ERROR, gives 0, which
     * run() skips.
     */
    protected int mapKeyPosition(int iKeyPosition)
    {
        int iNewKeyPosition;

        switch (iKeyPosition)
        {
        case fjklkconst.KBD_POSITION_LOCK:
            iNewKeyPosition = KeylockConst.LOCK_KP_LOCK;
            break;
        case fjklkconst.KBD_POSITION_OP:
            iNewKeyPosition = KeylockConst.LOCK_KP_NORM;
            break;
        case fjklkconst.KBD_POSITION_MGR:
            iNewKeyPosition = KeylockConst.LOCK_KP_SUPR;
            break;
        case fjklkconst.KBD_POSITION_AUX:
            iNewKeyPosition = fjklkconst.LOCK_KP_AUX;
            break;
        default:
            iNewKeyPosition = 0;
            break;
        }

        return iNewKeyPosition;
    }

    /**
     * If configuration or initKBDHandler throws, the state stays closed and nothing has been
     * built. The worker thread starts before the state becomes IDLE, but it blocks on the data
     * event until the callback or close() signals it.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException
    {
        if (m_iState != JPOS_S_CLOSED) 
            throw new JposException(JPOS_E_ILLEGAL, "<fjkeylock.open> service already opened");

        getConfig(jposEntry);
        initKBDHandler();

        m_callBacks = cb;
        // Reused if present; close() nulls it, so every reopen gets a fresh queue.
        if (KeylockInputQueue == null)
            KeylockInputQueue = new Vector();
        m_bDeviceEnabled = false;
        m_bClaimed = false;
        m_bFreezeEvents = false;
        m_bStatusPending = false;
        m_bWaitForChange = false;
        m_bTerminated = false;
        m_iKeyPosition = 0;
        m_bWaitAsyncResponse = false;
        // Sets the position count to 4, which waitForKeylockChange uses as its upper bound.
        setMaxPosition();

        // New semaphores, events and event arrays are built on every open because close() nulls
        // them. The two events passed true as their second argument are cleared by the wait that
        // sees them.
        m_Semaphore1 = new semhandle();
        m_Semaphore2 = new semhandle();
        m_Semaphore3 = new semhandle();
        m_EvtAsyncResponse = new eventhandle(false, true);
        m_EvtDataQueued = new eventhandle(false, false);
        m_EvtPositionChanged = new eventhandle(false, true);
        m_Sem1Events = new eventhandle[1];
        m_Sem2Events = new eventhandle[1];
        m_Sem3Events = new eventhandle[1];
        m_Sem1Events[0] = m_EvtAsyncResponse;
        m_Semaphore1.setSemaphore(m_Sem1Events);
        m_Sem2Events[0] = m_EvtDataQueued;
        m_Semaphore2.setSemaphore(m_Sem2Events);
        m_Sem3Events[0] = m_EvtPositionChanged;
        m_Semaphore3.setSemaphore(m_Sem3Events);
        (new Thread(this)).start();

        m_iState = JPOS_S_IDLE;
    }

    public void release() throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "<fjkeylock.release> Release not allowed");
    }

    // takes keylock positions off the queue, updates the current position
    //  and fires a StatusUpdate event when it changed
    public void run()
    {
        int iKeyPosition = 0;
        int iNewKeyPosition = 0;
        boolean bKeyChanged = false;
        while(!m_bTerminated)
        {
            // Waits with no timeout; each wake takes at most one item, and since the event stays
            // set until the queue is empty, the loop runs once per queued item plus one pass that
            // resets it.
            m_Semaphore2.waitForMultipleObjects(-1);
            if (m_bTerminated)
                break;
            Integer IntPosition = null;
            Object obj;
            synchronized(semKeylockInputQueue)
            {
                if (KeylockInputQueue.size() > 0)
                {
                    obj = KeylockInputQueue.firstElement();
                    IntPosition = ((Integer)obj);
                    KeylockInputQueue.removeElementAt(0);
                    logMsg("  <fjkeylock.thread> received keylock position", 0);
                }
                else
                {
                    // Reset only when the queue is seen empty under the queue lock, so the next
                    // wait blocks until the callback adds something.
                    synchronized(semSem2Access)
                    {
                        m_Semaphore2.resetEvent(m_EvtDataQueued);
                    }
                }
            }
            if (IntPosition != null)
            {
                iKeyPosition = IntPosition.intValue();
                iNewKeyPosition = mapKeyPosition(iKeyPosition);
                // Codes mapping to 0 are ignored completely: no position change, no wakeups and no
                // event.
                if (iNewKeyPosition > 0)
                {
                    bKeyChanged = false;
                    // Reading without the lock is fine here because, after open(), this thread is
                    // the only writer.
                    if (iNewKeyPosition != m_iKeyPosition)
                    {
                        bKeyChanged = true;
                        synchronized(semKeyPosition)
                        {
                            m_iKeyPosition = iNewKeyPosition;
                        }
                    }
                    else
                       logMsg("  <fjkeylock.thread> keylock position not changed", 0);
                    // Waiters are woken even when the position is unchanged; waitForKeylockChange
                    // re-reads the position anyway.
                    if (m_bWaitForChange)
                        m_Semaphore3.setEvent(m_EvtPositionChanged);
                    // During setDeviceEnabled the reply only stores the position and wakes the
                    // caller; continue skips the event, so the position read at enable time never
                    // fires StatusUpdate.
                    if (m_bWaitAsyncResponse)
                    {
                        m_Semaphore1.setEvent(m_EvtAsyncResponse);
                        continue;
                    }
                    // Example: LOCK to SUPR while frozen only sets the pending flag; a later
                    // setFreezeEvents(false) fires one event with SUPR.
                    if (bKeyChanged && m_bFreezeEvents)
                        m_bStatusPending = true;
                    else if (bKeyChanged)
                    {
                        logMsg("  <fjkeylock.thread> keylock position changed, fire StatusUpdate event", 0);
                        m_callBacks.fireStatusUpdateEvent(new StatusUpdateEvent("Keylock", m_iKeyPosition));
                    }
                }
            }
        }
    }

    // request the current keylock position
    protected void sendGetKeyLockPositionCmd() throws JposException
    {
        try
        {
            // Channel 3 is the same channel used to subscribe and unsubscribe this service.
            nativeKBDHandler.outputKBDDevice(3, cmdCurrentPosition, cmdCurrentPosition.length);
        }
        catch(IOException ioe)
        {
            throw new JposException(JPOS_E_FAILURE, "<fjkeylock.setDeviceEnabled> fail to request current position");
        }
    }

    /**
     * Both enabling and disabling subscribe again, request the position and wait up to 10 s for
     * it; m_bDeviceEnabled changes only after the reply arrives, so any failure leaves it as it
     * was.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        int rc = JPOS_SUCCESS;
        if (m_iState == JPOS_S_CLOSED) 
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.setDeviceEnabled> service is not opened");
        setEventCallBack();
        try
        {
            nativeKBDHandler.subscribeKBD(3, KeylockCallback, this.jposEntry);
            nativeKBDHandler.enableTrace(3, m_bEnableTrace);
        }
        catch(IOException ioe)
        {
            throw new JposException(JPOS_E_FAILURE, "<fjkeylock.claim> fail to subscribe KBD wrapper");
        }

        // The wait flag is raised before the position is requested, so the reply is queued and
        // signals semaphore 1. The wait times out after 10 s, and -1 means it timed out.
        m_bWaitAsyncResponse = true;
        try
        {
            sendGetKeyLockPositionCmd();
        }
        catch(JposException je)
        {
            m_bWaitAsyncResponse = false;
            throw je;
        }
        rc = m_Semaphore1.waitForMultipleObjects(10000);
        m_bWaitAsyncResponse = false;
        if (rc == -1)
        {
            logMsg("  <fjkeylock.setDeviceEnabled> wait timeout, fail to get current position", 0);
            throw new JposException(JPOS_E_FAILURE, "<fjkeylock.setDeviceEnabled> fail to get current position");
        }
        m_bDeviceEnabled = deviceEnabled;
    }

    /**
     * The null test after construction never fires, since new does not return null.
     */
    protected void setEventCallBack() throws JposException
    {
        if (KeylockCallback == null)
        {
            KeylockCallback = new KeylockEvents();
            if (KeylockCallback == null)
                throw new JposException(JPOS_E_FAILURE, "<fjkeylock.setEventCallBack> fail to instantiate KeylockCallback object");
        }
    }

    /**
     * Unfreezing flushes the single pending event, if any, with the current position.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        if (m_iState == JPOS_S_CLOSED) 
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.setFreezeEvents> service is not opened");
        m_bFreezeEvents = freezeEvents;
        if (!freezeEvents && m_bStatusPending)
        {
            m_bStatusPending = false;
            m_callBacks.fireStatusUpdateEvent(new StatusUpdateEvent("Keylock", m_iKeyPosition));
        }
    }

    /**
     * Always the D25 count (4), whatever the other count constants hold.
     */
    protected void setMaxPosition()
    {
        m_iPositionCount = fjklkconst.D25_KLK_MAX_POSITION;
    }

    /**
     * The capability check runs before the closed check, so requesting JPOS_PN_ENABLED gives
     * JPOS_E_ILLEGAL even on a closed service.
     */
    public void setPowerNotify(int powerNotify) throws JposException
    {
        if (m_iCapPowerReporting == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED)
            throw new JposException (JPOS_E_ILLEGAL, "<fjkeylock.setPowerNotify> not supported");
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "<fjkeylock.setPowerNotify> service not opened");
        if (m_bDeviceEnabled)
            throw new JposException (JPOS_E_ILLEGAL, "<fjkeylock.setPowerNotify> device is enabled");

        m_iPowerNotify = powerNotify;
    }

    /**
     * Succeeds when the position equals keyPosition or, for LOCK_KP_ANY, when it differs from the
     * one seen in the previous 300 ms slice; otherwise throws JPOS_E_TIMEOUT. A timeout of -1
     * waits forever, 0 fails at once unless already matching, and below -1 is illegal.
     */
    public void waitForKeylockChange(int keyPosition, int timeout) throws JposException
    {
        int rc = -1;
        int iSavePosition;
        int iTempPosition;
        int iLoopCount = 1;
        int iNumIterations = 0;
        boolean bKeepLooping = true;
        boolean bGotKeyPosition = false;

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "KLK: service is not opened");
        if (!m_bDeviceEnabled)
            throw new JposException (JPOS_E_DISABLED, "KLK: service is not enabled");
        // Only the upper bound is checked, against the count of 4 set in open().
        if (keyPosition > m_iPositionCount)
            throw new JposException (JPOS_E_ILLEGAL, "KLK: invalid keyPosition to wait on");

        synchronized(semKeyPosition)
        {
            iSavePosition = m_iKeyPosition;
        }

        // An immediate match returns before the timeout is examined, so timeout 0 succeeds here.
        if (keyPosition == m_iKeyPosition)
        {
            System.err.println("KLK DS WaitForKeyLockChange: got matching key position :"+m_iKeyPosition);
            return;
        }

        if (timeout == 0)
            throw new JposException (JPOS_E_TIMEOUT, "KLK: timer expired (no wait)");

        if (timeout >= -1)
        {
            m_bWaitForChange = true;

            /* Timeout of -1 means wait forever  */
            /* Timeout of  0 means no wait       */
            /* Timeout >   0 means wait x msecs  */

            if (timeout > 0)
                iNumIterations = timeout / m_iPeekInterval;

            while (bKeepLooping)
            {
                System.err.println("KLK DS WaitForKeyLockChange: waiting for key change");

                // The result is not used; a signal only ends the slice early, and the position is
                // re-read in either case.
                rc = m_Semaphore3.waitForMultipleObjects(m_iPeekInterval);

                synchronized(semKeyPosition)
                {
                    iTempPosition = m_iKeyPosition;
                }

                if (keyPosition == iTempPosition)
                {
                    System.err.println("KLK DS WaitForKeyLockChange: got matching key position :"+m_iKeyPosition);
                    bGotKeyPosition = true;
                    break;
                }
                else
                {
                    // Example: waiting for ANY with saved LOCK; a move to NORM during the slice
                    // succeeds, but a move and return within one slice goes unseen.
                    if ((iSavePosition != iTempPosition) && (keyPosition == KeylockConst.LOCK_KP_ANY))
                    {
                        System.err.println("KLK DS WaitForKeyLockChange: key position changed to any");
                        bGotKeyPosition = true;
                        break;
                    }
                    else
                    {
                        // Refreshed each slice, so ANY is compared with the previous slice's
                        // position, not the position when the call began.
                        synchronized(semKeyPosition)
                        {
                            iSavePosition = m_iKeyPosition;
                        }
                        if (timeout > 0)
                        {
                            if (iLoopCount++ >= iNumIterations)
                                bKeepLooping = false;
                        }
                    }
                }
            }
            // Reached on success and on timeout alike, because break leaves the loop to this line.
            m_bWaitForChange = false;
        }
        else
            throw new JposException (JPOS_E_ILLEGAL, "KLK: invalid timeout value");

        if (!bGotKeyPosition)
            throw new JposException (JPOS_E_TIMEOUT, "KLK: timer expired");
    }
}
