/*
 * Drives a buzzer through the native keyboard handler as a JavaPOS tone indicator service: each
 * tone is an on command chosen by pitch, a sleep for its duration, then an off command. open()
 * resets the tone properties, builds two semhandle objects that each hold one eventhandle, and
 * starts a worker thread on run(). claim() subscribes to the handler, and the device must also be
 * enabled before tone properties, sound() or soundImmediate() can be used. In synchronous mode
 * sound() plays on the caller's thread; in async mode it queues an asyncoutput snapshot that run()
 * takes from ToneOutputQueue, plays cycle by cycle and reports with an OutputCompleteEvent or
 * ErrorEvent. clearOutput() and soundImmediate() go through stopAsyncOutput(), which flags the
 * worker and waits on m_Semaphore3; close() wakes the worker with m_bTerminated set and joins it.
 */
package com.elralia.jpos.fjtoneindicator;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.services.EventCallbacks;
import jpos.services.ToneIndicatorService17;

public class fjtoneindicator extends DeviceService
  implements Runnable, ToneIndicatorService17
{
  /**
   * m_bClaimed makes a second claim() a no-op and makes close() call release(); m_bDeviceEnabled
   * is the flag checked by the tone property accessors, sound(), soundImmediate() and
   * clearOutput().
   */
  protected  boolean m_bDeviceEnabled, m_bClaimed, m_bFreezeEvents;
  /**
   * Returned by getDeviceServiceVersion(), the only getter here that does not first reject a
   * closed service.
   */
  protected  int  m_iDeviceServiceVersion = 1007000;
  protected  String  m_strDeviceServiceDescription = "POSPC Tone Indicator Service  Copyright (C) 2001-2013  Acme Devices Ltd. All Rights Reserved.";
  protected  String  m_strPhysicalDeviceDescription  = "Acme POSPC Tone Indicator";
  protected  String  m_strPhysicalDeviceName = "Acme POSPC Tone Indicator";
  /**
   * Overwritten by each doCheckHealth* method and appended to the message of the exception that
   * checkHealth() throws.
   */
  protected  String  m_strCheckHealthText = "";

  /**
   * CLOSED until open() sets IDLE; sound(), soundImmediate() and the worker switch it to BUSY
   * while playing and back to IDLE, the worker sets ERROR only while an ErrorEvent is fired, and
   * close() resets it to CLOSED.
   */
  protected  int 	m_iState = jpos.JposConst.JPOS_S_CLOSED;
  /**
   * Stays PR_NONE, so setPowerNotify() rejects PN_ENABLED.
   */
  protected  int 	m_iCapPowerReporting = JposConst.JPOS_PR_NONE;
  protected  int 	m_iPowerNotify = JposConst.JPOS_PN_DISABLED;
  protected  int 	m_iPowerState = JposConst.JPOS_PS_UNKNOWN;

  /**
   * m_bAsyncMode decides in sound() between playing at once and queuing, and numberOfCycles -1 is
   * only accepted when it is true; open() resets all three flags to false.
   */
  protected  boolean     m_bAsyncMode, m_bCapPitch, m_bCapVolume;
  /**
   * sound() copies these fields into locals or an asyncoutput entry at call time, so later setter
   * calls do not change a request already made. open() sets tone 1 to pitch 1200 and duration 250,
   * and tone 2 pitch to 0, so by default only tone 1 plays.
   */
  protected  int	 m_iTone1Pitch, m_iTone1Volume, m_iTone1Duration;
  protected  int	 m_iInterToneWait;
  protected  int	 m_iTone2Pitch, m_iTone2Volume, m_iTone2Duration;
  /**
   * Incremented by each async sound() call; the new value travels in the queued entry and comes
   * back in its OutputCompleteEvent.
   */
  protected  int	 m_iOutputID;
  /**
   * m_bTerminated ends the worker loop. m_bAsyncOutputInProgress is true while the worker holds a
   * dequeued entry, and m_bStopAsyncOutput is the request from stopAsyncOutput(); the pair is read
   * and written together under semSem3Access by stopAsyncOutput() and at the top of the run()
   * loop.
   */
  protected  boolean     m_bTerminated, m_bAsyncOutputInProgress, m_bStopAsyncOutput;
  /**
   * Created in claim() through setEventCallBack() and passed to subscribeKBD; release() and
   * close() drop it.
   */
  protected  ToneIndicatorEvents  TICallback;
  /**
   * FIFO of asyncoutput entries: sound() appends and run() removes element 0, always under
   * semToneOutputQueue. open() creates it if null and close() empties it and sets it to null.
   */
  protected  Vector ToneOutputQueue;
  /**
   * Obtained once by initKBDHandler(); every call on it here passes the same constant 4 as its
   * first argument.
   */
  protected  com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler nativeKBDHandler;
  /**
   * The callbacks handed to open(); the worker thread fires OutputCompleteEvent and ErrorEvent
   * through it.
   */
  protected  EventCallbacks   m_DCCallBack;
  /**
   * A new thread per open(); close() joins it unless close() runs on it.
   */
  private Thread m_WorkerThread;

  /**
   * Its only event is m_EvtDataQueued: sound() and close() set it to wake the worker, and run()
   * and stopAsyncOutput() reset it when the queue is found or made empty.
   */
  protected  semhandle m_Semaphore2;		//monitor tones queue
  protected  eventhandle[] m_Sem2Events = new eventhandle[1];
  protected  eventhandle m_EvtDataQueued;

  /**
   * Its only event is m_EvtWaitForAsyncStopped, set by the worker when it honours a stop request
   * and waited on by stopAsyncOutput().
   */
  protected  semhandle m_Semaphore3;		//await clear output
  protected  eventhandle[] m_Sem3Events = new eventhandle[1];
  protected  eventhandle m_EvtWaitForAsyncStopped;

  /**
   * Each lock is built with new String, so it is a distinct object and not the interned literal
   * that other code could also lock on. Where two are nested, semToneOutputQueue is always taken
   * before semSem2Access, in run(), sound() and stopAsyncOutput() alike.
   */
  final Object semToneOutputQueue = new String("Tone OutputQueue Semaphore");
  final Object semSem2Access = new String("Semaphore2 Access");

  /**
   * Keeps the test-and-set of m_bAsyncOutputInProgress and m_bStopAsyncOutput atomic between
   * stopAsyncOutput() and the worker.
   */
  final Object  semSem3Access = new String("Semaphore3 Access");


  /**
   * Leaves the service CLOSED; all queue, semaphore and thread setup happens in open().
   */
  public fjtoneindicator() {
    m_iState = jpos.JposConst.JPOS_S_CLOSED;
    System.out.println("  <fjtoneindicator> DS Loaded" );
  }

  /**
   * One async sound() request frozen at call time: the cycle count (-1 repeats until stopped), the
   * wait between cycles, the output ID and both tones' settings. Fields are set only by the
   * constructor and read through getters by run().
   */
  protected class asyncoutput {
    private int iNumberOfCycle=0, iInterSoundWait=0, iOutputID=0;
    private int iTone1Pitch=0, iTone1Duration=0, iTone1Volume=0;
    private int iTone2Pitch=0, iTone2Duration=0, iTone2Volume=0;
    private int iInterToneWait=0;

    public asyncoutput(int iCycles, int iInterWait, int iOutID, int T1Pitch, int T1Duration, int T1Volume, int T2Pitch, int T2Duration, int T2Volume, int InterToneWait) {
      iNumberOfCycle = iCycles;
      iInterSoundWait = iInterWait;
      iOutputID = iOutID;

      iTone1Pitch = T1Pitch;
      iTone1Duration = T1Duration;
      iTone1Volume = T1Volume;

      iTone2Pitch = T2Pitch;
      iTone2Duration = T2Duration;
      iTone2Volume = T2Volume;

      iInterToneWait = InterToneWait;
    }

    public int getInterSoundWait() {return iInterSoundWait;}
    public int getInterToneWait() {return iInterToneWait;}

    public int getNumberOfCycle() {return iNumberOfCycle;}
    public int getOutputID() {return iOutputID;}
    public int getT1Duration() {return iTone1Duration;}
    public int getT1Pitch() {return iTone1Pitch;}
    public int getT1Volume() {return iTone1Volume;}
    public int getT2Duration() {return iTone2Duration;}
    public int getT2Pitch() {return iTone2Pitch;}
    public int getT2Volume() {return iTone2Volume;}
  }

  /**
   * Listener handed to subscribeKBD in claim(); every receive method has an empty body, so data
   * the handler delivers through it is dropped.
   */
  protected class ToneIndicatorEvents implements fjnativekbdevents {
    public ToneIndicatorEvents() {
    }
    public void receiveScanCode(int iScanCode) {};
    public void receiveKeylockPosition(int iKeylockPosition){};
    public void receiveMSRData(byte[] rawData, int iOffset, int iRawLen) {};
    public void receiveKBDError(int iError) {};
    public void receiveManageData(byte[] rawData, int iOffset, int iRawLen) {};
  }

  /**
   * Internal level always succeeds; external and interactive set the text and return E_ILLEGAL,
   * and an unknown level returns E_ILLEGAL without touching the text, so its exception message
   * carries whatever text the last check left. Any non-success code becomes the JposException
   * error code.
   */
  public void checkHealth(int level)
    throws jpos.JposException
  {
    int rc=0;

    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjcashdrawer.checkHealth> service not opened");

    switch(level) {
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
      break;
    }

    if (rc != JposConst.JPOS_SUCCESS)
      throw new JposException(rc, "<fjtoneindicator.checkHealth> error ".concat(String.valueOf(m_strCheckHealthText)));
  }

  /**
   * Does not enable the device. On IOException from subscribe or trace setup, m_bClaimed stays
   * false, so claim() can be retried; TICallback is kept and reused by the next attempt.
   */
  public void claim(int timeout)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.claim> service not opened");

    if (m_bClaimed)
      return;

    // The listener must exist before subscribeKBD receives it.
    setEventCallBack();
    try {
      nativeKBDHandler.subscribeKBD(4, TICallback, jposEntry);
      nativeKBDHandler.enableTrace(4, super.m_bEnableTrace);
    }
    catch (IOException ioe) {
      throw new JposException(jpos.JposConst.JPOS_E_FAILURE, "<fjtoneindicator.claim> Fail to subscribe KBD service wrapper");
    }

    m_bClaimed = true;
  }

  /**
   * Blocks until the worker stops when an entry is in progress; when the worker holds no entry,
   * stopAsyncOutput() removes nothing.
   */
  public void clearOutput()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.clearOutput> service not opened");

    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.clearOutput> service is not enabled");

    stopAsyncOutput();
  }

  /**
   * Tears down in order: release if claimed (which disables the device and empties the queue),
   * stop and join the worker, then drop the semaphores, queue and handler.
   */
  public void close()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.close> service is not opened");

    if (m_bClaimed)
      release();

    // Must be set before the event so the worker's check right after waking sees it and breaks out
    // instead of reading the queue.
    m_bTerminated = true;
    synchronized (semSem2Access) {
      m_Semaphore2.setEvent(m_EvtDataQueued);
    }

    // Waits for the worker to leave run() before the fields are set to null, unless close() is
    // called from the worker itself.
    if (Thread.currentThread() != m_WorkerThread) {
      try { m_WorkerThread.join(); } catch (InterruptedException ie) {}
    }
    m_iState = jpos.JposConst.JPOS_S_CLOSED;
    m_EvtDataQueued = null;
    m_EvtWaitForAsyncStopped = null;
    m_Sem2Events = null;
    m_Sem3Events = null;
    m_Semaphore2 = null;
    m_Semaphore3 = null;
    TICallback = null;

    // Emptied and dropped under its lock; open() recreates it because it is null.
    synchronized (semToneOutputQueue) {
      if (ToneOutputQueue.size() > 0) {
        ToneOutputQueue.removeAllElements();
      }
      ToneOutputQueue = null;
    }

    // Dropping the handler makes the next open() fetch it again through initKBDHandler().
    if ( nativeKBDHandler != null )   {
      nativeKBDHandler.enableTrace(4, false);
      nativeKBDHandler = null;
    }
  }

  public void deleteInstance()
    throws jpos.JposException
  {}



  /**
   * Command 0 does nothing, 1 and 2 turn tracing on or off here and in the native handler when one
   * exists, and any other value throws E_ILLEGAL with the command as the extended code. data and
   * object are not read.
   */
  public void directIO(int command, int[] data, Object object)
    throws jpos.JposException
  {
    switch (command)
    {

      case 0:
        break;

      case 1:
        super.m_bEnableTrace = true;
        logMsg("  <fjtoneindicator.directIO> trace enabled", 0);
        if ( nativeKBDHandler != null )
          nativeKBDHandler.enableTrace(4, super.m_bEnableTrace );
        break;

      case 2:
        logMsg("  <fjtoneindicator.directIO> trace disabled", 0);
        super.m_bEnableTrace = false;
        if ( nativeKBDHandler != null )
          nativeKBDHandler.enableTrace(4, super.m_bEnableTrace );
        break;

      default:
        logMsg("  <fjtoneindicator.directIO> undefined command: ".concat(String.valueOf(command)), 0);
        throw new JposException(JposConst.JPOS_E_ILLEGAL, command, "<fjtoneindicator.diretIO> undefined command: ".concat(String.valueOf(command)));
    }
  }

  /**
   * Both this and the interactive check report E_ILLEGAL, which checkHealth() turns into an
   * exception.
   */
  protected int doCheckHealthExternal() {
    m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return JposConst.JPOS_E_ILLEGAL;
  }

  protected int doCheckHealthInteractive() {
    m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return JposConst.JPOS_E_ILLEGAL;
  }

  /**
   * The only level that returns success, so checkHealth(JPOS_CH_INTERNAL) never throws once the
   * service is open.
   */
  protected int doCheckHealthInternal() {
    m_strCheckHealthText = "Internal HCheck: Successful";
    return  JposConst.JPOS_SUCCESS;
  }

  /**
   * Unlike the capability getters, this one also requires the device to be enabled.
   */
  public boolean getAsyncMode()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getAsyncMode> service not opened");
    if (!m_bDeviceEnabled) throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getAsyncMode> service is not enabled");

    return m_bAsyncMode;
  }

  public boolean getCapPitch()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getCapPitch> service not opened");

    return m_bCapPitch;
  }

  public int getCapPowerReporting()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getDeviceEnabled> service not opened");

    return m_iCapPowerReporting;
  }

  public boolean getCapVolume()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getCapVolume> service not opened");

    return m_bCapVolume;
  }

  public String getCheckHealthText()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getDeviceEnabled> service not opened");

    return m_strCheckHealthText;
  }

  public boolean getClaimed()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getClaimed> service not opened");

    return m_bClaimed;
  }

  /**
   * Called by open() with jposEntry before the native handler is set up; it only defers to
   * DeviceService.
   */
  protected void getConfig(JposEntry je) {
    super.getConfig(je);
  }

  public boolean getDeviceEnabled()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getDeviceEnabled> service not opened");

    return m_bDeviceEnabled;
  }

  public String getDeviceServiceDescription()
      throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getDeviceServiceDescription> service not opened");

    return m_strDeviceServiceDescription;
  }

  /**
   * Has no closed-state check, so it answers even before open().
   */
  public int getDeviceServiceVersion()
      throws jpos.JposException
  {
    return m_iDeviceServiceVersion;
  }

  public boolean getFreezeEvents()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setFreezeEvents> service is not opened");

    return m_bFreezeEvents;
  }

  /**
   * Reads the stored value; sound() copies it into each request as the sleep between tone 1 and
   * tone 2.
   */
  public int getInterToneWait()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getInterToneWait> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getInterToneWait> service is not enabled");

    return m_iInterToneWait;
  }

  public int getOutputID()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getOutputID> service not opened");

    return m_iOutputID;
  }

  public String getPhysicalDeviceDescription()
      throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getPhysicalDeviceDescription> service not opened");

    return m_strPhysicalDeviceDescription;
  }

  public String getPhysicalDeviceName()
      throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getPhysicalDeviceName> service not opened");

    return m_strPhysicalDeviceName;
  }

  public int getPowerNotify()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getPowerNotify> service not opened");

    return m_iPowerNotify;
  }

  public int getPowerState()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getPowerState> service not opened");

    return m_iPowerState;
  }

  public int getState()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getState> service not opened");

    return m_iState;
  }

  public int getTone1Duration()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getTone1Duration> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getTone1Duration> service is not enabled");

    return m_iTone1Duration;
  }

  public int getTone1Pitch()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getTone1Pitch> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getTone1Pitch> service is not enabled");

    return m_iTone1Pitch;
  }

  public int getTone1Volume()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getTone1Volume> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getTone1Volume> service is not enabled");

    return m_iTone1Volume;
  }

  public int getTone2Duration()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getTone2Duration> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getTone2Duration> service is not enabled");

    return m_iTone2Duration;
  }

  public int getTone2Pitch()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getTone2Pitch> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getTone2Pitch> service is not enabled");

    return m_iTone2Pitch;
  }

  public int getTone2Volume()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.getTone2Volume> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.getTone2Volume> service is not enabled");

    return m_iTone2Volume;
  }

  /**
   * Keeps a handler already held; if the factory returns null it throws E_FAILURE, and open() then
   * exits before touching any state, so the service stays CLOSED.
   */
  protected void initKBDHandler()
      throws JposException
  {
    if ( nativeKBDHandler == null )  {
      //initialize native KBDFS access wrapper
      nativeKBDHandler = com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler.getFJNativeKBDWrapper();
      if ( nativeKBDHandler == null ) {
	  throw new JposException(JposConst.JPOS_E_FAILURE, "<fjkbd.initKBDHandler> fail to create KBD native library");
      }
    }
  }

  protected void logMsg(String msg, int iLevel)
  {
    super.logMsg(msg, iLevel);
  }

  /**
   * Runs config, handler setup, property defaults and semaphore creation before starting the
   * worker, because run() uses m_Semaphore3 and m_Semaphore2 as soon as it starts; the state
   * becomes IDLE only after all of that succeeds.
   */
  public void open(String logicalName, EventCallbacks cb)
    throws jpos.JposException
  {
    if (m_iState != jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.open> service already opened");

    getConfig(jposEntry);
    initKBDHandler();

    m_DCCallBack = cb;
    // close() sets the queue to null, so a reopen gets a fresh Vector here.
    if(ToneOutputQueue == null) ToneOutputQueue = new Vector();
    // Every flag and tone property is reset on each open, so settings from a previous session do
    // not carry over.
    m_bDeviceEnabled = m_bClaimed = m_bFreezeEvents = false;
    m_bAsyncMode = m_bCapPitch = m_bCapVolume = false;
    m_iTone1Pitch = 1200;
    m_iTone1Volume = 1;
    m_iTone1Duration = 250;
    m_iInterToneWait = 0;
    m_iTone2Pitch = 0;
    m_iTone2Volume = 0;
    m_iTone2Duration = 0;
    m_iOutputID = 0;

    // Cleared so a worker started by this open() does not exit at once after a previous close()
    // set it.
    m_bTerminated = false;
    m_bAsyncOutputInProgress = false;
    m_bStopAsyncOutput = false;

    // New semaphore and event objects per open(), because close() sets the old ones to null.
    m_Semaphore2 = new semhandle();
    m_Semaphore3 = new semhandle();

    m_EvtDataQueued = new eventhandle(false, false);
    m_EvtWaitForAsyncStopped =  new eventhandle(false,  true);

    // close() drops the event arrays, recreate them when reopening
    if (m_Sem2Events == null) m_Sem2Events = new eventhandle[1];
    if (m_Sem3Events == null) m_Sem3Events = new eventhandle[1];

    // Each semhandle is given a one-element array holding its single event.
    m_Sem2Events[0] = m_EvtDataQueued;
    m_Semaphore2.setSemaphore(m_Sem2Events);
    m_Sem3Events[0] = m_EvtWaitForAsyncStopped;
    m_Semaphore3.setSemaphore(m_Sem3Events);

    // The thread runs run() on this service object and shares all its fields.
    m_WorkerThread = new Thread(this);
    m_WorkerThread.start();
    m_iState = jpos.JposConst.JPOS_S_IDLE;
  }

  /**
   * Returns success without touching the device when pitch is 0 or less. Pitch 600 picks
   * cmdCont600, 1200 picks cmdCont1200, and any other positive value picks cmdCont2400; e.g. pitch
   * 1200 and duration 250 sends cmdCont1200, sleeps 250 ms on the calling thread, then sends
   * cmdBuzzOff. An IOException is logged and returned as E_FAILURE; if the first write fails, the
   * off command is not sent.
   */
  protected int outputTone(int TonePitch, int ToneDuration) {

    byte cmdToneOn[]=null;
    byte cmdSingle600[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x20};
    byte cmdContInt600[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x21};
    byte cmdCont600[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x22};
    byte cmdSingle1200[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x24};
    byte cmdContInt1200[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x25};
    byte cmdCont1200[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x26};
    byte cmdSingle2400[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x28};
    byte cmdContInt2400[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x29};
    byte cmdCont2400[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x2A};
    byte cmdBuzzOff[] = {(byte) 0xF3, (byte) 0x7F, (byte) 0xF3, (byte) 0x2F};

    if ( TonePitch > 0 ) {
      try {
        switch( TonePitch )  {
          case 600:
            cmdToneOn = cmdCont600;
            break;
          case 1200:
            cmdToneOn = cmdCont1200;
            break;
          default:
            cmdToneOn = cmdCont2400;
            break;
        }
        nativeKBDHandler.outputKBDDevice(
            4,
            cmdToneOn, cmdToneOn.length);

        // An interrupt is swallowed, so the tone can end early, but the off command is still sent.
        try { Thread.sleep( ToneDuration ); } catch (InterruptedException ie) {}

        nativeKBDHandler.outputKBDDevice(
            4,
            cmdBuzzOff, cmdBuzzOff.length);
      }
      catch (IOException ioe) {
          logMsg("  <fjtoneindicator.outputTone> IOException= ".concat( String.valueOf(ioe.getMessage()) ) ,  0);
          return JposConst.JPOS_E_FAILURE;
      }
    }
    return JposConst.JPOS_SUCCESS;
  }

  /**
   * Disables the device before unsubscribing. If unsubscribe throws, the device stays disabled
   * while m_bClaimed stays true. Clearing the queue does not stop an entry the worker has already
   * dequeued.
   */
  public void release()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.release> service not opened");
    if (!m_bClaimed) throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.release> service is not claimed");
    setDeviceEnabled(false);

    try {
      nativeKBDHandler.unSubscribe(4);
      TICallback = null;
    }
    catch (IOException ioe) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjtoneindicator.release> fail to unsubscribe KBD service event handler");
    }

    synchronized (semToneOutputQueue) {
      if (ToneOutputQueue.size() > 0)
        ToneOutputQueue.removeAllElements();
    }
    m_bClaimed = false;
  }

  /**
   * Worker loop: wait for queued data, take one entry, play its cycles while watching the stop and
   * terminate flags, then mark itself idle and wait again. It exits only when m_bTerminated is
   * seen.
   */
  public void run() {
    int iEvtIndex=0;
    int iLoopCount=1, rc=JposConst.JPOS_SUCCESS;
    boolean bGotOutput=false, bKeepLooping=true;
    asyncoutput objAsyncOutput=null;
    int iTone1Pitch=0, iTone1Duration=0, iTone1Volume=0;
    int iTone2Pitch=0, iTone2Duration=0, iTone2Volume=0;
    int iInterToneWait=0;

    while (!m_bTerminated) {
      // Marked idle before blocking, so stopAsyncOutput does not wait on a worker that is only
      // waiting for data. A stop requested after the last check of an entry is signalled here.
      synchronized (semSem3Access) {
        if (m_bAsyncOutputInProgress && m_bStopAsyncOutput)
          m_Semaphore3.setEvent(m_EvtWaitForAsyncStopped);
        m_bAsyncOutputInProgress = false;
      }
      // Blocks until sound() or close() sets m_EvtDataQueued.
      m_Semaphore2.waitForMultipleObjects(-1);
      // Exits without processing the entries still queued; close() discards them.
      if (m_bTerminated)
        break;

      objAsyncOutput = null;
      // In-progress is set before the queue lock is released. When the queue is empty, the data
      // event is reset under the same lock that sound() holds while adding and setting, so a new
      // entry cannot slip in between the empty check and the reset and be left with the event
      // cleared.
      synchronized (semToneOutputQueue) {
        if (ToneOutputQueue.size() > 0) {
          m_bAsyncOutputInProgress = true;
          Object obj = ToneOutputQueue.firstElement();
          objAsyncOutput = (asyncoutput)obj;
          ToneOutputQueue.removeElementAt(0);
        } else {
          m_bAsyncOutputInProgress = false;
          synchronized (semSem2Access) {
            m_Semaphore2.resetEvent(m_EvtDataQueued);
          }
        }
      }

      if (objAsyncOutput != null) {
        iTone1Pitch = objAsyncOutput.getT1Pitch();
        iTone1Duration = objAsyncOutput.getT1Duration();
        iTone1Volume = objAsyncOutput.getT1Volume();
        iTone2Pitch = objAsyncOutput.getT2Pitch();
        iTone2Duration = objAsyncOutput.getT2Duration();
        iTone2Volume = objAsyncOutput.getT2Volume();
        iInterToneWait = objAsyncOutput.getInterToneWait();
        // Counts cycles from 1 for this entry; the end test at the bottom compares it with the
        // entry's cycle count.
        iLoopCount = 1;

        bKeepLooping = true;
        // The state is BUSY for each cycle and set back to IDLE at the bottom of each pass, so
        // between cycles it is briefly IDLE.
        m_iState = JposConst.JPOS_S_BUSY;

        while (bKeepLooping && !m_bTerminated) {
          // Checked before each cycle so a stop request stops the entry without sounding again;
          // the event releases stopAsyncOutput().
          if (m_bStopAsyncOutput) {
            m_bAsyncOutputInProgress = false;
            m_Semaphore3.setEvent(m_EvtWaitForAsyncStopped);
            break;
          }

          logMsg("  <fjtoneindicator.thread> output async tone data",  0);
          //output tone one first
          if ( (rc=outputTone(iTone1Pitch, iTone1Duration)) == JposConst.JPOS_SUCCESS ) {
            if ( iTone2Pitch > 0 )  {
              try { Thread.sleep( iInterToneWait ); } catch (InterruptedException ie) {}
              rc = outputTone(iTone2Pitch, iTone2Duration);
            }
          }

          // One event per cycle: an entry with 3 cycles and ID 5 fires three OutputCompleteEvents
          // carrying ID 5.
          if (rc == JposConst.JPOS_SUCCESS) {
            logMsg("  <fjtoneindicator.thread> fire output complete event",  0);
            m_DCCallBack.fireOutputCompleteEvent(
              new OutputCompleteEvent("ToneIndicator", objAsyncOutput.getOutputID())
            );
          }
          else  {
            // A failed cycle does not end the entry: after the ErrorEvent the state returns to
            // BUSY and the loop goes on to the next cycle.
            int iErrorEvent=JposConst.JPOS_E_FAILURE;
            int ErrorResponse=(0x0C);
            m_iState = JposConst.JPOS_S_ERROR;
            m_DCCallBack.fireErrorEvent(
              new ErrorEvent("ToneIndicator", JposConst.JPOS_E_FAILURE, iErrorEvent, JposConst.JPOS_EL_OUTPUT, ErrorResponse)
            );
            m_iState = JposConst.JPOS_S_BUSY;
          }

          // Checked again after the cycle so the inter-cycle sleep below is skipped when a stop
          // was requested during sounding.
          if (m_bStopAsyncOutput) {
            m_bAsyncOutputInProgress = false;
            m_Semaphore3.setEvent(m_EvtWaitForAsyncStopped);
            break;
          }

          // Count -1 sleeps after every cycle. A count n above 1 sleeps only after cycles 1 to
          // n-1; for n = 3 it sleeps after cycles 1 and 2, not after 3, and n = 1 never sleeps.
          if (objAsyncOutput.getNumberOfCycle() == -1) {
            try {Thread.sleep(objAsyncOutput.getInterSoundWait());} catch(InterruptedException e) {}
          } else {
            if (objAsyncOutput.getNumberOfCycle() > 1) {
              if (iLoopCount <= (objAsyncOutput.getNumberOfCycle()-1)) {
                try {Thread.sleep(objAsyncOutput.getInterSoundWait());} catch(InterruptedException e) {}
              }
            }
          }

          // With count 3, iLoopCount goes 1, 2, 3 and the loop ends once it reaches 3. Count -1
          // never ends here, only through a stop request or termination.
          if (objAsyncOutput.getNumberOfCycle() > 0) {
            if (iLoopCount >= objAsyncOutput.getNumberOfCycle()) {
              bKeepLooping =  false;
            } else {
              iLoopCount++;
            }
          }
          m_iState = JposConst.JPOS_S_IDLE;
        }
      }
    }
  }

  /**
   * Affects only later sound() calls; entries already queued keep playing on the worker.
   */
  public void setAsyncMode(boolean asyncMode)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setAsyncMode> service not opened");
    if (!m_bDeviceEnabled) throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setAsyncMode> service is not enabled");

    m_bAsyncMode = asyncMode;
  }

  /**
   * Only rejects a closed service before storing the flag; release() calls it with false before
   * unsubscribing.
   */
  public void setDeviceEnabled(boolean deviceEnabled)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED) throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setDeviceEnabled> service not opened");

    m_bDeviceEnabled = deviceEnabled;
  }

  /**
   * Reuses an existing listener, so repeated claims after a failed subscribe do not create a new
   * one.
   */
  protected void setEventCallBack()
      throws JposException
  {
    if ( TICallback == null ) {
      TICallback = new ToneIndicatorEvents();
      if ( TICallback == null )
	throw new JposException(JposConst.JPOS_E_FAILURE, "<fjtonendicator.claim> Fail to instantiate TICallback object");
    }
  }

  /**
   * Only stores the flag; event delivery in run() does not read it.
   */
  public void setFreezeEvents(boolean freezeEvents)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setFreezeEvents> service is not opened");

    m_bFreezeEvents = freezeEvents;
  }

  /**
   * Zero is accepted and means no pause between tone 1 and tone 2.
   */
  public void setInterToneWait(int interToneWait)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setInterToneWait> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setInterToneWait> service is not enabled");
    if (interToneWait < 0)
      throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setInterToneWait> invalid interToneWait");

    m_iInterToneWait = interToneWait;
  }

  /**
   * The capability check runs before the closed check, so PN_ENABLED is rejected even on a closed
   * service. It also throws while the device is enabled, so the value can only be changed while
   * disabled.
   */
  public void setPowerNotify(int powerNotify)
    throws jpos.JposException
  {

    if (m_iCapPowerReporting == JposConst.JPOS_PR_NONE && powerNotify == JposConst.JPOS_PN_ENABLED)  {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setPowerNotify> not supported");
    }

    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
	throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setPowerNotify> service not opened");
    if ( m_bDeviceEnabled)
	throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setPowerNotify> device not enabled");

    m_iPowerNotify = powerNotify;
  }

  /**
   * Negative values throw and values from 0 to 249 are raised to 250: 100 is stored as 250, while
   * 400 is kept.
   */
  public void setTone1Duration(int tone1Duration)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setTone1Duration> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setTone1Duration> service is not enabled");
    if (tone1Duration < 0)
      throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setTone1Duration> invalid tone1 duration");
    if (tone1Duration < 250)
      tone1Duration = 250;

    m_iTone1Duration = tone1Duration;
  }

  /**
   * Only the three pitches outputTone() distinguishes are accepted; tone 1 cannot be turned off by
   * pitch.
   */
  public void setTone1Pitch(int tone1Pitch)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setTone1Pitch> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setTone1Pitch> service is not enabled");
    if( tone1Pitch != 600 && tone1Pitch != 1200 && tone1Pitch != 2400)
      throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setTone1Pitch> valid pitch are 600, 1200, 2400");

    m_iTone1Pitch = tone1Pitch;
  }

  /**
   * Stored without a range check.
   */
  public void setTone1Volume(int tone1Volume)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setTone1Volume> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setTone1Volume> service is not enabled");

    m_iTone1Volume = tone1Volume;
  }

  /**
   * Same rule as tone 1: negative throws, anything below 250 becomes 250.
   */
  public void setTone2Duration(int tone2Duration)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setTone2Duration> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setTone2Duration> service is not enabled");
    if (tone2Duration < 0)
      throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setTone2Duration> invalid tone2 duration");
    if (tone2Duration < 250)
      tone2Duration = 250;

    m_iTone2Duration = tone2Duration;
  }

  public void setTone2Pitch(int tone2Pitch)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setTone2Pitch> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setTone2Pitch> service is not enabled");
    // Pitch 0 or less turns tone 2 off; any other value must be one the buzzer supports.
    if( tone2Pitch > 0 && tone2Pitch != 600 && tone2Pitch != 1200 && tone2Pitch != 2400)
      throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.setTone2Pitch> valid pitch are 600, 1200, 2400");

    m_iTone2Pitch = tone2Pitch;
  }

  /**
   * Stored without a range check, like tone 1 volume.
   */
  public void setTone2Volume(int tone2Volume)
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.setTone2Volume> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.setTone2Volume> service is not enabled");

    m_iTone2Volume = tone2Volume;
  }

  /**
   * Copies the tone properties before validating, then accepts -1 cycles only in async mode and
   * otherwise requires at least 1 cycle, and rejects a negative interSoundWait. sound(2, 500) in
   * sync mode plays tone 1 (and tone 2 if its pitch is positive), waits 500 ms, plays again and
   * returns without a final wait.
   */
  public void sound(int numberOfCycles, int interSoundWait)
    throws jpos.JposException
  {
    int iTone1Pitch = m_iTone1Pitch;
    int iTone1Duration = m_iTone1Duration;
    int iTone1Volume = m_iTone1Volume;

    int iTone2Pitch = m_iTone2Pitch;
    int iTone2Duration = m_iTone2Duration;
    int iTone2Volume = m_iTone2Volume;

    int iInterToneWait = m_iInterToneWait;

    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.sound> service not opened");
    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.sound> service is not enabled");
    if (numberOfCycles == -1) {
      if (!m_bAsyncMode)
        throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.sound> Forever cycle cannot run in synchronous mode");
    } else {
      if (numberOfCycles < 1)
        throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.sound> invalid cycle requested");
    }
    if (interSoundWait < 0)
      throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL, "<fjtoneindicator.sound> invalid interSoundWait specified");

    // Synchronous playback runs on the caller's thread and is not seen by the worker, so it does
    // not set m_bAsyncOutputInProgress and clearOutput() cannot interrupt it.
    if (!m_bAsyncMode) {
      //synchronous calling? perform immediate sound
      logMsg("  <fjtoneindicator.sound> output tone data",  0);
      m_iState = jpos.JposConst.JPOS_S_BUSY;
      // A failed tone throws out of the loop at once, skipping the remaining cycles and leaving
      // the state as set above.
      for (int i=0; i<numberOfCycles; i++) {
        //output tone one first
        if ( outputTone(iTone1Pitch, iTone1Duration) == JposConst.JPOS_SUCCESS ) {
          if ( m_iTone2Pitch > 0 )  {
            try { Thread.sleep( iInterToneWait ); } catch (InterruptedException ie) {}
            if ( outputTone(iTone2Pitch, iTone2Duration) != JposConst.JPOS_SUCCESS )
              throw new JposException(jpos.JposConst.JPOS_E_FAILURE, "<fjtoneindicator.sound> failed to output tone2");
          }
        }
        else  {
          throw new JposException(jpos.JposConst.JPOS_E_FAILURE, "<fjtoneindicator.sound> failed to output tone1");
        }

        // Sleeps only between cycles, never after the last one.
        if (numberOfCycles > 1) {
          if (i < (numberOfCycles-1)) {
            try {Thread.sleep(interSoundWait);} catch(InterruptedException e) {}
          }
        }
      }
      m_iState = jpos.JposConst.JPOS_S_IDLE;
    } else {
      // Each request takes the next m_iOutputID, and the entry keeps that value.
      m_iOutputID++;
      asyncoutput objOutput = new asyncoutput(numberOfCycles, interSoundWait, m_iOutputID,
                                              iTone1Pitch, iTone1Duration, iTone1Volume,
                                              iTone2Pitch, iTone2Duration, iTone2Volume,
                                              iInterToneWait
                                              );
      // Adding and setting the event happen under the queue lock, pairing with run()'s
      // empty-check-and-reset under the same lock.
      synchronized (semToneOutputQueue) {
        ToneOutputQueue.addElement(objOutput);
        synchronized (semSem2Access) {
          m_Semaphore2.setEvent(m_EvtDataQueued);
        }
      }
    }
  }

  /**
   * First waits for any async entry in progress to stop and empties the queue through
   * stopAsyncOutput(), then plays one cycle of the current properties on the caller's thread. A
   * tone failure throws E_FAILURE.
   */
  public void soundImmediate()
    throws jpos.JposException
  {
    if (m_iState == jpos.JposConst.JPOS_S_CLOSED)
      throw new JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjtoneindicator.soundImmediate> service not opened");

    if (!m_bDeviceEnabled)
      throw new JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjtoneindicator.soundImmediate> service is not enabled");

    stopAsyncOutput();
    m_iState = jpos.JposConst.JPOS_S_BUSY;

    //output tone one first
    if ( outputTone(m_iTone1Pitch, m_iTone1Duration) == JposConst.JPOS_SUCCESS ) {
      if ( m_iTone2Pitch > 0 )  {
	// Sleeps the inter-tone wait between tone 1 and tone 2, as in sound().
	try { Thread.sleep( m_iInterToneWait ); } catch (InterruptedException ie) {}
	if ( outputTone(m_iTone2Pitch, m_iTone2Duration) != JposConst.JPOS_SUCCESS )
	  throw new JposException(jpos.JposConst.JPOS_E_FAILURE, "<fjtoneindicator.soundImmediate> failed to output tone2");
      }
    }
    else  {
      throw new JposException(jpos.JposConst.JPOS_E_FAILURE, "<fjtoneindicator.soundImmediate> failed to output tone1");
    }
    m_iState = jpos.JposConst.JPOS_S_IDLE;
    m_bStopAsyncOutput = false;
  }

  /**
   * The in-progress flag is read and the stop flag set under semSem3Access, the same lock the
   * worker holds when it marks itself idle. A request therefore either catches the worker holding
   * an entry, which then signals m_EvtWaitForAsyncStopped, or finds it idle and asks for nothing.
   */
  protected void stopAsyncOutput() {
    boolean bWaitForStop;
    synchronized (semSem3Access) {
      bWaitForStop = m_bAsyncOutputInProgress;
      if (bWaitForStop)
        m_bStopAsyncOutput = true;
    }
    if (bWaitForStop) {	//must wait for output to stop
      // The worker checks this flag before and after each cycle and again when it goes back to
      // wait for data; it sets m_EvtWaitForAsyncStopped only when it sees the flag, so this wait
      // can last up to one full cycle of tone sounding.
      // Blocks with no timeout until the worker signals. If the worker has already left its loop,
      // nothing sets the event and this call does not return.
      m_Semaphore3.waitForMultipleObjects(-1);
      // After the worker stops, the remaining entries are removed and the data event reset, so the
      // worker does not wake for entries that no longer exist.
      synchronized (semToneOutputQueue) {
        if (ToneOutputQueue.size() > 0) {
          ToneOutputQueue.removeAllElements();
          synchronized (semSem2Access) {
            m_Semaphore2.resetEvent(m_EvtDataQueued);
          }
        }
      }
      // Cleared so the next queued request plays normally; until then the worker would stop each
      // entry before its first cycle.
      m_bStopAsyncOutput = false;
    }
  }
}
