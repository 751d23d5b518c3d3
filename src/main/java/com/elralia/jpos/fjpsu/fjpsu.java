/*
 * Implements a JavaPOS POSPower service that drives a power supply unit through an MCP handler,
 * sending it three-byte commands under device type 2 and turning its status packets into
 * StatusUpdateEvents. open builds the wait handles and starts run on its own thread. claim
 * subscribes a PSUEvents callback, whose receiveASBStatus queues each packet in PSUInputQueue and
 * signals m_Semaphore2. run takes packets off the queue, tests the status bits and calls the
 * process methods, which fire events, start TimingThread countdowns and begin a shutdown.
 * setDeviceEnabled(true) runs the setUpMCP command sequence, whose waits run releases through
 * m_Semaphore1.
 */
package com.elralia.jpos.fjpsu;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjmcpio.fjmcpconst;
import com.elralia.jpos.fjmcpio.fjmcpevents;
import com.elralia.jpos.fjmcpio.fjmcphandler;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPowerConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSPowerService17;

/**
 * State here is shared by application calls, the callbacks from the MCP handler, the run monitor
 * thread started by open, and TimingThread instances. The queue and both semaphores are touched
 * under the semPSUInputQueue, semSem1Access and semSem2Access locks, while the status and alarm
 * flags are plain fields read across these threads.
 */
public class fjpsu extends DeviceService implements java.lang.Runnable,
        JposConst, POSPowerConst, fjmcpconst, fjpsuconsts, POSPowerService17 {
    /**
     * receives the unsolicited status packets from the MCP handler and queues
     * them for the monitor thread
     */
    protected class PSUEvents implements fjmcpevents {
        /**
         * Takes the queue lock first and semSem2Access inside it, the same order TimingThread.run
         * and run use, so these paths never hold the two locks crosswise. The packet is appended
         * before the event is set, so run finds it at the head of the queue once woken. run reads
         * byte 1 as the packet kind and byte 2 as the status, so a status packet needs at least
         * three bytes.
         */
        public void receiveASBStatus(byte[] data) {
            logMsg(" <fjpsu.receiveASBStatus> received data packet"
                    + data, 0);
            synchronized (semPSUInputQueue) {
                PSUInputQueue.addElement(data);
                synchronized (semSem2Access) {
                    m_Semaphore2.setEvent(m_EvtStatusQueued);
                }
            }
        }

        /**
         * The CMOS data and error callbacks are accepted and ignored; only ASB status packets
         * reach the queue.
         */
        public void receiveCMOSData(byte[] CMOSData) { }

        public void receiveMCPError(int iError) { }
    }

    /**
     * Counts down in 100 ms sleeps on its own thread. Owners cancel it by clearing shouldRun and
     * poll timedOut; when bNotify is true they are also woken through m_EvtStatusTimedOut once the
     * full count has run. timeRemained reads timeoutCounter, which keeps its starting value
     * because the loop counts with a local index.
     */
    protected static class TimingThread extends Thread {
        public int timeoutCounter;
        public boolean shouldRun;
        public boolean timedOut;

        private boolean bTimedOutNotify;
        private final fjpsu parent;

        /**
         * param is a delay in milliseconds turned into 100 ms ticks: 300000 gives 3000 ticks, and
         * values from -99 to 99 give 0, which is raised to 1 tick. A param of -500 gives -5, so
         * run skips the loop and sets timedOut at once without notifying.
         */
        public TimingThread(fjpsu parent, int param, boolean bNotify) {
            this.parent = parent;
            timeoutCounter = 0;
            shouldRun = false;
            timedOut = false;
            bTimedOutNotify = false;
            timeoutCounter = param / 100;
            if (timeoutCounter == 0)
                timeoutCounter = 1;
            shouldRun = true;
            bTimedOutNotify = bNotify;
        }

        public void run() {
            int i = 0;
            // Ends early as soon as a tick finds shouldRun false; an interrupted sleep is only
            // logged and the count goes on.
            for (i = 0; i < timeoutCounter && shouldRun; i++) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    System.err
                            .println(" <fjpsu.TimingThread> Exception occurred, error: "
                                    + e.getMessage());
                }
            }
            // timedOut becomes true whether the count ran out or shouldRun stopped it, which is
            // why run, when it cancels PFTimer or ShutDownTimer, sets timedOut back to false and
            // drops the reference.
            timedOut = true;
            // The owner is notified only when every tick ran: with timeoutCounter 300 the loop
            // must reach i = 300, a timer cancelled at i = 120 stays silent, and the i > 0 test
            // keeps a negative count from notifying.
            if ((i > 0) && (i >= timeoutCounter) && bTimedOutNotify) {
                // Same lock order as receiveASBStatus: queue lock, then semSem2Access.
                synchronized (parent.semPSUInputQueue) {
                    synchronized (parent.semSem2Access) {
                        parent.m_Semaphore2
                                .setEvent(parent.m_EvtStatusTimedOut);
                    }
                }
            }
        }
    }

    /**
     * Obtained in open through initMCPHandler and used for the subscribe, trace and output calls,
     * all with device type 2; close turns its trace off and drops it.
     */
    protected fjmcphandler MCPHandler = null;

    /**
     * Created by setEventCallBack during claim and handed to subscribeMCP; release clears it after
     * unsubscribing, so the next claim creates a new one.
     */
    protected PSUEvents PSUCallBack = null;

    /**
     * FIFO of raw status packets: receiveASBStatus appends, run removes from the head, and release
     * and close empty it, each while holding semPSUInputQueue.
     */
    protected Vector PSUInputQueue;
    /**
     * The lock objects are built with new String so each is a distinct object that no interned
     * string literal elsewhere in the program can share as a monitor.
     */
    public final Object semPSUInputQueue = new String(
            "PSU input queue access semaphore");
    final Object semSem1Access = new String("Semaphore1 Access");
    final Object semSem2Access = new String("Semaphore2 Access");

    /** this event handle will be used for waiting for ASBMode's response */
    protected semhandle m_Semaphore1;
    /**
     * m_Semaphore1 waits on this single event, which run sets after analysing a packet or a
     * timeout while bWaitResponseMode is true; checkLeadBatteryLow and setUpMCP wait on it with a
     * 1500 bound.
     */
    protected eventhandle[] m_Sem1Events = new eventhandle[1];
    protected eventhandle m_EvtWaitResponse;
    protected semhandle m_Semaphore2;
    /**
     * Index 0 holds m_EvtStatusQueued and index 1 m_EvtStatusTimedOut; run tests the wait result
     * against 1 for the queued case and 2 for the timeout case, so this order has to stay as open
     * builds it.
     */
    protected eventhandle[] m_Sem2Events = new eventhandle[2];
    protected eventhandle m_EvtStatusQueued;
    protected eventhandle m_EvtStatusTimedOut;

    protected fjnativeiors232 myFJNativeIO = null;
    protected boolean m_bDataEventEnabled;
    protected boolean m_bDeviceEnabled;
    protected boolean m_bClaimed;
    /**
     * Checked by run after each wake; close sets it and then signals m_EvtStatusQueued so the
     * blocked run loop sees it and exits.
     */
    protected boolean m_bTerminated;
    protected boolean m_bFreezeEvents = false;
    protected int m_iBaudRate = 9600;
    protected int m_iDataBits = 7;
    protected int m_iParity = 1;
    protected int m_iStopBit = 2;
    /**
     * When true, setUpMCP sends the execution mode command as its second step; when false that
     * step is skipped.
     */
    protected boolean m_bCRAMExec = false;

    protected boolean m_bTrace = false;
    protected String m_strDeviceServiceDescription = "Acme Power Supply Unit Service  Copyright (C) 2001-2013  Acme Devices Inc. All Rights Reserved.";
    /**
     * Filled by the doCheckHealth methods and put into the checkHealth exception message; an
     * unknown level leaves the previous text in place.
     */
    protected String m_strCheckHealthText = "";

    /**
     * Set by open to the EventCallbacks passed in; fireStatusUpdateEvent delivers every event
     * through it, and close sets it to null.
     */
    protected EventCallbacks m_callBacks;
    protected EventCallbacks m_DCCallBack;

    // ---------------------------------------------------
    // protected variables for device control
    // ---------------------------------------------------
    protected String m_sDeviceServiceDescription = "Acme Power Supply Unit Service  Copyright (C) 2001-2013  Acme Devices Inc. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Acme Power Supply Unit";
    protected String m_strPhysicalDeviceName = "Acme PSU";

    private boolean m_DeviceEnabled = false;
    private boolean m_DeviceOpened = false;
    private boolean m_DeviceClaimed = false;

    private boolean m_bAsyncMode = false;
    private boolean m_bAutoDisable = false;
    private String m_sDeviceControlDescripton = "Acme Power Supply Unit Control ";
    private int m_iDeviceControlVersion = 100500;

    // ---------------------------------------------------
    // protected variables for device service
    // ---------------------------------------------------

    protected int m_iCapPowerReporting = JPOS_PR_NONE;
    /**
     * 1007000 follows the JavaPOS major * 1000000 + minor * 1000 + build form, giving 1.7.0, in
     * line with the POSPowerService17 interface.
     */
    protected int m_iDeviceServiceVersion = 1007000;
    protected int m_iPowerNotify = JPOS_PN_DISABLED;
    protected int m_iPowerState = JPOS_PS_UNKNOWN;
    /**
     * The open checks in the getters and methods compare this against JPOS_S_CLOSED; open moves it
     * to JPOS_S_IDLE as its last step and close moves it back.
     */
    protected int m_iState = JPOS_S_CLOSED;

    // ---------------------------------------------------
    // protected variables for device specific properties
    // ---------------------------------------------------
    protected boolean m_bCapFanAlarm = false;
    protected boolean m_bCapHeatAlarm = false;
    protected boolean m_bCapQuickCharge = false;
    protected boolean m_bCapShutdownPOS = false;
    /**
     * open sets this to 13, the sum 1 + 4 + 8 of the values getUPSChargeState can report through
     * m_iUPSChargeState.
     */
    protected int m_iCapUPSChargeState = 0;
    /**
     * Milliseconds, as killOS's division by 10000 into 10-second units and TimingThread's 100 ms
     * ticks show, so 300000 is five minutes. A value of 0 turns automatic shutdown off in
     * processPowerFail.
     */
    protected int m_iEnforcedShutdownDelayTime = 300000;
    /**
     * Milliseconds the service waits after a power failure before announcing power off and
     * starting the shutdown countdown; getConfig keeps it below m_iEnforcedShutdownDelayTime when
     * it reads the configuration.
     */
    protected int m_iPowerFailDelayTime = 0;
    protected boolean m_bQuickChargeMode = false;
    protected int m_iQuickChargeTime = 0;
    protected int m_iUPSChargeState = 0;

    private boolean bSharedBatteryEnabled = false;

    // ---------------------------------------------------
    // private variables for device status and aler control
    // ---------------------------------------------------
    private boolean bCPUFanAlarm;
    /**
     * bFanAlarm, together with bCPUFanAlarm, bLeadBatteryLow and bExtFanAlarm, acts as a latch:
     * the process methods set it once a shutdown has been started for that alarm, so repeated
     * packets with the same bit do not start another; timeRemained also reads these latches.
     */
    private boolean bFanAlarm;
    private boolean bLithiumLow;
    private boolean bPowerFail;
    private boolean bLeadBatteryLow;
    private boolean bChargerLow;
    private boolean bExtFanAlarm;
    /**
     * While true, run sets m_EvtWaitResponse at the end of each analysed wake, releasing a thread
     * that sent a request and waits on m_Semaphore1.
     */
    private boolean bWaitResponseMode = false;
    /**
     * Set by shutdown and shutdownPOS. While set, processPowerFail ignores new power-fail packets,
     * a timeout wake of run checks ShutDownTimer, and release powers the unit off before
     * unsubscribing. run clears it when power returns.
     */
    private boolean bPowerFailShutDown = false;
    /**
     * Pairs the power-off event with a later JPOS_SUE_POWER_ONLINE: run fires the online event
     * only when this is true and then clears it.
     */
    private boolean bPowerOffEventFired = false; // Power Off Event (2002)
                                                    // fired.
    private byte PM_Reg7C83;
    private byte PIS_Reg7C86;
    private byte PIE_Reg7C87;
    /**
     * Last status byte run analysed. run reuses it on a timeout wake to rerun the analysis, and
     * checkLeadBatteryLow reads its 0x10 bit after waiting for a reply. It is updated only while
     * power reporting is on.
     */
    private byte byPriStatus = 0;

    /**
     * One countdown per alarm. Each is replaced when its process method starts a new one, release
     * clears shouldRun on every one that is not null, and timeRemained reads their timeoutCounter
     * values.
     */
    TimingThread CPUFanAlarmTimer;
    TimingThread PowerFanAlarmTimer;
    TimingThread ShutDownTimer;
    TimingThread PFTimer;
    TimingThread LeadBatteryLowTimer;
    TimingThread LithiumBatteryLowTimer;
    TimingThread ExtFanAlarmTimer;
    TimingThread ChargerLowTimer;

    /**
     * handling of unsolicited response packets; currently does nothing
     */
    private void buildDirectIOEvent(byte[] byResponse) {
    };

    /**
     * Prints a byte as unsigned hex without a leading zero. For a negative byte the arithmetic
     * equals b & 0xff: b = -1 gives ~1 + 1 = -1, masked to 255, so "ff"; b = -128 gives "80". A
     * positive byte such as 5 gives "5", not "05".
     */
    private static String byteToHex(byte b) {
        String hexStr;
        if (b < 0) {
            int value = (~((-1) * b) + 1) & 0xff;
            hexStr = Integer.toHexString(value);
        } else {
            int value = b;
            hexStr = Integer.toHexString(value);
        }
        return hexStr;
    }

    /**
     * Checks the health of the POSPower device. Only the internal check is
     * supported.
     */
    public void checkHealth(int level) throws JposException {
        // The open, claimed and enabled checks run in that order, so a closed service reports
        // JPOS_E_CLOSED even if it was never claimed. A nonzero result from the level handler
        // becomes the exception's error code, so an unsupported level surfaces as JPOS_E_ILLEGAL.
        int rc = 0;
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.checkHealth> service not opened");
        if (m_bClaimed == false)
            throw new JposException(JPOS_E_NOTCLAIMED,
                    "<fjpsu.checkHealth> service not claimed");
        if (m_bDeviceEnabled == false)
            throw new JposException(JPOS_E_DISABLED,
                    "<fjpsu.checkHealth> deivce not enabled");

        switch (level) {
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
            // An unknown level returns JPOS_E_ILLEGAL without updating m_strCheckHealthText, so
            // the message carries whatever the last check left there.
            rc = JposConst.JPOS_E_ILLEGAL;
            break;
        }

        if (rc != 0)
            throw new JposException(rc, "<fjpsu.checkHealth> error "
                    + m_strCheckHealthText);
    }

    /**
     * Check Lead Battery Low. <prerequsite> This method requires an established
     * communication to MCP through fjMCPWrapper. </prerequsite>
     */
    private int checkLeadBatteryLow() {
        // Measures the battery state by briefly changing the power management register, asking for
        // the interrupt status, and reading bit 0x10 of the status that run stores in byPriStatus.
        // The reply travels through receiveASBStatus and run, so this must not be called on the
        // run thread, which is the one that would have to release the wait. It spends 1000 ms in
        // sleeps plus a wait with a 1500 bound.
        int result = 0;
        byte[] command = new byte[3];

        // first, send CHARGE DISABLE command
        command[0] = 27;
        command[1] = 2;
        // With PM_Reg7C83 at 0x01 from open this sends 0x11; the log names this step CHARGE
        // DISABLE.
        command[2] = (byte) ((byte) 0x10 | PM_Reg7C83);
        logMsg("  <fjpsu.checkLeadBatteryLow> send CHARGE DISABLE\tcommand",
                0);
        result = sendCommand(command, 3);
        if (result != 0) {
            logMsg(
                    " <fjpsu.checkLeadBatteryLow> failed in sending Charge Disable Command",
                    0);
            return JPOS_E_FAILURE;
        }

        try {
            // 500 ms pause after the register write and before the status request.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.out.println("TimerThread: Exception occurred, error: "
                    + e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        command[0] = 27;
        command[1] = 11;
        command[2] = (byte) 0x01;

        // The flag is raised before the request so run signals m_EvtWaitResponse even if the reply
        // is analysed before the wait below begins.
        bWaitResponseMode = true;
        result = sendCommand(command, 3);
        if (result != 0) {
            logMsg(
                    " <fjpsu.checkLeadBatteryLow> failed in sending to get Charger Charging Alarm Status command",
                    0);
            result = JPOS_E_FAILURE;
        }

        // wait for the status response
        bWaitResponseMode = true;
        // The wait's result is not checked: if no reply is analysed in time, the decision below
        // uses the byPriStatus left by the last analysed packet.
        m_Semaphore1.waitForMultipleObjects(1500);
        bWaitResponseMode = false;

        // Example: byPriStatus 0x18 has bit 0x10 set and gives 4; 0x08 gives 1.
        if ((byPriStatus & 0x10) == 0x10) {
            m_iUPSChargeState = 4;
        } else {
            m_iUPSChargeState = 1;
        }

        // restore the power management register
        command[0] = 27;
        command[1] = 2;
        command[2] = PM_Reg7C83;
        result = sendCommand(command, 3);
        if (result != 0) {
            result = JPOS_E_FAILURE;
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.out.println("TimerThread: Exception occurred, error: "
                    + e.getMessage());
        }
        return result;
    }

    /**
     * Claims the device and subscribes the service to the MCP handler. The
     * timeout is not used.
     * 
     * @param timeout
     *            The timeout.
     * @exception JposException
     *                A JposException will be thrown if the device can't be
     *                claimed.
     */

    public void claim(int timeout) throws JposException {
        // A second claim returns quietly. Before subscribing, the three events are reset so
        // signals left from an earlier claim do not wake run or a response waiter. The callback
        // object must exist before subscribeMCP, which is why setEventCallBack comes first.
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.claim> service not opened");

        if (m_bClaimed == true)
            return;

        m_bTerminated = false;

        synchronized (semSem1Access) {
            m_Semaphore1.resetEvent(m_EvtWaitResponse);
        }
        synchronized (semSem2Access) {
            m_Semaphore2.resetEvent(m_EvtStatusQueued);
            m_Semaphore2.resetEvent(m_EvtStatusTimedOut);
        }

        setEventCallBack();

        try {
            logMsg(" <fjpsu.claim> call subscribeMCP, device type: 2", 0);
            // A failing subscribe or trace call turns into JPOS_E_FAILURE and leaves m_bClaimed
            // false, so claim can be tried again.
            MCPHandler.subscribeMCP(2, PSUCallBack, jposEntry);
            MCPHandler.enableTrace(2, m_bEnableTrace, jposEntry);
        } catch (IOException ioe) {
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.claim> fail to subscribe MCP wrapper");
        }

        m_bClaimed = true;
    }

    /**
     * Closes the device, releasing it first if it is claimed, and sets the
     * State to JPOS_S_CLOSED.
     * 
     * @exception JposException
     */
    public void close() throws JposException {
        // Releases first when claimed, so a pending shutdown is handled and the subscription ends
        // while MCPHandler is still set. Then run is stopped and the handles, the queue, the
        // handler and the callbacks are dropped, so a later open has to rebuild them.
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.claim> service is not opened");

        if (m_bClaimed)
            release();

        // Makes run() leave its loop the next time it wakes. m_Semaphore2 is signalled here so a
        // thread blocked on it wakes and sees the flag.
        m_bTerminated = true;
        synchronized (semSem2Access) {
            m_Semaphore2.setEvent(m_EvtStatusQueued);
        }
        // From here the getters that check the state throw JPOS_E_CLOSED, and open may be called
        // again.
        m_iState = JPOS_S_CLOSED;

        // reset all pointers
        m_EvtWaitResponse = null;
        m_EvtStatusQueued = null;
        m_EvtStatusTimedOut = null;
        m_Sem1Events = null;
        m_Sem2Events = null;
        m_Semaphore1 = null;
        m_Semaphore2 = null;

        // The queue is emptied and dropped under the same lock receiveASBStatus and run take.
        synchronized (semPSUInputQueue) {
            if (PSUInputQueue.size() > 0)
                PSUInputQueue.removeAllElements();
            PSUInputQueue = null;
        }

        // Tracing for device type 2 is turned off before the reference is dropped.
        if (MCPHandler != null) {
            MCPHandler.enableTrace(2, false, jposEntry);
            MCPHandler = null;
        }

        m_callBacks = null;

        // Release allocated timers
        CPUFanAlarmTimer = null;
        PowerFanAlarmTimer = null;
        PFTimer = null;
        LeadBatteryLowTimer = null;
        LithiumBatteryLowTimer = null;
        ExtFanAlarmTimer = null;
        ChargerLowTimer = null;

        // Only a request to the JVM to collect the dropped objects.
        System.gc();
    }

    /**
     * Valid modes are 1 to 3, and setUpMCP uses 3. Out-of-range values such as 0 or 4 return
     * JPOS_E_ILLEGAL before anything is sent, even though the command array is filled first.
     */
    private int controlFanAlarmMode(int iMode) {

        byte[] command = new byte[3];

        command[0] = 27;
        command[1] = 14;
        command[2] = (byte) iMode;

        if ((iMode < 1) || (iMode > 3))
            return JPOS_E_ILLEGAL;

        int rc = sendCommand(command, 3);
        return rc;
    }

    public void deleteInstance() throws JposException {
    }

    /**
     * Command codes: 0 does nothing, 1 and 2 switch tracing on and off for this service and the
     * handler, 3 sends a raw three-byte command, 4 writes one byte through setPSUBit, and any
     * other code throws JPOS_E_ILLEGAL with the code as the extended error. data must hold two
     * elements for 3 and one for 4; object is not read.
     */
    public void directIO(int command, int[] data, Object object)
            throws JposException {
        // ---------------------------------------------------------
        // command 3: send a command to the PSU
        // data[0] = byCommand
        // data[1] = byParam
        // ---------------------------------------------------------

        byte[] bCommand = new byte[3];

        switch (command) {
        case 0:
            break;
        case 1:
            m_bEnableTrace = true;
            logMsg("  <fjpsu.directIO> trace enabled", 0);
            if (MCPHandler != null)
                MCPHandler.enableTrace(2, m_bEnableTrace, jposEntry);
            break;
        case 2:
            logMsg("  <fjpsu.directIO> trace disabled", 0);
            m_bEnableTrace = false;
            if (MCPHandler != null)
                MCPHandler.enableTrace(2, m_bEnableTrace, jposEntry);
            break;
        case 3:
            logMsg("  <fjpsu.directIO> sendCommand()", 0);
            bCommand[0] = 27;
            // The int values are cut to their low 8 bits: data[0] = 300 sends 44, and 255 sends
            // the byte -1.
            bCommand[1] = (byte) data[0];
            bCommand[2] = (byte) data[1];
            logMsg("  <fjpsu.directIO> sendCommand("
                    + byteToHex(bCommand[0]) + "," + byteToHex(bCommand[1])
                    + ")", 0);
            int rc = sendCommand(bCommand, 3);
            // sendCommand returns nonzero only when the handler throws IOException, so that is the
            // one case reported here.
            if (rc != 0)
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.directIO> sendCommand error ");
            break;
        case 4:
            // writes the given byte to the power management register
            bCommand[0] = (byte) data[0];
            logMsg("  <fjpsu.directIO> setPSUBit("
                    + fjpsu.byteToHex(bCommand[0]) + ")", 0);
            // The byte goes out as given, not ORed with PM_Reg7C83, and PM_Reg7C83 is not updated,
            // so a later checkLeadBatteryLow writes back the stored value.
            rc = setPSUBit(bCommand[0]);
            if (rc != 0)
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.directIO> setPSUBit("
                                + fjpsu.byteToHex(bCommand[0]) + ") error ");
            break;
        default:
            logMsg(
                    "  <fjpsu.directIO> undefined command: " + command,
                    0);
            throw new JposException(JPOS_E_ILLEGAL, command,
                    "<fjpsu.diretIO> undefined command: " + command);
        }
    }

    /**
     * Unsupported level: checkHealth turns this result into a JPOS_E_ILLEGAL exception carrying
     * the text.
     */
    protected int doCheckHealthExternal() {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return JPOS_E_ILLEGAL;
    }

    protected int doCheckHealthInteractive() {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return JPOS_E_ILLEGAL;
    }

    /**
     * Reports success without sending anything to the device.
     */
    protected int doCheckHealthInternal() {
        m_strCheckHealthText = "Internal HCheck: Successful";
        return 0;
    }

    /**
     * While events are frozen the event is dropped, not held, so unfreezing does not replay it.
     * m_callBacks must be set, which open does before run starts.
     */
    private void fireStatusUpdateEvent(int status) {
        if (m_bFreezeEvents == false) {
            logMsg(" <fjpsu.fireStatusUpdateEvent> firing status: "
                    + Integer.toHexString(status), 0);
            m_callBacks.fireStatusUpdateEvent(new StatusUpdateEvent("PSU",
                    status));
        } else {
            logMsg(
                    " <fjpsu.fireStatusUpdateEvent> FreezeEvents set as true, StatusUpdateEvent not fired",
                    0);
        }
    }

    /**
     * Sends the status request and returns at once; the reply arrives later through
     * receiveASBStatus and run, so callers that need it raise bWaitResponseMode and wait on
     * m_Semaphore1.
     */
    private int getASBStatus() {
        byte[] command = new byte[3];

        // request the power interrupt status
        command[0] = 27;
        command[1] = 11;
        command[2] = (byte) 0x01;
        int rc = sendCommand(command, 3);
        return rc;
    }

    /**
     * The capability getters only check that the service is open and return the values open sets.
     */
    public boolean getCapFanAlarm() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getCapFanAlarm> service not opened");

        return m_bCapFanAlarm;
    }

    public boolean getCapHeatAlarm() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getCapHeatAlarm> service not opened");

        return m_bCapHeatAlarm;
    }

    public int getCapPowerReporting() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getCapPowerReporting()> service not opened");

        return m_iCapPowerReporting;
    }

    public boolean getCapQuickCharge() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getCapQuickCharge> service not opened");

        return m_bCapQuickCharge;
    }

    public boolean getCapShutdownPOS() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getCapShutdownUPS> service not opened");

        return m_bCapShutdownPOS;
    }

    public int getCapUPSChargeState() throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getUPSChargeState> service not opened");

        return m_iCapUPSChargeState;
    }

    public String getCheckHealthText() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getCheckHealthText()> service not opened");

        return m_strCheckHealthText;
    }

    public boolean getClaimed() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getClaimed> service is not opened");

        return m_bClaimed;
    }

    // ---------------------------------------------------------
    // read the PSU specific properties from the jpos entry
    // ---------------------------------------------------------
    protected void getConfig(JposEntry je) {
        // Runs from open before the handler is created. PowerFailDelayTime is parsed with Integer,
        // so a non-numeric value throws NumberFormatException out of open. Tracing is on only for
        // the exact string "true"; a missing entry, "TRUE" or "yes" leaves it off. A null entry
        // reaches only the base class.
        String m_strTrace_Enable = "false";

        super.getConfig(je);

        if (je != null) {

            if (je.hasPropertyWithName("PowerFailDelayTime")) {

                m_iPowerFailDelayTime = new Integer(
                        (String) je.getPropertyValue("PowerFailDelayTime"))
                        .intValue();
            }
            // Keeps the power-fail delay below the enforced shutdown delay, since processPowerFail
            // later shuts down after their difference. Example: enforced 300000 and
            // PowerFailDelayTime 400000 gives 300000 / 10 = 30000. The check runs even without the
            // property, but the defaults 300000 and 0 pass it unchanged.
            if ((m_iEnforcedShutdownDelayTime > 0)
                    && (m_iEnforcedShutdownDelayTime <= m_iPowerFailDelayTime)) {
                m_iPowerFailDelayTime = m_iEnforcedShutdownDelayTime / 10;
                logMsg(
                        " <fjpsu.getConfig()>illegal jcl value: PowerFailDelayTime set longer than EnforcedShutdownDelayTime",
                        0);
                logMsg(
                        " <fjpsu.getConfig()>set PowerFailDelayTime to 10% of EnforceShutDownDelayTime: "
                                + m_iPowerFailDelayTime,
                        0);
            }

            m_bEnableTrace = false;
            if (je.hasPropertyWithName("trace")) {
                m_strTrace_Enable = (String) je.getPropertyValue("trace");
            }

            if ("true".equals(m_strTrace_Enable))
                m_bEnableTrace = true;
        }
    }

    /**
     * returns a text description about the device being controlled by the
     * DeviceControl class.
     * 
     * @return String
     * @exception JposException
     */
    public String getDeviceControlDescription() throws JposException {
        // The device control description and version need no open service.
        return m_sDeviceControlDescripton;
    }

    /**
     * returns the device control interface version for the DeviceControl class.
     * 
     * @return int
     * @exception JposException
     */
    public int getDeviceControlVersion() throws JposException {
        return m_iDeviceControlVersion;
    }

    /**
     * returns true if the device is currently enabled.
     * 
     * @return true, the device is currently enabled.
     */
    public boolean getDeviceEnabled() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getDeviceEnabled> service is not opened");

        return m_bDeviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getDeviceServiceDescription> service not opened");

        return m_strDeviceServiceDescription;
    }

    /**
     * Answers without a state check, so it works before open.
     */
    public int getDeviceServiceVersion() throws JposException {
        return m_iDeviceServiceVersion;
    }

    public int getEnforcedShutdownDelayTime() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getEnforcedShutdownDelayTime> service is not opened");

        return m_iEnforcedShutdownDelayTime;
    }

    /**
     * returns true if events are currently frozen.
     * 
     * @return true, if events are currently frozen
     * @exception JposException
     *                A JposException will be thrown if the service isn't
     *                opened.
     */
    public boolean getFreezeEvents() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getFreezeEvents> service is not opened");

        return m_bFreezeEvents;
    }

    /**
     * Sends the firmware version request and returns; no field here keeps the reply.
     */
    private int getFWVersion() {
        int iResult = 0;
        byte[] command = new byte[3];

        // request the firmware version
        command[0] = 27;
        command[1] = 10;
        command[2] = (byte) 0x01;
        iResult = sendCommand(command, 3);

        return iResult;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getPhysicalDeviceDescription> service not opened");

        return m_strPhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getPhysicalDeviceName> service not opened");

        return m_strPhysicalDeviceName;
    }

    public int getPowerFailDelayTime() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getPowerFailDelayTime> service is not opened");

        return m_iPowerFailDelayTime;
    }

    public int getPowerNotify() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getPowerNotify> service not opened");

        return m_iPowerNotify;
    }

    /**
     * Needs an enabled device and reports JPOS_E_ILLEGAL, not JPOS_E_DISABLED, otherwise.
     * setDeviceEnabled sets the value to JPOS_PS_ONLINE, and run, processPowerFail, shutdown and
     * killOS change it later.
     */
    public int getPowerState() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getPowerState> service not opened");

        if (m_bDeviceEnabled == false)
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.getPowerState> device disabled");

        return m_iPowerState;
    }

    public boolean getQuickChargeMode() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getQuickChargeMode> service not opened");

        // open sets m_bCapQuickCharge to false, so after open both quick-charge getters throw
        // JPOS_E_ILLEGAL unless that field is changed.
        if (m_bCapQuickCharge) {
            return m_bQuickChargeMode;
        } else {
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.getQuickChargeMode> property not supported!");
        }
    }

    public int getQuickChargeTime() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getQuickChargeTime> service not opened");

        if (m_bCapQuickCharge) {
            return m_iQuickChargeTime;
        } else {
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.getQuickChargeTime> property not supported!");
        }
    }

    /**
     * Returns the state with no open check, so it works on a closed service.
     */
    public int getState() {
        return m_iState;
    }

    /**
     * Each call talks to the device: checkLeadBatteryLow changes a register, requests status and
     * waits, taking at least 1 s and up to about 2.5 s. Example: a refreshed value of 4 while
     * bPowerFail is true is reported as 8; 4 without a power failure stays 4, and 1 stays 1.
     */
    public int getUPSChargeState() throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.getUPSChargeState> service is not opened");
        if (m_bClaimed == false)
            throw new JposException(JPOS_E_NOTCLAIMED,
                    "<fjpsu.getUPSChargeState> service is not claimed");
        if (m_bDeviceEnabled == false)
            throw new JposException(JPOS_E_DISABLED,
                    "<fjpsu.getUPSChargeState> device is not enabled");

        // refresh the battery state before reporting m_iUPSChargeState
        int iResult = checkLeadBatteryLow();
        if (iResult != 0) {
            System.err
                    .println(" <fjpsu.getUPSChargeState> failed in checkLeadBatteryLow()");
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.getUPSChargeState> failed in checkLeadBatteryLow()");
        }

        if ((m_iUPSChargeState == 4) && bPowerFail) {
            m_iUPSChargeState = 8;
        }

        return m_iUPSChargeState;
    }

    /**
     * Reuses an existing handler, so a second call only logs. A null result from getFJMCPWrapper
     * fails open with JPOS_E_FAILURE.
     */
    private void initMCPHandler() throws JposException {
        if (MCPHandler == null) {
            MCPHandler = fjmcphandler.getFJMCPWrapper();

            if (MCPHandler == null)
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.initMCPHandler> fail to create MCP I/O library");

            logMsg(
                    "  <fjpsu.initMCPHandler> MCPHandler = fjmcphandler.getFJMCPWrapper() completed.",
                    0);
        }

        logMsg(
                "   <fjpsu.initMCPHandler> MCPHandler = fjmcphandler.getFJMCPWrapper() completed.",
                0);
    }

    /**
     * Sends the power-off command itself, unlike shutdown, which only starts a countdown. It is
     * synchronized on this, as are sendCommand and shutdown, so it cannot interleave with another
     * command send, and the nested sendCommand reenters the same monitor. Unsupported power off
     * throws JPOS_E_ILLEGAL, a send failure throws JPOS_E_FAILURE, and m_iPowerState becomes
     * JPOS_PS_OFF only on success.
     */
    public synchronized void killOS(int iEnforcedShutdownDelayTime)
            throws JposException {
        byte[] command = new byte[3];

        logMsg(" <fjpsu.killOS> entered killOS() method", 0);

        // soft power off command
        command[0] = 27;
        command[1] = 1;
        command[2] = (byte) 0x00;

        if (m_bCapShutdownPOS) {
            // A positive delay goes out in 10-second units rounded half up: 300000 gives 30, 14999
            // gives 1 + 0 = 1, and 15000 gives 1 + 1 = 2. The unit count has to fit in a signed
            // byte, up to 127 units.
            if (iEnforcedShutdownDelayTime > 0) {
                // delay in units of 10 seconds, rounded
                byte byNum10sec;
                byNum10sec = (byte) (iEnforcedShutdownDelayTime / 10000);
                byNum10sec += ((iEnforcedShutdownDelayTime % 10000) > 4999) ? 1
                        : 0;

                command[2] = byNum10sec;
            } else {
                // With no delay, a register write with bit 2 added is sent instead: PM_Reg7C83 of
                // 0x01 gives 0x03. run and release reach this path through killOS(0).
                command[1] = 2;
                byte byParam = (byte) (PM_Reg7C83 | 2);
                command[2] = byParam;
            }

            int rc = sendCommand(command, 3);
            if (rc != 0) {
                logMsg(
                        " <fjpsu.shutdownPOS> failed in sending soft shut off command",
                        0);
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.shutdownPOS> failed in sending soft shut off command");
            }

            m_iPowerState = JPOS_PS_OFF;
        } else {
            System.err
                    .println(" <fjpsu.shutdownPOS> method not supported");
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.shutdownPOS> method not supported");
        }
    }

    /**
     * Passes straight through to the DeviceService logger.
     */
    public void logMsg(String msg, int iLevel) {
        super.logMsg(msg, iLevel);
    }

    /**
     * Opens the service, initializes the MCP handler, the event handles and
     * the capabilities, and starts the monitor thread.
     * 
     * @param LogicalName
     *            specifies the logical device name to associate with an
     *            EventSource
     * @param cb
     *            specifies the EventCallbacks to associate with an EventSource
     * @exception JposException
     *                A JposException will be thrown if the device couldn't be opened.
     */

    public void open(String LogicalName, EventCallbacks cb)
            throws JposException {
        // The order matters: the semaphores and events must exist before run starts, because run
        // waits on m_Semaphore2 at once, and the state becomes JPOS_S_IDLE only at the end, so a
        // failure in getConfig or initMCPHandler leaves the service closed and open can be called
        // again.
        if (m_iState != JPOS_S_CLOSED)
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.open> service already opened");

        getConfig(jposEntry);

        /*--------------------------------------------------*/
        /*  Create the object to handle all POS MCP access  */
        /*--------------------------------------------------*/
        initMCPHandler();

        // Stored before run starts so events fired for the first packets have a target.
        m_callBacks = cb;

        // ----------------------------------------------------------------
        // create InputQueue
        // ----------------------------------------------------------------
        if (PSUInputQueue == null)
            PSUInputQueue = new Vector();

        // close sets the queue to null, so each open after a close builds a new one. The flags are
        // reset so a reopened service starts unclaimed, disabled, unfrozen and with run allowed to
        // loop.
        m_bDeviceEnabled = false;
        m_bClaimed = false;
        m_bFreezeEvents = false;
        m_bTerminated = false;

        m_Semaphore1 = new semhandle();
        m_Semaphore2 = new semhandle();

        m_EvtWaitResponse = new eventhandle(false, true);

        m_EvtStatusQueued = new eventhandle(false, false);

        m_EvtStatusTimedOut = new eventhandle(false, false);

        m_Sem1Events = new eventhandle[1];
        m_Sem1Events[0] = m_EvtWaitResponse;
        // Binds the single response event to m_Semaphore1; the two-event array below gives
        // m_Semaphore2 the order run decodes.
        m_Semaphore1.setSemaphore(m_Sem1Events);

        m_Sem2Events = new eventhandle[2];
        m_Sem2Events[0] = m_EvtStatusQueued;
        m_Sem2Events[1] = m_EvtStatusTimedOut;
        m_Semaphore2.setSemaphore(m_Sem2Events);

        // Capabilities are fixed here and override the field initializers: power reporting goes
        // from JPOS_PR_NONE to JPOS_PR_ADVANCED and notification is enabled, so run analyses
        // status bits from the start. setPowerNotify can change notification later while the
        // device is disabled.
        m_bCapShutdownPOS = true;
        m_bCapQuickCharge = false;
        m_bQuickChargeMode = false;
        m_iQuickChargeTime = -1;
        m_iCapUPSChargeState = 13;

        m_iCapPowerReporting = JPOS_PR_ADVANCED;
        m_iPowerNotify = JPOS_PN_ENABLED;

        m_bCapFanAlarm = true;
        m_bCapHeatAlarm = true;

        // Register values are reset on each open; the 0x7E in PIE_Reg7C87 matches the mask
        // setUpMCP writes in its eighth step.
        PM_Reg7C83 = 0x01;
        PIS_Reg7C86 = 0x00;
        PIE_Reg7C87 = 0x7E;

        // The alarm latches and the power-fail state start clear so a reopened service reacts to
        // the first alarm again.
        bCPUFanAlarm = false;
        bFanAlarm = false;
        bLithiumLow = false;
        bLeadBatteryLow = false;
        bPowerFail = false;
        bChargerLow = false;
        bExtFanAlarm = false;

        // The monitor thread lives until close sets m_bTerminated and wakes it, or until killOS
        // fails after a shutdown timeout.
        new Thread(this).start();

        m_iState = JPOS_S_IDLE;
    }

    /**
     * Unlike the other alarms this starts no shutdown: it records charge state 4, fires status 4
     * and returns the new m_iUPSChargeState.
     */
    private int processChargerChargingAlarm() {
        bChargerLow = true;
        m_iUPSChargeState = 4;

        fireStatusUpdateEvent(4);
        logMsg(
                " <fjpsu.processChargerChargingAlarm> fired UPS_LOW status update event",
                0);
        return m_iUPSChargeState;
    }

    /**
     * Fires status 15 on each call, even while a shutdown for this alarm is under way. The first
     * time it starts a non-notifying timer, with a length from timeRemained, that later
     * timeRemained calls read, then asks killOS to power off after the enforced delay. The latch
     * is set only when killOS succeeds, so a failure leaves the next call free to try again.
     */
    private int processCPUFanAlarm() {

        if (m_bCapHeatAlarm == false)
            return JPOS_E_ILLEGAL;
        fireStatusUpdateEvent(15);

        if (bCPUFanAlarm) {
            logMsg(
                    " <fjpsu.processCPUFanAlarm> shutdownPOS() in progress",
                    0);
            return 0;
        }
        // Shutdown proceeds when power off is supported or an enforced delay is set; with open's
        // m_bCapShutdownPOS of true this test passes.
        if ((m_bCapShutdownPOS == true)
                || (m_iEnforcedShutdownDelayTime > 0)) {
            int iShutdownDelayTime = timeRemained(m_iEnforcedShutdownDelayTime);
            CPUFanAlarmTimer = new TimingThread(this, iShutdownDelayTime, false);
            CPUFanAlarmTimer.start();
            try {
                killOS(m_iEnforcedShutdownDelayTime);
                bCPUFanAlarm = true;
            } catch (JposException e) {
                logMsg(
                        " <fjpsu.processCPUFanAlarm> shutdownPOS() error: "
                                + e.getMessage(),
                        0);
                bFanAlarm = false;
                return JPOS_E_FAILURE;
            }
        } else {
            logMsg(" <fjpsu.processCPUFanAlarm> auto shutdown is disabled",
                    0);
        }
        return 0;

    }

    private int processEventDump() {
        return 0;
    }

    /**
     * Same flow as processCPUFanAlarm without the capability check: status 15 is fired before the
     * latch test, so each analysed status with bit 0x80 fires it again, and the first one starts
     * the countdown and killOS with the enforced delay.
     */
    private int processExtFanAlarm() {
        fireStatusUpdateEvent(15);
        logMsg(
                " <fjpsu.processExtFanAlarm> fired FAN_STOPPED status update event",
                0);

        if (bExtFanAlarm) {
            logMsg(" <fjpsu.processExtFanAlarm> shutdownPOS() in progress",
                    0);
            return 0;
        }
        if ((m_bCapShutdownPOS == true) || (m_iEnforcedShutdownDelayTime > 0)) {
            int iShutdownDelayTime = timeRemained(m_iEnforcedShutdownDelayTime);
            ExtFanAlarmTimer = new TimingThread(this, iShutdownDelayTime, false);
            ExtFanAlarmTimer.start();
            try {
                killOS(m_iEnforcedShutdownDelayTime);
                bExtFanAlarm = true;
            } catch (JposException e) {
                logMsg(
                        " <fjpsu.processExtFanAlarm> shutdownPOS() error: "
                                + e.getMessage(),
                        0);
                bFanAlarm = false;
                return JPOS_E_FAILURE;
            }
        } else {
            logMsg(" <fjpsu.processExtFanAlarm> auto shutdown is disabled",
                    0);
        }
        return 0;
    }

    /**
     * Lowers the charge state to 4 and fires status 13 on each call. A shutdown starts only when
     * the mains has also failed: then status 14 follows, a timer of the power-fail delay is
     * started for timeRemained, and killOS powers off after the enforced delay. In run, bit 0x08
     * is handled before 0x10, so a status of 0x18 sets bPowerFail first and this call takes the
     * shutdown path.
     */
    private int processLeadBatteryLow() {
        m_iUPSChargeState = 4;

        fireStatusUpdateEvent(13);
        logMsg(
                " <fjpsu.processLeadBatteryLow> fired UPS_LOW status update event",
                0);

        if (bLeadBatteryLow) {
            logMsg(" <fjpsu.processLeadBatteryLow> shutdownPOS() in progress",
                    0);
            return 0;
        }
        if ((m_bCapShutdownPOS == true) || (m_iEnforcedShutdownDelayTime > 0)) {
            if (bPowerFail == true) {
                // power is out and the battery is low
                LeadBatteryLowTimer = new TimingThread(this,
                        m_iPowerFailDelayTime, false);
                LeadBatteryLowTimer.start();
                try {
                    fireStatusUpdateEvent(14);
                    logMsg(
                            " <fjpsu.processLeadBatteryLow> fired UPS_CRITICAL status update event",
                            0);

                    killOS(m_iEnforcedShutdownDelayTime);
                    bLeadBatteryLow = true;
                } catch (JposException e) {
                    logMsg(
                            " <fjpsu.processLeadBatteryLow> shutdownPOS() error: "
                                    + e.getMessage(),
                            0);
                    bLeadBatteryLow = false;
                }
            }
        } else {
            logMsg(
                    " <fjpsu.processLeadBatteryLow> auto shutdown disabled",
                    0);
        }
        return 0;
    }

    /**
     * Only fires status 120; no state changes and no shutdown starts.
     */
    private int processLithiumBatteryLow() {
        fireStatusUpdateEvent(120);
        logMsg(
                " <fjpsu.processLithiumBatteryLow> fired FJ_LITHIUM_LOW status update event",
                0);
        return 0;
    }

    /**
     * Called for each analysed status with bit 0x08 set, acting as a small state machine. The
     * first call starts PFTimer with notify for a nonzero power-fail delay; when it ends, run
     * reanalyses the stored byPriStatus, this method finds PFTimer.timedOut, fires power off and
     * starts shutdown for the rest of the enforced delay. Example: enforced 300000 and power-fail
     * 30000 give a 30 s wait, then shutdown(270000), whose ShutDownTimer timeout makes run fire 19
     * and call killOS(0).
     */
    private int processPowerFail() {

        // With reporting off nothing is tracked and the power state is unknown.
        if ((m_iCapPowerReporting == JPOS_PR_NONE) || (m_iPowerNotify == JPOS_PN_DISABLED)) {
            m_iPowerState = JPOS_PS_UNKNOWN;
            return 0;
        }

        // Automatic shutdown is off: each call fires power off again and marks the failure, but no
        // timer or shutdown starts.
        if (m_iEnforcedShutdownDelayTime == 0) {
            // shutdown is not enabled, but we still need to set the Power State
            // and fire corresponding power state update event.
            fireStatusUpdateEvent(JPOS_SUE_POWER_OFF);
            bPowerFail = true;
            bPowerOffEventFired = true;
            m_iPowerState = JPOS_PS_OFF;
            logMsg(
                    " <fjpsu.processPowerFail> auto shutdown is disabled. Please exit and manually power off the system or call shutdownPOS() to shutdown",
                    0);
            return 0;
        }

        // Once shutdown has set bPowerFailShutDown, later power-fail packets change nothing until
        // run sees power return.
        if (bPowerFailShutDown) {
            logMsg(
                    " <fjpsu.processPowerFail> shutdown() started, skip this process",
                    0);
            return 0;
        }

        // A failure is already being tracked: packets that arrive before PFTimer runs out return
        // at once, so the wait is not restarted.
        if (bPowerFail) {
            // once the power fail delay has elapsed, start the shutdown
            if (PFTimer.timedOut) {
                PFTimer = null;
                try {
                    // with a zero power fail delay the power off event has
                    // already been fired
                    if (m_iPowerFailDelayTime > 0) {
                        fireStatusUpdateEvent(JPOS_SUE_POWER_OFF);
                        bPowerOffEventFired = true;
                        logMsg(
                                " <fjpus.processPowerFail() fired Power Off Status update event",
                                0);
                    }

                    logMsg(
                            " <fjpus.processPowerFail() call shutdown()",
                            0);

                    // Shuts down after the enforced delay minus the part already spent waiting;
                    // for the values getConfig checked at open the difference is positive.
                    shutdown(m_iEnforcedShutdownDelayTime
                            - m_iPowerFailDelayTime);
                    return 0;
                } catch (JposException e) {
                    logMsg(
                            " <fjpsu.processPowerFail> shutdown() error: "
                                    + e.getMessage(),
                            0);
                    System.err
                            .println(" <fjpsu.processPowerFail> shutdown() error: "
                                    + e.getMessage());
                    System.err
                            .println(" <fjpsu.processPowerFail> Please shutdown the system immediately!!!");
                    return JPOS_E_FAILURE;
                }
            } else {
                return 0;
            }
        }

        // First report of this failure. timeRemained returns the power-fail delay unchanged unless
        // the power state is already off.
        if ((m_bCapShutdownPOS == true) || (m_iEnforcedShutdownDelayTime > 0)) {
            int iShutdownDelayTime = timeRemained(m_iPowerFailDelayTime);

            logMsg(
                    "< fjpsu.processPowerFail> start PFTimer, timeRemained "
                            + iShutdownDelayTime,
                    0);
            // A zero delay starts no PFTimer; the zero-delay branch below starts shutdown at once
            // instead.
            if (iShutdownDelayTime > 0) {
                PFTimer = new TimingThread(this, iShutdownDelayTime, true);
                PFTimer.start();
                System.out
                        .println(" <fjpsu.processPowerFail> PFTimer started. PowerFailDelayTime: "
                                + iShutdownDelayTime);
            }

            // Battery already latched low and the mains now gone: status 14 goes out and shutdown
            // counts the full enforced delay, with no power-off event fired here.
            if (bLeadBatteryLow) {
                logMsg(
                        " <fjpus.processPowerFail() fired UPS CRITICAL status update event",
                        0);
                fireStatusUpdateEvent(14);
                try {
                    logMsg(
                            " <fjpsu.processPowerFail> LeadBatteryLow and Power Failed, shutdownPOS()",
                            0);
                    shutdown(m_iEnforcedShutdownDelayTime);
                    bPowerFail = true;
                } catch (JposException e) {
                    logMsg(
                            " <fjpsu.processPowerFail> LeadBatteryLow, shutdownPOS() error: "
                                    + e.getMessage(),
                            0);
                    System.err
                            .println(" <fjpsu.processPowerFail> shutdown() error: "
                                    + e.getMessage());
                    System.err
                            .println(" <fjpsu.processPowerFail> Please shutdown the system immediately!!!");
                }
            } else {
                // Marks the failure and reports the power as off; the power-off event itself waits
                // for PFTimer unless the delay is zero.
                bPowerFail = true;
                m_iPowerState = JPOS_PS_OFF;

                if (m_iPowerFailDelayTime == 0) {
                    // if delay time set as 0, call shutdown() to start
                    // shutdown right immediate
                    System.out
                            .println(" <fjpsu.processPowerFail> shutdown delay time set as 0, call shutdonw()");
                    logMsg(
                            " <fjpsu.processPowerFail> shutdown delay time set as 0, call shutdonw(0)",
                            0);

                    fireStatusUpdateEvent(JPOS_SUE_POWER_OFF);
                    bPowerOffEventFired = true;
                    try {
                        shutdown(m_iEnforcedShutdownDelayTime);
                    } catch (JposException e) {
                        logMsg(
                                " <fjpsu.processPowerFail> shutdownPOS() error: "
                                        + e.getMessage(),
                                0);
                        System.err
                                .println(" <fjpsu.processPowerFail> shutdown() error: "
                                        + e.getMessage());
                        System.err
                                .println(" <fjpsu.processPowerFail> Please shutdown the system");
                    }
                }

                logMsg(
                        " <fjpsu.processPowerFail> Power Failed. Holding on by the Backup Battery",
                        0);
                System.out
                        .println(" <fjpsu.processPowerFail> Power Failed. Holding on by the Backup Battery");
            }
        } else {
            logMsg(
                    " <fjpsu.processPowerFail> auto shutdown is disabled",
                    0);
        }
        System.out.println(" <fjpsu.processPowerFail> exit");
        return 0;
    }

    /**
     * Unlike the CPU and extension fan handlers, this tests the latch before firing status 15, so
     * the event goes out once per latch. It calls shutdown, whose ShutDownTimer countdown ends in
     * run's killOS(0), instead of calling killOS with a delay.
     */
    private int processPowerFanAlarm() {
        if (m_bCapFanAlarm == false)
            return JPOS_E_ILLEGAL;
        if (bFanAlarm) {
            logMsg(
                    " <fjpsu.processFanAlarm> shutdownPOS() in progress",
                    0);
            return 0;
        }
        fireStatusUpdateEvent(15);
        logMsg(
                " <fjpsu.processFanAlarm> fired FAN STOPPED status update event",
                0);
        if ((m_bCapShutdownPOS || m_iEnforcedShutdownDelayTime > 0)) {
            int iShutdownDelayTime = timeRemained(m_iEnforcedShutdownDelayTime);
            // This extra timer of the same length is what timeRemained reads; the shutdown
            // countdown itself is ShutDownTimer.
            PowerFanAlarmTimer = new TimingThread(this, iShutdownDelayTime,
                    false);
            PowerFanAlarmTimer.start();
            try {
                shutdown(iShutdownDelayTime);
                bFanAlarm = true;
            } catch (JposException e) {
                logMsg(
                        " <fjpsu.processFanAlarm> shutdownPOS() error: "
                                + e.getMessage(),
                        0);
                bFanAlarm = false;
            }
        } else {
            logMsg(" <fjpsu.processFanAlarm> auto shutdown is disabled",
                    0);
        }
        return 0;
    }

    /**
     * Releases the claim on the device. If a power fail shutdown is pending,
     * the application is notified and the system is powered off first.
     * 
     * @exception JposException
     */
    public void release() throws JposException {
        // With a shutdown pending, release does not wait for ShutDownTimer: it fires status 19,
        // pauses 100 ms as run does, and powers off at once through killOS(0). If killOS throws,
        // the service stays claimed and subscribed.
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.release> service is not opened");
        if (m_bClaimed == false)
            throw new JposException(JPOS_E_NOTCLAIMED,
                    "<fjpsu.release> service is not claimed");
        if (bPowerFailShutDown) {
            logMsg(
                    " <fjpsu.release> Power failed, firing Status Update Event:19",
                    0);
            fireStatusUpdateEvent(19);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                System.err.println(" <fjpsu.run> Exception occurred, error: "
                        + e.getMessage());
            }
            logMsg(" <fjpsu.release> call shutdown(0)", 0);
            killOS(0);
        }

        try {
            // Unsubscribing stops new packets; a failure throws JPOS_E_FAILURE with m_bClaimed
            // still true.
            MCPHandler.unSubscribe(2, jposEntry);
            PSUCallBack = null;
        } catch (IOException ioe) {
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.release> fail to unsubscribe PSU service event handler");
        }

        // Packets queued but not yet analysed are discarded, so a later claim starts from fresh
        // status.
        synchronized (semPSUInputQueue) {
            if (PSUInputQueue.size() > 0) {
                logMsg(
                        "<fjpsu.release> clear input queue, PSUInputQueue.size = "
                                + PSUInputQueue.size(), 0);
                PSUInputQueue.removeAllElements();
            }
        }

        // Stops every countdown; a cancelled notifying timer does not wake run, because
        // TimingThread notifies only after a full count.
        if (PFTimer != null)
            PFTimer.shouldRun = false;
        if (CPUFanAlarmTimer != null)
            CPUFanAlarmTimer.shouldRun = false;
        if (PowerFanAlarmTimer != null)
            PowerFanAlarmTimer.shouldRun = false;
        if (LeadBatteryLowTimer != null)
            LeadBatteryLowTimer.shouldRun = false;
        if (LithiumBatteryLowTimer != null)
            LithiumBatteryLowTimer.shouldRun = false;
        if (ExtFanAlarmTimer != null)
            ExtFanAlarmTimer.shouldRun = false;
        if (ChargerLowTimer != null)
            ChargerLowTimer.shouldRun = false;
        if (ShutDownTimer != null)
            ShutDownTimer.shouldRun = false;

        m_bClaimed = false;
    }

    /**
     * this method will read from MCP's response and determine which abnormal
     * status it is reporting and subsequently determine as to the appropriate
     * JPOS StatusUpdateEvent
     */
    public void run() {
        // Monitor loop: blocks on m_Semaphore2 until a packet is queued, a notifying timer runs
        // out or close wakes it, picks the status byte to analyse, then checks its bits in a fixed
        // order and calls the matching process method. One packet is taken per wake.
        int iEvtIndex = 0;
        int iResult = 0;

        // Kept across iterations, so a wake that matches neither event bit reanalyses the last
        // status byte.
        byte byPIStatus = 0;

        while (m_bTerminated == false) {
            logMsg(" <fjpsu.run> m_Semaphore2.waitForMultipleObjects(-1)",
                    0);
            // -1 waits with no limit. The result is tested against 1 for a queued packet and 2 for
            // a timeout, and the queued case wins when both are set.
            iEvtIndex = m_Semaphore2.waitForMultipleObjects(-1);
            logMsg(" <fjpsu.run> m_Semaphore2 released by Object: iEvtIndex "
                    + iEvtIndex + " m_bTerminated: " + m_bTerminated
                    + " m_bFreezeEvents: " + m_bFreezeEvents,
                    0);

            if (m_bTerminated)
                break;
            // While events are frozen the wake is skipped and the queue is not touched, so packets
            // stay queued for a later wake.
            if (m_bFreezeEvents == true)
                continue;

            // StatusUpdateEvent processing
            if ((iEvtIndex & 1) == 1) {
                // StatusQueued
                synchronized (semPSUInputQueue) {
                    if (PSUInputQueue.size() > 0) {
                        byte[] byASBResponse;
                        Object obj;
                        // Only the head packet is taken. The queued event is reset only when a
                        // wake finds the queue empty, so packets still queued are picked up on
                        // later wakes.
                        obj = PSUInputQueue.firstElement();
                        byASBResponse = (byte[]) obj;

                        logMsg(
                                " <fjpsu.run> received data packet length: "
                                        + byASBResponse.length,
                                0);
                        for (int i = 0; i < byASBResponse.length; i++) {
                            String s = byteToHex(byASBResponse[i]);
                            logMsg(" <fjpsu.run> received data packet[" + i
                                    + "]:" + s, 0);
                        }

                        PSUInputQueue.removeElementAt(0);
                        // Byte 1 equal to 1 marks a status packet; other packets go to
                        // buildDirectIOEvent and skip both the analysis and the response signal
                        // below. Byte 2 holds the status bits.
                        if (byASBResponse[1] != 1) {
                            buildDirectIOEvent(byASBResponse);
                            logMsg(
                                    "  <fjpsu.run> received unsolicite response data packet",
                                    0);
                            continue;
                        }
                        byPIStatus = byASBResponse[2];
                        logMsg(
                                "  <fjpsu.run> received P.I.Status:"
                                        + byPIStatus,
                                0);
                    } else {
                        logMsg(
                                " <fjpsu.run> PSUInputQueue.size() = "
                                        + PSUInputQueue.size(),
                                0);
                        // The reset happens while the queue lock is still held, so
                        // receiveASBStatus cannot append a packet and set the event between the
                        // size check and this reset.
                        synchronized (semSem2Access) {
                            m_Semaphore2.resetEvent(m_EvtStatusQueued);
                        }
                        continue;
                    }
                }
            }
            // TimeOut Processing
            else if ((iEvtIndex & 2) == 2) {
                // time out
                synchronized (semPSUInputQueue) {
                    logMsg(" <fjpsu.run> bPowerFailShutDown = "
                            + bPowerFailShutDown, 0);
                    // A timeout while a shutdown is pending: if ShutDownTimer has run out, the
                    // application gets status 19 and 100 ms later killOS(0) powers off, and a
                    // failed killOS ends this thread. Any other timeout in this phase only resets
                    // the event.
                    if (bPowerFailShutDown) {
                        logMsg(
                                " <fjpsu.run> ShutDown has been Started",
                                0);
                        if ((ShutDownTimer != null)
                                && (ShutDownTimer.timedOut == true)) {
                            // the shutdown delay has elapsed

                            logMsg(
                                    " <fjpsu.run> notify the application befoer shutdown: 19",
                                    0);
                            fireStatusUpdateEvent(19);

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                System.err
                                        .println(" <fjpsu.run> Exception occurred, error: "
                                                + e.getMessage());
                            }
                            try {
                                logMsg(
                                        " <fjpsu.run> befoer calling killOS(0)",
                                        0);
                                killOS(0);
                                continue;
                            } catch (JposException e) {
                                logMsg(
                                        " <fjpsu.run> failed in accessing killOS(0)",
                                        0);
                                System.err
                                        .println(" <fjpsu.run> failed in accessing killOS(0): "
                                                + e.getMessage());
                                return;
                            }
                        } else {
                            logMsg(
                                    " <fjpsu.run> resetEvent m_EvtStatusTimedOut",
                                    0);
                            synchronized (semSem2Access) {
                                m_Semaphore2.resetEvent(m_EvtStatusTimedOut);
                            }
                            continue;
                        }
                    } else {
                        logMsg(" <fjpsu.run> statusTimedOut", 0);
                        // Otherwise the timeout came from PFTimer, the only other notifying timer,
                        // and the last status byte is analysed again so processPowerFail finds
                        // PFTimer.timedOut.
                        byPIStatus = byPriStatus;
                    }
                }
            } else {
                // No known event bit: the wake is logged and the last status byte is analysed
                // again.
                logMsg(
                        " <fjpsu.run> m_semaphore2 activated by object - iEvtIndex:"
                                + iEvtIndex, 0);
                System.out
                        .println(" <fjpsu.run> m_semaphore2 activated by object - iEvtIndex:"
                                + iEvtIndex);
                System.out
                        .println(" <fjpsu.run> where the object defined?");
            }

            logMsg(" <fjpus.run> start analyzing byPIStatus", 0);
            // With reporting off, byPriStatus is not updated and no process method runs; the
            // response signal at the end still fires.
            if (m_iCapPowerReporting == JPOS_PR_NONE || m_iPowerNotify == JPOS_PN_DISABLED) {
                // Power Reporting is NOT enabled
                logMsg(
                        " <fjpsu.run> CapPowerReporting set as JPOS_PR_NONE, or PowerNotify set as Disabled",
                        0);
                logMsg(" <fjpsu.run> power status will not be reported.",
                        0);
                m_iPowerState = JposConst.JPOS_PS_UNKNOWN;
            } else {
                // Power Reporting is enabled
                byPriStatus = byPIStatus;
                // Bits are handled in this order: 0x08 power fail, 0x02 fan, 0x20 lithium, 0x10
                // lead battery, 0x40 charger, 0x80 extension fan, 0x04 event dump. Power fail
                // comes first so that for a status of 0x18 bPowerFail is already set when
                // processLeadBatteryLow runs.
                logMsg(" <fjpsu.run> start analyzing status: "
                        + byPriStatus, 0);

                // *************************
                // Power Fail processing
                // *************************
                if ((byPIStatus & 0x08) == 0x08) {
                    logMsg("  <fjpsu.run> Power Fail is on ", 0);
                    iResult = processPowerFail();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processPowerFail failed, error code: "
                                        + iResult,
                                0);
                } else {
                    // Power has returned after a tracked failure: a pending shutdown and PFTimer
                    // are cancelled, the power state goes online, and the online event is fired
                    // only if a power-off event went out before.
                    if (bPowerFail) {
                        System.out
                                .println("  <fjpsu.run> Power is back from PF ");
                        if (bPowerFailShutDown) {
                            if (ShutDownTimer != null) {
                                ShutDownTimer.shouldRun = false;
                                // timedOut is cleared too because TimingThread sets it at the end
                                // of its run whether cancelled or not.
                                ShutDownTimer.timedOut = false;
                                ShutDownTimer = null;
                            }
                            bPowerFailShutDown = false;
                            logMsg(
                                    "  <fjpsu.run> ShutDownTimer has been stopped and scratched, set bPowerFailShutDown = "
                                            + bPowerFailShutDown,
                                    0);
                        }
                        logMsg("  <fjpsu.run> Power is back from PF ", 0);
                        bPowerFail = false;
                        if (PFTimer != null) {
                            PFTimer.shouldRun = false;
                            PFTimer.timedOut = false;
                            PFTimer = null;
                        }
                        m_iPowerState = JPOS_PS_ONLINE;
                        if (bPowerOffEventFired == true) {
                            fireStatusUpdateEvent(JPOS_SUE_POWER_ONLINE);
                            bPowerOffEventFired = false;
                        }
                    }
                }

                // *******************
                // Fan Alarm processing
                // *******************
                if ((byPIStatus & 0x02) == 0x02) {
                    logMsg("  <fjpsu.run> Fan Alarm is on ", 0);
                    iResult = processPowerFanAlarm();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processFanAlarm failed, error code: "
                                        + iResult, 0);
                }

                // *******************
                // Lithium processing
                // *******************
                if ((byPIStatus & 0x20) == 0x20) {
                    logMsg("  <fjpsu.run> Lithium Battery Low", 0);
                    iResult = processLithiumBatteryLow();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processLithiumBatteryLow failed, error code: "
                                        + iResult,
                                0);
                }

                // *******************
                // Lead Battery Low
                // *******************
                if ((byPIStatus & 0x10) == 0x10) {
                    logMsg("  <fjpsu.run> Lead Battery Low ", 0);
                    iResult = processLeadBatteryLow();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processLeadBatteryLow failed, error code: "
                                        + iResult, 0);
                }

                // *******************
                // Charger Charging
                // *******************
                if ((byPIStatus & 0x40) == 0x40) {
                    logMsg("  <fjpsu.run> Charger Charging Alarm is on ", 0);
                    iResult = processChargerChargingAlarm();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processChargerChargingAlarm failed, error code: "
                                        + iResult, 0);
                }

                // *******************
                // Extension Fan Alarm
                // *******************
                if ((byPIStatus & 0x80) == 0x80) {
                    // byPIStatus is a byte, so a set top bit makes it negative; widening to int
                    // keeps bit 0x80 set, so the test above still matches.
                    logMsg("  <fjpsu.run> Extension Fan Alarm is on ", 0);
                    iResult = processExtFanAlarm();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processExtFanAlarm failed, error code: "
                                        + iResult, 0);
                }

                // *******************
                // Event Dumped on
                // *******************
                if ((byPIStatus & 0x04) == 0x04) {
                    logMsg("  <fjpsu.run> Event Dump Bit is on ", 0);
                    iResult = processEventDump();
                    if (iResult > 0)
                        logMsg(
                                "  <fjpsu.run> processEventDump failed, error code: "
                                        + iResult, 0);
                }

            }

            // Reached only after an analysis, not after a non-status packet, an empty queue or a
            // handled shutdown timeout, which all continue earlier. It releases
            // checkLeadBatteryLow or setUpMCP waiting on m_Semaphore1.
            if (bWaitResponseMode) {
                synchronized (semSem1Access) {
                    m_Semaphore1.setEvent(m_EvtWaitResponse);
                }
            }
        } // while
    }

    /**
     * for set up processing send command without waiting for response masked
     * reply from the MCP
     */
    private synchronized int sendCommand(byte[] command, int length) {

        // Synchronized on this, which it shares with killOS, shutdown and the command builders, so
        // command sends are serialized. A completed outputMCPDevice call returns 0 with its byte
        // count only logged, and only IOException gives JPOS_E_FAILURE. length must not exceed the
        // array; every caller passes 3 with a three-byte array.
        int rc = 0;

        try {
            logMsg(
                    " <fjpsu.sendCommand> command[1]: " + command[1],
                    0);
            logMsg(
                    " <fjpsu.sendCommand> command[2]: " + command[2],
                    0);
            logMsg(
                    " <fjpsu.sendCommand> command length: "
                            + Integer.toString(length),
                    0);
            logMsg(
                    " <fjpsu.sendCommand> before calling outputMCPDevice()",
                    0);
            rc = MCPHandler.outputMCPDevice(2, command, length);
            logMsg(
                    " <fjpsu.sendCommand> bytes return after outputMCPDevice(): "
                            + rc, 0);
            return 0;
        } catch (IOException io) {
            System.err.println("  <fjpsu.sendCommand> IOException= " + io.getMessage());
            return JPOS_E_FAILURE;
        }
    }

    /**
     * Parameter 0x01 enables and 0x02 disables ASB mode; setUpMCP disables it first and enables it
     * last.
     */
    private synchronized int setASBMode(boolean bEnable) {

        byte[] command = new byte[3];

        command[0] = 27;
        command[1] = 8;
        if (bEnable) // Enable ASB
        {
            command[2] = 0x01;
        } else {
            command[2] = 0x02;
        }

        int rc = sendCommand(command, 3);

        return rc;
    }

    /**
     * initialize CSRAM execution mode
     */
    private synchronized int setCRAMExecMode() {
        // Sends the same bytes as setCRAMExecMode((byte) 2), the call setUpMCP makes.
        int iResult = 0;
        byte[] command = new byte[3];

        command[0] = 27;
        command[1] = 7;
        command[2] = 0x02;
        iResult = sendCommand(command, 3);
        return iResult;
    }

    /**
     * initialize CSRAM execution mode
     */
    private synchronized int setCRAMExecMode(byte byExecuteMode) {
        int iResult = 0;
        byte[] command = new byte[3];

        command[0] = 27;
        command[1] = 7;
        command[2] = byExecuteMode;
        iResult = sendCommand(command, 3);
        return iResult;
    }

    /**
     * Enables or disables access to the device. Enabling runs the MCP set up
     * sequence. If a device is disabled the claims to the device are NOT
     * released.
     * 
     * @param deviceEnabled
     * @exception JposException
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        // Enabling reruns setUpMCP each time, even when already enabled, and a failed step throws
        // before m_bDeviceEnabled changes. setUpMCP needs the claim because its replies come
        // through the subscribed callback. Disabling sends nothing to the device and leaves run
        // and the timers running.
        int rc = 0;
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.setDeviceEnabled> service is not opened");
        if (m_bClaimed == false)
            throw new JposException(JPOS_E_NOTCLAIMED,
                    "<fjpsu.setDeviceEnabled> service is not claimed");

        if (deviceEnabled) {
            rc = setUpMCP();
            if (rc != 0) {
                logMsg(
                        " <fjpsu.setDeviceEnabled> failed in processing setUpMCP()",
                        0);
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.open> open() failed in processing setUpMCP()");
            } else {
                m_iPowerState = JPOS_PS_ONLINE;
            }
        }

        m_bDeviceEnabled = deviceEnabled;
    }

    /**
     * Negative values are rejected; 0 turns automatic shutdown off, which processPowerFail
     * honours. The new value is not compared with m_iPowerFailDelayTime, which getConfig checks
     * only at open.
     */
    public void setEnforcedShutdownDelayTime(int iEnforcedShutdowDelayTime)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.setEnforcedShutdownDelayTime> service is not opened");
        if (iEnforcedShutdowDelayTime < 0) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.setEnforcedShutdownDelayTime> illegal value, proccess aborted");
        }
        if (iEnforcedShutdowDelayTime == 0) {
            System.out
                    .println("<fjpsu.setEnforcedShutdownDelayTime> zero delay time assigned. Service will not performed automatic shutdown.");
            logMsg(
                    "<fjpsu.setEnforcedShutdownDelayTime> zero delay time assigned. Service will not performed automatic shutdown.",
                    0);
        }

        m_iEnforcedShutdownDelayTime = iEnforcedShutdowDelayTime;

    }

    /**
     * Creates the callback once and keeps it until release clears it.
     */
    protected void setEventCallBack() throws JposException {
        if (PSUCallBack == null) {
            PSUCallBack = new PSUEvents();

            if (PSUCallBack == null)
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.setEventCallBack> fail to instantiate PSUCallBack object");
        }
    }

    /**
     * Frozen events are dropped by fireStatusUpdateEvent and run skips its wakes, so packets
     * queued meanwhile are analysed after unfreezing only when run is woken again.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.setFreezeEvents> service is not opened");

        m_bFreezeEvents = freezeEvents;

    }

    /**
     * setUpMCP sends 0x7E here, the value open also keeps in PIE_Reg7C87.
     */
    private synchronized int setIntMask(byte param) {
        int iResult = 0;
        byte[] command = new byte[3];

        // write the power interrupt enable mask
        command[0] = 27;
        command[1] = 4;
        command[2] = param;
        iResult = sendCommand(command, 3);
        return iResult;
    }

    /**
     * The capability test runs before the open test, so with m_iCapPowerReporting at JPOS_PR_NONE
     * a request for JPOS_PN_ENABLED fails with JPOS_E_ILLEGAL even when closed. The value may
     * change only while the device is disabled, and run reads it on each analysis.
     */
    public void setPowerNotify(int iPowerNotify) throws JposException {
        if (m_iCapPowerReporting == JPOS_PR_NONE
                && iPowerNotify == JPOS_PN_ENABLED) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.setPowerNotify> not supported");
        }
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.setPowerNotify> service not opened");
        if (m_bDeviceEnabled == true)
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.setPowerNotify> device is enabled");

        if ((iPowerNotify != JPOS_PN_DISABLED)
                && (iPowerNotify != JPOS_PN_ENABLED))
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.setPowerNotify> Illegal parameter value");

        m_iPowerNotify = iPowerNotify;
    }

    /**
     * Writes a whole register byte in one command; directIO command 4 uses it.
     */
    private synchronized int setPSUBit(byte byParam) {
        byte[] command = new byte[3];

        command[0] = 27;
        command[1] = 2;
        command[2] = byParam;

        int rc = sendCommand(command, 3);

        return rc;

    }

    /**
     * Nine steps separated by 500 ms pauses; any failed send throws JPOS_E_FAILURE. With six
     * pauses, three waits bounded by 1500 and checkLeadBatteryLow's up to 2500, enabling can take
     * about 10 s.
     */
    public int setUpMCP() throws JposException {
        int iResult = 0;

        logMsg(
                " <fjpsu.setUpMCP> 1. disable ASBmode",
                0);
        iResult = setASBMode(false);
        if (iResult != 0) {
            logMsg(
                    " <fjpsu.setUpMCP> failed in setASBMode( false )",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in setASBMode( false ) ");
        } else {
            logMsg(
                    " <fjpsu.setUpMCP> setASBMode( false ) completed",
                    0);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.err
                    .println("Thread.sleep: Exception occurred, error: "
                            + e.getMessage());
        }

        logMsg(
                " <fjpsu.setUpMCP> 2. select exec mode",
                0);

        if (m_bCRAMExec) {
            byte byExecMode = 2;
            iResult = setCRAMExecMode(byExecMode);
            if (iResult != 0) {
                System.err
                        .println(" <fjpsu.setUpMCP> failed in setCRAMExecMode(byExecMode)");
                logMsg(
                        " <fjpsu.setUpMCP> failed in setCRAMExecMode(btExecMode)",
                        0);
                throw new JposException(JPOS_E_FAILURE,
                        "<fjpsu.setUpMCP> failed in setCRAMExecMode()");
            } else {
                logMsg(
                        " <fjpsu.setUpMCP> setCRAMExecMode(" + byExecMode + ") completed",
                        0);
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.err
                    .println("  <fjpsu.setUpMCP> Thread.sleep: Exception occurred, error: "
                            + e.getMessage());
        }

        logMsg(
                " <fjpus.setUpMCP> 3. get Firmware version.",
                0);
        iResult = getFWVersion();
        if (iResult != 0) {
            System.err.println(" <fjpsu.setUpMCP> failed in getFWVersion()");
            logMsg(
                    " <fjpsu.setUpMCP> failed in getFWVersion()",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in getFWVersion()");
        } else {
            logMsg(
                    " <fjpsu.setUpMCP> getFWVersion() completed",
                    0);
        }

        // bWaitResponseMode is false here, so run's analysis of the firmware reply does not
        // release this wait.
        m_Semaphore1.waitForMultipleObjects(1500);

        logMsg(
                " <fjpsu.setUpMCP> 4. controlFanAlarmMode(3).",
                0);
        iResult = controlFanAlarmMode(3);
        if (iResult != 0) {
            System.err
                    .println(" <fjpsu.setUpMCP> failed in controlFanAlarmMode(3)");
            logMsg(
                    " <fjpsu.setUpMCP> failed in controlFanAlarmMode(3)",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in controlFanAlarmMode(3)");
        } else {
            logMsg(
                    " <fjpsu.setUpMCP> controlFanAlarmMode(mode) completed",
                    0);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.err
                    .println("<fjpsu.setUpMCP> Thread.sleep: Exception occurred, error: "
                            + e.getMessage());
        }

        logMsg(
                " <fjpsu.setUpMCP> 5. getASBStatus().",
                0);

        iResult = getASBStatus();
        if (iResult != 0) {
            System.err
                    .println(" <fjpsu.setUpMCP> failed in getASBStatus()");
            logMsg(
                    " <fjpsu.setUpMCP> failed in getASBStatus()",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in getASBStatus()");
        }

        // Raised around the wait so run signals once it has analysed the status reply, filling
        // byPriStatus before checkLeadBatteryLow reads it.
        bWaitResponseMode = true;
        m_Semaphore1.waitForMultipleObjects(1500);
        bWaitResponseMode = false;
        logMsg(
                " <fjpsu.setUpMCP> after m_Semaphore1.waitForMulitipleObjects(1500)",
                0);

        logMsg(
                " <fjpsu.setUpMCP> 6. checkLeadBatteryLow().",
                0);

        iResult = checkLeadBatteryLow();
        if (iResult != 0) {
            System.err
                    .println(" <fjpsu.setUpMCP> failed in checkLeadBatteryLow()");
            logMsg(
                    " <fjpsu.setUpMCP> failed in checkLeadBatteryLow()",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in checkLeadBatteryLow()");
        } else {
            logMsg(
                    " <fjpsu.setUpMCP> checkLeadBatteryLow() completed",
                    0);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.out.println("<fjpsu.setUpMCP> Thread.sleep: Exception occurred, error: "
                    + e.getMessage());
        }

        logMsg(
                " <fjpsu.setUpMCP> 7. getASBStatus().",
                0);
        iResult = getASBStatus();
        if (iResult != 0) {
            logMsg(
                    " <fjpsu.setUpMCP> failed in setASBMode( false )",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in setASBMode( false )");
        }

        bWaitResponseMode = true;
        m_Semaphore1.waitForMultipleObjects(1500);
        bWaitResponseMode = false;

        logMsg(
                " <fjpsu.setUpMCP> 8. Enable all Power Interrupt Enable Register Mask.",
                0);

        // set PIE mask for all available PS interrupts
        iResult = setIntMask((byte) 0x7E);
        if (iResult != 0) {
            logMsg(
                    " <fjpsu.setUpMCP> failed in setIntMas( PIS_ALL )",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in setIntMas( PIS_ALL )");
        } else {
            logMsg(
                    " <fjpsu.setUpMCP> setIntMas( PIS_ALL ) completed",
                    0);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.out.println("<fjpsu.setUpMCP> Thread.sleep: Exception occurred, error: "
                    + e.getMessage());
        }

        // enable ASB => send ASB Interrupt Status
        logMsg(
                " <fjpsu.setUpMCP> 9. setASBMode(true)",
                0);
        iResult = setASBMode(true);
        if (iResult != 0) {
            System.err
                    .println(" <fjpsu.setUpMCP> failed in setASBMode( true )");
            logMsg(
                    " <fjpsu.setUpMCP> failed in setASBMode( true )",
                    0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjpsu.setUpMCP> failed in setASBMode( true )");
        } else {
            logMsg(
                    " <fjpsu.setUpMCP> setASBMode( true ) completed",
                    0);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.out.println("<fjpsu.setUpMCP> Thread.sleep: Exception occurred, error: "
                    + e.getMessage());
        }

        // Always 0 here, since each failed step has already thrown.
        return iResult;
    }

    /**
     * Starts a countdown instead of powering off: ShutDownTimer notifies when done, and run,
     * seeing bPowerFailShutDown, fires status 19 and calls killOS(0). The power state is reported
     * off from this point. Without m_bCapShutdownPOS it only logs.
     */
    public synchronized void shutdown(int iEnforcedShutdownDelayTime)
            throws JposException {
        logMsg(" <fjpsu.shutdown> Enter shutdown("
                + iEnforcedShutdownDelayTime + ")", 0);
        if (m_bCapShutdownPOS) {
            logMsg(
                    " <fjpsu.shutdown> starts ShutDownTimer: "
                            + iEnforcedShutdownDelayTime, 0);
            bPowerFailShutDown = true;
            ShutDownTimer = new TimingThread(this, iEnforcedShutdownDelayTime,
                    true);
            ShutDownTimer.start();
            m_iPowerState = JPOS_PS_OFF;
        } else {
            logMsg(
                    " <fjpsu.shutdown> DS does not support automatic shutdown, please exit now",
                    0);
        }
    }

    /**
     * An already-off power state throws a JposException carrying JPOS_SUCCESS, so callers get an
     * exception even though the code is success. Otherwise bPowerFailShutDown is set first, so
     * power-fail packets stop starting new shutdowns and release powers off at once, and killOS
     * tells the device to power off after the enforced delay.
     */
    public void shutdownPOS() throws JposException {

        if (m_iPowerState == JPOS_PS_OFF) {
            throw new JposException(JPOS_SUCCESS,
                    "<fjpsu.shutdownPOS> shutdownPOS has already in shutdown stage");
        }

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED,
                    "<fjpsu.shutdowPOS> service is not opened");
        if (m_bClaimed == false)
            throw new JposException(JPOS_E_NOTCLAIMED,
                    "<fjpsu.shutdownPOS> service is not claimed");
        if (m_bDeviceEnabled == false)
            throw new JposException(JPOS_E_DISABLED,
                    "<fjpsu.shutdownPOS> service is not enabled");
        if (m_bCapShutdownPOS == false)
            throw new JposException(JPOS_E_ILLEGAL,
                    "<fjpsu.shutdownPOS> method is not supported. CapShutdownPOS=false");
        else {
        	logMsg(" <fjpsu.shutdownPOS()> shutdown POS in "
        			+ m_iEnforcedShutdownDelayTime + " milliseconds",
        			0);
        	bPowerFailShutDown = true;
        	
        	killOS(m_iEnforcedShutdownDelayTime);
        }

    }

    /**
     * Gives the delay for a new countdown. While power is not off the original time is returned.
     * Once it is off, PFTimer and then LeadBatteryLowTimer replace it with their length capped at
     * the original, and the fan timers apply only if it is still 0. timeoutCounter does not count
     * down, so this is a timer's full length. Example: original 300000 with PFTimer at 300 ticks
     * gives 30000, and a CPU fan timer then leaves it at 30000.
     */
    private int timeRemained(int iOriginalTime) {
        int iTimeRemained = 0;
        if (m_iPowerState == JPOS_PS_OFF) {
            iTimeRemained = iOriginalTime;
            if ((bPowerFail == true) && (PFTimer != null)
                    && (PFTimer.timeoutCounter > 0)) {
                iTimeRemained = PFTimer.timeoutCounter * 100;
                iTimeRemained = Math.min(iOriginalTime, iTimeRemained);
            }
            if ((bLeadBatteryLow == true) && (LeadBatteryLowTimer != null)
                    && (LeadBatteryLowTimer.timeoutCounter > 0)) {
                iTimeRemained = LeadBatteryLowTimer.timeoutCounter * 100;
                iTimeRemained = Math.min(iOriginalTime, iTimeRemained);
            }
            if ((bCPUFanAlarm == true) && (CPUFanAlarmTimer != null)
                    && (CPUFanAlarmTimer.timeoutCounter > 0)) {
                if (iTimeRemained == 0)
                    iTimeRemained = CPUFanAlarmTimer.timeoutCounter * 100;
                iTimeRemained = Math.min(iOriginalTime, iTimeRemained);
            }
            if ((bExtFanAlarm == true) && (ExtFanAlarmTimer != null)
                    && (ExtFanAlarmTimer.timeoutCounter > 0)) {
                if (iTimeRemained == 0)
                    iTimeRemained = ExtFanAlarmTimer.timeoutCounter * 100;
                iTimeRemained = Math.min(iOriginalTime, iTimeRemained);
            }

            return iTimeRemained;
        } else {
            return iOriginalTime;
        }

    }

}
