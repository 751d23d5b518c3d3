package com.elralia.jpos.fjkbd;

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
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService17;

/**
 * JavaPOS keyboard service. Scan codes arrive from the native handler on its callback thread, are
 * queued in KBDInputQueue, and are delivered one at a time by the run() thread as data or error
 * events.
 */
public class fjkbd
  extends DeviceService
  implements Runnable, POSKeyboardService17
{
  protected EventCallbacks m_callBacks;
  protected fjnativekbdhandler nativeKBDHandler = null;
  protected semhandle m_Semaphore1;
  protected eventhandle[] m_Sem1Events = new eventhandle[2];
  protected eventhandle m_EvtTerminateDataThread;
  protected eventhandle m_EvtDataEventEnabled;
  protected semhandle m_Semaphore2;
  protected eventhandle[] m_Sem2Events = new eventhandle[1];
  protected eventhandle m_EvtDataQueued;
  protected class POSKBDEvents
    implements fjnativekbdevents
  { 
    public void receiveScanCode(int iScanCode){
      Object objData = null;
      // Scan codes that arrive while the device is disabled are dropped and never queued.
      if(!m_bDeviceEnabled){
        return;
      }
      // The queue lock is held while the data-queued event is set, so run() cannot decide the
      // queue is empty and reset the event between this add and this set.
      synchronized(semKBDInputQueue){
        // Each element of the queue is an Integer holding the raw scan code. run() casts the
        // elements back to Integer.
        objData = new Integer(iScanCode);
        /*
         * queue the handle / object in the queue
         */
        KBDInputQueue.addElement(objData);
        /*
         * signal data event
         */
        synchronized(semSem2Access){
          m_Semaphore2.setEvent(m_EvtDataQueued);
        }
      }
    }
    
    public void receiveKeylockPosition(int iKeylockPosition){
    	/*
    	 * ignore keylock position event
    	 */
    }
    
    public void receiveMSRData(byte[] MSRData, int iOffset, int iLen){
    	/*
    	 * ignore MSR data event
    	 */
    }
    
    public void receiveKBDError(int iError){}
    public void receiveManageData(byte[] rawData, int iOffset, int iRawLen){}
  }

  POSKBDEvents KBDCallback = null;
  
  protected boolean m_bDataEventEnabled;
  protected boolean m_bDeviceEnabled;
  protected boolean m_bClaimed;
  protected boolean m_bFreezeEvents;
  protected boolean m_bAutoDisabled;
  protected boolean m_bTerminated;
  protected int m_KeyData;
  
  /*
   * scan code queue
   */ 
  protected Vector KBDInputQueue;
  
  /*
   * Queue Semaphore
   */ 
  final Object semKBDInputQueue = new String("KBD Input Queue Semaphore");
  
  /*
   * Semaphore1 Access
   */ 
  final Object semSem1Access = new String("Semaphore1 Access");
  
  /*
   * Semaphore2 Access
   */
  final Object semSem2Access = new String("Semaphore2 Access");
  
  /**
   * This must not exceed the number of rows in iarrayPOSKeys, because getConfig indexes the table
   * from 0 up to MAXKEYS - 1.
   */
  final int MAXKEYS = 38;
  /*
   *  Default keyboard scan code for corresponding POS Keys
   */   
  protected int[][] iarrayPOSKeys = 
  {  { 0x9e, 2001 },                  // scan code ; POS Key
     { 0xb0, 2002 },                  // scan code ; POS Key
     { 0xae, 2003 },                  // scan code ; POS Key
     { 0xa0, 2004 },                  // scan code ; POS Key
     { 0x92, 2005 },                  // scan code ; POS Key
     { 0xa1, 2006 },                  // scan code ; POS Key
     { 0xa2, 2007 },                  // scan code ; POS Key
     { 0xa3, 2008 },                  // scan code ; POS Key
     { 0x97, 2009 },                  // scan code ; POS Key
     { 0xa4, 2010 },                  // scan code ; POS Key
     { 0xa5, 2011 },                  // scan code ; POS Key
     { 0xa6, 2012 },                  // scan code ; POS Key
     { 0xb2, 2013 },                  // scan code ; POS Key
     { 0xb1, 2014 },                  // scan code ; POS Key
     { 0x98, 2015 },                  // scan code ; POS Key
     { 0x99, 2016 },                  // scan code ; POS Key
     { 0x90, 2017 },                  // scan code ; POS Key
     { 0x93, 2018 },                  // scan code ; POS Key
     { 0x9f, 2019 },                  // scan code ; POS Key
     { 0x94, 2020 },                  // scan code ; POS Key
     { 0x96, 2021 },                  // scan code ; POS Key
     { 0xaf, 2022 },                  // scan code ; POS Key
     { 0x91, 2023 },                  // scan code ; POS Key
     { 0xad, 2024 },                  // scan code ; POS Key
     { 0x95, 2025 },                  // scan code ; POS Key
     { 0xac, 2026 },                  // scan code ; POS Key
     { 0xbb, 2027 },                  // scan code ; POS Key
     { 0xbc, 2028 },                  // scan code ; POS Key
     { 0xbd, 2029 },                  // scan code ; POS Key
     { 0xbe, 2030 },                  // scan code ; POS Key
     { 0xbf, 2031 },                  // scan code ; POS Key
     { 0xc0, 2032 },                  // scan code ; POS Key
     { 0xc1, 2033 },                  // scan code ; POS Key
     { 0xc2, 2034 },                  // scan code ; POS Key
     { 0xc3, 2035 },                  // scan code ; POS Key
     { 0xc4, 2036 },                  // scan code ; POS Key
     { 0xd7, 2037 },                  // scan code ; POS Key
     { 0xd8, 2038 }                   // scan code ; POS Key
  };

  protected boolean m_bCapKeyUp = false;
  protected int m_iCapPowerReporting = JposConst.JPOS_PR_NONE;
  protected int m_iDeviceServiceVersion = 1007000;
  protected int m_iEventTypes;
  protected int m_iPowerNotify = JposConst.JPOS_PN_DISABLED;
  protected int m_iPowerState = 2000; // Unknown
  protected int m_iState = JposConst.JPOS_S_CLOSED;
  protected String m_strCheckHealthText = "";
  protected String m_strDeviceServiceDescription = "POSPC Keyboard Service  Copyright (C) 2001-2013 " + 
                                             " Northwind Retail Systems Ltd. All Rights Reserved.";
  protected String m_strPhysicalDeviceDescription = "Northwind POSPC Keyboard";
  protected String m_strPhysicalDeviceName = "Northwind POSPC Keyboard";
  /**
   * Constructor
   */
  public fjkbd()
  {
    m_iState = JposConst.JPOS_S_CLOSED;
    System.out.println ("  <fjkbd> DS Loaded");
  }

  /**
   * checkHealth
   * @param level - internal health check level
   * @exception JposException - Handle the possible exceptions thrown 
   */
  public void checkHealth(int level) throws JposException
  {
    int rc = 0;
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      /*
       * Exception 101 - service not opened if check health on close service
       */
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjcashdrawer.checkHealth> service not opened");
    }
    /*
     * property levels are defined in jposConst class; call the appropriate check health method
     */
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
    default: // exception: 106 on undefined commands
      rc = JposConst.JPOS_E_ILLEGAL;
      break;
    }
    if (rc != JposConst.JPOS_SUCCESS){ 
      throw new JposException (rc, "<fjkbd.checkHealth> error " + m_strCheckHealthText );
    }
  }

  /**
   * claim (Exclusive use)
   * @param timeout - not used
   * @exception JposException - Handle the possible exceptions thrown   
   */
  public void claim(int timeout) throws JposException
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.claim> service not Opened");
    }
    // Claiming again while already claimed is a no-op and does not subscribe a second time.
    if( m_bClaimed ){
    	return;
    }
    // The callback object must exist before subscribeKBD is called. m_bClaimed is set only after
    // the subscription succeeds, so a failed subscription leaves the service unclaimed.
    setEventCallBack();
    try {
    	nativeKBDHandler.subscribeKBD(1,KBDCallback,jposEntry);
    	nativeKBDHandler.enableTrace(1, m_bEnableTrace);
        
      } catch ( IOException ioe ) {
          throw new JposException (JposConst.JPOS_E_FAILURE, "<fjkbd.claim> Fail to subscribe KBD service wrapper");            
      }
    m_bClaimed = true;
  }

  /**
   * clearInput - clear the input data to this device, or empty the internal queue between the 
   * device and purchase terminal
   * @exception JposException
   */
  public void clearInput() throws JposException
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.clearInput> service is not opened");
    } else if( !m_bClaimed ){
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjkbd.clearInput> service is not claimed");
    }
    synchronized ( semKBDInputQueue )
       {
         KBDInputQueue.removeAllElements();
      }
    // Clearing the queue also returns the state to IDLE. This is how sendErrorEvent leaves the
    // ERROR state.
    m_iState = JposConst.JPOS_S_IDLE ;
  }

  /**
   * Close the service
   * @exception JposException
   */
  public void close() throws JposException
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException (JposConst.JPOS_E_CLOSED, "<fjkbd.close> service is not opened");
    }
    // An active claim is released first, which unsubscribes from the native handler so that no
    // more scan codes are delivered.
    if( m_bClaimed ){
      release();
    }
    // m_bTerminated is set before the events are signalled. This makes the thread exit whichever
    // semaphore it is blocked on. Both events are set because the thread may be waiting on either
    // of them.
    m_bTerminated = true;
    synchronized ( semSem1Access ){
      m_Semaphore1.setEvent( m_EvtTerminateDataThread );
    } 
    synchronized ( semSem2Access ){
      m_Semaphore2.setEvent( m_EvtDataQueued );
    }
    m_iState = JposConst.JPOS_S_CLOSED ;
    // The semaphores and events are recreated on every open(), so they can be dropped here. They
    // must stay non-null until the thread has been signalled above.
    m_EvtTerminateDataThread = null;
    m_EvtDataQueued = null;
    m_EvtDataEventEnabled = null;
    m_Sem1Events = null;
    m_Sem2Events = null;
    m_Semaphore1 = null;
    m_Semaphore2 = null;
    
    synchronized (semKBDInputQueue)
    {
      if( KBDInputQueue.size() > 0){
        KBDInputQueue.removeAllElements();
      }
      // The queue is set to null here, and open() creates a new one only when it is null. A
      // reopened service therefore starts with an empty queue.
      KBDInputQueue = null;
    }
    
    if(nativeKBDHandler != null){
    	nativeKBDHandler.enableTrace(1, false);
    	nativeKBDHandler = null;
    }
    
    m_callBacks = null;
    System.gc();
  }

  public void deleteInstance() throws JposException
  {
  }

  /**
   * directIO
   * @param command int - A vendor-specific command number
   * @param data int [] - A vendor-specific value
   * @param object Object - A vendor-specific object
   * @exception JposException
   */
  public void directIO(int command, int [] data, Object object) throws JposException
  {
    switch (command) {
      /*
       *  command 0 is accepted and ignored
       */
      case 0:
        // Command 0 does nothing. Commands 1 and 2 switch tracing on or off for this service and
        // for the native handler; any other command throws JPOS_E_ILLEGAL.
        return;
      /*
       * trace enabled
       */
      case 1 :
          m_bEnableTrace = true;
        logMsg("  <fjkbd.directIO> trace enabled", 0);
        /*
         * enable / disable trace on the level 2 wrapper
         */
        if( nativeKBDHandler != null ) 
        	nativeKBDHandler.enableTrace(1, m_bEnableTrace);
        break;
      case 2 : /* trace disabled */
        logMsg("  <fjkbd.directIO> trace disabled", 0);
          m_bEnableTrace = false;
        /*
         * enable / disable trace on the level 2 wrapper
         */
        if( nativeKBDHandler != null) 
        	nativeKBDHandler.enableTrace(1, m_bEnableTrace);
        break;
      default:
        /*
         * unknown command: generate error exception
         */
        logMsg("  <fjkbd.directIO> undefined command: " + command, 0);
        throw new JposException(JposConst.JPOS_E_ILLEGAL , command, "<fjkbd.diretIO> undefined command: "+command);
    }
  }

  /**
   * doCheckHealthExternal
   * @return rc JPOS_SUCCESS on sucess else JPOS RC code
   */
  protected int doCheckHealthExternal()
  {
    m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return JposConst.JPOS_E_ILLEGAL;
  }

  /**
   * doCheckHealthInteractive
   * @return rc JPOS_SUCCESS on sucess else JPOS RC code
   */
  protected int doCheckHealthInteractive()
  {
    m_strCheckHealthText = "Interactive HCheck: Not Supported";
    return JposConst.JPOS_E_ILLEGAL;
  }

  /**
   * doCheckHealthInternal
   * @return rc JPOS_SUCCESS on sucess else JPOS RC code
   */
  protected int doCheckHealthInternal()
  {
    m_strCheckHealthText = "Internal HCheck: Successful";
    return JposConst.JPOS_SUCCESS;
  }

  /**
   * getAutoDisable
   * @return m_bAutoDisabled
   * @exception JposException
   */
  public boolean getAutoDisable() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getAutoDisable> service not opened");
    }
    return m_bAutoDisabled;
  }

  /** getCapKeyUp
   * @return m_bCapKeyUp
   * @exception JposException
   */
  public boolean getCapKeyUp() throws JposException
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getCapKeyUp> service not opened");
    }
    return m_bCapKeyUp;
  }

  /** getCapPowerReporting
   * @return m_iCapPowerReporting
   * @exception JposException
   */
  public int getCapPowerReporting() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getCapPowerReporting> service not opened");
    }
    return m_iCapPowerReporting;
  }

  /**
   * getCheckHealthText
   * @return checkhealth text on failure else all good text
   */
  public String getCheckHealthText() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getCheckHealthText> service not opened");
    }
    return m_strCheckHealthText;
  }

  /** 
   * getClaimed
   * @return m_bClaimed
   * @exception JposException
   */
  public boolean getClaimed() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getClaimed> service is not opened");
    }
    return m_bClaimed;
  }

  /**
   * Overrides getConfig() in DeviceService class.
   * Reads the optional "poskeyN" entries of the JposEntry, each replacing
   * the default POS key value of the Nth table entry.
   */
  protected void getConfig(JposEntry je)
  {
    String s;
    int iIndex;
    super.getConfig(je);
    if(je != null){
      iIndex = 0;
      // Property names start at 1: "poskey1" replaces row 0, and so on up to "poskey38", which
      // replaces row 37. Properties that are absent keep their default values.
      while(iIndex < MAXKEYS){
        s = "poskey" + (iIndex + 1);
        logMsg("  <fjkbd.getConfig> s = " + s, 0);
        if(je.hasPropertyWithName(s)){
          // replace the current config if one exists
          // Value is a String
          iarrayPOSKeys[iIndex][1] = new Integer((String)je.getPropertyValue(s));
          logMsg("  <fjkbd.getConfig> iarrayPOSKeys["+ iIndex + "] = " + iarrayPOSKeys[iIndex][1], 0);
        }
        iIndex++;
      }
    }
  }

  /**
   * getDataCount
   * @returns number of elements in the scan code queue
   * @exception JposException
   */
  public int getDataCount() throws JposException
  {
	  int iCount = 0;
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getDataCount> service is not opened");
    }
    synchronized(semKBDInputQueue)
    {
    	iCount = KBDInputQueue.size();
    }
    
    return iCount;
  }
  
  /**
   * getDataEventEnabled
   * @returns the m_bDataEventEnabled value
   * @exception JposException
   */
  public boolean getDataEventEnabled() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getDataEventEnabled> service is not opened");
    }
    return m_bDataEventEnabled ;      
  }

  /**
   * getDeviceEnabled
   * @returns m_bDeviceEnabled - true device enabled else false   
   * @exception JposException
   */
  public boolean getDeviceEnabled() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getDeviceEnabled> service is not opened");
    }
    return m_bDeviceEnabled;
  }

  /**
   * getDeviceServiceDescription
   * @returns description of this DeviceService implementation 
   * @exception JposException
   */
  public String getDeviceServiceDescription() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getDeviceServiceDescription> service not opened");
    }
    return m_strDeviceServiceDescription; 
  }

  /**
   * getDeviceServiceVersion
   * @returns service version
   * @exception JposException
   */
  public int getDeviceServiceVersion() throws JposException
  {
     // The version is returned even when the service is closed, because an application may query
     // it before opening.
     return m_iDeviceServiceVersion;
  }

  /**
   * getEventTypes
   * @return m_iEventTypes
   * @exception JposException
   */
  public int getEventTypes() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getEventTypes> service not opened");
    }
    return m_iEventTypes;
  }
  
  /**
   * getFreezeEvents
   * @return m_bFreezeEvents
   * @exception JposException
   */
  public boolean getFreezeEvents() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getFreezeEvents> service is not opened");
    }
    return m_bFreezeEvents; 
  }

  /**
   * getPhysicalDeviceDescription
   * @return description of the device 
   * @exception JposException
   */
  public String getPhysicalDeviceDescription() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getPhysicalDeviceDescription> service not opened");
    }
    return m_strPhysicalDeviceDescription;
  }

  /**
   * getPhysicalDeviceName
   * @return instance name of the Physical Device
   * @exception JposException
   */
  public String getPhysicalDeviceName() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getPhysicalDeviceName> service not opened");
    }
    return m_strPhysicalDeviceName;
  }

  /** getPOSKeyData
   * @return m_KeyData
   * @exception JposException
   */
  public int getPOSKeyData() throws JposException
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getPOSKeyData> service is not opened");
    }
    return m_KeyData;
  }

  /** getPOSKeyEventType
   * @return always 1
   * @exception JposException
   */
  public int getPOSKeyEventType() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getPOSKeyEventType> service not opened");
    }
    // Only one POS key event type is supported, matching setEventTypes, which accepts only 1.
    return 1;
  }

  /** getPowerNotify
   * @return value of power notify
   * @exception JposException
   */
  public int getPowerNotify() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getPowerNotify> service not opened");
    }
    return  m_iPowerNotify; 
  }

  /** getPowerState
   * @return m_iPowerState
   * @exception JposException
   */
  public int getPowerState() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getPowerState> service not opened");
    }
    return m_iPowerState; 
  }
  
  /** getState
   * @return m_iState
   * @exception JposException
   */
  public int getState() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.getState> service not opened");
    }
    return m_iState; 
  }
  
  /** initKBDHandler
   * @exception JposException if the native KBD wrapper cannot be obtained
   */
  protected void initKBDHandler() throws JposException 
  {
    /*
     * get the native kbd wrapper
      */ 
	if (nativeKBDHandler == null) {
		nativeKBDHandler = fjnativekbdhandler.getFJNativeKBDWrapper();
		if( nativeKBDHandler == null )
            throw new JposException(JposConst.JPOS_E_FAILURE, "<fjkbd.initKBDHandler> fail to create KBD native library");
	}
   }
  
  /**
   * Check if it's a valid POS key, look up the table
   * @param iScanCode - input scanCode
   * @return boolean
   */
  protected boolean isPOSKey(int iScanCode)
  {
    boolean isKey = false;
    for(int i=0; i < iarrayPOSKeys.length; i++){
      if(iarrayPOSKeys[i][0] == iScanCode ){
        m_KeyData = iarrayPOSKeys[i][1];
        isKey = true;
        break;
      }
    }
    return isKey;
  }
  /** logMsg
   * logging messages to trace file
   *   
   */
  protected void logMsg(String msg, int iLevel)
  {
    super.logMsg(msg, iLevel);
  }

  /**
   * open
   * @param logicalName - logical Name 
   * @param cb EventCallbacks - jpos event callback routines
   * @exception JposException
   */
  public void open(String logicalName, EventCallbacks cb) throws JposException
  {                                    
    // open() is the only place that leaves the CLOSED state. It builds a new queue, new semaphores
    // and a new data thread each time it runs.
    if (m_iState != JposConst.JPOS_S_CLOSED){
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjkbd.open> service already opened");
    }
    /*
     * retrieve any optional extensions from the jpos entry
     */
    getConfig(jposEntry); 
    /*
     * instantiate the native kbd handler
     */
    initKBDHandler();
    if (KBDInputQueue == null) {
      KBDInputQueue = new Vector();
    }
    m_callBacks = cb;
    m_bDataEventEnabled = false;
    m_bDeviceEnabled = false;
    m_bClaimed = false;
    m_bFreezeEvents = false;
    m_bAutoDisabled = false;
    m_bTerminated = false;

    m_KeyData = 0;
    m_bCapKeyUp = false;
    m_iEventTypes = 1;
    /*
     * Create a semaphore for data thread
     */
    m_Semaphore1 = new semhandle();
    m_Semaphore2 = new semhandle();
    /*
     * Semaphore 1 events
     */
    m_EvtTerminateDataThread = new eventhandle(false, false);
    m_EvtDataQueued = new eventhandle(false, false);
    m_EvtDataEventEnabled = new eventhandle(false, false);
    /*
     * populate the semaphore event array
     */
    m_Sem1Events = new eventhandle[2];
    m_Sem1Events[0] = m_EvtTerminateDataThread;
    m_Sem1Events[1] = m_EvtDataEventEnabled;
    m_Semaphore1.setSemaphore( m_Sem1Events );
    /*
     * Semaphore 2 events
     */
    m_Sem2Events = new eventhandle[1];
    m_Sem2Events[0] = m_EvtDataQueued;
    m_Semaphore2.setSemaphore( m_Sem2Events );
    /*
     * Spawn data event handling thread
     */
    new Thread(this).start();
    m_iState = JposConst.JPOS_S_IDLE  ;
  }

  /**
   * release (release exclusive use)
   * @exception JposException
   */
  public void release() throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.release> service is not opened");
    }
    if( !m_bClaimed ){
      throw new JposException (JposConst.JPOS_E_NOTCLAIMED , "<fjkbd.release> service is not claimed");
    }
    /*
     * release the native handler
     */
    
    try {
    	nativeKBDHandler.unSubscribe(1);
    	// The callback is dropped only after unSubscribe succeeds. The next claim() then builds a
    	// new one.
    	KBDCallback = null;
      } catch ( IOException ioe ) {
    	  throw new JposException (JposConst.JPOS_E_FAILURE, "<fjkbd.release> fail to unsubscribe KBD service event handler");            
      }
    /*
     * clear the scan code queue
     */
    synchronized (semKBDInputQueue)
    {
      if(KBDInputQueue.size() > 0){
        KBDInputQueue.removeAllElements ();
      }
    }
    m_bClaimed = false;
  }

  /**
   * run of the KBD data event thread 
   */
  public void run()
  {
    Integer iKey=null;
    int iEvtIndex = 0;
    while( (!m_bTerminated) ){
      // Blocks until semaphore 1 signals. Bit 0x01 is the terminate event (index 0 of
      // m_Sem1Events) and bit 0x02 is the data-event-enabled event (index 1), so termination is
      // tested first and wins when both are set.
      iEvtIndex = m_Semaphore1.waitForMultipleObjects (-1);
      if((iEvtIndex & 0x01) == 0x01) {
        break;
      }
      else if((iEvtIndex & 0x02) == 0x02) {
        /*
         *  wait for queued data event
         */
    	m_Semaphore2.waitForMultipleObjects (-1);
        if(m_bTerminated){
          break;
        }
        if(m_bDataEventEnabled && (!m_bFreezeEvents)){
          synchronized(semKBDInputQueue){
            if(KBDInputQueue.size() > 0) {
              // The queue is first-in first-out: the oldest code is removed and handled first.
              Object obj = KBDInputQueue.firstElement();
              iKey  = (Integer)obj;
              KBDInputQueue.removeElementAt(0);
              logMsg("  <fjkbd.thread> received scancode: " + iKey.intValue(),0);
            }
            else{
              /*
               * suspend the data event 
               */
              synchronized(semSem2Access){
            	  // When the queue is empty, the data-queued event is reset so the next loop pass
            	  // blocks until receiveScanCode sets it again. While the queue still holds codes,
            	  // the event stays set and each pass takes one more element.
            	  m_Semaphore2.resetEvent (m_EvtDataQueued);
              }
            }
          }
          /*
           * fire data event
           */
          if(iKey != null){
            /* 
             * disable dataEvent for single event firing
             */
            try{
              // DataEventEnabled is cleared before the event is fired, so that one key produces
              // exactly one event. The application must set it to true again to receive the next
              // queued key. Any exception is ignored because the thread has nothing to report it
              // to.
              setDataEventEnabled( false );                
            }catch(JposException je){}
            /* 
             * disable device if auto disable
             */
            if(m_bAutoDisabled) {
              try {
                setDeviceEnabled ( false );
              }catch(JposException je){}
            }
            /* 
             * post data event for valid keys, error event otherwise
             */
            if(isPOSKey(iKey.intValue())){
              sendDataEvent();
            }else{
              // A scan code with no table entry produces an error event, and that path also clears
              // the whole queue.
              sendErrorEvent();
            }
            iKey = null;
          }
        } // if 
      } // else
    } // while
  } 
     
  /**
   * fire data event
   */
  protected void sendDataEvent()
  {
    logMsg("  <fjkbd.sendDataEvent> fire data event ",0);
    m_callBacks.fireDataEvent( new DataEvent( "POSKeyboard", 0 ));
  }

  /**
   * fire error event and put the service into error state
   */
  protected void sendErrorEvent()
  {
    // The service is in the ERROR state while the error event is delivered. The clearInput call
    // below empties the queue and returns the state to IDLE, provided the service is still
    // claimed.
    m_iState = JposConst.JPOS_S_ERROR;
    int iErrorResponse = JposConst.JPOS_ER_CLEAR;
    logMsg("  <fjkbd.sendErrorEvent> fire error event",0);
    m_callBacks.fireErrorEvent( new ErrorEvent("POSKeyboard", JposConst.JPOS_E_FAILURE, JposConst.JPOS_E_ILLEGAL, JposConst.JPOS_EL_INPUT, iErrorResponse) );
    /*
     * clear the scan code queue
     */
    try{
      clearInput();
    }catch(JposException je){}
  }

  /** setAutoDisable
   * @param autoDisable - true auto disable device 
   * @exception JposException
   */
  public void setAutoDisable (boolean autoDisable) throws JposException 
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.setFreezeEvents> service is not opened");
    }
    m_bAutoDisabled = autoDisable; 
  }

  /**
   * setDataEventEnabled
   * @param dataEventEnabled - data event enabled
   * @exception JposException
   */
  public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.setDataEventEnabled> service is not opened");
    }
    m_bDataEventEnabled = dataEventEnabled; 
    // Setting the event lets the data thread go on to wait for queued data. Resetting it makes the
    // thread block on semaphore 1 again on its next pass.
    if(m_bDataEventEnabled){
    	synchronized(semSem1Access){
    		m_Semaphore1.setEvent( m_EvtDataEventEnabled );
    	}      
    }else{
    	synchronized( semSem1Access ){
    		m_Semaphore1.resetEvent (m_EvtDataEventEnabled);
    	}      
    }
  }

  /**
   * setDeviceEnabled
   * @param deviceEnabled - device enabled or disabled
   * @exception JposException
   */
  public void setDeviceEnabled(boolean deviceEnabled) throws JposException
  { 
    if (m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.setDeviceEnabled> service is not opened");
    } else if(!m_bClaimed){
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjkbd.setDeviceEnabled> service is not claimed");
    }
    // Enabling only opens the gate in receiveScanCode. It does not affect codes that are already
    // queued.
    m_bDeviceEnabled = deviceEnabled;      
  }
  
  /** setEventCallBack
   * register for the KBD service wrapper event callback
   * @exception JposException
   */
  protected void setEventCallBack() throws JposException 
  {
	if(KBDCallback == null){
		KBDCallback = new POSKBDEvents();

		if(KBDCallback == null)
			throw new JposException (JposConst.JPOS_E_FAILURE, "<fjkbd.setEventCallBack> Fail to instantiate KBDCallback object"); 
	}
  }
  
  /**
   * setEventTypes
   * @param eventTypes int (only 1 is supported)
   * @exception JposException
   */
  public void setEventTypes(int eventTypes) throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED) {
       throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.setEventTypes> service not opened");
    } else if(eventTypes != 1){
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjkbd.setEventTypes> value not supported"); 
    }
    m_iEventTypes = eventTypes;     
  }
  
  /**
   * setFreezeEvents
   * @param freezeEvents - freeze events on input
   * @exception JposException
   */
  public void setFreezeEvents(boolean freezeEvents) throws JposException
  {
    if (m_iState == JposConst.JPOS_S_CLOSED ) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.setFreezeEvents> service is not opened"); 
    }
    m_bFreezeEvents = freezeEvents;
  }

  /**
   * setPowerNotify
   * @param powerNotify - int definitions is in JavaPos.jar 
   * @exception JposException
   */
  public void setPowerNotify(int powerNotify) throws JposException
  {
    // Enabling power notification is always rejected while power reporting capability is
    // JPOS_PR_NONE. This check comes before the closed-state check.
    if( (m_iCapPowerReporting == JposConst.JPOS_PR_NONE) && (powerNotify == JposConst.JPOS_PN_ENABLED ) )
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjkbd.setPowerNotify> not supported");
    }
    if(m_iState == JposConst.JPOS_S_CLOSED) {
      throw new JposException(JposConst.JPOS_E_CLOSED, "<fjkbd.setPowerNotify> service not opened");
    }
    if(m_bDeviceEnabled){
       throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjkbd.setPowerNotify> device is enabled");
    }
    m_iPowerNotify = powerNotify;
  }
}
