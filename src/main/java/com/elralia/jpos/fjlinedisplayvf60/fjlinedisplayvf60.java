/*
 * Implements a JavaPOS LineDisplay service for a two-row, twenty-column display on a serial port,
 * using the fjnativeiors232 native I/O wrapper. open reads the configuration and builds a 40-byte
 * shadow of both rows with a parallel attribute array. claim opens the port, starts InputThread
 * and pushes both rows and the character tables; setDeviceEnabled(true) must follow before text
 * calls work. Each text change is written whole as two row packets by buildDispBuf and sendFJVFD,
 * and waitForResponse then hands control to InputThread through two semaphores. release stops the
 * thread and closes the port; close also drops buffers and events, which open rebuilds.
 */
package com.elralia.jpos.fjlinedisplayvf60;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

/**
 * Holds all device state for one logical device. Public methods follow a common order of checks:
 * closed state first, then claimed, then enabled. Only the event set and reset calls are guarded,
 * by semSem1Access and semSem2Access; the buffers and cursor fields are used without locks.
 */
public class fjlinedisplayvf60
  extends DeviceService
  implements LineDisplayService17
{
  /**
   * Created lazily in open and kept across close, so a reopened service reuses the same native
   * wrapper; every port call passes fd to it.
   */
  private fjnativeiors232 myFJNativeIO;
  private EventCallbacks m_callBacks;
  private boolean m_bAutoDisable = false;
  private boolean m_bDeviceEnabled = false;
  private boolean m_bClaimed = false;
  private boolean m_bTerminate = false;
  /**
   * Logical cursor: m_iRow is 0 or 1 and m_iColumn is normally 0 to 19. displayText turns them
   * into the linear start index m_iColumn + m_iRow * 20 in m_byteRow12.
   */
  private int m_iRow = 0, m_iColumn = 0;
  private int m_iMaxWindows = 10;
  private int m_iMarqueeRefreshInterval = 64;
  /**
   * Fallback CharacterSetList, used by getConfig when the configured list is shorter than 4
   * characters; setCharacterSet searches the current list for the requested number.
   */
  private String m_strDefault_CharacterSet_List = "101,102,437,850,858,860,863,865,932,936,949,950,998,1252";
  private String m_strModel = "Acme VF60 Line Display";
  /*** Port Name ***/
  private String strVFDPortName = "/dev/ttyS7";
  /**
   * Handle returned by wPortOpen; claim treats a negative value as a failed open. sendFJVFD may
   * replace it when it reopens the port, and InputThread reads it on every pass.
   */
  private int fd;
  /***  Port Name ***/
  private final byte VFDHDRLEN = 6;
  private final byte VFDHDRLENOFFSET = 1;
  private final byte VFDHDRDEVOFFSET = 2;
  private final byte VFDSEQOFFSET = 3;
  private final byte VDFHDRCMDOFFSET = 4;
  private final byte VFDHDRATTROFFSET = 5;
  private final byte VFDDATAOFFSET = 6;
  /**
   * Last value handed out by getVFDSeqNum; starts at 0, so the first call returns 1.
   */
  private byte vfdSeqNum = 0;

  private final byte TOPROW = 1;
  private final byte BOTROW = 2;
  private final byte BCCLEN = 0;
  private final byte DEFSEQNUM = 1;

  private final byte OFF = 0;
  private final byte ON = 1;
  private final byte NUMVFDLINES = 2;
  /**
   * Width of every row buffer, fixed at 20 whatever DeviceColumns is configured to; the 40-byte
   * two-row arrays are sized from it.
   */
  private final byte VFDDATALEN = 20;
  private final byte VFDTOTALOUTPUTLEN = 20 + 6;
  /**
   * open and clearText allocate and blank m_RowWindow, m_byteRow1 and m_byteRow2, but the bytes
   * actually sent come from m_byteRow12.
   */
  private byte[] m_RowWindow;
  private byte[] m_byteRow1;
  private byte[] m_byteRow2;
  /**
   * Shadow of both rows as one array: indexes 0 to 19 are the top row and 20 to 39 the bottom row,
   * so row 1, column 3 is index 23.
   */
  private byte[] m_byteRow12;
  /**
   * One attribute per cell of m_byteRow12, holding the displayText attribute (0, 1 or 2) or the
   * one set by an escape sequence; buildDispBuf emits a command only where this value changes.
   */
  private byte[] m_byteRow12Attrib;
  /**
   * Scratch state shared by displayText and processESCSeq. m_iEsPos indexes the encoded text and
   * becomes -1 when the text ends inside escape sequences; m_iEsAttrib is the attribute for the
   * next characters written.
   */
  private int m_iEsLen;
  private int m_iEsPos;
  private int m_iEsAttrib;

  private byte[] VFDLineAttrib = new byte[VFDDATALEN];

  /**
   * The four 6-byte headers are prefixes passed to sendFJVFD. The two data headers differ only in
   * their third byte, which is 1 or 2 as the inline comments show, and sendToRow1 and sendToRow2
   * each pick one.
   */
  private byte[] VFDLine1AttribHdr = 
/** new protocol - Set Display Attribute */
   { 0x1B, 0x5B, 0x31, 0x3B, 0x31, 0x48 }; //ESC   [  1   ;  1   H
  private byte[] VFDLine2AttribHdr = 
/** new protocol - Set Display Attribute */
   { 0x1B, 0x5B, 0x31, 0x3B, 0x31, 0x48 }; //ESC   [  1   ;  1   H
  private byte[] VFDLine1DataHdr = 
/** new protocol - Set Display Data */
   { 0x1B, 0x5B, 0x31, 0x3B, 0x31, 0x48 }; //ESC   [  1   ;  1   H
  private byte[] VFDLine2DataHdr = 
/** new protocol - Set Display Data */
   { 0x1B, 0x5B, 0x32, 0x3B, 0x31, 0x48 }; //ESC   [  2   ;  1   H
  /**
   * Instance array whose third byte selectCharTable overwrites in place with
   * m_iInternationalTable, which getConfig keeps in 0 to 10, before sending the array as a 3-byte
   * header.
   */
  private byte[] VFDInternationalHdr = 
/** new protocol - Set International Character Selection */
   { 0x1B, 0x52, 0x00 };                   //ESC   R   International Character Selection byte (value between 0 and 10)
  /**
   * Third byte is overwritten by selectCharTable with the table code chosen from m_iCharacterSet
   * just before this array is sent.
   */
  private byte[] VFDCharTableHdr = 
/** new protocol - Set Internal Character Selection */
   { 0x1B, 0x74, 0x00 };                   //ESC   t     Internal Character Selection byte

  /**
   * claim starts a new thread only when this is null; release and close set it to null so the next
   * claim starts a fresh thread.
   */
  private InputThread inputThread;

  /* semaphor 1, used for response monitor thread */
  final Object semSem1Access = new String("Semaphore1 Access");
  /**
   * Each lock guards set and reset calls on the events of the matching semaphore. new String gives
   * each lock its own identity, where a plain literal could be an interned instance shared with
   * other code.
   */
  final Object semSem2Access = new String("Semaphore2 Access");
  /**
   * open registers two events here, m_EvtTerminateThread at index 0 and m_EvtOutputOccurred at
   * index 1; InputThread blocks on this semaphore.
   */
  private semhandle m_Semaphore1;
  private eventhandle[] m_Sem1Events = new eventhandle[2];
  private eventhandle m_EvtTerminateThread;
  private eventhandle m_EvtOutputOccurred;

  /* semaphor 2, used for wait for response */
  private semhandle m_Semaphore2;
  /**
   * Holds only m_EvtResponseReady, registered on m_Semaphore2 in open; waitForResponse blocks on
   * it and InputThread sets it.
   */
  private eventhandle[] m_Sem2Events = new eventhandle[1];
  private eventhandle m_EvtResponseReady;

  /** variables for serial port ********/
  private int m_iBaudRate = 9600; //Baud Rate: 9600, 19200
  private int m_iDataBits = 8;
  private int m_iParity = 0; //Default Parity: None, Odd: 1
  private int m_iStopBit = 1; //Default Stop Bit: 1, 2: 2

  protected boolean m_bFreezeEvents = false;
  protected int m_iCapPowerReporting = 0;
  protected int m_iDeviceServiceVersion = 1007001;
  protected int m_iPowerNotify = 0;
  /**
   * 2000 is the value of JposConst.JPOS_PS_UNKNOWN; no shown method changes it.
   */
  protected int m_iPowerState = 2000;
  /**
   * JPOS_S_CLOSED until open sets JPOS_S_IDLE, and close sets it back; almost every public method
   * rejects calls while closed.
   */
  protected int m_iState = JposConst.JPOS_S_CLOSED;
  protected String m_strCheckHealthText = "";
  protected String m_strDeviceServiceDescription = "VF60 Line Display Service  Copyright (C) 2001-2013  Acme Devices Inc. All Rights Reserved.";
  protected String m_strPhysicalDeviceDescription = "Acme Line Display";
  protected String m_strPhysicalDeviceName = "Acme Line Display";
  protected boolean m_bCapDescriptors = false;
  protected boolean m_bCapHMarquee = false;
  protected boolean m_bCapICharWait = true;
  protected boolean m_bCapVMarquee = false;
  protected boolean m_bCursorUpdate = false;
  private int m_iActiveMarqueeWindowsLimit = 4;
  protected int m_iCapBlink = 2;
  protected int m_iCapReverse = 2;
  protected boolean m_bCapBrightness = false;
  protected int m_iCapCharacterSet = 998;
  /**
   * 0 until getConfig runs, which replaces any value of 0 or less with 101. selectCharTable maps
   * it to a table code, and sendFJVFD checks it for the Euro remap.
   */
  protected int m_iCharacterSet = 0;
  protected int m_iInternationalTable = 0; // default to USA
  protected boolean m_bEnableCharTables = true;
  private String m_strConfig = "false";
  protected boolean m_bEnableEuro101_1252 = false;
  protected int m_iColumnsProperty = 0;
  private int m_iCTSWaitRetryCount = 14;
  private int m_iCTSWaitTimeout = 1;
  protected int m_iCurrentWindow = 0;
  protected int m_iCursorColumn = 0;
  protected int m_iCursorRow = 0;
  private int m_iDefault_CharacterSet = 101;
  protected int m_iDeviceBrightness = 0;
  /**
   * Used by displayTextAt to validate the column. m_iColumns is copied from the default 20 when
   * the object is built and is not updated when getConfig changes m_iDeviceColumns.
   */
  protected int m_iDeviceColumns = 20;
  protected int m_iColumns = m_iDeviceColumns;
  protected int m_iDeviceControlVersion = 1007000;
  protected int m_iDeviceDescriptors = 20;
  /**
   * Bounds the row accepted by displayTextAt and setCursorRow. As with columns, m_iRows keeps the
   * constructor-time default of 2.
   */
  protected int m_iDeviceRows = 2;
  protected int m_iRows = m_iDeviceRows;
  protected int m_iDeviceWindows = 0;
  protected int m_iInterCharacterWait = 0;
  protected int m_iMarqueeFormat = 0;
  protected int m_iMarqueeRepeatWait = 0;
  protected int m_iMarqueeType = 0;
  protected int m_iMarqueeUnitWait = 1000;
  protected int m_iRowProperty = 0;
  protected String m_strCharacterSetList = m_strDefault_CharacterSet_List;
  protected String m_strDeviceControlDescription = "VF60 Line Display Control ";
/*** TRACE ***/
  private String m_strTrace_Enable = "false";
/*** ResponseMode ***/
  private boolean m_bResponseMode = false;
/*** verbose / progressDebug ***/
  private boolean m_bVerbose = false;
/*** Response ***/
  private boolean m_bWaitForResponse = false;
/*** Response - Model: HID / RS232 ***/
  private boolean m_bHID = false;

  /**
   * InputThread sets this to an empty string before each read, and waitForResponse returns it; it
   * is null until the thread first clears it.
   */
  private String m_strRData;


  /**
   * Background reader started by claim. It reads the service's private fields directly through
   * service and wakes whenever waitForResponse sets the output event, so device replies are
   * drained after each write.
   */
  protected static class InputThread
    extends Thread
  {
    int iByteRead;
    int rc;
    private final fjlinedisplayvf60 service;
    /**
     * Value returned by waitForMultipleObjects, tested as bit flags: 1 for the terminate event and
     * 2 for the output event.
     */
    int iEvtIndex;

    public InputThread(fjlinedisplayvf60 inst)
    {
        service = inst;
        iByteRead = 0;
        rc = 0;
        iEvtIndex = 0;
    }


    // -----------------------------------------------------------------------------
    // <fjlinedisplayvf60.InputThread.run>
    // 1. Wait for Read or Terminate
    // 2. Read Response
    // 3. Set wait-for-response event
    // -----------------------------------------------------------------------------
    public void run() 
    {
      // Ends when release sets m_bTerminate or signals the terminate event; the flag is checked
      // again after each wake-up.
      while (!service.m_bTerminate) 
      {
        service.progressDebug("<fjlinedisplayvf60.run>", "before waitForMultipleObjects");
        // Blocks until the terminate or output event registered in open is signalled.
        iEvtIndex = service.m_Semaphore1.waitForMultipleObjects(-1);
        service.progressDebug("<fjlinedisplayvf60.run>", "after waitForMultipleObjects " + iEvtIndex);
        if ((iEvtIndex & 1) == 1) // terminated
        {
          break;
        }
        else if ((iEvtIndex & 2) == 2) // data in or expiration
        {
          // release sets m_bTerminate before signalling the terminate event, so an output wake-up
          // that races with release still exits here instead of reading a port being closed.
          if (service.m_bTerminate)
          {
            break;
          }
          else
          {
            service.m_strRData = "";
            try
            {
              // Number of bytes waiting on the port. If the query fails, the loop starts over
              // without setting m_EvtResponseReady.
              iByteRead = service.myFJNativeIO.wPortGetReadCount(service.fd);
            }
            catch (IOException er)
            {
              continue;
            }
            service.progressDebug("<fjlinedisplayvf60.run>", "after first try of wPortGetReadCount() " + iByteRead);
            if (iByteRead > 0)
            {
              // Sized to exactly the pending count, so one read takes everything available at this
              // moment.
              byte[] inBuf = new byte[iByteRead]; //max length.
              try
              {
                rc = service.myFJNativeIO.wPortRead(service.fd, inBuf, iByteRead);
              }
              catch (IOException er)
              {
                /* enter abnormal condition */
                try
                {
                  // After a failed read, purges both directions (both flags true) and pauses 50 ms
                  // before looping, again without signalling response-ready.
                  rc = service.myFJNativeIO.wPortPurge(service.fd, true, true);
                }
                catch (IOException e)
                {
                }
                try
                {
                  Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                }
                continue;
              }
              // Only a read that returns the full count is logged. The bytes go to debugOutput
              // only and are not copied into m_strRData.
              if (rc == iByteRead)
              {
                service.logMsg(" <fjlinedisplayvf60.InputThread> - got response back", 0);
                service.progressDebug("<fjlinedisplayvf60.InputThread>", "got response back, # of bytes = " + iByteRead);
                service.debugOutput(inBuf);
              }
            }
            else
            {
              service.progressDebug("<fjlinedisplayvf60.run>", "before m_Semaphore1.resetEvent( m_EvtOutputOccurred) " + iByteRead);
              // Nothing was pending, so the output event is cleared; the next wait then blocks
              // until waitForResponse sets it after another write.
              synchronized (service.semSem1Access)
              {
                service.m_Semaphore1.resetEvent(service.m_EvtOutputOccurred);
              }
            }
          }
          // Each pass that reaches here, with or without data, releases a caller blocked in
          // waitForResponse.
          synchronized (service.semSem2Access)
          {
            service.m_Semaphore2.setEvent(service.m_EvtResponseReady);
          }
        }
      }

    }
  }

   //-----------------------------------------------------------------
   /** Constructor
     *
     */
   public fjlinedisplayvf60()
   {
      System.out.println("  <fjlinedisplayvf60> DS Loaded");
   }

  /**
   * Second gate for logDebugBuf and logDebugChars: both print only when m_bEnableTrace and DEBUG
   * are true together.
   */
  protected boolean DEBUG = false;


  /* Traces the Contents of 'buf' with a message contained in the variable title */
  /* This prints the buffers as two digit Hex separated by spaces */
  /* This does not take into account line breaks */
  /* This TRACE method will check to see if the trace functionality has  */
  /*      been enabled inside of fjlineDisplayVF60 for Release Builds */
  protected void logDebugBuf(String title, byte[] buf)
  {
      // Logs a buffer as space-separated hex without zero padding, e.g. {0x1B, 0x05} gives "1b 5
      // ". Nothing is printed unless tracing and DEBUG are both on.
      if(m_bEnableTrace) {
          if(!DEBUG) return; /* Does not trace if DEBUG is not enabled */
          String s = "";
          // Large buffers are abbreviated unless m_bEnableTraceLargeBuffer is set: a 300-byte
          // buffer prints indexes 0 to 199, a dotted line, then 244 to 299. The 256-byte threshold
          // keeps both index ranges inside the array.
          if(!(m_bEnableTraceLargeBuffer) && buf.length>=256) {
              /* prints out the first 200 bytes of the buffer */
              for (int index = 0; index < 200; index++) {
                  s += String.valueOf((byteToHex(buf[index]))) + " ";
              }
              logMsg(title, 0);
              logMsg(String.valueOf(s), 0);
              s = "";
              /* prints out the last 56 bytes of the buffer */
              for (int index = buf.length - 56; index < buf.length; index++) {
                  s += String.valueOf((byteToHex(buf[index]))) + " ";
              }
              logMsg(".............", 0);
              logMsg(String.valueOf(s), 0);
          } else {
              /* prints the entire buffer */
              for (int index = 0; index < buf.length; index++) {
                  s += String.valueOf((byteToHex(buf[index]))) + " ";
              }
              logMsg(title, 0);
              logMsg(String.valueOf(s), 0);
          }
      }
   }

   /**
    * Same layout as logDebugBuf, but each char is cast to byte first, so only its low 8 bits
    * print; for example '€' (U+20AC) prints as "ac".
    */
   protected void logDebugChars(String title, char[] buf)
   {
      if(m_bEnableTrace) {
          if(!DEBUG) return;
          String s = "";
          if(!(m_bEnableTraceLargeBuffer) && buf.length>=256) {
              /* prints out the first 200 characters of the buffer */
              for (int index = 0; index < 200; index++) {
                  s += String.valueOf((byteToHex((byte) buf[index]))) + " ";
              }
              logMsg(title, 0);
              logMsg(String.valueOf(s), 0);
              s = "";
              /* prints out the last 56 characters of the buffer */
              for (int index = buf.length - 56; index < buf.length; index++) {
                  s += String.valueOf((byteToHex((byte) buf[index]))) + " ";
              }
              logMsg(".............", 0);
              logMsg(String.valueOf(s), 0);
          } else {
              /* displays the entire buffer */
              for (int index = 0; index < buf.length; index++) {
                  s += String.valueOf((byteToHex((byte) buf[index]))) + " ";
              }
              logMsg(title, 0);
              logMsg(String.valueOf(s), 0);
          }
      }
   }

   /**
    * Returns the unsigned value of b in lowercase hex with no leading zero, e.g. 10 gives "a" and
    * -1 gives "ff".
    */
   private static String byteToHex(byte b)
   {
     int j = 0;
     String hexStr = "";
     if (b < 0)
     {
       // For negative b, ~(-b) + 1 equals b again, and masking with 0xFF turns it into 0 to 255: b
       // = -1 gives 1, then ~1 = -2, then -1, then 255.
       j = ~(b * -1) + 1;
       j &= 0xFF;
     }
     else
     {
       j = b;
     }
     hexStr = Integer.toHexString(j);
     return hexStr;
   }

   /**
    * Level 1 runs the internal check; levels 2 and 3 always fail; any nonzero result becomes the
    * JposException error code, with m_strCheckHealthText added to the message.
    */
   public void checkHealth(int level)
     throws JposException
   {
     int rc = 0;
     if (m_iState == JposConst.JPOS_S_CLOSED) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.checkHealth> service not opened");
     }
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
       // 106 is the value of JposConst.JPOS_E_ILLEGAL, the same code the external and interactive
       // checks return.
       rc = 106;
     }
     if (rc != 0) {
       throw new JposException(rc, "<fjlinedisplayvf60.checkHealth> error " + m_strCheckHealthText);
     }
   }
   // End method checkHealth

   // -----------------------------------------------------------------------------
   // <fjlinedisplayvf60.claim>
   // 1. Open COM Port
   // 2. Start input thread
   // 3. Send both rows and select the character tables
   // -----------------------------------------------------------------------------
   public void claim(int timeout)
     throws JposException
   {
     if (m_iState == JposConst.JPOS_S_CLOSED) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.claim> service not opened");
     }
     // A second claim returns at once without reopening the port or resending rows. The timeout
     // argument is not used.
     if (m_bClaimed == true) {
       return;
     }
     try
     {
       progressDebug("<fjlinedisplay.claim> PortName = " + strVFDPortName, "");
       // A thrown IOException and a negative fd both end as JPOS_E_FAILURE, and in both cases
       // m_bClaimed stays false.
       fd = myFJNativeIO.wPortOpen(strVFDPortName);
     }
     catch (IOException e)
     {
       throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());
     }
     if (fd < 0)
     {
       throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.claim> open port failed");
     }
     /* Reset Event, Terminate Trd, Output Occurred, thread wait for Response */
     m_bTerminate = false;
     // Clears any signal left from an earlier claim and release, so the new thread does not exit
     // or read at once and a waiter does not get a stale response-ready.
     synchronized (semSem1Access)
     {
       m_Semaphore1.resetEvent(m_EvtTerminateThread);
     }
     synchronized (semSem1Access)
     {
       m_Semaphore1.resetEvent(m_EvtOutputOccurred);
     }
     synchronized (semSem2Access)
     {
       m_Semaphore2.resetEvent(m_EvtResponseReady);
     }

     if (inputThread == null)
     {
       // The thread must be running before sendToRow1, because every write ends in
       // waitForResponse, which in response mode blocks until the thread sets m_EvtResponseReady.
       inputThread = new InputThread(this);
       inputThread.start();
     }
     logMsg(" <fjlinedisplayvf60.claim> claim, fd =  " + fd, 0);
     // Pushes the current shadow to the device, all blanks right after open, so the display
     // matches m_byteRow12 from the start.
     sendToRow1();
     sendToRow2();
     // Set before selectCharTable, which does not check the claim itself; a failure while sending
     // a row throws before this line, so m_bClaimed stays false.
     m_bClaimed = true;
     selectCharTable();
   }
   // End method claim


  public void clearDescriptors()
    throws JposException
  {
    // With CapDescriptors at its default of false this always fails with JPOS_E_FAILURE; otherwise
    // it reports JPOS_E_ILLEGAL.
    if (!m_bCapDescriptors) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.clearDescriptors> CapDescriptors set off.");
    }
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.clearDescriptors> not implemented");
  }


  public void clearInput()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.clearInput> not supported by JPOS 1.5");
  }


  public void clearOutput()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.clearOutput>  not supported by JPOS 1.5");
  }


  public void clearText()
    throws JposException
  {
    byte[] NormalCmd = { 0x1B, 0x5B, 0x30, 0x6D }; //ESC   [  0   m
    // Text output needs an open, claimed and enabled service, checked in that order so the first
    // unmet state picks the error code.
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.clearText> service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.clearText> service is not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.clearText> serivce is not enabled");
    }
    // Blanks every buffer and sets all attributes to OFF, so buildDispBuf emits one normal command
    // at the start of each row followed by 20 spaces.
    for (int i = 0; i < VFDDATALEN; i++)
    {
      m_RowWindow[i] = (byte)' ';
      m_byteRow1[i] = (byte)' ';
      m_byteRow2[i] = (byte)' ';
      m_byteRow12[i] = (byte)' ';
      m_byteRow12[i + VFDDATALEN] = (byte)' ';
      m_byteRow12Attrib[i] = OFF;
      m_byteRow12Attrib[i + VFDDATALEN] = OFF;
    }
    sendToRow1();
    sendToRow2();
    // The cursor returns home only after both rows were sent; if a send throws, the cursor keeps
    // its old position.
    m_iColumn = 0;
    m_iRow = 0;
  }
  // End method clearText


  // -----------------------------------------------------------------------------
  // <fjlinedisplayvf60.close>
  // 1. Clear data stroages
  // -----------------------------------------------------------------------------
  public void close()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.close> serivce is not opened");
    }
    // release also disables the device, so the enabled branch below normally finds
    // m_bDeviceEnabled already false.
    if (m_bClaimed) {
      release();
    }
    if (m_bDeviceEnabled) {
      setDeviceEnabled(false);
    }
    m_iState = JposConst.JPOS_S_CLOSED;
    // Drops the buffers, events and semaphores; open rebuilds all of them, and text calls on a
    // closed service are rejected by the state check before they could touch a null buffer.
    m_RowWindow = null;
    m_byteRow1 = null;
    m_byteRow2 = null;
    m_byteRow12 = null;
    m_byteRow12Attrib = null;
    m_EvtTerminateThread = null;
    m_EvtOutputOccurred = null;
    m_EvtResponseReady = null;
    m_Sem1Events = null;
    m_Sem2Events = null;
    m_Semaphore1 = null;
    m_Semaphore2 = null;
    inputThread = null;
    System.gc();
  }
  // End method close


  public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.createWindow> multiple windows is not yet implemeneted");
  }


  /**
   * Prints each byte in hex followed by "|" when verbose is on, e.g. {0x1B, 0x5B} prints
   * "1b|5b|End".
   */
  private void debugOutput (byte[] data)
  {
    int i_count;
    String s;
    if (m_bVerbose)
    {
      System.out.println(" <fjlinedisplayvf60.debugOutput> output data: ");
      for (i_count = 0; i_count < data.length; i_count++)
      {
        s = byteToHex(data[i_count]);
        System.out.print(s + "|");
      }
      System.out.println("End");
    }
  }


  public void defineGlyph(int glyphCode, byte[] glyph)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.defineGlyph> Not supported.");
  }


  public void deleteInstance()
    throws JposException
  {
  }


  public void destroyWindow()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.destroyWindow> current window is not destroyed");
  }


  /**
   * Command 0 does nothing, 1 turns tracing on and 2 turns it off; the data and object arguments
   * are not read.
   */
  public void directIO(int command, int[] data, Object object)
    throws JposException
  {
    switch (command)
    {
    case 0: break;
    case 1:
      m_bEnableTrace = true;
      logMsg(" <fjlinedisplayvf60.directIO> trace enabled", 0);
      break;
    case 2:
      logMsg(" <fjlinedisplayvf60.directIO> trace disabled", 0);
      m_bEnableTrace = false;
      break;
    default:
      logMsg(" <fjlinedisplayvf60.directIO> undefined command: " + command, 0);
      // The unknown command is also passed as the extended error code of the exception.
      throw new JposException(JposConst.JPOS_E_ILLEGAL, command, "<fjlinedisplayvf60.diretIO> undefined command: " + command);
    }
    return;
  }


  public void displayBitmap(String fileName, int width, int alignmentX, int alignmentY)
    throws JposException
  {
  }


  /**
   * Writes text at the cursor into the two-row shadow, applying the attribute and any embedded
   * attribute escapes, scrolls the bottom row up when the text runs past index 39, resends both
   * rows and moves the cursor past the last character.
   */
  public void displayText(String data, int attribute)
    throws JposException
  {
    int iNextStartPOS;
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.displayText> service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.displayText> service is not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayText> serivce is not enabled");
    }
    // The marquee check means text output needs MarqueeType 0, the only value setMarqueeType
    // accepts.
    if (m_iMarqueeType != 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayText> does not work in Marquee On Mode");
    }
    // 0, 1 and 2 are stored as cell attributes; buildDispBuf maps 1 and 2 to different display
    // commands and 0 to the normal one.
    if ((attribute != 0) && (attribute != 1) && (attribute != 2)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayText> attribute is not supported");
    }
    byte[] outtext = new byte[data.length()];
/* the data is always encoded as Cp1252, whatever the CharacterSet property is */
    logMsg(String.valueOf(new StringBuffer("<fjlinedisplayvf60.displayText> code page - ").append(m_iCharacterSet).append(" not decoded - using default encoding ")), 0);
    try
    {
      // Encodes with Cp1252 regardless of CharacterSet. If the encoding were missing, outtext
      // would keep the zero-filled array allocated above.
      outtext = data.getBytes("Cp1252");
    }
    catch (UnsupportedEncodingException e) {}

    logDebugBuf("<fjlinedisplayvf60.displayText> ", outtext);

    // Linear start index: row 1, column 5 gives 5 + 1 * 20 = 25.
    iNextStartPOS = m_iColumn + (m_iRow * VFDDATALEN);
    m_iEsLen = outtext.length;
    m_iEsAttrib = attribute;
    // Escape sequences are consumed while m_iEsPos walks the encoded bytes, so the attribute
    // argument applies until processESCSeq changes m_iEsAttrib.
    m_iEsPos=0; 
    while(m_iEsPos<outtext.length ) {
/* handle attribute & scrolling & special characters */
      if (iNextStartPOS >= (VFDDATALEN*2)) {
        iNextStartPOS = VFDDATALEN;
        for (int i = 0; i < VFDDATALEN; i++)
        {
          m_byteRow12[i] = m_byteRow12[i + VFDDATALEN];
          m_byteRow12[i + VFDDATALEN] = (byte)' ';
          m_byteRow12Attrib[i] = m_byteRow12Attrib[i + VFDDATALEN];
          m_byteRow12Attrib[i + VFDDATALEN] = OFF;
        }
      }
       	// Skips any escape sequences at m_iEsPos; afterwards m_iEsPos points at a plain byte or is
       	// -1.
       	processESCSeq(outtext);
       	// -1 means the text ended inside escape sequences, so nothing is left to write.
       	if (m_iEsPos >=0) {
          m_byteRow12[iNextStartPOS] = outtext[m_iEsPos];
          m_byteRow12Attrib[iNextStartPOS++] = ((byte) m_iEsAttrib);
        }
        else {
          break;
        }
      	m_iEsPos++;
     }
    // Both rows are resent on every call, even when only one changed.
    sendToRow1();
    sendToRow2();
    // Maps the next index back to row and column: 22 gives row 1, column 2. Text that fills index
    // 39 leaves column 20, and the next displayText then scrolls before writing.
    if (iNextStartPOS >= VFDDATALEN)
    {
      m_iColumn = (iNextStartPOS - VFDDATALEN);
      m_iRow = 1;
    }
    else
    {
      m_iColumn = iNextStartPOS;
      m_iRow = 0;
    }
  }
  // End method displayText


  public void displayTextAt(int row, int column, String data, int attribute)
    throws JposException
  {
    // sError collects both row and column errors so one exception can report them together.
    String sError = "";
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.displayTextAt> service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.displayTextAt> service is not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayTextAt> serivce is not enabled");
    }
    if (m_iMarqueeType != 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayTextAt> does not work in Marquee On Mode");
    }
    if ((attribute != 0) && (attribute != 1) && (attribute != 2)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayTextAt> attribute is not supported");
    }
    // The row limit is m_iDeviceRows from configuration, and the column limit is m_iDeviceColumns.
    if ((row >= 0) && (row < m_iDeviceRows)) {
      m_iRow = row;
    } else {
      sError = "Row: " + row;
    }
    if ((column >= 0) && (column < m_iDeviceColumns)) {
      m_iColumn = column;
    } else {
      sError = String.valueOf(new StringBuffer(String.valueOf(sError)).append(" Column: ").append(column));
    }
    // A reference comparison suffices here: sError is either the same empty literal it was given
    // or a newly built error string.
    if (sError != "") {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.displayTextAt> illegal # of " + sError);
    }
    // Text is then written from the new position with the same rules, checks and scrolling as
    // displayText.
    displayText(data, attribute);
  }
  // End void displayTextAt


  protected int doCheckHealthExternal()
  {
    m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return 106;
  }
  // End method doCheckHealthExternal



  protected int doCheckHealthInteractive()
  {
    m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return 106;
  }
  // End method doCheckHealthInteractive


  protected int doCheckHealthInternal()
  {
    boolean bRc=false;
    try
    {
      // The port's CTS state decides the result; if the query throws, bRc stays false.
      bRc = myFJNativeIO.wPortIsCTS(fd);
      m_strCheckHealthText = "Interactive HCheck: Successful";
    }
    catch (IOException er)
    {
      m_strCheckHealthText = "Interactive HCheck: Error: " + er;
    }
    // Returns 0 only when CTS is reported; otherwise 111, the value of JposConst.JPOS_E_FAILURE,
    // which checkHealth throws.
    if (!bRc) return(111);
    else return(0);
  }
  // End method doCheckHealthInternal


  public boolean getAutoDisable()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.getAutoDisable> not supported by JPOS 1.5");
  }


  public int getBlinkRate()
    throws JposException
  {
    return 0;
  }


  public boolean getCapBitmap()
    throws JposException
  {
    return false;
  }


  public int getCapBlink()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getClaimed> service not opened");
    }
    return m_iCapBlink;
  }


  public boolean getCapBlinkRate()
    throws JposException
  {
    return false;
  }


  public boolean getCapBrightness()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getclaimed> Service not opened");
    }
    return m_bCapBrightness;
  }


  public int getCapCharacterSet()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCapCharacterSet> Service not opened");
    }
    return m_iCapCharacterSet;
  }


  public int getCapCursorType()
    throws JposException
  {
    return 0;
  }


  public boolean getCapCustomGlyph()
    throws JposException
  {
    return false;
  }


  public boolean getCapDescriptors()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCapDescriptors> Service not opened");
    }
    return m_bCapDescriptors;
  }


  public boolean getCapHMarquee()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCapHMarquee> Service not opened");
    }
    return m_bCapHMarquee;
  }


  public boolean getCapICharWait()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCapICharWait> Service not opened");
    }
    return m_bCapICharWait;
  }


  public boolean getCapMapCharacterSet()
    throws JposException
  {
    return false;
  }

  public int getCapPowerReporting()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCapPowerReporting> service not opened");
    }
    return m_iCapPowerReporting;
  }


  public int getCapReadBack()
    throws JposException
  {
    return 0;
  }


  public int getCapReverse()
    throws JposException
  {
    return m_iCapReverse;
  }


  public boolean getCapScreenMode()
    throws JposException
  {
    return false;
  }


  public boolean getCapVMarquee()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCapVMarquee> Service not opened");
    }
    return m_bCapVMarquee;
  }


  /**
   * Unlike most getters, this and getDeviceBrightness require a claimed and enabled service.
   */
  public int getCharacterSet()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCharacterSet> Service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.getCharacterSet> Service not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.getCharacterSet> Service is disabled");
    }
    return m_iCharacterSet;
  }


  public String getCharacterSetList()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCharacterSetList> Service not opened");
    }
    return m_strCharacterSetList;
  }


  public String getCheckHealthText()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCheckHealthText> service not opened");
    }
    return m_strCheckHealthText;
  }


  public boolean getClaimed()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getClaimed> service not opened");
    }
    return m_bClaimed;
  }


  public int getColumns()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.Columns> service not opened");
    }
    return m_iColumns;
  }


  /**
   * Copies JposEntry properties into fields, then clamps several to defaults. Numeric properties
   * are parsed with new Integer(String), so a non-numeric value throws NumberFormatException out
   * of getConfig and therefore out of open.
   */
  protected void getConfig(JposEntry jePropArray)
  {
    // The base class reads its settings first; the blocks below then override the service's own
    // fields.
    super.getConfig(jePropArray);
    JposEntry je = jePropArray;
    if (je != null)
    {
      // Handled first so the progressDebug calls for later properties already honour verbose; only
      // the exact lowercase string "true" enables it.
      if (je.hasPropertyWithName("verbose"))
      { // verbose
        m_bVerbose = false;
        String sVerbose = (String)je.getPropertyValue("verbose");
        if (sVerbose.compareTo("true") == 0)
        {
          m_bVerbose = true;
        }
	progressDebug("<fjlinedisplayvf60.getConfig> verbose: ", sVerbose);
      }
      if (je.hasPropertyWithName("PortName"))
      {   // PortName
	  strVFDPortName = (String)je.getPropertyValue("PortName");
      }
      progressDebug("getConfig(), PortName = ", strVFDPortName);
      if (je.hasPropertyWithName("BaudRate"))
      {   // BaudRate
          m_iBaudRate = new Integer((String)je.getPropertyValue("BaudRate")).intValue();
      }
      if (je.hasPropertyWithName("DataBits"))
      {   // DataBits
          m_iDataBits = new Integer((String)je.getPropertyValue("DataBits")).intValue();
      }
      if (je.hasPropertyWithName("StopBit"))
      {   // StopBit
          m_iStopBit = new Integer((String)je.getPropertyValue("StopBit")).intValue();
      }
      if (je.hasPropertyWithName("Parity"))
      {   // Parity
          m_iParity = new Integer((String)je.getPropertyValue("Parity")).intValue();
      }
      // Only the exact value "HID" selects the 64-byte report framing in sendFJVFD; any other
      // model string uses plain serial writes.
      if (je.hasPropertyWithName("Model"))
      { // Model
        m_bHID = false;
        m_strModel = (String)je.getPropertyValue("Model");
        if (m_strModel.compareTo("HID") == 0)
        {
          m_bHID = true;
        }
      }
      if (je.hasPropertyWithName("ResponseMode"))
      { // ResponseMode
        m_bResponseMode = false;
        String m_sResponseMode = (String)je.getPropertyValue("ResponseMode");
        if (m_sResponseMode.compareTo("true") == 0)
        {
          m_bResponseMode = true;
        }
      progressDebug("<fjlinedisplayvf60.getConfig> ResponseMode: ", m_sResponseMode);
      }
      if (je.hasPropertyWithName("MaxWindows"))
      {   // MaxWindows
          // MaxWindows also becomes DeviceWindows, which getDeviceWindows reports.
          m_iMaxWindows = new Integer((String)je.getPropertyValue("MaxWindows")).intValue();
	  m_iDeviceWindows = m_iMaxWindows;
      }
      if (m_iMaxWindows < 0) {
          m_iMaxWindows = 0;
          m_iDeviceWindows = m_iDeviceWindows;
      }
      if (je.hasPropertyWithName("CapCharacterSet"))
      {   // CapCharacterSet
          m_iCapCharacterSet = new Integer((String)je.getPropertyValue("CapCharacterSet")).intValue();
      }
      if (je.hasPropertyWithName("EnableEuro101_1252"))
      { // EnableEuro101_1252
        m_strConfig = "false";
        m_strConfig = (String)je.getPropertyValue("EnableEuro101_1252");
        if (m_strConfig.compareTo("true") == 0)
        {
          m_bEnableEuro101_1252 = true;
        }
        else
        {
          m_bEnableEuro101_1252 = false;
	}
      }
      if (je.hasPropertyWithName("CharacterSet"))
      {   // CharacterSet
          m_iCharacterSet = new Integer((String)je.getPropertyValue("CharacterSet")).intValue();
      }
      // A missing or non-positive CharacterSet falls back to 101, which selectCharTable maps to
      // table code 6.
      if (m_iCharacterSet <= 0) {
        m_iCharacterSet = m_iDefault_CharacterSet;
      }
      if (je.hasPropertyWithName("CharacterSetList"))
      {   // CharacterSetList
          m_strCharacterSetList = (String)je.getPropertyValue("CharacterSetList");
      }
      // A list under 4 characters is treated as empty and replaced with the default list.
      if (m_strCharacterSetList.length() < 4)
      {
        m_strCharacterSetList = m_strDefault_CharacterSet_List;
      }
      if (je.hasPropertyWithName("InternationalTable"))
      {   // default International Table
         m_iInternationalTable = new Integer((String)je.getPropertyValue("InternationalTable")).intValue();
      }
      // Values outside 0 to 10 fall back to 0, so the byte selectCharTable sends always stays in
      // that range.
      if (m_iInternationalTable <= 0) {
        m_iInternationalTable = 0;      // default to USA
      }
      if (m_iInternationalTable > 10) {
        m_iInternationalTable = 0;      // default to USA
      }
      // When false, selectCharTable returns without sending either table command, leaving the
      // device's own settings.
      if (je.hasPropertyWithName("EnableCharTables"))
      { // EnableCharTables
        m_strConfig = "false";
        m_strConfig = (String)je.getPropertyValue("EnableCharTables");
        if (m_strConfig.compareTo("true") == 0)
        {
          m_bEnableCharTables = true;
        }
        else
        {
          m_bEnableCharTables = false;
	}
	progressDebug(" <fjlinedisplayvf60.getConfig> trace: ", m_strConfig);
      }
      if (je.hasPropertyWithName("DeviceColumns"))
      {   // DeviceColumns
          m_iDeviceColumns = new Integer((String)je.getPropertyValue("DeviceColumns")).intValue();
      }
      // A column count below 1 falls back to 20; it limits displayTextAt only, since the buffers
      // stay 20 wide.
      if (m_iDeviceColumns < 1) {
          m_iDeviceColumns = 20;
      }

      if (je.hasPropertyWithName("DeviceColumns"))
      {   // DeviceColumns
          m_iDeviceColumns = new Integer((String)je.getPropertyValue("DeviceColumns")).intValue();
      }
      if (m_iDeviceColumns < 1) {
          m_iDeviceColumns = 20;
      }
      if (je.hasPropertyWithName("DeviceRows"))
      {   // DeviceRows
          m_iDeviceRows = new Integer((String)je.getPropertyValue("DeviceRows")).intValue();
      }
      // A row count below 1 falls back to 2; a larger value widens the row check in displayTextAt
      // and setCursorRow but not the two-row buffers.
      if (m_iDeviceRows < 1) {
          m_iDeviceRows = 2;
      }

      if (je.hasPropertyWithName("MarqueeType"))
      {   // MarqueeType
          m_iMarqueeType = new Integer((String)je.getPropertyValue("MarqueeType")).intValue();
      }
      m_iMarqueeType = 0;

      if (je.hasPropertyWithName("MarqueeUnitWait"))
      {   // MarqueeUnitWait
          m_iMarqueeUnitWait = new Integer((String)je.getPropertyValue("MarqueeUnitWait")).intValue();
      }
      // Negative unit waits fall back to 1000.
      if (m_iMarqueeUnitWait < 0) {
          m_iMarqueeUnitWait = 1000;
      }

      if (je.hasPropertyWithName("MarqueeRefreshInterval"))
      {   // MarqueeRefreshInterval
          m_iMarqueeRefreshInterval = new Integer((String)je.getPropertyValue("MarqueeRefreshInterval")).intValue();
      }

      if (je.hasPropertyWithName("CTSWaitTimeout"))
      {   // CTSWaitTimeout
          m_iCTSWaitTimeout = new Integer((String)je.getPropertyValue("CTSWaitTimeout")).intValue();
      }
      if (je.hasPropertyWithName("CTSWaitRetryCount"))
      {   // CTSWaitRetryCount
          m_iCTSWaitRetryCount = new Integer((String)je.getPropertyValue("CTSWaitRetryCount")).intValue();
      }
 
      if (je.hasPropertyWithName("ActiveMarqueeWindowsLimit"))
      {   // ActiveMarqueeWindowsLimit
          m_iActiveMarqueeWindowsLimit = new Integer((String)je.getPropertyValue("ActiveMarqueeWindowsLimit")).intValue();
      }

      if (je.hasPropertyWithName("DeviceDescriptors"))
      {   // DeviceDescriptors 
          m_iDeviceDescriptors = new Integer((String)je.getPropertyValue("DeviceDescriptors")).intValue();
      }
      // Descriptor counts below 1 fall back to 20.
      if (m_iDeviceDescriptors < 1) {
          m_iDeviceDescriptors = 20;
      }

      if (je.hasPropertyWithName("DeviceControlDescription"))
      {   // DeviceControlDescription
          m_strDeviceControlDescription = (String)je.getPropertyValue("DeviceControlDescription");
      }

      if (je.hasPropertyWithName("DeviceControlVersion"))
      {   // DeviceControlVersion
          m_iDeviceControlVersion = new Integer((String)je.getPropertyValue("DeviceControlVersion")).intValue();
      }

      if (je.hasPropertyWithName("DeviceServiceDescription"))
      {   // DeviceServiceDescription
          m_strDeviceServiceDescription = (String)je.getPropertyValue("DeviceServiceDescription");
      }
 progressDebug("getConfig(), m_strDeviceServiceDescription = ", m_strDeviceServiceDescription);

      if (je.hasPropertyWithName("DeviceServiceVersion"))
      {   // DeviceServiceVersion
          m_iDeviceServiceVersion = new Integer((String)je.getPropertyValue("DeviceServiceVersion")).intValue();
      }

      if (je.hasPropertyWithName("PhysicalDeviceDescription"))
      {   // PhysicalDeviceDescription
          m_strPhysicalDeviceDescription = (String)je.getPropertyValue("PhysicalDeviceDescription");
      }

      if (je.hasPropertyWithName("PhysicalDeviceName"))
      {   // PhysicalDeviceName
          m_strPhysicalDeviceName = (String)je.getPropertyValue("PhysicalDeviceName");
      }

      // Only "true" changes anything here; another value leaves m_bEnableTrace as it was rather
      // than turning tracing off.
      if (je.hasPropertyWithName("trace"))
      { // TRACE
        m_strTrace_Enable = (String)je.getPropertyValue("trace");

        if (m_strTrace_Enable.compareTo("true") == 0)
        {
          m_bEnableTrace = true;
        }
	progressDebug(" <fjlinedisplayvf60.getConfig> trace: ", m_strTrace_Enable);
      }

    }
  }
  // End method getConfig


  public int getCurrentWindow()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCurrentWindows> service not opened");
    }
    return m_iCurrentWindow;
  }


  public int getCursorColumn()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCursorColumn> service not opened");
    }
    // The cursor fields mirror m_iRow and m_iColumn, which displayText and the cursor setters
    // maintain.
    m_iCursorColumn = m_iColumn;
    return m_iCursorColumn;
  }


  public int getCursorRow()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCursorRow> service not opened");
    }
    m_iCursorRow = m_iRow;
    return m_iCursorRow;
  }


  public int getCursorType()
    throws JposException
  {
    return 0;
  }


  public boolean getCursorUpdate()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCursorUpdate> service not opened");
    }
    return m_bCursorUpdate;
  }


  public String getCustomGlyphList()
    throws JposException
  {
    return null;
  }


  public int getDataCount()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.getDataCount> not supported by JPOS 1.5");
  }


  public boolean getDataEventEnabled()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.getDataEventEnabled> not supported by JPOS 1.5");
  }


  public int getDeviceBrightness()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getCharacterSet> Service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.getCharacterSet> Service not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.getCharacterSet> Service is disabled");
    }
    return m_iDeviceBrightness;
  }


  public int getDeviceColumns()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceColumns> Service not opened");
    }
    return m_iDeviceColumns;
  }


  public String getDeviceControlDescrption()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceControlDescription> Service not opened");
    }
    return m_strDeviceControlDescription;
  }


  public int getDeviceControlVersion()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceControlVersion> Service not opened");
    }
    return m_iDeviceControlVersion;
  }


  public int getDeviceDescriptors()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceColumns> Service not opened");
    }
    return m_iDeviceDescriptors;
  }


  public boolean getDeviceEnabled()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceEnabled> Service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceEnabled> Service is not claimed");
    }
    return m_bDeviceEnabled;
  }


  public int getDeviceRows()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceRows> Service not opened");
    }
    return m_iDeviceRows;
  }


  public String getDeviceServiceDescription()
    throws JposException
  {
    return m_strDeviceServiceDescription;
  }


  public int getDeviceServiceVersion()
    throws JposException
  {
    return m_iDeviceServiceVersion;
  }


  public int getDeviceWindows()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getDeviceWindows> service not opened");
    }
    return m_iDeviceWindows;
  }


  public boolean getFreezeEvents()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getFreezeEvents> service is not opened");
    }
    return m_bFreezeEvents;
  }


  public int getGlyphHeight()
    throws JposException
  {
    return 0;
  }


  public int getGlyphWidth()
    throws JposException
  {
    return 0;
  }


  public int getInterCharacterWait()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getInterCharacterWait> service not opened");
    }
    if (m_iMarqueeType == 0)
    {
      if (!m_bCapICharWait) {
        m_iInterCharacterWait = 0;
      }
      return m_iInterCharacterWait;
    }
    return 106;
  }


  public boolean getMapCharacterSet()
    throws JposException
  {
    return false;
  }


  public int getMarqueeFormat()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getMarqueeFormat> service not opened");
    }
    return m_iMarqueeFormat;
  }


  public int getMarqueeRepeatWait()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getMarqueeRepeatWait> service not opened");
    }
    return m_iMarqueeRepeatWait;
  }


  public int getMarqueeType()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getMarqueeType> service not opened");
    }
    return m_iMarqueeType;
  }


  public int getMarqueeUnitWait()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getMarqueeUnitWait> service not opened");
    }
    return m_iMarqueeUnitWait;
  }


  public int getMaximumX()
    throws JposException
  {
    return 0;
  }


  public int getMaximumY()
    throws JposException
  {
    return 0;
  }


  public int getOutputID()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.getOutputID>  not supported by JPOS 1.5");
  }
  // End method getOutputID


  public String getPhysicalDeviceDescription()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getPhysicalDeviceDescription> service not opened");
    }
    return m_strPhysicalDeviceDescription;
  }


  public String getPhysicalDeviceName()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getPhysicalDeviceName> service not opened");
    }
    return m_strPhysicalDeviceName;
  }


  public int getPowerNotify()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getPowerNotify> service not opened");
    }
    return m_iPowerNotify;
  }


  public int getPowerState()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getPowerState> service not opened");
    }
    return m_iPowerState;
  }


  private boolean getResponseMode()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getResponseMode> service not opened");
    }
    return m_bResponseMode;
  }
  // End method getResponseMode


  public int getRows()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getRows> service not opened");
    }
    return m_iRows;
  }


  public int getScreenMode()
    throws JposException
  {
    return 0;
  }


  public String getScreenModeList()
    throws JposException
  {
    return null;
  }


  public int getState()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.getState> service not opened");
    }
    return m_iState;
  }


  /************************************ VF-60 specific ************************************/
  private byte getVFDSeqNum()
  {
    // Counts through byte values without returning 0: after 127 the byte wraps to -128 (the % 256
    // leaves a negative value unchanged), runs up to -1, then 0 is replaced by 1.
    vfdSeqNum = ((byte)(++vfdSeqNum % 256));
    if (vfdSeqNum == 0) vfdSeqNum = 0x01;
    return vfdSeqNum;
  }
  /************************************ VF-60 specific ************************************/


  public void logMsg(String msg, int iLevel)
  {
    super.logMsg(msg, iLevel);
  }


  public void myDebugStop() {}


  public void open(String logicalName, EventCallbacks cb)
    throws JposException
  {
    if (m_iState != JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.open> service already opened");
    }

    // Configuration is read first, so the port name and character settings are known before the
    // buffers and events exist; jposEntry comes from the base class.
    getConfig(jposEntry);
progressDebug("<fjlinedisplayvf60.open() - PortName = ", strVFDPortName);
    // The wrapper is created once and survives close, so a later open reuses it.
    if (myFJNativeIO == null)
    {
        myFJNativeIO = new fjnativeiors232();
        if (myFJNativeIO == null)
        {
          throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.open> fail to create native RS232 library");
        }
    }

    m_callBacks = cb;
    m_bClaimed = false;
    m_bDeviceEnabled = false;
    m_bAutoDisable = false;
    m_bFreezeEvents = false;
    // Both rows start as spaces with attribute OFF; claim pushes this blank shadow to the device.
    m_RowWindow = new byte[VFDDATALEN];
    m_byteRow1 = new byte[VFDDATALEN];
    m_byteRow2 = new byte[VFDDATALEN];
    m_byteRow12 = new byte[VFDDATALEN * 2];
    m_byteRow12Attrib = new byte[VFDDATALEN * 2];
    for (int i = 0; i < VFDDATALEN; i++)
    {
      m_RowWindow[i] = (byte)' ';
      m_byteRow1[i] = (byte)' ';
      m_byteRow2[i] = (byte)' ';
      m_byteRow12[i] = (byte)' ';
      m_byteRow12[i + VFDDATALEN] = (byte)' ';
      m_byteRow12Attrib[i] = OFF;
      m_byteRow12Attrib[i + VFDDATALEN] = OFF;
    }
    m_iState = JposConst.JPOS_S_IDLE;
    // New semaphores and events are created on every open, because close sets them to null.
    m_Semaphore1 = new semhandle();
    m_Semaphore2 = new semhandle();
    m_EvtTerminateThread = new eventhandle(false, false);
    m_EvtOutputOccurred = new eventhandle(false, false);
    m_EvtResponseReady = new eventhandle(false, false);
    /* close() drops the event arrays, so they are created again here */
    m_Sem1Events = new eventhandle[2];
    m_Sem2Events = new eventhandle[1];
    m_Sem1Events[0] = m_EvtTerminateThread;
    m_Sem1Events[1] = m_EvtOutputOccurred;
    m_Semaphore1.setSemaphore(m_Sem1Events);
    m_Sem2Events[0] = m_EvtResponseReady;
    m_Semaphore2.setSemaphore(m_Sem2Events);
  }


/**
 * Prints location and status to standard output only when the verbose property is "true".
 */
public void progressDebug(String sLocation, String sStatus)
{
  if (m_bVerbose)
  {
    System.out.println(sLocation + " " + sStatus);
  }
}


  public void readCharacterAtCursor(int[] aChar)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.readCharacterAtCursor> Not supported.");
  }


  public void refreshWindow(int window)
    throws JposException
  {
    // Always throws: window 0 reports JPOS_E_FAILURE and any other number JPOS_E_ILLEGAL.
    if (window == 0) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.refreshWindow> can not refresh window 0");
    }
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.refreshWindow> only window 0 available");
  }


  public void release()
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.release> service not opened");
    }
    // Same test as !m_bClaimed.
    if (!m_bClaimed == true) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.release> service is not claimed");
    }

    // Disables first, which also requires the claim still held.
    setDeviceEnabled(false);
    // The flag is set before the event so InputThread, waking for any reason, sees it and exits
    // without another port read.
    m_bTerminate = true;
    synchronized (semSem1Access)
    {
      m_Semaphore1.setEvent(m_EvtTerminateThread);
    }
    try
    {
      // The port is closed without joining the thread, which may still be finishing its last pass.
      myFJNativeIO.wPortClose(fd);
    }
    catch (IOException e)
    {
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.release> close port failed");
    }
    // Dropping the reference lets the next claim start a new InputThread.
    inputThread = null;
    m_bClaimed = false;
  }
  // End method release

  public void scrollText(int direction, int units)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.scrollText> not implemented");
  }


  /**
   * Copies from index 0 into a new array of the same component type.
   */
  private static Object resize(Object array, int newLength)
  {
    return resize(array, 0, newLength);
  }

  private static Object resize(Object array, int offset, int newLength) {
    Class c = array.getClass();
    Object newArray = Array.newInstance(c.getComponentType(), newLength);
    int oldLength = Array.getLength(array);
    // Copies min(oldLength - offset, newLength) elements and leaves the rest at default values,
    // e.g. resizing a 30-byte array to 64 copies 30 bytes and zero-fills 34.
    System.arraycopy(array, offset, newArray, 0, Math.min(oldLength - offset, newLength));

    return newArray;
  }

  //sends header and data out the port, reopening the port on a write failure, then waits for a response
    private int sendFJVFD(byte[] pHeader, int nHeaderLen, byte[] pData, int nDataLen)
  {
    int i;
    int count=0;
    int iDataLen;
    // Packet length is header plus data, e.g. 6 + 24 = 30 for a row with one attribute command; a
    // header-only call gets a 6-byte buffer.
    if (nDataLen > 0) {
      //add header len
      iDataLen = nHeaderLen + nDataLen + 0;
    } else {
      iDataLen = 6;
    }
    byte[] pWriteBuf = new byte[iDataLen];

    //add header and data block inside pWriteBuf
    for (i = 0; i < nHeaderLen; i++) {
      // Data is copied from index 6, right after the 6-byte row headers that sendToRow1 and
      // sendToRow2 pass.
      pWriteBuf[i] = pHeader[i]; //add header
    }
    if (nDataLen > 0) {
      for (i = 0; i < nDataLen; i++) {
        //add data
        if (pData[i] == -128) {
          // The Euro remap applies only when EnableEuro101_1252 is set and CharacterSet is 101 or
          // 1252; the byte -128 is 0x80 as encoded by Cp1252.
          if ((m_bEnableEuro101_1252) && ((m_iCharacterSet == 101) || (m_iCharacterSet == 1252)))
          {
            //Map the Cp1252 Euro (0x80) to 0xA4
            pWriteBuf[6 + i] = ((byte)'¤');
          }
          else
          {
            pWriteBuf[6 + i] = pData[i];
          }
        }
        else
        {
          pWriteBuf[6 + i] = pData[i];
        }
      }
    }

    /*********************************** HID start **********************************/
    if (m_bHID)
    {
      // HID framing: the packet is shifted one place right into a zeroed 64-byte report whose
      // first byte holds the packet length, e.g. a 30-byte packet gives byte 0 = 30, bytes 1 to 30
      // = packet, bytes 31 to 63 = 0.
      byte[] pTempBuf = new byte[iDataLen];
      for (i = 0; i < iDataLen; i++)
      {
        pTempBuf[i] = pWriteBuf[i];
      }
      pWriteBuf = (byte[])resize(pWriteBuf, 64);
      for (i = 0; i < 64; i++)
      {
        pWriteBuf[i] = (byte)0;
      }
      for (i = 0; i < iDataLen; i++)
      {
        pWriteBuf[i+1] = pTempBuf[i]; //+1 offset
      }
      pWriteBuf[0] = (byte)iDataLen; // save the length in pWriteBuf[0]
      iDataLen = 64; // set the new length 
    }
    /*********************************** HID end **********************************/
    logDebugBuf("<fjlinedisplayvf60.sendFJVFD> ", pWriteBuf);
    // Up to three write attempts; after each of the first two failures the port is closed and
    // reopened.
    while (true)
    {
      try
      {
        logMsg(" <fjlinedisplay.sendFJVFD> before PortWrite  fd =  " + fd, 0);
        debugOutput(pWriteBuf);
        myFJNativeIO.wPortWrite(fd, pWriteBuf, iDataLen);
      }
      catch (IOException e)
      {
        logMsg(" <fjlinedisplay.sendFJVFD> PortWrite IOException= " + e.getMessage(), 0);
        /************************************ IOR retry start ************************************/
        if (++count == 3) 
        {
          // The third failure returns 111, the value of JPOS_E_FAILURE, and the row senders turn
          // any nonzero result into an exception.
          return 111;
        }
        else 
        {
          try
          {
            // retry port open and close
            progressDebug("vf60 DS - retry port open and close", "");
            // fd is replaced by the reopened handle, which InputThread then uses too.
            myFJNativeIO.wPortClose(fd);
            fd = myFJNativeIO.wPortOpen(strVFDPortName);
              progressDebug("vf60 DS - retry port open and close OK fd=", String.valueOf(fd));
          }
          catch (IOException e1)
          {
            return 111;
          }
        }
        /************************************ IOR retry end **************************************/ 
        continue;
      }
      // After a successful write, hands control to InputThread and, in response mode, waits for it
      // before returning 0.
      this.waitForResponse();
      return 0;
    } /* while(1) */
  }
  // End method sendFJVFD


  private void sendToRow1()
    throws JposException
  {
    // 100 bytes covers the worst case from buildDispBuf: an attribute change at every one of 20
    // cells needs 20 * (4 + 1) = 100 bytes.
    byte[] DispBuf = new byte[100];
    int len;
    logMsg(" <fjlinedisplayvf60.sendToRow1> output 1st row", 0);
    debugOutput(VFDLine1DataHdr);
    // Offset 0 takes the top-row cells 0 to 19 of the shared shadow.
    len = buildDispBuf(m_byteRow12, m_byteRow12Attrib, 0, DispBuf);
    debugOutput(DispBuf);
    // Any send failure becomes JPOS_E_FAILURE, so a display that cannot be written stops claim,
    // clearText and displayText.
    if (sendFJVFD(VFDLine1DataHdr, 6, DispBuf, len) != 0)
    {
      logMsg(" <fjlinedisplayvf60.sendToRow1> output 1st row data failed", 0);
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.sendToRow1> output 1st row data failed");
    }
  }
  // End method sendToRow1


  private void sendToRow2()
    throws JposException
  {
    byte[] DispBuf = new byte[100];
    int len;
    logMsg(" <fjlinedisplayvf60.sendToRow2> output 2nd row", 0);
    progressDebug(" <fjlinedisplayvf60.sendToRow2> output 2nd row: ", "");
    // Offset 20 takes cells 20 to 39, the bottom row.
    len = buildDispBuf(m_byteRow12, m_byteRow12Attrib, VFDDATALEN, DispBuf);
    debugOutput(DispBuf);
    if (sendFJVFD(VFDLine2DataHdr, 6, DispBuf, len) != 0)
    {
      logMsg(" <fjlinedisplayvf60.sendToRow2> output 2nd row data failed", 0);
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.sendToRow2> output 2nd row data failed");
    }
  }
  // End method sendToRow2


  // -----------------------------------------------------------------------------
  // <fjlinedisplayvf60.selectCharTable>
  //  -------------------------------------------------
  //  Character Code Table selected per CharacterSet
  //   CT   Character table name
  //  -------------------------------------------------
  //   0 PC437 USA
  //   2 PC850 Multilingual
  //   3 PC860 Portuguese
  //   4 PC863 Canadian-French
  //   5 PC865 Nordic
  //   6 WCP1252
  //   7 JIS
  //   8 PC866 Cyrillic #2
  //  25 PC858 Multilingual
  // -----------------------------------------------------------------------------
  private void selectCharTable()
    throws JposException
  {
    int iCT = 0x00;
    byte[] DispBuf = new byte[0];
    logMsg(" <fjlinedisplayvf60.selectCharTable> select char & international table ", 0);
    // Returns before any table byte is written when EnableCharTables is false.
    if (!m_bEnableCharTables)
    { /* return if we are NOT suppose to do this */
      return;
    }
    // CharacterSet values with no case here, such as 102, 936, 949 and 950 from the default list,
    // fall back to table code 0.
    switch (m_iCharacterSet)
    {
    case 437: /* ASCII */
      iCT = 0;
      break;
    case 850:
      iCT = 2; /* Multilingual 850 */
      break;
    case 998:
      iCT = 0; /* PC437 encoding */
      break;
    case 858:
      iCT = 25;
      break;
    case 860:
      iCT = 3;
      break;
    case 863:
      iCT = 4;
      break;
    case 865:
      iCT = 5;
      break;
    case 866:
      iCT = 8;
      break;
    case 101:
    case 1252:
      iCT = 6;
      break;
    case 932:
      iCT = 7;
      break;
    default:
      iCT = 0x00;
    }

    // The international byte comes from configuration, not from CharacterSet.
    VFDInternationalHdr[2] = ((byte)m_iInternationalTable);
    VFDCharTableHdr[2] = ((byte)iCT);

    debugOutput(VFDInternationalHdr);
    // The international selection is sent first, then the character table; each is a 3-byte header
    // with no data.
    if (sendFJVFD(VFDInternationalHdr, 3, DispBuf, 0) != 0)
    {
      logMsg(" <fjlinedisplayvf60.sendToRow1> output International Table Select failed", 0);
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.sendToRow1> output International Table Select failed");
    }
    debugOutput(VFDCharTableHdr);
    if (sendFJVFD(VFDCharTableHdr, 3, DispBuf, 0) != 0)
    {
      logMsg(" <fjlinedisplayvf60.sendToRow1> output Character Table Select failed", 0);
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf60.sendToRow1> output Character Table Select failed");
    }

  }
  // End method selectCharTable


  public void setAutoDisable(boolean autoDisable)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setAutoDisable> not supported by JPOS 1.5");
  }


  public void setBitmap(int bitmapNumber, String fileName, int width, int alignmentX, int alignmentY)
    throws JposException
  {
  }


  public void setBlinkRate(int blinkRate)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setBlinkRate> Not supported.");
  }


  public void setCharacterSet(int characterSet)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setCharacterSet> service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.setCharacterSet> service is not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setCharacterSet> device not enabled");
    }
    // The requested number must appear as text in the comma-separated list; on success the tables
    // are resent at once.
    String strCharacterSet = Integer.toString(characterSet);
    if (m_strCharacterSetList.indexOf(strCharacterSet, 0) == -1) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, String.valueOf(new StringBuffer("<fjlinedisplayvf60.setCharacterSet> ").append(strCharacterSet).append(" not in CharacterSetList: ").append(m_strCharacterSetList)));
    }
    m_iCharacterSet = characterSet;
    selectCharTable();
  }
  // End method setCharacterSet


  public void setCurrentWindow(int currentWindow)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setCurrentWindow> service not opened");
    }
    if (currentWindow > 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setCursorColumn> only supports window 0");
    }
    m_iCurrentWindow = currentWindow;
  }


  public void setCursorColumn(int cursorColumn)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setCursorColumn> service not opened");
    }
    // Columns are bounded by the fixed buffer width of 20, not by DeviceColumns.
    if ((cursorColumn < 0) || (cursorColumn >= VFDDATALEN)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setCursorColumn> illegal cursor Column value");
    }
    m_iColumn = cursorColumn;
    m_iCursorColumn = m_iColumn;
  }


  public void setCursorRow(int cursorRow)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setCursorRow> service not opened");
    }
    // Rows are bounded by DeviceRows from configuration.
    if ((cursorRow < 0) || (cursorRow >= m_iDeviceRows)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setCursorColumn> illegal cursor Row value");
    }
    m_iRow = cursorRow;
    m_iCursorRow = m_iRow;
  }


  public void setCursorType(int cursorType)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setCursorType> Not supported.");
  }


  public void setCursorUpdate(boolean cursorUpdate)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setCursorUpdate> service not opened");
    }
    m_bCursorUpdate = cursorUpdate;
  }


  public void setDataCount(int dataCount)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<" + "fjlinedisplayvf60.setDataCount> not supported by JPOS 1.5");
  }


  public void setDataEventEnabled(boolean dataEventEnabled)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setDataEventEnabled> not supported by JPOS 1.5");
  }


  public void setDescriptor(int descriptor, int attribute)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setDescriptor> not implemented");
  }


  public void setDeviceBrightness(int deviceBrightness)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setDeviceBrightness> service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.setDeviceBrightness> service is not claimed");
    }
    if (!m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setDeviceBrightness> device not enabled");
    }
    // Accepts 1 to 100 and only stores the value; no brightness command is sent.
    if ((deviceBrightness <= 0) || (deviceBrightness > 100)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setDeviceBrightness> illegal device brightness value");
    }
    m_iDeviceBrightness = deviceBrightness;
  }
  // End method setDeviceBrightness


  public void setDeviceEnabled(boolean deviceEnabled)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setDeviceEnabled> service not opened");
    }
    if (!m_bClaimed) {
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf60.setDeviceEnabled> service is not claimed");
    }
    // Only the flag changes, with nothing sent to the device; text calls check this flag before
    // writing.
    m_bDeviceEnabled = deviceEnabled;
  }


  public void setFreezeEvents(boolean freezeEvents)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setFreezeEvents> service is not opened");
    }
    m_bFreezeEvents = freezeEvents;
  }


  public void setInterCharacterWait(int interCharacterWait)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setInterCharacterWait> service is not opened");
    }
    if (m_iMarqueeType == 0)
    {
      m_iInterCharacterWait = interCharacterWait;
      return;
    }
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setMarqueeFormat> marquee mode is on.");
  }


  public void setMapCharacterSet(boolean mapCharacterSet)
    throws JposException
  {
  }


  public void setMarqueeFormat(int marqueeFormat)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setMarqueeFormat> service is not opened");
    }
    if (m_iMarqueeType != 5) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setMarqueeFormat> illegal marquee mode.");
    }
    if ((m_iMarqueeType == 0) && (m_iMarqueeType == 1))
    {
      m_iMarqueeFormat = marqueeFormat;
      return;
    }
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setMarqueeFormat> illegal marquee format.");
  }


  public void setMarqueeRepeatWait(int marqueeRepeatWait)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setMarqueeRepeatWait> service is not opened");
    }
    if (m_iMarqueeType != 0)
    {
      m_iMarqueeRepeatWait = marqueeRepeatWait;
      return;
    }
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setMarqueeRepeatWait> marquee mode is off");
  }


  public void setMarqueeType(int marqueeType)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setMarqueeType> service is not opened");
    }
    // Only marquee type 0 is accepted.
    if (marqueeType != 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setMarqueeType> marquee type is not implemented: " + marqueeType);
    }
    m_iMarqueeType = marqueeType;
  }


  public void setMarqueeUnitWait(int marqueeUnitWait)
    throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setMarqueeUnitWait> service is not opened");
    }
    if (m_iMarqueeType != 0)
    {
      m_iMarqueeUnitWait = marqueeUnitWait;
      return;
    }
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setMarqueeRepeatWait> marquee mode is off");
  }


  public void setOutputID(int dataCount)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setOutputID>  not supported by JPOS 1.5");
  }
  // End method setOutputID


  public void setPowerNotify(int powerNotify)
    throws JposException
  {
    // The capability check runs before the closed-state check, so with reporting unsupported a
    // request for 1 fails with JPOS_E_ILLEGAL even on a closed service.
    if ((m_iCapPowerReporting == 0) && (powerNotify == 1)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setPowerNotify> PowerReporting not supported");
    }
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf60.setPowerNotify> service not opened");
    }
    if (m_bDeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf60.setPowerNotify> device is enabled");
    }
    m_iPowerNotify = powerNotify;
  }


  public void setScreenMode(int screenMode)
    throws JposException
  {
  }


  private void waitABit(int iElapseTime)
  {
    logMsg(" <fjlinedisplayvf60.waitABit> wait a bit, iElapseTime: " + iElapseTime, 0);
    try
    {
      Thread.sleep(iElapseTime);
    }
    catch (InterruptedException e) {}
  }


  /**
   * Signals InputThread that output went out; blocks for its reply only when ResponseMode is
   * configured or m_bWaitForResponse is set, then clears the latter.
   */
  private String waitForResponse()
  {
    synchronized (semSem1Access)
    {
      // Setting the output event wakes InputThread, which drains any reply and then sets
      // m_EvtResponseReady.
      m_Semaphore1.setEvent(m_EvtOutputOccurred);
    }

    if ((m_bResponseMode) || (m_bWaitForResponse))
    {
      progressDebug("<fjlinedisplayvf4.waitForResponse>", "Start wait semaphore2");
      // Blocks until InputThread sets the response event; if the thread never reaches that step
      // this call does not return.
      m_Semaphore2.waitForMultipleObjects(-1);
      progressDebug("<fjlinedisplayvf4.waitForResponse>", "got data, semaphore2 has waken up"); 
       
      m_bWaitForResponse = false;
    }

    return m_strRData;
  }

  /**
   * Builds one row packet from 20 cells starting at RowIndex: a 4-byte command wherever the
   * attribute changes, then the cell byte. Returns the length, from 24 when one attribute covers
   * the row up to 100.
   */
  private int buildDispBuf(byte[] RowData, byte[] RowAttrib, int RowIndex, byte[] DispBuf)
  {
    int i, len = 0, j;
    // 0x0F matches no attribute, so the first cell always emits a command and each row starts from
    // a known state.
    byte curAttrib = OFF + 0x0F; /*for first time */
    byte VFDcmd[] = {0x1B,0x5B,0x00,0x6D};

    logMsg(" <fjlinedisplayvf60.buildDispBuf> ", 0);
    for (i = 0; i < VFDDATALEN; i++)
    {
      if (RowAttrib[i + RowIndex] != curAttrib)
      {
        curAttrib = RowAttrib[i + RowIndex];
        // Attributes 1 and 3 set the command's third byte to 0x35, 2 sets 0x37, and anything else
        // sets 0x30, the same byte clearText's NormalCmd uses.
        switch (RowAttrib[i + RowIndex])
        {
        case ON:
        case ON + 0x02:
          VFDcmd[2] = 0x35;
          break;
        case ON + 0x01:
          VFDcmd[2] = 0x37;
          break;
        default:
          VFDcmd[2] = 0x30;
          break;
        }
        for (j = 0; j < 4; j++)
        {
          DispBuf[len++] = VFDcmd[j];
        }
      }
      // Each cell byte follows any command, so a row with one change at cell 5 is 4 + 5 + 4 + 15 =
      // 28 bytes.
      DispBuf[len++] = RowData[i + RowIndex];
    }
    logMsg(" <fjlinedisplayvf60.buildDispBuf> len = " + len, 0);

    return(len);
  }

/*
        Skips the escape sequences at m_iEsPos in an outbound data buffer
        and sets the attribute they select; m_iEsPos becomes -1 when the
        buffer ends inside the escape sequences.
   */
  private void processESCSeq(byte[] buf)
  {
   	// Consumes escape sequences one after another until a plain byte or the end of the text; each
   	// recognised sequence may change m_iEsAttrib for the characters that follow.
   	while(true)
   	{
          // Stops at the first byte that is not ESC, leaving m_iEsPos on it for displayText to
          // store.
          if (m_iEsPos >= buf.length || buf[m_iEsPos] != 0x1B) break; //ESC
         	// check for normal command
          	logMsg(" <fjlinedisplayvf60.processESCSeq>  ", 0);
          	// The lookahead checks the buffer length before reading up to five bytes past m_iEsPos,
          	// so an ESC near the end of the text is ignored like other sequences.
          	if( m_iEsPos+2 < buf.length && buf[m_iEsPos] == 0x1B && 
                    buf[m_iEsPos+1] == 0x7C && 
                    buf[m_iEsPos+2] == 0x4E )   //ESC   |   N
                {
                 	logMsg(" <fjlinedisplayvf60.processESCSeq>   - Normal", 0);
                 	// ESC | N resets to attribute 0; for example "ESC|NAB" leaves m_iEsPos at 3,
                 	// on the A.
                 	m_iEsPos+=3;
                 	m_iEsLen-=3;
                 	m_iEsAttrib = 0;
                	continue; 
                }
          	// check for blink command
          	if( m_iEsPos+3 < buf.length && buf[m_iEsPos] == 0x1B && 
                    buf[m_iEsPos+1] == 0x7C && 
                    buf[m_iEsPos+2] == 0x6B && 
                    buf[m_iEsPos+3] == 0x43 )           //ESC   |   k   C
                {
                 	logMsg(" <fjlinedisplayvf60.processESCSeq>   - Blink", 0);
                 	m_iEsPos+=4;
                 	m_iEsLen-=4;
                 	m_iEsAttrib = 1;
                	continue; 
                }
          	// check for reverse command
          	if( m_iEsPos+4 < buf.length && buf[m_iEsPos] == 0x1B && 
                    buf[m_iEsPos+1] == 0x7C && 
                    buf[m_iEsPos+2] == 0x72 && 
                    buf[m_iEsPos+3] == 0x76 && 
                    buf[m_iEsPos+4] == 0x43 )           //ESC   |   r   v   C
                {
                  	logMsg(" <fjlinedisplayvf60.processESCSeq>   - Reverse", 0);
                  	m_iEsPos+=5;
                 	m_iEsLen-=5;
                  	m_iEsAttrib = 2;
                	continue; 
                }
                
                // check for bitmap command-- NOT HANDLED
                if( m_iEsPos+1 < buf.length && buf[m_iEsPos] == 0x1B && 
                    buf[m_iEsPos+1] == 0x7C )           //ESC   |
                {
                 	logMsg(" <fjlinedisplayvf60.processESCSeq>   - BitMap", 0);
                 	// The sequence ends at the first uppercase letter, such as the B of a bitmap or
                 	// the C of bold; without one before the text or the next ESC ends, only the ESC
                 	// is dropped below.
                 	int iEnd = m_iEsPos+2;
                 	// Scans from two bytes past ESC for an uppercase ASCII letter, stopping at
                 	// another ESC or the end. For ESC, '|', 'b', 'C' at 0 to 3, iEnd becomes 3 and
                 	// m_iEsPos moves to 4; the attribute is unchanged.
                 	while (iEnd < buf.length && buf[iEnd] != 0x1B && (buf[iEnd] < 0x41 || buf[iEnd] > 0x5A))
                 		iEnd++;
                 	if (iEnd < buf.length && buf[iEnd] != 0x1B)
                    	{
                 		m_iEsLen-=iEnd+1-m_iEsPos;
                 		m_iEsPos=iEnd+1;
                		continue;
                    	}
                }
          	// Ignore all other escape sequences
                m_iEsPos+=1;
                m_iEsLen-=1;
        } 
        // Reaching the end means every remaining byte belonged to escape sequences, and -1 tells
        // displayText to stop.
        if (m_iEsPos >= buf.length) m_iEsPos =-1;
 }

}
