package com.elralia.jpos.fjscale9900;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeio9900.fjnative9900const;
import com.elralia.jpos.fjnativeio9900.fjnative9900events;
import com.elralia.jpos.fjnativeio9900.fjnative9900handler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService17;

public class fjscale9900 extends DeviceService implements Runnable, JposConst, ScaleConst, fjnative9900const, ScaleService17 {


/*          Scale9900DevServicePrivateConstants             */

    private static final int JPOS_E_TIMEOUT = 112;
    // SCALE DS Status Indicator
    protected static final int SCALESTATUS_DISABLED = 0;        // Status requested while SCALE Disabled
    /**
     * The status values are compared with single status bytes taken straight from the scale
     * packet.
     */
    protected static final int SCALESTATUS_IN_MOTION = 49;      // Scale in motion
    protected static final int SCALESTATUS_OVER = 50;           // Scale over weight
    protected static final int SCALESTATUS_ZERO_ERROR = 51;     // Zero stable weight
    protected static final int SCALESTATUS_ZERO = 52;           // Stable weight
    protected static final int SCALESTATUS_NOTZERO = 53;        // Scale under weight

    // SCALE Commands
    protected static final int SCALECMD_DISABLE = 0;
    protected static final int SCALECMD_REQUEST = 2;                 // Request sample from SCALE
    protected static final int SCALECMD_STATUS = 3;                  // Request status from SCALE
    protected static final int SCALECMD_ZERO = 5;                    // Request auto-zero from SCALE

    // SCALE ADJ Status Indicator
    protected static final int SCALEADJ_COMPLETED = 48;
    protected static final int SCALEADJ_INPROGRESS = 49;
    protected static final int SCALEADJ_UNDER = 50;
    protected static final int SCALEADJ_OVER = 52;

/*          Private Global Variables Pointers               */

    // Class Pointers
    protected fjnative9900handler native9900Handler = null;
    protected EventCallbacks m_DCCallBack;
    private EventCallbacks m_OpenCallBack = null;
    private Thread m_RunThread = null;
    protected SCALE9900Event ScaleCallBack = null;

/*              Other  Device Private Variables                     */

    protected boolean m_bDataEventEnabled;
    protected boolean m_bDecodeData;
    protected boolean m_bDeviceEnabled;
    protected boolean m_bClaimed;
    protected boolean m_bAutoDisable;           // Disabled the device on error
    /**
     * The run loop exits when this is set. claim() clears it and release() sets it.
     */
    protected boolean m_bTerminate = false;

    protected String strScalePortName = "/dev/ttyS6";
    protected int fd = 0;


    /**
     * Holds one-byte command arrays. Only the first byte is read when run() takes a command off.
     */
    protected Vector SCALEInputQueue = null;    // queued scale commands
    protected static final int scaleDataEventType = 1;
    protected static final int scaleErrorEventType = 2;
    protected static final int scaleStatusEventType = 3;

    protected boolean m_bFreezeEvents = false;

    protected int m_iBaudRate = 9600;
    protected int m_iDataBits = 7;
    protected int m_iParity = 1;
    protected int m_iStopBit = 2;


    protected int m_iDataFormat = 1;
    protected int m_iWeightCommand = SCALECMD_REQUEST;
    protected int m_iWeightStatus = 0;

    protected int m_iCapPowerReporting = JPOS_PR_NONE;
    protected int m_iDeviceServiceVersion = 1007000;

    protected int m_iPowerNotify = JPOS_PN_DISABLED;
    protected int m_iPowerState = JPOS_PS_UNKNOWN;
    protected int m_iState = JPOS_S_CLOSED;

    protected String m_strDeviceServiceDescription = "Fujitsu 8219 Scale Service  Copyright (C) 2001-2013  Fujitsu Frontech North America Inc. All Rights Reserved.";
    protected String m_strCheckHealthText = "";
    protected String m_sDeviceServiceDescription = "Fujitsu 8219 Scale Device Service  Copyright (C) 2001-2013  Fujitsu Frontech North America Inc. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Fujitsu 8219 Scale imbedded in 9900 Scanner";
    protected String m_strPhysicalDeviceName = "Fujitsu 8219 Scale";

    // SCALE device or service  Variables
    private boolean m_DeviceEnabled = false;
    private boolean m_DeviceOpened = false;
    private boolean m_DeviceClaimed = false;
    private boolean m_bTerminated = false;
    private boolean m_DataEventEnabled = false;
    private boolean m_bAsyncMode = false;
    private boolean m_bAutoDisabled = false;

    // SCALE Control Variables
    private String m_sDeviceControlDescripton = "Fujitsu Scale Control ";
    private int m_iDeviceControlVersion = 100500;

    // Scale Capabilities
    private boolean m_bCapDisplay = false;
    private boolean m_bCapDisplayText = false;
    private boolean m_bCapPriceCalculating = false;
    private boolean m_bCapTareWeight = false;
    private boolean m_bCapZeroScale = true;

    private int m_iMaxDisplayTextChars;
    private long m_lSalesPrice;
    private int m_iTareWeight;
    private long m_lUnitPrice;


    // counter and variables
    private int m_iMaximumWeight = 0;
    private int m_iWeightUnit = 0;

    /**
     * A read stores its result here. Values of zero or more are weights; negative values are the
     * error codes listed at reportWeightResult.
     */
    private static final int WEIGHT_NOT_READY = 0;
    private int m_iLastWeight = WEIGHT_NOT_READY;

    /**
     * True when readWeight was called with timeout -1. Negative results then do not end the read;
     * the weight is requested again.
     */
    private boolean m_bNOTIMEOUT = false;


    //  add semaphores

    protected final Object semSCALEInputQueue = new String("SCALE InputQueue Semaphore");
    protected final Object semEventQueue = new String("Scale Event Queue Semaphore");

    protected final Object semSem1Access = new String("Semaphore1 Access");
    protected final Object semSem2Access = new String("Semaphore2 Access");
    protected final Object semSem3Access = new String("Semaphore3 Access");

    // semaphore1
    protected semhandle m_Semaphore1;
    protected eventhandle[] m_Sem1Events = new eventhandle[2];
    protected eventhandle m_EvtTerminateDataThread;   // event0
    protected eventhandle m_EvtDataEventEnabled;      // event1

    // semaphore2
    protected semhandle m_Semaphore2;
    protected eventhandle[] m_Sem2Events = new eventhandle[2];
    protected eventhandle m_EvtDataQueued;           // event0
    protected eventhandle m_ErrorEventQueued;        // event1

    // semaphore3
    protected semhandle m_Semaphore3;
    protected eventhandle[] m_Sem3Events = new eventhandle[2];
    protected eventhandle m_EvtWaitResponse;          // event0
    protected eventhandle m_EvtZeroScaleWaitResponse; // event1

    /**
     * Shared by readWeight, zeroScale and the run thread. The run thread overwrites it with each
     * command it takes from the queue.
     */
    private int m_iScaleCommand = SCALECMD_DISABLE;
    private boolean bWaitResponseMode = false;

    private byte m_byStatus;
    private byte m_byAdjStatus;

    /**
     * Wait limit used by open() for the status reply and by zeroScale() for the adjustment reply.
     */
    private static final int WAIT_FOR_RESPONSE_TIME = 4000;     // in msec
    private String m_strTrace_Enable = "false";            // FALSE OR TRUE exclusively

    // for TimeOut purpose
    private boolean m_bTimeoutNotified = false;
    private int m_iLastExtError;

    /**
     * Public and shared with the timer thread. readWeight starts a read only while this is null;
     * sendDataEvent, sendErrorEvent and the timeout path clear it.
     */
    public TimingThread ReadWeightTimer;


    /**
     * Receives packets from the native handler. Each handler stores what it decoded and, where a
     * caller is waiting, signals semaphore 3.
     */
    protected class SCALE9900Event implements fjnative9900events {


        /**
         * Handles the reply to a zero command. It stores the adjustment status and wakes
         * zeroScale().
         */
        public void receiveSCALEADJStatus(byte[] scaleData)
                throws JposException {
            logMsg(" <fjscale9900.receiveSCALEADJStatus> starts method", 0);

            synchronized (semSCALEInputQueue) {
                // Three bytes starting at scaleData[1] are copied, so the packet must hold at
                // least four bytes. Data[2] is scaleData[3].
                int iScaleDataLength = 3;
                byte[] Data = new byte[iScaleDataLength];

                // the adjustment status byte is scaleData[3]:
                // '0' zero complete, '1' improper weighing, '2' under zero, '4' over capacity
                System.arraycopy(scaleData, 1, Data, 0, iScaleDataLength);

                m_byAdjStatus = Data[2];
            }

            // The status must be stored before the event is set, or zeroScale() could read the
            // previous status.
            synchronized (semSem3Access) {
                logMsg(" <fjscale9900.receiveSCALEADJStatus> do m_Semaphore3.setEvent to wake up pause at zeroScale()", 0);
                m_Semaphore3.setEvent(m_EvtWaitResponse);
            }

        }


        /**
         * * This method is to handle weight data
         **/
        public void receiveSCALEWeight(byte[] scaleData)
                throws JposException {


            int ilastWeight = WEIGHT_NOT_READY;
            boolean bResult = false;

            logMsg(" <fjscale9900.receiveSCALEWeight> received weight packet", 0);


            synchronized (semSCALEInputQueue) {
                // The payload starts at index 3 and the last two bytes are left out. A 10-byte
                // packet therefore yields 5 data bytes: the status plus four weight digits.
                int iScaleDataLength = scaleData.length - 5;
                byte[] Data = new byte[iScaleDataLength];

                // Data[0] is the weight status (scaleData[3]), Data[1..4] are the weight digits
                System.arraycopy(scaleData, 3, Data, 0, iScaleDataLength);

                switch (Data[0]) {
                    case SCALESTATUS_IN_MOTION:
                        logMsg(" <fjscale9900.receiveSCALEWeight> scale in motion", 0);
                        // The extended error is set only after reportWeightResult returns. An
                        // async timeout raised inside that call therefore reports the previous
                        // read's extended error.
                        bResult = reportWeightResult(-1);
                        m_iLastExtError = SCALESTATUS_IN_MOTION;
                        break;

                    case SCALESTATUS_OVER:
                        logMsg(" <fjscale9900.receiveSCALEWeight> scale is over weight", 0);
                        bResult = reportWeightResult(-2);
                        m_iLastExtError = SCALESTATUS_OVER;
                        break;

                    // A zero stable weight is reported as a valid weight of 0, not as an error.
                    case SCALESTATUS_ZERO_ERROR:
                        logMsg(" <fjscale9900.receiveSCALEWeight> got zero stable weight, before sendDataEvent()", 0);
                        bResult = reportWeightResult(0);
                        m_iLastExtError = SCALESTATUS_ZERO_ERROR;
                        break;

                    case SCALESTATUS_ZERO:
                        try {
                            // If calcWeight throws, ilastWeight stays at WEIGHT_NOT_READY (0), so
                            // a weight of 0 is reported.
                            ilastWeight = calcWeight(Data);
                        } catch (Throwable he) {
                            System.out.println(" <fjscale9900.receiveSCALEWeight> error in calcWeight(Data)");
                            handleException(he);
                        }

                        logMsg(" <fjscale9900.receiveSCALEWeight> before sendDataEvent() got stable weight:" + ilastWeight, 0);
                        bResult = reportWeightResult(ilastWeight);
                        break;

                    case SCALESTATUS_NOTZERO:
                        logMsg(" <fjscale9900.receiveSCALEWeight> scale is under weight", 0);
                        bResult = reportWeightResult(-5);
                        m_iLastExtError = SCALESTATUS_NOTZERO;
                        break;

                    default:
                        logMsg(" <fjscale9900.receiveSCALEWeight> unknown data: " + Data[0], 0);
                        bResult = false;
                        // An unknown status byte is passed on as the result value. A positive byte
                        // is therefore treated as a valid weight.
                        bResult = reportWeightResult(Data[0]);
                        break;
                } // switch (Data[0])

                logMsg(" <fjscale9900.receiveSCALEWeight> complete reportWeightResult(), bResult:" + bResult, 0);

            }
        }  // receiveSCALEWeight

        /**
         * This method is to handle the scale status answer requested by open()
         */
        public void receiveSCALEStatus(byte[] scaleData)
                throws JposException {


            logMsg(" <fjscale9900.receiveSCALEStatus> starts method", 0);

            synchronized (semSCALEInputQueue) {
                int iScaleDataLength = scaleData.length - 5;
                byte[] Data = new byte[iScaleDataLength];

                // Data[0] selects the weight unit, Data[1] is '0' when the scale is enabled,
                // Data[4] is the weight status
                System.arraycopy(scaleData, 3, Data, 0, iScaleDataLength);
                // WEIGTH UNIT & MAXIMUM WEIGHT
                m_iWeightUnit = SCAL_WU_POUND;
                m_iMaximumWeight = 30000;
                if (Data[0] == '1') {
                    m_iWeightUnit = SCAL_WU_KILOGRAM;
                    m_iMaximumWeight = 15000;
                }
                logMsg(" <fjscale9900.receiveSCALEStatus> wake up call for open()", 0);

                // Any byte other than '0' here marks the scale as disabled. open() then closes the
                // service and fails.
                if (Data[1] == '0') {
                    m_byStatus = Data[4];
                    switch (Data[4]) {
                        case SCALESTATUS_IN_MOTION:
                            logMsg(" <fjscale9900.receiveSCALEStatus> scale in motion", 0);
                            break;
                        case SCALESTATUS_OVER:
                            logMsg(" <fjscale9900.receiveSCALEStatus> scale is over weight", 0);
                            break;
                        case SCALESTATUS_ZERO_ERROR:
                            logMsg(" <fjscale9900.receiveSCALEStatus> got zero stable weight", 0);
                            break;
                        case SCALESTATUS_ZERO:
                            logMsg(" <fjscale9900.receiveSCALEStatus> Scale got a stable weight", 0);
                            break;
                        default:
                            logMsg(" <fjscale9900.receiveSCALEStatus> received unknown status: " + Data[4], 0);
                            break;
                    }
                } else {
                    m_byStatus = SCALESTATUS_DISABLED;
                    System.err.println(" <fjscale9900.receiveSCALEStatus> scale is disabled");
                }

                // This signal is sent on every reply, whether the scale is enabled or not, so
                // open() waits no longer than needed.
                synchronized (semSem3Access) {
                    logMsg(" <fjscale9900.receiveSCALEStatus> continue process in open()", 0);
                    m_Semaphore3.setEvent(m_EvtWaitResponse);
                    logMsg(" <fjscale9900.receiveSCALEStatus> process continued in open()", 0);

                }
            }


        }


        /**
         ********************************************************************
         * This method is to handle I/O error from 9900
         ********************************************************************/
        public void receiveSCALEError(IOException ie) {

            logMsg(" <fjscale9900.receiveSCALEError> got an I/O error in fjnative9900handler", 0);
            ie.printStackTrace(System.out);

        }


        /**
         ********************************************************************
         * This method is to handle Jpos error
         ********************************************************************/
        public void receiveSCALEError(JposException ie) {

            logMsg(" <fjscale9900.receiveSCALEError> got an Jpos error in fjnative9900handler", 0);
            ie.printStackTrace(System.out);

        }

        /**
         * Scanner callbacks are part of the shared event interface. This service ignores them.
         */
        public void receiveSCANNERError(IOException ie) {
        }

        public void receiveSCANNERData(byte[] scannerData, int iOffset, int iLen) {
        }

    }


    /**
     * Timeout timer for one read. It counts down in 100 ms steps and, if not stopped, reports
     * -9999 through reportWeightResult.
     */
    protected static class TimingThread extends Thread {
        public int timeoutCounter;
        public boolean shouldRun;
        public boolean timedOut;
        private final fjscale9900 owner;

        public TimingThread(fjscale9900 owner, int param) {
            super();

            this.owner = owner;
            this.timeoutCounter = 0;
            this.shouldRun = false;
            this.timedOut = false;

            // Milliseconds are turned into 100 ms ticks and rounded down, with a minimum of one
            // tick. For example, 2500 gives 25 ticks and 50 gives 1 tick.
            this.timeoutCounter = param / 100;
            if (this.timeoutCounter == 0) this.timeoutCounter = 1;
            this.shouldRun = true;

        }


        public void run() {
            int i = 0;
            owner.logMsg(" <fjscale9900.TimingThread> Timer started, counter = " + timeoutCounter, 0);

            // shouldRun is checked between sleeps, so stopping the timer can take up to 100 ms to
            // take effect.
            for (i = 0; (i < this.timeoutCounter) && (shouldRun); i++) {
                owner.waitABit(100);
            }

            // The loop reaches the full count only if shouldRun stayed true. An early stop leaves
            // i smaller, so no timeout is reported.
            if (i == timeoutCounter) {
                this.timedOut = true;

                owner.logMsg(" <fjscale9900.TimingThread> Timer Ended", 0);
                try {
                    owner.reportWeightResult(-9999);
                    // This is set after reportWeightResult returns, so it affects the next error
                    // event and not one fired within that call.
                    owner.m_bTimeoutNotified = true;
                } catch (JposException je) {

                }
            } else {
                owner.logMsg(" <fjscale9900.TimingThread> Timer Stopped", 0);
            }
        }  // run()

    } // end of TimingThread class Definition



/*          DEVICE SERVICE PUBLIC METHODS                *
 *          These  methods are called by JCL/JavaPOS     */

    /**
     * Constructor for Device Service.
     */
    public fjscale9900() {
        logMsg(" <fjscale9900> DS Loaded", 0);
    }


    /**
     * Turns four ASCII digits (Data[1..4]) into a weight and multiplies by 10. For example, digits
     * '0','1','2','3' give 123, which returns 1230. The array must hold at least five bytes.
     */
    public synchronized int calcWeight(byte[] scaleWeightData) {
        int[] weight = {0, 0, 0, 0, 0};
        int i_weightData = 0;


        logMsg(" <fjscale9900.readWeightThread> get weight data before for-loop, scaleWeightData = "
                + scaleWeightData[0] + scaleWeightData[1] + scaleWeightData[2] + scaleWeightData[3]
                + scaleWeightData[4], 0);

        // Only weight[1..4] are filled, so weight[0] stays 0 and the 10000 term adds nothing.
        for (int i = 0; i < 4; i++) {
            // Subtracting 48 turns the ASCII digit into its value. A byte that is not a digit
            // gives a value outside 0..9, and no check catches it.
            weight[i + 1] = (int) scaleWeightData[i + 1] - 48;
        }
        logMsg(" <fjscale9900.readWeightThread> get weight data after for-loop", 0);


        i_weightData = (weight[0] * 10000
                + weight[1] * 1000
                + weight[2] * 100
                + weight[3] * 10
                + weight[4]);

        logMsg(" <fjscale9900.readWeightThread> get weight data after i_weightData[0]", 0);

        //add unit weight
        i_weightData *= 10;


        return i_weightData;
    }

    /**
     * Performs the check of the physical device.
     *
     * @param level - internal - always successful
     *              - external, interactive - Not Supported, return JPOS_E_ILLEGAL
     * @throws JposException
     */
    public void checkHealth(int level) throws JposException {
        int rc = JPOS_SUCCESS;

        // Check for valid states
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.checkHealth> service not opened");

        if (!m_bClaimed)
            throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.checkHealth> service is not claimed");

        if (!m_bDeviceEnabled)
            throw new JposException(JPOS_E_DISABLED, " <fjscale9900.checkHealth> device is disabled");

        switch (level) {
            case JPOS_CH_INTERNAL:
                //  Perform an Internal Check and return the status

                rc = doCheckHealthInternal();
                break;

            case JPOS_CH_EXTERNAL:
                rc = doCheckHealthExternal();
                break;

            case JPOS_CH_INTERACTIVE:
                // Interactive Health Check Processing

                rc = doCheckHealthInteractive();
                break;
            default:
                rc = JPOS_E_ILLEGAL;
                break;
        }

        // Any result other than success throws, using the text set by the helper that ran.
        if (rc != JPOS_SUCCESS)
            throw new JposException(rc, " <fjscale9900.checkHealth> error " + m_strCheckHealthText);

    }  // doCheckHealth

    /**
     * Gain exclusive access
     *
     * @param timeout
     * @throws JposException
     */
    public void claim(int timeout)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.claim> service is not opened");

        // A second claim returns without resetting any events.
        if (m_bClaimed) return;

        // After a release the run thread has ended and the handler is unsubscribed, so both are
        // set up again here.
        boolean bRestart = m_bTerminate;
        if (bRestart) {
            // The old run thread leaves within a second of the release; only one may run.
            try {
                m_RunThread.join(2000);
            } catch (InterruptedException ie) {
            }
            // The last unsubscribe drops the shared wrapper, so it is fetched again.
            native9900Handler = fjnative9900handler.getFJNative9900Wrapper();
            try {
                if (native9900Handler.subscribe9900(1, ScaleCallBack, jposEntry) != 0)
                    throw new JposException(JPOS_E_FAILURE, " <fjscale9900.claim> fail to subscribe fj9900 service wrapper");
                native9900Handler.enableTrace(1, m_bEnableTrace);
            } catch (IOException ioe) {
                throw new JposException(JPOS_E_FAILURE, " <fjscale9900.claim> fail to subscribe fj9900 service wrapper");
            }
            m_DCCallBack = m_OpenCallBack;
        }

        // The flag is cleared and the events reset before m_bClaimed is set. This clears signals
        // left over from an earlier release.
        m_bTerminate = false;
        synchronized (semSem1Access) {
            m_Semaphore1.resetEvent(m_EvtTerminateDataThread);
        }

        synchronized (semSem2Access) {
            m_Semaphore2.resetEvent(m_EvtDataQueued);
        }

        synchronized (semSem3Access) {
            m_Semaphore3.resetEvent(m_EvtWaitResponse);
        }

        m_bClaimed = true;

        if (bRestart) {
            m_RunThread = new Thread(this);
            m_RunThread.start();
        }

        logMsg(" <fjscale9900.claim> DS claimed", 0);

    }

    /**
     * Clear input queue
     *
     * @throws JposException under following conditions:
     *                       JPOS_E_CLOSED when the device is not opened
     *                       JPOS_E_NOTCLAIMED when the device is opened but not claimed
     */
    public void clearInput()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.clearInput> service is not opened");

        if (!m_bClaimed)
            throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.clearInput> service is not claimed");

        // *** Clear queued up data
        synchronized (semSCALEInputQueue) {
            SCALEInputQueue.removeAllElements();
        }

        // Clearing input also returns the state to idle, even while a read is busy.
        m_iState = JPOS_S_IDLE;

    }

    /**
     * Close the connection to device
     */
    public void close()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.close> service is not opened");
        }

        // Do total release
        if (m_bClaimed)
            this.release();

        // All three semaphores are signalled so that any thread waiting on them wakes before the
        // references are dropped below.
        m_bTerminated = true;
        synchronized (semSem1Access) {
            m_Semaphore1.setEvent(m_EvtTerminateDataThread);
        }

        synchronized (semSem2Access) {
            m_Semaphore2.setEvent(m_EvtDataQueued);
        }

        synchronized (semSem3Access) {
            m_Semaphore3.setEvent(m_EvtWaitResponse);
        }

        m_iState = JPOS_S_CLOSED;

        logMsg(" <fjscale9900.close()> DS closed", 0);

        // Every later use of these fields needs open() to create them again. A call after close()
        // that touches them would fail with a null reference.
        m_EvtTerminateDataThread = null;
        m_EvtDataQueued = null;
        m_EvtDataEventEnabled = null;

        m_EvtWaitResponse = null;

        m_Sem1Events = null;
        m_Sem2Events = null;
        m_Sem3Events = null;

        m_Semaphore1 = null;
        m_Semaphore2 = null;
        m_Semaphore3 = null;

        // The queue is set to null here. open() creates a new one only when the field is null.
        synchronized (semSCALEInputQueue) {
            if (SCALEInputQueue.size() > 0)
                SCALEInputQueue.removeAllElements();

            SCALEInputQueue = null;
        }

        // To release the 9900 scale
        if (native9900Handler != null) {
            native9900Handler.enableTrace(1, false);
            native9900Handler = null;
        }

        m_DCCallBack = null;
        System.gc();
    }


    /**
     * This is with the border of JavaPOS
     * defined as method in JCL
     */
    public void deleteInstance()
            throws JposException {
    }


    /**
     * Send commands directly to the device
     * <p>
     * Restricted. Accepted commands:
     * 0 - no operation
     * 1 - enable trace
     * 2 - disable trace
     *
     * @param command Implementation specific command
     * @param data    Data supplied with command
     * @param object  Byte array to communicate between client and DS
     * @throws JposException when the command is undefined
     */
    public void directIO(int command, int[] data, Object object)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.directIO> service not opened");

        if (!m_bClaimed)
            throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.directIO> service is not claimed");


        switch (command) {
            case 0:
                break;

            case 1:
                m_bEnableTrace = true;
                logMsg(" <fjscale9900.directIO> trace enabled", 0);
                if (native9900Handler != null) native9900Handler.enableTrace(1, m_bEnableTrace);
                break;

            case 2:
                logMsg(" <fjscale9900.directIO> trace disabled", 0);
                m_bEnableTrace = false;
                if (native9900Handler != null) native9900Handler.enableTrace(1, m_bEnableTrace);
                break;

            default:
                logMsg(" <fjscale9900.directIO> undefined command: " + command, 0);
                throw new JposException(JPOS_E_ILLEGAL, command,
                        " <fjscale9900.diretIO> undefined command: " + command);
        }
    }

    /**
     * Writes the supplied text to the display. Not supported by this scale.
     *
     * @param data text to be written
     * @throws JposException
     */
    public void displayText(String data)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.displayText> service not opened");
        }

        if (!m_bClaimed) {
            throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.displayText> service is not claimed");
        }

        if (!m_bDeviceEnabled) {
            throw new JposException(JPOS_E_DISABLED, " <fjscale9900.displayText> device is disabled");
        }

        throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.displayText> method not supported");
    }

    /**
     * Async read. It queues a weight request and signals the run thread, which sends it. The reply
     * arrives through receiveSCALEWeight.
     */
    private void doAsyncRead() {

        byte[] data = new byte[1];

        m_iScaleCommand = SCALECMD_REQUEST;
        logMsg(" <fjscale9900.doAsynRead()> sent scale command #: " + m_iScaleCommand, 0);

        data[0] = (byte) m_iScaleCommand;

        // The command is queued before the event is set, so the run thread finds it when it wakes.
        synchronized (semSCALEInputQueue) {
            SCALEInputQueue.addElement(data);
            synchronized (semSem2Access) {
                logMsg(" <fjscale9900.doAsynRead()> m_Semaphore2.setEvent(m_EvtDataQueued)", 0);
                m_Semaphore2.setEvent(m_EvtDataQueued);
            }
        }
    }


    protected int doCheckHealthExternal() {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return JPOS_E_ILLEGAL;
    }

    protected int doCheckHealthInteractive() {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return JPOS_E_ILLEGAL;
    }

    protected int doCheckHealthInternal() {
        m_strCheckHealthText = "Internal HCheck: Successful";
        return JPOS_SUCCESS;
    }


    /**
     * Sends a weight request and blocks on semaphore 3 until a callback or the timer sets a
     * result. It repeats on negative results until a weight arrives or the timer has run out.
     */
    private void doSyncRead(int[] weightData) throws JposException {
        while (true) {

            // -1 is set as the sentinel before each request. A wake with no new result is
            // therefore seen as not ready.
            m_iLastWeight = -1;
            logMsg(" <fjscale9900.doSyncRead> got weight or timed out, awaken by reportWeightResult(), DS State = " + m_iState, 0);

            // request a weight reading; the wait below is for its own reply
            m_Semaphore3.resetEvent(m_EvtWaitResponse);
            fj9900Output(m_iScaleCommand);

            // Waits with no limit. Only reportWeightResult, release or close wake this wait, so
            // the timer thread must report for a timed read to end.
            m_Semaphore3.waitForMultipleObjects(-1);
            logMsg(" <fjscale9900.doSyncRead> got weight or timed out, awaken by reportWeightResult(), DS State = " + m_iState, 0);

            if (m_iLastWeight >= 0) {
                logMsg(" <fjscale9900.doSyncRead()> WeightValue = " + m_iLastWeight, 0);
                if (ReadWeightTimer != null) ReadWeightTimer.shouldRun = false;
                break;
            } else {
                // Stops the retries only when the timer has ended, or when no timer exists and
                // this is not no-timeout mode.
                if (!m_bNOTIMEOUT && (ReadWeightTimer == null || ReadWeightTimer.timedOut)) {
                    m_bNOTIMEOUT = false;
                    String sMessage = "Scale is ";

                    logMsg(" <fjscale9900.doSyncRead()> hasn't gotten weight but timed out already, throws a timeout error:" + JPOS_E_TIMEOUT, 0);
                    // The message is built only for the log. readWeight turns any negative result
                    // into the timeout exception.
                    switch (m_iLastWeight) {
                        case -9999:
                            sMessage += "timed out.";
                            break;
                        case -5:
                            sMessage += "under weight.";
                            break;
                        case -2:
                            sMessage += "over weight.";
                            break;
                        case -1:
                            sMessage += "in motion.";
                            break;
                        default:
                            sMessage = "Unknown weight data";
                            break;
                    }
                    logMsg(" <fjscale9900.doSyncRead()> " + sMessage, 0);
                    logMsg(" <fjscale9900.doSyncRead()> Did not get a valid weight, report as Timeout", 0);
                    logMsg(" <fjscale9900.doSyncRead()> DS State: " + m_iState, 0);
                    logMsg(" <fjscale9900.doSyncRead()> send errorEvent: JPOS_E_TIMEOUT " + JPOS_E_TIMEOUT, 0);
                    if (ReadWeightTimer != null) ReadWeightTimer.shouldRun = false;
                    weightData[0] = 0;
                    break;
                } else {
                    logMsg(" <fjscale9900.doSyncRead()> hasn't gotten weight and time isn't out yet, continue...", 0);
                    waitABit(100); // Do a little wait before continue...
                    // In no-timeout mode the loop keeps going until a weight of 0 or more arrives.
                    if (!m_bNOTIMEOUT) {
                        if (ReadWeightTimer == null) break;
                        else if (!ReadWeightTimer.shouldRun) break;
                    }
                }
            }
        } // while( true )

        logMsg(" <fjscale9900.doSyncRead()> exit", 0);
    } // doSyncRead(...)

    /**
     * Encodes a scale command and sends it to the 9900.
     *
     * @param i_scaleCommand
     * @throws JposException if the command cannot be sent
     */
    public void fj9900Output(int i_scaleCommand) throws JposException {
        // Builds the packet with the native handler and writes it to channel 1. An I/O failure
        // becomes JPOS_E_FAILURE; other exceptions are only logged.
        byte[] fj9900Command = {0};

        if (native9900Handler != null) {
            fj9900Command = native9900Handler.makefj9900Command(i_scaleCommand);

            logMsg(" <fjnative9900.fj9900Output> sending command: " + i_scaleCommand, 0);
            try {
                native9900Handler.output9900Device(1, fj9900Command, fj9900Command.length);
                return;
            } catch (IOException ioe) {
                throw new JposException(JPOS_E_FAILURE, " <fjscale9900.fj9900Output> fail to send SCALE command: " + i_scaleCommand);
            } catch (Exception e) {
                this.handleException(e);
            }
        } else {
            logMsg(" <fjscale9900.fj9900Output> native9900Handler is not instantiated", 0);

            throw new JposException(JPOS_E_FAILURE, " <fjscale9900.fj9900Output> native9900Handler is not instantiated");
        }


    } // fj9900Output(int)


    /***       PUBLIC ACCESSOR METHODS     ***/

    /**
     * Signifies Synchronous or Asynchronous Read Operation
     *
     * @throws JposException
     */
    public boolean getAsyncMode()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getAsyncMode()> service not opened");

        return m_bAsyncMode;

    }

    /**
     * Get the disable-on-error parameter value.
     *
     * @return boolean disable on error
     * @throws JposException - JPOS_E_CLOSED
     */
    public boolean getAutoDisable()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getAutoDisable> service not opened");

        return m_bAutoDisable;
    }

    /**
     * checks if the scale has a display.
     *
     * @return true if has a display
     *         false otherwise
     * @throws JposException
     */
    public boolean getCapDisplay()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDataEventEnabled> service not opened");

        return m_bCapDisplay;
    }

    /**
     * checks if the scale can display text
     *
     * @return true - the scale can display text
     *         false - otherwise
     * @throws JposException
     */
    public boolean getCapDisplayText()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDataEventEnabled> service not opened");

        return m_bCapDisplayText;
    }

    /**
     * A set of available features for power management.
     *
     * @return unsigned integer value
     * @throws JposException
     */
    public int getCapPowerReporting()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getCapPowerReporting> service not opened");

        return m_iCapPowerReporting;

    }

    /**
     * This property specifies if this instance of scale is able to
     * calculate unit price
     *
     * @return boolean
     * @throws JposException
     */
    public boolean getCapPriceCalculating()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getCapPowerReporting> service not opened");

        return m_bCapPriceCalculating;
    }

    /**
     * This property specifies if this instance of scale is able
     * to handle tare weight
     *
     * @return true - if tare weight is handled
     *         false - otherwise
     * @throws JposException
     */
    public boolean getCapTareWeight()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getCapPowerReporting> service not opened");

        return m_bCapTareWeight;
    }

    /**
     * This property specifies if this instance of scale is able to
     * zero the scale.
     *
     * @return boolean
     * @throws JposException
     */
    public boolean getCapZeroScale()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getCapPowerReporting> service not opened");

        return m_bCapZeroScale;
    }

    /**
     * Get the result of last health check
     * <p>
     * Logically connected to the checkHealth() method
     *
     * @return String composition of result of checkHealth() method
     * @throws JposException
     */
    public String getCheckHealthText()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getCheckHealthText> service not opened");

        return m_strCheckHealthText;
    }

    /**
     * Check if we have exclusive access
     *
     * @return true - the device is claimed
     *         false - otherwise
     * @throws JposException
     */
    public boolean getClaimed()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getClaimed> service not opened");

        return m_bClaimed;
    }

    /**
     * Get the config parameters from the control
     *
     * @param je JposEntry for the present device
     */
    protected void getConfig(JposEntry je) {
        // This local variable hides the field of the same name, so the field keeps its default.
        String m_strTrace_Enable = "false";

        super.getConfig(je);

        // Always overrides the default port name, before the null check on the entry.
        strScalePortName = "/dev/ttyS7";

        if (je == null) return;
        if (je.hasPropertyWithName("DataFormat"))
            m_iDataFormat = new Integer((String) je.getPropertyValue("DataFormat")).intValue();

        // Whatever is configured, the format is forced back to 1.
        if (m_iDataFormat != 1)
            m_iDataFormat = 1;           // only data format 1 is supported

        if (je.hasPropertyWithName("WeightCommand"))
            m_iWeightCommand = new Integer((String) je.getPropertyValue("WeightCommand")).intValue();

        // Only the status and request commands are accepted. Any other value falls back to
        // request.
        if ((m_iWeightCommand != SCALECMD_STATUS) && (m_iWeightCommand != SCALECMD_REQUEST))
            m_iWeightCommand = SCALECMD_REQUEST;

        if (je.hasPropertyWithName("WeightStatus"))
            m_iWeightStatus = new Integer((String) je.getPropertyValue("WeightStatus")).intValue();

        m_bEnableTrace = false;
        if (je.hasPropertyWithName("trace"))
            m_strTrace_Enable = (String) je.getPropertyValue("trace");

        // Trace is enabled only when the property is exactly "true".
        if (!(m_strTrace_Enable.compareTo("true") == 0)) m_bEnableTrace = false;
        else m_bEnableTrace = true;

    }

    /**
     * Get number of queued commands
     *
     * @return int - number of queued commands
     * @throws JposException
     */
    public int getDataCount()
            throws JposException {
        int iCount = 0;

        if (m_iState == JPOS_S_CLOSED) throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDataCount> service not opened");
        synchronized (semSCALEInputQueue) {
            iCount = SCALEInputQueue.size();
        }
        return iCount;
    }

    /**
     * Get the status of the data event property
     *
     * @return boolean dataEventStatus
     * @throws JposException
     */
    public boolean getDataEventEnabled()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDataEventEnabled> service not opened");

        return m_bDataEventEnabled;
    }


    /**
     * Check if we enabled or disabled the device service
     *
     * @return true - the device is enabled
     *         false - otherwise
     * @throws JposException
     */
    public boolean getDeviceEnabled()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDeviceEnabled> service not opened");

        return m_bDeviceEnabled;
    }


    public String getDeviceServiceDescription()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDeviceServiceDescription> service not opened");

        return m_strDeviceServiceDescription;
    }

    public int getDeviceServiceVersion()
            throws JposException {
        return m_iDeviceServiceVersion;
    }

    /**
     * Disables or enables all events - error, data, status, other
     *
     * @return boolean
     * @throws JposException
     */
    public boolean getFreezeEvents()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getFreezeEvents> service is not opened");

        return m_bFreezeEvents;
    }

    public int getMaxDisplayTextChars()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDeviceServiceDescription> service not opened");

        return m_iMaxDisplayTextChars;
    }


    /**
     * Get the highest weight as in scale specification.
     *
     * @return unsigned integer with maximum weight
     * @throws JposException - JPOS_E_CLOSED
     */
    public int getMaximumWeight()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getDeviceServiceDescription> service not opened");

        return m_iMaximumWeight;
    }

    /**
     * Get the description of the physical device
     *
     * @return String with description
     * @throws JposException
     */
    public String getPhysicalDeviceDescription()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getPhysicalDeviceDescription> service not opened");

        return m_strPhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getPhysicalDeviceName> service not opened");

        return m_strPhysicalDeviceName;
    }

    /**
     * Returns current status of power notification
     *
     * @return int value
     * @throws JposException
     */
    public int getPowerNotify()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getPowerNotify> service not opened");

        return m_iPowerNotify;
    }

    /**
     * Returns current power state
     *
     * @return int value
     * @throws JposException
     */
    public int getPowerState()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getPowerState> service not opened");

        return m_iPowerState;
    }

    /**
     * Return the total cost of scaled object
     *
     * @return unsigned integer
     * @throws JposException
     */
    public long getSalesPrice()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getSalesPrice()> service not opened");

        return m_lSalesPrice;
    }

    /**
     * Return the internal state of the device from Jpos
     *
     * @return int value with possible states
     * @throws JposException
     */
    public int getState()
            throws JposException {
        return m_iState;
    }

    /**
     * Return the tare weight
     *
     * @return unsigned integer with tare weight
     * @throws JposException
     */
    public int getTareWeight()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getTareWeight()> service not opened");

        return m_iTareWeight;
    }

    /**
     * Return the unit price
     * Logically connected to salesprice
     *
     * @return unsigned integer with amount
     * @throws JposException
     */
    public long getUnitPrice()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getUnitPrice()> service not opened");

        return m_lUnitPrice;
    }

    /**
     * Public method with description of the units current scale uses
     *
     * @return unsigned integer value with constants
     * @throws JposException
     */
    public int getWeightUnit()
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.getWeighUnit> service not opened");

        return m_iWeightUnit;
    }

    /***       END ACCESSOR METHODS       ***/

    /**
     * Method which handles an Exception occuring during a method call
     *
     * @param exception Exception occured
     */
    private void handleException(Throwable exception) {

        System.err.println("--------- UNCAUGHT EXCEPTION ---------");

        exception.printStackTrace(System.out);
    }

    /**
     * Gets the shared native wrapper only once. Later calls keep the handler already held.
     */
    protected void init9900Handler() throws JposException {
        if (native9900Handler == null) {
            native9900Handler = fjnative9900handler.getFJNative9900Wrapper();
            if (native9900Handler == null) {
                throw new JposException(JPOS_E_FAILURE, " <fjscale9900.init9900Handler> fail to create fj9900 Wrapper");
            }
        }
    }

    protected void logMsg(String msg, int iLevel) {
        super.logMsg(msg, iLevel);
    }

    private void myDebugStop() {
    }

    /**
     * Connects to device
     *
     * @param logicalName Jpos.xml reference
     * @param cb          EventCallBacks connection object
     * @throws JposException
     */
    public void open(String logicalName, EventCallbacks cb)
            throws JposException {

        if (m_iState != JPOS_S_CLOSED)
            throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.open> service already opened");

        getConfig(jposEntry);

        logMsg(" <fjscale9900.open> fjnative9900handler.m_iObjFJNative9900WrapperReady: " + fjnative9900handler.m_iObjFJNative9900WrapperReady, 0);
        // -1 means no other service is initialising the wrapper. Otherwise the loop waits, one
        // second at a time, until another service marks it ready (2).
        if (fjnative9900handler.m_iObjFJNative9900WrapperReady == -1) {
            logMsg(" <fjscale9900.open> fjnative9900handler.m_iObjFJNative9900WrapperReady: " + fjnative9900handler.m_iObjFJNative9900WrapperReady, 0);
        } else {
            while (fjnative9900handler.m_iObjFJNative9900WrapperReady != 2) {
                logMsg(" <fjscanner9900.open> before call waitABit() fjnative9900handler.m_iObjFJNative9900WrapperReady: " + fjnative9900handler.m_iObjFJNative9900WrapperReady, 0);
                waitABit(1000);
            }
        }

        try {
            // 1 marks the wrapper as being set up, so another service calling open() waits until
            // it is set to 2.
            fjnative9900handler.m_iObjFJNative9900WrapperReady = 1;
            init9900Handler();
            fjnative9900handler.m_iObjFJNative9900WrapperReady = 2;
        } catch (JposException e) {
            fjnative9900handler.m_iObjFJNative9900WrapperReady = -1;
            throw new JposException(JPOS_E_FAILURE, "<fjscale9900.open> failed in init9900Handler()");
        }

        logMsg(" <fjscale9900.open> init9900Handler() completed", 0);

        m_DCCallBack = cb;
        m_OpenCallBack = cb;

        // initialize all the data members here
        if (SCALEInputQueue == null) SCALEInputQueue = new Vector();

        m_bDataEventEnabled = false;
        m_bDeviceEnabled = false;
        m_bClaimed = false;
        m_bFreezeEvents = false;
        m_bAutoDisabled = false;
        m_bTerminated = false;

        // Semaphores and events must exist before subscribing, because callbacks can signal
        // semaphore 3 as soon as the subscription is made.
        m_Semaphore1 = new semhandle();
        m_Semaphore2 = new semhandle();
        m_Semaphore3 = new semhandle();

        m_Sem1Events = new eventhandle[2];
        m_Sem2Events = new eventhandle[2];
        m_Sem3Events = new eventhandle[2];

        m_EvtTerminateDataThread = new eventhandle(false, false);
        m_EvtDataEventEnabled = new eventhandle(false, false);
        m_EvtDataQueued = new eventhandle(false, false);
        m_ErrorEventQueued = new eventhandle(false, false);
        m_EvtWaitResponse = new eventhandle(false, false);
        m_EvtZeroScaleWaitResponse = new eventhandle(false, false);

        // Event for Semaphore1
        // event[0]: m_EvtTerminateDataThread
        // event[1]: m_EvtDataEventEnabled
        m_Sem1Events[0] = m_EvtTerminateDataThread;
        m_Sem1Events[1] = m_EvtDataEventEnabled;
        m_Semaphore1.setSemaphore(m_Sem1Events);

        // Event for Semaphore2
        // event[0]: m_EvtDataQueued
        // event[1]: m_ErrorEventQueued
        m_Sem2Events[0] = m_EvtDataQueued;
        m_Sem2Events[1] = m_ErrorEventQueued;
        m_Semaphore2.setSemaphore(m_Sem2Events);

        // Event for Semaphore3
        // event[0]: m_EvtWaitResponse
        // event[1]: m_EvtZeroScaleWaitResponse
        m_Sem3Events[0] = m_EvtWaitResponse;
        m_Sem3Events[1] = m_EvtZeroScaleWaitResponse;
        m_Semaphore3.setSemaphore(m_Sem3Events);

        logMsg(" <fjscale9900.open> before setEventCallBack()", 0);
        setEventCallBack();
        logMsg(" <fjscale9900.open()> after setEventCallBack()", 0);

        // The state must be idle before close() is called on a failure below, since close()
        // rejects a closed service.
        m_iState = JPOS_S_IDLE;

        logMsg(" <fjscale9900.open> before subscribe9900() m_iState = " + m_iState, 0);
        try {
            if (native9900Handler != null) {

                int iResult = native9900Handler.subscribe9900(1, ScaleCallBack, jposEntry);
                if (iResult != 0) {
                    this.close();
                    throw new JposException(JPOS_E_FAILURE, " <fjscale9900.open> Scale is not enabled. Failed in subscribing fjnative9900");
                }
                native9900Handler.enableTrace(1, m_bEnableTrace);
            } else {
                this.close();
                throw new JposException(JPOS_E_FAILURE, " <fjscale9900.open()> native9900Handler is not instantiated.");
            }
        } catch (IOException ioe) {
            this.close();
            throw new JposException(JPOS_E_FAILURE, " <fjscale9900.claim> fail to subscribe fj9900 service wrapper");
        }

        logMsg(" <fjscale9900.open()> subscribe successfully", 0);

        m_iScaleCommand = SCALECMD_STATUS;

        logMsg(" <fjscale9900.open()> send scale status request command #: " + m_iScaleCommand, 0);

        fj9900Output(m_iScaleCommand);

        logMsg(" <fjscale9900.open()> scale status request command #: " + m_iScaleCommand + " sent", 0);

        logMsg(" <fjscale9900.open()> before m_Semaphore3.waitForMultipleObjects( WAIT_FOR_RESPONSE_TIME )", 0);
        // The wait is bounded. If no reply comes, m_byStatus keeps its last value, which starts at
        // 0 (disabled), so open() fails.
        m_Semaphore3.waitForMultipleObjects(WAIT_FOR_RESPONSE_TIME);
        logMsg(" <fjscale9900.open()> after m_Semaphore3.waitForMultipleObjects( WAIT_FOR_RESPONSE_TIME ) m_byStatus=" + m_byStatus, 0);

        if (m_byStatus != SCALESTATUS_DISABLED) {
            m_bTerminate = false;
            m_RunThread = new Thread(this);
            m_RunThread.start();
        } else {
            this.close();
            throw new JposException(JPOS_E_FAILURE, " <fjscale9900.open> Scale is not enabled. Failed in Opening");
        }
    }

    /**
     * Read a single weight
     *
     * @param weightData pointer to data
     * @param timeout    - time to wait (depend on mode)
     * @throws JposException
     */
    public void readWeight(int[] weightData, int timeout)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED) throw new JposException(JPOS_E_CLOSED, " <fjscale9900.readWeight> service not opened");

        if (!m_bClaimed) throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.readWeight> service is not claimed");

        if (!m_bDeviceEnabled) throw new JposException(JPOS_E_DISABLED, " <fjscale9900.readWeight> device is disabled");

        m_iScaleCommand = SCALECMD_REQUEST;
        if (m_iState == JPOS_S_IDLE && ReadWeightTimer == null) {
            m_iState = JPOS_S_BUSY;
            m_bTimeoutNotified = false;
            m_iLastExtError = 0;

            if (ReadWeightTimer != null) ReadWeightTimer = null;
            // A timeout of -1 means wait with no timer. Any other value starts a TimingThread.
            if (timeout == -1) m_bNOTIMEOUT = true;
            else {

                if (ReadWeightTimer != null) {
                    logMsg(" <fjscale9900.readWeight()> clean up Timer", 0);
                    ReadWeightTimer.shouldRun = false;
                    ReadWeightTimer = null;
                }
                m_bNOTIMEOUT = false;
                ReadWeightTimer = new TimingThread(this, timeout);
                ReadWeightTimer.start();    // will kill by sendDataEvent, etc.
                logMsg(" <fjscale9900.readWeight()> ReadWeightTimer started", 0);
            }

            logMsg(" <fjscale9900.readWeight()> Start weighing, will be timed out in: " + timeout + " milliseconds", 0);

            //
            // Normal Flow of Execution
            if (m_bAsyncMode) {
                doAsyncRead();
            } else {
                // Sync Mode
                doSyncRead(weightData);

                // The timer reference is cleared so the next readWeight can start. The thread
                // itself was already told to stop in doSyncRead.
                if (ReadWeightTimer != null) ReadWeightTimer = null;

                // Any negative result is reported as a timeout, including under, over and
                // in-motion results.
                if (m_iLastWeight < 0) {
                    // timed out with error
                    weightData[0] = 0;
                    m_iState = JPOS_S_IDLE;
                    throw new JposException(JPOS_E_TIMEOUT, " <fjscale9900.doSyncRead()> Scale is timed out.");
                } else {
                    // success
                    weightData[0] = m_iLastWeight;
                    m_iState = JPOS_S_IDLE;
                }
            }

        } else throw new JposException(JPOS_E_BUSY, " <fjscale9900.readWeight> service is busy");
    }

    /**
     * implements scale service
     *
     * @throws JposException
     */
    public void release()
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.release> service not opened");

        if (!m_bClaimed)
            throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.release> service is not claimed");


        try {
            native9900Handler.unSubscribe9900(1);
        } catch (IOException ioe) {
            throw new JposException(JPOS_E_FAILURE, " <fjscale9900.release> fail to unsubscribe SCALE service event handler");
        }

        logMsg(" <fjscale9900.native9900Handler.unSubscribe9900> native9900 unsubscirbed", 0);

        if (m_DCCallBack != null) {
            m_DCCallBack = null;
        }

        // setDeviceEnabled still needs m_bClaimed, so it must be called before the claim is
        // dropped at the end.
        setDeviceEnabled(false);
        setDataEventEnabled(false);

        // The terminate flag is set before the signals, so the run thread sees it when semaphore 1
        // or 2 wakes it.
        m_bTerminate = true;
        synchronized (semSem1Access) {
            m_Semaphore1.setEvent(m_EvtTerminateDataThread);
        }

        synchronized (semSem2Access) {
            m_Semaphore2.setEvent(m_EvtDataQueued);
        }

        synchronized (semSem3Access) {
            m_Semaphore3.setEvent(m_EvtWaitResponse);
        }

        // flush the InputQueue

        synchronized (semSCALEInputQueue) {
            if (SCALEInputQueue.size() > 0)
                SCALEInputQueue.removeAllElements();
        }
        synchronized (semEventQueue) {
            SCALEInputQueue.removeAllElements();
        }

        m_bClaimed = false;
    } // release()

    /*
    ********************************************************************
    *   Reports a weight result.
    *   Sync mode: hands the value to doSyncRead().
    *   Async mode: a valid weight fires a data event; otherwise a timeout
    *   error event is fired, or another read is requested.
    *
    *   -9999   timed out
    *      -5   under weight
    *      -2   over weight
    *      -1   in motion
    *    >= 0   valid weight
    *
    * @param    int
    * @return   boolean - false if a timeout error was reported
    ********************************************************************
    */
    private boolean reportWeightResult(int WeightValue) throws JposException {
        // Sync mode: stores the value and wakes doSyncRead. Async mode: a weight of 0 or more
        // fires a data event; a negative value fires a timeout error once the timer has ended, and
        // otherwise asks again.
        boolean bReturn = true;

        logMsg(" <fjscale9900.reportWeightResult()> WeightValue = " + WeightValue, 0);

        // Set for add NoTimeout Mode
        if (m_bNOTIMEOUT && WeightValue < 0) {
            logMsg(" <fjscale9900.reportWeightResult()> Timeout value set as -1, so hang in there, until got a result!", 0);
        }

        if (!m_bAsyncMode) {
            logMsg(" <fjscale9900.reportWeightResult()> WeightValue: " + WeightValue, 0);
            logMsg(" <fjscale9900.reportWeightResult()> m_bNOTIMEOUT:" + m_bNOTIMEOUT, 0);
            // Sync mode
            synchronized (semSem3Access) {
                // Got a weight reading or Timed out from TimingThread
                m_iLastWeight = WeightValue;
                logMsg(" <fjscale9900.reportWeightResult()> befire m_Semaphore3.setEvent() to wake up doSyncRead()", 0);
                m_Semaphore3.setEvent(m_EvtWaitResponse);
                logMsg(" <fjscale9900.reportWeightResult()> m_Semaphore3 for Sync doSyncRead() continued", 0);
            }
        } else {
            logMsg(" <fjscale9900.reportWeightResult()> WeightValue: " + WeightValue, 0);
            logMsg(" <fjscale9900.reportWeightResult()> m_bNOTIMEOUT:" + m_bNOTIMEOUT, 0);
            // Async mode
            if (WeightValue >= 0) {
                logMsg(" <fjscale9900.reportWeightResult()> WeightValue = " + WeightValue, 0);


                try {
                    logMsg(" <fjscale9900.reportWeightResult()> Got weight before time out in Async Mode.", 0);
                    sendDataEvent(WeightValue);
                } catch (JposException je) {
                    m_iState = JPOS_S_IDLE;
                    throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.reportWeightResult()> Error in sendDataEvent(" + WeightValue + ")");
                }
            } else {
                // With no timer and no no-timeout flag, the first negative result fires the error
                // at once.
                if (!m_bNOTIMEOUT && (ReadWeightTimer == null || ReadWeightTimer.timedOut)) {
                    m_bNOTIMEOUT = false;
                    // Timed out and Async Mode
                    String sMessage = "Scale is ";

                    logMsg(" <fjscale9900.reportWeightResult()> hasn't gotten weight but timed out already, throws a timeout error:" + JPOS_E_TIMEOUT, 0);
                    bReturn = false;
                    // These codes are stored only for the log. The error event carries
                    // JPOS_E_TIMEOUT and m_iLastExtError.
                    switch (WeightValue) {
                        case -9999:
                            sMessage += "timed out.";
                            m_iLastWeight = -9999;
                            break;
                        case -5:
                            sMessage += "under weight.";
                            m_iLastWeight = SCALESTATUS_NOTZERO;
                            break;
                        case -2:
                            sMessage += "over weight.";
                            m_iLastWeight = 201;
                            break;
                        case -1:
                            sMessage += "in motion.";
                            m_iLastWeight = SCALESTATUS_IN_MOTION;
                            break;
                        default:
                            sMessage = "Unknown weight data";
                            m_iLastWeight = WeightValue;
                            break;
                    }
                    logMsg(" <fjscale9900.reportWeightResult()> " + sMessage, 0);
                    logMsg(" <fjscale9900.reportWeightResult()> Did not get a valid weight, report as Timeout", 0);
                    logMsg(" <fjscale9900.reportWeightResult()> DS State: " + m_iState, 0);
                    logMsg(" <fjscale9900.reportWeightResult()> send errorEvent: JPOS_E_TIMEOUT " + JPOS_E_TIMEOUT, 0);
                    sendErrorEvent(JPOS_E_TIMEOUT, m_iLastExtError);
                    logMsg(" <fjscale9900.reportWeightResult()> errorEvent: JPOS_E_TIMEOUT " + JPOS_E_TIMEOUT + " sent.", 0);
                    if (ReadWeightTimer != null) {
                        ReadWeightTimer = null;
                    }

                } else {
                    // hasn't gotten weight and time isn't out yet, try again
                    logMsg(" <fjscale9900.reportWeightResult()> hasn't gotten weight and time isn't out yet, doAsyncRead()", 0);
                    // Waits 100 ms so a scale that keeps reporting in motion is not polled in a
                    // tight loop.
                    waitABit(100);
                    doAsyncRead();
                }

            }
        }
        logMsg(" <fjscale9900.reportWeightResult()> completed... ", 0);
        return bReturn;
    }


    /**
     * This is the thread event handler for reading and processing events by this service
     */


    public void run() {
        int iEvtIndex = 0;
        boolean bGotEvent = false;

        while (!m_bTerminate) {
            logMsg(" <fjscale9900.run> wait for semaphore1 event signaled", 0);
            iEvtIndex = m_Semaphore1.waitForMultipleObjects(-1);

            // check what produce the signal
            if ((iEvtIndex & 0x01) == 0x01) {
                break;
            }

            if ((iEvtIndex & 0x02) == 0x02) {
                logMsg(" <fjscale9900.run> wait for event signaled by the read thread", 0);
                m_Semaphore2.waitForMultipleObjects(-1); // waiting for data queued or error queued
                logMsg(" <fjscale9900.run> m_Semaphore2 signaled", 0);

                bGotEvent = false;
                if (m_bTerminate) {
                    break;
                }
                // While events are off, the thread checks once a second and leaves the command
                // queued.
                if (!m_bDataEventEnabled || m_bFreezeEvents) {
                    waitABit(1000);
                    continue;
                }

                // Take the next queued command

                synchronized (semEventQueue) {
                    if (SCALEInputQueue.size() > 0) {
                        Object obj = SCALEInputQueue.firstElement();
                        byte[] byCommand = (byte[]) obj;
                        m_iScaleCommand = byCommand[0];

                        bGotEvent = true;

                        SCALEInputQueue.removeElementAt(0);
                        logMsg(" <fjscale9900.run> dequeue scale data ", 0);
                    } else {
                        // With nothing queued, the data event is reset so the next wait blocks
                        // until a producer sets it again.
                        logMsg(" <fjscale9900.run> do m_Semaphore2.resetEvent", 0);
                        synchronized (semSem2Access) {
                            m_Semaphore2.resetEvent(m_EvtDataQueued);
                        }
                    }
                }
            }

            if (bGotEvent) {
                try {

                    logMsg(" <fjscale9900.run()> before fj9900output(" + m_iScaleCommand + ")", 0);
                    fj9900Output(m_iScaleCommand);
                    logMsg(" <fjscale9900.run> completed process of command #: " + m_iScaleCommand, 0);

                } catch (JposException e) {
                    System.err.println(" <fjscale9900.run> fj9900Output( m_iScaleCommand ) error: " + e.getMessage());
                }
            }
        }
    } // run()

    /****************************************************
     ***  SendDataEvent to JPOS
     ****************************************************/
    protected void sendDataEvent(int i_Weight) throws JposException {
        // Got a weight reading or Timed out
        if (ReadWeightTimer != null) {
            logMsg(" <fjscale9900.sendDataEvent()> Got weight, stop the timer", 0);
            ReadWeightTimer.shouldRun = false;
            ReadWeightTimer = null;
        }

        try {
            // Data events are turned off during the callback and back on afterwards. With
            // auto-disable set, the device is disabled and stays so.
            setDataEventEnabled(false);
        } catch (JposException e) {
        }

        if (m_bAutoDisable) {
            try {
                setDeviceEnabled(false);
            } catch (JposException e) {
            }
        }

        logMsg(" <fjscale9900.sendDataEvent> before firing data event", 0);
        m_DCCallBack.fireDataEvent(new DataEvent("Scale", i_Weight));

        try {
            // This also sets the enabled event on semaphore 1 and puts the state back to idle, so
            // the run thread wakes again.
            setDataEventEnabled(true);
        } catch (JposException e) {
        }

        m_iState = JPOS_S_IDLE;
        logMsg(" <fjscale9900.sendDataEvent> DS State: " + m_iState, 0);

    } // sendDataEvent(...)


    /**
     * Fires an error event unless a timeout has already been notified.
     */
    public void sendErrorEvent(int iError, int iExtError) {
        if (ReadWeightTimer != null) {
            logMsg(" <fjscale9900.sendErrorEvent()> Got an error, stop the timer", 0);
            ReadWeightTimer.shouldRun = false;
            ReadWeightTimer = null;
        }

        if (!m_bTimeoutNotified) {
            logMsg(" <fjscale9900.sendErrorEvent> Firing error event: Error = " + iError + "Extended Error = " + iExtError, 0);
            m_DCCallBack.fireErrorEvent
                    (new ErrorEvent("Scale", iError, iExtError, JPOS_EL_INPUT, JPOS_ER_CLEAR));
        } else {
            m_bTimeoutNotified = false;
        }

        logMsg(" <fjscale9900.sendErrorEvent> error fired, DS State: " + m_iState, 0);
        m_iState = JPOS_S_IDLE;

    } // sendErrorEvent(...)


    /**** PUBLIC MUTATOR METHOD AND PUBLIC BOOLEAN METHODS        ***/

    public void setAsyncMode(boolean asyncMode)
            throws JposException {
        logMsg(" <fjscale9900.setAsyncMode>", 0);
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, "fjscale9900.setAsyncMode> service not opened");

        m_bAsyncMode = asyncMode;
    }

    /**
     * Set the status of the disable-on-error property
     *
     * @param autoDisable
     * @throws JposException
     */
    public void setAutoDisable(boolean autoDisable)
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setAutoDisable> service not opened");

        m_bAutoDisable = autoDisable;
    }

    /**
     * Set the status of the data event property
     *
     * @param dataEventEnabled
     * @throws JposException
     */
    public void setDataEventEnabled(boolean dataEventEnabled)
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setDataEventEnabled> service not opened");

        // The flag is set before the event, so the run thread sees the new value when it wakes.
        m_bDataEventEnabled = dataEventEnabled;

        // for notifying the event reader thread
        if (m_bDataEventEnabled) {
            m_Semaphore1.setEvent(m_EvtDataEventEnabled);
        } else {
            m_Semaphore1.resetEvent(m_EvtDataEventEnabled);
        }

        // Changing this property also forces the state to idle, even during a busy read.
        m_iState = JPOS_S_IDLE;
    }


    /**
     * Enable or disable the device for servicing
     *
     * @param deviceEnabled
     * @throws JposException
     */
    public void setDeviceEnabled(boolean deviceEnabled)
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setDeviceEnabled> service not opened");

        if (!m_bClaimed)
            throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.setDeviceEnabled> service is not claimed");

        // Enable the device
        m_bDeviceEnabled = deviceEnabled;
    }

    /**
     * set the implemetation of the Event CallBack Interface
     */
    protected void setEventCallBack() throws JposException {

        if (ScaleCallBack == null) {
            ScaleCallBack = new SCALE9900Event();
            if (ScaleCallBack == null) {
                System.err.println(" <fjscale9900.setEventCallBack> failed in instantiation of a ScaleCallBack object");
                throw new JposException(JPOS_E_FAILURE, " <fjscale9900.setEventCallBack> fail to instantiate ScaleCallBack object");
            }
        }

    }

    /**
     * Set the status of the freeze event property
     *
     * @param freezeEvents
     * @throws JposException
     */
    public void setFreezeEvents(boolean freezeEvents)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setFreezeEvents> service is not opened");

        m_bFreezeEvents = freezeEvents;
    }

    /**
     * Sets if power status events will be delivered to the applications
     *
     * @param powerNotify
     * @throws JposException
     */
    public void setPowerNotify(int powerNotify)
            throws JposException {
        // Enabling power notify is rejected because power reporting is not supported. This check
        // comes before the closed check.
        if ((m_iCapPowerReporting == JPOS_PR_NONE) && (powerNotify == JPOS_PN_ENABLED))
            throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.setPowerNotify> not supported");

        if (m_iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setPowerNotify> service not opened");
        } else {
            m_iPowerNotify = powerNotify;
        }
    }

    /**
     * Set the tare weight
     *
     * @param tareWeight - integer value
     * @throws JposException
     */
    public void setTareWeight(int tareWeight)
            throws JposException {

        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setTareWeight> service not opened");

        // Since m_bCapTareWeight is false, this always throws.
        if ((m_bCapTareWeight == true) && (tareWeight == 0))
            m_iTareWeight = tareWeight;
        else
            throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.setTareWeight> method not supported");
    }

    /**
     * Set the unit price of one item
     *
     * @param unitPrice - does not effect the scale in any way
     * @throws JposException
     */
    public void setUnitPrice(long unitPrice)
            throws JposException {
        if (m_iState == JPOS_S_CLOSED)
            throw new JposException(JPOS_E_CLOSED, " <fjscale9900.setPowerNotify> service not opened");

        // Since m_bCapPriceCalculating is false, this always throws.
        if ((m_bCapPriceCalculating == true) && (unitPrice == 0))
            m_lUnitPrice = unitPrice;
        else
            throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.setTareWeight> method not supported");
    }


    /**
     * Sleeps for the given milliseconds. An interrupt only ends the sleep early.
     */
    private void waitABit(int iElapseTime) {
        logMsg(" <fjscale9900.waitABit> wait a bit, iElapseTime: " + iElapseTime, 0);
        try {
            Thread.sleep(iElapseTime);
        } catch (java.lang.InterruptedException ie) {
        }
    }

    /**
     * zero scale - equivalent macro taken by JCL for zeroing the scale in JPOS
     */
    public void zeroScale()
            throws JposException {
        byte[] data = new byte[1];

        if (m_iState == JPOS_S_CLOSED) throw new JposException(JPOS_E_CLOSED, " <fjscale9900.zeroScale> service not opened");

        if (!m_bClaimed) throw new JposException(JPOS_E_NOTCLAIMED, " <fjscale9900.zeroScale> service is not claimed");

        if (!m_bDeviceEnabled) throw new JposException(JPOS_E_DISABLED, " <fjscale9900.zeroScale> device is disabled");

        if (m_bCapZeroScale == true) {
            m_iState = JPOS_S_BUSY;
            m_iScaleCommand = SCALECMD_ZERO;

            logMsg(" <fjscale9900.zeroScale> send zero scale command #: " + m_iScaleCommand, 0);

            data[0] = (byte) m_iScaleCommand;

            // While data events are off or frozen the command is sent here. Otherwise it is queued
            // as in doAsyncRead: queue first, then signal, so the run thread finds the command.
            // The wait below is for the reply to this command.
            m_byAdjStatus = 0;
            m_Semaphore3.resetEvent(m_EvtWaitResponse);
            if (!m_bDataEventEnabled || m_bFreezeEvents) {
                try {
                    fj9900Output(data[0]);
                } catch (JposException je) {
                    m_iState = JPOS_S_IDLE;
                    throw je;
                }
            } else {
                synchronized (semSCALEInputQueue) {
                    SCALEInputQueue.addElement(data);
                    synchronized (semSem2Access) {
                        m_Semaphore2.setEvent(m_EvtDataQueued);
                    }
                }
            }


            // Zero response from 9900
            logMsg(" <fjscale9900.zeroScale> wait for response back from the scale", 0);
            // If no reply comes, this wait times out and the cleared adjustment status is used.
            m_Semaphore3.waitForMultipleObjects(WAIT_FOR_RESPONSE_TIME);
            logMsg(" <fjscale9900.zeroScale> got response back from the scale: " + m_byAdjStatus, 0);
            m_iState = JPOS_S_IDLE;
            switch (m_byAdjStatus) {
                case SCALEADJ_COMPLETED:
                    logMsg(" <fjscale9900.zeroScale> Zero adjustment completed", 0);
                    break;
                case SCALEADJ_INPROGRESS:
                    logMsg(" <fjscale9900.zeroScale> inproper weighing", 0);
                    break;
                case SCALEADJ_UNDER:
                    logMsg(" <fjscale9900.zeroScale> Scale is Under Zero", 0);
                    break;

                case SCALEADJ_OVER:
                    logMsg(" <fjscale9900.zeroScale> Weight is Over Capacity", 0);
                    break;

                default:
                    logMsg(" <fjscale9900.zeroScale> received unknown status", 0);
                    break;
            }

            // Every status other than completed, including the cleared one after a timeout, throws.
            if (m_byAdjStatus != SCALEADJ_COMPLETED) {
                throw new JposException(JPOS_E_FAILURE, " <fjscale9900.zeroScale> Failed in Zero Adjustment: " + m_byAdjStatus);
            }
        } else
            throw new JposException(JPOS_E_ILLEGAL, " <fjscale9900.zeroScale> CapZeroScale is false");
    }  // zeroScale(...)


}  // end of class fjscale9900
