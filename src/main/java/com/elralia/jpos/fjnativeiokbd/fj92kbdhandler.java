/*
 * Drives a keyboard controller over a serial port through fjnativeiors232. It builds command
 * frames and rebuilds reply frames for the keyboard, keylock and MSR subscribers kept by the base
 * class. A single instance comes from getFJNativeKBDWrapper and shares static state with
 * fjnativekbdhandler: port descriptor, callbacks, output queue and sequence counter. The first
 * subscribeKBD reads config, opens the port, resets the device, asks for its firmware version and
 * enables keyboard and keylock; later calls only register the subscriber. After that, run pumps
 * the port: each pass sends one frame queued by outputKBDDevice, then feeds waiting bytes to
 * processInput, whose state machine hands finished frames to processReceiveData for dispatch.
 */
package com.elralia.jpos.fjnativeiokbd;

import com.elralia.jpos.fjnativeiors232.fjnativeiors232;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.config.JposEntry;

/**
 * Frame layout used throughout: byte 0 is 0x02, byte 1 the total frame length including the
 * checksum, byte 2 the device, byte 3 the sequence number, byte 4 the command, then data, and the
 * last byte the checksum, so the data length is always byte 1 minus 6.
 */
public class fj92kbdhandler extends fjnativekbdhandler implements fj92kbdconst {

    /**
     * Singleton handed out by getFJNativeKBDWrapper; it is created once and never cleared in this
     * class.
     */
    protected static fjnativekbdhandler objFJNativeKBDWrapper = null;
    /**
     * Serial port service used by every port call; it is created together with the singleton, so
     * getFJNativeKBDWrapper must run before any port access.
     */
    private static fjnativeiors232 nativeKBDService;

    /**
     * subscribeKBD sends this frame as-is except for byte 3, which takes a fresh sequence number,
     * and the last byte, which takes the checksum of the bytes before it.
     */
    private byte[] kbdEnableCmd = { 0x02, 0x07, 0x01, 0x02, 0x01, 0x01, 0x00 };
    /**
     * Prepared the same way as kbdEnableCmd and written right after it during subscribeKBD.
     */
    private byte[] keyLockEnableCmd = { 0x02, 0x07, 0x02, 0x00, 0x01, 0x01, 0x00 };

    // The next command sequence number
    private static byte m_SeqNum = 0x01;

    /**
     * First frame written after the port opens; its sequence and checksum bytes are rewritten on
     * each open because the array is reused.
     */
    private byte[] physicalResetCmd = {0x02, 0x06, 0x00, 0x01, 0x00, 0x00};

    private byte[] toneIndicatorEnableCmd = {0x02, 0x07, 0x01, 0x02, 0x01, 0x01, 0x00};

    /**
     * Serial settings passed to wPortSetParams; getConfig restores these defaults before applying
     * any overrides from the entry.
     */
    private int m_iBaudRate  = 9600;
    private int m_iDataBits  = 8;
    private int m_iParity  = 0;
    private int m_iStopBits  = 1;

    /**
     * getConfig restores this default and may override it from the ResetDelay property;
     * subscribeKBD sleeps this long after the reset frame.
     */
    private int m_iResetDelay  = 4500;  // in millisecs

    /**
     * Milliseconds slept after each enable frame in subscribeKBD; the CommandDelay property
     * overrides it.
     */
    private int m_iCmdDelay  = 500;

    /**
     * Bounds the version poll. The loop runs while retries <= this value, so the default 20 gives
     * 21 polls of about 100 ms each.
     */
    private int  m_iGetVersionRetries = 20;

    /**
     * Port opened by subscribeKBD; setPortName may replace a USB vendor/product form with a
     * /dev/ttyUSB path.
     */
    protected String m_strPortName  = "/dev/ttyS8";

    /**
     * processInput replaces this with a new array sized to the waiting byte count on every call,
     * so this initial size is no limit.
     */
    private byte[] inBuffer  = new byte[6];

    /**
     * These fields keep the receive state across processInput calls, so a frame split over several
     * reads is still assembled. m_iRxByteCnt counts the bytes stored in rxBuffer, and m_iRxPktSize
     * holds the frame's length byte.
     */
    private boolean m_bRxFrameReady;
    private int m_iCurrentIndex;
    private int m_iKBDMsgLen;
    private int m_iRxByteCnt;
    private int m_iSTXIndex;
    private int m_iRxPktSize;
    private int m_FirmwareMajorVersion;
    private int m_FirmwareMiddleVersion;
    private int m_FirmwareMinorVersion;
    /**
     * Start is set during getFirmwareVersion so processInput hands the next complete frame to
     * processGetConfig instead of the subscribers; Done ends the poll loop.
     */
    private boolean m_GetDeviceConfigStart;
    private boolean m_GetDeviceConfigDone;
    /**
     * Raw version text from the last version reply; it stays null until one arrives.
     */
    private String strVersion;

    // trace (dump) configuration parameters
    private boolean m_bDumpInput;
    private boolean m_bDumpOutput;
    private boolean m_bDumpOutputTime;
    private boolean m_bDumpRetries;

    // Assembles the incoming packet
    private byte[] rxBuffer = new byte[400];

    /**
     * Protected so instances come only through getFJNativeKBDWrapper; with Start false, frames go
     * to processReceiveData until a version request begins.
     */
    protected fj92kbdhandler() {
        m_iCurrentIndex = 0;
        m_iSTXIndex = 0;
        m_iRxPktSize = 0;
        m_FirmwareMajorVersion = 0;
        m_FirmwareMiddleVersion = 0;
        m_FirmwareMinorVersion = 0;
        m_GetDeviceConfigStart = false;
        m_GetDeviceConfigDone = true;
        strVersion = null;

        // trace (dump) configuration parameters
        m_bDumpInput = false;
        m_bDumpOutput = false;
        m_bDumpOutputTime = false;
        m_bDumpRetries = false;
    }

    public void addSubscriber(int iDevType, fjnativekbdevents objCallback) {
        super.addSubscriber(iDevType, objCallback);
    }

    protected void BroadcastError(int iDest, int iErrorCode) {
        super.BroadcastError(iDest, iErrorCode);
    }

    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) {
        return super.bytesToInt(byteArray, iOffset, iLen);
    }

    /**
     * Adds the first DataLength bytes with byte wraparound and returns the negated sum, so a whole
     * frame plus its checksum sums to zero. Example: 02 06 00 01 00 sums to 0x09, giving 0xF7.
     * Summing the full length gives the same value as length-1 only when the last byte is still
     * zero.
     */
    protected byte calcCheckSum(byte[] pCommandBuff, int DataLength) {
        byte BCC = 0x00;
        for (int Index = 0; Index < DataLength;  Index ++) {
            BCC += pCommandBuff[Index];
        }
        return (byte)(-BCC);
    }

    /**
     * Scans the kernel's usb-serial driver table line by line for a line holding both VID and PID.
     * It returns /dev/ttyUSB followed by the text before that line's first colon. It returns null
     * when the file is missing or unreadable or has no match; errors are only logged.
     */
    protected String chkttyUSB(String VID, String PID) {
        String strPortName = null;
        int idx1 = 0;
        try {
           BufferedReader in = new BufferedReader(new FileReader(new File("/proc/tty/driver/usb-serial")));
           String s = new String();
           while ((s = in.readLine()) != null) {
               // Uppercasing lets the uppercase VENDOR: and PRODUCT: strings built by mapPortName
               // match whatever case the line uses.
               s = s.toUpperCase();
               if ((s.indexOf(VID) != -1) && (s.indexOf(PID) != -1)) {
                   idx1 = s.indexOf(":");
                   if (idx1 != -1) {
                       strPortName = new String("/dev/ttyUSB");
                       // A matching line that starts with 3: yields /dev/ttyUSB3.
                       strPortName += s.substring(0, idx1);
                       logMsg("<fj92kbdhandler.chkttyUSB> strPortName = " + strPortName, 0);
                       break;
                   }
               }
           }
           in.close();
        } catch (FileNotFoundException e) {
             logMsg("<fj92kbdhandler.chkttyUSB>  ERR: file not found", 0);
        } catch (EOFException e) {
        } catch (IOException e) {
             logMsg("<fj92kbdhandler.chkttyUSB> ERR: IO exception = " + e.getMessage(), 0);
        } 
        return strPortName;
    }

    /**
     * Closes the port and sets fd to 0 so the next subscribeKBD reopens it; on IOException fd
     * keeps its old value and only a log entry is written.
     */
    protected void closeKBDService() {
        try {
            logMsg("<fj92kbdhandler.unSubscribe> close kbd", 0);
            fd = nativeKBDService.wPortClose(fd);
            fd = 0;
        }
        catch (IOException io) {
            logMsg("<fj92kbdhandler.unSubscribe> wPortClose ioException" + io.getMessage(), 9);
        }
    }

    public void enableTrace(int iDeviceType, boolean bEnable) {
        super.enableTrace(iDeviceType, bEnable);
    }

    /**
     * Resets every port, timing and dump setting to its default first, so values from an earlier
     * entry never carry over, then applies whatever properties the entry has; a null entry leaves
     * the defaults. Numeric properties are parsed from strings and throw NumberFormatException
     * when not integers. Dump flags become true only for the text true, in any case.
     */
    protected void getConfig(JposEntry je, int iDevType) {

        // Set default config values
        m_strPortName       = "/dev/ttyS8";
        m_iBaudRate         = 9600;
        m_iDataBits         = 8;
        m_iStopBits         = 1;
        m_iParity           = 0;
        m_iCmdDelay         = 500;
        m_iResetDelay       = 4500;
        m_iGetVersionRetries  = 20;

        // trace (dump) configuration parameters
        m_bDumpInput            = false;
        m_bDumpOutput           = false;
        m_bDumpOutputTime       = false;
        m_bDumpRetries          = false;

        if (je != null) {
            // Device type 0x04 picks its port by deviceCategory: CashDrawer reads 92RPortName, any
            // other category reads PortName, and a missing category keeps the default port.
            if (iDevType == 0x04) {
                if (je.hasPropertyWithName("deviceCategory")) {
                    String strCategory =(String)je.getPropertyValue("deviceCategory");
                    if (strCategory.equals("CashDrawer")) {
                        if (je.hasPropertyWithName("92RPortName")) {
                            setPortName ((String)je.getPropertyValue("92RPortName"));
                        }
                    }
                    else {
                        if (je.hasPropertyWithName("PortName")) {
                            setPortName ((String)je.getPropertyValue("PortName"));
                        }
                    }
                }
            }
            else {
                if (je.hasPropertyWithName("PortName")) {
                    setPortName ((String)je.getPropertyValue("PortName"));
                }
            }
            if (je.hasPropertyWithName("BaudRate")) {
                m_iBaudRate = new Integer((String)je.getPropertyValue("BaudRate")).intValue();
            }
            if (je.hasPropertyWithName("DataBits")) {
                m_iDataBits = new Integer((String)je.getPropertyValue("DataBits")).intValue();
            }
            if (je.hasPropertyWithName("StopBit")) {
                m_iStopBits = new Integer((String)je.getPropertyValue("StopBit")).intValue();
            }
            if (je.hasPropertyWithName("Parity")) {
                m_iParity = new Integer((String)je.getPropertyValue("Parity")).intValue();
            }
            if (je.hasPropertyWithName("ResetDelay")) {
                m_iResetDelay = new Integer((String)je.getPropertyValue("ResetDelay")).intValue();
            }
            if (je.hasPropertyWithName("CommandDelay")) {
                m_iCmdDelay = new Integer((String)je.getPropertyValue("CommandDelay")).intValue();
            }
            if (je.hasPropertyWithName("GetVersionRetries")) {
                m_iGetVersionRetries = new Integer((String)je.getPropertyValue("GetVersionRetries")).intValue();
            }

            // trace (dump) configuration parameters
            // DumpInput, DumpOutput, DumpOutputTime, DumpRetries
            if (je.hasPropertyWithName("DumpInput")) {
                m_bDumpInput = new Boolean((String)je.getPropertyValue("DumpInput")).booleanValue();
                logMsg("<fjmcphandler.getConfig> DumpInput =  " + m_bDumpInput, 0);
            }
            if (je.hasPropertyWithName("DumpOutput")) {
                m_bDumpOutput = new Boolean((String)je.getPropertyValue("DumpOutput")).booleanValue();
                logMsg("<fjmcphandler.getConfig> DumpOutput =  " + m_bDumpOutput, 0);
            }
            if (je.hasPropertyWithName("DumpOutputTime")) {
                m_bDumpOutputTime = new Boolean((String)je.getPropertyValue("DumpOutputTime")).booleanValue();
                logMsg("<fjmcphandler.getConfig> DumpOutputTime =  " + m_bDumpOutputTime, 0);
            }
            if (je.hasPropertyWithName("DumpRetries")) {
                m_bDumpRetries = new Boolean((String)je.getPropertyValue("DumpRetries")).booleanValue();
                logMsg("<fjmcphandler.getConfig> DumpRetries =  " + m_bDumpRetries, 0);
            }

        }
    }

    /**
     * These three getters return zero until a version reply is parsed; getFirmwareVersion clears
     * all three before each request.
     */
    public int getFirmwareMajorVersion() {
        return m_FirmwareMajorVersion;
    }

    public int getFirmwareMiddleVersion() {
        return m_FirmwareMiddleVersion;
    }
    public int getFirmwareMinorVersion() {
        return m_FirmwareMinorVersion;
    }
    /**
     * Writes the version request directly, then polls the port itself instead of relying on run.
     * Every 100 ms it reads what is waiting and feeds processInput, which passes the first
     * complete frame to processGetConfig and ends the loop. The text after the first colon is
     * split at the first and last period into three integers, e.g. AB:1.20.3 gives 1, 20 and 3.
     */
    private void getFirmwareVersion() throws IOException {
        byte[] getVersionCmd = new byte [6];
        getVersionCmd[0] = 0x02;
        getVersionCmd[1] = 0x06;
        getVersionCmd[2] = 0x00;
        // Byte 3 is left for the sequence number, and byte 5 starts at zero so it can be part of
        // the checksum sum.
        getVersionCmd[4] = 0x07;
        getVersionCmd[5] = 0x00;

        boolean bFound = false;
        int rc;
        int retries = 0;

        getVersionCmd[3] = getSequenceNumber();
        // The full length is summed here, which works only because byte 5 is still zero.
        getVersionCmd[getVersionCmd.length-1] = calcCheckSum(getVersionCmd, getVersionCmd.length);

        m_FirmwareMajorVersion = 0;
        m_FirmwareMiddleVersion = 0;
        m_FirmwareMinorVersion = 0;

        nativeKBDService.wPortWrite(fd, getVersionCmd, getVersionCmd.length);

        // Clears any half-built frame so the reply is assembled from a fresh start.
        resetKBDStateMachine();
        m_GetDeviceConfigStart = true;
        m_GetDeviceConfigDone = false;

        while (!m_GetDeviceConfigDone && (retries <= m_iGetVersionRetries)) {
            try {
                /* Give some time for the driver to read something */
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
            }
            try {
                rc = nativeKBDService.wPortGetReadCount(fd);
            } 
            catch (IOException io) {
                // A failed read-count query still uses up a retry, so the loop stays bounded.
                retries++;
                continue;
            }
            if (rc != 0) {
                processInput(rc);
            }
            retries++;
        }
        // Without a reply the next frame read must not be taken for the version.
        m_GetDeviceConfigStart = false;
        m_GetDeviceConfigDone = true;
        if (strVersion == null) {
            logMsg("<fj92kbdhandler.getFirmwareVersion> no firmware version received", 0);
            return;
        }
        // Without a colon, indexOf gives -1 and the whole string is parsed.
        int indexcolon = strVersion.indexOf(':');
        String strVersionsub = strVersion.substring(indexcolon + 1);
        int indexperiod = strVersionsub.indexOf(".");
        int indexlastperiod = strVersionsub.lastIndexOf(".");
        String strVersionsubmajor = strVersionsub.substring(0, indexperiod);
        String strVersionsubmiddle = strVersionsub.substring( indexperiod + 1, indexlastperiod);
        String strVersionsubminor = strVersionsub.substring( indexlastperiod + 1);
	    Integer intmajor = new Integer(strVersionsubmajor);
	    Integer intmiddle = new Integer(strVersionsubmiddle);
	    Integer intminor = new Integer(strVersionsubminor);
        m_FirmwareMajorVersion = intmajor.intValue();
        m_FirmwareMiddleVersion = intmiddle.intValue();
        m_FirmwareMinorVersion = intminor.intValue();
        logMsg("<fj92kbdhandler.getFirmwareVersion> FirmwareMajorVersion  = " + m_FirmwareMajorVersion, 0);
        logMsg("<fj92kbdhandler.getFirmwareVersion> FirmwareMiddleVersion  = " + m_FirmwareMiddleVersion, 0);
        logMsg("<fj92kbdhandler.getFirmwareVersion> FirmwareMinorVersion  = " + m_FirmwareMinorVersion, 0);
    }

    // Called to allocate the singleton instance of this class.
    public static synchronized fjnativekbdhandler getFJNativeKBDWrapper() {
        // Synchronized so two first callers cannot create two instances. The static fields below
        // are reset only on that first creation, leaving no subscribers, no callbacks, a closed
        // port (fd 0) and an empty output queue.
        if (objFJNativeKBDWrapper == null) {
            // Create the singleton object
            objFJNativeKBDWrapper = new fj92kbdhandler();

            // create instance of the serial port service
            nativeKBDService = new fjnativeiors232();

            KeyboardCallback = null;
            MSRCallback = null;
            KeylockCallback = null;
            ToneCallback = null;
            CDCallback = null;
            bTerminate = false;
            fd = 0;
            iNumSubscribers = 0;
            KBDOutputQueue = new Vector<fjkbdoutputitem>();
        }

        return objFJNativeKBDWrapper;
    }

    /**
     * Returns the current number and advances it. The byte wraps from 0x7F to 0x80 and on through
     * 0xFF, and the step from 0xFF to 0x00 is bumped to 0x01, so 0 is never handed out. The
     * counter is static, so every frame from this handler shares one sequence.
     */
    protected byte getSequenceNumber() {
        byte Number = m_SeqNum;

        m_SeqNum ++;

        if (m_SeqNum == 0x00) { m_SeqNum = 0x01; }

        return Number;
    }

    /**
     * Builds an unsent frame of the given size holding STX, length, device and command; byte 3
     * stays zero for outputKBDDevice to stamp. Parameters land in bytes 5, 6 and 7 only when size
     * reaches them. Size must be at least 5, or the fixed writes throw
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] makeKBDCommand(int size, int deviceID, int deviceCmd, int param1, int param2, int param3) {
        byte[] cmd = new byte[size];
        cmd[0] = 0x02;
        cmd[1] = (byte)size;
        cmd[4] = (byte)deviceCmd;
        cmd[2] = (byte)deviceID;
        cmd[3] = 0x00;
        if (size >= 6) {
            cmd[5] = (byte)param1;
        }
        if (size >= 7) {
            cmd[6] = (byte)param2;
        }
        if (size >= 8) {
            cmd[7] = (byte)param3;
        }
        return cmd;
    }

    /**
     * Accepts a name containing USB, in any case, made of exactly three slash-separated parts
     * whose second and third parts are 0x-prefixed IDs. Example: usb/0x0abc/0x0def yields
     * VENDOR:0ABC and PRODUCT:0DEF, which are passed to chkttyUSB. Returns null for any other form
     * or when no node matches.
     */
    protected String mapPortName(String portname) {
        String ttyUSBName = null;
        String strVID = null;
        String strPID = null;
        String tmp = portname.toUpperCase();
        int idx1 = tmp.indexOf("USB");

        if (idx1 != -1) {
            String token = "";
            // StringTokenizer skips empty tokens, so a leading or doubled slash does not change
            // the count.
            StringTokenizer st = new StringTokenizer(tmp, "/");
            int ntokens = st.countTokens();

            if (ntokens == 3) {
                // The first token is the USB marker and is discarded.
                token = st.nextToken();
                token = st.nextToken();
                if (token.startsWith("0X")) {
                    strVID = "VENDOR:" + token.substring(2, token.length());
                    logMsg("<fj92kbdhandler.mapPortName>  strVID found = " + strVID, 0);
                }
                token = st.nextToken();
                if (token.startsWith("0X")) {
                    strPID = "PRODUCT:" + token.substring(2, token.length());
                    logMsg("<fj92kbdhandler.mapPortName>  strPID found = " + strPID, 0);
                    ttyUSBName = chkttyUSB(strVID, strPID);
                }
            }
        }
        return ttyUSBName;
    }

    /**
     * Queues the frame for run to send rather than writing it. Under semOutput it stamps a fresh
     * sequence number into byte 3 and the checksum into the last byte, so sequence order matches
     * queue order. The checksum covers all iLen bytes, the last one included, so the caller's last
     * byte must be zero. The return value is iLen as given, not a count of bytes written.
     */
    public synchronized int outputKBDDevice(int iOrig, byte[] outStream, int iLen) throws IOException {
        fjkbdoutputitem objOutputItem;
        int iOutLen = 0;
        objOutputItem = new fjkbdoutputitem(iOrig, outStream, iLen);
        synchronized (semOutput) {
            objOutputItem.outStream[3] = getSequenceNumber();
            objOutputItem.outStream[objOutputItem.iLen-1] = calcCheckSum(objOutputItem.outStream, objOutputItem.iLen);
            KBDOutputQueue.addElement(objOutputItem);
        }
        return iLen;
    }

    /**
     * Takes the version text from the frame's data bytes, starting at byte 5 and running byte 1
     * minus 6 bytes, and ends the poll in getFirmwareVersion. A bad checksum is logged, but the
     * text is kept anyway.
     */
    private void processGetConfig(byte[] InputBuffer, int BufSize) {
        int iDataCount = 0x0000;
        int iCode = 0x0000;
        byte BCC;
        byte[] Buffer = new byte[BufSize];

        // Copy the buffer to local storage
        System.arraycopy(InputBuffer, 0, Buffer, 0, BufSize);
        BCC = calcCheckSum(Buffer, Buffer[1]-1);

        if (BCC != Buffer[Buffer[1]-1]) {
            logMsg("<fj92kbdhandler.processGetConfig>  BCC invalid" , 0);
        }
        iDataCount = Buffer[1] - 6;
        strVersion = new String(Buffer,5,iDataCount);
        logMsg("<fj92kbdhandler.processGetConfig> strVersion = " + strVersion , 0);
        m_GetDeviceConfigStart = false;
        m_GetDeviceConfigDone = true;
    }

    /**
     * Reads rc waiting bytes and runs each through a three-state frame builder. State 0 waits for
     * 0x02 and drops anything else, state 1 stores the length byte, and later bytes are stored
     * until the count reaches that length. Example: 02 06 01 05 00 F2 completes on its sixth byte.
     * Finished frames go to processGetConfig during a version request and to processReceiveData
     * otherwise.
     */
    private void processInput(int rc) {
        byte newData = 0x00;
        inBuffer = new byte[rc];
        try {
           rc = nativeKBDService.wPortRead(fd, inBuffer, rc);
        }
        catch (IOException io) {
            logMsg("<fj92kbdhandler.processInput> Error reading " + m_strPortName + io.getMessage(), 0);
        }

        m_iKBDMsgLen = rc;
        m_iCurrentIndex = 0;

        // Counts down the bytes just read while m_iCurrentIndex walks forward through inBuffer.
        while (m_iKBDMsgLen-- != 0) {
            newData = inBuffer[m_iCurrentIndex++];
            switch (m_iRxByteCnt) {
                case 0 : {
                    if (newData == 0x02) {
                        m_iSTXIndex = m_iCurrentIndex-1;
                        rxBuffer[m_iRxByteCnt++] = newData;
                    }
                    else {
                        logMsg("<fj92kbdhandler.processInput> out of synch" , 0);
                    }
                    break;
                }
                case 1: {
                    m_iRxPktSize = (int)newData;
                    rxBuffer[m_iRxByteCnt++] = newData;
                    break;
                }
                default: {
                    rxBuffer[m_iRxByteCnt++] = newData;
                    if (m_iRxByteCnt == m_iRxPktSize) {
                        m_bRxFrameReady=true;
                    }
                    break;
                }
            }
            if (m_bRxFrameReady) {
                if (m_GetDeviceConfigStart) {
                    processGetConfig(rxBuffer, m_iRxByteCnt);
                }
                else {
                    // After a normal frame the count is cleared, so the next byte is taken as a
                    // new STX.
                    processReceiveData(rxBuffer, m_iRxByteCnt);
                    m_bRxFrameReady=false;
                    m_iRxByteCnt=0;
                }

                // When a frame ends exactly at the end of the read, the whole state machine is
                // cleared; this is also what resets it after a version frame.
                if (m_iKBDMsgLen == 0) {
                    resetKBDStateMachine();
                }
            }
        }
    }

    /**
     * Sends at most one queued frame per call, oldest first, logging its device when that device's
     * trace is on; only the first matching branch logs. A failed write drops the frame after
     * logging it. The 20 ms sleep happens while semOutput is held, so outputKBDDevice callers wait
     * through it.
     */
    private void processOutput() {
        synchronized(semOutput) {
            if (KBDOutputQueue.size() > 0) {
                Object obj = KBDOutputQueue.firstElement();
                fjkbdoutputitem objOutput = (fjkbdoutputitem) obj;
                KBDOutputQueue.removeElementAt(0);
                try {
                    if ((objOutput.iDeviceID == 0x04) && bToneTrace) {
                        logMsg("<fj92kbdhandler.processOutput> sending tone output", 0);
                    }
                    else if ((objOutput.iDeviceID == 0x05) && bCDTrace) {
                        logMsg("<fj92kbdhandler.processOutput> sending cashdrawer tone output", 0);
                    }
                    else if ((objOutput.iDeviceID == 0x02) && bMSRTrace) {
                        logMsg("<fj92kbdhandler.processOutput> sending MSR output", 0);
                    }
                    else if ((objOutput.iDeviceID == 0x03) && bKeylockTrace) {
                        logMsg("<fj92kbdhandler.processOutput> sending Keylock output", 0);
                    }
                    else if ((objOutput.iDeviceID == 0x01) && bKeyboardTrace) {
                        logMsg("<fj92kbdhandler.processOutput> sending Keyboard output", 0);
                    }
                    else if ((objOutput.iDeviceID == 0x06) && bLDTrace) {
                        logMsg("<fj92kbdhandler.processOutput> sending LineDisplay output", 0);
                    }
                    nativeKBDService.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
                }
                catch (IOException io) {
                    logMsg("<fj92kbdhandler.processOutput> kbdWrite IOException= " + io.getMessage(), 0);
                }
                objOutput = null;
                obj = null;
                try {
                    Thread.sleep(20);
                } 
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Checks the checksum and drops a bad frame, logging only when a trace is on. It then
     * dispatches by device byte 2: 0x01 keyboard, 0x00 and 0x02 keylock, 0x03 MSR data, 0x09
     * manage data to the MSR subscriber; other values are ignored. Data starts at byte 5 and is
     * byte 1 minus 6 bytes long.
     */
    private void processReceiveData(byte[] InputBuffer, int BufSize) {
        int iDataCount = 0x0000;
        int iCode = 0x0000;
        byte BCC;
        byte[] Buffer = new byte[BufSize];

        // Copy the buffer to local storage
        System.arraycopy(InputBuffer, 0, Buffer, 0, BufSize);
        logDebugBuf(" <fj92kbdhandler.processReceiveData>  data packet len = " + BufSize +  " Data: ", Buffer);

        BCC = calcCheckSum(Buffer, Buffer[1]-1);

        // BCC valid ?
        if (BCC != Buffer[Buffer[1]-1]) {
            if (bKeyboardTrace || bKeylockTrace || bMSRTrace) {
                logMsg("<fj92kbdhandler.processReceiveData> BCC invalid" , 0);
            }
            return;
        }

        iDataCount = Buffer[1] - 6;

        switch (Buffer[2]) {
            case 0x01:      //key data
                if (KeyboardCallback != null) {
                    // Keyboard data comes in byte pairs, a code followed by a flag byte, so i
                    // steps by 2. Example: data 1E 00 2A 80 passes 0x1E and drops 0x2A.
                    for (int i=0; i < iDataCount; i+=2) {
                        iCode = Buffer[5+i];
                        // Drop scancodes whose following byte is 0x80
                        if (!(Buffer[5+i+1] == (byte) 0x80)) {
                            // Pass the code to the device that has subscribed
                            if (bKeyboardTrace) {
                                logMsg("<fj92kbdhandler.processReceiveData> Passing scancode to POSKeyboard subscriber: " + Integer.toHexString(iCode), 0);
                            }
                            KeyboardCallback.receiveScanCode(iCode);
                        }
                        else {
                            if (bKeyboardTrace) {
                                logMsg("<fj92kbdhandler.processReceiveData> ERROR: dropping kbd scancode: " + Integer.toHexString(iCode), 0);
                            }
                        }
                    }
                }
                else {
                    if (bKeyboardTrace) {
                        logMsg("<fj92kbdhandler.processReceiveData> No PosKeyboard subscriber", 0);
                    }
                }
                break;
            case 0x00: // keylock data
            case 0x02:      //Keylock data
                if (KeylockCallback != null) {
                    // Each keylock data byte is reported as its own position, in order.
                    for (int i=0; i < iDataCount; i++) {
                        iCode = Buffer[5+i];

                        // Pass the code to the device that has subscribed
                        if (bKeylockTrace) {
                            logMsg("<fj92kbdhandler.processReceiveData> Passing code to Keylock subscriber: " + Integer.toHexString(iCode), 0);
                        }
                        KeylockCallback.receiveKeylockPosition(iCode);
                    }
                }
                else {
                    if (bKeylockTrace) {
                        logMsg("<fj92kbdhandler.processReceiveData> No Keylock subscriber", 0);
                    }
                }
                break;
            case 0x09: // manage data
                if (MSRCallback != null) {
                    if (bMSRTrace) {
                        logMsg("<fj92kbdhandler.processReceiveData> Passing Manage data to MSR subscriber", 0);
                    }
                    MSRCallback.receiveManageData(Buffer, 5, iDataCount);
                }
                else {
                    if (bMSRTrace) {
                        logMsg("<fj92kbdhandler.processReceiveData> No MSR subscriber", 0);
                    }
                }
                break;
            case 0x03:      //MSR data
                if (MSRCallback != null) {
                    // msr data
                    if (bMSRTrace) {
                        logMsg("<fj92kbdhandler.processReceiveData> Passing MSR data to MSR subscriber", 0);
                    }
                    MSRCallback.receiveMSRData(Buffer, 5, iDataCount);
                }
                else {
                    if (bMSRTrace) {
                        logMsg("<fj92kbdhandler.processReceiveData> No MSR subscriber", 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the frame builder to waiting for STX and discards any partly stored frame;
     * processInput resets m_iCurrentIndex itself.
     */
    private void resetKBDStateMachine() {
        m_iKBDMsgLen = 0;
        m_iRxByteCnt = 0;
        m_iRxPktSize = 0;
        m_bRxFrameReady = false;
    }

    /**
     * Same as the three-argument form with an offset of 0.
     */
    private static Object resize(Object array, int newLength) {
        return resize(array, 0, newLength);
    }

    /**
     * Makes a new array with the same component type and newLength. It copies, starting at offset,
     * the smaller of the remaining old length and newLength, and any extra slots keep default
     * values. Example: 10 elements, offset 2 and newLength 5 copy elements 2 through 6.
     */
    private static Object resize(Object array, int offset, int newLength) {
        Class arrayClass = array.getClass();
        Object newArray = Array.newInstance(arrayClass.getComponentType(), newLength);
        int oldLength = Array.getLength(array);
        System.arraycopy(array, offset, newArray, 0, Math.min(oldLength - offset, newLength));
        return newArray;
    }

    /**
     * Message pump for the open port: each pass sends at most one queued frame, waits 100 ms, then
     * reads whatever has arrived. It runs until bTerminate is set, and a failed read-count query
     * skips input for that pass only.
     */
    public void run() {
        int rc = 0;

        resetKBDStateMachine();

        // Start the message pump
        while (!bTerminate) {
            // Do Output
            processOutput();

            try {
                /* Give the port time to receive input */
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
            }
            try {
                rc = nativeKBDService.wPortGetReadCount(fd);
            } 
            catch (IOException io) {
                continue;
            }
            if (rc != 0) {
                processInput(rc);
            }
        }
    }

    /**
     * Prefers the /dev/ttyUSB node found by mapPortName and otherwise uses the configured name
     * unchanged.
     */
    protected void setPortName(String cfgPortName) {

        String tmpPortName =  mapPortName (cfgPortName);

        if (tmpPortName != null) {
            m_strPortName = tmpPortName;
            logMsg("<fj92kbdhandler.setPortName> override portname with mapPortName = " + m_strPortName, 0);
        }
        else {
            m_strPortName = cfgPortName;
            logMsg("<fj92kbdhandler.setPortName> override portname with cfgPortName = " + m_strPortName, 0);
        }
    }

    /**
     * Only a call that finds fd at 0 opens and initializes the port; later calls just add the
     * subscriber. The order is reset, wait ResetDelay, version query, keyboard enable, wait
     * CommandDelay, keylock enable, wait CommandDelay. Each of these frames is written directly,
     * not queued. Success always returns 0.
     */
    public synchronized int subscribeKBD(int iDevType, fjnativekbdevents objCallback, JposEntry jposEntry) throws IOException {
        int rc = 0;

        // Bring in all the trace parameters
        if (!m_bEnableTrace) {
            // Trace settings come from the base class and are loaded only while tracing is not
            // already on.
            super.getConfig(jposEntry);
        }

        if (fd == 0) {
            // Bring in other config parameters for this device type
            getConfig(jposEntry, iDevType);

            logMsg("<fj92kbdhandler.subscribeKBD> open kbd; portname = " + m_strPortName, 0);

            // Open serial port
            try {
                fd = nativeKBDService.wPortOpen(m_strPortName);
                // A descriptor of 0 or less means the open failed; throwing here routes it through
                // the cleanup below.
                if (fd <= 0) {
                    logMsg("<fj92kbdhandler.subscribeKBD> kbdOpen failed. fd = " + fd, 0);
                    throw new IOException("<fj92kbdhandler.subscribeKBD> kbd open error");
                }

                nativeKBDService.wPortSetParams(fd, m_iBaudRate, m_iDataBits, m_iStopBits, m_iParity, 10);

                physicalResetCmd[3] = getSequenceNumber();
                // Only the bytes before the last are summed, so the checksum left in that slot
                // from an earlier open does not matter.
                physicalResetCmd[physicalResetCmd.length-1] = calcCheckSum(physicalResetCmd, physicalResetCmd.length-1);
                nativeKBDService.wPortWrite(fd, physicalResetCmd, physicalResetCmd.length);

                logMsg("<fj92kbdhandler.subscribeKBD> After physicalResetCmd sleep " + m_iResetDelay, 0);
                // Wait for reset to take effect
                try {
                    Thread.sleep(m_iResetDelay);
                }
                catch (InterruptedException e) {
                }
                // Comes before the enable frames because processInput takes the first frame
                // completed during the poll as the version reply.
                getFirmwareVersion();

                // Enable the keyboard
                kbdEnableCmd[3] = getSequenceNumber();
                kbdEnableCmd[kbdEnableCmd.length-1] = calcCheckSum(kbdEnableCmd, kbdEnableCmd.length-1);
                nativeKBDService.wPortWrite(fd, kbdEnableCmd, kbdEnableCmd.length);

                logMsg("<fj92kbdhandler.subscribeKBD> After kbdenable sleep " + m_iCmdDelay, 0);
                try {
                    Thread.sleep(m_iCmdDelay);
                } 
                catch (InterruptedException e) {
                }

                // Enable the keylock device
                keyLockEnableCmd[3] = getSequenceNumber();
                keyLockEnableCmd[keyLockEnableCmd.length-1] = calcCheckSum(keyLockEnableCmd, keyLockEnableCmd.length-1);
                nativeKBDService.wPortWrite(fd, keyLockEnableCmd, keyLockEnableCmd.length);

                logMsg("<fj92kbdhandler.subscribeKBD> After keylockenable sleep " + m_iCmdDelay, 0);
                // Wait for keylock to enable.
                try {
                    Thread.sleep(m_iCmdDelay);
                }
                catch (InterruptedException e) {
                }
            }
            catch (IOException io) {
                logMsg("<fj92kbdhandler.subscribeKBD> nativeKBD I/O exception= " + io.getMessage() + " " + m_strPortName, 0);
                // Closes only when the open succeeded; fd is then forced to 0 so a later subscribe
                // retries the whole open.
                if (fd > 0) {
                    closeKBDService();
                }
                fd = 0;
                // Rethrows with the port name appended, and the subscriber is not added.
                throw new IOException ("" + io.getMessage()+ " " + m_strPortName);
            }
            logMsg("<fj92kbdhandler.subscribeKBD> wPortOpen successful, starting I/O thread", 0);
        }

        // Register as a subscriber
        addSubscriber(iDevType, objCallback);
        return rc;
    }

    public synchronized void unSubscribe(int iDevType) throws IOException {
        super.unSubscribe(iDevType);
    }

    /**
     * Raw reply text, or null if no version reply has been received.
     */
    public String getFirmwareVersionString() {
        return strVersion;
    }

}
