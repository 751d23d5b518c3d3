/*
 * Implements a JavaPOS magnetic stripe reader service on top of a native keyboard-port handler,
 * turning raw swipe packets into track data, parsed card fields, and data or error events. A
 * native callback copies each packet into MSRTrackDataQueue. InputThread joins packets into one
 * record per swipe, checks it with ckParseMSRData and moves it to MSRInputQueue, counting good
 * swipes in m_DataCount. The run loop waits until data events are enabled, takes one record,
 * checks it again, fills the properties through parseMSRData and fires a DataEvent or an
 * ErrorEvent. Calls go open, then claim, then enable; close stops both threads through
 * m_bTerminated and the two semaphores.
 */
package com.elralia.jpos.fjmsr;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiokbd.fjD25SRkbdhandler;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService110;

/**
 * The outer object's state is shared by three threads: the native callback thread, InputThread and
 * the run loop. They coordinate through the lock objects and the two semhandle instances declared
 * below.
 */
public class fjD25SRmsr extends DeviceService implements Runnable, MSRService110 {

    /**
     * Gates logDebugMsg and logDebugBuf, and in setTracksToWrite it lifts the writable-tracks
     * check; it starts false.
     */
    protected boolean DEBUG = false;
    /**
     * Set by initKBDHandler. claim subscribes through it with device index 2, the same index that
     * release and directIO pass. close clears it.
     */
    protected fjD25SRkbdhandler nativeKBDHandler = null;
    /**
     * Application callbacks given to open; the run loop fires every DataEvent and ErrorEvent
     * through it.
     */
    protected EventCallbacks m_DCCallBack;
    /**
     * Wait object for the run loop. open wires its events as index 0 for terminate and index 1 for
     * data events enabled.
     */
    protected semhandle m_Semaphore1;
    /**
     * open allocates a fresh array and fills both slots before handing it to m_Semaphore1.
     */
    protected eventhandle m_Sem1Events[] = new eventhandle[2];
    /**
     * Set by close to release the run loop, which sees it as bit 0 of the wait result.
     */
    protected eventhandle m_EvtTerminateDataThread;
    /**
     * Set and reset by setDataEventEnabled; the run loop sees it as bit 1 of the wait result.
     */
    protected eventhandle m_EvtDataEventEnabled;
    /**
     * Wait object for InputThread, holding only m_EvtDataQueued; InputThread treats a result of -1
     * as a timeout.
     */
    protected semhandle m_Semaphore2;
    protected eventhandle m_Sem2Events[] = new eventhandle[1];
    /**
     * Set by the packet callback after it queues data, and by close. InputThread resets it after
     * each wake so that the next wait blocks again.
     */
    protected eventhandle m_EvtDataQueued;
    /**
     * Callback passed to the native handler; created on the first claim and cleared by release.
     */
    protected MSREvents MSRCallback = null;
    /**
     * Whole-swipe records waiting for the run loop. It is guarded by semMSRInputQueue, emptied by
     * release and clearInput, and set to null by close.
     */
    protected Vector MSRInputQueue = null;
    protected Thread InputQueueThread;
    /**
     * Mirrors DataEventEnabled. The run loop takes records only while it is true, and the loop
     * clears it itself before firing each DataEvent.
     */
    protected boolean m_bDataEventEnabled;
    /**
     * While this is false, both packet callbacks drop incoming data at their first line.
     */
    protected boolean m_bDeviceEnabled;
    protected boolean m_bClaimed;
    protected boolean m_bFreezeEvents;
    protected boolean m_bDecodeData;
    protected boolean m_bParseDecodeData;
    /**
     * AutoDisable property; when it is true, the run loop also disables the device before firing a
     * DataEvent.
     */
    protected boolean m_bAutoDisabled;
    /**
     * Stop flag for both threads; set by close and reset by open.
     */
    protected boolean m_bTerminated;
    /**
     * Most accessors throw E_CLOSED while this is JPOS_S_CLOSED; the run loop sets JPOS_S_ERROR,
     * and clearInput returns it to JPOS_S_IDLE.
     */
    protected int m_iState = JposConst.JPOS_S_CLOSED;
    /**
     * Bit mask of the tracks to read: 1 is track 1, 2 is track 2 and 4 is track 3. open sets 7,
     * which reads all three. A value of 5 reads tracks 1 and 3, and any status on track 2 is
     * ignored.
     */
    protected int m_iTracksToRead;
    protected String m_strAccountNumber;
    protected String m_strExpirationDate;
    protected String m_strFirstName;
    protected String m_strMiddleInitial;
    protected String m_strServiceCode;
    protected String m_strSuffix;
    protected String m_strSurname;
    protected String m_strTitle;
    protected byte[] m_Track1Data;
    protected byte[] m_Track1DiscretionaryData;
    protected byte[] m_Track2Data;
    protected byte[] m_Track2DiscretionaryData;
    protected byte[] m_Track3Data;
    protected byte[] m_Track4Data;
    /**
     * With 0, a bad requested track ends the check as a whole-card error. With 1, every track is
     * checked and per-track statuses are reported. setErrorReportingType accepts only these two
     * values.
     */
    protected int m_iErrorReportingType;
    /**
     * Packed as major*1000000 + minor*1000 + build, so 1010000 reads as 1.10.0.
     */
    protected int m_iDeviceServiceVersion = 1010000;
    protected String m_strDeviceServiceDescription = "D25SR MSR Service  Copyright (C) 2001-2013  Acmetek Systems Ltd. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Acmetek D25SR MSR";
    protected String m_strPhysicalDeviceName = "Acmetek D25SR MSR";
    protected int m_iFirmwareMajorVersion = 0;
    protected int m_iFirmwareMiddleVersion = 0;
    protected int m_iFirmwareMinorVersion = 0;
    /**
     * Either 2 or 3. It sets how many packets or timeouts InputThread counts per swipe, and how
     * many tracks parseMSRData walks.
     */
    protected int m_iMaxNumTracks = 3;
    protected boolean m_bCapStatisticsReporting = true;
    /**
     * Set by receiveManageData after m_ManageData is filled. retrieveStatistics clears it before
     * each request and polls it through waitForMagageData.
     */
    protected boolean m_bManageDataReceived = false;
    /**
     * Copy of the latest manageability packet; retrieveStatistics reads it at fixed offsets.
     */
    protected byte[] m_ManageData;
    protected int m_ManageDataLength = 0;
    /**
     * Packet-joining thread. open creates it only while this is null, and close drops the
     * reference.
     */
    private InputThread inputThread = null;
    /**
     * Raw packets from fjD25SRMSREvents.receiveMSRData. Each packet is one part of a swipe, and
     * InputThread takes them in arrival order.
     */
    protected Vector MSRTrackDataQueue = null;
    /**
     * new String gives a distinct lock object; a bare literal would be the interned instance,
     * shared with any other code that uses the same text.
     */
    final Object semMSRTrackDataQueue = new String("MSR TrackDataQueue Semaphore");
    /**
     * Per-track results of the last parseMSRData: 0 for good, the convertHardError value for a
     * device status, or 202 for a bad length. The run loop zeroes them before each parse.
     */
    protected int m_Track1Status = 0;
    protected int m_Track2Status = 0;
    protected int m_Track3Status = 0;
    protected int m_Track4Status = 0;
    /**
     * DataCount. InputThread raises it for each record that passes ckParseMSRData, the run loop
     * lowers it per DataEvent, and open and clearInput zero it.
     */
    protected int m_DataCount = 0;

    /**
     * Callback that claim installs. Unlike its base, it queues packets into MSRTrackDataQueue for
     * joining instead of straight into MSRInputQueue, and it stores manageability packets.
     */
    protected class fjD25SRMSREvents extends MSREvents {

        protected fjD25SRMSREvents() {
            super();
        }

        @Override
        public void receiveScanCode(int iScanCode) {
        }

        @Override
        public void receiveKeylockPosition(int iKeylockPosition) {
        }

        /**
         * Copies rawData[iOffset, iOffset+iRawLen) into a new array, appends it to
         * MSRTrackDataQueue and wakes InputThread. The wake happens inside the queue lock, after
         * the append, so InputThread always finds the packet once it gets the lock.
         */
        @Override
        public void receiveMSRData(byte[] rawData, int iOffset, int iRawLen) {

            // Packets that arrive while DeviceEnabled is false are dropped, not queued.
            if (m_bDeviceEnabled == false) {
                return;
            }

            synchronized (semMSRTrackDataQueue) {

                int i = 0;
                byte rawMSRData[] = new byte[iRawLen];
                for (i = 0; i < iRawLen; i++) {
                    rawMSRData[i] = rawData[iOffset + i];
                }

                fjD25SRmsr.this.logMsg(" <fjD25SRmsr.fjD25SRMSREvents> Add MSR data packet to Input Queue - length: " + String.valueOf(rawMSRData.length), 0);
                logDebugBuf(" <fjD25SRmsr.fjD25SRMSREvents> MSR data ", rawMSRData);

                MSRTrackDataQueue.addElement(rawMSRData);

                synchronized (semSem2Access) {
                    m_Semaphore2.setEvent(m_EvtDataQueued);
                }
            }
        }

        /**
         * Keeps iOffset + iRawLen bytes starting at index 0, so any bytes before iOffset are kept
         * too; for example, offset 2 and length 30 copy rawData[0..31]. The ready flag is set only
         * after the copy, so waitForMagageData never returns on a half-filled buffer.
         */
        @Override
        public void receiveManageData(byte[] rawData, int iOffset, int iRawLen) {

            fjD25SRmsr.this.logMsg(String.valueOf((new StringBuffer(" <fjD25SRmsr.fjD25SRMSREvents> Manageability data packet length: ")).append(iRawLen + iOffset)), 0);


            m_ManageData = new byte[iRawLen + iOffset];
            m_ManageDataLength = iRawLen + iOffset;
            for (int i = 0; i < m_ManageDataLength; i++) {
                m_ManageData[i] = rawData[i];
            }
            m_bManageDataReceived = true;

            // Builds a space-separated hex dump for the log, one byteToHex pair per byte.
            String s = "";
            for (int i = 0; i < iRawLen + iOffset; i++) {
                s = String.valueOf(s) + String.valueOf(byteToHex(rawData[i])) + " ";
            }
            fjD25SRmsr.this.logMsg(" <fjD25SRmsr.fjD25SRMSREvents> Manage data packet = " + String.valueOf(s), 0);

        }

        @Override
        public void receiveKBDError(int iError) {
        }
    }

    /**
     * This class provides the input thread
     */
    protected static class InputThread extends Thread {

        int iByteRead;
        int rc;
        int iEvtIndex;
        /**
         * The service whose queues, semaphores and flags this thread uses. The class is static, so
         * the link is passed in explicitly.
         */
        private final fjD25SRmsr outer;

        public InputThread(fjD25SRmsr outer) {

            this.outer = outer;
            iByteRead = 0;
            rc = 0;
            iEvtIndex = 0;
        }

        /**
         * Joins packets into one record per swipe. The first packet opens a record. Each later
         * wake, whether it brings a packet or is a timeout with an empty queue, counts as one more
         * track until m_iMaxNumTracks is reached. With 3 tracks, packets of A, B and C bytes form
         * one record of A+B+C bytes. If only A arrives, two timeouts close the record with A
         * bytes, and ckParseMSRData then marks it failed because its length is not 337.
         */
        public void run() {

            outer.logMsg(" <fjD25SRmsr.InputThread> Input Thread Start ", 0);
            // Buffer for the record being built; a fresh array is made at each first packet, and
            // resize grows it for later ones.
            byte rawMSRData[] = new byte[10];
            int iRC;
            int iRawLength = 0;
            int iEvtIndex = 0;
            // Both timeouts are 200, so iEvtTimeout holds the same value whichever branch assigns
            // it.
            int iEvtTimeoutDefault = 200;
            int iEvtTimeout = iEvtTimeoutDefault;
            int iEvtWaitNextTrackTimeout = 200;
            int iCallbackEvtIndex = 0;
            byte tmpMSRData[] = new byte[10];
            int iTmpLength = 0;
            boolean bExpectNextTrack = false;
            int iNumTracks = 0;

            // The loop exits on m_bTerminated, which close sets before it wakes m_Semaphore2. The
            // test right after the wait lets the thread leave on that wake without reading the
            // queue.
            while (outer.m_bTerminated == false) {

                // wait for event and timeout or be released from callback
                iCallbackEvtIndex = outer.m_Semaphore2.waitForMultipleObjects(iEvtTimeout);
                if (outer.m_bTerminated) {
                    break;
                }

                // Resetting here means the next wait blocks until a new packet arrives or the
                // timeout runs out.
                if (iCallbackEvtIndex != -1) {  // released from callback, note it is semaphore number zero
                    synchronized (outer.semSem2Access) {
                        outer.m_Semaphore2.resetEvent(outer.m_EvtDataQueued);
                    }
                }

                // get one data packet from MSRTrackDataQueue
                iTmpLength = 0;
                // At most one packet is taken per wake. Packets still queued after the reset are
                // taken on later wakes, including timeouts.
                synchronized (outer.semMSRTrackDataQueue) {
                    if (outer.MSRTrackDataQueue.size() > 0) {

                        Object obj = outer.MSRTrackDataQueue.firstElement();
                        tmpMSRData = (byte[]) obj;
                        iTmpLength = tmpMSRData.length;
                        outer.MSRTrackDataQueue.removeElementAt(0);

                        outer.logMsg("<fjD25SRmsr.InputThread> received MSR data from Input Queue, length = " + String.valueOf(iTmpLength), 0);
                    }
                }

                // A callback wake that finds the queue empty is not counted as a track, whereas a
                // timeout is counted once a record is open.
                if ((iTmpLength <= 0) && (iCallbackEvtIndex != -1)) // released by callback but no data in input queue
                {
                    continue;
                }

                if (bExpectNextTrack) {  // already get first track  in the rawMSRData

                    // copy data to MSRData
                    if (iTmpLength > 0) {
                        // Grows the record to the old length plus the new packet, then appends the
                        // packet; for example, 112 bytes held plus 112 new gives 224.
                        rawMSRData = (byte[]) resize(rawMSRData, iTmpLength + iRawLength);
                        System.arraycopy(tmpMSRData, 0, rawMSRData, iRawLength, iTmpLength);
                        iRawLength += iTmpLength;
                    }

                    // Counts this wake even when it brought no data, so timeouts can also close a
                    // record.
                    iNumTracks++;
                    // Below m_iMaxNumTracks, the record stays open for more packets.
                    if (iNumTracks != outer.m_iMaxNumTracks) {
                        continue;
                    }

                    // the end of one dataEvent: (1) parser; (2) finish
                    iEvtTimeout = iEvtTimeoutDefault;

                    // Check MSR Data for Error
                    iRC = outer.ckParseMSRData(rawMSRData);
                    // For a record whose length is not 337, ckParseMSRData has just overwritten
                    // its first six bytes. The queued array therefore carries failed statuses,
                    // which the run loop's own check reads again.
                    synchronized (outer.semMSRInputQueue) {
                        // An error marker is put at the head of the queue only when the queue
                        // already holds entries. On an empty queue the failed swipe is queued
                        // alone. The marker is a whole record whose track 1 status is 99, the
                        // status value that convertHardError maps to -111.
                        if ((iRC != 0) && (outer.MSRInputQueue.size() > 0)) {
                            byte b[] = new byte[337];
                            b[0] = 99;
                            outer.MSRInputQueue.insertElementAt(b, 0);
                        }
                        outer.MSRInputQueue.addElement(rawMSRData);
                        // Every record is queued, good or not, but only records that pass the
                        // check count toward DataCount; failed ones reach the run loop as error
                        // events.
                        if (iRC == 0) {
                            outer.m_DataCount++;
                        }
                    }

                    // Drops the reference so the next record starts in a fresh array; the array
                    // now in MSRInputQueue is not written again here.
                    if (rawMSRData != null) {
                        rawMSRData = null;
                    }
                    iEvtTimeout = iEvtTimeoutDefault;
                    // Back to waiting for the first packet of the next swipe.
                    bExpectNextTrack = false;
                    iNumTracks = 0;

                } else {  // first track in  tmpMSRData

                    // A timeout with no open record does nothing.
                    if (iTmpLength > 0) {

                        // copy data to MSRData
                        rawMSRData = new byte[iTmpLength];
                        // Opens a new record and starts its track count at one.
                        iRawLength = iTmpLength;
                        System.arraycopy(tmpMSRData, 0, rawMSRData, 0, iRawLength);
                        iEvtTimeout = iEvtWaitNextTrackTimeout; // wait next track data
                        iNumTracks++;
                        bExpectNextTrack = true;
                    }
                }
            }
        }    // end run
    }

    protected String m_strCheckHealthText = "";
    protected int m_iCapPowerReporting = JposConst.JPOS_PR_NONE;
    protected int m_iPowerNotify = JposConst.JPOS_PN_DISABLED;
    protected int m_iPowerState = JposConst.JPOS_PS_UNKNOWN;
    protected boolean m_bCapISO;
    protected boolean m_bCapJISOne;
    protected boolean m_bCapJISTwo;
    protected boolean m_bCapTransmitSentinels;
    protected boolean m_bTransmitSentinels;
    protected boolean m_bTransmitSentinelsConfig = false;
    /**
     * Each lock is its own String instance. semMSRInputQueue guards MSRInputQueue, semSem1Access
     * and semSem2Access serialise set and reset calls on the two semaphores, and semMSRProperty
     * guards the parsed card fields and DataEventEnabled.
     */
    final Object semMSRInputQueue = new String("MSR InputQueue Semaphore");
    final Object semSem1Access = new String("Semaphore1 Access");
    final Object semSem2Access = new String("Semaphore2 Access");
    final Object semMSRProperty = new String("MSR Property Semaphore");
    protected boolean m_bCapCompareFirmwareVersion = false;
    protected boolean m_bCapUpdateFirmware = false;
    protected boolean m_bCapUpdateStatistics = false;
    protected int m_iCapWritableTracks = 0;
    protected int m_iEncodingMaxLength = 0;
    protected int m_iTracksToWrite = 0;

    /**
     * Reads iLen bytes at iOffset as an unsigned little-endian value; the bytes 0x34, 0x12 give
     * 0x1234, which is 4660.
     */
    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) {
        int iResult = 0;
        for (int j = 0; j < iLen; j++) {
            iResult = iResult + ((byteArray[j + iOffset] & 0xff) << 8 * j);
        }
        return iResult;
    }

    /**
     * Returns two lowercase hex digits for the byte's unsigned value. For a negative b, ~(-b)+1
     * equals b again, and & 255 leaves the unsigned value: -1 gives 255, shown as ff. Values below
     * 16 get a leading 0, so 10 gives 0a.
     */
    protected String byteToHex(byte b) {
        int j;
        if (b < 0) {
            j = ((~(b * -1)) + 1) & 255;
        } else {
            j = b;
        }
        String hexStr = Integer.toHexString(j);
        if (j < 16) {
            hexStr = "0" + String.valueOf(hexStr);
        }
        return hexStr;
    }

    /**
     * Base callback. It ignores scan codes, keylock, manageability data and errors, and it puts
     * MSR packets straight into MSRInputQueue as whole records. claim installs fjD25SRMSREvents,
     * which overrides the packet and manageability handlers.
     */
    protected class MSREvents implements fjnativekbdevents {

        @Override
        public void receiveScanCode(int iScanCode) {
        }

        @Override
        public void receiveKeylockPosition(int iKeylockPosition) {
        }

        /**
         * Copies iRawLen - 1 bytes from iOffset, leaving the last byte out, so 10 bytes in give 9
         * queued. The append and the wake happen under semMSRInputQueue, with semSem2Access nested
         * inside it.
         */
        @Override
        public void receiveMSRData(byte[] rawData, int iOffset, int iRawLen) {
            int i = 0;

            if (m_bDeviceEnabled == false) {
                return;
            }

            byte rawMSRData[] = new byte[iRawLen - 1];
            for (i = 0; i < iRawLen - 1; i++) {
                rawMSRData[i] = rawData[iOffset + i];
            }

            synchronized (semMSRInputQueue) {
                MSRInputQueue.addElement(rawMSRData);

                synchronized (semSem2Access) {
                    m_Semaphore2.setEvent(m_EvtDataQueued);
                }
            }
        }

        @Override
        public void receiveManageData(byte[] rawData, int iOffset, int iRawLen) {
        }

        @Override
        public void receiveKBDError(int iError) {
        }
    }

    /**
     * Used by the property getters, so their values reach the log only when DEBUG is true.
     */
    protected void logDebugMsg(String msg, int iLevel) {

        if (DEBUG == true) {
            super.logMsg(msg, iLevel);
        }
    }

     /**
      * Writes a hex dump only when both trace and DEBUG are on. Buffers under 256 bytes, or
      * buffers of any size when large-buffer trace is on, print in full. Others print the first
      * 200 and the last 56 bytes around a dotted line; a 337-byte record, for example, shows bytes
      * 0-199 and 281-336.
      */
     protected void logDebugBuf(String title, byte[] buf ) {
     
        if (m_bEnableTrace != true || DEBUG != true) {
            return;
        }

        if (m_bEnableTraceLargeBuffer == true || buf.length < 256) {
            String s = "";
            for (int index = 0; index < buf.length; index++) {
                s = String.valueOf(s) + String.valueOf(byteToHex(buf[index])) + " ";
            }
            logMsg(title, 0);
            logMsg("" + String.valueOf(s), 0);
        } else {
            String s = "";
            for (int index = 0; index < 200; index++) {
                s = String.valueOf(s) + String.valueOf(byteToHex(buf[index])) + " ";
            }
            logMsg(title, 0);
            logMsg("" + String.valueOf(s), 0);
            s = "";
            for (int index = buf.length - 56; index < buf.length; index++) {
                s = String.valueOf(s) + String.valueOf(byteToHex(buf[index])) + " ";
            }
            logMsg(".............", 0);
            logMsg("" + String.valueOf(s), 0);
        }
    }

    /**
     * Re-encodes track 1 characters in place. Each byte except the last becomes its value minus
     * 0x20, kept to six bits, with an odd parity bit in bit 6, and is XORed into an LRC. The last
     * slot is then overwritten with that LRC, encoded the same way. The start sentinel '%' (0x25)
     * becomes 0x05 plus parity 0x40, giving 0x45, the start code that checkTrack1 tests. Always
     * returns 0.
     */
    protected int Track1Raw(byte[] MSRBuffer, int startoffset, int length) {
        byte ucLrc;
        byte ucParity;
        int i;

        byte temp[] = new byte[length];
        for (i = 0; i < length; i++) {
            temp[i] = MSRBuffer[startoffset + i];
        }
        logDebugBuf("    Track1Raw:", temp);

        ucLrc = 0;

        for (i = 0; i < (length - 1); i++) {
            byte ucByte = (byte) ((ucParity = (byte) ((MSRBuffer[startoffset + i] - 0x20) & 0x3F)) & 0x3F);

            // These three steps XOR bits 0-5 into bit 0 and invert the result, giving a parity bit
            // that makes the count of set bits odd. 0x05 has two set bits, so its parity bit is 1.
            ucParity ^= ucParity >> 3;
            ucParity ^= (ucParity >> 1) ^ (ucParity >> 2);
            ucParity ^= 0x01;
            ucByte |= ((ucParity << 6) & 0x40);
            ucLrc ^= ucByte;
            MSRBuffer[startoffset + i] = ucByte;
        }

        // The LRC character takes its parity bit by the same rule, computed on the XOR of all the
        // six-bit values.
        byte ucByte = (byte) ((ucParity = (byte) (ucLrc & 0x3F)) & 0x3F);

        ucParity ^= ucParity >> 3;
        ucParity ^= (ucParity >> 1) ^ (ucParity >> 2);
        ucParity ^= 0x01;

        ucByte |= ((ucParity << 6) & 0x40);
        MSRBuffer[startoffset + i] = ucByte;

        byte temp1[] = new byte[length];
        for (i = 0; i < length; i++) {
            temp1[i] = MSRBuffer[startoffset + i];
        }
        logDebugBuf("    Track1Raw:", temp1);

        return 0;
    }

    /**
     * Same scheme for tracks 2 and 3 with four data bits: subtract 0x30, keep the low nibble, put
     * odd parity in bit 4, and end with an LRC in the last slot. The sentinel ';' (0x3B) gives
     * 0x0B with parity 0, and '?' (0x3F) gives 0x0F plus 0x10, which is 0x1F. These are the start
     * and stop codes that checkTrack23 tests.
     */
    protected int Track23Raw(byte[] Track23Buffer, int startoffset, int length) {
        byte ucLrc;
        byte ucParity;

        byte temp[] = new byte[length];
        for (int i = 0; i < length; i++) {
            temp[i] = Track23Buffer[startoffset + i];
        }
        logDebugBuf("    Track23Raw:", temp);

        ucLrc = 0;
        int i;

        for (i = 0; i < (length - 1); i++) {
            byte ucByte = (byte) ((ucParity = (byte) ((Track23Buffer[startoffset + i] - 0x30) & 0x0F)) & 0x0F);

            // Folds bits 0-3 into bit 0 and inverts the result, so bit 4 makes the set-bit count
            // odd.
            ucParity ^= ucParity >> 2;
            ucParity ^= ucParity >> 1;
            ucParity ^= 0x01;
            ucByte |= ((ucParity << 4) & 0x10);
            ucLrc ^= ucByte;
            Track23Buffer[startoffset + i] = ucByte;
        }

        byte ucByte = (byte) ((ucParity = (byte) (ucLrc & 0x0F)) & 0x0F);

        ucParity ^= ucParity >> 2;
        ucParity ^= ucParity >> 1;
        ucParity ^= 0x01;
        ucByte |= ((ucParity << 4) & 0x10);
        Track23Buffer[startoffset + i] = ucByte;

        byte temp1[] = new byte[length];
        for (i = 0; i < length; i++) {
            temp1[i] = Track23Buffer[startoffset + i];
        }
        logDebugBuf("    Track23Raw:", temp1);

        return 0;
    }

    /**
     * Checks an encoded track 1 buffer and returns a code. It returns 201 if the first byte is not
     * 0x45, and 202 if the byte before the LRC slot is not 0x1F. It returns 203 when the per-byte
     * parity test fails, and 204 if the XOR of all bytes' six data bits, LRC included, is not
     * zero. Otherwise it returns 0.
     */
    protected int checkTrack1(byte[] MSRBuffer, int startoffset, int length) {
        if (MSRBuffer[startoffset] != 0x45) {
            return 201;   // bad start 
        }

        if (MSRBuffer[startoffset + length - 2] != 0x1F) {
            return 202;    /* bad stop */
        }

        byte ucLrc = 0;
        for (int i = 0; i < length; i++) {
            byte ucParity;
            ucLrc ^= (ucParity = MSRBuffer[startoffset + i]);
            ucParity ^= ucParity >> 3;
            ucParity ^= (ucParity >> 1) ^ (ucParity >> 2);
            ucParity ^= 0x01;

            if ((ucParity >> 6) != (ucParity & 0x01)) {
                logMsg("  <fjD25SRmsr.checkTrack1> parity error ", 0);
                return 203;    /* parity error */
            }
        }

        if ((ucLrc & 0x3F) > 0) {
            logMsg("  <fjD25SRmsr.checkTrack1> LRC error ", 0);
            return 204;    /* LRC error */
        }

        return 0;
    }

    /**
     * Same checks for tracks 2 and 3 with four-bit data: start code 0x0B, stop code 0x1F before
     * the LRC, parity in bit 4, and an LRC over the low nibble.
     */
    protected int checkTrack23(byte[] Track23Buffer, int startoffset, int length) {
        if (Track23Buffer[startoffset] != 0x0B) {
            return 201;   // bad start 
        }

        if (Track23Buffer[startoffset + length - 2] != 0x1F) {
            return 202;    /* bad stop */
        }

        byte ucLrc = 0;
        for (int i = 0; i < length; i++) {
            byte ucParity;
            ucLrc ^= (ucParity = Track23Buffer[startoffset + i]);
            ucParity ^= ucParity >> 2;
            ucParity ^= ucParity >> 1;
            ucParity ^= 0x01;

            if ((ucParity >> 4) != (ucParity & 0x01)) {
                logMsg("  <fjD25SRmsr.checkTrack23> parity error ", 0);
                return 203;    /* parity error */
            }
        }

        if ((ucLrc & 0x0F) > 0) {
            logMsg("  <fjD25SRmsr.checkTrack23> LRC error ", 0);
            return 204;    /* LRC error */
        }
        return 0;
    }

    /**
     * Subscribes the callback with the native handler, then reads the firmware version. open must
     * come first, and a second claim returns at once without subscribing again. An IOException
     * from the subscribe becomes E_FAILURE and leaves the service unclaimed; the firmware values
     * are read only after a subscribe succeeds.
     */
    @Override
    public void claim(int timeout) throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fD25SRjmsr.claim> service not opened");
        }

        if (m_bClaimed) {
            return;
        }

        /*
         set up event callback
         */
        setEventCallBack();

        // Device index 2 here matches the index passed to enableTrace, unSubscribe and directIO's
        // trace calls.
        try {
            nativeKBDHandler.subscribeKBD(2, /*device_index */
            MSRCallback, /* evtCallback */
            jposEntry);

            nativeKBDHandler.enableTrace(2, m_bEnableTrace);
        } catch (IOException ioe) {

            throw new JposException(JposConst.JPOS_E_FAILURE, "<fjD25SRmsr.claim> failed - " + ioe.getMessage());
        }

        m_bClaimed = true;

        m_iFirmwareMajorVersion = nativeKBDHandler.getFirmwareMajorVersion();
        m_iFirmwareMiddleVersion = nativeKBDHandler.getFirmwareMiddleVersion();
        m_iFirmwareMinorVersion = nativeKBDHandler.getFirmwareMinorVersion();

        logMsg("<fjD25SRmsr.claim> FirmwareMajorVersion = "
                + String.valueOf(m_iFirmwareMajorVersion), 0);
        logMsg("<fjD25SRmsr.claim> FirmwareMiddleVersion = "
                + String.valueOf(m_iFirmwareMiddleVersion), 0);
        logMsg("<fjD25SRmsr.claim> FirmwareMinorVersion = "
                + String.valueOf(m_iFirmwareMinorVersion), 0);
    }

    /**
     * Maps device track statuses to result codes. 0 stays 0, 1 becomes JPOS_E_FAILURE, and 99
     * becomes -111, which the run loop reports as an EL_INPUT_DATA error. Any other value passes
     * through unchanged, so 202 stays 202.
     */
    private int convertHardError(int error) {
        int work;

        switch (error) {
            case 0:
                work = 0;
                break;
            case 1:
                work = JposConst.JPOS_E_FAILURE;
                break;
            case 99:
                work = -111;
                break;
            default:
                work = error;
        }
        return work;
    }

    /**
     * Reads MaxNumTracks and TransmitSentinels after the base settings. MaxNumTracks is reset to 3
     * first, and a value other than 2 or 3 is logged and ignored, leaving 3. A non-numeric
     * MaxNumTracks throws NumberFormatException out of this method. TransmitSentinels is true only
     * for the text true, in any letter case, and takes effect at the next open.
     */
    @Override
    protected void getConfig(JposEntry je) {
        super.getConfig(je);

        m_iMaxNumTracks = 3;

        if (je != null) {
            if (je.hasPropertyWithName("MaxNumTracks")) {
                int temp = new Integer((String) je.getPropertyValue("MaxNumTracks"));
                if ((temp != 2) && (temp != 3)) {
                    logMsg("" + String.valueOf((new StringBuffer(
                            "<fjD25SRmsr.getConfig> invalid MaxNumTracks = ")).append(temp).append(
                            "using default of 2")), 0);
                } else {
                    m_iMaxNumTracks = temp;
                    logMsg("<fjD25SRmsr.getConfig> MaxNumTracks = "
                            + String.valueOf(m_iMaxNumTracks), 0);
                }
            }

            if (je.hasPropertyWithName("TransmitSentinels")) {
                m_bTransmitSentinelsConfig = new Boolean((String) je.getPropertyValue("TransmitSentinels")).booleanValue();
                logMsg("<fjD25SRmsr.getConfig> -- TransmitSentinels = "
                        + String.valueOf(m_bTransmitSentinelsConfig), 0);
            }            
        }
    }

    /**
     * Returns the value that open took from configuration, or the one setTransmitSentinels set
     * last.
     */
    @Override
    public boolean getTransmitSentinels() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack3Data> service not opened");
        }

        logMsg("  <fjD25SRmsr.getTransmitSentinels> Enabled = "
                + String.valueOf(m_bTransmitSentinels), 0);
        return m_bTransmitSentinels;
    }

    /**
     * Fetches the native wrapper only while none is held, so a later open reuses it unless close
     * has cleared it. A null wrapper ends open with E_FAILURE.
     */
    protected void initKBDHandler() throws JposException {
        logMsg("  <fjD25SRmsr.initKBDHandler>", 0);

        // create KBD native wrapper 
        if (nativeKBDHandler == null) {
            logMsg("  <fjD25SRmsr.initKBDHandler> - New wrapper", 0);
            nativeKBDHandler = com.elralia.jpos.fjnativeiokbd.fjD25SRkbdhandler.getFJD25SRNativeKBDWrapper();

            if (nativeKBDHandler == null) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "<fjD25SRmsr.initKBDHandler> fail to create KBD native library");
            }
        }
    }

    /**
     * Resets every parsed field to an empty string and every track array to length zero under
     * semMSRProperty, so getters see empty values instead of the last card's data.
     */
    protected void initMSRData() {
        synchronized (semMSRProperty) {

            m_strAccountNumber = "";
            m_strExpirationDate = "";
            m_strFirstName = "";
            m_strMiddleInitial = "";
            m_strServiceCode = "";
            m_strSuffix = "";
            m_strSurname = "";
            m_strTitle = "";
            m_Track1Data = new byte[0];
            m_Track1DiscretionaryData = new byte[0];
            m_Track2Data = new byte[0];
            m_Track2DiscretionaryData = new byte[0];
            m_Track3Data = new byte[0];
            m_Track4Data = new byte[0];
        }
    }

    protected void KBDOutput(int Command) throws JposException {
        byte KBCommand[] = {0};
    }

    /**
     * Prepares a closed service in this order: configuration, native handler, queues, property
     * defaults, the two semaphores with their events, then the run loop thread and InputThread.
     * The semaphores must exist before either thread starts, since both threads wait on them at
     * once. Opening an open service throws E_ILLEGAL. The run loop starts before MSRTrackDataQueue
     * is created, but the loop reads only MSRInputQueue.
     */
    @Override
    public void open(String logicalName, EventCallbacks cb) throws JposException {

        if (m_iState != JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.open> Service already opened");
        }

        getConfig(jposEntry);

        initKBDHandler();

        m_DCCallBack = cb;
        if (MSRInputQueue == null) {
            MSRInputQueue = new Vector();
        }

        // 7 selects tracks 1, 2 and 3.
        m_iTracksToRead = 7;
        m_bDataEventEnabled = false;
        m_bDeviceEnabled = false;
        m_bClaimed = false;
        m_bFreezeEvents = false;
        m_bDecodeData = true;
        m_bParseDecodeData = true;
        m_bAutoDisabled = false;
        m_bTerminated = false;
        m_iErrorReportingType = 0;

        m_bCapISO = true;
        m_bCapJISOne = false;
        m_bCapJISTwo = false;
        m_bCapTransmitSentinels = true;

        // The configured TransmitSentinels value becomes the starting property value on each open.
        if (m_bTransmitSentinelsConfig) {
            logMsg("<fjD25SRmsr.Open> -- m_bTransmitSentinels = true -- from Config", 0);
            m_bTransmitSentinels = true;      
        } else {
            m_bTransmitSentinels = false;    
        }

        initMSRData();
        // Fresh semaphores and events are made on each open, so a closed and reopened service
        // starts with no event set.
        m_Semaphore1 = new semhandle();
        m_Semaphore2 = new semhandle();
        m_EvtTerminateDataThread = new eventhandle(false, false);
        m_EvtDataQueued = new eventhandle(false, false);
        m_EvtDataEventEnabled = new eventhandle(false, false);
        m_Sem1Events = new eventhandle[2];
        m_Sem2Events = new eventhandle[1];
        m_Sem1Events[0] = m_EvtTerminateDataThread;
        m_Sem1Events[1] = m_EvtDataEventEnabled;
        m_Semaphore1.setSemaphore(m_Sem1Events);
        m_Sem2Events[0] = m_EvtDataQueued;
        m_Semaphore2.setSemaphore(m_Sem2Events);
        (new Thread(this)).start();

        // The state becomes IDLE only after the run loop is started. That loop waits on
        // m_Semaphore1 and takes no records until data events are enabled.
        m_iState = JposConst.JPOS_S_IDLE;
        m_bCapTransmitSentinels = true;

        if (MSRTrackDataQueue == null) {
            MSRTrackDataQueue = new Vector();
        }

        // InputThread is created only when no reference is held; close clears the reference after
        // signalling the thread to stop.
        if (inputThread == null) {
            inputThread = new InputThread(this);
            inputThread.start();
        }

        m_DataCount = 0;
    }

    /**
     * Releases the device if claimed, signals both threads to stop, then drops the semaphores,
     * queues, native handler and application callbacks. Closing a closed service throws E_ILLEGAL.
     */
    @Override
    public void close() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.close> service is not opened");
        }

        if (m_bClaimed) {
            release();
        }

        // The flag is set before the events, so each thread sees it as soon as it wakes.
        m_bTerminated = true;

        synchronized (semSem1Access) {
            m_Semaphore1.setEvent(m_EvtTerminateDataThread);
        }

        synchronized (semSem2Access) {
            m_Semaphore2.setEvent(m_EvtDataQueued);
        }

        m_iState = JposConst.JPOS_S_CLOSED;
        m_EvtTerminateDataThread = null;
        m_EvtDataQueued = null;
        m_EvtDataEventEnabled = null;
        m_Sem1Events = null;
        m_Sem2Events = null;
        m_Semaphore1 = null;
        m_Semaphore2 = null;
        // The queues become null here, and open creates them again because it tests for null.
        synchronized (semMSRInputQueue) {
            if (MSRInputQueue.size() > 0) {
                MSRInputQueue.removeAllElements();
            }
            MSRInputQueue = null;
        }

        if (nativeKBDHandler != null) {
            nativeKBDHandler.enableTrace(2, false);
            nativeKBDHandler = null;
        }

        m_DCCallBack = null;

        inputThread = null;
        synchronized (semMSRTrackDataQueue) {
            if (MSRTrackDataQueue.size() > 0) {
                MSRTrackDataQueue.removeAllElements();
            }        
            MSRTrackDataQueue = null;
        }
    }

    /**
     * Disables the device and data events, unsubscribes from the native handler and empties both
     * queues; it needs an opened, claimed service. An IOException from unSubscribe becomes
     * E_FAILURE, by which point the device and data events are already disabled and the service is
     * still claimed.
     */
    @Override
    public void release() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.release> service not opened");
        }

        if (!m_bClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjD25SRmsr.release> service is not claimed");
        }

        // Disabling first makes the callbacks drop packets that arrive while the unsubscribe is in
        // progress.
        setDeviceEnabled(false);
        setDataEventEnabled(false);

        try {
            nativeKBDHandler.unSubscribe(2);
        } catch (IOException ioe) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "<fjD25SRmsr.release> fail to unsubscribe KBD service event handler");
        }

        if (MSRCallback != null) {
            MSRCallback = null;
        }

        synchronized (semMSRInputQueue) {
            if (MSRInputQueue.size() > 0) {
                MSRInputQueue.removeAllElements();
            }
        }
        m_bClaimed = false;
        synchronized (semMSRTrackDataQueue) {
            if (MSRTrackDataQueue.size() > 0) {
                MSRTrackDataQueue.removeAllElements();
            }
        }
    }

    /**
     * Empties both queues, returns the state to IDLE and zeroes DataCount; it needs an opened,
     * claimed service. The run loop calls it after error events, which is how JPOS_S_ERROR goes
     * back to IDLE.
     */
    @Override
    public void clearInput() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.clearInput> service not opened");
        }

        if (!m_bClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjD25SRmsr.clearInput> service is not claimed");
        }

        synchronized (semMSRInputQueue) {
            MSRInputQueue.removeAllElements();
        }

        m_iState = JposConst.JPOS_S_IDLE;


        synchronized (semMSRTrackDataQueue) {
            if (MSRTrackDataQueue.size() > 0) {
                MSRTrackDataQueue.removeAllElements();
            }
        }

        synchronized (semMSRInputQueue) {
            if (MSRInputQueue.size() > 0) {
                MSRInputQueue.removeAllElements();
            }
            m_DataCount = 0;
        }

    }

    protected void decodeTrack1Data() {
        byte DecodedData[] = new byte[m_Track1Data.length];

        for (int iCount = 0; iCount < m_Track1Data.length; iCount++) {
            DecodedData[iCount] = m_Track1Data[iCount];
        }

        for (int i = 0; i < DecodedData.length; i++) {
            m_Track1Data[i] = DecodedData[i];
        }
    }

    protected void decodeTrack23Data(byte[] Track23Data) {
        byte DecodedData[] = new byte[Track23Data.length];
        for (int iCount = 0; iCount < Track23Data.length; iCount++) {
            DecodedData[iCount] = Track23Data[iCount];
        }

        for (int i = 0; i < DecodedData.length; i++) {
            Track23Data[i] = DecodedData[i];
        }

    }

    protected int ckErrorMSRData(byte MSRData[]) {
        int iNumTrack = 0;
        int iLen = 0;
        int iRC = 0;
        int iTrackID = 0;
        int iTrackLen = 0;
        int iTrackDataOffset = 0;
        int iTrackStatus = 0;
        int iDataLen = 0;
        int j = 0;
        int iDataOffset = 0;
        int MSRLength = MSRData.length;

        return 0;
    }

    /*
     check MSR Data
     0     - successful
     -111  - input data error
     other - error code
     */
    protected int ckParseMSRData(byte MSRData[]) {
        
        int iNumTrack = 0;
        int iLen = 0;
        int iRC = 0;
        int iTrackID = 0;
        int iTrackLen = 0;
        int iTrackDataOffset = 0;
        int iTrackStatus = 0;
        int iDataLen = 0;
        int j = 0;
        int iDataOffset = 0;
        // Record layout read here: bytes 0-2 hold the statuses and bytes 3-5 the lengths of tracks
        // 1 to 3.
        int MSRLength = MSRData.length;
        int t_Track1Status = 0;
        int t_Track2Status = 0;
        int t_Track3Status = 0;
        int t_Track4Status = 0;

        // a packet of unexpected length is marked as failed on all tracks
        if (MSRLength != 337) {
            // These writes land in the caller's array, so the record InputThread queued keeps the
            // failed statuses. Status 1 maps to JPOS_E_FAILURE.
            MSRData[0] = 0x1;
            MSRData[1] = 0x1;
            MSRData[2] = 0x1;
            MSRData[3] = 0x0;
            MSRData[4] = 0x0;
            MSRData[5] = 0x0;            
        }

        // Statuses are read as signed bytes here, so 0x63 is 99 and any value above 0x7F is
        // negative.
        t_Track1Status = MSRData[0];
        t_Track2Status = MSRData[1];
        t_Track3Status = MSRData[2];

            iTrackID = 1;
            iTrackStatus = t_Track1Status;
            iTrackLen = MSRData[3];

            // Status 0x63 (99) ends the check at once with -111, whatever TracksToRead holds.
            if ((iTrackStatus != 0) && (iTrackStatus == 0x63)) {
                logMsg("" + String.valueOf((new StringBuffer(
                        "<fjD25SRmsr.ckParseMSRData> EL_INPUT_DATA; id = ")).append(iTrackID).append(
                        " status = ").append(iTrackStatus)), 0);
                return convertHardError(iTrackStatus);
            }

            // Under ErrorReportingType 0, a requested track with a nonzero status fails the whole
            // check at once; for example, status 1 returns JPOS_E_FAILURE here. Under type 1, the
            // converted status is kept and tested at the end.
            if ((m_iTracksToRead & 0x01) == 0x01) {
                if ((iTrackStatus != 0) && (m_iErrorReportingType == 0)) {
                    logMsg("" + String.valueOf((new StringBuffer(
                            "<fjD25SRmsr.ckParseMSRData> bad data; id = ").append(iTrackID).append(
                            " status = ").append(iTrackStatus))), 0);
                    return convertHardError(iTrackStatus);
                }

                t_Track1Status = convertHardError(iTrackStatus);


                // The track 1 length must be 0-79. A length byte of 0x80 or more reads as negative
                // and also fails. A bad length returns 202 under either reporting type.
                if ((iTrackLen < 0) || (iTrackLen > 79)) {
                    logMsg("<fjD25SRmsr.ckParseMSRData> invalid track1 length", 0);
                    return 202;
                }

            }

            iTrackID = 2;
            iTrackStatus = t_Track2Status;
            iTrackLen = MSRData[4];

            if ((iTrackStatus != 0) && (iTrackStatus == 0x63)) {
                logMsg("" + String.valueOf((new StringBuffer(
                        "<fjD25SRmsr.ckParseMSRData> EL_INPUT_DATA; id = ").append(iTrackID).append(
                        " status = ").append(iTrackStatus))), 0);
                return convertHardError(iTrackStatus);
            }

            if ((m_iTracksToRead & 0x02) == 0x02) {


                if ((iTrackStatus != 0) && (m_iErrorReportingType == 0)) {
                    logMsg("" + String.valueOf((new StringBuffer(
                            "<fjD25SRmsr.ckParseMSRData> bad data; id = ").append(iTrackID).append(
                            " status = ").append(iTrackStatus))), 0);
                    return convertHardError(iTrackStatus);
                }

                t_Track2Status = convertHardError(iTrackStatus);

                // Track 2 follows the same rules with a length limit of 40.
                if ((iTrackLen < 0) || (iTrackLen > 40)) {
                    logMsg("<fjD25SRmsr.ckParseMSRData> invalid track2 length", 0);
                    return 202;
                }


            }

            iTrackID = 3;
            iTrackStatus = t_Track3Status;

            iTrackLen = MSRData[5];

            if ((iTrackStatus != 0) && (iTrackStatus == 0x63)) {


                logMsg("" + String.valueOf((new StringBuffer(
                        "<fjD25SRmsr.ckParseMSRData> EL_INPUT_DATA; id = ").append(iTrackID).append(
                        " status = ").append(iTrackStatus))), 0);
                return convertHardError(iTrackStatus);
            }

            if ((m_iTracksToRead & 0x04) == 0x04) {
                if ((iTrackStatus != 0) && (m_iErrorReportingType == 0)) {

                    logMsg("" + String.valueOf((new StringBuffer(
                            "<fjD25SRmsr.ckParseMSRData> bad data; id = ").append(iTrackID).append(
                            " status = ").append(iTrackStatus))), 0);
                    return convertHardError(iTrackStatus);
                }

                t_Track3Status = convertHardError(iTrackStatus);

                // Track 3 follows the same rules with a length limit of 107.
                if ((iTrackLen < 0) || (iTrackLen > 107)) {


                    logMsg("<fjD25SRmsr.parseMSRData> invalid track3 length", 0);
                    return 202;
                }

            }


        // Only tracks in TracksToRead count here. An unread track keeps its raw status byte, but
        // it is not looked at, so a failed status on a track outside the mask does not change the
        // result.
        if ((t_Track1Status == 0 || (m_iTracksToRead & 0x01) == 0)
                && (t_Track2Status == 0 || (m_iTracksToRead & 0x02) == 0)
                && (t_Track3Status == 0 || (m_iTracksToRead & 0x04) == 0)) {
            return 0;
        }

        // Reached only under ErrorReportingType 1, when a requested track kept a nonzero status;
        // for example, TracksToRead 3 with a track 2 status of 1 returns JPOS_E_FAILURE.
        return JposConst.JPOS_E_FAILURE;
    }

    /**
     * Fills the track arrays and, when asked, the parsed card fields from a record, and sets
     * m_TrackNStatus for each track. Track n's data starts at (n-1)*110 + 7: byte 7 for track 1,
     * 117 for track 2 and 227 for track 3, ending at 337. Only m_iMaxNumTracks tracks are walked,
     * so with 2 the track 3 status stays as the caller left it. Returns 0 only if all three
     * statuses are 0; otherwise it returns JPOS_E_FAILURE or an early code below. The run loop
     * calls it under semMSRProperty.
     */
    protected int parseMSRData(byte MSRData[]) {
        int iNumTrack = 0;
        int iRC = 0;
        int iTrackID = 0;
        int iTrackLen = 0;
        int iTrackDataOffset = 0;
        int iTrackStatus = 0;
        int iDataLen = 0;
        int j = 0;
        int iDataOffset = 0;
        int MSRLength = MSRData.length;

        // a packet of unexpected length is marked as failed on all tracks
        if (MSRLength != 337) {
            // Marks a record of the wrong length as failed on all tracks, as ckParseMSRData does.
            MSRData[0] = 0x1;
            MSRData[1] = 0x1;
            MSRData[2] = 0x1;
            MSRData[3] = 0x0;
            MSRData[4] = 0x0;
            MSRData[5] = 0x0;            
        }
        for (iNumTrack = 0; iNumTrack < m_iMaxNumTracks; iNumTrack++) {
            iTrackID = iNumTrack + 1;
            // The status is read unsigned here (& 0xFF), unlike in ckParseMSRData.
            iTrackStatus = MSRData[iNumTrack] & 0xFF;
            if (iTrackStatus == 0) {
                iTrackLen = MSRData[iNumTrack + 3];
                // The data offset is set only for a good status; a failed track breaks out of the
                // switch before the offset is used.
                iTrackDataOffset = iNumTrack * 110 + 7;
            } else {
                iTrackLen = MSRData[iNumTrack + 3];
            }

            if ((iTrackStatus != 0) && (iTrackStatus == 0x63)) {
                logMsg("" + String.valueOf((new StringBuffer(
                        "<fjD25SRmsr.parseMSRData> EL_INPUT_DATA; id = ").append(iTrackID).append(
                        " status = ").append(iTrackStatus))), 0);
                return convertHardError(iTrackStatus);
            }
            switch (iTrackID) {
                case 1:
                    if ((m_iTracksToRead & 0x01) == 0x01) {
                        if ((iTrackStatus != 0) && (m_iErrorReportingType == 0)) {
                            logMsg("" + String.valueOf((new StringBuffer(
                                    "<fjD25SRmsr.ckParseMSRData> bad data; id = ").append(iTrackID).append(
                                    " status = ").append(iTrackStatus))), 0);
                            return convertHardError(iTrackStatus);
                        }
                        m_Track1Status = convertHardError(iTrackStatus);

                        // Under reporting type 1 a failed track keeps its converted status, and
                        // its data stays the empty array from initMSRData.
                        if (m_Track1Status != 0) {
                            break;
                        }

                        // The track must hold 4 to 79 bytes; a length of 3, for example, sets
                        // status 202 and leaves the track empty.
                        if (!(iTrackLen > 0 && iTrackLen <= 79
                                && iTrackLen > 3 && m_Track1Status == 0)) {
                            logMsg("<fjD25SRmsr.parseMSRData> invalid track1 length", 0);
                            m_Track1Status = 202;
                            break;
                        }

                        // With sentinels, the whole track is copied from its first byte. Without
                        // them, the first and last bytes (the start and end sentinels) are
                        // dropped. A length of 40 gives 40 bytes from offset 0, or 38 bytes from
                        // offset 1.
                        if (m_bTransmitSentinels) {
                            iDataLen = (iTrackLen - 0);
                            j = 0;
                        } else {
                            iDataLen = (iTrackLen - 2);
                            j = 1;
                        }

                        // Raw mode copies one extra byte, the slot that Track1Raw then overwrites
                        // with the LRC; with sentinels off and a length of 40, that makes 39
                        // bytes.
                        if (m_bDecodeData == false) {
                            iDataLen += 1;
                        }
                        m_Track1Data = new byte[iDataLen];


                        for (int i = 0; i < iDataLen; i++) {
                            m_Track1Data[i] = MSRData[iTrackDataOffset + j++];
                        }

                        if (m_bDecodeData) {
                            decodeTrack1Data();    

                            // When the start sentinel is kept, parsing begins just past it, so
                            // parseTrack1Data always starts at the format code.
                            if (m_bParseDecodeData) {
                                logMsg("<fjD25SRmsr.parseMSRData> Parse Decode Data Track 1", 0);
                                if (m_bTransmitSentinels) {
                                    iDataOffset = 1;  // process with start sentinel
                                } else {
                                    iDataOffset = 0; // process without start sentinel
                                }
                                parseTrack1Data(iDataOffset);
                            }
                        } else {
                            // In raw mode the copied characters are re-encoded with parity and an
                            // LRC instead of being parsed.
                            Track1Raw(m_Track1Data, 0, (byte) iDataLen);
                        }                        
                    } else {
                        m_Track1Status = 0;
                    }
                    break;
                case 2:
                    if ((m_iTracksToRead & 0x02) == 0x02) {
                        if ((iTrackStatus != 0) && (m_iErrorReportingType == 0)) {
                            logMsg("" + String.valueOf((new StringBuffer(
                                    "<fjD25SRmsr.ckParseMSRData> bad data; id = ").append(iTrackID).append(
                                    " status = ").append(iTrackStatus))), 0);
                            return convertHardError(iTrackStatus);
                        }

                        m_Track2Status = convertHardError(iTrackStatus);

                        if (m_Track2Status != 0) {
                            break;
                        }

                        // Same rules as track 1, with a limit of 40 bytes.
                        if (!(iTrackLen > 0 && iTrackLen <= 40
                                && iTrackLen > 3 && m_Track2Status == 0)) {
                            logMsg("<fjD25SRmsr.parseMSRData> invalid track2 length", 0);
                            m_Track2Status = 202;
                            break;
                        }

                        if (m_bTransmitSentinels) {
                            iDataLen = (iTrackLen - 0);
                            j = 0;
                        } else {
                            iDataLen = (iTrackLen - 2);
                            j = 1;
                        }
                        if (m_bDecodeData == false) {
                            iDataLen += 1;
                        }

                        m_Track2Data = new byte[iDataLen];
                        for (int i = 0; i < iDataLen; i++) {
                            m_Track2Data[i] = MSRData[iTrackDataOffset + j++];
                        }

                        if (m_bDecodeData) {
                            decodeTrack23Data(m_Track2Data); 
                            if (m_bParseDecodeData) {
                                logMsg("<fjD25SRmsr.parseMSRData> Parse Decode Data Track 2", 0);
                                if (m_bTransmitSentinels) {
                                    iDataOffset = 1; // process with start sentinel
                                } else {
                                    iDataOffset = 0; // process without start sentinel
                                }                                
                                // Runs after track 1. parseTrack2Data first clears the account
                                // number, expiration date and service code, so track 2's values
                                // replace track 1's, or leave them empty if track 2 does not
                                // parse.
                                parseTrack2Data(iDataOffset);
                            }
                        } else {
                            Track23Raw(m_Track2Data, 0, (byte) iDataLen);
                        }
                    } else {
                        m_Track2Status = 0;
                    }
                    break;
                case 3:
                    if ((m_iTracksToRead & 0x04) == 0x04) {
                        if ((iTrackStatus != 0) && (m_iErrorReportingType == 0)) {
                            logMsg("" + String.valueOf((new StringBuffer(
                                    "<fjD25SRmsr.ckParseMSRData> bad data; id = ").append(iTrackID).append(
                                    " status = ").append(iTrackStatus))), 0);
                            return convertHardError(iTrackStatus);
                        }
                        m_Track3Status = convertHardError(iTrackStatus);

                        if (m_Track3Status != 0) {
                            break;
                        }

                        // Same rules again, with a limit of 107 bytes.
                        if (!(iTrackLen > 0 && iTrackLen <= 107
                                && iTrackLen > 3 && m_Track3Status == 0)) {
                            logMsg("<fjD25SRmsr.parseMSRData> invalid track3 length", 0);
                            m_Track3Status = 202;
                            break;
                        }

                        if (m_bTransmitSentinels) {
                            iDataLen = (iTrackLen - 0);
                            j = 0;
                        } else {
                            iDataLen = (iTrackLen - 2);
                            j = 1;
                        }
                        if (m_bDecodeData == false) {
                            iDataLen += 1;
                        }

                        m_Track3Data = new byte[iDataLen];

                        for (int i = 0; i < iDataLen; i++) {
                            m_Track3Data[i] = MSRData[iTrackDataOffset + j++];
                        }

                        // Track 3 is decoded or raw-encoded, but it is never parsed into fields.
                        if (m_bDecodeData) {
                            decodeTrack23Data(m_Track3Data);
                        } else {
                            Track23Raw(m_Track3Data, 0, iDataLen);
                        }
                    } else {
                        m_Track3Status = 0;
                    }
                    break;
                default:

                    logMsg("<fjD25SRmsr.parseMSRData> invalid track ID", 0);
                    return 201;
            }
        }

        // Tracks outside TracksToRead were set to 0 above, so only tracks that were read can make
        // this fail.
        if (m_Track1Status == 0 && m_Track2Status == 0 && m_Track3Status == 0) {
            return 0;
        } else {
            return JposConst.JPOS_E_FAILURE;
        }
    }

    /**
     * Parses a format-B track 1 into account number, surname, first name, middle initial, title,
     * expiration date, service code and discretionary data. iOffset must point at the format code
     * 'B'; anything else leaves every field unchanged. Example with sentinels off, data B1234
     * 5678^ABC/DE^2512101XYZ (28 bytes): account 12345678 with the space removed, surname ABC,
     * first name DE, expiration 2512, service code 101, discretionary data XYZ.
     */
    protected void parseTrack1Data(int iOffset) {
        int iLength = 0;
        int iCount = 0;

        iLength = m_Track1Data.length;

        logMsg("  <fjD25SRmsr.parseTrack1Data> length = " + String.valueOf(iLength), 0);

        if (iOffset < 0 || iOffset >= iLength || m_Track1Data[iOffset] != 'B') {
            return;
        }

        // The fields are cleared only after the format code is accepted.
        m_strAccountNumber = "";
        m_strFirstName = "";
        m_strSurname = "";
        m_strMiddleInitial = "";
        m_strTitle = "";
        m_strExpirationDate = "";
        m_strServiceCode = "";
        m_strSuffix = "";

        iOffset++;

        // The account number is at most 20 bytes and must end at '^'. With no '^' in that span,
        // the method stops with only the fields cleared.
        for (iCount = 0; (iCount < 20) && ((iOffset + iCount) < iLength); iCount++) {
            if (m_Track1Data[iOffset + iCount] == '^') {
                break;
            }

        }

        if (((iOffset + iCount) >= iLength) || (m_Track1Data[iOffset + iCount] != '^')) {
            logMsg("  <fjD25SRmsr.parseTrack1Data> invalid data", 0);
            return;
        }
        // At least 12 bytes must lie outside the account number; the example has 28 - 9 = 19.
        if ((iLength - iCount) < 12) {
            logMsg("  <fjD25SRmsr.parseTrack1Data> invalid data", 0);
            return;
        }
        m_strAccountNumber = new String(m_Track1Data, iOffset, iCount); // remove the spaces from the account number

        // Removes the spaces, so 1234 5678 becomes 12345678.
        byte[] tempBuf = m_strAccountNumber.getBytes();
        byte[] tempBuf2 = new byte[iCount];

        int jj = 0;
        int iAccountLen = Math.min(iCount, tempBuf.length);
        for (int ii = 0; ii < iAccountLen; ii++) {
            if (tempBuf[ii] != ' ') {
                tempBuf2[jj] = tempBuf[ii];
                jj++;
            }
        }
        m_strAccountNumber = new String(tempBuf2, 0, jj);
        iOffset += (iCount + 1);

        // The surname runs to '/', '^' or '?', or to the end of the data; in the example it is
        // ABC, ending at the '/' at index 14.
        for (iCount = 0; iCount < iLength - iOffset; iCount++) {
            if ((m_Track1Data[iOffset + iCount] == '/') || (m_Track1Data[iOffset + iCount] == '^') || (m_Track1Data[iOffset + iCount] == '?')) {
                break;
            }

        }
        m_strSurname = new String(m_Track1Data, iOffset, iCount);
        iOffset += iCount;

        // A '/' here introduces the given-name part; a '^' or '?' means there is none.
        if ((iOffset < iLength) && (m_Track1Data[iOffset] != '^') && (m_Track1Data[iOffset] != '?')) {

            iOffset++;

            // First name: up to 26 bytes, ending at '^', a space or '.'.
            for (iCount = 0; (iCount < 26) && ((iOffset + iCount) < iLength); iCount++) {
                if ((m_Track1Data[iOffset + iCount] == '^') || (m_Track1Data[iOffset + iCount] == ' ') || (m_Track1Data[iOffset + iCount] == '.')) {
                    break;
                }
            }

            m_strFirstName = new String(m_Track1Data, iOffset, iCount);
            iOffset += iCount;

            // After any spaces, a single uppercase letter A-Z becomes the middle initial; DE F,
            // for example, gives the initial F.
            if ((iOffset < iLength) && (m_Track1Data[iOffset] == ' ')) {
                for (; (iOffset < iLength) && (m_Track1Data[iOffset] == ' '); iOffset++) {
                    ;
                }
                if ((iOffset < iLength) && (m_Track1Data[iOffset] >= 'A') && (m_Track1Data[iOffset] <= 'Z')) {

                    m_strMiddleInitial = new String(m_Track1Data, iOffset, 1);
                    iOffset++;
                }
            }

            // A '.' introduces the title, up to 26 bytes ending at '^' or a space.
            if ((iOffset < iLength) && (m_Track1Data[iOffset] == '.')) {

                iOffset++;

                for (iCount = 0; (iCount < 26) && ((iOffset + iCount) < iLength); iCount++) {
                    if ((m_Track1Data[iOffset + iCount] == '^') || (m_Track1Data[iOffset + iCount] == ' ')) {
                        break;
                    }
                }

                m_strTitle = new String(m_Track1Data, iOffset, iCount);
                iOffset += iCount;

            }

            if ((iOffset < iLength) && (m_Track1Data[iOffset] != '^')) {

                // skip to the next separator, at most up to offset 50
                for (; (iOffset < iLength) && (m_Track1Data[iOffset] != '^') && (iOffset < 50); iOffset++) {
                }
            }
        }

        // Steps over the '^' before the expiration date. Each of the next two fields is taken only
        // if enough bytes remain, so a short track leaves them empty.
        iOffset++;

        if ((iLength - iOffset) >= 4) {
            m_strExpirationDate = new String(m_Track1Data, iOffset, 4);
            iOffset += 4;
        }
        if ((iLength - iOffset) >= 3) {
            m_strServiceCode = new String(m_Track1Data, iOffset, 3);
            iOffset += 3;
        }

        // iEnd leaves out the last byte when sentinels are sent, since it is the end sentinel.
        // The discretionary data keeps its previous value when nothing is left after the service
        // code.
        int iEnd = m_bTransmitSentinels ? 1 : 0;
        // In the example this gives 28 - 25 - 0 = 3 bytes, XYZ.
        if ((iLength - iOffset - iEnd) > 0) {
            m_Track1DiscretionaryData = new byte[iLength - iOffset - iEnd];
            for (int j = 0; j < (iLength - iOffset - iEnd); j++) {
                m_Track1DiscretionaryData[j] = m_Track1Data[iOffset + j];
            }
        }
    }   // parseTrack1Data

    /**
     * Parses track 2 into account number, expiration date, service code and discretionary data,
     * clearing the first three before it starts. Example with sentinels off, data
     * 1234567890123456=2512101ABC (27 bytes): the account is the 16 bytes before '=', the
     * expiration 2512, the service code 101 and the discretionary data ABC.
     */
    protected void parseTrack2Data(int iOffset) {
        int iCount = 0;
        
        m_strAccountNumber = "";
        m_strExpirationDate = "";
        m_strServiceCode = "";

        int iLength = m_Track2Data.length;

        logMsg("  <fjD25SRmsr.parseTrack2Data> length = " + String.valueOf(iLength), 0);

        // Scans at most 20 bytes for '=' or '?'. Running off the end of the data logs invalid data
        // and returns with the fields cleared.
        for (iCount = 0; (iCount < 20) && ((iOffset+iCount) < iLength)
                && (m_Track2Data[iOffset + iCount] != '=')
                && (m_Track2Data[iOffset + iCount] != '?'); iCount++) {
        }

        if ((iOffset+iCount) >= iLength) {
            logMsg("  <fjD25SRmsr.parseTrack2Data> invalid data", 0);
            return;
        }

        // When 20 bytes pass without a separator the account number stays empty, but parsing
        // continues.
        if ((m_Track2Data[iOffset + iCount] == '=') || (m_Track2Data[iOffset + iCount] == '?')) {
            m_strAccountNumber = new String(m_Track2Data, iOffset, iCount);
        }
        
        // At least 7 bytes must lie outside the account number; the example has 27 - 16 = 11.
        if ((iLength - iCount) < 7) {
            logMsg("  <fjD25SRmsr.parseTrack2Data> warning: no separator; no service code; no exp date", 0);
            return;
        }

        // Moves past the separator; the example continues at index 17.
        iOffset += (iCount + 1);



        if ((iLength - iOffset) >= 4) {
            m_strExpirationDate = new String(m_Track2Data, iOffset, 4);
            iOffset += 4;
        }
        if ((iLength - iOffset) >= 3) {
            m_strServiceCode = new String(m_Track2Data, iOffset, 3);
            iOffset += 3;
        }

        // As in parseTrack1Data, the end sentinel is left out when sentinels are sent; the example
        // keeps 27 - 24 - 0 = 3 bytes.
        int iEnd = m_bTransmitSentinels ? 1 : 0;
        if ((iLength - iOffset - iEnd) > 0) {
            m_Track2DiscretionaryData = new byte[iLength - iOffset - iEnd];
            for (int j = 0; j < (iLength - iOffset - iEnd); j++) {
                m_Track2DiscretionaryData[j] = m_Track2Data[iOffset + j];
            }
        }
    }

    /**
     * Returns a new array of the same element type with newLength slots, holding the old contents
     * at the front; a 112-byte array resized to 224 keeps its 112 bytes, followed by zeros.
     */
    private static Object resize(Object array, int newLength) {
        return resize(array, 0, newLength);
    }

    /**
     * Copies min(oldLength - offset, newLength) elements, so shrinking truncates and growing
     * leaves default values in the new tail.
     */
    private static Object resize(Object array, int offset, int newLength) {
        Class c = array.getClass();
        Object newArray = Array.newInstance(c.getComponentType(), newLength);
        int oldLength = Array.getLength(array);
        System.arraycopy(array, offset, newArray, 0, Math.min(oldLength - offset, newLength));
        return newArray;
    }

    /**
     * Dispatch loop started by open. It blocks on m_Semaphore1 until the terminate or data-enabled
     * event is set. Then, while data events are enabled and not frozen, it takes one record from
     * MSRInputQueue, checks it again with ckParseMSRData and fires either a DataEvent or an
     * ErrorEvent through m_DCCallBack. The loop turns data events off before each DataEvent, so
     * the application must enable them again to get the next one.
     */
    @Override
    public void run() {

        byte rawMSRData[] = new byte[256];
        int iRC = 0;
        int iRawLength = 0;
        int iEvtIndex = 0;

        while (!m_bTerminated) {

            iEvtIndex = m_Semaphore1.waitForMultipleObjects(-1);
            // The wait result is read as bits, and bit 0 wins over bit 1; a result of 3 stops the
            // loop.
            if ((iEvtIndex & 1) == 1) {    // event thread terminate
                break;
            }
            // Without bit 1 the loop sleeps and waits again.
            if ((iEvtIndex & 2) != 2) {     // no data enable event
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
                continue;
            }

            if (m_bTerminated) {
                break;
            }
            // While events are frozen or disabled, records stay queued; nothing is dropped while
            // waiting.
            if (m_bDataEventEnabled == false || m_bFreezeEvents) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            } else {

                iRawLength = 0;
                int iQuesize = 0;
                synchronized (semMSRInputQueue) {
                    iQuesize = MSRInputQueue.size();
                    if (iQuesize > 0) {

                        Object obj = MSRInputQueue.firstElement();
                        rawMSRData = (byte[]) obj;
                        iRawLength = rawMSRData.length;
                        MSRInputQueue.removeElementAt(0);

                        logMsg("<fjD25SRmsr.thread> received MSR data from Input Queue, length = " + String.valueOf(iRawLength), 0);
                        logDebugBuf(" <fjD25SRmsr.thread> MSR data packet = ", rawMSRData);
                    }
                }

                // With an empty queue, the loop only sleeps 200 and waits again.
                if (iQuesize > 0) {

                    // Check MSR Data for Error
                    iRC = ckParseMSRData(rawMSRData);

                    // All per-track statuses are zeroed before parsing, so tracks beyond
                    // m_iMaxNumTracks read as good.
                    if (iRC == 0) {  // no error from ckParseMSRData
                        m_Track1Status = 0;
                        m_Track2Status = 0;
                        m_Track3Status = 0;
                        m_Track4Status = 0;

                        logMsg("<fjD25SRmsr.thread> Parse MSR Data " + String.valueOf(iRawLength), 0);

                        // decode data and  assign member string according to Parse.DecodeData property
                        synchronized (semMSRProperty) {
                            // initMSRData and parseMSRData run under one hold of semMSRProperty,
                            // so getters that take the lock never see a set that is half cleared
                            // and half filled.
                            initMSRData();
                            parseMSRData(rawMSRData);
                        }

                        logMsg("<fjD25SRmsr.thread> Parse MSR Return Code = " + String.valueOf(iRC), 0);

                        // The status packs one track length per byte: track 1 in bits 0-7, track 2
                        // in bits 8-15 and track 3 in bits 16-23. Lengths of 76, 37 and 0 give 76
                        // + 37*256 = 9548. A swipe that leaves every track empty fires no event.
                        int iDataEventStatus = 0;
                        if (m_Track1Data.length > 0) {
                            iDataEventStatus += m_Track1Data.length;
                        }
                        if (m_Track2Data.length > 0) {
                            iDataEventStatus += m_Track2Data.length << 8;
                        }
                        if (m_Track3Data.length > 0) {
                            iDataEventStatus += m_Track3Data.length << 16;
                        }

                        //fire data event  
                        if (iDataEventStatus != 0) {

                            // Turning data events off also resets the event this loop waits on, so
                            // no further record is taken until the application enables them again.
                            try {
                                setDataEventEnabled(false);
                            } catch (JposException jpe) {
                            }

                            if (m_bAutoDisabled) {
                                try {
                                    setDeviceEnabled(false);
                                } catch (JposException jpe) {

                                }
                            }

                            logMsg("" + String.valueOf((new StringBuffer(
                                    "<fjD25SRmsr.thread> fires data event - Event Status = ").append(iDataEventStatus).append(" DataEventEnabled = ").append(m_bDataEventEnabled))), 0);

                            // The record has left the queue, so DataCount drops by one per
                            // DataEvent.
                            m_DataCount--;


                            DataEvent de = new DataEvent("MSR", iDataEventStatus);
                            m_DCCallBack.fireDataEvent(de);

                            logMsg("<fjD25SRmsr.thread> Return from Data event", 0);
                        }

                    } else if (m_iErrorReportingType == 0) {
                        if (iRC == -111) {   //EL_INPUT_DATA_ERROR
                            // -111 comes from a status of 99, such as the marker record that
                            // InputThread inserts. The ErrorEvent suggests CONTINUEINPUT, and the
                            // input is cleared only if the handler answers CLEAR.
                            m_iState = JposConst.JPOS_S_ERROR;

                            logMsg("<fjD25SRmsr.thread> fires error event - locus = EL_INPUT_DATA card level", 0);
                            int iErrorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
                            ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_INPUT_DATA, iErrorResponse);

                            m_DCCallBack.fireErrorEvent(ee);

                            logMsg("<fjD25SRmsr.thread> Return from error event - Card level", 0);

                            if (ee.getErrorResponse() == JposConst.JPOS_ER_CLEAR) {
                                try {
                                    clearInput();
                                } catch (JposException jpe) {
                                }
                            }

                        } else {

                            //EL_INPUT_DATA_CARD
                            m_iState = JposConst.JPOS_S_ERROR;

                            logMsg("<fjD25SRmsr.thread> fires error event - Card level", 0);

                            // Any other code, such as JPOS_E_FAILURE or 202 for a bad length, goes
                            // out as the extended code with locus EL_INPUT and response CLEAR. The
                            // input is then cleared whatever the handler answers.
                            int iErrorResponse = JposConst.JPOS_ER_CLEAR;
                            ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_FAILURE, iRC, JposConst.JPOS_EL_INPUT, iErrorResponse);

                            m_DCCallBack.fireErrorEvent(ee);

                            logMsg("<fjD25SRmsr.thread> Return from error event - Card level", 0);

                            try {
                                clearInput();
                            } catch (JposException jpe) {
                            }

                        }
                    } else if (iRC == -111) {   //EL_INPUT_DATA_ERROR
                        // Under track-level reporting, the -111 case is handled as at card level.
                        m_iState = JposConst.JPOS_S_ERROR;

                        logMsg("<fjD25SRmsr.thread> fires error event - locus = EL_INPUT_DATA track level", 0);
                        int iErrorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
                        ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_INPUT_DATA, iErrorResponse);

                        m_DCCallBack.fireErrorEvent(ee);

                        logMsg("<fjD25SRmsr.thread> Return from error event - Track level", 0);

                        if (ee.getErrorResponse() == JposConst.JPOS_ER_CLEAR) {
                            try {
                                clearInput();
                            } catch (JposException jpe) {
                            }
                        }

                    } else {
                        //EL_INPUT_DATA_TRACK
                        initMSRData();

                        // Parses again with zeroed statuses, so each read track's result lands in
                        // m_TrackNStatus and the good tracks' data is set before the event fires.
                        m_Track1Status = 0;
                        m_Track2Status = 0;
                        m_Track3Status = 0;
                        m_Track4Status = 0;

                        synchronized (semMSRProperty) {
                            parseMSRData(rawMSRData);
                        }

                        // Packs one status per byte: track 1 in bits 0-7, track 2 in bits 8-15 and
                        // track 3 in bits 16-23. A track 2 status of 1 converts to JPOS_E_FAILURE
                        // (111) and gives 111 << 8 = 28416; a track 1 length failure alone gives
                        // 202.
                        int iErrorEventStatus = 0;
                        iErrorEventStatus += m_Track1Status;
                        iErrorEventStatus += m_Track2Status << 8;
                        iErrorEventStatus += m_Track3Status << 16;

                        logMsg("<fjD25SRmsr.thread> fires error event - track level, Error Code = " + String.valueOf(iErrorEventStatus), 0);
                        int iErrorResponse = JposConst.JPOS_ER_CLEAR;
                        ErrorEvent ee = new ErrorEvent("MSR", JposConst.JPOS_E_EXTENDED, iErrorEventStatus, JposConst.JPOS_EL_INPUT, iErrorResponse);

                        m_DCCallBack.fireErrorEvent(ee);

                        logMsg("<fjD25SRmsr.thread> Return from error event - Track level - RspCode = ER_CLEAR", 0);
                        try {
                            clearInput();
                        } catch (JposException jpe) {
                        }
                    }
                    // After any record, the loop sleeps 100 here and 200 more below before the
                    // next wait.
                    if (rawMSRData != null) {
                        rawMSRData = null;
                    }

                    logDebugMsg("<fjD25SRmsr.thread> rawMSRData = null", 0);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Creates the callback on the first claim and keeps it until release clears it.
     */
    protected void setEventCallBack() throws JposException {
        if (MSRCallback == null) {
            MSRCallback = new fjD25SRMSREvents();
        }
    }

    /**
     * Polls m_bManageDataReceived every 100 ms for up to iTimeOutSec seconds, so 2 gives 20 polls.
     * It returns either way, so the caller must test the flag itself.
     */
    protected void waitForMagageData(int iTimeOutSec) {
        int retries = iTimeOutSec * 10;
        while (m_bManageDataReceived == false && retries > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                /* ignore exception */
            }
            retries--;
        }
    }

    /**
     * Requests three manageability packets, waiting up to 2 seconds for each, and builds the
     * statistics from fixed offsets; values from a packet that never arrives stay N/A.
     * statistics[0] carries the request in and the formatted result out. Needs an opened, claimed
     * service with statistics reporting.
     */
    @Override
    public void retrieveStatistics(String[] statistics) throws JposException {
        String Req = "";

        String U_List = "";
        String M_List = "";
        String E_List = "";
        
        String szInstallDate = "N/A";
        String szModel = "Type";
        String szInterface = "USB";
        String szSerialNo = "N/A";
        String szManufactureDate = "N/A";
        String szFWLoadDate = "N/A";
        String szFWVersion = "N/A";
        String szHoursPoweredCount = "N/A";
        String szCommunicationErrorCount = "N/A";
        String szGoodReadCount = "N/A";
        String szFailedReadCount = "N/A";
        String szType = " ";
        String szTotalReadCount = "N/A";
        String sStats = "";
        int iTemp = 0;

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fD25SRjmsr.retrieveStatistics> service not opened");
        }
        if (!m_bClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fD25SRjmsr.retrieveStatistics> service not claimed");
        }
        if (!m_bCapStatisticsReporting) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fD25SRjmsr.retrieveStatistics> not supported");
        }

        Req = statistics[0];
        logMsg("<fjD25SRmsr.retrieveStatistics> Req= " + String.valueOf(statistics[0]), 0);

        // The flag is cleared before each request, so a packet from an earlier request is not
        // taken as this answer.
        m_bManageDataReceived = false;
        KBDOutput(10);
        waitForMagageData(2);

        if (m_bManageDataReceived) {
            // First reply: serial number in bytes 5-10, manufacture date in 11-20, firmware
            // version in 21-24, and powered hours as a little-endian int at 25.
            szSerialNo = new String(m_ManageData, 5, 6);
            logMsg("<fjD25SRmsr.retrieveStatistics M-1> szSerialNo= " + String.valueOf(szSerialNo), 0);

            szManufactureDate = new String(m_ManageData, 11, 10);
            logMsg("<fjD25SRmsr.retrieveStatistics M-1> szManufactureDate= " + String.valueOf(szManufactureDate), 0);

            szFWVersion = new String(m_ManageData, 21, 4);
            logMsg("<fjD25SRmsr.retrieveStatistics M-1> szFWVersion= " + String.valueOf(szFWVersion), 0);

            iTemp = constructInt(m_ManageData, 25);
            logMsg("<fjD25SRmsr.retrieveStatistics M-1> iTemp= " + String.valueOf(iTemp), 0);

            szHoursPoweredCount = Integer.toString(iTemp);
            logMsg("<fjD25SRmsr.retrieveStatistics M-1> szHoursPoweredCount= " + String.valueOf(szHoursPoweredCount), 0);

            szInterface = "USB";

        }

        m_bManageDataReceived = false;
        KBDOutput(11);
        waitForMagageData(2);

        if (m_bManageDataReceived) {
            // Second reply: the model is in bytes 5-16.
            szModel = new String(m_ManageData, 5, 12);
        }

        m_bManageDataReceived = false;
        KBDOutput(13);
        waitForMagageData(2);

        if (m_bManageDataReceived) {
            // Third reply: total reads at offset 6 and failed reads at 14, with good reads derived
            // as total minus failed, so 100 and 4 give 96. Byte 5 selects the type text.
            iTemp = constructInt(m_ManageData, 6);
            szTotalReadCount = Integer.toString(iTemp);

            int iTotalReads = iTemp;

            iTemp = constructInt(m_ManageData, 14);
            szFailedReadCount = Integer.toString(iTemp);

            iTemp = iTotalReads - iTemp;
            szGoodReadCount = Integer.toString(iTemp);

            szType = "";

            if (m_ManageData[5] == 0x03) {
                szType = "JIS 1/2";
            }
            if (m_ManageData[5] == 0x04) {
                szType = "ISO 1/2/3";
            }
        }

        // Create list with User statistics only
        U_List = "";
        // Each list is a run of name,value pairs separated by commas, with a trailing comma.
        U_List = String.valueOf(U_List) + String.valueOf((new StringBuffer(
                "GoodReadCount,")).append(szGoodReadCount).append(","));
        U_List = String.valueOf(U_List) + String.valueOf((new StringBuffer(
                "FailedReadCount,")).append(szFailedReadCount).append(","));
        U_List = String.valueOf(U_List) + String.valueOf((new StringBuffer(
                "HoursPoweredCount,")).append(szHoursPoweredCount).append(","));
        U_List = String.valueOf(U_List) + String.valueOf((new StringBuffer(
                "CommunicationErrorCount,")).append(szCommunicationErrorCount).append(","));

        // Create list for Manufacturer statistics - if any
        M_List = "";
        M_List = String.valueOf(M_List) + String.valueOf((new StringBuffer(
                "Type,")).append(szType).append(","));
        M_List = String.valueOf(M_List) + String.valueOf((new StringBuffer(
                "TotalReadCount,")).append(szTotalReadCount).append(","));

        // Device descriptors - Last one
        E_List = "";
        // Descriptor values in a fixed order: version, device category, manufacturer, model,
        // serial number, manufacture date, firmware, interface and install date.
        E_List = String.valueOf(E_List) + "1.10,";
        E_List = String.valueOf(E_List) + "MSR,";
        E_List = String.valueOf(E_List) + "Acmetek,";
        E_List = String.valueOf(E_List) + String.valueOf((new StringBuffer(
                String.valueOf(szModel)).append(",")));
        E_List = String.valueOf(E_List) + String.valueOf((new StringBuffer(
                String.valueOf(szSerialNo)).append(",")));
        E_List = String.valueOf(E_List) + String.valueOf((new StringBuffer(
                String.valueOf(szManufactureDate)).append(",")));
        E_List = String.valueOf(E_List) + String.valueOf((new StringBuffer(
                String.valueOf(szFWVersion)).append(",")));
        E_List = String.valueOf(E_List) + String.valueOf((new StringBuffer(
                String.valueOf(szInterface)).append(",")));
        E_List = String.valueOf(E_List) + String.valueOf((new StringBuffer(
                String.valueOf(szInstallDate)).append(",")));

        // Builds the reply from the request text and the three lists; the result replaces the
        // request in statistics[0].
        sStats = FormatStatistics(Req, U_List, M_List, E_List, "");
        statistics[0] = sStats;
        logMsg("<fjD25SRmsr.retrieveStatistics> stats = " + String.valueOf(statistics[0]), 0);
    }

    /**
     * Reads four bytes at offset as a little-endian int. The bytes 01 00 00 00 give 1, and a top
     * byte of 0x80 or more gives a negative value.
     */
    public int constructInt(byte[] in, int offset) {
        int ret = (in[offset + 3] & 0xFF);
        ret = (ret << 8) | (in[offset + 2] & 0xFF);
        ret = (ret << 8) | (in[offset + 1] & 0xFF);
        ret = (ret << 8) | (in[offset + 0] & 0xFF);
        return ret;
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        return m_bCapStatisticsReporting;
    }

    /**
     * Counts swipes that passed InputThread's check and have not yet produced a DataEvent.
     */
    @Override
    public int getDataCount() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getDataCount> service not opened");
        }

        return m_DataCount;
    }

    /**
     * Takes effect on the next record parsed; track data already filled keeps its current form.
     */
    @Override
    public void setTransmitSentinels(boolean transmitSentinels) throws JposException {

        if (m_bCapTransmitSentinels != true) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.setTransmitSentinels> not supported");
        }

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setTransmitSentinels> service not opened");
        }

        m_bTransmitSentinels = transmitSentinels;
    }

    /**
     * Throws E_ILLEGAL while m_iCapWritableTracks is 0.
     */
    @Override
    public void writeTracks(byte[][] data, int timeout) throws JposException {
        if (m_iCapWritableTracks == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.writeTracks> not supported");
        }
    }

    /**
     * Clears the parsed fields and track arrays; queued records are left as they are.
     */
    @Override
    public void clearInputProperties() throws JposException {
        initMSRData();
    }

    @Override
    public void updateFirmware(String data) throws JposException {
        if (m_bCapUpdateFirmware == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.updateFirmware> not supported");
        }
    }

    @Override
    public void compareFirmwareVersion(String file, int[] result) throws JposException {
        if (m_bCapCompareFirmwareVersion == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.compareFirmwareVersion> not supported");
        }
    }

    @Override
    public void updateStatistics(String statistics) throws JposException {
        if (m_bCapUpdateStatistics == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.updateStatistics> not supported");
        }
    }

    /**
     * Reset requires both the statistics-reporting and the update-statistics capabilities.
     */
    @Override
    public void resetStatistics(String statistics) throws JposException {
        if ((m_bCapStatisticsReporting == false) || (m_bCapUpdateStatistics == false)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.resetStatistics> not supported");
        }
    }

    @Override
    public void setParseDecodeData(boolean parseDecodeData) throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setParseDecodeData> service not opened");
        }

        m_bParseDecodeData = parseDecodeData;
    }

    /**
     * Enabling notification is refused while no power reporting is offered, and any change is
     * refused while the device is enabled.
     */
    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        if ((m_iCapPowerReporting == JposConst.JPOS_PR_NONE) && (powerNotify == JposConst.JPOS_PN_ENABLED)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.setPowerNotify> not supported");
        }

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setPowerNotify> service not opened");
        }

        if (m_bDeviceEnabled == true) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.setPowerNotify> device is enabled");
        }

        m_iPowerNotify = powerNotify;
    }

    @Override
    public int getCapPowerReporting() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getCapPowerReporting> service not opened");
        }
        return m_iCapPowerReporting;
    }

    /**
     * Stores the mask as given, without a range check; it applies from the next record checked.
     */
    @Override
    public void setTracksToRead(int tracksToRead) throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setTracksToRead> service not opened");
        }

        m_iTracksToRead = tracksToRead;
    }

    @Override
    public int getTracksToRead() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTracksToRead> service not opened");
        }

        logMsg("  <fjD25SRmsr.getTracksToRead> Tracks = " + String.valueOf(m_iTracksToRead), 0);
        return m_iTracksToRead;
    }

    @Override
    public int getPowerNotify() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getPowerNotify> service not opened");
        }

        return m_iPowerNotify;
    }

    @Override
    public int getPowerState() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getPowerState> service not opened");
        }

        return m_iPowerState;
    }

    @Override
    public String getServiceCode() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getServiceCode> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getServiceCode> Service Code = " + String.valueOf(m_strServiceCode), 0);

        synchronized (semMSRProperty) {
            return m_strServiceCode;
        }
    }

    @Override
    public int getState() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getState> service not opened");
        }

        return m_iState;
    }

    /**
     * Parsing never sets the suffix, so it stays the empty string from initMSRData.
     */
    @Override
    public String getSuffix() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getSuffix> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getSuffix> Suffix = " + String.valueOf(m_strSuffix), 0);

        synchronized (semMSRProperty) {
            return m_strSuffix;
        }
    }

    @Override
    public String getSurname() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getSurname> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getSurname> Sur Name = " + String.valueOf(m_strSurname), 0);

        synchronized (semMSRProperty) {
            return m_strSurname;
        }
    }

    @Override
    public String getTitle() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTitle> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getTitle> Title = " + String.valueOf(m_strTitle), 0);

        synchronized (semMSRProperty) {
            return m_strTitle;
        }
    }

    @Override
    public String getMiddleInitial() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getMiddleInitial> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getMiddleInitial> Middle Initial = " + String.valueOf(m_strMiddleInitial), 0);

        synchronized (semMSRProperty) {
            return m_strMiddleInitial;
        }
    }

    @Override
    public int getErrorReportingType() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getErrorReportingType> service not opened");
        }

        logMsg("  <fjD25SRmsr.getErrorReportingType> Type = " + String.valueOf(m_iErrorReportingType), 0);

        return m_iErrorReportingType;
    }

    @Override
    public String getExpirationDate() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getExpirationDate> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getExpirationDate> Exp Date = " + String.valueOf(m_strExpirationDate), 0);

        return m_strExpirationDate;
    }

    @Override
    public String getFirstName() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getFirstName> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getFirstName> First Name = " + String.valueOf(m_strFirstName), 0);

        return m_strFirstName;
    }

    /**
     * Accepts only 0 and 1, and applies from the next record checked.
     */
    @Override
    public void setErrorReportingType(int errorReportingType) throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setErrorReportingType> service not opened");
        }
        if (errorReportingType != 1 && errorReportingType != 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.setErrorReportingType> invalid type");
        }

        m_iErrorReportingType = errorReportingType;
    }

    @Override
    public void setDecodeData(boolean decodeData) throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setDecodeData> service not opened");
        }
        m_bDecodeData = decodeData;
    }

    @Override
    public boolean getDecodeData() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getDecodeData> service not opened");
        }
        logMsg("  <fjD25SRmsr.getDecodeData> Enabled = " + String.valueOf(m_bDecodeData), 0);
        return m_bDecodeData;
    }

    @Override
    public boolean getDataEventEnabled() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getDataEventEnabled> service not opened");
        }
        // Reads the flag under semMSRProperty, the same lock setDataEventEnabled uses to write it.
        synchronized (semMSRProperty) {
            logMsg("  <fjD25SRmsr.getDataEventEnabled> Enabled  = " + String.valueOf(m_bDataEventEnabled), 0);
            return m_bDataEventEnabled;
        }
    }

    @Override
    public void setAutoDisable(boolean autoDisable) throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setAutoDisable> service not opened");
        }
        m_bAutoDisabled = autoDisable;
    }

    @Override
    public boolean getAutoDisable() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getAccountNumber> service not opened");
        }

        logMsg("  <fjD25SRmsr.getAutoDisable> Enabled = " + String.valueOf(m_bAutoDisabled), 0);

        return m_bAutoDisabled;
    }

    @Override
    public boolean getCapISO() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getCapISO> service not opened");
        }
        return m_bCapISO;

    }

    @Override
    public boolean getCapJISOne() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getCapJISOne> service not opened");
        }
        return m_bCapJISOne;

    }

    @Override
    public boolean getCapJISTwo() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getCapJISTwo> service not opened");
        }
        return m_bCapJISTwo;

    }

    /**
     * Returns the value under semMSRProperty, so the read waits while the run loop holds that lock
     * for parsing.
     */
    @Override
    public String getAccountNumber() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getAccountNumber> service not opened");
        }

        logDebugMsg("  <fjD25SRmsr.getAccountNumber> Account Number = " + String.valueOf(m_strAccountNumber), 0);

        synchronized (semMSRProperty) {
            return m_strAccountNumber;
        }
    }

    /**
     * Command 0 does nothing, and commands 1 and 2 turn trace on and off for this service and the
     * native handler. Any other command throws E_ILLEGAL with the command as the extended code.
     */
    @Override
    public void directIO(int command, int data[], Object object) throws JposException {

        switch (command) {

            case 0:
                return;

            case 1:    // enable trace
                m_bEnableTrace = true;
                logMsg("  <fjD25SRmsr.directIO> trace enabled", 0);

                if (nativeKBDHandler != null) {
                    nativeKBDHandler.enableTrace(2, m_bEnableTrace);
                }

                return;

            case 2:    // disable trace
                logMsg("  <fjD25SRmsr.directIO> trace disabled", 0);

                m_bEnableTrace = false;
                if (nativeKBDHandler != null) {
                    nativeKBDHandler.enableTrace(2, m_bEnableTrace);
                }

                return;

            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, command,
                        "<fjD25SRmsr.diretIO> undefined command: " + String.valueOf(command));

        }
    }

    /**
     * Only the internal level succeeds, and it just sets the text; the external and interactive
     * levels return E_ILLEGAL.
     */
    protected int doCheckHealthExternal() {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return JposConst.JPOS_E_ILLEGAL;
    }

    protected int doCheckHealthInteractive() {
        m_strCheckHealthText = "Interactive HCheck: Not Supported";
        return JposConst.JPOS_E_ILLEGAL;
    }

    protected int doCheckHealthInternal() {
        m_strCheckHealthText = "Internal HCheck: Successful";
        return JposConst.JPOS_SUCCESS;
    }

    /**
     * Runs the check for the given level. Any result other than success, including an unknown
     * level, is thrown as a JposException with that code and the current health text.
     */
    @Override
    public void checkHealth(int level) throws JposException {
        int rc = JposConst.JPOS_SUCCESS;

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjcashdrawer.checkHealth> service not opened");
        }

        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
                rc = doCheckHealthInternal();
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                rc = doCheckHealthExternal();
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                rc = doCheckHealthInteractive();
                break;
            default:
                rc = JposConst.JPOS_E_ILLEGAL;
        }

        if (rc != JposConst.JPOS_SUCCESS) {
            throw new JposException(rc, "<fjD25SRmsr.checkHealth> error " + String.valueOf(m_strCheckHealthText));
        }
    }

    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setFreezeEvents> service is not opened");
        }

        m_bFreezeEvents = freezeEvents;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getFreezeEvents> service is not opened");
        }

        logMsg("  <fjD25SRmsr.getFreezeEvents> Enabled = " + String.valueOf(m_bFreezeEvents), 0);

        return m_bFreezeEvents;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        logMsg("<fjD25SRmsr.getDeviceServiceVersion> m_iDeviceServiceVersion = " + String.valueOf(m_iDeviceServiceVersion), 0);
        return m_iDeviceServiceVersion;
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getDeviceServiceDescription> service not opened");
        }
        return m_strDeviceServiceDescription;
    }

    @Override
    public void deleteInstance() throws JposException {
    }

    @Override
    public boolean getClaimed() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getClaimed> service not opened");
        }
        return m_bClaimed;
    }

    @Override
    public String getCheckHealthText() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getDeviceEnabled> service not opened");
        }

        return m_strCheckHealthText;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getDeviceEnabled> service not opened");
        }
        logMsg("  <fjD25SRmsr.getDeviceEnabled> Enabled  = " + String.valueOf(m_bDeviceEnabled), 0);

        return m_bDeviceEnabled;
    }

    /**
     * Returns the array held in the field, not a copy, under semMSRProperty.
     */
    @Override
    public byte[] getTrack1Data() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack1Data> service not opened");
        }
        String s = new String(m_Track1Data, 0, m_Track1Data.length);
        logDebugMsg("  <fjD25SRmsr.getTrack1Data> Data = " + String.valueOf(s), 0);

        synchronized (semMSRProperty) {
            return m_Track1Data;
        }
    }

    @Override
    public byte[] getTrack1DiscretionaryData() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack1DiscretionaryData> service not opened");
        }
        String s = new String(m_Track1DiscretionaryData, 0, m_Track1DiscretionaryData.length);
        logDebugMsg("  <fjD25SRmsr.getTrack1DiscretionaryData> Data = " + String.valueOf(s), 0);

        synchronized (semMSRProperty) {
            return m_Track1DiscretionaryData;
        }
    }

    @Override
    public byte[] getTrack2Data() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack2Data> service not opened");
        }

        String s = new String(m_Track2Data, 0, m_Track2Data.length);
        logDebugMsg("  <fjD25SRmsr.getTrack2Data> Data = " + String.valueOf(s), 0);

        synchronized (semMSRProperty) {
            return m_Track2Data;
        }
    }

    @Override
    public byte[] getTrack2DiscretionaryData() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack2DiscretionaryData> service not opened");
        }
        String s = new String(m_Track2DiscretionaryData, 0, m_Track2DiscretionaryData.length);
        logDebugMsg("  <fjD25SRmsr.getTrack2DiscretionaryData> Data = " + String.valueOf(s), 0);

        synchronized (semMSRProperty) {
            return m_Track2DiscretionaryData;
        }
    }

    @Override
    public byte[] getTrack3Data() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack3Data> service not opened");
        }

        String s = new String(m_Track3Data, 0, m_Track3Data.length);
        logDebugMsg("  <fjD25SRmsr.getTrack3Data> Data = " + String.valueOf(s), 0);

        synchronized (semMSRProperty) {
            return m_Track3Data;
        }
    }

    @Override
    public boolean getParseDecodeData() throws JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getParseDecodeData> service not opened");
        }
        logMsg("  <fjD25SRmsr.getParseDecodeData> Enabled = " + String.valueOf(m_bParseDecodeData), 0);

        return m_bParseDecodeData;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getPhysicalDeviceDescription> service not opened");
        }

        return m_strPhysicalDeviceDescription;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getPhysicalDeviceName> service not opened");
        }

        return m_strPhysicalDeviceName;
    }

    /**
     * Track 4 is never filled, so it stays the empty array from initMSRData.
     */
    @Override
    public byte[] getTrack4Data() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getTrack4Data> service not opened");
        }

        return m_Track4Data;
    }

    /**
     * Stores the flag that the packet callbacks test; enabling or disabling leaves the queues as
     * they are.
     */
    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setDeviceEnabled> service not opened");
        }
        if (m_bClaimed == false) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjD25SRmsr.setDeviceEnabled> service is not claimed");
        }
        m_bDeviceEnabled = deviceEnabled;
        if (m_bDeviceEnabled == true) {
            KBDOutput(2);
        } else {
            KBDOutput(3);
        }
    }

    /**
     * Needs an open service but not a claim. It sets the property under semMSRProperty, then sets
     * or resets the data-enabled event of m_Semaphore1 under semSem1Access. Setting the event
     * releases the run loop's wait, and resetting it stops the loop from taking further records.
     */
    @Override
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.setDataEventEnabled> service not opened");
        }

        logMsg("<fjD25SRmsr.setDataEventEnabled> DataEventEnabled = " + String.valueOf(dataEventEnabled), 0);

        if (dataEventEnabled) {

            synchronized (semMSRProperty) {
                m_bDataEventEnabled = dataEventEnabled;
            }
            synchronized (semSem1Access) {
                m_Semaphore1.setEvent(m_EvtDataEventEnabled);
            }
        } else {
            synchronized (semMSRProperty) {
                m_bDataEventEnabled = dataEventEnabled;
            }
            synchronized (semSem1Access) {
                m_Semaphore1.resetEvent(m_EvtDataEventEnabled);
            }
        }
    }

    /**
     * Throws E_ILLEGAL while no tracks are writable, unless DEBUG is true.
     */
    @Override
    public void setTracksToWrite(int tracks) throws JposException {
        if (!DEBUG && m_iCapWritableTracks == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjD25SRmsr.setTracksToWrite> not supported");
        }
        m_iTracksToWrite = tracks;
    }

    @Override
    public int getTracksToWrite() throws JposException {
        if (!DEBUG) {
        }
        logMsg("  <fjD25SRmsr.getTracksToWrite> Tracks = " + String.valueOf(m_iTracksToWrite), 0);
        return m_iTracksToWrite;
    }

    @Override
    public int getEncodingMaxLength() throws JposException {
        logMsg("  <fjD25SRmsr.getEncodingMaxLength> Length = " + String.valueOf(m_iEncodingMaxLength), 0);
        return m_iEncodingMaxLength;
    }

    @Override
    public int getCapWritableTracks() throws JposException {
        return m_iCapWritableTracks;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        return m_bCapUpdateFirmware;
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return m_bCapCompareFirmwareVersion;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        return m_bCapUpdateStatistics;
    }

    @Override
    public boolean getCapTransmitSentinels() throws JposException {

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "<fjD25SRmsr.getCapTransmitSentinels> service not opened");
        }

        return m_bCapTransmitSentinels;
    }
}
