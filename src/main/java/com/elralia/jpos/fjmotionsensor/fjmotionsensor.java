/*
 * Implements a JavaPOS motion sensor service on top of one of three native handlers, chosen by the
 * Model configuration property (AIO, LCD1 or LCD2). open builds the semaphores and subscribes a
 * callback that routes each status packet from the handler into processStatus. It then starts an
 * event thread and a 100 ms timer thread. processStatus sets m_Motion from the second status byte
 * and queues a "present" event when the status changes to 49, and the timer thread queues an
 * "absent" event once motion has stayed away for m_Timeout milliseconds. The event thread hands
 * queued events out one at a time, waiting while events are frozen, and fires a StatusUpdateEvent
 * for each one while the device is enabled. close sets m_bTerminated and the terminate events so
 * the threads leave their loops, then unsubscribes the handler.
 */
package com.elralia.jpos.fjmotionsensor;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MotionSensorConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MotionSensorService17;

public class fjmotionsensor
  extends DeviceService
  implements JposConst, MotionSensorConst, Runnable, MotionSensorService17
{
  private boolean m_Claimed = false;
  private boolean m_DeviceEnabled = false;
  private String m_DeviceServiceDescription = "Acme Motion Sensorr";
  private EventCallbacks m_Callbacks;
  
  private String strPortName = "";
  @SuppressWarnings("unused")
private int fd = 0;
  
  private byte m_EventType = 0;
  /**
   * Starts at a value that is neither 48 nor 49, so the first status that processStatus sees
   * always counts as a change.
   */
  private byte m_PreviousStatus = -86;
  private byte m_CurrentStatus = -86;
  /**
   * True while the latest status byte is 49. It is written by the native callback thread and read
   * by getMotion, waitForMotion and TimerThread.
   */
  private boolean m_Motion = false;
  /**
   * Milliseconds loaded into the absence countdown. With TimerThread's 100 ms tick, the default
   * 1000 expires after about ten ticks.
   */
  private int m_Timeout = 1000;
  
  private Thread m_InputThread;
  
  private boolean m_bVerbose = false;
  @SuppressWarnings("unused")
private int m_iFrequency = 1200;
  @SuppressWarnings("unused")
private int m_iDuration = 1;
  /**
   * Pause in milliseconds that run() takes after each wake, and the polling step waitForMotion
   * uses to wait and to count down its timeout.
   */
  private int m_iDelay = 200;
  
  /**
   * Model flags set by getConfig. Each flag decides whether its handler is created, subscribed,
   * written to and unsubscribed, and each code path tests the three flags independently.
   */
  private boolean m_AIO = false;
  private boolean m_LCD1 = false;
  private boolean m_LCD2 = false;
  private boolean m_7000L = false;
  
  /**
   * Polled by TimerThread, doEvents, run() and waitForMotion, so setting it in close ends all of
   * those loops.
   */
  private boolean m_bTerminated = false;
  
  private boolean m_bWaitingForMotion = false;
  /**
   * Lock objects. Using new String gives distinct instances that no interned literal elsewhere
   * shares. One guards the freeze event's set/reset, the other guards the event-ready set/reset.
   */
  final Object semSem4Access = new String("Semaphore4 Access");
  final Object semSem5Access = new String("Semaphore5 Access");
  
  private semhandle m_Semaphore1;
  private eventhandle[] m_Sem1Events = new eventhandle[1];
  
  private semhandle m_Semaphore2;
  private eventhandle[] m_Sem2Events = new eventhandle[1];
  private eventhandle m_EvtStartBeep;
  
  private semhandle m_Semaphore3;
  private eventhandle[] m_Sem3Events = new eventhandle[1];
  private eventhandle m_EvtWaitForMotion;
  
  private semhandle m_Semaphore4;
  /**
   * The slot order matters: slot 0 is the terminate event and slot 1 the freeze event. doEvents
   * tests the wait result with bit 0x1 for slot 0 and 0x2 for slot 1.
   */
  private eventhandle[] m_Sem4Events = new eventhandle[2];
  private eventhandle m_EvtFreezeEvents;
  private eventhandle m_EvtTerminateEventThread;
  
  private semhandle m_Semaphore5;
  /**
   * Slot 0 is the terminate event (shared with the freeze semaphore) and slot 1 the event-ready
   * signal, tested by doEvents in that bit order.
   */
  private eventhandle[] m_Sem5Events = new eventhandle[2];
  private eventhandle m_EvtEventReady;
  
  private EventThread m_EventThread;
  private TimerThread m_TimerThread;
  /**
   * Milliseconds left on the absence countdown; it is only decremented while m_AbsentTimerRunning
   * is true.
   */
  private int m_AbsentTimerValue = 0;
  private boolean m_AbsentTimerRunning = false;
  
  private fjAIOhandler nativeAIOHandler = null;
  
  private fjMS1handler nativeMS1Handler = null;
  
  private fjMS2handler nativeMS2Handler = null;
  
  private MotionSensorEventsAIO AIOCallback;
  private MotionSensorEventsMS1 MS1Callback;
  private MotionSensorEventsMS2 MS2Callback;
  /**
   * 49 is the status byte that processStatus treats as motion present; any other byte counts as no
   * motion.
   */
  public static final byte BLOCKED = 49;
  public static final byte NOTBLOCKED = 48;
  /**
   * FIFO of CEvent. queueStatusUpdateEvent appends at the end and doEvents removes index 0, so
   * events are delivered in the order they were queued.
   */
  private Vector m_EventQueue;
  
  private static class TimerThread
    extends Thread
  {
    private final fjmotionsensor outer;
    
    private TimerThread(fjmotionsensor outer)
    {
      this.outer = outer;
    }
    
    /**
     * Every 100 ms this takes 100 off the running countdown. Example: with m_Timeout 1000 and no
     * further status change, the tenth tick reaches 0. If m_Motion is still true the countdown
     * reloads; otherwise an absent event (2) is queued and the countdown stops.
     */
    public void run()
    {
      int TIME_VALUE = 100;
      this.outer.logMsg("  <fjmotionsensor.TimerThread> started", 0);
      while (!this.outer.m_bTerminated)
      {
        try
        {
          Thread.sleep(TIME_VALUE);
        }
        catch (InterruptedException e) {}
        if (this.outer.m_AbsentTimerRunning)
        {
          this.outer.m_AbsentTimerValue -= TIME_VALUE;
          if (this.outer.m_AbsentTimerValue <= 0) {
            // Motion is still reported, so absence is not announced; the countdown restarts from
            // the full timeout.
            if (this.outer.m_Motion)
            {
              this.outer.m_AbsentTimerValue = this.outer.m_Timeout;
            }
            else
            {
              this.outer.m_AbsentTimerValue = 0;
              // Stopping the timer is what lets the next change to 49 in processStatus queue a
              // fresh present event.
              this.outer.m_AbsentTimerRunning = false;
              this.outer.queueStatusUpdateEvent(2);
              this.outer.logMsg("  <fjmotionsensor.TimerThread> que event MOTION_M_ABSENT    m_Motion = " + 
                String.valueOf(this.outer.m_Motion), 0);
            }
          }
        }
      }
    }
  }
  
  private static class EventThread
    extends Thread
  {
    private final fjmotionsensor outer;
    
    private EventThread(fjmotionsensor outer)
    {
      this.outer = outer;
    }
    
    /**
     * Runs doEvents on this thread until close sets the terminate event or the flag.
     */
    public void run()
    {
      this.outer.logMsg("  <fjmotionsensor.EventThread> started", 0);
      this.outer.doEvents();
    }
  }
  
  /**
   * Queue entry: MotionStatus is 1 for present or 2 for absent, as queued by processStatus and
   * TimerThread. doEvents delivers no other value.
   */
  class CEvent
  {
    int MotionStatus;
    
    CEvent() {}
  }
  
  protected class MotionSensorEventsAIO
    implements fjAIOevents
  {
    protected MotionSensorEventsAIO() {}
    
    /**
     * Runs on whatever thread the native handler calls back on. It forwards the raw packet to
     * processStatus, while the error callback does nothing.
     */
    public void receiveAIOStatus(byte[] data)
    {
      fjmotionsensor.this.processStatus(data);
    }
    
    public void receiveAIOError(int iError) {}
  }
  
  protected class MotionSensorEventsMS1
    implements fjMS1events
  {
    protected MotionSensorEventsMS1() {}
    
    public void receiveMS1Status(byte[] data)
    {
      fjmotionsensor.this.processStatus(data);
    }
    
    public void receiveMS1Error(int iError) {}
  }
  
  protected class MotionSensorEventsMS2
    implements fjMS2events
  {
    protected MotionSensorEventsMS2() {}
    
    public void receiveMS2Status(byte[] data)
    {
      fjmotionsensor.this.processStatus(data);
    }
    
    public void receiveMS2Error(int iError) {}
  }
  
  private boolean m_bFreezeEvents = false;
  protected int m_iCapPowerReporting = 0;
  protected int m_iDeviceServiceVersion = 1007000;
  protected int m_iPowerNotify = 0;
  protected int m_iPowerState = 2000;
  private int m_iState = JposConst.JPOS_S_CLOSED;
  protected String m_strCheckHealthText = "";
  protected String m_strDeviceServiceDescription = "Motion Sensor Service  Copyright (C) 2001-2013  Acme Devices Ltd. All Rights Reserved.";
  protected String m_strPhysicalDeviceDescription = "Acme Motion Sensor";
  protected String m_strPhysicalDeviceName = "Acme Motion Sensor";
  
  public fjmotionsensor()
  {
    logMsg("  <fjmotionsensor> DS Loaded", 0);
  }
  
  /**
   * Level 1 runs the internal check, 2 the external and 3 the interactive one, and any other level
   * yields 106. Only the internal check returns 0, so levels 2 and 3 always end in an exception
   * whose text comes from m_strCheckHealthText.
   */
  public void checkHealth(int level)
    throws JposException
  {
    int rc = 0;
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.checkHealth> service not opened");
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
      rc = 106;
    }
    if (rc != 0) {
      throw new JposException(rc, "<fjmotionsensor.checkHealth> error ".concat(String.valueOf(this.m_strCheckHealthText)));
    }
  }
  
  /**
   * Claiming is always refused, and nothing else sets m_Claimed, so getClaimed reports false.
   */
  public void claim(int timeout)
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, "<fjmotionsensor.claim> device cannot be claimed");
  }
  
  /**
   * Shuts down in order: the stop flag first, then the wakeups, then dropping references, then
   * unsubscribing the handlers.
   */
  public void close()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, "<fjmotionsensor.close> illegal command");
    }
    logMsg("<fjmotionsensor.close>", 0);
    // Must be set before the events below are signalled, so each woken thread sees it and leaves
    // its loop instead of waiting again.
    this.m_bTerminated = true;
    // Wakes the run() thread, which is otherwise blocked on this semaphore indefinitely.
    this.m_Semaphore2.setEvent(this.m_EvtStartBeep);
    // The terminate event sits in both semaphores, so doEvents exits whether it is waiting for a
    // ready event or held by the freeze gate.
    this.m_Semaphore5.setEvent(this.m_EvtTerminateEventThread);
    this.m_Semaphore4.setEvent(this.m_EvtTerminateEventThread);
    if (this.m_DeviceEnabled) {
      this.m_DeviceEnabled = false;
    }
    this.m_Callbacks = null;
    this.m_EvtWaitForMotion = null;
    this.m_EvtStartBeep = null;
    
    this.m_Sem1Events = null;
    this.m_Sem2Events = null;
    this.m_Sem3Events = null;
    this.m_Sem4Events = null;
    this.m_Sem5Events = null;
    
    this.m_Semaphore1 = null;
    this.m_Semaphore2 = null;
    this.m_Semaphore3 = null;
    this.m_Semaphore4 = null;
    this.m_Semaphore5 = null;
    // Each configured handler is unsubscribed and its tracing turned off. If unsubscribing throws
    // an IOException, the method exits with a JposException before m_iState becomes closed.
    if ((this.m_AIO) && 
      (this.nativeAIOHandler != null))
    {
      try
      {
        this.nativeAIOHandler.unSubscribe(6, this.jposEntry);
      }
      catch (IOException e)
      {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.release> fail to unsubscribe service event handler - " + 
          String.valueOf(e.getMessage()));
      }
      this.nativeAIOHandler.enableTrace(6, false, this.jposEntry);
      this.nativeAIOHandler = null;
    }
    if ((this.m_LCD1) && 
      (this.nativeMS1Handler != null))
    {
      try
      {
        this.nativeMS1Handler.unSubscribe(6, this.jposEntry);
      }
      catch (IOException e)
      {
        logMsg("<fjmotionsensor.close> fail to unsubscribe service event handler - " + 
          String.valueOf(e.getMessage()), 0);
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.close> fail to unsubscribe service event handler - " + 
          String.valueOf(e.getMessage()));
      }
      this.nativeMS1Handler.enableTrace(6, false, this.jposEntry);
      this.nativeMS1Handler = null;
    }
    if ((this.m_LCD2) && 
      (this.nativeMS2Handler != null))
    {
      try
      {
        this.nativeMS2Handler.unSubscribe(6, this.jposEntry);
      }
      catch (IOException e)
      {
        logMsg("<fjmotionsensor.close> fail to unsubscribe service event handler - " + 
          String.valueOf(e.getMessage()), 0);
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.close> fail to unsubscribe service event handler - " + 
          String.valueOf(e.getMessage()));
      }
      this.nativeMS2Handler.enableTrace(6, false, this.jposEntry);
      this.nativeMS2Handler = null;
    }
    this.m_iState = JposConst.JPOS_S_CLOSED;
  }
  
  /**
   * Does nothing; all teardown happens in close.
   */
  public void deleteInstance()
    throws JposException
  {}
  
  /**
   * No commands are defined, so every command is logged and rejected, with the command number as
   * the extended error code.
   */
  public void directIO(int command, int[] data, Object object)
    throws JposException
  {
    switch (command)
    {
    default: 
      logMsg("  <fjmotionsensor.directIO> undefined command: ".concat(String.valueOf(command)), 0);
      throw new JposException(JposConst.JPOS_E_ILLEGAL, command, "<fjmotionsensor.diretIO> undefined command: " + String.valueOf(command));
    }
  }
  
  /**
   * Reports 106 with explanatory text; checkHealth turns that non-zero code into an exception.
   */
  protected int doCheckHealthExternal()
  {
    this.m_strCheckHealthText = "External HCheck: Not Supported";
    return 106;
  }
  
  protected int doCheckHealthInteractive()
  {
    this.m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return 106;
  }
  
  protected int doCheckHealthInternal()
  {
    this.m_strCheckHealthText = "Internal HCheck: Successful";
    return 0;
  }
  
  /**
   * Only sends the status request and returns 0 or 111. m_Motion changes only when a status packet
   * later reaches processStatus through a subscribed callback.
   */
  private int getStatus(boolean waitFlag)
  {
    int result = 0;
    // status request "ST"; the AIO model expects a leading STX byte
    byte[] command = new byte[3];
    command[0] = 83;
    command[1] = 84;
    if (this.m_AIO)
    {
      command[0] = 2;
      command[1] = 83;
      command[2] = 84;
      result = sendCommand(command, 3);
    }
    else
    {
      // The non-AIO models get just the two request bytes; the third array slot is not sent.
      result = sendCommand(command, 2);
    }
    // Any non-zero result from sendCommand is reported as 111.
    if (result != 0) {
      return 111;
    }
    return 0;
  }
  
  public int getCapPowerReporting()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getCapPowerReporting> service not opened");
    }
    return this.m_iCapPowerReporting;
  }
  
  public String getCheckHealthText()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getCheckHealthText> service not opened");
    }
    return this.m_strCheckHealthText;
  }
  
  public boolean getClaimed()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, 0, "<fjmotionsensor.getClaimed> Device Not Opened");
    }
    return this.m_Claimed;
  }
  
  /**
   * Prints the location and status to standard output only when the verbose property was "true".
   */
  public void progressDebug(String sLocation, String sStatus)
  {
    if (this.m_bVerbose) {
      System.out.println(new StringBuffer(String.valueOf(sLocation)).append(" ").append(sStatus));
    }
  }
  
  /**
   * Reads the JposEntry after the base class has read it. A null entry leaves every setting at its
   * current value.
   */
  protected void getConfig(JposEntry je)
  {
    super.getConfig(je);
    if (je == null) {
      return;
    }
    int temp = 0;
    if (je.hasPropertyWithName("verbose"))
    {
      this.m_bVerbose = false;
      String sVerbose = (String)je.getPropertyValue("verbose");
      // Only the exact, case-sensitive string "true" turns verbose output on.
      if (sVerbose.compareTo("true") == 0) {
        this.m_bVerbose = true;
      }
      logMsg("<fjmotionsensor.getConfig()> verbose: ".concat(String.valueOf(sVerbose)), 0);
    }
    if (je.hasPropertyWithName("PortName")) {
      this.strPortName = ((String)je.getPropertyValue("PortName"));
    }
    logMsg("fjmotionsensor.getConfig(), PortName = ".concat(String.valueOf(this.strPortName)), 0);
    // Each model string is matched exactly. A value other than AIO, LCD1 or LCD2 leaves every
    // model flag false, and then open creates no handler and sendCommand writes to nothing.
    if (je.hasPropertyWithName("Model"))
    {
      String sTemp = new String((String)je.getPropertyValue("Model")).toString();
      logMsg("<fjmotionsensor.config> Model = ".concat(String.valueOf(sTemp)), 0);
      if (sTemp.equals("AIO"))
      {
        this.m_AIO = true;
        logMsg("<fjmotionsensor.config> m_AIO = " + String.valueOf(this.m_AIO), 0);
      }
      if (sTemp.equals("LCD1"))
      {
        this.m_LCD1 = true;
        logMsg("<fjmotionsensor.config> m_LCD1 = " + String.valueOf(this.m_LCD1), 0);
      }
      if (sTemp.equals("LCD2"))
      {
        this.m_LCD2 = true;
        logMsg("<fjmotionsensor.config> m_LCD2 = " + String.valueOf(this.m_LCD2), 0);
      }
    }
  }
  
  public boolean getDeviceEnabled()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, 0, "<fjmotionsensor.getDeviceEnabled>  Device Not Opened");
    }
    return this.m_DeviceEnabled;
  }
  
  public String getDeviceServiceDescription()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getDeviceServiceDescription> service not opened");
    }
    return this.m_strDeviceServiceDescription;
  }
  
  public int getDeviceServiceVersion()
    throws JposException
  {
    return this.m_iDeviceServiceVersion;
  }
  
  /**
   * Returns the cached flag from the last processed status, without querying the device.
   */
  public boolean getMotion()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjCT10cashdrawer.getDrawerOpened> service not opened");
    }
    if (!this.m_DeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_DISABLED, "<fjCT10cashdrawer.getDrawerOpened> device not enabled");
    }
    logMsg("  <fjmotionsensor.getMotion> m_Motion = ".concat(String.valueOf(this.m_Motion)), 0);
    return this.m_Motion;
  }
  
  /**
   * Returns the absence-countdown length in milliseconds.
   */
  public int getTimeout()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjCT10cashdrawer.getDrawerOpened> service not opened");
    }
    if (!this.m_DeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_DISABLED, "<fjCT10cashdrawer.getDrawerOpened> device not enabled");
    }
    return this.m_Timeout;
  }
  
  public boolean getFreezeEvents()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getFreezeEvents> service is not opened");
    }
    return this.m_bFreezeEvents;
  }
  
  public String getPhysicalDeviceDescription()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getPhysicalDeviceDescription> service not opened");
    }
    return this.m_strPhysicalDeviceDescription;
  }
  
  public String getPhysicalDeviceName()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getPhysicalDeviceName> service not opened");
    }
    return this.m_strPhysicalDeviceName;
  }
  
  public int getPowerNotify()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getPowerNotify> service not opened");
    }
    return this.m_iPowerNotify;
  }
  
  public int getPowerState()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getPowerState> service not opened");
    }
    return this.m_iPowerState;
  }
  
  public int getState()
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.getState> service not opened");
    }
    return this.m_iState;
  }
  
  /**
   * The level argument is dropped; every message is logged at level 0.
   */
  protected void logMsg(String msg, int iLevel)
  {
    super.logMsg(msg, 0);
  }
  
  /**
   * Must run before any other call. It builds the semaphores and events, starts the threads and
   * subscribes the callbacks, and every other method relies on that state.
   */
  public void open(String logicalName, EventCallbacks cb)
    throws JposException
  {
    if (this.m_iState != JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, "<fjmotionsensor.open> already opened");
    }
    getConfig(this.jposEntry);
    // Each configured model gets its handler here; a null wrapper aborts the open before m_iState
    // changes.
    if ((this.m_AIO) && 
      (this.nativeAIOHandler == null))
    {
      this.nativeAIOHandler = fjAIOhandler.getFJAIOWrapper(false);
      if (this.nativeAIOHandler == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.open> fail to create handler");
      }
    }
    if ((this.m_LCD1) && 
      (this.nativeMS1Handler == null))
    {
      this.nativeMS1Handler = fjMS1handler.getFJMS1Wrapper(false);
      if (this.nativeMS1Handler == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.open> fail to create handler");
      }
    }
    if ((this.m_LCD2) && 
      (this.nativeMS2Handler == null))
    {
      this.nativeMS2Handler = fjMS2handler.getFJMS2Wrapper(false);
      if (this.nativeMS2Handler == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.open> fail to create handler");
      }
    }
    // From here on the service counts as open, even if subscribing below fails.
    this.m_iState = JposConst.JPOS_S_IDLE;
    this.m_Callbacks = cb;
    
    this.m_Motion = false;
    
    this.m_bTerminated = false;
    
    this.m_bWaitingForMotion = false;
    
    this.m_bFreezeEvents = false;
    
    this.m_Semaphore1 = new semhandle();
    this.m_Semaphore2 = new semhandle();
    this.m_Semaphore3 = new semhandle();
    this.m_Semaphore4 = new semhandle();
    this.m_Semaphore5 = new semhandle();
    
    this.m_Sem1Events = new eventhandle[1];
    this.m_Sem2Events = new eventhandle[1];
    this.m_Sem3Events = new eventhandle[1];
    this.m_Sem4Events = new eventhandle[2];
    this.m_Sem5Events = new eventhandle[2];
    
    this.m_EvtWaitForMotion = new eventhandle(false, true);
    this.m_EvtStartBeep = new eventhandle(false, true);
    
    // Semaphores 1 and 3 share the same wait-for-motion event, which processStatus signals through
    // Semaphore3.
    this.m_Sem1Events[0] = this.m_EvtWaitForMotion;
    this.m_Semaphore1.setSemaphore(this.m_Sem1Events);
    
    this.m_Sem2Events[0] = this.m_EvtStartBeep;
    this.m_Semaphore2.setSemaphore(this.m_Sem2Events);
    
    this.m_Sem3Events[0] = this.m_EvtWaitForMotion;
    this.m_Semaphore3.setSemaphore(this.m_Sem3Events);
    
    this.m_EvtTerminateEventThread = new eventhandle(false, true);
    this.m_EvtFreezeEvents = new eventhandle(false, false);
    this.m_EvtEventReady = new eventhandle(false, false);
    
    this.m_Sem4Events[0] = this.m_EvtTerminateEventThread;
    this.m_Sem4Events[1] = this.m_EvtFreezeEvents;
    this.m_Semaphore4.setSemaphore(this.m_Sem4Events);
    
    this.m_Sem5Events[0] = this.m_EvtTerminateEventThread;
    this.m_Sem5Events[1] = this.m_EvtEventReady;
    this.m_Semaphore5.setSemaphore(this.m_Sem5Events);
    
    this.m_EventQueue = new Vector();
    
    // Starts run() of this instance on its own thread, which waits on Semaphore2.
    new Thread(this).start();
    
    // The freeze event starts set, so doEvents passes the Semaphore4 gate until
    // setFreezeEvents(true) resets it.
    this.m_Semaphore4.setEvent(this.m_EvtFreezeEvents);
    
    // The callback objects must exist before the subscribe calls below pass them to the handlers.
    setEventCallBacks();
    try
    {
      if (this.m_AIO)
      {
        this.nativeAIOHandler.subscribeAIO(6, this.AIOCallback, this.jposEntry);
        this.nativeAIOHandler.enableTrace(6, this.m_bEnableTrace, this.jposEntry);
      }
      if (this.m_LCD1)
      {
        this.nativeMS1Handler.subscribeMS1(6, this.MS1Callback, this.jposEntry);
        this.nativeMS1Handler.enableTrace(6, this.m_bEnableTrace, this.jposEntry);
      }
      if (this.m_LCD2)
      {
        this.nativeMS2Handler.subscribeMS2(6, this.MS2Callback, this.jposEntry);
        this.nativeMS2Handler.enableTrace(6, this.m_bEnableTrace, this.jposEntry);
      }
    }
    catch (Exception ioe)
    {
      // When this throws, the service is already marked idle and the run() thread is already
      // running.
      logMsg("<fjmotionsensor.open> fail to subscribe wrapper - " + String.valueOf(ioe.getMessage()), 0);
      throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.open> fail to subscribe wrapper - " + String.valueOf(ioe.getMessage()));
    }
    // The event and timer threads start only after every subscription has succeeded.
    this.m_EventThread = new EventThread(this);
    this.m_EventThread.start();
    
    this.m_TimerThread = new TimerThread(this);
    this.m_TimerThread.start();
  }
  
  /**
   * Example: status 49 arrives, so a present event is queued and the countdown loads 1000. Status
   * 48 arrives 300 ms later, so the countdown reloads to 1000. About 1300 ms after the start,
   * TimerThread finds m_Motion false and queues the absent event.
   */
  private void processStatus(byte[] Status)
  {
    // Reads byte index 1 of the packet, so every callback packet must hold at least two bytes.
    byte m_CurrentStatus = Status[1];
    logMsg("  <fjmotionsensor.processStatus> m_CurrentStatus = " + String.valueOf(m_CurrentStatus), 0);
    if (m_CurrentStatus == 49) {
      this.m_Motion = true;
    } else {
      this.m_Motion = false;
    }
    // A repeated status with the same value changes m_Motion only; it never queues an event or
    // touches the countdown.
    if (this.m_PreviousStatus != m_CurrentStatus)
    {
      this.m_PreviousStatus = m_CurrentStatus;
      if (m_CurrentStatus == 49)
      {
        // Present is announced only when no countdown is running, that is, on the first detection
        // or after absence has been reported. A return to 49 during the countdown just reloads it.
        if (!this.m_AbsentTimerRunning)
        {
          queueStatusUpdateEvent(1);
          logMsg("  <fjmotionsensor.processStatus> que event MOTION_M_PRESENT    m_Motion = " + 
            String.valueOf(this.m_Motion), 0);
        }
        this.m_AbsentTimerRunning = true;
        this.m_AbsentTimerValue = this.m_Timeout;
      }
      else if (this.m_AbsentTimerRunning)
      {
        logMsg("  <fjmotionsensor.processStatus> NOTBLOCKED Detected - reset timer", 0);
        this.m_AbsentTimerRunning = true;
        this.m_AbsentTimerValue = this.m_Timeout;
      }
      // Signals the wait-for-motion event only while a waitForMotion caller has set the waiting
      // flag.
      if ((this.m_bWaitingForMotion) && (this.m_Motion)) {
        this.m_Semaphore3.setEvent(this.m_EvtWaitForMotion);
      }
    }
  }
  
  /**
   * Synchronized so that the native callback thread and TimerThread cannot append to the queue and
   * signal it at the same time.
   */
  private synchronized void queueStatusUpdateEvent(int status)
  {
    logMsg("  <fjmotionsensor.queueStatusUpdateEvent> Status = ".concat(String.valueOf(status)), 0);
    
    CEvent Event = new CEvent();
    Event.MotionStatus = status;
    
    this.m_EventQueue.addElement(Event);
    
    logMsg("  <fjmotionsensor.queueStatusUpdateEvent> Event Queued", 0);
    // Holding the same lock that doEvents uses for its reset keeps the set and the reset of the
    // ready event from overlapping.
    synchronized (this.semSem5Access)
    {
      this.m_Semaphore5.setEvent(this.m_EvtEventReady);
      logMsg("  <fjmotionsensor.queueStatusUpdateEvent> Sem5 Set", 0);
    }
  }
  
  /**
   * Loop of the event thread. It waits for a ready signal, then for the freeze gate, then delivers
   * one queued event per pass.
   */
  private void doEvents()
  {
    logMsg("<fjmotionsensor.doEvents> ", 0);
    while (!this.m_bTerminated)
    {
      // A timeout of -1 is passed, so the loop returns only on a signal. Bit 0x1 of the result
      // means terminate.
      int iEvtIndex = this.m_Semaphore5.waitForMultipleObjects(-1);
      if ((iEvtIndex & 0x1) == 1) {
        break;
      }
      logMsg("  <fjmotionsensor.doEvents> Event Ready (Sem5)", 0);
      if ((iEvtIndex & 0x2) == 2)
      {
        if (this.m_bTerminated) {
          break;
        }
        // blocks while events are frozen
        iEvtIndex = this.m_Semaphore4.waitForMultipleObjects(-1);
        // The terminate event is slot 0 here too, so close releases the thread even while events
        // are frozen.
        if ((iEvtIndex & 0x1) == 1) {
          break;
        }
        logMsg("  <fjmotionsensor.doEvents> Freeze Events False -  Event Sem Set", 0);
        logMsg("  <fjmotionsensor.doEvents> queue size:".concat(String.valueOf(this.m_EventQueue.size())), 0);
        // The ready event stays set while entries remain, so each pass delivers one entry. It is
        // cleared only when the queue is found empty, and the next wait then blocks until
        // queueStatusUpdateEvent sets it again.
        if (this.m_EventQueue.isEmpty()) {
          synchronized (this.semSem5Access)
          {
            this.m_Semaphore5.resetEvent(this.m_EvtEventReady);
          }
        } else {
          CEvent Event = new CEvent();
          Event = (CEvent)this.m_EventQueue.firstElement();
          this.m_EventQueue.removeElementAt(0);
          logMsg("  <fjmotionsensor.doEvents> Remove Element", 0);
          // The entry is removed even when the device is disabled, so events that arrive while
          // disabled are discarded, not held back.
          switch (Event.MotionStatus)
          {
          case 1: 
            logMsg("  <fjmotionsensor.doEvents> Status Update Event - Status: ".concat(String.valueOf(Event.MotionStatus)), 0);
            if (this.m_DeviceEnabled) {
              this.m_Callbacks.fireStatusUpdateEvent(new StatusUpdateEvent("MotionSensor", 1));
            }
            break;
          case 2: 
            logMsg("  <fjmotionsensor.doEvents> Status Update Event - Status: ".concat(String.valueOf(Event.MotionStatus)), 0);
            if (this.m_DeviceEnabled) {
              this.m_Callbacks.fireStatusUpdateEvent(new StatusUpdateEvent("MotionSensor", 2));
            }
            break;
          }
        }
      }
    }
    logMsg("  <fjmotionsensor.doEvents> Thread terminated", 0);
    // Entries still queued when the thread stops are discarded, so a later open starts with an
    // empty queue.
    if (!this.m_EventQueue.isEmpty()) {
      this.m_EventQueue.removeAllElements();
    }
  }
  
  /**
   * Always throws, because claim never succeeds.
   */
  public void release()
    throws JposException
  {
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjmotionsensor.release> service is not opened");
  }
  
  /**
   * Body of the thread started in open. It blocks on Semaphore2 and sleeps m_iDelay after each
   * wake. It stops only when a wake finds m_bTerminated set, which close arranges by signalling
   * m_EvtStartBeep.
   */
  public void run()
  {
    @SuppressWarnings("unused")
	int result = 0;
    while (!this.m_bTerminated) {
      this.m_Semaphore2.waitForMultipleObjects(-1);
      try
      {
        Thread.sleep(this.m_iDelay);
      }
      catch (InterruptedException e) {}
    }
  }
  
  /**
   * Synchronized so that commands are not interleaved. It writes the bytes to every configured
   * handler and returns 0 if all of them succeed. On an IOException it returns 111 and skips the
   * remaining handlers. With no model configured it returns 0 without sending anything.
   */
  private synchronized int sendCommand(byte[] command, int length)
  {
    try
    {
      if (this.m_AIO) {
        this.nativeAIOHandler.outputAIODevice(6, command, length);
      }
      if (this.m_LCD1) {
        this.nativeMS1Handler.outputMS1Device(6, command, length);
      }
      if (this.m_LCD2) {
        this.nativeMS2Handler.outputMS2Device(6, command, length);
      }
      return 0;
    }
    catch (IOException io)
    {
      logMsg("  <fjmotionsensor.sendCommand> IOException= ".concat(String.valueOf(io.getMessage())), 0);
    }
    return 111;
  }
  
  /**
   * The new value takes effect the next time the absence countdown is loaded; a countdown already
   * running keeps its current value.
   */
  public void setTimeout(int Timeout)
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, 0, "<fjmotionsensor.setDeviceEnable> Device Not Opened");
    }
    if (!this.m_DeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_DISABLED, 0, "<fjmotionsensor.setDeviceEnable> Device Not Enabled");
    }
    this.m_Timeout = Timeout;
  }
  
  /**
   * Enabling sends a status request so that a fresh status packet can reach processStatus, and the
   * request's result is ignored. Disabling only clears the flag, which makes doEvents discard
   * events.
   */
  public void setDeviceEnabled(boolean deviceEnabled)
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, 0, "<fjmotionsensor.setDeviceEnable> Device Not Opened");
    }
    this.m_DeviceEnabled = deviceEnabled;
    if (this.m_DeviceEnabled) {
      getStatus(false);
    }
  }
  
  /**
   * Creates each model's callback only when none exists yet. close does not clear them, so a
   * reopen reuses the same objects.
   */
  protected void setEventCallBacks()
    throws JposException
  {
    if ((this.m_AIO) && (this.AIOCallback == null))
    {
      this.AIOCallback = new MotionSensorEventsAIO();
      if (this.AIOCallback == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.setEventCallBack> Fail to instantiate CDCallback object");
      }
    }
    if ((this.m_LCD1) && (this.MS1Callback == null))
    {
      this.MS1Callback = new MotionSensorEventsMS1();
      if (this.MS1Callback == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.setEventCallBack> Fail to instantiate CDCallback object");
      }
    }
    if ((this.m_LCD2) && (this.MS2Callback == null))
    {
      this.MS2Callback = new MotionSensorEventsMS2();
      if (this.MS2Callback == null) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjmotionsensor.setEventCallBack> Fail to instantiate CDCallback object");
      }
    }
  }
  
  /**
   * True resets the freeze event, so doEvents stops at the Semaphore4 gate while events keep being
   * queued. False sets the event again, and the queued events are then delivered in order.
   */
  public void setFreezeEvents(boolean freezeEvents)
    throws JposException
  {
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.setFreezeEvents> service is not opened");
    }
    this.m_bFreezeEvents = freezeEvents;
    synchronized (this.semSem4Access)
    {
      if (this.m_bFreezeEvents) {
        this.m_Semaphore4.resetEvent(this.m_EvtFreezeEvents);
      } else {
        this.m_Semaphore4.setEvent(this.m_EvtFreezeEvents);
      }
    }
  }
  
  /**
   * The capability check runs before the open check, so asking for notification 1 without power
   * reporting is refused even when the service is closed. Changes are also refused while the
   * device is enabled.
   */
  public void setPowerNotify(int powerNotify)
    throws JposException
  {
    if ((this.m_iCapPowerReporting == 0) && (powerNotify == 1)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjmotionsensor.setPowerNotify> not supported");
    }
    if (this.m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.setPowerNotify> service not opened");
    }
    if (this.m_DeviceEnabled) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjmotionsensor.setPowerNotify> device not enabled");
    }
    this.m_iPowerNotify = powerNotify;
  }
  
  /**
   * Polls m_Motion every m_iDelay milliseconds rather than blocking on an event. Example: a
   * timeout of 500 is checked after 200, 400 and 600 ms of sleep (remaining time 300, 100, then
   * -100), and then the method throws the timeout exception. A timeout of 0 still sleeps once
   * before failing.
   */
  public void waitForMotion(int Timeout)
    throws JposException
  {
    int rc = 0;
    boolean bWaitForEver = false;
    logMsg("  <fjmotionsensor.waitForMotion> beepTimeout:".concat(String.valueOf(Timeout)), 0);
    if (this.m_iState == JposConst.JPOS_S_CLOSED)
    {
      logMsg("  <fjmotionsensor.waitForMotion> service not opened", 0);
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmotionsensor.waitForDrawerClose> service not opened");
    }
    if (!this.m_DeviceEnabled)
    {
      logMsg("  <fjmotionsensor.waitForMotion> Device Disabled", 0);
      throw new JposException(JposConst.JPOS_E_DISABLED, 0, "<fjmotionsensor.waitForDrawerClose> Device Disabled");
    }
    // -1 means wait without limit; the remaining time is then never reduced.
    if (Timeout == -1) {
      bWaitForEver = true;
    }
    if ((Timeout < 0) && (Timeout != -1))
    {
      logMsg("  <fjmotionsensor.waitForDrawerClose> invalid beepTimeout", 0);
      throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, "<fjmotionsensor.waitForDrawerClose> invalid beepTimeout");
    }
    // Motion already present returns at once without any waiting.
    if (this.m_Motion) {
      return;
    }
    // The flag lets processStatus signal the wait-for-motion event; this loop itself only reads
    // m_Motion.
    this.m_bWaitingForMotion = true;
    do
    {
      try
      {
        Thread.sleep(this.m_iDelay);
      }
      catch (InterruptedException e) {}
      if (!bWaitForEver) {
        Timeout -= this.m_iDelay;
      }
      if (this.m_Motion)
      {
        logMsg("  <fjmotionsensor.waitMotion> Motion Detected", 0);
        return;
      }
    } while ((bWaitForEver || Timeout > 0) && !this.m_bTerminated);
    throw new JposException(JposConst.JPOS_E_TIMEOUT, 0, "<fjmotionsensor.waitForMotion> timer expired");
  }
}
