/*
 * Shares one serial port among up to three subscribers, two cash drawers (types 1 and 2) and a
 * printer (type 3), through one handler instance and one background reader thread. subscribect10
 * opens and configures the port on first use, then addSubscriber stores the callback and starts
 * the reader, which runs run(). run polls the port every 100 ms, frames incoming bytes with a
 * small state machine and passes results to processReceiveData, which calls the registered
 * callbacks. Writes go through a queue filled by outputCT10Device and drained one item at a time
 * by processOutput on the reader thread. All of this state is static and shared, and
 * unSubscribeCT10 tears it down when the subscriber count reaches zero, so the next
 * getFJNativeCT10Wrapper call rebuilds it.
 */
package com.elralia.jpos.fjnativeioct10;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;


/**
 * Runnable supplies the reader loop in run(). The trace flags m_bEnableTrace and
 * m_bEnableTraceLargeBuffer are assigned here but not declared, so they are fields of
 * DeviceService.
 */
public class fjnativect10handler extends DeviceService implements Runnable, JposConst,fjnativect10const {

    /**
     * Singleton returned by getFJNativeCT10Wrapper; unSubscribeCT10 sets it to null when the last
     * subscriber leaves, so the next getFJNativeCT10Wrapper call creates a new one.
     */
    protected static fjnativect10handler objFJNativeCT10Wrapper;
    /**
     * addSubscriber starts a reader only while this is null; unSubscribeCT10 nulls it after asking
     * the loop to stop.
     */
    protected static Thread readThread;
    /**
     * Native port descriptor from wPortOpen. 0 means closed, and subscribect10 treats any value
     * above 0 as a port that still needs closing.
     */
    protected static int fd;
    /**
     * Counts subscriptions, not distinct devices: subscribing the same type twice counts two, so
     * two unsubscribes are then needed to reach zero.
     */
    protected static int iNumSubscribers;
    /**
     * Loop condition of run; set true by unSubscribeCT10 and reset to false just before a new
     * reader thread starts.
     */
    protected static boolean bTerminate;
    protected static int iOwnerID = 0;
    /**
     * Callbacks are indexed by device type: this one is type 1, the next is type 2 and
     * PrinterCallback is type 3; null means no subscriber.
     */
    protected static fjnativect10events CashDrawerCallback;
    protected static fjnativect10events CashDrawerCallback2;
    protected static fjnativect10events PrinterCallback;
    /**
     * Lock for fjCT10OutputQueue, held by both the enqueue path and the reader thread. Creating it
     * with new String gives a distinct object that no interned literal elsewhere can share.
     */
    protected static Object semOutput =  new String("Output Access");
    /**
     * FIFO of fjCT10outputitem. outputCT10Device adds items, processOutput removes one per pass,
     * and run clears the queue when an error status arrives.
     */
    protected static Vector fjCT10OutputQueue;
    private static fjnativeiors232 nativeCT10Service;
    /**
     * Set only after open, the CTS check and the parameter set all succeed; reset by
     * unSubscribeCT10, so a later subscribect10 reopens the port.
     */
    private static boolean fjCT10Ready = false;
    private static int iCashDrawerStatus = 0;
    private static int iPrinterStatus = 0;

    /**
     * Port defaults, restored at the start of each getConfig call before the configuration entry
     * overrides them.
     */
    private String m_strPortName = "/dev/ttyS7";
    private int m_iBaudRate = 9600;
    private int m_iDataBits = 7;
    private int m_iParity = 1;
    private int m_iStopBit = 2;
    /**
     * Static, so a trace value read from one entry stays in force for later getConfig calls whose
     * entry has no "trace" property.
     */
    private static String m_strTraceEnable = "false";

    public static int m_iObjFJNativeCT10WrapperReady = -1;
    /**
     * -1 before open and after teardown, 1 when CTS was asserted at open, 2 when the open failed
     * the CTS check.
     */
    public static  int m_iCTS = -1;

    public static final int TMPOSComComplete = 0x00;
    public static final int TMPOSOffLine = 0x08;
    /**
     * run treats a byte as the first of a 4-byte status frame when its bits 0x13 equal this value,
     * that is, bit 0x10 set and bits 0x01 and 0x02 clear.
     */
    public static final int TMPOSTypeResp = 0x10;
    public static final int TMPOSRCoverOpen = 0x20;
    public static final int TMPOSFeedSwx = 0x40;
    /**
     * 0x28 combines TMPOSRCoverOpen (0x20) and TMPOSOffLine (0x08); run tests it against status
     * byte 0.
     */
    public static final int TMPOSASB1Mask = 0x28;
    public static final int TMPOSBMError = 0x04;
    public static final int TMPOSCutterError = 0x08;
    public static final int TMPOSUnrecoverable = 0x20;
    public static final int TMPOSAutoRecovery = 0x40;
    /**
     * 0x6c combines TMPOSAutoRecovery, TMPOSUnrecoverable, TMPOSCutterError and TMPOSBMError
     * (0x40|0x20|0x08|0x04); run tests it against status byte 1.
     */
    public static final int TMPOSASB2Mask = 0x6c;
    public static final int TMPOSRPaperNearEnd = 0x03;
    public static final int TMPOSRPaperOut = 0x0C;
    /**
     * Same bits as TMPOSRPaperOut; run tests it against status byte 2.
     */
    public static final int TMPOSASB3Mask = 0x0C;
    public static final int TMPOS1BMask =  0x0C;

    /**
     * Protected, so code outside the package and its subclasses gets the instance through
     * getFJNativeCT10Wrapper.
     */
    protected fjnativect10handler() {}

    /**
     * Stores the callback for type 1, 2 or 3 and increments the count. An unknown type is only
     * logged and not counted, yet it still starts the reader if none is running. Subscribing a
     * type again replaces its callback and increments the count again.
     */
    public void addSubscriber(int iDevType, fjnativect10events objCallback) {

        logMsg ("<fjnativeCT10handler><addSubscriber> DevType: " + iDevType, 0);

        switch (iDevType) {
            case 1:

                CashDrawerCallback = objCallback;
                iNumSubscribers++;

                logMsg ("<fjnativeCT10handler><addSubscriber> CashDrawer subscribes", 0);
                break;
            case 2:
                CashDrawerCallback2 = objCallback;
                iNumSubscribers++;

                logMsg ("<fjnativeCT10handler><addSubscriber> CashDrawer2 subscribes", 0);
                break;
            case 3:
                PrinterCallback = objCallback;
                iNumSubscribers++;

                logMsg ("<fjnativeCT10handler><addSubscriber> Printer subscribes", 0);
                break;
            default:
                logMsg ("<fjnativeCT10handler><addSubscriber> Invalid Subscriber DevType: " + iDevType, 0);

                break;
        }

        // A null readThread fails instanceof, so a reader starts only when none exists. bTerminate
        // is cleared first so that a thread started after a teardown does not exit at once.
        if (!(readThread instanceof Thread)) {
            bTerminate = false;
            readThread = new Thread(this);
            readThread.start();
            logMsg ("<fjnativeCT10handler><addSubscriber> readThread.start() completed", 0);
        }

        logMsg("<fjnativeCT10handler> exits addSubscriber()", 0);
    }

    // Errors are not forwarded to the subscribers.
    protected void BroadcastError(int iDest, IOException io) {
        if (!(CashDrawerCallback instanceof fjnativect10events) || !(iDest == 0 || iDest == 1)) {
        }

        if (!(PrinterCallback instanceof fjnativect10events) || !(iDest == 0 || iDest == 3)) {
        }
    }

    /**
     * Reads iLen bytes as a little-endian unsigned value; for example {0x34, 0x12} with offset 0
     * and length 2 gives 0x34 + (0x12 << 8) = 0x1234. Java masks int shift counts to 5 bits, so
     * with iLen above 4 the fifth byte shifts by 0 and adds into the low bits.
     */
    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) {
        int j;
        int iResult = 0;

        for (j = 0; j < iLen; j ++) {
            iResult = iResult + ((byteArray[j + iOffset] & 0xff) << (8 * j));
        }

        return iResult;
    }

    /**
     * Dumps the buffer in hex only when tracing is on. A buffer of 256 bytes or more is shortened
     * unless large-buffer tracing is set: for 300 bytes it logs indices 0–199, a dotted line, then
     * indices 244–299.
     */
    private void logBuf(String title, byte [] buf) {
        String s = "";

        if (m_bEnableTrace) {
            if (m_bEnableTraceLargeBuffer || buf.length < 256)
                for (int index = 0; index < buf.length; index++) {
                    s += byteToHex(buf[index]) + " ";
                }
            else {
                for (int index = 0; index < 200; index++) {
                    s += byteToHex(buf[index]) + " ";
                }
                logMsg(title, 0);
                logMsg(("" + s), 0);

                s = "";
                for (int index = buf.length - 56; index < buf.length; index++) {
                    s += byteToHex(buf[index]) + " ";
                }
                logMsg(".............", 0);
                logMsg(("" + s), 0);
                return;
            }
            logMsg(title, 0);
            logMsg(("" + s), 0);
        }
    }

    /**
     * Returns two lowercase hex digits for the unsigned byte value. For a negative b,
     * ((0-b)^0xff)+1 masked to 8 bits equals b & 0xff: for -1 it is (1^0xff)+1 = 0xff, giving
     * "ff", and for -128 it is (0x80^0xff)+1 = 0x80, giving "80". Values below 16 are padded, so
     * 10 gives "0a".
     */
    public static String byteToHex(byte b) {
        int j;
        String hexStr;
        if (b < 0) {
            j = (((0 - b) ^ 0xff) + 1) & 0xff;
        } else {
            j = b;
        }
        hexStr = Integer.toHexString(j);
        if (j < 16) {
            hexStr = ("0" + hexStr);
        }
        return hexStr;
    }

    /**
     * XORs bytes 1 through DataLength-1 and skips byte 0; for {0x02, 0x31, 0x32} with length 3 the
     * result is 0x31 ^ 0x32 = 0x03. Each step is logged as the byte and the running value.
     */
    protected byte calcCheckSum(byte[] pCommandBuff, int DataLength) {
        logMsg("<fjnativeCT10handler.calcCheckSum> Data length = " + DataLength, 0);

        byte BCC = 0x00;
        for (int Index = 1; Index < DataLength; Index++) {
            BCC ^= pCommandBuff[Index];

            logMsg((byteToHex(pCommandBuff[Index]) ) + "|" + byteToHex(BCC), 0);
        }

        return BCC;
    }

    /**
     * If wPortClose throws, neither assignment runs and fd keeps its old value, so a later
     * subscribect10 sees fd above 0 and tries the close again.
     */
    protected void closeCT10Service() {
        try {
            fd = nativeCT10Service.wPortClose(fd);
            fd = 0;
            logMsg("<fjnativeCT10handler.closeCT10Service> closeCT10Service() completed", 0);
        } catch (IOException io) {
            logMsg("<fjnativeCT10handler.closeCT10Service> wPortClose ioException" + io.getMessage(), 0);
        }
    }

    /**
     * Logs the trace flag for device types 1–3 and invalid types; the flag itself is set from the
     * configuration in getConfig.
     */
    public void enableTrace(int iDeviceType, boolean bEnable) {
        switch (iDeviceType) {
            case 1:
                logMsg("<fjnativeCT10handler.enableTrace> CashDrawer trace: " + m_bEnableTrace, 0);
                break;
            case 2:
                logMsg("<fjnativeCT10handler.enableTrace> CashDrawer trace: " + m_bEnableTrace, 0);
                break;
            case 3:
                logMsg("<fjnativeCT10handler.enableTrace> Printer trace: " + m_bEnableTrace, 0);
                break;
            default:
                logMsg("<fjnativeCT10handler.enableTrace> invalid device type: " + iDeviceType, 0);
                break;
        }
    }

    /**
     * A null entry keeps the defaults and leaves both trace flags unchanged. Numeric properties
     * must be stored as strings: a non-String value throws ClassCastException, and non-numeric
     * text throws NumberFormatException, which reaches the caller because subscribect10 calls this
     * outside its try block.
     */
    protected void getConfig(JposEntry je) {
        super.getConfig(je);

        m_strPortName = "/dev/ttyS7";
        m_iBaudRate = 9600;
        m_iDataBits = 7;
        m_iStopBit = 2;
        m_iParity = 1;

        logMsg(" <fjnativeCT10handler.getConfig> entered", 0);
        if (je != null) {
            if (je.hasPropertyWithName("PortName"))
                m_strPortName = (String) je.getPropertyValue("PortName");

            if (je.hasPropertyWithName("BaudRate"))
                m_iBaudRate = ((new Integer((String) je.getPropertyValue("BaudRate"))).intValue());

            if (je.hasPropertyWithName("DataBits"))
                m_iDataBits = ((new Integer((String) je.getPropertyValue("DataBits"))).intValue());

            if (je.hasPropertyWithName("StopBit"))
                m_iStopBit = ((new Integer((String) je.getPropertyValue("StopBit"))).intValue());

            if (je.hasPropertyWithName("Parity"))
                m_iParity = ((new Integer((String) je.getPropertyValue("Parity"))).intValue());

            m_bEnableTraceLargeBuffer = false;
            if (je.hasPropertyWithName("tracelargebuffer"))
            {
                String strTraceLargeBuffer = (String) je.getPropertyValue("tracelargebuffer");
                logMsg(" <fjnativeCT10.getConfig> TraceEnableLargeBuffer: " + strTraceLargeBuffer, 0);
                if ("true".equals(strTraceLargeBuffer))
                    m_bEnableTraceLargeBuffer = true;
            }

            // Recomputed from the static string, so the flag follows the last "trace" value seen
            // in any entry.
            m_bEnableTrace = false;
            if (je.hasPropertyWithName("trace"))
            {
                m_strTraceEnable = (String) je.getPropertyValue("trace");
                logMsg(" <fjnativeCT10.getConfig> TraceEnable: " + m_strTraceEnable, 0);
            }
            if (m_strTraceEnable.compareTo("true") == 0)
                m_bEnableTrace = true;

            logMsg(" <fjnativeCT10.getConfig> Port Parameters set as:", 0);
            logMsg(" <fjnativeCT10.getConfig> PortName: " + m_strPortName, 0);
            logMsg(" <fjnativeCT10.getConfig> BaudRate: " + m_iBaudRate, 0);
            logMsg(" <fjnativeCT10.getConfig> DataBits: " + m_iDataBits, 0);
            logMsg(" <fjnativeCT10.getConfig> StopBits: " + m_iStopBit, 0);
            logMsg(" <fjnativeCT10.getConfig> Parity: " + m_iParity, 0);

        }
    }

    /**
     * Static and synchronized, so concurrent first calls create only one instance. Creation resets
     * the shared callbacks, descriptor, count and termination flag, and makes a new native wrapper
     * and an empty queue. fjCT10Ready is not touched here; unSubscribeCT10 resets it.
     */
    public static synchronized fjnativect10handler getFJNativeCT10Wrapper() {

        if (objFJNativeCT10Wrapper == null) {
            objFJNativeCT10Wrapper = new fjnativect10handler();

            nativeCT10Service = new fjnativeiors232();

            CashDrawerCallback = null;
            CashDrawerCallback2 = null;
            PrinterCallback = null;
            bTerminate = false;

            fd = 0;
            iNumSubscribers = 0;

            fjCT10OutputQueue = new Vector();
        }
        return objFJNativeCT10Wrapper;
    }

    /**
     * Prints the stack trace to standard output rather than to the service log.
     */
    public void handleError(Throwable exception) {
        System.out.println("--------- UNCAUGHT EXCEPTION ---------");
        exception.printStackTrace(System.out);
    }

    protected void logMsg(String msg, int iLevel) {
        super.logMsg(msg, iLevel);
    }

    /**
     * Maps a command code to a byte array from fjnativect10const; 0 and unknown codes return null,
     * and unknown codes are also printed to standard error. The shared constant array itself is
     * returned, not a copy, so a caller writing into it changes it for every later call.
     */
    public synchronized byte[] makefjCT10Command(int fjCT10Command) {
        byte[] byCommand = {};

        logMsg("<fjnativeCT10handler.makefjCT10Command> makeing command: " + fjCT10Command, 0);
        switch (fjCT10Command) {
        case 0:
            byCommand = null;
            break;

        case 1:
            byCommand = CashDrawerCancel;
            break;
        case 2:
            byCommand = CashDrawerMonitor;
            break;
        case 3:
            byCommand = CashDrawerStatusRequest;
            break;
        case 4:
            byCommand = CashDrawerWeightRequest;
            break;
        case 5:
            byCommand = fjnativect10const.zeroAdjustment;
            break;
        case 6:
            byCommand = fjnativect10const.notOnFile;
            break;

        case 7:
            byCommand = fjnativect10const.PrinterDisableIndication;
            break;
        case 8:
            byCommand = fjnativect10const.enablePrinter1;
            break;
        case 9:
            byCommand = fjnativect10const.disablePrinter1;
            break;

        default:
            System.err.println("<fjnativeCT10handler.makefjCT10Command> undefined command: " + fjCT10Command);
            logMsg("<fjnativeCT10handler.makefjCT10Command> undefined command: " + fjCT10Command, 0);
            byCommand = null;
            break;

        }
        return byCommand;
    }

    /**
     * Does not write to the port: it queues the bytes and returns iLen at once. The reader thread
     * writes them later, and a write failure there is only logged, so it never reaches this
     * caller. Nothing is sent while no reader thread is running.
     */
    public synchronized int outputCT10Device(int iOrig, byte[] outStream, int iLen) throws IOException {
        int iOutLen = 0;

        logMsg("<fjnativeCT10handler><outputCT10Deivce> create objOutputItem", 0);

        fjCT10outputitem objOutputItem = new fjCT10outputitem(iOrig, outStream, iLen);

        // The method lock is on the instance, and the reader thread does not take it, so semOutput
        // is what keeps this add from interleaving with processOutput and the clear in run.
        synchronized (semOutput) {
            fjCT10OutputQueue.addElement(objOutputItem);
        }

        logMsg("<fjnativeCT10handler.outputCT10Deivce> fjCT10outputQueue.addElement(objOutputItem) ", 0);

        return iLen;
    }

    /**
     * Reads the queue without semOutput, so the answer can change as soon as the reader thread
     * takes or clears items.
     */
    public synchronized boolean isCT10OutputQueEmpty() {
        return fjCT10OutputQueue.isEmpty();
    }

    /**
     * Sends at most one queued item per call, on the reader thread, and run calls it only in state
     * 0, so writes never land between a status header and its three following bytes. The 20 ms
     * pause happens while semOutput is still held, so outputCT10Device blocks for that time.
     */
    private void processOutput() {
        synchronized (semOutput) {
            if (fjCT10OutputQueue.size() > 0) {
                Object obj = fjCT10OutputQueue.firstElement();

                fjCT10outputitem objOutput = ((fjCT10outputitem) obj);
                fjCT10OutputQueue.removeElementAt(0);

                try {
                    if (objOutput.iDeviceID == 1) {
                        logMsg("<fjnativeCT10handler><processOutput> sending CashDrawer output", 0);
                    } else if (objOutput.iDeviceID == 3) {
                        logMsg("<fjnativeCT10handler><processOutput> sending Printer output", 0);
                    }

                    if (m_bEnableTrace) {
                        String s = "";
                        // Same shortening rule as logBuf: items of 256 bytes or more log their
                        // first 200 and last 56 bytes unless large-buffer tracing is on.
                        if (m_bEnableTraceLargeBuffer || objOutput.iLen < 256) {
                            for (int index = 0; index < objOutput.iLen; index++) {
                                s += byteToHex(objOutput.outStream[index]) + " ";
                            }
                            logMsg("  <fjnativeCT10handler><processOutput> OutputBuffer = " + s, 0);
                        }
                        else {
                            for (int index = 0; index < 200; index++) {
                                s += byteToHex(objOutput.outStream[index]) + " ";
                            }
                            logMsg("  <fjnativeCT10handler><processOutput> OutputBuffer = " + s, 0);
                            s = "";
                            for (int index = objOutput.iLen - 56; index < objOutput.iLen; index++) {
                                s += byteToHex(objOutput.outStream[index]) + " ";
                            }
                            logMsg("  <fjnativeCT10handler><processOutput> .......... " + s, 0);
                        }
                    }

                    // A write failure is logged and the item is dropped, not requeued.
                    nativeCT10Service.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
                } catch (IOException io) {
                    System.err.println("<fjnativeCT10handler><processOutput> wPortWrite IOException= " + io.getMessage());
                    logMsg("<fjnativeCT10handler><processOutput> wPortWrite IOException= " + io.getMessage(), 0);
                }

                objOutput = null;
                obj = null;
                waitABit(20);

            }
        }
    }

    /**
     * Routes a received buffer by iType. Type 1 (a single byte from run state 0) goes only to the
     * printer as status. Type 4 (the 4-byte status frame) goes to the printer and both drawers.
     * Type 0 goes to all three as data. Each callback's JposException is caught and logged, so one
     * failing subscriber does not stop delivery to the rest.
     */
    private void processReceiveData(byte[] Buffer, int iType) {
        int iDataCount = 0;

        int iCode = 0;

        int iDataIndex = 0;

        int iState = 0;
        byte[] Cmd = new byte[Buffer.length];
        System.arraycopy(Buffer, 0, Cmd, 0, Buffer.length);
        // Buffer[0] is read unconditionally; both calls in run pass arrays of at least one byte.
        logMsg("<fjnativeCT10handler><processReceiveData> Buffer[0]: " + Buffer[0] + " Type: " + iType, 0);

        if (iType == 1) {
            if (PrinterCallback instanceof fjnativect10events) {
                int iOffset = 0;

                logMsg("<fjnativeCT10handler><processReceiveData> Passing code to Printer subscriber: " + Buffer[iOffset], 0);
                try {
                    PrinterCallback.receivePrinterStatus(Buffer,iOffset, Buffer.length);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receivePrinterStatus(): " + je.getLocalizedMessage(), 0);
                }

            }
        } else if (iType == 4) {
            int iOffset = 0;
            if (PrinterCallback instanceof fjnativect10events) {
                logMsg("<fjnativeCT10handler><processReceiveData> Passing status to Printer subscriber: " + Buffer[iOffset], 0);
                try {
                    PrinterCallback.receivePrinterStatus(Buffer, iOffset, Buffer.length);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receivePrinterStatus(): " + je.getLocalizedMessage(), 0);
                }
            }

            if (CashDrawerCallback instanceof fjnativect10events) {
                logMsg("<fjnativeCT10handler><processReceiveData> Passing CashDrawer data/status to CashDrawer subscriber Cmd[1]: " + Buffer[0], 0);
                try {
                    CashDrawerCallback.receiveCashDrawerStatus(Buffer);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receiveCashDrawerStatus(): " + je.getLocalizedMessage(), 0);
                }

            }

            if (CashDrawerCallback2 instanceof fjnativect10events) {
                logMsg("<fjnativeCT10handler><processReceiveData> Passing CashDrawer2 data/status to CashDrawer subscriber Cmd[1]: " + Buffer[0], 0);
                try {
                    CashDrawerCallback2.receiveCashDrawerStatus(Buffer);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receiveCashDrawer2Status(): " + je.getLocalizedMessage(), 0);
                }

            }
        } else if (iType == 0) {
            if (PrinterCallback instanceof fjnativect10events) {
                int iOffset = 0;

                logMsg("<fjnativeCT10handler><processReceiveData> Passing Data to Printer subscriber: " + Buffer.toString(), 0);
                try {
                    PrinterCallback.receivePrinterData(Buffer,iOffset, Buffer.length);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receivePrinterData(): " + je.getLocalizedMessage(), 0);
                }

            }

            if (CashDrawerCallback instanceof fjnativect10events) {
                logMsg("<fjnativeCT10handler><processReceiveData> Passing CashDrawer Data to CashDrawer subscriber: " + Buffer.toString(), 0);
                try {
                    CashDrawerCallback.receiveCashDrawerData(Buffer);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receiveCashDrawerData(): " + je.getLocalizedMessage(), 0);
                }

            }

            if (CashDrawerCallback2 instanceof fjnativect10events) {
                logMsg("<fjnativeCT10handler><processReceiveData> Passing CashDrawer2 Data to CashDrawer subscriber: " + Buffer.toString(), 0);
                try {
                    CashDrawerCallback2.receiveCashDrawerData(Buffer);
                } catch (JposException je) {
                    logMsg("<fjnativeCT10handler><processReceiveData> Exception from receiveCashDrawer2Data(): " + je.getLocalizedMessage(), 0);
                }

            }
        }
    }

    private static Object resize(final Object array, final int newLength) {
        return resize(array, 0, newLength);
    }

    /**
     * Copies into a new array of the same component type, starting at offset. For a 5-element
     * array with offset 2 and newLength 4 it copies 3 elements and leaves the last slot at its
     * default. An offset past the old length makes the count negative, and arraycopy then throws.
     */
    private static Object resize(final Object array, final int offset, final int newLength) {
        final Class<?> c = array.getClass();
        final Object newArray = Array.newInstance(c.getComponentType(), newLength);
        final int oldLength = Array.getLength(array);
        System.arraycopy(array, offset, newArray, 0, Math.min(oldLength - offset, newLength));
        return newArray;
    }

    /**
     * The reader loop. Each pass reads available input according to iState (0 idle, 1 collecting a
     * status frame, 2 discarding input), sends one queued write when back in state 0, then sleeps
     * 100 ms. Any non-zero state falls back to 0 after 31 sleeps in a row (about 3.1 s) without
     * finishing.
     */
    public void run() {
        byte[] printerStatus = new byte[4];
        int iStateTO = 0;
        int iState = 0;
        int rc = 0;

        // Written to the device only when an error status arrives while output is still queued,
        // right after the queue is cleared.
        byte [] CT10_ErrorReturnString = {0x10, 0x05, 0x02};

        while (!bTerminate) {
            try {

                // rc keeps this count for the state cases below and for the no-sleep test at the
                // end of the pass.
                if ((rc = nativeCT10Service.wPortGetReadCount(fd)) > 0) {
                    logMsg(" <fjnativeCT10handler.run> CT10 inputlength = " + rc, 0);
                    switch (iState) {
                        case 0: {
                            byte[] In = new byte[1];
                            int iInLen = nativeCT10Service.wPortRead(fd, In, 1);
                            if (m_bEnableTrace) {
                                String s = "";
                                for (int index = 0; index < iInLen; index++) {
                                    s += byteToHex(In[index]) + " ";
                                }
                                logMsg("  <fjnativeCT10handler.run> InputBuffer = " + s, 0);
                            }

                            // For example, 0x05 has bit 0x10 clear and goes to the printer as a
                            // one-byte status. 0x14 & 0x13 = 0x10 starts a status frame. 0x31 &
                            // 0x11 = 0x11 enters state 2. 0x12 matches none of these, and the rest
                            // of the input is discarded.
                            if ((In[0] & 0x10) == 0) {
                                processReceiveData(In, 1);
                                // continue skips processOutput and the sleep, so the next byte is
                                // read at once.
                                continue;
                            } else if ((In[0] & 0x13) == TMPOSTypeResp) {

                                iState = 1;
                                printerStatus[0] = In[0];
                                continue;
                            } else if ((In[0] & 0x11) == 0x11) {

                                iState = 2;
                                continue;
                            }
                            else {
                                // rc was counted before the one-byte read, so this discards the
                                // rest; with rc 5 it reads and drops 4 bytes.
                                nativeCT10Service.wPortRead(fd, new byte[rc - 1], rc - 1);
                            }
                            break;
                        }

                        case 1: {

                            // Waits until all three remaining frame bytes are buffered. Until then
                            // the state stays 1 and the timeout counter advances on each sleep.
                            rc = nativeCT10Service.wPortGetReadCount(fd);
                            if (rc >= 3) {
                                byte[] Ps = new byte[3];
                                int iPsLen = nativeCT10Service.wPortRead(fd, Ps, 3);
                                if (m_bEnableTrace) {
                                    String s = "";
                                    for (int index = 0; index < iPsLen; index++) {
                                        s += byteToHex(Ps[index]) + " ";
                                    }
                                    logMsg("  <fjnativeCT10handler.run> InputBuffer = " + s, 0);
                                }

                                printerStatus[1] = Ps[0];
                                printerStatus[2] = Ps[1];
                                printerStatus[3] = Ps[2];

                                // An error bit in any of the three status bytes, tested with the
                                // ASB masks, drops all pending writes so that they are not sent
                                // after the error.
                                if (((printerStatus[2] & TMPOSASB3Mask) != 0)
                                        || ((printerStatus[1] & TMPOSASB2Mask) != 0)
                                        || ((printerStatus[0] & TMPOSASB1Mask) != 0)) {
                                    synchronized (semOutput) {
                                        if (!fjCT10OutputQueue.isEmpty()) {
                                             logMsg("  <fjnativeCT10handler.run> OutPut Queue Cleared ", 0);
                                            fjCT10OutputQueue.removeAllElements();
                                            nativeCT10Service.wPortWrite(fd, CT10_ErrorReturnString, CT10_ErrorReturnString.length);

                                        }
                                    }
                                }

                                // Status is delivered whether or not error bits were found; after
                                // this the state returns to 0, so queued output can resume.
                                processReceiveData(printerStatus, 4);

                                iState = 0;
                            } else {
                                break;
                            }
                        break;
                        }
                        // Reads and discards everything currently buffered; only the trace log
                        // shows it. The state stays 2 until the timeout resets it.
                        case 2: {
                            rc = nativeCT10Service.wPortGetReadCount(fd);
                            byte[] InTCO = new byte[rc];
                            int iInTCOLen = nativeCT10Service.wPortRead(fd, InTCO, rc);
                            if (m_bEnableTrace) {
                                String s = "";
                                for (int index = 0; index < iInTCOLen; index++) {
                                    s += byteToHex(InTCO[index]) + " ";
                                }
                                logMsg("  <fjnativeCT10handler.run> State 2 InputBuffer = " + s, 0);
                            }

                        break;
                        }
                        default: {
                            iState = 0;
                        break;
                        }
                    }
                }
            } 
            catch (IOException ie) {
                // BroadcastError forwards nothing, so a port error only ends this pass, and the
                // loop goes on polling.
                BroadcastError(0, ie);
            }

            if (iState == 0) {
                processOutput();
            }

            // In state 2 with data pending, the loop skips the sleep and drains again at once, so
            // the timeout counts only passes with no data.
            if (!(iState == 2 && rc > 0)) {
                try {
                    Thread.sleep(100);

                    if (iState != 0) {
                        iStateTO += 1;

                        if (iStateTO > 30) {
                            iState = 0;
                            iStateTO = 0;
                        }
                    } else {
                        iStateTO = 0;
                    }
                } catch (InterruptedException e) {
                    handleError(e);
                }
            }
        }
    }

    /**
     * Opens and configures the port only when it is not marked ready, that is, for the first subscriber, after a failed attempt, or after
     * closeCT10Service. Returns -1 if the open fails, CTS is not asserted, or setting the
     * parameters fails. Later callers reuse the open port and ignore their own configuration
     * entry.
     */
    public synchronized int subscribect10(int iDevType, fjnativect10events objCallback, JposEntry jposEntry) throws IOException {
        if (!fjCT10Ready) {
            // A port left open by an earlier failed attempt is closed before the open is retried.
            if (fd > 0) closeCT10Service();
            getConfig(jposEntry);

            logMsg("<fjnativeCT10handler.subscribeCT10> open CT10; PortName = " + m_strPortName, 0);

            try {
                fd = nativeCT10Service.wPortOpen(m_strPortName);

                logMsg("<fjnativeCT10handler.subscribeCT10> PortOpen fd: " + fd, 0);

                // No port was opened, so nothing is closed and the handler stays not ready.
                if (fd <= 0)
                    return -1;

                boolean rc = nativeCT10Service.wPortIsCTS(fd);

                if (rc == false) {
                    m_iCTS = 2;
                    logMsg("<fjnativeCT10handler.subscribeCT10> PortIsCTS failed  do portClose rc: " + rc, 0);
                    fd = nativeCT10Service.wPortClose(fd);
                    return -1;
                }

                m_iCTS = 1;
                logMsg("<fjnativeCT10handler.subscribeCT10> PortIsCTS rc: " + rc, 0);

                logMsg("<fjnativeCT10handler.subscribeCT10> before wPortSetParams, Port parameters are:", 0);
                logMsg("<fjnativeCT10handler.subscribeCT10> PortName: " + m_strPortName, 0);
                logMsg("<fjnativeCT10handler.subscribeCT10> BaudRate: " + m_iBaudRate, 0);
                logMsg("<fjnativeCT10handler.subscribeCT10> DataBits: " + m_iDataBits, 0);
                logMsg("<fjnativeCT10handler.subscribeCT10> StopBits: " + m_iStopBit, 0);
                logMsg("<fjnativeCT10handler.subscribeCT10> Parity: " + m_iParity, 0);

                // Parameters are applied only after CTS is confirmed; a non-zero result closes the
                // port and reports failure.
                int irc = nativeCT10Service.wPortSetParams(fd, m_iBaudRate, m_iDataBits, m_iStopBit, m_iParity, 0xe);

                logMsg("<fjnativeCT10handler.subscribeCT10> PortSetParams irc: " + irc, 0);

                if (irc != 0) {
                    closeCT10Service();
                    return -1;
                }

                fjCT10Ready = true;
            } catch (IOException io) {
                logMsg("<fjnativeCT10handler.subscribeCT10> nativeport I/O exception= " + io.getMessage() + "-" + m_strPortName, 0);
                // The exception is rethrown with the port name appended, so the caller can tell
                // which port failed.
                throw new IOException("" + io.getMessage() + " " + m_strPortName);
            } catch (Exception e) {
                // Other runtime exceptions are printed to standard output and reported as -1
                // instead of being thrown.
                handleError(e);
                return -1;
            }
        }
        // The port is marked ready here, since every failed attempt above has returned or thrown.
        while (!fjCT10Ready) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }
        // Registers the callback and starts the shared reader thread if none is running.
        addSubscriber(iDevType, objCallback);

        return 0;

    }

    /**
     * Clears the type's callback and decrements the count. An unknown type changes nothing but
     * still runs the zero check, and unsubscribing one type twice decrements twice. When the count
     * reaches zero or below, the reader is told to stop, the port is closed and the singleton is
     * dropped, so a later caller must go through getFJNativeCT10Wrapper and subscribect10 again.
     */
    public synchronized void unSubscribeCT10(int iDevType) throws IOException {
        switch (iDevType) {
            case 1:   {
                CashDrawerCallback = null;
                iNumSubscribers--;

                logMsg("<fjnativeCT10handler.unSubscribeCT10> CashDrawer unsubscribed", 0);
                break;}

            case 2: {
                CashDrawerCallback2 = null;
                iNumSubscribers--;

                logMsg("<fjnativeCT10handler.unSubscribeCT10> CashDrawer2 unsubscribed", 0);
                break;}

            case 3:   {
                PrinterCallback = null;
                iNumSubscribers--;

                logMsg("<fjnativeCT10handler.unSubscribeCT10> Printer unsubscribed", 0);
                break;}
            default:
            break;
        }

        if (iNumSubscribers <= 0) {
            logMsg("<fjnativeCT10handler.unSubscribeCT10> no subscriber, terminating I/O thread", 0);
            bTerminate = true;

            // The thread is not joined. The 500 ms pause gives the loop, whose idle passes sleep
            // 100 ms, time to see bTerminate before the port is closed under it.
            waitABit(500);

            readThread = null;
            // The count is clamped back to 0 in case extra unsubscribes drove it negative.
            iNumSubscribers = 0;
            fjCT10Ready = false;
            closeCT10Service();

            m_iCTS = -1;

            if (objFJNativeCT10Wrapper instanceof fjnativect10handler) {
                logMsg(" <fjnativeCT10handler.unSubscribeCT10> scratch " + "objFJNativeCT10Wrapper", 0);
                objFJNativeCT10Wrapper = null;
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed; Thread.sleep clears the interrupt status
     * when it throws.
     */
    private void waitABit(int iElapseTime) {
        logMsg(" <fjnativeCT10.waitABit> wait a bit, \tiElapseTime: " + iElapseTime, 0);
        try {
            Thread.sleep(iElapseTime);
        } catch (InterruptedException ie) {}
    }
}
