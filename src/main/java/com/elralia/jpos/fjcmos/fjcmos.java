/*
 * Implements a JavaPOS hard totals service that keeps one unnamed totals file in device memory
 * reached through an MCP handler. The memory is laid out as a 100-byte system information block
 * (block 0) followed by data blocks, each sent as a packet with a 3-byte prefix, a 6-byte header,
 * blockSize-7 data bytes and a trailing checksum byte. Public read and write calls are
 * range-checked, mapped from logical offsets to block numbers, and carried out as whole-block
 * reads or read-merge-write cycles through sendReadCmd and sendWriteCmd. Each device command goes
 * through sendCommand, which blocks until the worker thread started in open hands over the next
 * response queued by the MCP callback. An optional RAM image mirrors the blocks so reads can be
 * served from memory while writes still reach the device. The calls are expected to come in the
 * order open, claim, find or create, setDeviceEnabled, then read or write, and close wakes the
 * worker thread so it can stop.
 */
package com.elralia.jpos.fjcmos;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjmcpio.fjmcpevents;
import com.elralia.jpos.fjmcpio.fjmcphandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.HardTotalsService17;

/**
 * fjCMOS: hard totals service
 *
 * This hard totals service implementation attempts to hide as much of the low
 * level detail of the hard totals implementation from the application as 
 * possible.  Therefore, the application simply uses the HardTotals interface
 * to issue commands to read and write data from and to the hard totals.
 **/

public class fjcmos extends DeviceService implements Runnable, HardTotalsService17
{

    /**
     * Set only by claim and cleared by release or close; claim and claimFile each refuse to run
     * while the other's flag is set, so at most one of m_Claimed and m_bClaimFile is true at a
     * time.
     */
    private boolean m_Claimed       = false;
    private boolean m_DeviceEnabled = false;
    private EventCallbacks m_Callbacks;
    private Thread  m_InputThread;
    /**
     * Loop condition for run; close sets it and then signals m_Semaphore2 so a worker blocked in
     * its wait wakes up, sees the flag and leaves the loop.
     */
    private boolean m_bTerminated   = false;
    /**
     * Holds the single event m_EvtWaitForCMOSRsp; sendCommand waits on it and run sets it once a
     * response has been moved into byCMOSResponse.
     */
    private semhandle m_Semaphore1;
    private eventhandle[] m_Sem1Events = new eventhandle[1];
    /**
     * Holds the single event m_EvtRspQueued; processCMOSData sets it when a packet is queued, and
     * run waits on it and resets it once the queue is empty.
     */
    private semhandle m_Semaphore2;
    private eventhandle[] m_Sem2Events = new eventhandle[1];
    /**
     * While true, run leaves queued responses in CMOSInputQueue instead of handing them to
     * byCMOSResponse.
     */
    private boolean m_bFreezeEvents = false;
    protected int m_iCapPowerReporting = 0;
    protected int m_iDeviceServiceVersion = 1007000;
    protected int m_iPowerNotify = 0;
    /**
     * Returned as is by getPowerState; nothing in this class changes it after initialization.
     */
    protected int m_iPowerState  = 2000;
    protected int m_iState       = JposConst.JPOS_S_CLOSED;
    protected String m_strCheckHealthText = "";
    protected String m_strDeviceServiceDescription = 
        "Hard Totals Service  Copyright (C) 2001-2013  Acme Retail Inc. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = 
        "Acme Hard Totals";
    protected String m_strPhysicalDeviceName = "Acme Hard Totals";
    protected String m_DeviceServiceDescription = "Acme Hard Totals";
    /**
     * Last packet taken from the queue by run, or built from the RAM image by sendReadCmd; byte 0
     * is the prefix, bytes 1 and 2 are the response type checked by the senders, and the block
     * data starts at index 3.
     */
    protected byte[] byCMOSResponse = null;
    protected CMOSEvents CMOSCallback;
    /**
     * Filled by the MCP callback thread and drained by run; every access is made under
     * semCMOSInputQueue.
     */
    protected Vector CMOSInputQueue;
    /**
     * Holds the block bytes from packet index 3 onward, block 0 at offset 0 and block n at 100 +
     * (n-1) * blockSize, so its length is m_iPhysicalFileSize.
     */
    protected byte[] byRAMImage = null;
    /**
     * Set only from the RamImage configuration property; it decides whether sendReadCmd serves
     * reads from byRAMImage and whether sendWriteCmd copies written blocks into it.
     */
    protected boolean m_bUseRAMImage  = false;
    /**
     * True only while initRAMImage runs, so that sendReadCmd reads the device even when
     * m_bUseRAMImage is set.
     */
    protected boolean m_bInitRAMImage = false;
    private boolean m_bCapErrorDetection = true;
    private boolean m_bCapSingleFile     = true;
    private boolean m_bCapTransactions  = false;
    private boolean m_bClaimFile        = false;
    /**
     * Tells run whether a thread is blocked in sendCommand; responses that arrive while it is
     * false still replace byCMOSResponse but wake nobody.
     */
    private boolean m_bWaitIOComplete   = false;
    private eventhandle m_EvtWaitForCMOSRsp;
    private eventhandle m_EvtRspQueued;
    private int  m_iBlockSize     = 256;     // Total MCP block size 
    /**
     * A packet is blockSize + 3 bytes long, so the checksum byte sits at its last index, for
     * example 258 with the default 256; getConfig and getSysInfoBlock recompute it whenever the
     * block size changes.
     */
    private int  m_iBlockLRCIndex = m_iBlockSize + 3 - 1; // MCP block LRC index
    /**
     * Size of the final data block, which holds Size % (blockSize-7) data bytes plus 7; it equals
     * m_iBlockSize when the file fills its last block exactly.
     */
    private int  m_iLastBlockSize = 0;       // Last data block size
    private int  m_iLastBlockLRCIndex = 0;   // Last data block LRC index
    private int  m_iIOTimeout     = 10000;   // CMOS I/O timeout default 10 sec
    private int  m_iInterReadDelay = 100;    // Inter-byte delay when reading CMOS
    private int  m_iCMOSRspStatus = 0;       // Response error status
    private int  m_iCMOSRspType   = 0;       // Read/write command byte
    /**
     * Zero means no file is open; find and create set it to 16, and every file operation compares
     * the caller's handle against it.
     */
    private int  m_iFileHandle    = 0;       // Only one file supported
    private int  m_iFreeData      = 0;       // Amount of unused data space in bytes
    private int  m_iFileSize      = 0;
    private int  m_iNumberOfFiles = 0;
    /**
     * Only an initial value: open calls setFileInfoDefault, which replaces it before any block is
     * addressed.
     */
    private int  m_iNumBlocks     = 30719 - 100/m_iBlockSize + 1;
    private int  m_iPhysicalFileSize  = 30619;
    /**
     * Largest file size create accepts and the value a stored system information block must match,
     * derived by setFileInfoDefault from the configured block size.
     */
    private int  m_iTotalsSize        = 0;
    private fjmcphandler nativeMCPHandler = null;
    /**
     * Built with new String so each lock is its own object rather than a shared interned literal.
     */
    protected final Object semCMOSInputQueue = new String("CMOS input queue access semaphore");
    final Object semSem1Access = new String("Semaphore1 Access");
    final Object semSem2Access = new String("Semaphore2 Access");

/*------------------------------------------------------------------------
    Constructor
  ------------------------------------------------------------------------- */
    public fjcmos ()
    {
        super();
        logMsg ("  <fjcmos> DS Loaded",0);
    }

/*------------------------------------------------------------------------
    beginTrans() not supported
  ------------------------------------------------------------------------- */
    public void beginTrans()  throws JposException
    {
        // The closed check comes first so a closed service reports JPOS_E_CLOSED; once open, the
        // method always throws JPOS_E_ILLEGAL, matching the false m_bCapTransactions that open
        // sets.
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.beginTrans> service not opened");
        throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "<fjcmos.beginTrans> not supported");
    }

//------------------------------------------------------------------------
// Fill the array with initial startOffset offset value and repetitively
// copy until array length is reached.
//-------------------------------------------------------------------------
    private void bytefill(byte [] array, int startOffset, int value)
    {
        int i = 0;
        int len = array.length - startOffset; 
                    // Perform initial fill
        if (len > 0) array[startOffset]=(byte)value;  
        for (i=startOffset+1; i < len; i+=i) {
                // Perform copy
            System.arraycopy( array, 0, array, i, ((len - i) < i) ? (len - i) : i );
        }
    }

   /*
    |  bytesToInt:  Convert multi byte value in a byte array to an integer.
    */
    protected int bytesToInt ( byte[] byteArray, int iOffset, int iLen )
    {
        // Bytes are read little-endian: byte j is shifted by 8*j, so bytes 0x2C, 0x01 at iOffset
        // give 0x012C = 300; masking with 0xff keeps negative bytes from sign-extending.
        int iResult = 0;
        for ( int j = 0; j < iLen; ++j ) {  
            iResult += ( ( (int)byteArray[j+iOffset] & 0xff ) << (8*j) );
        }
        return iResult;
    }

   /*
    |  Format a byte in hex for logging.
    */
    private static String byteToHex(byte b)
    {
        // For a negative byte the expression gives the same result as b & 0xFF, so -1 becomes 255
        // and prints as "ff"; values below 16 print as a single digit.
        int j;
        if (b < 0)
            j = (~(b * -1) + 1) & 0xFF;
        else
            j = b;
        return Integer.toHexString(j);
    }

//------------------------------------------------------------------------
//  Check that file (record) read, write command is valid.
//-------------------------------------------------------------------------
    private void checkAccess(int hTotalsFile, int Offset, int Count, String strName) 
            throws JposException
    {
        // Shared by read and write; the checks run in order closed, unclaimed, disabled, bad
        // handle, bad count, bad range, and the first failing one decides the error code.
        if (m_iState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED,
                    "<fjcmos."+strName+"> service not opened");
        if (!(m_Claimed || m_bClaimFile))
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "<fjcmos."+strName+"> service/file is not claimed");
        if (!m_DeviceEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "<fjcmos."+strName+"> device not enabled");
        if (hTotalsFile != m_iFileHandle)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "<fjcmos."+strName+"> invalid file handle");
        // Count must lie in 1..m_iFileSize, so a zero-length read or write is rejected rather than
        // treated as a no-op.
        if (Count <= 0 || Count > m_iFileSize) 
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "<fjcmos."+strName+"> invalid count");
        // The whole range must lie inside the file; with a 1000-byte file, offset 990 and count 20
        // give 1010 and are rejected.
        if (Offset < 0 || (Offset + Count) > m_iFileSize)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "<fjcmos."+strName+"> invalid file offset");
        return;
    }

    public void checkHealth (int Level)  throws JposException
    {
        int rc = 0;

        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.checkHealth> service not opened");
        // Levels 1, 2 and 3 are the JavaPOS internal, external and interactive checks; any other
        // level yields 106, which is JPOS_E_ILLEGAL.
        switch (Level) {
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
                break;
         }
         // A nonzero result becomes the exception error code, so external and interactive checks
         // surface as JPOS_E_ILLEGAL with the text set by the helper.
         if (rc != 0)
                throw new JposException (rc, 
                        "<fjcmos.checkHealth> error "+m_strCheckHealthText);
    }

    public void claim (int timeout) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                    "<fjcmos.claim> device not opened");
        }
        if (m_bClaimFile) {
            throw new JposException (JposConst.JPOS_E_ILLEGAL, 0,
                    "<fjcmos.claim> file already claimed");
        }
        // The callback object must exist before subscribeMCP, because the handler is given
        // CMOSCallback to deliver responses to processCMOSData.
        setEventCallBacks();
        try {
            // Every call into the MCP handler in this class uses 1 as its first argument; an
            // IOException from either call leaves m_Claimed false.
            nativeMCPHandler.subscribeMCP(1, CMOSCallback, jposEntry);
            nativeMCPHandler.enableTrace(1, m_bEnableTrace, jposEntry);
        } catch (IOException ioe) {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "<fjcmos.claim> fail to subscribe MCP wrapper - " + ioe.getMessage());
        }
        // Set only after the subscription succeeded, so a failed claim leaves the service
        // unclaimed.
        m_Claimed = true;
    }

    public void claimFile (int hTotalsFile, int timeout) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
             throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjcmos.claimFile> service is not opened");
        }
        // A service-level claim blocks a file claim; the error code is JPOS_E_NOTCLAIMED even
        // though the cause is an existing claim.
        if (m_Claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.claimFile> service is claimed");
        }
        // The handle must already match m_iFileHandle, so find or create has to run first; with
        // handle 0 from open or close only 0 passes.
        if (hTotalsFile != m_iFileHandle) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.claimFile> invalid file handle");
        }
        setEventCallBacks();
        try {
            nativeMCPHandler.subscribeMCP(1, CMOSCallback, jposEntry);
            nativeMCPHandler.enableTrace(1, m_bEnableTrace, jposEntry);
        } catch (IOException ioe) {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "<fjcmos.claimFile> fail to subscribe MCP wrapper - " + ioe.getMessage());
        }
        m_bClaimFile = true;
    }

/*---------------------------------------------------------------------------
  clearSysInfoBlock - clear out the System Information block and destroy the
  integrity of the entire file.
  ---------------------------------------------------------------------------*/
    protected void clearSysInfoBlock()   throws JposException
    {
        // 103 bytes is the 3-byte prefix plus the 100-byte block, with index 102 left for the
        // checksum that makeWriteCmd fills in.
        byte bySysInfo[] = new byte[103];
        for (int i = 0; i < 102; i++)
            bySysInfo[i] = 0;            
                // Write the cleared sysinfo block to the CMOS memory.
        try {
            // RAM processing is switched off so sendWriteCmd does not copy the cleared block into
            // byRAMImage; delete discards the image afterwards anyway.
            boolean tmpUseRAM = m_bUseRAMImage; // Save user's RAM setting
            m_bUseRAMImage = false;             // Disable RAM processing
            sendWriteCmd(0, bySysInfo);
            m_bUseRAMImage = tmpUseRAM;         // Restore RAM setting
            return;
        } catch (JposException je) {
            logMsg ("<fjcmos.clearSysInfoBlock> sendWriteCmd error",0); 
            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                    "<fjcmos.clearSysInfoBlock> sendWriteCmd failed"); 
        }
    }

/*------------------------------------------------------------------------
    JposService
  ------------------------------------------------------------------------- */
    public void close () throws JposException
    {
        // Closing an already closed service is JPOS_E_ILLEGAL rather than JPOS_E_CLOSED.
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, 
                    "<fjcmos.close> illegal command");
        }
        // Only a service-level claim is undone here through release, which unsubscribes from the
        // MCP handler; a file claim is only cleared through m_bClaimFile further down.
        if (m_Claimed) {
            release();
        }
        // The flag must be set before the event: run checks m_bTerminated right after its wait
        // returns, so the reverse order could let the worker loop again.
        m_bTerminated   = true;
        synchronized(semSem2Access) { m_Semaphore2.setEvent(m_EvtRspQueued); }
        m_DeviceEnabled = false;
        m_bClaimFile    = false;
        m_Callbacks     = null;
        m_Sem1Events    = null;
        m_Semaphore1    = null;
        m_EvtRspQueued  = null;
        m_Sem2Events    = null;
        m_Semaphore2    = null;
        // With the handle back at 0, a reopened service needs another find or create before file
        // operations are accepted.
        m_iFileHandle   = 0;
        // Tracing for channel 1 is switched off before the handler reference is dropped; open
        // fetches a new handler through getFJMCPWrapper.
        if (nativeMCPHandler != null) {
            nativeMCPHandler.enableTrace(1, false, jposEntry);
            nativeMCPHandler = null;
        }
        m_iState = JposConst.JPOS_S_CLOSED;
    }

/*------------------------------------------------------------------------
    Not supported
  ------------------------------------------------------------------------- */
    public void commitTrans() throws JposException
    {
        // Like beginTrans, this throws JPOS_E_ILLEGAL for any open service.
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.commitTrans> service not opened");
        throw new JposException (JposConst.JPOS_E_ILLEGAL, 
                    "<fjcmos.commitTrans> not supported");
    }
/*---------------------------------------------------------------------------
    computeCheckSum()
    NOTE: Not every byte of the packet needs to be checksummed.  For example,
          Bytes 0, 1, 2, and the LRC byte do not need to be added to the CS.
  ---------------------------------------------------------------------------*/
    private byte computeCheckSum(byte buf[], int endOffset, int startOffset)
    {
        // Sums bytes startOffset..endOffset-1 in byte arithmetic, so the sum wraps modulo 256,
        // then returns its two's complement.
        byte CS = 0;
        for (int i = startOffset; i < endOffset; i++)
            CS += buf[i];
        // Negating makes the covered bytes plus the checksum add up to 0 modulo 256: covered bytes
        // 0, 0, 100 give 0x9C, and 100 + 0x9C = 256; sendReadCmd relies on this by summing through
        // the checksum byte and expecting 0.
        CS = (byte)((~CS) + 1);     // Compute the 2's complement of the CS
        return(CS);
    }

//----------------------------------------------------------------------------
// Create the file if the CMOS memory holds no valid System Information block.
// Initialize the RAM file image if object is configured to execute with the
// RAM CMOS image.
//-----------------------------------------------------------------------------
    public void create(String fileName, int[] hTotalsFile, int Size,
                       boolean errorDetection) throws JposException
    {
        // Create needs a service-level claim; a file claim alone is rejected here even though it
        // is accepted by delete and the file operations.
        if (m_iState == JposConst.JPOS_S_CLOSED) {
             throw new JposException(JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.create> device not opened");
        }
        if (!m_Claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.create> service is not claimed");
        }
        // The service supports a single unnamed file, so only the empty name is accepted; a null
        // name throws NullPointerException.
        if (!fileName.equals("")) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.create> filename must be empty");
        }
        // A successful read of the system information block means a file exists, so the
        // JPOS_E_EXISTS thrown here is caught by the handler below and rethrown through the 110
        // check.
        try {
            getSysInfoBlock();
            throw new JposException(JposConst.JPOS_E_EXISTS,
                    "<fjcmos.create> file already exists");
        } catch (JposException e) {
            logMsg("<fjcmos.create> getSysInfo error; "+e.getMessage(),0);
            // 110 is JPOS_E_EXISTS, so only the exception thrown just above ends creation; read
            // failures (JPOS_E_FAILURE) and a bad block size, size mismatch or signature
            // (JPOS_E_NOEXIST) are taken to mean there is no valid file, after which Size must lie
            // in 1..m_iTotalsSize.
            if (e.getErrorCode() == 110) 
                    throw new JposException(JposConst.JPOS_E_EXISTS, 
                        "<fjcmos.create> file already exists");
                                           // Validate the Size
            if (Size <= 0 || Size > m_iTotalsSize) 
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,
                            "<fjcmos.create> file size invalid");
                                           // Compute the block data
            m_iNumBlocks = Size/(m_iBlockSize-7);
            // Each data block holds blockSize-7 bytes: with block size 256 and Size 1000, 1000/249
            // = 4 full blocks and 4 bytes left, so the last block size is 11, its checksum index
            // 13 and the count rises to 5.
            if ((Size % (m_iBlockSize-7)) != 0) {
                m_iLastBlockSize = Size % (m_iBlockSize-7);  // Last data block
                m_iLastBlockSize += 7;                       // MCP adjustments
                m_iLastBlockLRCIndex = m_iLastBlockSize + 3 - 1;
                ++m_iNumBlocks;
            }
            else {
                m_iLastBlockSize = m_iBlockSize;
                m_iLastBlockLRCIndex = m_iLastBlockSize + 3 - 1;
            }
            // Block 0 holds the system information, so the example reaches 6 blocks numbered 0 to
            // 5.
            ++m_iNumBlocks;         // Add one for Sysinfo block;
            // Full data blocks plus the last block plus the 100-byte block 0: (6-2)*256 + 11 + 100
            // = 1135, which is also getOffset(5) + 11.
            m_iPhysicalFileSize = (m_iNumBlocks-2)*m_iBlockSize + m_iLastBlockSize + 100;
            m_iFileSize         = Size;
            logMsg ("<fjcmos.create> m_iNumBlocks = "+m_iNumBlocks,0);
            logMsg ("<fjcmos.create> m_iBlockSize = "+m_iBlockSize,0);
            logMsg ("<fjcmos.create> m_iLastBlockSize  = "+m_iLastBlockSize,0);
            logMsg ("<fjcmos.create> m_iLastBlockLRCIndex  = "+m_iLastBlockLRCIndex,0);
            logMsg ("<fjcmos.create> m_iTotalSize = "+m_iTotalsSize,0);
            logMsg ("<fjcmos.create> m_iPhysicalFileSize = "+m_iPhysicalFileSize,0);
            logMsg ("<fjcmos.create> m_iFileSize = "+m_iFileSize,0);
            // With a RAM image the array is created empty here, and the writes issued by
            // sendSetAllCmd fill it through sendWriteCmd.
            if (m_bUseRAMImage) 
                initRAMImage(m_iPhysicalFileSize, true);
            // With value 0 this clears the device, writes a new system information block from the
            // fields computed above and zeroes every data block, so it depends on those fields
            // being set first.
            sendSetAllCmd(0x00);    // Clear the CMOS data section
            // The handle is fixed at 16 for the single file, the same value find returns.
            m_iFileHandle = 16;
            hTotalsFile[0]= m_iFileHandle;
            m_iFreeData   = 0;
            m_iNumberOfFiles = 1;
        }
    }

/*------------------------------------------------------------------------
    Method delete()
    NOTE: Clears the System Information block, invalidating the file
  ------------------------------------------------------------------------- */
    public void delete(String fileName) throws JposException
    {
        // Delete accepts either kind of claim but does not require the device to be enabled or a
        // file handle.
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.delete> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.delete> service/file is not claimed");
        }
        if (!fileName.equals("")) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.delete> filename must be empty");
        }

        // Only block 0 is overwritten; the data blocks keep their bytes, and the next find fails
        // the signature check.
        clearSysInfoBlock();
        // The image is dropped along with the file, so reads in RAM mode depend on a later find or
        // create to rebuild it.
        byRAMImage = null;
                                    // Clear implicit File Handle (One file only) 
        m_iNumberOfFiles = 0;
        // After a delete all of the totals area counts as free, mirroring the zero free data set
        // when a file is found or created.
        m_iFreeData   = m_iTotalsSize;
        m_iFileHandle = 0;
        m_iFileSize   = 0;
    }
/*------------------------------------------------------------------------
    JposService
  ------------------------------------------------------------------------- */
    public void deleteInstance() throws JposException
    {
    }

/*------------------------------------------------------------------------
    Currently sets trace flag only, otherwise not supported.
  ------------------------------------------------------------------------- */
    public void directIO (int Command, int[] pData, Object pString) 
            throws JposException
    {
        // Command 0 does nothing, 1 and 2 switch tracing on and off for this service and its MCP
        // handler, and any other command throws JPOS_E_ILLEGAL with the command as the extended
        // code; pData and pString are not read.
        switch(Command) {
         case 0:
             break;
         case 1:
             m_bEnableTrace = true;
             logMsg("  <fjcmos.directIO> trace enabled",0);
             if (nativeMCPHandler != null)
                nativeMCPHandler.enableTrace (1, m_bEnableTrace, jposEntry);
             break;
         case 2:
             logMsg("  <fjcmos.directIO> trace disabled",0);
             m_bEnableTrace = false;
             if (nativeMCPHandler != null)
                nativeMCPHandler.enableTrace (1, m_bEnableTrace, jposEntry);
             break;
         default:
             logMsg("  <fjcmos.directIO> undefined command: "+Command,0);
             throw new JposException(JposConst.JPOS_E_ILLEGAL, Command, 
                "<fjcmos.directIO> undefined command: "+Command);
        }
    }
/*------------------------------------------------------------------------
    Hard check not supported
  ------------------------------------------------------------------------- */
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
     * The internal check reports success without sending anything to the device.
     */
    protected int doCheckHealthInternal()
    {
        m_strCheckHealthText = "Internal HCheck: Successful";
        return 0;
    }

//-----------------------------------------------------------------------
//  Method find() initializes the RAM file image if object is configured.
// 
//------------------------------------------------------------------------
    public void find (String fileName, int[] hTotalsFile, int[] Size)
        throws JposException
    {
        // Unlike create, find does not require a claim, though it still reads block 0 from the
        // device.
        if (m_iState == JposConst.JPOS_S_CLOSED) {
             throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjcmos.find> service not opened");
        }
        if (!fileName.equals("")) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.find> filename must be empty");
        }
        // Any failure to read or validate block 0 propagates, so m_iFileHandle is only set to 16
        // when a valid file is stored on the device.
        getSysInfoBlock();
        // Uses the block count and sizes just loaded by getSysInfoBlock to copy every block from
        // the device into the image.
        if (m_bUseRAMImage)
            initRAMImage(m_iPhysicalFileSize, false);
        m_iFileHandle = 16;
        hTotalsFile[0]= m_iFileHandle;
        Size[0] = m_iFileSize;
        m_iFreeData = 0;
        m_iNumberOfFiles = 1;
    }
/*------------------------------------------------------------------------
    Not Supported
  ------------------------------------------------------------------------- */
    public void findByIndex(int index, String[] pFileName) 
            throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.findByIndex> service not opened");
        throw new JposException (JposConst.JPOS_E_ILLEGAL, "<fjcmos.findByIndex> not supported");
    }
/*------------------------------------------------------------------------
    Return the block size, which is either the standard configured block
    size, or the size of the last CMOS data block if the requested block
    is the last block.
  ------------------------------------------------------------------------*/
    protected int getBlockSize(int BlockNum)
    {
        int iTmpLastBlockSize = 0;
        // Block 0 is always 100 bytes, the last data block uses m_iLastBlockSize, and all others
        // use m_iBlockSize; these are the block byte counts excluding the 3-byte packet prefix.
        if (BlockNum == 0)
            iTmpLastBlockSize = 100;
        else if (BlockNum == (m_iNumBlocks-1)) 
            iTmpLastBlockSize = m_iLastBlockSize;
        else iTmpLastBlockSize = m_iBlockSize;
        return iTmpLastBlockSize;
    }
/*------------------------------------------------------------------------
    JposService
  ------------------------------------------------------------------------- */
    public boolean getCapErrorDetection() throws JposException
    {
        // This and the other capability getters only need an open service, not a claim.
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getCapErrorDetection> service not opened");
        return m_bCapErrorDetection;
    }

    public int getCapPowerReporting() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                    "<fjcmos.getCapPowerReporting> service not opened");
        return m_iCapPowerReporting;
    }

/*------------------------------------------------------------------------
    Call from HardTotals interface methods
  ------------------------------------------------------------------------- */
    public boolean getCapSingleFile() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getCapSingleFile> service not opened");
        return m_bCapSingleFile;
    }

    public boolean getCapTransactions() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getCapTransactions> service not opened");
       return m_bCapTransactions;
    }

    public String getCheckHealthText() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getCheckHealthText> service not opened");
        return m_strCheckHealthText;
    }

    public boolean getClaimed() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                    "<fjcmos.getClaimed> Device Not Opened");
        }
     
        return m_Claimed;
    }
//-------------------------------------------------------------------------
//  Get block size, I/O timeout, read delay and RAM image settings from the
//  JavaPOS configuration properties.
//-------------------------------------------------------------------------
    protected void getConfig(JposEntry je)
    { 
        // Defaults are reset on every call, so values from an earlier open do not survive when a
        // property is absent.
        super.getConfig(je);
        m_iBlockSize = 256;   // Total MCP Data Block
        m_iIOTimeout = 10000;
        m_iInterReadDelay = 100;

        m_bUseRAMImage  = false;
        if (je != null) {
            // A block size outside 50..1000 is logged and the default of 256 kept; 1000 is also
            // the largest block size getSysInfoBlock accepts.
            if (je.hasPropertyWithName("BlockSize")) {
                // The property is parsed with new Integer, so a non-numeric value throws
                // NumberFormatException out of getConfig and open.
                int temp = (new Integer((String)(je.getPropertyValue("BlockSize")))).intValue();
                if (temp < 50 || temp > 1000) {
                    logMsg ("<fjcmos.config> Error in JCL; using default block size",0);
                } else {
                    logMsg ("<fjcmos.config> using JCL BlockSize = "+temp,0);
                    m_iBlockSize = temp;
                }
            }
            // The timeout is in milliseconds and is passed to the wait in sendCommand; values
            // outside 1000..10000 fall back to 10000.
            if (je.hasPropertyWithName("IOTimeout")) {
                int tempIO = (new Integer((String)(je.getPropertyValue("IOTimeout")))).intValue();
                if (tempIO < 1000 || tempIO > 10000) {
                    logMsg ("<fjcmos.config> Error in JCL; using IO timeout 10 seconds",0);
                } else {
                    logMsg ("<fjcmos.config> using JCL IOTimeout = "+tempIO,0);
                    m_iIOTimeout = tempIO;
                }
            }
            if (je.hasPropertyWithName("ReadDelay")) {
                int tempDelay = (new Integer((String)(je.getPropertyValue("ReadDelay")))).intValue();
                if (tempDelay < 1000 && tempDelay > 10000) {
                    logMsg ("<fjcmos.config> Error in JCL; using inter read delay 100 ms",0);
                } else {
                    logMsg ("<fjcmos.config> using JCL ReadDelay = "+tempDelay,0);
                    m_iInterReadDelay = tempDelay;
                }
            }
            // Boolean parsing gives true only for "true" in any letter case; any other text turns
            // the RAM image off.
            if (je.hasPropertyWithName("RamImage")) {
                m_bUseRAMImage  = (new Boolean ((String)(je.getPropertyValue("RamImage")))).booleanValue();
                logMsg ("<fjcmos.config> using JCL RamImage = "+m_bUseRAMImage,0);
            }
        }
        // Recomputed after the block size is final so makeWriteCmd places the checksum at the end
        // of a full-size packet.
        m_iBlockLRCIndex = m_iBlockSize + 3 - 1;
    }

/*------------------------------------------------------------------------
    Call from HardTotals interface methods
  ------------------------------------------------------------------------- */
    public boolean getDeviceEnabled() throws JposException
    {
        // Reading the enabled flag needs a claim of either kind.
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.getDeviceEnabled>  Device Not Opened");
        }

        if (!(m_Claimed || m_bClaimFile)) {
             throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.getDeviceEnabled> service/file is not claimed");
        }
     
        return m_DeviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getDeviceServiceDescription> service not opened");
        return m_strDeviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException
    {
        // The version is returned without an open check; 1007000 follows the JavaPOS major*1000000
        // + minor*1000 + build encoding, here 1.7.0.
        return m_iDeviceServiceVersion;
    }

/*------------------------------------------------------------------------
    Call from HardTotals interface methods
  ------------------------------------------------------------------------- */
    public int getFreeData() throws JposException
    {
        // Free data is 0 while a file exists and the totals size after delete or release.
        if (m_iState == JposConst.JPOS_S_CLOSED) {  
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjcmos.getFreeData> service is not opened");
        }
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.getFreeData> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
             throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.getFreeData> service/file is not claimed");
        }
        return m_iFreeData;
    }
/*------------------------------------------------------------------------
    Get the freeze events setting
  ------------------------------------------------------------------------- */
    public boolean getFreezeEvents() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getFreezeEvents> service is not opened");
        return m_bFreezeEvents;
    }
/*---------------------------------------------------------------------------
  Get the number of "files" allocated for this device configuration.
  ---------------------------------------------------------------------------*/
    public int getNumberOfFiles() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.getNumberOfFiles> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
             throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.getNumberOfFiles> service/file is not claimed");
        }
        return m_iNumberOfFiles;
    }
/*------------------------------------------------------------------------
    Get the logical offset for the physical block.  Calculation adjusts for
    the first block (block = 0) referencing the MCP system information
    block.
  ------------------------------------------------------------------------- */
    protected int getOffset(int BlockNum)
    {
        // Gives the block's position in device memory: block 0 starts at 0 and block n at 100 +
        // (n-1)*blockSize, so with block size 256 block 3 starts at 612.
        int iTmpOffset = 0;     // First Block (System Information Block)
        if (BlockNum != 0) 
            iTmpOffset = 100 + (BlockNum-1)*m_iBlockSize;
        return iTmpOffset;
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.getPhysicalDeviceDescription> service not opened");
        return m_strPhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                       "<fjcmos.getPhysicalDeviceName> service not opened");
        return m_strPhysicalDeviceName;
    }

    public int getPowerNotify() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                       "<fjcmos.getPowerNotify> service not opened");
        return m_iPowerNotify;
    }

    public int getPowerState() throws JposException
    {
        // Power state needs a claim, unlike the power notify getter above.
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                       "<fjcmos.getPowerState> service not opened");
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException (JposConst.JPOS_E_NOTCLAIMED,
                        "<fjcmos.getTotalsSize> service/file is not claimed");
        }
        return m_iPowerState;
    }

    /**
     * m_iState is set to JPOS_S_IDLE by open and to JPOS_S_CLOSED by close; nothing in this class
     * sets a busy or error state.
     */
    public int getState() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                       "<fjcmos.getState> service not opened");
        return m_iState; 
    }
//-------------------------------------------------------------------------
//   Obtain and validate the CMOS system information block
//-------------------------------------------------------------------------
    protected void getSysInfoBlock() throws JposException
    {
        // The values are held in locals and copied to the fields only after every check has
        // passed, so a failed read leaves the current geometry unchanged.
        int m_iTmpTotalsSize = 0;
        int m_iTmpBlockSize  = 0;
        int m_iTmpFileSize   = 0;
        int m_iTmpPhysicalFileSize = 0;
        int m_iTmpLastBlockSize    = 0;
        int i = 0;
        int m_iTmpNumBlocks = 0;
                                    // Physical NVR block to read is 0
        boolean tmpUseRAMImage = m_bUseRAMImage;    // Save user setting
        // Block 0 has to come from the device itself, because before find the RAM image has not
        // been built.
        m_bUseRAMImage = false;     // Read from the device, not the RAM image
        try {
            // The read selects block 0, whose 100-byte size and offset 0 come from getBlockSize
            // and getOffset and do not depend on the stored geometry.
            sendReadCmd(0);         // Read the system info block
        } catch (JposException je) {
            // The RAM flag is restored on this path too before the failure is reported as
            // JPOS_E_FAILURE.
            m_bUseRAMImage = tmpUseRAMImage;  // Restore RAMImage flag
            logMsg("<fjcmos.getSysInfoBlock> sendReadCmd error",0);
            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                    "<fjcmos.getSysInfoBlock> sendReadCmd failed"); 
        }
                // Data length of the system information block
        int m_iTmpDataLength = bytesToInt(byCMOSResponse, 5, 2);
        // Bytes 5 and 6 of the response are the little-endian data length from the packet header;
        // block 0 must report exactly 100.
        if (m_iTmpDataLength != 100) {
            logMsg ("<fjcmos.getSysInfoBlock> invalid sysinfo block size = "
                    +m_iTmpDataLength,0);
            throw new JposException (JposConst.JPOS_E_FAILURE, 0,
                    "<fjcmos.getSysInfoBlock> invalid sysinfo block size");
        }
                    // Read Sysinfo block succeeded (Handle invalid signature)
        m_bUseRAMImage = tmpUseRAMImage;      // Restore the RAMImage flag
                // The physical device hard totals size
        m_iTmpTotalsSize = bytesToInt(byCMOSResponse, 10, 2);
        // Bytes 10 and 11 hold the totals size written by setSysInfoBlock; the layout continues
        // with block size at 12, block count at 14, last block size at 16 and file size at 18,
        // each two bytes little-endian.
        logMsg("<fjcmos.getSysInfoBlock> after tmptotalssize  ", 0);
                // Hard totals NVRAM block size
        m_iTmpBlockSize  = bytesToInt(byCMOSResponse, 12, 2);
        // A stored block size of 0 or above 1000 is rejected before it can feed the physical-size
        // arithmetic.
        if (m_iTmpBlockSize <= 0 || m_iTmpBlockSize > 1000) {
            logMsg ("<fjcmos.getSysInfoBlock> block size error; CMOS block size =  "
                        +m_iTmpBlockSize,0);
            throw new JposException(JposConst.JPOS_E_NOEXIST, 0,
                    "<fjcmos.getSysInfoBlock> invalid CMOS block size");
        }
        logMsg("<fjcmos.getSysInfoBlock> after blocksize  ", 0);
        m_iTmpNumBlocks = bytesToInt(byCMOSResponse, 14, 2);
        logMsg("<fjcmos.getSysInfoBlock> after numblocks  ", 0);

        int lastSize = bytesToInt(byCMOSResponse, 16, 2);
        m_iTmpLastBlockSize = lastSize;
        logMsg("<fjcmos.getSysInfoBlock> after lastblocksize  ", 0);

       m_iTmpFileSize = bytesToInt(byCMOSResponse, 18, 2);
       logMsg("<fjcmos.getSysInfoBlock> after filesize  ", 0);

        m_iLastBlockLRCIndex = m_iLastBlockSize + 3 - 1;

        // Same formula as create: full data blocks plus the last block plus the 100-byte block 0.
        m_iTmpPhysicalFileSize = (m_iTmpNumBlocks - 2) * m_iTmpBlockSize +
                100 + m_iTmpLastBlockSize;

        // m_iTotalsSize comes from the configured block size, so a block 0 written while a
        // different BlockSize was configured fails here with JPOS_E_NOEXIST.
        if (m_iTmpTotalsSize != m_iTotalsSize) {
            logMsg("<fjcmos.getSysInfoBlock> file size mismatch; CMOS totals size =  "
                    +m_iTmpTotalsSize+"; expected totals size =  "
                    +m_iTotalsSize,0);
            throw new JposException(JposConst.JPOS_E_NOEXIST,0,
                    "<fjcmos.getSysInfoBlock> invalid CMOS signature");
        }
        logMsg ("<fjcmos.getSysInfoBlock> m_iTmpNumBlocks = "+m_iTmpNumBlocks,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iTmpBlockSize = "+m_iTmpBlockSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iTmpLastBlockSize  = "+m_iTmpLastBlockSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iTmpTotalSize = "+m_iTmpTotalsSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iTmpPhysicalFileSize = "+m_iTmpPhysicalFileSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iTmpFileSize = "+m_iTmpFileSize,0);
                                // Validate the signature pattern
        for (i=20; i < 102; i++) {
            // Bytes 20 through 101 must each hold their own index, the pattern setSysInfoBlock
            // writes after the five size fields; the loop stops at the first mismatch.
            if (byCMOSResponse[i] != i)
                break;
        }
        // Only a full pass leaves i at 102; otherwise the log shows the failing index and the byte
        // found there.
        if (i != 102) {
            logMsg("<fjcmos.getSysInfoBlock> signature error; i = "
                        +byteToHex((byte)i)
                        +"; [i] = " 
                        +byteToHex(byCMOSResponse[i]),0);
            throw new JposException(JposConst.JPOS_E_NOEXIST, 0,
                    "<fjcmos.getSysInfoBlock> invalid CMOS signature");
        }
                                        // Valid sysinfo block
        m_iNumBlocks  = m_iTmpNumBlocks;
        // Block size and both checksum indexes are taken from the device, overriding the
        // configured BlockSize for later I/O.
        m_iBlockSize  = m_iTmpBlockSize;
        m_iBlockLRCIndex = m_iBlockSize + 3 - 1;
        m_iLastBlockSize = m_iTmpLastBlockSize;
        m_iLastBlockLRCIndex = m_iLastBlockSize + 3 - 1;
        m_iPhysicalFileSize = m_iTmpPhysicalFileSize;
        m_iFileSize         = m_iTmpFileSize;
        logMsg ("<fjcmos.getSysInfoBlock> m_iNumBlocks = "+m_iNumBlocks,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iBlockSize = "+m_iBlockSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iLastBlockSize  = "+m_iLastBlockSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iTotalSize = "+m_iTotalsSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iPhysicalFileSize = "+m_iPhysicalFileSize,0);
        logMsg ("<fjcmos.getSysInfoBlock> m_iFileSize = "+m_iFileSize,0);
        return;
    }
/*------------------------------------------------------------------------
    Call from HardTotals interface methods
  ------------------------------------------------------------------------- */
    public int getTotalsSize() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0, 
                "<fjcmos.getTotalsSize> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException (JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.getTotalsSize> service/file is not claimed");
        }
        // The totals size is fixed by setFileInfoDefault at open and does not change with create
        // or delete.
        return m_iTotalsSize;
    }

    public boolean getTransactionInProgress() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.getTransactionInProgress> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
             throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.getTransactionInProgress> service is not claimed");
        }
        // No transaction can start because beginTrans always throws, so this always reports false.
        return false;
    }
//-----------------------------------------------------------------------------
//  initRAMImage Initialize the RAM CMOS image, or initialize the RAM image
//               with the CMOS image values.
//-----------------------------------------------------------------------------
    private void initRAMImage (int Size, boolean bCreate) throws JposException
    {
        int m_iTmpSize     = 0;
        int m_iImageOffset = 0;
        logMsg ("  <fjcmos.initRAMImage> allocating byRAMImage size = "
                +Size, 0);
        // Set before the reads so sendReadCmd goes to the device even though m_bUseRAMImage is on.
        m_bInitRAMImage = true;
        // Allocating a new array drops any earlier image; for create it stays zero-filled until
        // the blocks are written.
        byRAMImage = new byte[Size];
        if (!bCreate) {
            logMsg("<fjcmos.initRAMimage> reading CMOS into RAM image",0);
            // Reads blocks 0 to m_iNumBlocks-1; each read checks the checksum, so a corrupt block
            // aborts with JPOS_E_FAILURE and leaves m_bInitRAMImage true.
            for (int BlockNum = 0; BlockNum < m_iNumBlocks; BlockNum++) {
                sendReadCmd(BlockNum);
                m_iTmpSize  = getBlockSize(BlockNum);
                m_iImageOffset = getOffset(BlockNum);
                // Packet index 3 onward is copied, header and checksum included, so the image
                // holds each block exactly as sendReadCmd will later rebuild it.
                System.arraycopy(byCMOSResponse, 3, byRAMImage, m_iImageOffset, m_iTmpSize);
            }
        }
        m_bInitRAMImage = false;
    }

    protected void logMsg(String msg, int iLevel)
    {
        // The level argument is ignored and every message is logged at level 0.
        super.logMsg (msg, 0);
    }


/*------------------------------------------------------------------------
    makeReadCmd - build a read packet.
  ------------------------------------------------------------------------- */
    private byte[] makeReadCmd(int BlockNum)
    {
        // A read packet is 10 bytes: the 9-byte prefix and header from setIOCmd plus a checksum at
        // index 9.
        byte command[]  = new byte[10];
        setIOCmd (BlockNum, command);
        // Type 2 marks a read request; setIOCmd leaves index 2 for the caller to set.
        command[2]      = 2;                        // packet type               
        // The checksum covers only bytes 3 to 5, the two zero bytes and the low byte of the block
        // size.
        command[9]      = computeCheckSum (command, 6, 3);
        return command;
    }
/*------------------------------------------------------------------------
    makeWriteCmd - build a write packet.
  ------------------------------------------------------------------------- */
    private void makeWriteCmd(int BlockNum, byte[] command)
    {
        // The checksum index depends on the block: 102 for block 0, m_iLastBlockLRCIndex for the
        // last block and m_iBlockLRCIndex for the rest, so the command array must already be the
        // matching length of block size + 3.
        int m_iLRCIndex = 0;
        setIOCmd (BlockNum, command);
        // Type 1 marks a write request; the checksum then covers every byte from index 3 up to the
        // checksum byte.
        command[2] = 1;                             // packet type
                                                    // System information block 
        if (BlockNum == 0)
            m_iLRCIndex = 102;
                                                    // Last data block of CMOS
        else if (BlockNum == (m_iNumBlocks-1))
            m_iLRCIndex = m_iLastBlockLRCIndex;
                                                    // Other data block size
        else m_iLRCIndex = m_iBlockLRCIndex;
                                                    // Compute the checksum
        command[m_iLRCIndex] = computeCheckSum (command, m_iLRCIndex, 3);
    }
/*-------------------------------------------------------------------------
 * Map a logical offset of a data in the CMOS memory to the CMOS block
 * number containing the data.
 * ------------------------------------------------------------------------*/
    protected int mapToCmosBlockNumber(int Offset) {
        // Returns the zero-based data block index, for example offset 500 with block size 256
        // gives 500/249 = 2; performIO adds 1 to skip block 0.
        return ( Offset/(m_iBlockSize-7) );
    }
/*---------------------------------------------------------------------------
 *  Map logical data offset to the data offset in the containing CMOS block.
 *----------------------------------------------------------------------------*/
    protected int mapToCmosBlockOffset(int Offset, int BlockNumber) {
          // Every block before the last holds blockSize-7 data bytes, so the last block too is
          // entered modulo that.
          return (Offset % (m_iBlockSize-7));
    }

    public void open(String logicalName, EventCallbacks cb) throws JposException
    {
        // Reopening without close is rejected, so the worker thread is started only once per open.
        if (m_iState != JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, 0,
                    "<fjcmos.open> already opened");
        }

        m_bInitRAMImage = false;
        // Configuration must be read first because setFileInfoDefault sizes the blocks from
        // m_iBlockSize.
        getConfig(jposEntry);
        setFileInfoDefault();
        // An existing handler is reused; a null result from getFJMCPWrapper fails the open before
        // the state changes.
        if (nativeMCPHandler == null) {
            nativeMCPHandler = fjmcphandler.getFJMCPWrapper();
            if (nativeMCPHandler == null) {
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                    "<fjcmos.open> fail to create MCP handler");
            }
        }
        // The state goes to idle before the worker thread exists, so the getters already work once
        // the remaining setup finishes.
        m_iState= JposConst.JPOS_S_IDLE;
        m_Callbacks = cb;

        // The queue survives close, so packets still queued from an earlier session are seen by
        // the next worker.
        if (CMOSInputQueue == null) CMOSInputQueue = new Vector();

        m_bTerminated = false;
        m_bFreezeEvents  = false;
        m_bWaitIOComplete = false;
        m_DeviceEnabled   = false;
        m_Claimed         = false;
        m_bClaimFile      = false;
        m_bCapTransactions= false;
        m_bCapSingleFile  = true;  // Always one "file" per hard totals device
        m_bCapErrorDetection = true;
        // New semaphores and events are built on each open because close sets them to null.
        m_Semaphore1= new semhandle();
        m_Semaphore2= new semhandle();
        m_EvtWaitForCMOSRsp = new eventhandle(false, true);
        m_EvtRspQueued      = new eventhandle(false, false);
        m_Sem1Events      = new eventhandle[] { m_EvtWaitForCMOSRsp };
        m_Semaphore1.setSemaphore(m_Sem1Events);
        m_Sem2Events      = new eventhandle[] { m_EvtRspQueued };
        m_Semaphore2.setSemaphore(m_Sem2Events);
        // No file is open until find or create sets the handle to 16.
        m_iFileHandle   = 0;
        // The worker thread starts last, once both semaphores and the queue exist; it runs until
        // close sets m_bTerminated.
        new Thread(this).start();
    }
/*---------------------------------------------------------------------------
  Perform the read or write replacing entirely the block containing the data
  in the hard totals.  When read/write crosses block boundaries, treat each
  block separately.
  ---------------------------------------------------------------------------*/
    private void performIO(byte data[], int offset, int count, boolean isWrite)  
            throws JposException
    {
        // appBuffOffset walks through the caller's array while count shrinks by the bytes handled
        // in each block.
        int appBuffOffset = 0;      // Offset into application data buffer
        int m_iBlockNumber = 0;      // CMOS block containing requested data
        int m_iBlockOffset = 0;      // Offset into CMOS block for requested data
        int lengthblock = 0;        // Data length for particular CMOS block
        int tmpBlockSize= 0;

        m_iBlockNumber = mapToCmosBlockNumber(offset);
        // Skips block 0, the system information block, which never holds file data.
        m_iBlockNumber++;

        m_iBlockOffset = mapToCmosBlockOffset(offset, m_iBlockNumber);
        // With the 3-byte prefix added at the copy, data byte k of a block sits at packet index 9
        // + k, and the last data byte sits just before the checksum.
        m_iBlockOffset += 6;        // Adjust for MCP header size
        // For offset 500 and count 300 with block size 256: block 3 at data offset 2 takes 247
        // bytes, then block 4 takes the remaining 53.
        while (count > 0) {
            // adjust is the data offset inside the current block; it is 0 for every block after
            // the first.
            int adjust = m_iBlockOffset-6; 
                                    // Adjust for MCP header size

            if (m_iBlockNumber == (m_iNumBlocks-1))
                tmpBlockSize = m_iLastBlockSize;
            else tmpBlockSize = m_iBlockSize;
            // The transfer is clipped at the end of the block's data area, blockSize-7 bytes, or
            // the last block's own size minus 7.
            if ((count + adjust) > (tmpBlockSize-7)) {
                lengthblock = tmpBlockSize - 7 - adjust;
            } else
                lengthblock = count;
            // Writes also read the block first, because sendWriteCmd sends a whole block and the
            // bytes around the caller's range must be kept.
            sendReadCmd(m_iBlockNumber);        // Fill byCMOSResponse
            if (isWrite) {
                                                // Merge the application data into the block read
                System.arraycopy(data, appBuffOffset, byCMOSResponse, (m_iBlockOffset+3), lengthblock);
                // The block just read is reused as the write packet; makeWriteCmd rewrites its
                // header and checksum so the merged data gets a fresh checksum.
                sendWriteCmd (m_iBlockNumber, byCMOSResponse);
            } else 
                System.arraycopy(byCMOSResponse, (m_iBlockOffset+3), data, appBuffOffset, lengthblock);
            appBuffOffset += lengthblock;
            count -= lengthblock;
            // Later blocks start at their first data byte, header offset 6.
            ++m_iBlockNumber;
            m_iBlockOffset = 6;
        }
    }

    private void processCMOSData(byte [] CMOSData) 
    {
        // Called on the MCP callback thread; the queue lock keeps the append from overlapping
        // run's removal.
        synchronized(semCMOSInputQueue) {
            CMOSInputQueue.addElement(CMOSData);
            // Setting the event while the queue lock is held means the signal is raised before run
            // can look at the queue again.
            synchronized(semSem2Access) { m_Semaphore2.setEvent(m_EvtRspQueued); }
        }
    }
/*---------------------------------------------------------------------------
 *  read CMOS data from hard totals
 * -------------------------------------------------------------------------*/
    public void read(int hTotalsFile, byte[] data, int offset, int count) 
            throws JposException
    {
                            // Check the file handle
        checkAccess(hTotalsFile, offset, count, "read");
        // The access checks run before any device I/O, so an out-of-range read leaves the caller's
        // array untouched.
        performIO(data, offset, count, false);
    }

    public void recalculateValidationData(int hTotalsFile) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, 
                    "<fjcmos.recalculateValidationData> service is not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "<fjcmos.recalculateValidationData> service/file is not claimed");
        }
        if (!m_DeviceEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                 "<fjcmos.recalculateValidationData> device not enabled");
        if (hTotalsFile != m_iFileHandle)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                    "<fjcmos.recalculateValidationData> invalid file handle");
        // Re-reads every block and checks each checksum, exactly as validateData does; nothing is
        // written back.
        sendValidationCmd();
    }

    public void release() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
             throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjcmos.release> service is not opened");
        }
        if (!m_Claimed) {
             throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.release> service is not claimed");
        }
        // Remove this device from fjMCP callback mechanism
        try {
            // Once unsubscribed no responses arrive, so sendCommand would time out until claim
            // subscribes again.
            nativeMCPHandler.unSubscribe(1, jposEntry);
            // Cleared so the next claim builds a new callback in setEventCallBacks.
            CMOSCallback = null;
        } catch (IOException ioe) {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                "<fjcmos.release> fail to unsubscribe MCP service event handler - " + ioe.getMessage());
        }
        m_Claimed       = false;
        m_iFileHandle   = 0;
        // Releasing closes the file handle, so a new claim needs find or create before file
        // operations.
        m_iFreeData     = m_iTotalsSize;
    }

    public void releaseFile(int hTotalsFile) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
             throw new JposException(JposConst.JPOS_E_CLOSED, 
                "<fjcmos.releaseFile> service is not opened");
        }
        if (!m_bClaimFile) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
                "<fjcmos.releaseFile> file is not claimed");
        }
        if (hTotalsFile != m_iFileHandle) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                "<fjcmos.releaseFile> invalid file handle");
        }
        // Only the claim flag and handle are reset here; the MCP subscription made by claimFile
        // stays in place.
        m_bClaimFile    = false;
        m_iFileHandle   = 0;
        m_iFreeData     = m_iTotalsSize;
    }

    public void rename(int hTotalsFile, String fileName) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.rename> service not opened");
        // Files cannot be renamed; once open, this always throws JPOS_E_ILLEGAL.
        throw new JposException (JposConst.JPOS_E_ILLEGAL, 
                    "<fjcmos.rename> not supported");
    }

    public void rollback() throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.rollback> service not opened");
        throw new JposException (JposConst.JPOS_E_ILLEGAL, 
                    "<fjcmos.rollback> not supported");
    }

/*------------------------- Thread Run Method ---------------------------*/
    public void run()
    {
        Object obj;

        // Runs on the thread started in open and moves one queued response at a time into
        // byCMOSResponse.
        while (!m_bTerminated) {
            // A timeout of -1 is passed to the wait, which this loop relies on to block until
            // processCMOSData or close sets the event.
            m_Semaphore2.waitForMultipleObjects(-1);
            // Checked right after waking so the signal sent by close ends the loop instead of
            // processing a packet.
            if (m_bTerminated) break;
            else {
                 if (m_bFreezeEvents) continue;
            }
            synchronized(semCMOSInputQueue) {
                // An empty queue resets the event so the next wait blocks until processCMOSData
                // signals again.
                if (CMOSInputQueue.size() <= 0 ) {
                    synchronized(semSem2Access) {
                        m_Semaphore2.resetEvent(m_EvtRspQueued);
                    }
                    continue;
                }
                // Responses are handed over in arrival order, and the reference is stored without
                // copying the array.
                obj = CMOSInputQueue.firstElement();
                byCMOSResponse = (byte [])obj;
                CMOSInputQueue.removeElementAt(0);
            }
                                         // Wake up the thread waiting in sendCommand
            if (m_bWaitIOComplete) {
                // The handoff happens only while sendCommand is waiting; a response that arrives
                // with no command pending is stored but wakes no one.
                synchronized (semSem1Access) { m_Semaphore1.setEvent(m_EvtWaitForCMOSRsp); }
            } 
        } 
    }
/*------------------------------------------------------------------------
    sendCommand - send a message through FJMCPHandler to hard totals
  ------------------------------------------------------------------------- */
    private synchronized int sendCommand(byte[] command)
    {
        // Synchronized so only one command is in flight at a time; otherwise two callers could
        // each take the other's response from byCMOSResponse.
        int rc = 0;
        // The flag is raised before sending so run wakes this thread even when the response
        // arrives before the wait begins.
        m_bWaitIOComplete = true;
        try {
               // An IOException returns 111, JPOS_E_FAILURE, without waiting and without clearing
               // m_bWaitIOComplete.
               rc = nativeMCPHandler.outputMCPDevice(1, command, command.length);
        } catch(IOException io) {
               logMsg("  <fjcmos.sendCommand> IOException= "+io.getMessage(),0);
               return (111);
        }

        // Waits up to m_iIOTimeout milliseconds for run to signal that byCMOSResponse holds the
        // reply; -1 is the timeout result.
        rc = m_Semaphore1.waitForMultipleObjects(m_iIOTimeout);
        m_bWaitIOComplete = false;
        // A timeout returns 112, JPOS_E_TIMEOUT, which sendWriteCmd passes on as its exception
        // code.
        if (rc == -1) {
            logMsg ("  <fjcmos.sendCommand> IOTimeout",0); 
            return (112);
        }
        return (0);
    }
/*------------------------------------------------------------------------
    Read command packet 
  ------------------------------------------------------------------------- */
    protected void sendReadCmd (int BlockNumber) throws JposException
    {
        int     rc         = 0;
        byte CS = 0;
                  
        // The packet is built even in RAM mode, where it is never sent.
        byte command[] = makeReadCmd(BlockNumber);
        // RAM mode serves the block from the image unless the image is being loaded; the checksum
        // is then checked on the image copy.
        if (m_bUseRAMImage && !m_bInitRAMImage) {               // Copy appropriate block to byCMOSResponse
            int m_iTmpSize     = 0;
            int m_iImageOffset = 0;
            // The response array is resized to block size + 3 so the checksum loop below covers
            // exactly one block, for example 103 bytes for block 0.
            m_iTmpSize  = getBlockSize(BlockNumber);
            m_iImageOffset = getOffset(BlockNumber);
                                                    // Expected CMOS response size
            if (byCMOSResponse.length != m_iTmpSize+3)
                byCMOSResponse = new byte[m_iTmpSize+3];    
                                                    // Copy block to byCMOSResponse array for processing
            System.arraycopy(byRAMImage, m_iImageOffset, byCMOSResponse, 3, m_iTmpSize);
        } else {                                    // Read data from CMOS
            // A nonzero result from sendCommand (failure or timeout) becomes JPOS_E_FAILURE here,
            // unlike sendWriteCmd, which keeps the code.
            rc = sendCommand (command);
            if (rc != 0) 
                throw new JposException (JposConst.JPOS_E_FAILURE, 0,
                        "<fjcmos.sendReadCmd> failed CMOS read");
            // A read reply must carry 2 at index 1 and 1 at index 2; a write acknowledgement
            // carries 0 at index 2 instead, so a stale write reply is rejected here.
            if (byCMOSResponse[1] != 2 || byCMOSResponse[2] != 1) {
                logMsg("<fjcmos.sendReadCmd> invalid MCP read "
                        +"[1] = "+byteToHex(byCMOSResponse[1])+"; "
                        +"[2] = "+byteToHex(byCMOSResponse[2]),0);
                throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                        "<fjcmos.sendReadCmd> invalid MCP read packet");
            }
        }
        // Sums from index 3 through the checksum byte, which by the rule in computeCheckSum gives
        // 0 for an intact block.
        CS = computeCheckSum (byCMOSResponse, byCMOSResponse.length, 3);

        if (CS != 0) {
            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                    "<fjcmos.sendReadCmd> failed CMOS read; LRC error");
        }
    }
/*------------------------------------------------------------------------
    SendSetAllCmd - clear the CMOS when the value is zero, then write the
    value to every CMOS data block
  ------------------------------------------------------------------------- */
    protected void sendSetAllCmd(int value) throws JposException
    {
        int rc = 0;
                // Clear the CMOS and rewrite the System Information block
        if (value == 0) {
            // A 3-byte command of type 3 asks the device to clear all memory; the reply must carry
            // 8 at index 2.
            byte command[] = new byte[3];
            command[0] = 27;
            command[1] = 0x0C;
            command[2] = 3;
            rc = sendCommand(command);
            if (rc != 0) 
                throw new JposException (JposConst.JPOS_E_FAILURE, 0, "<fjcmos.sendSetAllCmd> failed");
            if (byCMOSResponse[2] != 8) {
                logMsg ("<fjcmos.sendSetAllCmd> clear failed bycmosResponse[2] = "+byteToHex(byCMOSResponse[2]),0);
                throw new JposException (JposConst.JPOS_E_FAILURE, 0, "<fjcmos.sendSetAllCmd> response byte invalid");
            }
            // The clear also wipes block 0, so the system information block is rewritten from the
            // current fields before the data blocks.
            setSysInfoBlock();
        }
        // Filling starts at index 3, but makeWriteCmd overwrites bytes 3 to 8 with the header and
        // the last byte with the checksum, leaving the value only in the data area.
        byte command[] = new byte[m_iBlockSize+3];
        byte lastcommand[] = null;
        for (int j=3; j < command.length-1; j++)
            command[j] = (byte) value;
        // A separate shorter packet is needed when the last block is smaller, because makeWriteCmd
        // puts its checksum at m_iLastBlockLRCIndex.
        if (m_iLastBlockSize != m_iBlockSize) {
        	lastcommand = new byte[m_iLastBlockSize+3];
            for (int j=3; j < lastcommand.length-1; j++)
            	lastcommand[j] = (byte) value;            
        }

        // Writes data blocks 1 to m_iNumBlocks-1, one device command each; block 0 is only
        // rewritten on the value 0 path.
        for (int i = 1; i < m_iNumBlocks; i++) {
            // The same array is reused for every block, and makeWriteCmd rewrites its header and
            // checksum each time.
            if (i == (m_iNumBlocks-1) && m_iLastBlockSize != m_iBlockSize) command = lastcommand;
		    sendWriteCmd (i, command);
                }
    }
/*------------------------------------------------------------------------
    sendValidationCmd - validate the data 
  ------------------------------------------------------------------------- */
    protected void sendValidationCmd () throws JposException
    {
        // Reads block 0 and every data block in turn; the first bad type byte or checksum throws
        // JPOS_E_FAILURE, and in RAM mode only the image is checked.
        for (int i = 0; i < m_iNumBlocks; i++) {
            sendReadCmd(i);
        }
    }

/*---------------------------------------------------------------------------
    sendWriteCmd -  Write the specified number of bytes to the CMOS
  ------------------------------------------------------------------------- */
    protected void sendWriteCmd(int BlockNumber, byte[] command) 
            throws JposException
    {
        int rc = 0;

        // The command must be block size + 3 bytes for this block number, since the checksum goes
        // at a fixed index.
        makeWriteCmd(BlockNumber, command);
        // The return code is passed on as the exception code: 111 for an I/O failure, 112 for a
        // timeout.
        rc = sendCommand(command);
        if (rc != 0) {
            throw new JposException (rc, 0, "<fjcmos.sendWriteCmd> failed CMOS write");
        }
        // A write acknowledgement must carry 2 at index 1 and 0 at index 2.
        if (byCMOSResponse[1] != 2 || byCMOSResponse[2] != 0) {
            logMsg ("<fjcmos.sendWriteCmd> invalid MCP write "
                   +"[1] = "+byteToHex(byCMOSResponse[1])+"; "
                   +"[2] = "+byteToHex(byCMOSResponse[2]),0);
            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                    "<fjcmos.sendWriteCmd> invalid MCP write packet");
        }
                                    // Sync-up the RAM CMOS image with user data
        if (m_bUseRAMImage) {
            // The image is updated only after the device confirms the write, so a failed write
            // leaves the image matching the device.
            int m_iTmpSize     = 0;
            int m_iImageOffset = 0;
            m_iTmpSize  = getBlockSize(BlockNumber);
            m_iImageOffset = getOffset(BlockNumber);
            // Copies from packet index 3, the same span sendReadCmd rebuilds from the image.
            System.arraycopy(command, 3, byRAMImage, m_iImageOffset, m_iTmpSize);
        }
    }

/*------------------------------------------------------------------------
    setAll() - Set all hard totals to the same value
  ------------------------------------------------------------------------- */
    public void setAll(int hTotalsFile, byte value) throws JposException
    {
        // Unlike read and write, setAll does not check that the device is enabled.
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjcmos.setAll> service not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.setAll> service is not claimed");
        }
        if (hTotalsFile != m_iFileHandle) 
            throw new JposException (JposConst.JPOS_E_ILLEGAL, 
                "<fjcmos.setAll> invalid file handle");
        // The byte is widened to int and narrowed back per data byte, so negative values are
        // written unchanged; only 0 triggers the device clear and rewrite of block 0.
        sendSetAllCmd(value);
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.setDeviceEnable> Device Not Opened");
        }

        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.setDeviceEnabled> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException (JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.setDeviceEnabled> service/file is not claimed");
        }
        // Enabling needs a claim of either kind; file operations check this flag through
        // checkAccess.
        m_DeviceEnabled = deviceEnabled;
    }

    protected void setEventCallBacks () throws JposException
    {   
        // The callback survives release as long as CMOSCallback is not cleared, so it is created
        // once per claim cycle.
        if (CMOSCallback == null) {
            CMOSCallback = new CMOSEvents();
            if (CMOSCallback == null) {
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                        "<fjcmos.setEventCallBack> Fail to instantiate CDCallback object");
            }
        }
    }

/*---------------------------------------------------------------------------
    Set default file information from the configured block size.  Note: Default
    values do not include corrections for number of blocks and last block size.
    These values are determined after reading the physical file, not before.
  ---------------------------------------------------------------------------*/
    protected void setFileInfoDefault()
    {
        // 30619 is the default physical size before a stored block 0 is read; with block size 256,
        // 30619/256 = 119 with 155 left, giving 120 data blocks.
        m_iPhysicalFileSize = 30619;
        m_iNumBlocks  = m_iPhysicalFileSize/m_iBlockSize;
        if ((m_iPhysicalFileSize % m_iBlockSize) != 0)
            ++m_iNumBlocks;
        // The extra block is block 0, giving 121 blocks for the default block size.
        ++m_iNumBlocks;        // Increment for system information block
        // Each data block gives up 7 bytes to header and checksum: 30619 - 120*7 = 29779 bytes of
        // totals with block size 256.
        m_iTotalsSize = m_iPhysicalFileSize - (m_iNumBlocks-1) * 7;
        logMsg ("<fjcmos.setFileDefault> m_iNumBlocks = "+m_iNumBlocks,0);
        logMsg ("<fjcmos.setFileInfoDefault> m_iTotalsSize = "+m_iTotalsSize,0);
        logMsg ("<fjcmos.setFileInfoDefault> m_iPhysicalFileSize = "+m_iPhysicalFileSize,0);
    }

/*------------------------------------------------------------------------
    Call from HardTotals interface methods
  ------------------------------------------------------------------------- */
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED,
                "<fjcmos.setFreezeEvents> service is not opened");
        }
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException (JposConst.JPOS_E_CLOSED, 0,
                "<fjcmos.setFreezeEvents> device not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException (JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.setFreezeEvents> service/file is not claimed");
        }
        if (!m_DeviceEnabled) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.read> device not enabled");
        }
        // The flag is read by run, which holds queued responses while it is true.
        m_bFreezeEvents = freezeEvents;
    }
/*---------------------------------------------------------------------------
    setIOCmd - Compose the MCP read/write command header
  ---------------------------------------------------------------------------*/
    private void setIOCmd(int BlockNum, byte[] cmd)
    {
        // Byte 0 is the prefix and byte 1 the command type; the caller sets the packet type at
        // index 2 afterwards.
        cmd[0] = 27;
        cmd[1] = 0x0C;              // Command type
        // Bytes 3 and 4 are zero in every packet and take part in the checksum.
        cmd[3] = 0;
        cmd[4] = 0;
        // Size and offset are written little-endian, the order getSysInfoBlock reads back with
        // bytesToInt; for block 3 with block size 256 this gives size 0x0100 and offset 0x0264.
        int m_iTmpSize    = getBlockSize(BlockNum);
        int m_iPhysicalOffset = getOffset(BlockNum);
        cmd[5] = (byte)m_iTmpSize;
        cmd[6] = (byte)(m_iTmpSize >> 8);

        cmd[7] = (byte)m_iPhysicalOffset;
        cmd[8] = (byte)(m_iPhysicalOffset >> 8);
    }

    public void setPowerNotify(int powerNotify) throws JposException
    {
        // Enabling notification is refused while the power reporting capability is 0, which open
        // leaves unchanged.
        if (m_iCapPowerReporting == 0 && powerNotify == 1 ) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.setPowerNotify> not supported");
        }
                            
        if (m_iState == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjcmos.setPowerNotify> service not opened");
        if (!(m_Claimed || m_bClaimFile)) {
            throw new JposException (JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.setPowerNotify> service/file is not claimed");
        }
        // Power notification can change only while the device is disabled.
        if (m_DeviceEnabled) {
             throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.read> device is enabled");
        }
        m_iPowerNotify = powerNotify;
    }

//-------------------------------------------------------------------------
//   Setup Identification, Attributes, and the file signature in the system
//   information block
//-------------------------------------------------------------------------
    protected void setSysInfoBlock() throws JposException
    {
	int i;
	// Bytes 0 to 9 stay zero here; sendWriteCmd fills the prefix and header and the checksum at
	// index 102.
	byte bySysInfo[]    = new byte[103];

        // Each value is stored as two little-endian bytes starting at index 10, the layout
        // getSysInfoBlock expects; values above 65535 lose their high bits.
        int pos = 10;
        bySysInfo[pos++] = (byte)m_iTotalsSize;                     // Totals size
        bySysInfo[pos++] = (byte)(m_iTotalsSize >> 8);

        bySysInfo[pos++] = (byte)m_iBlockSize;                      // Block size
        bySysInfo[pos++] = (byte)(m_iBlockSize >> 8);

        bySysInfo[pos++] = (byte)m_iNumBlocks;                      // Number Blocks
        bySysInfo[pos++] = (byte)(m_iNumBlocks >> 8);

        bySysInfo[pos++] = (byte)m_iLastBlockSize;                  // Last Block Size
        bySysInfo[pos++] = (byte)(m_iLastBlockSize >> 8);

        bySysInfo[pos++] = (byte)m_iFileSize;                       // File Size
        bySysInfo[pos++] = (byte)(m_iFileSize >> 8);                
                                                                    // Set the signature
        for (i=pos; i < 102; i++) {                                 // Place signature in totals file NVRAM
            // The signature gives bytes 20 to 101 their own index values, the pattern
            // getSysInfoBlock checks before accepting a file.
            bySysInfo[i] = (byte)i;
        }
                                // Write the sysinfo data to the CMOS memory,
                                // syncing up the RAM CMOS image.
        try {
            // With RAM mode on, sendWriteCmd also copies block 0 into the image.
            sendWriteCmd(0, bySysInfo);
        } catch (JposException je) {
            logMsg("<fjcmos.setSysInfoBlock> sendWriteCmd error",0); 
            throw new JposException(JposConst.JPOS_E_FAILURE, 0,
                    "<fjcmos.getSysInfoBlock> sendWriteCmd failed"); 
        }
    }
/*---------------------------------------------------------------------------
    Validate the device
  ---------------------------------------------------------------------------*/
    public void validateData(int hTotalsFile) throws JposException
    {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjcmos.validateData> service not opened");
        }
        if (!(m_Claimed || m_bClaimFile)) {
             throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjcmos.validateData> service/file is not claimed");
        }
        if (!m_DeviceEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.read> device not enabled");
        if (hTotalsFile != m_iFileHandle) 
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                "<fjcmos.validateData> invalid file handle");
        // Checks every block's checksum without changing any data.
        sendValidationCmd();
    }
/*---------------------------------------------------------------------------
 *  Write CMOS data to hard totals.
 * -------------------------------------------------------------------------*/
    public void write(int hTotalsFile, byte[] data, int offset, int count) 
            throws JposException
    {
                                                    // Check the file handle
        checkAccess(hTotalsFile, offset, count, "write");
        // The access checks run first, so a rejected write sends nothing to the device; within
        // performIO each block is written separately, so a failure partway leaves the earlier
        // blocks already written.
        performIO(data, offset, count, true);
    }
/*------------------------------------------------------------------------
    CMOS Event Handler
  ------------------------------------------------------------------------- */
    protected class CMOSEvents implements fjmcpevents 
    {
        /**
         * Called by the MCP handler for each response; the packet is queued for the worker thread
         * rather than handled on the caller's thread.
         */
        public void receiveCMOSData(byte[] CMOSData)
        {   
            processCMOSData(CMOSData);
        }

        /**
         * Status reports are ignored.
         */
        public void receiveASBStatus(byte[] status)
        {
        }
      
        /**
         * Error notices are ignored, so a lost response surfaces only as a sendCommand timeout.
         */
        public void receiveMCPError(int id)
        {
        }
    }

}
