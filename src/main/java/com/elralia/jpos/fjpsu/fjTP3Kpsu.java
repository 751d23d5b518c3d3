package com.elralia.jpos.fjpsu;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjgpio.fjPSUgpioconst;
import com.elralia.jpos.fjgpio.fjPSUgpioevents;
import com.elralia.jpos.fjgpio.fjPSUgpiohandler;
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
 * POSPower device service for the TP3K platform.
 */
public class fjTP3Kpsu extends DeviceService implements  Runnable, JposConst, POSPowerConst, fjPSUgpioconst, fjTP3Kpsuconsts, POSPowerService17
{
	protected fjPSUgpiohandler GPIOHandler = null;

	protected EventCallbacks m_DCCallBack;
	
	/** events class to process events from GPIO library */
	protected class PSUEvents implements fjPSUgpioevents
	{
		/**
		 * Callback method used by fjPSUgpio class to return data read from device
		 * 
		 * @param byPSUGPIOResponse - contains data return from I/O read
		 */
        public void receivePSUGPIOStatus( byte[] byPSUGPIOResponse )
        {

            // String.valueOf on a byte array prints the array's identity, not its bytes. The bytes
            // are logged one by one in run.
            logMsg( " <fjTP3Kpsu.receiveGPIOStatus> received data packet" + String.valueOf( byPSUGPIOResponse ), 0 );

            /* queue the packet and wake up the worker thread */
            synchronized( semPSUInputQueue )
            {
                // The packet is queued before the event is set, so the worker always finds it once
                // it wakes.
                PSUInputQueue.addElement( byPSUGPIOResponse );

                synchronized( semSem2Access )
                {
                    m_Semaphore2.setEvent( m_EvtStatusQueued );   /* signal message received */
                }
            }
        }
        
        /**
         * Callback method used by fjPSUgpio to return error from doIO; ignored.
         * 
         * @param iError - error code reported by the GPIO library
         */
        public void receivePSUGPIOError( int iError )
        {
        	
        }
	}
	
	/**
	 * Process and callback class to handle communication between DS and driver
	 */
    protected PSUEvents PSUCallBack = null;
    
    /**
     * Queue to hold communication packet between DS and device driver
     */
    protected Vector PSUInputQueue;
    
    /**
     * Object to carry semaphore accessor information for PSU input queue
     */
    public final Object semPSUInputQueue = new String( "PSU input queue access semaphore" );
    
    /**
     * lock guarding access to m_Semaphore1
     */
    final Object semSem1Access = new String( "Semaphore1 Access" );
    
    /* 
     * lock guarding access to m_Semaphore2
     */
    final Object semSem2Access = new String( "Semaphore2 Access" );
    
    /**
     * JPOS event callback handle to fire PosPower events to application
     */
    protected EventCallbacks m_callBacks;
    
    /**
     * Object semaphore class to store semaphor object 1
     */
    protected semhandle m_Semaphore1;   // object to hold semaphore information held in semhandle
    
    /**
     * Array store semaphor 1 event handler
     */
    protected eventhandle[] m_Sem1Events = new eventhandle[1];
    
    /**
     * Event handler for event queue in semaphore 1 class
     */
    protected eventhandle m_EvtWaitResponse;

    protected semhandle m_Semaphore2;    // object to hold semaphore information held in semhandle
    protected eventhandle [] m_Sem2Events = new eventhandle[2];
    protected eventhandle m_EvtStatusQueued,   // PSU status returns event
                       m_EvtStatusTimedOut; // PSU status return timeout event



    protected fjnativeiors232 myFJNativeIO = null;

    /**
     * Whether JPOS Data event accepted and require data event process
     */
    protected boolean m_bDataEventEnabled;

    /* JPOS initialization status */
    protected boolean m_bDeviceEnabled,    // JPOS Enabled
                       m_bClaimed,          // exclusive access
                       m_bTerminated;       // JPOS close / terminate

    protected boolean m_bFreezeEvents = false;        // JPOS FreezeEvent property


    protected int m_iBaudRate = 9600;       // default rate 9600

    protected int m_iDataBits = 7;          // default 7 data bits

    protected int m_iParity = 1;            // default odd parity

    protected int m_iStopBit = 2;           // default 2 stop bit

    protected boolean m_bCRAMExec = false;  // whether POS will execute a downloaded code


    /* JCL property */
    protected boolean m_bTrace = false;

    protected String m_strDeviceServiceDescription = "Examplesoft Power Supply Unit Service  Copyright (C) 2001-2013  Examplesoft Devices Corp. All Rights Reserved.";

    protected String m_strCheckHealthText = "";

    protected String m_sDeviceServiceDescription = "Examplesoft Power Supply Unit Service  Copyright (C) 2001-2013  Examplesoft Devices Corp. All Rights Reserved.";

    protected String m_strPhysicalDeviceDescription = "Examplesoft Power Supply Unit";

    protected String m_strPhysicalDeviceName = "Examplesoft PSU";

    /**
     * JPOS attribute CapPowerReporting: Indicates the ability of the device to report on its Power states.
     * Values:
     * <UL>
     * <LI>   JPOS_PR_NONE (0): Device cannot report on any power states<P>
     * <LI>   JPOS_PR_STANDARD (1): Device can report whether power is on or not<P>
     * <LI>   JPOS_PR_ADVANCED (2): Device can report power on, off and offline states</UL>
     */
     protected int m_iCapPowerReporting = JposConst.JPOS_PR_NONE;

     protected int m_iDeviceServiceVersion = 1007000;


	/**
	 * JPOS property PowerNotify set if client wants to be notified of Power Reporting events.
	 * Values:
	 * <UL>
	 * <LI>	JPOS_PN_DISABLED (0): power state notification disabled<P>
	 * <LI> JPOS_PN_ENABLED	(1): power state notification enabled<P>
	 * </UL>
	 */
    protected int m_iPowerNotify = JposConst.JPOS_PN_DISABLED;


    /**
     * JPOS property to reflect Current Power State of Device
     * Power state Values:
     * <UL>
     *  <LI> JPOS_PS_UNKNOWN (2000): State is not known or the device is not powered<P>
     *  <LI> JPOS_PS_ONLINE	(2001): Device is on and operating normally
     *  <LI> JPOS_PS_OFF (2002): Device is off or has been powered down<P>
     *  <LI> JPOS_PS_OFFLINE (2003): Device is on but not operating normally<P>
     *  <LI> JPOS_PS_OFF_OFFLINE (2004): Device is off or not operating normally
     * </UL>
     */
    protected int m_iPowerState = JposConst.JPOS_PS_UNKNOWN;

	/**
	 * Service state: closed or idle (opened).
	 */
    protected int m_iState = JposConst.JPOS_S_CLOSED;


    protected boolean m_bCapFanAlarm = false;  /* has fan alarm */

    protected boolean m_bCapHeatAlarm = false;

    /**
     * JPOS property to indicate that device supports the QuickCharge operation.
     * Default: false
     */
     protected boolean m_bCapQuickCharge = false;

	 /**
	  * JPOS property to indicate that device support method shutdownPOS and the automatic shutdowns.
	  * Default: false
	  */
     protected boolean m_bCapShutdownPOS = false;

	 /**
	  * JPOS Property: bit mask of the UPS charge states the device can report
	  * (1 full, 2 warning, 4 low, 8 critical).
	  */
	  protected int m_iCapUPSChargeState = 0;

	/**
	 * JPOS Property to set UPS automatic power-fail shutdown delay time in milliseconds
	 * Initialized in setEnforcedShutdownDelayTime
	 */
     protected int m_iEnforcedShutdownDelayTime = 0;

	/** DS, DS instance private values */
	private boolean m_DeviceEnabled = false;
	private boolean m_DeviceOpened	= false;

	private boolean m_DeviceClaimed  = false;
	private boolean m_bAsyncMode   = false;
	private boolean m_bAutoDisable = false;

	private String m_sDeviceControlDescripton = "Examplesoft Power Supply Unit Control ";
	private int m_iDeviceControlVersion = 100500;

	/**
	 * JPOS Property to set UPS automatic power-fail delay time in milliseconds.<br>
	 * It sets the number of milliseconds to wait before calling shutdown after the power fails.<P>
	 * Once this time period has passed without the power returning, the driver attempts to shut down.
	 */
     protected int m_iPowerFailDelayTime = 0;

	/**
	 * JPOS property QuickChargeMode; only reported when CapQuickCharge is true.
	 */
	protected boolean m_bQuickChargeMode = false;

	/**
	 * QuickCharge time; only reported when CapQuickCharge is true.
	 * Set to -1 when the service is opened.
	 */
     protected int m_iQuickChargeTime = 0;


	/**
	 * Current UPS Charge state.
	 * Values: 1 full, 4 low, 8 critical
	 */
     protected int m_iUPSChargeState = 0;

     private boolean bSharedBatteryEnabled= false;

    private boolean bCPUFanAlarm,
                        bFanAlarm,
                        bLithiumLow,
                        bPowerFail,
                        bLeadBatteryLow,
                        bChargerLow,
                        bExtFanAlarm;

      /**
       * flag used to indicate whether DS is in wait for response mode.<br>
       * when set to true, the worker thread signals m_EvtWaitResponse after
       * processing a packet so a caller waiting on m_Semaphore1 is resumed.
       */
      private boolean bWaitResponseMode = false;

    private boolean bPowerFailShutDown = false;
    private boolean bPowerOffEventFired = false;

    private byte PM_Reg7C83,            /* Power Management Register 7C83 */
                  PIS_Reg7C86,          /* Power Interrupt Status Register 7C86 */
                  PIE_Reg7C87;          /* Power Interrupt Enable Register 7C87 */

    private int iPriStatus = 0;

    TimingThread CPUFanAlarmTimer,
                    PowerFanAlarmTimer,
                    ShutDownTimer,
                    PFTimer,
                    LeadBatteryLowTimer,
                    LithiumBatteryLowTimer,
                    ExtFanAlarmTimer,
                    ChargerLowTimer;

    public fjTP3Kpsu(){

        System.out.println( " <fjTP3Kpsu> DS Loaded" );
    }

    /**
     * This method handles an unsolicited response packet; currently it does nothing.
     *
     * @param byResponse   packet to be analyzed
     */
    private void buildDirectIOEvent( byte [] byResponse ){

    }//== end of buildDirectIOEvent() method =========================

    /**
     * This method convert a byte value input into a corresponding string representation
     *
     * @param b            input byte value
     *
     * @return             String value equivalent to input byte value
     */
    private static String byteToHex( byte b ){

    	int j;
        if( b < 0 ){

        	// Negative bytes go through two's complement to their unsigned value. For example, -1
        	// gives 1, then ~1 & 0xff = 0xfe, plus 1 gives 0xff, which prints "ff".
        	j = (b*-1);

        	j = (~j & 0xff) + 1;

        	return Integer.toHexString( j );
        }
        else{
            j = (b&0x0f);
            int dig2 = (( b >> 4 )&0x0f);

            // Non-negative bytes rebuild the same value from both nibbles. For example, 0x3a
            // prints "3a" and 0x05 prints "5", with no leading zero.
            int ij = dig2 << 4 | j;

            return Integer.toHexString( ij );
        }

    }//== end of byteToHex() method ==================================

    /**
     * This method checks to see if the device is ok, JPOS method.
     *
     * @param iLevel       <code>jpos.JposConst.JPOS_CH_INTERNAL</code>,
     *                     <code>jpos.JposConst.JPOS_CH_EXTERNAL</code> or
     *                     <code>jpos.JposConst.JPOS_CH_INTERACTIVE</code>
     *
     * @throws JposException
     */
    public void checkHealth( int iLevel )throws JposException{

        int rc = 0;  //--- set error code to 0 --

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                   "<fjTP3Kpsu.checkHealth> service not opened");

        //== check device claim status
        if( !m_bClaimed )
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                                        "<fjTP3Kpsu.checkHealth> service not claimed" );

        //== check device enable status
        if( !m_bDeviceEnabled )
            throw new JposException(JposConst.JPOS_E_DISABLED,
                                        "<fjTP3Kpsu.checkHealth> deivce not enabled" );

        switch( iLevel ){

            case JposConst.JPOS_CH_INTERNAL:

                rc = doCheckHealthInternal();
                break;

            case JposConst.JPOS_CH_INTERACTIVE:

                rc = doCheckHealthInteractive();
                break;

            case JposConst.JPOS_CH_EXTERNAL:

                rc = doCheckHealthExternal();
                break;

            default:

                // An unknown level is reported through the same path as a failed check, with the
                // text from the last check.
                rc = JposConst.JPOS_E_ILLEGAL;
                break;
        }

        if( rc != JposConst.JPOS_SUCCESS )
            throw new JposException( rc, "<fjTP3Kpsu.checkHealth> error " +
                                    m_strCheckHealthText );


    }//==== end of checkHealth() method ====================================

    /**
     * This method sends the Charge Disable command to the PSU
     *
     * @return  0 - SUCCESS in sending the command
     *          111 - FAIL in sending the command
     *
     */
    private int checkPSUStatus(){

        int result = 0;
	byte command[] = new byte[ 3 ];

	command[ 0 ] = 27;     // ESC
	command[ 1 ] = 5;
	command[ 2 ] = 1;

		// The flag is set before the command goes out, so a response processed before the wait
		// begins still signals semaphore 1.
		bWaitResponseMode = true; //  set the flag before the initial sendCommand() call

		logMsg( "  <fjTP3Kpsu.checkPSUStatus> send CHARGE DISABLE\t"+
					"command", 0);
		result = this.sendCommand(command, 3);

		if(result != 0)
		{
			logMsg(" <fjTP3Kpsu.checkPSUStatus> failed in sending Charge Disable"+
						" Command", 0);
			return JposConst.JPOS_E_FAILURE;
		}

		try
		{
			// A fixed 500 ms pause lets the PSU answer before setUpGPIO goes on. The flag is not
			// cleared here.
			Thread.sleep(500);
		}

		catch (InterruptedException e)
		{
			System.out.println( "TimerThread: Exception occurred, error: " +
					String.valueOf( e.getMessage() ) );
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
		}

		return result;

    }//== end of checkPSUStatus() method ===================================

    /**
     * This method requests exclusive access to the device, JPOS method.
     *
     * @param iTimeOut           milliseconds value for time out
     *
     * @throws JposException
     */
    public void claim(int iTimeOut)throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                        "<fjTP3Kpsu.claim> service not opened");

        if( m_bClaimed )
            return;

        // Terminated is cleared and all events are reset, so a signal left over from before this
        // claim does not wake a waiter.
        m_bTerminated = false;

        synchronized( semSem1Access ){
            m_Semaphore1.resetEvent( m_EvtWaitResponse );
        }

        synchronized( semSem2Access ){
            m_Semaphore2.resetEvent( m_EvtStatusQueued );
	    m_Semaphore2.resetEvent( m_EvtStatusTimedOut );
	}
        //===== try subscribing GPIO events
        // set the local event receiver object as the receiver of GPIO events.
        setEventCallBack(); //== may throw JposException 111
        try{
            //== issue subscribeGPIO() method
            logMsg( " <fjTP3Kpsu.claim> call subscribeGPIO, device type: 2",
                                            0);

            // Device type 2 is the PSU channel. subscribe, trace, output and unSubscribe all have
            // to use the same number.
            GPIOHandler.subscribeGPIO( 2, PSUCallBack, jposEntry );

            GPIOHandler.enableTrace( 2, m_bEnableTrace, jposEntry );

        }//== end of try block
        catch( IOException ioe ){

            throw new JposException( JposConst.JPOS_E_FAILURE,
                                        "<fjTP3Kpsu.claim> fail to subscribe GPIO wrapper" );
        }//== end of catch block

        // The claim is recorded only after the subscription succeeded. A failed subscribe leaves
        // the service unclaimed but keeps PSUCallBack.
        m_bClaimed = true;

    }//== end of claim() method ======================================

    /**
     * This method releases the device if needed and closes the service, JPOS method.
     *
     * @throws JposException
     */
    public void close()throws JposException{

	//== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                        "<fjTP3Kpsu.claim> service is not opened");

	//== if device still being claimed, release it
        if( m_bClaimed ){

            // Release runs first, while the queue, timers and GPIO handler still exist.
            release();
        }

	//== terminate device
        m_bTerminated = true;
        synchronized( semSem2Access ){
            m_Semaphore2.setEvent( m_EvtStatusQueued );
        }
        m_iState = JposConst.JPOS_S_CLOSED;

        //== set all allocated object to null to gc
        m_EvtWaitResponse = null;
        m_EvtStatusQueued = null;
        m_EvtStatusTimedOut = null;
        m_Sem1Events = null;
        m_Sem2Events = null;
        m_Semaphore1 = null;
        m_Semaphore2 = null;

        // The queue is cleared under its lock, so the callback cannot add to it while it is being
        // dropped.
        synchronized( semPSUInputQueue ){

	    //== clear packets waiting in queue
            if( PSUInputQueue.size() > 0 )
                PSUInputQueue.removeAllElements();

	    //== set vector to null
            PSUInputQueue = null;

        }//== end of sync block

        if( GPIOHandler != null ){

            GPIOHandler.enableTrace( 2, false, jposEntry );

            GPIOHandler = null;

        }

        m_callBacks = null;		//== clean register event callback handler

	//==  set timer to null to gc
	CPUFanAlarmTimer = null;
	PowerFanAlarmTimer = null;
	PFTimer = null;
	LeadBatteryLowTimer = null;
	LithiumBatteryLowTimer = null;
	ExtFanAlarmTimer = null;
	ChargerLowTimer = null;

        System.gc();	//== GC collect all memory left

    }//== end of close() method ============================================

    /**
     * This method sets the fan alarm mode; it currently performs no I/O.
     *
     * @param iMode  fan alarm mode
     *
     * @return  always 0
     */
    private int controlFanAlarmMode( int iMode ){

        int rc = 0;

	return rc;

    }//== end of controlFanAlarmMode() method ==============================

    /**
     * This method inherit from super class Jpos service object
     *
     * @throws JposException
     */
    public void deleteInstance()throws JposException {

    }//=== end of deleteInstance() method ==================================

    /**
     * This JPOS method implements an implementation specific directIO command. The interpretation
     * of the directIO method is determined by the device service and the API of the control and it
     * is completely free-form.
     *
     * @param command      specifies the command number
     * @param data         values to complement the command
     * @param obj          an Object to return additional information or an Object to complement
     *                     the command
     *
     * @throws JposException
     */
    public void directIO(int command,int [] data,Object obj )
      throws JposException {

      byte [] bCommand = new byte[ 3 ];

      switch( command ){

        case 0:
          break;

        case 1:     // enable trace

	    m_bEnableTrace = true;
            logMsg( "  <fjTP3Kpsu.directIO> trace enabled", 0);
	    if(GPIOHandler != null)
	    {
	    GPIOHandler.enableTrace( 2, m_bEnableTrace, jposEntry );
          }
          break;

        case 2:     // disable trace

	    logMsg("  <fjTP3Kpsu.directIO> trace disabled", 0);
	    m_bEnableTrace = false;
	    if(GPIOHandler != null)
	    {
          GPIOHandler.enableTrace( 2, m_bEnableTrace, jposEntry );
          }
	  break;
      case 3:       // send a command to the PSU

        logMsg( "  <fjTP3Kpsu.directIO> sendCommand()", 0);
            bCommand[ 0 ] = 27;     // ESC
            // Data must hold at least two entries, each cut to a byte after the ESC prefix.
            bCommand[ 1 ] = (byte) data[ 0 ];
            bCommand[ 2 ] = (byte) data[ 1 ];

	//== show debug msg
            logMsg( "  <fjTP3Kpsu.directIO> sendCommand(" +
                                byteToHex(bCommand[0]) + "," +
                                byteToHex(bCommand[1])+")" ,0);

            int rc = this.sendCommand( bCommand, bCommand.length );
            if( rc != JPOS_SUCCESS ){
                throw new JposException(JPOS_E_FAILURE, "<fjTP3Kpsu.directIO> sendCommand error " );
            }

            break;

        case 4:     // set a PSU bit

            // Only data[0] is used, cut to a byte.
            bCommand[ 0 ] = (byte) data[ 0 ];

	//== show debug msg
            logMsg( "  <fjTP3Kpsu.directIO> setPSUBit(" +
                            byteToHex(bCommand[0])+ ")" ,0);


            rc = this.setPSUBit( bCommand[0] );

            if( rc != JPOS_SUCCESS ){
                throw new JposException(JPOS_E_FAILURE,
                            "<fjTP3Kpsu.directIO> setPSUBit("+
                        byteToHex(bCommand[0]) + ") error ");
            }


            break;

	default:
          logMsg("  <fjTP3Kpsu.directIO> undefined command: " + String.valueOf( command ), 0 );
          // Unknown command numbers are rejected with the number passed as the extended error
          // code.
          throw new JposException( JposConst.JPOS_E_ILLEGAL, command,
                "<fjTP3Kpsu.diretIO> undefined command: " + String.valueOf( command ) );
      }

    }//== end of directIO() method =====================================

    /**
     * This method performs an external check of the device; not supported.
     *
     * @return  JPOS_E_ILLEGAL
     */
    protected int doCheckHealthExternal(){

	m_strCheckHealthText = "Interactive HCheck: Not Supported";
	return JposConst.JPOS_E_ILLEGAL; // Not supported

    }//== end of doCheckHealthExternal() method ============================

    /**
     * This method performs an interactive check of the device; not supported.
     *
     * @return  JPOS_E_ILLEGAL
     */
    protected int doCheckHealthInteractive(){

    	m_strCheckHealthText = "Interactive HCheck: Not Supported";
    	return JposConst.JPOS_E_ILLEGAL;

    }//== end of doCheckHealthInteractive() method =====================

    /**
     * This method performs an internal check of the device.
     */
    protected int doCheckHealthInternal(){

    	m_strCheckHealthText = "Internal HCheck: Successful";
        return JposConst.JPOS_SUCCESS;

    }//==== end of doCheckHealthInternal() method =========================

    /**
     * This method fires event and also indicate Power status change
     *
     * @param iStatus
     */
    private void fireStatusUpdateEvent( int iStatus ){

        if( !m_bFreezeEvents ){

            logMsg( " <fjTP3Kpsu.fireStatusUpdateEvent> firing status: " + String.valueOf( iStatus ),0 );
            m_callBacks.fireStatusUpdateEvent(new StatusUpdateEvent("PSU", iStatus));
        }
        else
            logMsg( " <fjTP3Kpsu.fireStatusUpdateEvent> FreezeEvents set as true, " +
					"StatusUpdateEvent not fired",0 );

    }//== end of fireStatusUpdateEvent() method ==================================

    /**
     * This method requests the GPIO status; it currently performs no I/O.
     *
     * @return    always 0 (success)
     */
    private int getGPIOStatus( ){

        int rc = 0;

        return rc;

    }//=== end of getGPIOStatus() method ===============================

    /**
     * This method checks whether the PSU supports fan alarms
     *
     * @throws JposException        101 - JPOS_E_CLOSED
     */
    public boolean getCapFanAlarm() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                        "<fjTP3Kpsu.getCapFanAlarm> service not opened");

        return m_bCapFanAlarm;

    }//== end of getCapFanAlarm() method ===============================

    /**
     * This method checks whether the PSU supports heat alarms
     *
     * @throws JposException        101 - JPOS_E_CLOSED
     */
    public boolean getCapHeatAlarm() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                    "<fjTP3Kpsu.getCapHeatAlarm> service not opened");

	return m_bCapHeatAlarm;

    }//=== end of getCapHeatAlarm() method =============================

    /**
     * This method gets whether or not the device can report on its powerStates.
     *
     * @return     reference to the ability of the device to report power state
     *             JPOS_PR_NONE (0)		- Device cannot report on any power states
     *             JPOS_PR_STANDARD (1)	- Device can report whether power is on or not
     *             JPOS_PR_ADVANCED (2) - Device can report power on, off and offline states
     *
     * @throws JposException        <code> 101 - JPOS_E_CLOSED </code>
     */
    public int getCapPowerReporting() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjTP3Kpsu.getCapPowerReporting()> service not opened");

        return m_iCapPowerReporting;

    }//== end of getCapPowerReporting() method =====================================================

    /**
     * This method checks whether the PSU device supports the QuickCharge operation.
     *
     * @throws JposException        101 - JPOS_E_CLOSED
     */
    public boolean getCapQuickCharge() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                            "<fjTP3Kpsu.getCapQuickCharge> service not opened");

        return m_bCapQuickCharge;

    }//== end of getCapQuickCharge() method ========================================================

    /**
     * This method checks whether the POSPower device service supports the shutdownPOS method.
     *
     * @return    a Boolean value as below
     *             <UL>
     *             <LI> true -  POSPower device service supports the shutdownPOS method.</LI>
     *             <LI> false - POSPower device service does not supports the shutdownPOS method.</LI>
     *             </UL>
     *
     * @throws JposException        <code> 101 - JPOS_E_CLOSED </code>
     */
    public boolean getCapShutdownPOS() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getCapShutdownUPS> service not opened");

        return m_bCapShutdownPOS;

    }//== end of getCapShutdownPOS() method ==============================================

    /**
     * This method gets the bit mask of UPS charge states the device can report.
     *
     * @throws JposException        101 - JPOS_E_CLOSED
     */
    public int getCapUPSChargeState() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getUPSChargeState> service not opened");

        return m_iCapUPSChargeState;

    }//== end of getCapUPSChargeState()

    /**
     * This method gets the text describing the result of the last checkHealth call
     *
     * @throws JposException
     */
    public String getCheckHealthText ()throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getCheckHealthText()> service not opened");

        return m_strCheckHealthText;

    }//== end of getCheckHealthText() method =================================

    /**
     * This method gets current device claim status
     *
     * @return    logic status contains claim status
     *            true  - device claim
     *            false - device not claim
     *
     * @throws JposException, JPOS_E_CLOSED
     */
    public boolean getClaimed()throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getClaimed> service is not opened");

        return m_bClaimed;

    }//== end of getClaimed() method ===========================================

    /**
     * This method retrieves properties set in JPOS jcl files
     *
     */
    protected void getConfig( JposEntry je ){

    	String m_strTrace_Enable = "false";

	super.getConfig( je );

        if( je != null ){

            // check property "PowerFailDelayTime",
            if( je.hasPropertyWithName( "PowerFailDelayTime" ) )
            {

                // The value must be a decimal string. Any other value throws NumberFormatException
                // out of getConfig.
                m_iPowerFailDelayTime = new Integer( (String) je.getPropertyValue( "PowerFailDelayTime" ) ).intValue();
            }

            if(    m_iEnforcedShutdownDelayTime>0
                && m_iEnforcedShutdownDelayTime <= m_iPowerFailDelayTime ){

                    // A power-fail delay that is not shorter than the enforced delay is cut to a
                    // tenth of it. For example, an enforced delay of 30000 and a power-fail delay
                    // of 40000 become 3000. This runs while m_iEnforcedShutdownDelayTime still
                    // holds its field value, so it only takes effect when that value is already
                    // positive.
                    m_iPowerFailDelayTime = m_iEnforcedShutdownDelayTime/10;

                    logMsg( " <fjTP3Kpsu.getConfig()>illegal jcl value: PowerFailDelayTime set " +
                                "longer than EnforcedShutdownDelayTime", 0 );

                    logMsg( " <fjTP3Kpsu.getConfig()>set PowerFailDelayTime to 10% of " +
                                "EnforceShutDownDelayTime: " +
                                            String.valueOf( m_iPowerFailDelayTime ), 0 );
                                                        }

	    m_bEnableTrace = false;

            // check property "trace"
            if( je.hasPropertyWithName( "trace" ) ){

                m_strTrace_Enable = (String) je.getPropertyValue( "trace" );
            }
	    // Trace is on only for the exact lowercase string "true".
	    if ("true".equals(m_strTrace_Enable))
		m_bEnableTrace = true;


        }
    }//=== end of getConfig() method =================================================

    /**
     * Returns DS control string.
     *
     * @return Description, null
     * @exception JposException
     */
    public String getDeviceControlDescription ()throws JposException{

        return m_sDeviceControlDescripton;

    }//=== end of getDeviceControlDescription() method =================================

    /**
     * Returns a version number of the Jpos Control.
     *
     * @return version number of this control object in integer format
     * @exception JposException
     */
    public int getDeviceControlVersion ()throws JposException{

        return m_iDeviceControlVersion;

    }//== end of getDeviceControlVersion() method ================================

    /**
     * This method gets the current enabled status of a POSPower device
     *
     * @throws JposException
     *                          101 JPOS_E_CLOSED
     */
    public boolean getDeviceEnabled ()throws JposException{

        //== device not open

        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                    "<fjTP3Kpsu.getDeviceEnabled> service is not opened");

        return m_bDeviceEnabled;

    }//== end of getDeviceEnabled() method =======================================

    /**
     * This method gets the description of the device service.
     *
     * @throws JposException
     */
    public String getDeviceServiceDescription ()throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                    "<fjTP3Kpsu.getDeviceServiceDescription> service not opened");

       return m_strDeviceServiceDescription;

    }//== end of getDeviceServiceDescription() method ======================================

    /**
     * This method returns the version number of the Jpos Service.
     *
     * @throws JposException
     */
    public int getDeviceServiceVersion ()throws JposException{

        return m_iDeviceServiceVersion;

    }//== end of getDeviceServiceVersion() method ========================================

    /**
     * This method gets the amount of time in milliseconds the service will wait before calling
     * shutdownPOS automatically after a <code>JPOS_PS_OFF</code> status is reported.
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     */
    public int getEnforcedShutdownDelayTime ()throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                    "<fjTP3Kpsu.getEnforcedShutdownDelayTime> service is not opened");

        return m_iEnforcedShutdownDelayTime;

    }//== end of getEnforcedShutdownDelayTime() =======================================

    /**
     * This method indicates whether intercepting event is allowed
     *
     * @return      logic reflects current FreezeEvent mode
     *              true  - JPOS client will not receive any callback from this device service
     *              false - JPOS client can be notified through callback methods if event captured
     *
     * @throws JposException
     *              101 - JPOS_E_CLOSED
     *
     */
    public boolean getFreezeEvents() throws JposException {

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                    "<fjTP3Kpsu.getFreezeEvents> service is not opened");

	return m_bFreezeEvents;

    }//== end of getFreezeEvents() method =========================================

    /**
     * This method checks the firmware version; it currently performs no I/O.
     *
     * @return                0:     check version successful
     */
    private int getFWVersion( ){

        int iResult = 0;


        return iResult;

    }//== end of getFWVersion() method =============================

    /**
     * This method retrieves the name of the underlying physical device description
     *
     * @return     reference to the name
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     *
     */
    public String getPhysicalDeviceDescription() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                        "<fjTP3Kpsu.getPhysicalDeviceDescription> service not opened");


        return  m_strPhysicalDeviceDescription;

    }//== end of getPhysicalDeviceDescription() method ================================

    /**
     * This method retrieves the name of the underlying physical device
     *
     * @return    reference to the name
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     */
    public String getPhysicalDeviceName() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                        "<fjTP3Kpsu.getPhysicalDeviceName> service not opened");

    	return m_strPhysicalDeviceName;

     }//=== end of getPhysicalDeviceName() method =============================

    /**
     * This method gets the amount of time in milliseconds the service will wait after a
     * power failure before starting the shutdown.
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     */
    public int getPowerFailDelayTime () throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                "<fjTP3Kpsu.getPowerFailDelayTime> service is not opened");

        return m_iPowerFailDelayTime;

    }//== end of getPowerFailDelayTime() =====================================

    /**
     * This method gets whether or not the client wants to be notified of PowerState events.
     *
     * @return      return one of the following values:
     *              <ul>
     *              <li>JPOS_PN_DISABLED (0): notification disabled
     *              <li>JPOS_PN_ENABLED	(1): notification enabled
     *              </ul>
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     */
    public int getPowerNotify() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjTP3Kpsu.getPowerNotify> service not opened");

    	return m_iPowerNotify;

    }//== end of getPowerNotify() method ==========================================

    /**
     * This method retrieves the current power state of the device.
     *
     * @return     reference to an integer specifying the current state.
     *              JPOS_PS_UNKNOWN (2000):  State is not known or the device is not powered
     *              JPOS_PS_ONLINE	(2001):  Device is on and operating normally
     *              JPOS_PS_OFF	(2002):      Device is off or has been powered down
     *              JPOS_PS_OFFLINE	(2003):	 Device is on but not operating normally
     *              JPOS_PS_OFF_OFFLINE	(2004):  Device is off or not operating normally
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     *         	                <code>106 - JPOS_E_ILLEGAL</code>
     */
    public int getPowerState() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getPowerState> service not opened");

        if( !m_bDeviceEnabled )
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "<fjTP3Kpsu.getPowerState> device disabled");

        return m_iPowerState;

    }//== end of getPowerState() method ========================================

    /**
     * This method gets the QuickChargeMode property.
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     *         	                <code>106 - JPOS_E_ILLEGAL</code> if QuickCharge is not supported
     */
    public boolean getQuickChargeMode() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getQuickChargeMode> service not opened");

        if( m_bCapQuickCharge ){

            return m_bQuickChargeMode;
        }
        else
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "<fjTP3Kpsu.getQuickChargeMode> property not supported!");

    }//== end of getQuickChargeMode() method ================================

    /**
     * This method gets the QuickChargeTime property.
     *
     * @throws JposException        <code>101 - JPOS_E_CLOSED</code>
     *         	                <code>106 - JPOS_E_ILLEGAL</code> if QuickCharge is not supported
     */
    public int getQuickChargeTime() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.getQuickChargeTime> service not opened");

        if( m_bCapQuickCharge ){

            return m_iQuickChargeTime;

        }
        else
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "<fjTP3Kpsu.getQuickChargeTime> property not supported!");

    }//== end of getQuickChargeTime() method ====================================

    /**
     * This method retrieves the current state of the DS
     *
     */
    public int getState(){

    	return m_iState;

    }//== end of getState() method =================================================

    /**
     * This method retrieves the current charging state.
     *
     * @return    1 full, 4 low, 8 critical
     *
     * @throws JposException, <code> JPOS_E_CLOSED, JPOS_E_NOTCLAIMED, JPOS_E_DISABLED </code>
     */
    public int getUPSChargeState() throws JposException{

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                    "<fjTP3Kpsu.getUPSChargeState> service is not opened");

        if( !m_bClaimed )
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                    "<fjTP3Kpsu.getUPSChargeState> service is not claimed");

        if( !m_bDeviceEnabled )
            throw new JposException(JposConst.JPOS_E_DISABLED,
                    "<fjTP3Kpsu.getUPSChargeState> device is not enabled");

        //== a low battery while the power has failed is reported as critical
        if( m_iUPSChargeState == 4 &&
                                    bPowerFail )
            m_iUPSChargeState = 8;

        return m_iUPSChargeState;

    }//== end of getUPSChargeState() method =================================

    /**
     * This method wrapper onto the GPIO I/O initialization method
     *
     * @throws JposException,  jposError 111, JPOS_E_FAILURE
     */
    private void initGPIOHandler() throws JposException{


        // The GPIO wrapper is created once and kept across open calls until close drops it.
        if( GPIOHandler == null ){

            //==  init GPIO Handler
            GPIOHandler = fjPSUgpiohandler.getfjPSUgpioWrapper( true );

            //== check instantiation status
            if( GPIOHandler == null )
                throw new JposException( JposConst.JPOS_E_FAILURE,
                                    "<fjTP3Kpsu.initGPIOHandler> fail to create GPIO I/O library" );

            logMsg( "  <fjTP3Kpsu.initGPIOHandler> GPIOHandler = fjPSUgpiohandler.getfjPSUgpioWrapper()" +
                    " completed.", 0 );
        }
        logMsg( "   <fjTP3Kpsu.initGPIOHandler> GPIOHandler = fjPSUgpiohandler.getfjPSUgpioWrapper()" +
                    " completed.", 0 );

    }//== end of initGPIOHandler() method ====================================

    /**
     * This method sends the power-off command to the PSU.  A positive delay is sent in
     * 10-second units; a delay of zero or less requests an immediate hard power-off.
     *
     * @param  iEnforcedShutdownDelayTime - delay shutdown time in millisecond
     *
     * @throws JposException, 111, JPOS_E_FAILURE; 106, JPOS_E_ILLEGAL if shutdown is not supported
     */
    public synchronized void killOS( int iEnforcedShutdownDelayTime ) throws JposException{

        int rc;
	int byNum10sec;
	byte byParam;

        byte command[] = new byte[ 3 ];

        logMsg( " <fjTP3Kpsu.killOS> entered killOS() method", 0 );

	command[ 0 ] = 27;     // ESC
        command[ 1 ] = 1;
        command[ 2 ] = 0;

	if(m_bCapShutdownPOS)
	{
		//== check iEnforcedShutdownDelayTime validation
			if(iEnforcedShutdownDelayTime>0)
			{
				//	delay in 10-second units, rounded to the nearest unit
				byNum10sec = (byte) (iEnforcedShutdownDelayTime/10000);
				// The delay is rounded to the nearest 10-second unit: 25000 ms gives 2 + 1 = 3
				// units and 24999 ms gives 2 units. The unit count is cast to a byte, so it has to
				// fit the command byte.
				byNum10sec += ( iEnforcedShutdownDelayTime % 10000 ) > 4999 ? 1 : 0;
				byParam = (byte) byNum10sec;

				command[ 2 ] = byParam;
			}
			else
			{
				//	set HARD Power OFF Flag
				command[ 1 ] = 2;

				// The hard power-off command carries the saved PM_Reg7C83 value with bit 0x02 ORed
				// in. Other bits of that register are passed through unchanged.
				byParam = (byte) ( PM_Reg7C83 | 2 );

				command[ 2 ] = byParam;
			}
        		rc = this.sendCommand( command, 3 );



			if( rc != JPOS_SUCCESS )
			{
				logMsg( " <fjTP3Kpsu.shutdownPOS> failed in sending soft shut off" +
                     				" command", 0 );

				//---- problem with sending command, throw exception
				throw new JposException(JPOS_E_FAILURE,
							"<fjTP3Kpsu.shutdownPOS> failed in sending soft shut off" +
							" command" );

												}
			// The state is set to off only after the command was sent. A later shutdownPOS then
			// reports that a shutdown is already in progress.
			m_iPowerState = JposConst.JPOS_PS_OFF;
		}
	else
	{
		System.err.println( " <fjTP3Kpsu.shutdownPOS> method not supported" );
		throw new JposException( JPOS_E_ILLEGAL,
                                    "<fjTP3Kpsu.shutdownPOS> method not supported");
	}

    }

    /**
     * This method forwards log message to super class for file output
     * @param iLevel   logging level
     * @param msg      message being logged
     */
    public void logMsg(String msg,int iLevel)
    {
        super.logMsg(msg,iLevel);
    }

    /**
     * This method opens the service and initializes the state information, JPOS method.
     *
     * @param strLogicalName specifies the logical name used to initialize the service object
     * @param evtCallBacks specifies the event source that receives JposService DS events
     *
     * @throws JposException DS error caught on instantiation
     */
    public void open(String strLogicalName,EventCallbacks evtCallBacks )
        throws JposException{

        //==== service must not be open already
        if( m_iState != JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "<fjTP3Kpsu.open> service already opened");

        //== restore default system configuration from JCL
        getConfig( jposEntry );

        //== instantiate GPIO I/O to auto block DS if unable to load I/O library
        initGPIOHandler();

        //== allow user to register caller back
        m_callBacks = evtCallBacks;

        //== initialize data queue
        if( PSUInputQueue == null )
            PSUInputQueue = new Vector();



        //==== Initiate device attributes

        //== initialize DeviceEnable to false
        m_bDeviceEnabled = false;

	//== initialize Claimed to false
	m_bClaimed = false;

	//== initialize FreezeEvent mode to false
	m_bFreezeEvents = false;

        //== A boolean value that indicate DS is in terminate mode
        m_bTerminated = false;


        //==== Create Semaphore and event
        //---- create semaphore object
            m_Semaphore1 = new semhandle();
             m_Semaphore2 = new semhandle();
            //---- create event object
             m_EvtWaitResponse = new eventhandle( false, true );
             // These two events go into semaphore 2 in this order. The worker tests bit 1 for the
             // first and bit 2 for the second.
             m_EvtStatusQueued = new eventhandle( false, false );
	     m_EvtStatusTimedOut = new eventhandle( false, false );
            //---- assign event object into event array
            m_Sem1Events = new eventhandle[1];
            m_Sem1Events[ 0 ] = m_EvtWaitResponse;

            m_Semaphore1.setSemaphore( m_Sem1Events );

            //---- assign event object into event array
            m_Sem2Events = new eventhandle[2];
            m_Sem2Events[ 0 ] = m_EvtStatusQueued;
	    m_Sem2Events[ 1 ] = m_EvtStatusTimedOut;

            m_Semaphore2.setSemaphore( m_Sem2Events );



	//== preset all properties to JPOS defaults

	m_bCapShutdownPOS  = false;

	 m_bCapQuickCharge =  false;
	 m_bQuickChargeMode=  false;
	 // -1 marks QuickChargeTime as not set. It is only readable when CapQuickCharge is true.
	 m_iQuickChargeTime = -1;
	 // 9 is the mask 1 | 8: the full and critical charge states.
	 m_iCapUPSChargeState = 9;      // full | critical

	 m_iCapPowerReporting = JposConst.JPOS_PR_ADVANCED;
	 m_iPowerNotify = JposConst.JPOS_PN_ENABLED;

        m_bCapFanAlarm = false;
		// The heat alarm capability follows the fan alarm capability, so both stay false after
		// open.
		m_bCapHeatAlarm = m_bCapFanAlarm;

	//== set up powerstate alarm flags
	bCPUFanAlarm = false;
	bFanAlarm = false;
	bLithiumLow = false;
	bLeadBatteryLow = false;
	bPowerFail  = false;
	bChargerLow = false;
	bExtFanAlarm = false;



        //---- start worker thread
        new Thread( this ).start();

        //---- set state flag to indicate service has been openned
        m_iState = JposConst.JPOS_S_IDLE;


    }//== end of open() method =======================================


    /**
     * This method processes the charger low alarm: the UPS charge state is set to
     * low (4) and a status update event with the same value is fired.
     */
    private int processChargerChargingAlarm()
    {

	     // Any charger alarm sets the charge state to low (4) and fires the same value as its
	     // status.
	     bChargerLow = true;
			m_iUPSChargeState = 4;



	    //--- fire the status update to caller
	    fireStatusUpdateEvent( 4 );


			logMsg(" <fjTP3Kpsu.processChargerChargingAlarm> fired UPS_LOW"+
			    " status update event",0);

			return m_iUPSChargeState;

			}

    /**
     * This method processes CPU fan alarm message.
     */
    private int processCPUFanAlarm()
    {

	int iShutdownDelayTime;

	// The CPU fan alarm is tied to the heat alarm capability. It returns ILLEGAL and fires nothing
	// while that capability is false.
	if( !m_bCapHeatAlarm )
	{
		return JPOS_E_ILLEGAL;
	}
	//--- fire fan stop status update
	fireStatusUpdateEvent( 15 );

	// bCPUFanAlarm is set only after killOS succeeded, so a repeated alarm does not send the
	// power-off command again.
	if( bCPUFanAlarm )
	{

		logMsg( " <fjTP3Kpsu.processCPUFanAlarm> shutdownPOS() in progress",
						              						0 );
		return JPOS_SUCCESS;


	}
	else if( m_bCapShutdownPOS || ( m_iEnforcedShutdownDelayTime>0 ) )
	{
		//== calculate shutdown wait time remaining
		iShutdownDelayTime = timeRemained( m_iEnforcedShutdownDelayTime );

		// The timer does not notify (false), so its expiry does not wake the worker thread. It
		// only serves as a countdown that timeRemained reads.
		CPUFanAlarmTimer =
					new TimingThread( this,
														iShutdownDelayTime,
														false );
		CPUFanAlarmTimer.start();

		try
		{
			killOS( m_iEnforcedShutdownDelayTime );

			bCPUFanAlarm = true;

		}


		catch( JposException e )
		{

			logMsg(" <fjTP3Kpsu.processCPUFanAlarm> shutdownPOS() error: " +
					String.valueOf( e.getMessage() ), 0);

			// The power fan flag is cleared here, not bCPUFanAlarm, which stays false after a
			// failed power-off.
			bFanAlarm = false;

			return JPOS_E_FAILURE;
		}

	}
	else
	{

		logMsg( " <fjTP3Kpsu.processCPUFanAlarm> auto shutdown is disabled", 0);
	}

	return JPOS_SUCCESS;

   }//== end of processCPUFanAlarm() method =======================================




    /**
     * This method processes the event dump bit reported by the PSU; it currently does nothing.
     *
     * @return     always 0
     *
     */
    private int processEventDump()
    {

        return 0;
    }//== end of processEventDump() method =================================================



    /**
     * This method process External Fan Alarm readed from PSU
     *
     * @return     0 on success, 111 if the shutdown command failed
     *
     */
    private int processExtFanAlarm()
    {


			// This event fires on every call, even when a shutdown is already in progress.
			fireStatusUpdateEvent( 15 );

			logMsg(" <fjTP3Kpsu.processExtFanAlarm> fired FAN_STOPPED"+
                    " status update event", 0 );

		if( bExtFanAlarm )
		{

		logMsg( " <fjTP3Kpsu.processExtFanAlarm> shutdownPOS() in progress",
                                0 );
			return JPOS_SUCCESS;

									     	}
		//--- prepare shutdown enforcement

		if( m_bCapShutdownPOS || (m_iEnforcedShutdownDelayTime>0 ) )
		{
			//== calculate shutdown wait time remaining
			int iShutdownDelayTime = timeRemained( m_iEnforcedShutdownDelayTime );

			//=== prepare the fan alarm timer
			ExtFanAlarmTimer = new TimingThread( this, iShutdownDelayTime, false );

			ExtFanAlarmTimer.start();

			try
			{

				killOS( m_iEnforcedShutdownDelayTime );

				bExtFanAlarm = true;

			}
			catch( JposException e )
			{
				logMsg(" <fjTP3Kpsu.processExtFanAlarm> shutdownPOS() error: " +
				String.valueOf( e.getMessage() ), 0);

				// The power fan flag is cleared here, not bExtFanAlarm.
				bFanAlarm = false;

				return JPOS_E_FAILURE;
			}
		}
		else
		{
			logMsg( " <fjTP3Kpsu.processExtFanAlarm> auto shutdown is disabled",
							0 );
		}

		return JPOS_SUCCESS;
	}//== end of processExtFanAlarm() method =================================================

    /**
     * This method processes lead battery low alarm
     *
     * @param      iStatus   status update value: 11 full, 13 low, 14 critical
     *
     * @return     always 0
     *
     */
    private int processLeadBatteryLow( int iStatus )
    {

	// Status 13 means low, 14 critical and 11 full. The charge state uses the JPOS values 4, 8 and
	// 1. Only 11 returns early, and the other codes go on to the shutdown checks.
	if(iStatus == 13)
	{
	    m_iUPSChargeState = 4;

		fireStatusUpdateEvent( 13 );

		logMsg(" <fjTP3Kpsu.processLeadBatteryLow> fired UPS_LOW"+
	    " status update event", 0 );
		}
	    if(iStatus == 14)
	{
	    m_iUPSChargeState = 8;
		fireStatusUpdateEvent( 14 );

		logMsg(" <fjTP3Kpsu.processLeadBatteryLow> "+
			"fired UPS_CRITICAL status update event", 0 );

		}

	if(iStatus == 11)
	{
        m_iUPSChargeState = 1;
		fireStatusUpdateEvent( 11 );

	logMsg(" <fjTP3Kpsu.processLeadBatteryLow> fired UPS_FULL"+
			" status update event", 0 );

	return JPOS_SUCCESS;
		}
    if(bLeadBatteryLow)
    {
		logMsg( " <fjTP3Kpsu.processLeadBatteryLow> shutdownPOS() in progress",
				0 );

		return JPOS_SUCCESS;
    }
    //---- check if shutdown feature is enabled
    if( !m_bCapShutdownPOS && m_iEnforcedShutdownDelayTime<=0 )
	{
		logMsg(" <fjTP3Kpsu.processLeadBatteryLow> auto shutdown disabled", 0 );

    }
    //---- battery is low and power failed: start the timer and shut down
    else if( bPowerFail )
	{
		// This timer is built from the power-fail delay and does not notify. timeRemained uses its
		// counter to shorten other shutdown delays.
		LeadBatteryLowTimer = new TimingThread( this,
											   												m_iPowerFailDelayTime,
										   													false );
        LeadBatteryLowTimer.start();



		try
		{
			fireStatusUpdateEvent( 14 );

			logMsg(" <fjTP3Kpsu.processLeadBatteryLow> fired UPS_CRITICAL"+
		    " status update event", 0 );

			killOS( m_iEnforcedShutdownDelayTime );

			bLeadBatteryLow = true;
		}
		catch( JposException e )
		{
			logMsg(" <fjTP3Kpsu.processLeadBatteryLow> shutdownPOS() error: " +
			String.valueOf( e.getMessage() ), 0);

			// The flag stays false after a failed power-off, so the next low-battery report tries
			// again.
			bLeadBatteryLow = false;
				}
			}
    	return JPOS_SUCCESS;
		}//== end of processLeadBatteryLow() method =================================================




    /**
     * This method processes lithium battery low alarm
     *
     * @return     always 0
     *
     */
    private int processLithiumBatteryLow()
    {

		fireStatusUpdateEvent( 120 );

		logMsg(" <fjTP3Kpsu.processLithiumBatteryLow> fired FJ_LITHIUM_LOW"+
	    	" status update event", 0 );



        return JPOS_SUCCESS;
    }//== end of processLithiumBatteryLow() method =================================================




    /**
     * This method process Power Fail status readed from PSU
     *
     * @return     0 (JPOS_SUCCESS), or 111 (JPOS_E_FAILURE) if shutdown failed
     *
     */
    private int processPowerFail()
    {

    	//--- if property not supported, do nothing
    	if((m_iCapPowerReporting == JposConst.JPOS_PR_NONE)||
				   m_iPowerNotify == JposConst.JPOS_PN_DISABLED)
    	{
	    	m_iPowerState = JposConst.JPOS_PS_UNKNOWN;
	    	return JPOS_SUCCESS;
    	}
     	//-- automatic shutdown not available: report power off only
    	else if((!m_bCapShutdownPOS) ||
                               (m_iEnforcedShutdownDelayTime == 0))
    	{
			// notif for status
			m_iPowerState = JposConst.JPOS_PS_OFF;
			fireStatusUpdateEvent( JposConst.JPOS_PS_OFF );
			bPowerFail  = true;
			bPowerOffEventFired = true;

			logMsg(" <fjTP3Kpsu.processPowerFail> auto shutdown is disabled" +
	                 	". Please exit and manually power off the system" +
						" or call shutdownPOS() to shutdown", 0 );

		    return JPOS_SUCCESS;
    	}
    	// A shutdown timer is already running, so a repeated power-fail report must not start a
    	// second one.
    	if(bPowerFailShutDown){

               logMsg(" <fjTP3Kpsu.processPowerFail> shutdown() started, skip this process", 0 );

               return JPOS_SUCCESS;
          }

	if(bPowerFail)
	{
		// While power is still failed, this step only goes on once PFTimer has run out. Until then
		// each status packet returns at once.
		if(PFTimer.timedOut)
		{

 			PFTimer = null;

			try
			{
				if((m_iPowerFailDelayTime) > 0)
				{
					fireStatusUpdateEvent( JposConst.JPOS_PS_OFF );
					bPowerOffEventFired = true;

					 logMsg(" <fjpus.processPowerFail() fired Power Off "+
	                                         "Status update event", 0);
				}

		        logMsg(" <fjpus.processPowerFail() call shutdown()", 0);
				// The enforced delay is shortened by the power-fail delay that has already passed.
				// For example, 60000 - 20000 starts a 40000 ms shutdown timer.
				shutdown( m_iEnforcedShutdownDelayTime - m_iPowerFailDelayTime);
				return JPOS_SUCCESS;
		     	}//-- end of try block
			catch( JposException e )
			{
				// -- problem shutdown POS, tell application to logout
				logMsg(" <fjTP3Kpsu.processPowerFail> shutdown() error: " +
				String.valueOf( e.getMessage() ), 0 );

				System.err.println(" <fjTP3Kpsu.processPowerFail> shutdown() error: " +
				String.valueOf( e.getMessage() ));

				System.err.println(" <fjTP3Kpsu.processPowerFail> Please shutdown the " +
				    "system immediately!!!");

				return JPOS_E_FAILURE;

			}//-- end of catch block
		}//-- end of pftimer expired logic block
		else
		{
			return JPOS_SUCCESS;
		}
	}//--- end of bPowerFail logic block

	//---- check if UPS shutdown feature is enabled, skip if not
	if( m_bCapShutdownPOS )
	{

		//== calculate shutdown wait time remaining
		int iShutdownDelayTime = timeRemained( m_iPowerFailDelayTime );

		logMsg("< fjTP3Kpsu.processPowerFail> start PFTimer, timeRemained " +
					String.valueOf( iShutdownDelayTime ),0 );

		// A zero or negative remaining time starts no PFTimer. The zero case is handled below by
		// an immediate shutdown call.
		if( iShutdownDelayTime>0 )
		{

			//------------------------------------------------------------------
			//               PFTimer signals m_EvtStatusTimedOut when the
			//               power fail delay time expires.
			//------------------------------------------------------------------
			PFTimer = new TimingThread( this, iShutdownDelayTime,  true);
			PFTimer.start();

			System.out.println( " <fjTP3Kpsu.processPowerFail> PFTimer started. " +
				"PowerFailDelayTime: " + String.valueOf( iShutdownDelayTime ));
	  	}
		//---- battery low as well: shut down the system quickly
		if(bLeadBatteryLow)
		{
			logMsg(" <fjpus.processPowerFail() fired UPS CRITICAL status"+
			" update event", 0 );

		   	fireStatusUpdateEvent( 14 );

		    try
		    {
				 logMsg( " <fjTP3Kpsu.processPowerFail> LeadBatteryLow and "+
						 "Power Failed, shutdownPOS()", 0 );

				shutdown(m_iEnforcedShutdownDelayTime);
				bPowerFail = true;

	   		 }
	   		catch( JposException e )
	   		{
				logMsg( " <fjTP3Kpsu.processPowerFail> LeadBatteryLow, shutdownPOS() error: " +
				String.valueOf( e.getMessage() ),0 );

				System.err.println(" <fjTP3Kpsu.processPowerFail>" +
				    " shutdown() error: " + String.valueOf( e.getMessage() ));

				System.err.println(" <fjTP3Kpsu.processPowerFail> Please shutdown" +
				    " the system immediately!!!");
	   		}
         }
		//---- battery still ok, hold on to backup battery and issue warning
		else
		{
			bPowerFail = true;

			m_iPowerState = JposConst.JPOS_PS_OFF;

			// A power-fail delay of zero means no grace period on the backup battery, so the OFF
			// event is fired and the shutdown timer starts right away.
			if(m_iPowerFailDelayTime == 0)
			{
				System.out.println( " <fjTP3Kpsu.processPowerFail>" +
									" shutdown delay time set as 0," +
				    			" call shutdonw()" );

				logMsg( " <fjTP3Kpsu.processPowerFail>" +
						" shutdown delay time set as 0," +
				    	" call shutdonw(0)" ,0);

				 fireStatusUpdateEvent( JposConst.JPOS_PS_OFF );

				 bPowerOffEventFired = true;

				   try
				   {
					   shutdown( m_iEnforcedShutdownDelayTime);
				   }
				   catch(JposException e)
				   {
						logMsg(" <fjTP3Kpsu.processPowerFail> shutdownPOS() error: " +
						String.valueOf( e.getMessage() ), 0);

						System.err.println(" <fjTP3Kpsu.processPowerFail>" +
						" shutdown() error: " + String.valueOf( e.getMessage() ));

						System.err.println(" <fjTP3Kpsu.processPowerFail>" +
						" Please shutdown the system");
				  }

			}

			logMsg(" <fjTP3Kpsu.processPowerFail> Power Failed. Holding on by the Backup Battery",0 );

			System.out.println(" <fjTP3Kpsu.processPowerFail> Power Failed. Holding on by the Backup Battery");
		}
	}
	//--- auto shutdown feature not supported, do nothing
	else
	{
		    logMsg( " <fjTP3Kpsu.processPowerFail> auto shutdown is disabled", 0 );

	}
	System.out.println( " <fjTP3Kpsu.processPowerFail> exit");

        return JPOS_SUCCESS;
    }//== end of processPowerFail() method =================================================


    /**
     * This method processing PSU Fan alarm. When fired, a status update event with
     * Data value 15 (fan stopped) is fired.
     */
    private int processPowerFanAlarm()
    {


		// This returns ILLEGAL before any event while the fan alarm capability is false.
		if( !m_bCapFanAlarm )
		{
			return JPOS_E_ILLEGAL;
		}
		//--- shutdown already in progress, do nothing
		if( bFanAlarm )
		{
			logMsg( " <fjTP3Kpsu.processFanAlarm> shutdownPOS() in progress",
					                       						0 );
			return JPOS_SUCCESS;
		}


		//--- fire fan stop status update
		fireStatusUpdateEvent( 15 );

		logMsg(" <fjTP3Kpsu.processFanAlarm> fired FAN STOPPED status"+
				" update event", 0 );

		//---- check if UPS shutdown feature is enabled. If enabled, try shutdown
		//         If not enabled, skip, will do nothing.
		if( m_bCapShutdownPOS || (  m_iEnforcedShutdownDelayTime > 0 ) )
		{

		    //=== calculate shutdown wait time remaining
		    int  iShutdownDelayTime = timeRemained( m_iEnforcedShutdownDelayTime );

		    //=== prepare fan alarm shutdown timer
		    PowerFanAlarmTimer = new TimingThread( this, iShutdownDelayTime, false);

			PowerFanAlarmTimer.start();



			try
			{
		    	//=== start the shutdown timer for the remaining time

		    	shutdown( iShutdownDelayTime );

		    	bFanAlarm = true;

		        }
			catch( JposException e )
			{
				logMsg(" <fjTP3Kpsu.processFanAlarm> shutdownPOS() error: " +
				String.valueOf( e.getMessage() ), 0 );

				bFanAlarm = false;
		      	}
					}
		else
		{
			logMsg( " <fjTP3Kpsu.processFanAlarm> auto shutdown is disabled", 0 );
		}

		return JPOS_SUCCESS;

       }//== end of processPowerFanAlarm() method =======================================




    /**
     * This method releases exclusive access to the device, JPOS method.
     * If a power fail shutdown is in progress, the application is notified and the
     * POS is powered off.
     *
     * @throws JposException  JPOS_E_CLOSED,     101, service is not opened
     *                        JPOS_E_NOTCLAIMED, 103, service is not claimed
     *                        JPOS_E_FAILURE,    111, fail to unsubscribe PSU service event handler
     *
     */
    public void release()throws JposException {

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                        "<fjTP3Kpsu.release> service is not opened");

        if( !m_bClaimed )
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                        "<fjTP3Kpsu.release> service is not claimed");

	// Releasing while a power-fail shutdown is pending does not wait for the timer. Status 19 is
	// sent, 100 ms is given for the application to react, and then an immediate hard power-off is
	// commanded.
	if(bPowerFailShutDown){

        	logMsg(" <fjTP3Kpsu.release> Power failed, firing Status Update Event:19", 0 );

		fireStatusUpdateEvent(19);

		try
		{
			Thread.sleep(100);
		}

		catch (Exception e)
		{
		    System.err.println(" <fjTP3Kpsu.run> Exception occurred, error: " + String.valueOf( e.getMessage() ) );
		}

		logMsg(" <fjTP3Kpsu.release> call shutdown(0)", 0);

		// A failure here throws before the GPIO subscription is dropped, and the service stays
		// claimed.
		killOS(0);

    	}

        try{

            //== unsubscribe GPIO service
            GPIOHandler.unSubscribe( 2, jposEntry );

            //==== delete data instance
            PSUCallBack = null;

	}//== end of try block
        catch( IOException ioe ){

            throw new JposException( JPOS_E_FAILURE,
                                        "<fjTP3Kpsu.release> fail to unsubscribe PSU service event handler" );
        }//== end of catch block

        synchronized( semPSUInputQueue ){

	    //== if input queue not empty, clear it
            if( PSUInputQueue.size() > 0 ){

                logMsg( "<fjTP3Kpsu.release> clear input queue, PSUInputQueue.size = " +
                                String.valueOf( PSUInputQueue.size() ), 0 );

                PSUInputQueue.removeAllElements();
            }

        }//== end of sync block

	//
	//-------------------------------------------------------------------------
	//    in all timers, set shouldRun to false so the loop will end
	//-------------------------------------------------------------------------
	//
	if( PFTimer != null)
    		PFTimer.shouldRun = false;

	if( CPUFanAlarmTimer != null)
    		CPUFanAlarmTimer.shouldRun = false;

	if( PowerFanAlarmTimer != null)
    		PowerFanAlarmTimer.shouldRun = false;

	if( LeadBatteryLowTimer != null)
    		LeadBatteryLowTimer.shouldRun = false;

	if( LithiumBatteryLowTimer != null)
    		LithiumBatteryLowTimer.shouldRun = false;

	if( ExtFanAlarmTimer != null)
    		ExtFanAlarmTimer.shouldRun = false;

	if( ChargerLowTimer != null)
    		ChargerLowTimer.shouldRun = false;

	if( ShutDownTimer != null)
    		ShutDownTimer.shouldRun = false;
	
        //== set claim flag to false
        m_bClaimed = false;

    }//== end of release () method ===========================

    /**
     * Worker loop: waits for queued PSU status packets or timer expiry and
     * processes the reported power status.
     *
     */
    public void run(){

        int iEvtIndex = 0;

	int iResult = 0;

	int iPSUStatus = 0;



            while( !m_bTerminated ){

                //== wait for a queued packet or a timer expiry
                logMsg( " <fjTP3Kpsu.run> m_Semaphore2.waitForMultipleObjects(-1)", 0 );
                iEvtIndex = m_Semaphore2.waitForMultipleObjects( -1 );

                logMsg( " <fjTP3Kpsu.run> m_Semaphore2 released by Object: iEvtIndex " +
                		iEvtIndex +
                		" m_bTerminated: " + m_bTerminated +
                		" m_bFreezeEvents: " + m_bFreezeEvents, 0);


                //== if device is terminated, break out
                if( m_bTerminated )
                    break;

                // While events are frozen the loop goes back to waiting without taking packets off
                // the queue or resetting the event. Queued packets are kept for after the freeze.
                if( m_bFreezeEvents ){
                    continue;
                }

                // The return value is tested as a bit mask: bit 1 means a status packet was queued
                // and bit 2 means a notifying timer expired. When both are set, the queued packet
                // is handled first and the timeout waits for a later pass.
                if( ( iEvtIndex & 1 )==1 ){     // status packet queued


                    synchronized( semPSUInputQueue ){


                        //== if queue size 0, continue to monitoring
                        if( PSUInputQueue.size() <= 0 ){

                            logMsg( " <fjTP3Kpsu.run> PSUInputQueue.size() = " +
                                        String.valueOf( PSUInputQueue.size() ), 0 );

                            synchronized( semSem2Access ){
                                // The event is reset when the queue is empty, so the wait does not
                                // return at once and spin the loop.
                                m_Semaphore2.resetEvent( m_EvtStatusQueued );
                            }
                            continue;
                        }

                        //== if data returned
                        Object obj =  PSUInputQueue.firstElement();

                        byte[] byGPIOResponse = (byte []) obj;

                        logMsg( " <fjTP3Kpsu.run> received data packet length: " +
                                String.valueOf( byGPIOResponse.length ), 0 );

                        //== iterate byte array and show content
                        for( int i=0; i<byGPIOResponse.length; i++ ){

                            String s = byteToHex( byGPIOResponse[ i ] );

                            logMsg( " <fjTP3Kpsu.run> received data packet["+
                                            i + "]:"+s, 0 );

                        }//== end of for loop

                        //== remove element from queue
                        PSUInputQueue.removeElementAt( 0 );

			//
			//-----------------------------------------------------------
			//      anything but a power status packet is treated as
			//      an unsolicited response
			//-----------------------------------------------------------
			//
			 if( (byGPIOResponse[1]) != 5 ){

                            buildDirectIOEvent( byGPIOResponse );

                            logMsg( "  <fjTP3Kpsu.run> received "+
                                    "unsolicite response data packet", 0 );
                            continue;
	                }
			
			//
			//------------------------------------------------------------
			//      analyze power status sent by PSU; save last status first
			//------------------------------------------------------------
			//
			  iPriStatus = iPSUStatus;

                       	 // The four status bytes 3 to 6 are packed into one int, byte 3 highest.
                       	 // For example, bytes 00 00 00 08 give 0x08, which has the power-fail bit
                       	 // set. Each byte is added as a signed Java byte, so the packet must hold
                       	 // at least seven bytes.
                       	 iPSUStatus = (int)byGPIOResponse[3];
			 iPSUStatus <<= 8;
			 iPSUStatus += (int)byGPIOResponse[4];
			 iPSUStatus <<= 8;
			 iPSUStatus += (int)byGPIOResponse[5];
			 iPSUStatus <<= 8;
			 iPSUStatus += (int)byGPIOResponse[6];

                         logMsg( "  <fjTP3Kpsu.run> Previous P.I.Status:"+
                                 		 Integer.toHexString(iPriStatus), 0 );

                         logMsg( "  <fjTP3Kpsu.run> received P.I.Status:"+
                                 		 Integer.toHexString(iPSUStatus), 0 );


			}//== end of synch block							

		}//== end of status queued logic block
                else if( ( iEvtIndex & 2 )==2  ){     // timer expired


                    synchronized( semPSUInputQueue ){

                            logMsg( " <fjTP3Kpsu.run> bPowerFailShutDown = "+
                                                String.valueOf(bPowerFailShutDown), 0 );


			     // This is a timer expiry during a shutdown. Only the shutdown timer's own expiry
			     // powers off. An expiry from another notifying timer just clears the event so the
			     // wait does not return at once again.
			     if(bPowerFailShutDown)
			     {
				logMsg( " <fjTP3Kpsu.run> ShutDown has been Started", 0);

				/****************************************************
				The shutdown timer may still be alive after the shutdown
				was started, so only power off when it has actually
				timed out.
				****************************************************/	

				if(ShutDownTimer != null && ShutDownTimer.timedOut)
				{
					logMsg( " <fjTP3Kpsu.run> notify the application befoer shutdown: 19", 0);

					// Status 19 goes out before power-off, with 100 ms for the application to act,
					// the same as in release.
					fireStatusUpdateEvent(19);

					try
					{
						Thread.sleep(100);
					}

					catch (Exception e)
					{
						System.err.println(" <fjTP3Kpsu.run> Exception occurred, error: " + String.valueOf( e.getMessage() ) );
					}

				       try 
				       {

					logMsg( " <fjTP3Kpsu.run> befoer calling killOS(0)", 0);
					killOS(0);
					continue;
				   }
				   catch(JposException e)
				   {
						logMsg( " <fjTP3Kpsu.run> failed in accessing killOS(0)", 0);

					System.err.println(" <fjTP3Kpsu.run> failed in accessing killOS(0): " +
					String.valueOf( e.getMessage() ));
				      // The worker thread ends here if the power-off command fails, and no further
				      // packets are processed.
				      return;
					}
				}
				else
				{

					logMsg(" <fjTP3Kpsu.run> resetEvent m_EvtStatusTimedOut",0);

					synchronized( semSem2Access ){
						m_Semaphore2.resetEvent( m_EvtStatusTimedOut );
					}
					continue;
				}	
			   }
			   else
			   {

			       logMsg( " <fjTP3Kpsu.run> statusTimedOut",0);

				// A timeout outside a shutdown has no new packet. The last status is analysed
				// again so that a running PFTimer that has now timed out can move processPowerFail
				// on to shutdown.
				iPriStatus = iPSUStatus;

				synchronized( semSem2Access ){
					m_Semaphore2.resetEvent( m_EvtStatusTimedOut );
				}
			   }
		       }  //== end of treating TIME OUT event


		   }
		   else
		   {
		       logMsg( " <fjTP3Kpsu.run> m_semaphore2 activated by object - iEvtIndex:"+String.valueOf(iEvtIndex), 0);

			System.out.println( " <fjTP3Kpsu.run> m_semaphore2 activated by object - iEvtIndex:"+String.valueOf(iEvtIndex));

			System.out.println( " <fjTP3Kpsu.run> where the object defined?" );
		   }

		   logMsg(" <fjTP3Kpsu.run> start analyzing iPSUStatus",0);

                         // With power reporting off, any status is ignored and the state reads as
                         // unknown. The wait-response signal below is still given.
                         if((m_iCapPowerReporting == JposConst.JPOS_PR_NONE) ||
                                         (m_iPowerNotify == JposConst.JPOS_PN_DISABLED))
			{

                           	logMsg(" <fjTP3Kpsu.run> CapPowerReporting set as JPOS_PR_NONE, or PowerNotify set as"+
                                        " Disabled",0);

				logMsg(" <fjTP3Kpsu.run> power status will not be reported.",0);

				m_iPowerState = JposConst.JPOS_PS_UNKNOWN;

			}	
			else
			{

                 logMsg(" <fjTP3Kpsu.run> start analyzing status: "+Integer.toHexString(iPSUStatus), 0);

		 //
		 // -----------------------------------------------------------
		 // check the power fail bit (0x08), determine power state
		 // -----------------------------------------------------------
		 //
		 if((iPSUStatus & 8) == 8 )
		 {

		    // Power fail is handled once, on the first packet that shows it. Later packets with
		    // the bit still set are skipped while bPowerFail is true.
		    if(!bPowerFail)
		    {

						    logMsg( "  <fjTP3Kpsu.run> Power Fail is on ", 0 );

			 	iResult = processPowerFail();

		    	if( iResult > 0 )
			{

						    logMsg( "  <fjTP3Kpsu.run> processPowerFail failed,"+
					    	" error code: " +
							String.valueOf( iResult ), 0 );

			}
		    }

		}
		else
		{
                           //== power is back
                        if( bPowerFail )
                        {
                               System.out.println( "  <fjTP3Kpsu.run> Power is back from PF " );

                               logMsg( "  <fjTP3Kpsu.run> Power is back from PF ", 0 );


                                bPowerFail = false;

					//
					//  --------------------------------------------------------
					//  if flag bPowerFailShutDown set, set it back to false and
					//  shutdown timer cleared
					//  --------------------------------------------------------
					//
				    if(bPowerFailShutDown)
				    {	
				    		// When power returns, the pending shutdown timer is stopped and
				    		// dropped, and the shutdown flag is cleared. A later power fail then
				    		// starts a fresh shutdown.
				    		if (ShutDownTimer != null)
				    		{
								ShutDownTimer.shouldRun = false;
								ShutDownTimer.timedOut = false;
								ShutDownTimer = null;
				    		}

                                        bPowerFailShutDown = false;
				    }

					//
					//  --------------------------------------------------------
					//              if PFTimer is still alive, stop and clear it
					//  ---------------------------------------------------------
					//
				    if(PFTimer != null)
				    {

                                        PFTimer.shouldRun = false;
                                        PFTimer.timedOut = false;
                                        PFTimer = null;
				    }
					//
					//	-----------------------------------------
					//        	tell the top layer
					//	-----------------------------------------
					//

			     		m_iPowerState = JposConst.JPOS_PS_ONLINE;

			     	   	// ONLINE is reported only if an OFF event went out earlier, so a power
			     	   	// fail that was never reported produces no event when it ends.
			     	   	if(bPowerOffEventFired)
			     	   	{

		                          	fireStatusUpdateEvent( JposConst.JPOS_PS_ONLINE );
			     		  	bPowerOffEventFired = false;
			     	   	}


				}

		}//== end of power fail bit check block


		   //
		   // ---------------------------------------------------------------
		   //   supervisor battery bit (0x10) changed: determine whether the
		   //   supervisor battery is OK
		   // ---------------------------------------------------------------
		   //
		   if(((iPriStatus^iPSUStatus) & 0x10) == 0x10 ) {

                         if((iPSUStatus & 0x10) == 0x10 ) {

				logMsg( "  <fjTP3Kpsu.run> (iPriStatus & PIS_POWERFAIL ) = " +
							   String.valueOf(iPriStatus & 8), 0 );

                                logMsg( "  <fjTP3Kpsu.run> (iPSUStatus & PIS_POWERFAIL ) = " +
							   String.valueOf(iPSUStatus & 8), 0 );

				//--- if previous result indicates power failed and current result
				//    indicates power okay, this may be caused by voltage fluctation
				//    ignore this event.
			    if((iPriStatus & 8) == 8 && (iPSUStatus & 8) != 8 )
				{
						iPSUStatus  &= ~0x10;
			  	}
			    else
				{
						// 14 marks the battery critical and can start a shutdown if power has also
						// failed. 11 below marks it full again.
						processLeadBatteryLow(14);
				}

		     }else{

				processLeadBatteryLow(11);

                       }

		     }//-- end of checking supervisor battery bit


		     //
		     // --------------------------------------------------------------
		     //          check the event dump bit (0x04)
		     //--------------------------------------------------------------
		     //
		      if( (iPSUStatus & 4) == 4){

                               logMsg( "  <fjTP3Kpsu.run> Event Dump Bit is on ", 0 );


                              iResult = processEventDump();

			       if( iResult > 0 )
			       {

						    logMsg( "  <fjTP3Kpsu.run> processEventDump failed,"+
								    " error code: " +
								    String.valueOf( iResult ), 0 );

			       }

		    }//-- end of checking event dump bit

			}//-- end of power reporting block


		// setUpGPIO and checkPSUStatus raise this flag while they wait on semaphore 1. Any packet
		// or timeout processed here releases that wait.
		if(bWaitResponseMode)
		{

			synchronized( semSem1Access ){
                          m_Semaphore1.setEvent( m_EvtWaitResponse );
			}
		}

                }//== end of busy waiting loop



    }//== end of run() method ====================================================

    /**
     * This method sends command and parameter bytes to PSU device
     *
     * @param  byCommand  array of byte representing the command bytes
     * @param  iOutputLen number of bytes to send
     *
     * @return int: command execution result, 0 success, non-0 fail
     *
     */
    private synchronized int sendCommand( byte [] byCommand, int iOutputLen ){

        //== init result code to success
	int rc = 0;

	try
	{
	    	logMsg( " <fjTP3Kpsu.sendCommand> command[1]: "+
					String.valueOf( byCommand[1] ), 0 );

	    	logMsg( " <fjTP3Kpsu.sendCommand> command[2]: "+
					String.valueOf( byCommand[2] ), 0 );

		logMsg( " <fjTP3Kpsu.sendCommand> command length: "+
			String.valueOf( Integer.toString( iOutputLen ) ), 0 );



		//== output bytes to device and return with writen byte count
		logMsg( " <fjTP3Kpsu.sendCommand> before calling outputGPIODevice()", 0);
		rc = GPIOHandler.outputGPIODevice( 2,
                                                    					  byCommand,
							      						  iOutputLen );

		logMsg( " <fjTP3Kpsu.sendCommand> bytes return after outputGPIODevice(): "+
					String.valueOf( rc ), 0 );

		// Success is returned whatever byte count outputGPIODevice reported. Only an IOException
		// counts as failure.
		return JPOS_SUCCESS;

	}
	catch( IOException io )
	{

		System.err.println("  <fjTP3Kpsu.sendCommand> IOException= "+
	    	String.valueOf( io.getMessage() ));

	    	return JPOS_E_FAILURE;

	}
	}//== end of sendcommand() method ===================================================

    /**
     * This method switches the GPIO mode; it currently performs no I/O.
     *
     * @param   bEnable  true to enable GPIO mode, false to disable it
     * @return  always 0 (success)
     *
     */
    private synchronized int setGPIOMode( boolean bEnable )
    {
    		//--- always return success
    		return JPOS_SUCCESS;


    }//== end of setGPIOMode() method ==============================

    /**
     * This method selects the CRAM execute mode; it currently performs no I/O.
     *
     * @return  always 0
     */
    private synchronized int setCRAMExecMode(  ){

        int iResult = 0;


        return iResult;

    }//== end of setCRAMExecMode() method =======================================

    /**
     * This method selects the given CRAM execute mode; it currently performs no I/O.
     *
     * @param  byExecuteModeCode  execute mode
     *
     * @return  always 0
     */
    private synchronized int setCRAMExecMode( byte byExecuteModeCode ){

        int iResult = 0;



        return iResult;

    }//== end of setCRAMExecMode() method =======================================


    /**
     * This method enables or disables the device.
     *
     * @param  bEnabled - enable and disable device
     *
     * @throws JposException - iError - JPOS_E_CLOSED,
     *                                  JPOS_E_NOTCLAIMED,
     *                                  JPOS_E_FAILURE
     */
    public void setDeviceEnabled( boolean bEnabled ) throws JposException {

	int rc = 0;

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                "<fjTP3Kpsu.setDeviceEnabled> service is not opened");


        //== device not claimed
        if( !m_bClaimed )
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                                    "<fjTP3Kpsu.setDeviceEnabled> service is not claimed");

        //
        // ------------------------------------------------------------------
        //     if set Device Enable to true, set up the PSU
        // -----------------------------------------------------------------
        //
        if( bEnabled ){

            // Enabling starts from a full charge state, so an earlier low or critical state is not
            // carried over.
            m_iUPSChargeState = 1;

            rc = setUpGPIO();

	    //--- PSU connection error, throw exception
	    if(  rc != JPOS_SUCCESS )
	    {
	    	logMsg(" <fjTP3Kpsu.setDeviceEnabled> failed in processing setUpGPIO()", 0 );


			throw new JposException( JPOS_E_FAILURE,
					"<fjTP3Kpsu.open> open() failed in processing setUpGPIO()" );
	    }
	    // The state is set online only after setup succeeded. On failure the exception leaves
	    // DeviceEnabled unchanged.
	    m_iPowerState = JposConst.JPOS_PS_ONLINE;

        }

        //--- set DeviceEnable property
        m_bDeviceEnabled = bEnabled;

        // An event goes out only when enabling with notification on. Disabling fires nothing.
        if( m_iPowerNotify == JposConst.JPOS_PN_ENABLED && m_bDeviceEnabled){

	      //===  notify client power state
            if( m_iPowerState == JposConst.JPOS_PS_ONLINE )
                fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE );
            else
                fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFFLINE );
        }

    }//== end of setDeviceEnabled() method ======================================

    /**
     * This method sets the EnforcedShutdownDelayTime property in milliseconds.
     */
    public void setEnforcedShutdownDelayTime (int iEnforcedShutdowDelayTime)
                                                            throws JposException {

    	//== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                  "<fjTP3Kpsu.setEnforcedShutdownDelayTime> service is not opened");


        //--- a negative value is not allowed
        if(iEnforcedShutdowDelayTime<0)
        {

			   	throw new JposException( JposConst.JPOS_E_ILLEGAL,
		                        "<fjTP3Kpsu.setEnforcedShutdownDelayTime>" +
		                        " illegal value, proccess aborted" );
		}

		// Zero is accepted and stored. The power-fail path treats it as no automatic shutdown and
		// only reports power off.
		if(iEnforcedShutdowDelayTime == 0)
		{

			System.out.println(  "<fjTP3Kpsu.setEnforcedShutdownDelayTime>" +
			" zero delay time assigned. Service will not performed automatic" +
			" shutdown.");

			logMsg(  "<fjTP3Kpsu.setEnforcedShutdownDelayTime>" +
			" zero delay time assigned. Service will not performed automatic" +
			" shutdown.", 0 );
		}

		m_iEnforcedShutdownDelayTime = iEnforcedShutdowDelayTime;

    }//== end of setEnforcedShutdownDelayTime() method ======================================

    /**
     * This method sets to instantiate a new event handler object
     *
     * @throws    JPOS_E_FAILURE
     */
    protected void setEventCallBack() throws JposException {

        if( PSUCallBack == null  ){
            // The same PSUEvents object is reused across claims until release drops it.
            PSUCallBack = new PSUEvents();

            if( PSUCallBack == null )
                throw new JposException( JposConst.JPOS_E_FAILURE,
                        "<fjTP3Kpsu.setEventCallBack> fail to instantiate PSUCallBack object");

        }
    }//== end of setEventCallBack() method ===============================

    /**
     * This method sets the FreezeEvents property that controls the intercepting event.
     *
     * @param   freezeEvents indicate whether dispatch event to client
     * @throws  JposException - iError - JPOS_E_CLOSED
     *
     * @see     getFreezeEvents()
     */
    public void setFreezeEvents( boolean freezeEvents ) throws JposException {

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
            throw new JposException(JposConst.JPOS_E_CLOSED,
                                        "<fjTP3Kpsu.setFreezeEvents> service is not opened");

            m_bFreezeEvents = freezeEvents;

    }//== end of setFreezeEvents() method =================================

    /**
     * This method sets the Power Interrupt mask; it currently performs no I/O.
     *
     * @param   param - the value used to be initialized as Int Enable Reg bits
     *
     * @return  always 0
     *
     */
    private synchronized int setIntMask( byte param ){

       int iResult = 0;


       return iResult;

    }//== end of setIntMask() method =======================================


    /**
     * This method sets the property PowerNotify.
     *
     *
     * @param     iPowerNotify   a new value set to the JPOS property <br>
     *                           <ul><li>  JPOS_PN_DISABLED (0): Disabled
     *                               <li>  JPOS_PN_ENABLED	(1): Enabled
     *                           </ul>
     * @throws    JposException - iError - 101 - JPOS_E_CLOSED,
     *                                 106 - JPOS_E_ILLEGAL<br>
     */
    public void setPowerNotify( int iPowerNotify ) throws JposException {

	//--- check whether PowerNotify be supported

	if(  (m_iCapPowerReporting == JposConst.JPOS_PR_NONE)
		&&
		(iPowerNotify == JposConst.JPOS_PN_ENABLED))
	{
			throw new JposException( JPOS_E_ILLEGAL,
                        "<fjTP3Kpsu.setPowerNotify> not supported" );
	}
	//== device not open
	if( m_iState == JposConst.JPOS_S_CLOSED )
		throw new JposException(JposConst.JPOS_E_CLOSED,
		   "<fjTP3Kpsu.setPowerNotify> service not opened");

	//== device enabled
        if( m_bDeviceEnabled )
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "<fjTP3Kpsu.setPowerNotify> device enabled");

	//== set new property value to the variable
	if(iPowerNotify == JposConst.JPOS_PN_DISABLED || iPowerNotify == JposConst.JPOS_PN_ENABLED)
		       m_iPowerNotify = iPowerNotify;
	else{

            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "<fjTP3Kpsu.setPowerNotify> Illegal parameter value" );
		}


    }//== end of setPowerNotify() method =================================

    /**
     * This method sets a PSU control bit; it currently performs no I/O.
     *
     * @param  byParam   bit value to be written
     *
     * @return  always 0
     *
     */
       private synchronized int setPSUBit( byte byParam ){

           int rc = 0;

           return rc;

       }//== end of setPSUBit() method =======================================


    /**
     * This method runs the PSU initialization sequence.
     * @throws JposException, JPOS_E_FAILURE
     */
    public int setUpGPIO() throws JposException {

        int iResult = 0;

        logMsg( " <fjTP3Kpsu.setUpGPIO> 1. disable GPIOmode",0);

        iResult = setGPIOMode( false );

        if( iResult != JPOS_SUCCESS ){

            logMsg( " <fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( false )",0);
            throw new JposException( JPOS_E_FAILURE,
                               "<fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( false ) " );
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> setGPIOMode( false ) completed", 0 );

        //=== pause the 500ms
        try{
            Thread.sleep( 500 );
        }
        catch( InterruptedException e ){
            System.err.println( "Thread.sleep: Exception occurred, error: " +
                    String.valueOf( e.getMessage() ));
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> 2. select exec mode", 0 );

        //== check and set execute mode which decides to execute downloaded CR
        if( m_bCRAMExec ){

            byte byExecMode = (byte) 0x02; //---- always execute downloaded CRAM program

            iResult = setCRAMExecMode( byExecMode );

            if( iResult != JPOS_SUCCESS ){

                System.err.println( " <fjTP3Kpsu.setUpGPIO> failed in setCRAMExecMode(byExecMode)" );

                logMsg( " <fjTP3Kpsu.setUpGPIO> failed in setCRAMExecMode(btExecMode)", 0 );
                throw new JposException( JPOS_E_FAILURE,
                                    "<fjTP3Kpsu.setUpGPIO> failed in setCRAMExecMode()");
            }

            logMsg( " <fjTP3Kpsu.setUpGPIO> setCRAMExecMode(" +
                    byExecMode + ") completed", 0 );
        }//== end of check if CRAM need to be written

        //=== pause the 500ms
        try{
            Thread.sleep( 500 );
        }
        catch( InterruptedException e ){
            System.err.println( "  <fjTP3Kpsu.setUpGPIO> Thread.sleep: Exception occurred, error: " +
                    String.valueOf( e.getMessage() ));
        }
	//
	//--- get and check Firmware version
	//
        logMsg( " <fjpus.setUpGPIO> 3. get Firmware version.", 0 );

        iResult = getFWVersion();

        if( iResult != JPOS_SUCCESS ){

            System.err.println(" <fjTP3Kpsu.setUpGPIO> failed in getFWVersion()");

            logMsg( " <fjTP3Kpsu.setUpGPIO> failed in getFWVersion()", 0);

            throw new JposException( JPOS_E_FAILURE,
                                "<fjTP3Kpsu.setUpGPIO> failed in getFWVersion()");
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> getFWVersion() completed",0);

	//
	//----------------------------------------------------------------------
	//   wait up to 1.5 s for a response
	//----------------------------------------------------------------------
	//
	m_Semaphore1.waitForMultipleObjects( 1500 );

	//
	//----------------------------------------------
	//             control the fan alarm
	//---------------------------------------------
	//
        logMsg( " <fjTP3Kpsu.setUpGPIO> 4. controlFanAlarmMode(3).", 0 );

        iResult = controlFanAlarmMode( 3 );

        if( iResult != JPOS_SUCCESS ){

            System.err.println( " <fjTP3Kpsu.setUpGPIO> failed in controlFanAlarmMode(3)");

            logMsg(" <fjTP3Kpsu.setUpGPIO> failed in controlFanAlarmMode(3)", 0);

            throw new JposException( JPOS_E_FAILURE,
                    "<fjTP3Kpsu.setUpGPIO> failed in controlFanAlarmMode(3)");
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> controlFanAlarmMode(mode) completed", 0);

	//=== pause the 500ms
        try{
            Thread.sleep( 500 );
        }
        catch( InterruptedException e ){
            System.err.println( "<fjTP3Kpsu.setUpGPIO> Thread.sleep: Exception occurred, error: " +
                    String.valueOf( e.getMessage() ));
        }

	//
	//--------------------------------------------------------------
	//		request the PSU status
	//--------------------------------------------------------------
	//
        logMsg( " <fjTP3Kpsu.setUpGPIO> 5. getGPIOStatus().", 0 );

        iResult = getGPIOStatus();

        if( iResult != JPOS_SUCCESS ){

            System.err.println( " <fjTP3Kpsu.setUpGPIO> failed in getGPIOStatus()");

            logMsg(" <fjTP3Kpsu.setUpGPIO> failed in getGPIOStatus()", 0);

            throw new JposException( JPOS_E_FAILURE,
                                    "<fjTP3Kpsu.setUpGPIO> failed in getGPIOStatus()");
        }


        //-------------- wait for response and resume a thread ---------------------

	bWaitResponseMode = true;

	// The wait is limited to 1.5 s, and its result is not checked, so setup goes on even if no
	// status packet arrived.
	m_Semaphore1.waitForMultipleObjects( 1500 );

	bWaitResponseMode = false;

	logMsg( " <fjTP3Kpsu.setUpGPIO> after m_Semaphore1.waitForMulitipleObjects(1500)", 0);

	//
	//-----------------------------------------------------------------
	//		check the PSU status
	//-----------------------------------------------------------------
	//
        logMsg( " <fjTP3Kpsu.setUpGPIO> 6. checkPSUStatus().", 0 );

        iResult = checkPSUStatus();

        if( iResult != JPOS_SUCCESS ){

            System.err.println( " <fjTP3Kpsu.setUpGPIO> failed in checkPSUStatus()" );

            logMsg( " <fjTP3Kpsu.setUpGPIO> failed in checkPSUStatus()", 0);

            throw new JposException(JPOS_E_FAILURE,
                                "<fjTP3Kpsu.setUpGPIO> failed in checkPSUStatus()" );
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> checkPSUStatus() completed", 0 );

	//=== pause the 500ms
        try{
            Thread.sleep( 500 );

        }
        catch( InterruptedException e ){
            System.out.println( "<fjTP3Kpsu.setUpGPIO> Thread.sleep: Exception occurred, error: "+
                    String.valueOf( e.getMessage() ));
        }

	//
	//------------------------------------------------------------------------
	//        request the PSU status again
	//------------------------------------------------------------------------
	//
        logMsg( " <fjTP3Kpsu.setUpGPIO> 7. getGPIOStatus().", 0 );
        iResult = getGPIOStatus();

        if( iResult != JPOS_SUCCESS ){

            logMsg(" <fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( false )", 0);
            throw new JposException(JPOS_E_FAILURE,
                    "<fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( false )");
        }

        bWaitResponseMode = true;

	m_Semaphore1.waitForMultipleObjects( 1500 );

	bWaitResponseMode = false;

	//
	//-------------------------------------------------------------------------
	//    enable all power interrupts
	//------------------------------------------------------------------------
	//
        logMsg( " <fjTP3Kpsu.setUpGPIO> 8. Enable all Power Interrupt Enable Register Mask.", 0 );

        // 0x7e is the interrupt enable mask passed on. setIntMask returns 0 without writing it.
        iResult = setIntMask( (byte) 0x7e );

        if( iResult != JPOS_SUCCESS ){

            logMsg(" <fjTP3Kpsu.setUpGPIO> failed in setIntMas( PIS_ALL )", 0 );
            throw new JposException( JPOS_E_FAILURE,
                    "<fjTP3Kpsu.setUpGPIO> failed in setIntMas( PIS_ALL )");
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> setIntMas( PIS_ALL ) completed", 0 );

	//=== pause the 500ms
        try{
            Thread.sleep( 500 );

        }
        catch( InterruptedException e ){
            System.out.println( "<fjTP3Kpsu.setUpGPIO> Thread.sleep: Exception occurred, error: "+
                    String.valueOf( e.getMessage() ));
        }

	//
	//--------------------------------------
	//		switch to GPIO mode
	//---------------------------------------
	//
        logMsg( " <fjTP3Kpsu.setUpGPIO> 9. setGPIOMode(true)", 0 );

        //== switch to GPIO mode ================================
        iResult = setGPIOMode( true );

        if( iResult != JPOS_SUCCESS ){

            System.err.println(" <fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( true )" );

            logMsg( " <fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( true )",0 );

            throw new JposException(JPOS_E_FAILURE,
                            "<fjTP3Kpsu.setUpGPIO> failed in setGPIOMode( true )" );
        }

        logMsg( " <fjTP3Kpsu.setUpGPIO> setGPIOMode( true ) completed", 0 );

        //=== pause the 500ms
        try{
            Thread.sleep( 500 );

        }
        catch( InterruptedException e ){
            System.out.println( "<fjTP3Kpsu.setUpGPIO> Thread.sleep: Exception occurred, error: " +
                    String.valueOf( e.getMessage() ));
        }

        return iResult;

    }//== end of setUpGPIO() method =======================================

    /**
     * This starts the shutdown timer; when it expires the worker thread notifies the
     * application and powers off the POS.
     *
     * @param iEnforcedShutdownDelayTime the number of milliseconds the CPU will be
     *                                   delayed prior to physical shutdown
     * @throws              JposException
     */
    public synchronized void shutdown(int iEnforcedShutdownDelayTime) throws JposException {

		logMsg(String.valueOf( " <fjTP3Kpsu.shutdown> Enter shutdown(" +
                                iEnforcedShutdownDelayTime + ")" ), 0);

		if(m_bCapShutdownPOS)
		{

			logMsg(String.valueOf( " <fjTP3Kpsu.shutdown> starts ShutDownTimer: " +
		                                iEnforcedShutdownDelayTime ), 0);

			//================ Set Flag =================================
			bPowerFailShutDown = true;

			//======================== start setting up shut down timer ==================
			ShutDownTimer = new TimingThread( this,
						 						     iEnforcedShutdownDelayTime,
											true);
			ShutDownTimer.start();

			// The state is set off when the timer starts. shutdownPOS then refuses a second
			// request, and timeRemained starts reading alarm timers.
			m_iPowerState = JposConst.JPOS_PS_OFF;
		}
		else{

			logMsg(" <fjTP3Kpsu.shutdown> DS does not support automatic shutdown, " +
				                "please exit now", 0);
		}

	}//== end of shutdown() method ================================================

    /**
     * This method performs the safety checks, marks the shutdown as started and
     * powers off the POS after EnforcedShutdownDelayTime.
     *
     * @throws JposException JPOS_E_CLOSED, JPOS_E_NOTCLAIMED, JPOS_E_DISABLED, JPOS_E_ILLEGAL
     */
     public void shutdownPOS()throws JposException {

        //== device not open
        if( m_iState == JposConst.JPOS_S_CLOSED )
           throw new JposException(JposConst.JPOS_E_CLOSED,
                               "<fjTP3Kpsu.shutdowPOS> service is not opened");


        //== device not claimed
        if( !m_bClaimed )
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                                "<fjTP3Kpsu.shutdownPOS> service is not claimed");

        //== device not enabled
        if( !m_bDeviceEnabled )
            throw new JposException(JposConst.JPOS_E_DISABLED,
                                "<fjTP3Kpsu.shutdownPOS> service is not enabled");

	// check  whether call is allowed
	if(!m_bCapShutdownPOS)
	{
		//== throw exception if CapShutdownPOS not supported
           throw new JposException(JposConst.JPOS_E_ILLEGAL,
                   "<fjTP3Kpsu.shutdownPOS> method is not supported. CapShutdownPOS=false");

	}

        //== check if shutdownPOS already in progress
        if( m_iPowerState == JposConst.JPOS_PS_OFF ){

           // An existing shutdown is reported as an exception carrying the success code, so
           // callers can tell it apart from real errors by the code.
           throw new JposException(JposConst.JPOS_SUCCESS,
                            "<fjTP3Kpsu.shutdownPOS> shutdownPOS already in shutdown stage" );
        }

	logMsg(String.valueOf( " <fjTP3Kpsu.shutdownPOS()> shutdown POS in " +
                                m_iEnforcedShutdownDelayTime + " milliseconds" ), 0);

	//================== set bPowerFailShutDown to true======================================
	bPowerFailShutDown = true;

	killOS( m_iEnforcedShutdownDelayTime );

    }//== end of shutdownPOS() method  ==============================================================

    /**
     * This method returns the time left before shutdown; while the power is off the
     * remaining time of a running alarm timer is used if it is shorter.
     */
    private int timeRemained( int iOriginalTime ){

    	int iTimeRemained = 0;


			//== check each battery and calculated wait time remaining
			if( m_iPowerState ==  JposConst.JPOS_PS_OFF )
			{
					iTimeRemained = iOriginalTime;
		}
		else
		{
			// The delay passes through unchanged unless the power state is off. Only then can a
			// running alarm timer shorten it.
			return iOriginalTime;
		}

		//--- if an alarm timer is running, respond to it first with the shorter time span
		if(bPowerFail)
			if(PFTimer != null)
				if(PFTimer.timeoutCounter >0)
				{
					// timeoutCounter is in 100 ms steps, so it is turned back into milliseconds.
					// For example, 35 steps left gives 3500 ms, capped at the requested time.
					iTimeRemained = PFTimer.timeoutCounter * 100;
					iTimeRemained = Math.min( iOriginalTime, iTimeRemained );
			}

			if( bLeadBatteryLow )
				if( LeadBatteryLowTimer != null)
					if( LeadBatteryLowTimer.timeoutCounter > 0 )
					{
						iTimeRemained = LeadBatteryLowTimer.timeoutCounter * 100;

						iTimeRemained = Math.min( iOriginalTime, iTimeRemained );

					}

		if( bCPUFanAlarm )
		{
				if( CPUFanAlarmTimer != null)
					if( CPUFanAlarmTimer.timeoutCounter > 0 )
					{
						// The fan timers are used only when no battery or power-fail timer set a
						// value above. Otherwise they can only shorten it through the min.
						if( iTimeRemained == 0 )
								iTimeRemained = CPUFanAlarmTimer.timeoutCounter * 100;

						iTimeRemained = Math.min( iOriginalTime, iTimeRemained );

					}
			}

		if( bExtFanAlarm )
		{
								if( ExtFanAlarmTimer != null)

								if( ExtFanAlarmTimer.timeoutCounter > 0 )
				{
						if( iTimeRemained == 0 )
							iTimeRemained = ExtFanAlarmTimer.timeoutCounter * 100;

							iTimeRemained = Math.min( iOriginalTime, iTimeRemained );

						}
				}

		return iTimeRemained;

		}// end of timeRemained logic check

/**
 * Timer thread counting down in 100 ms steps; optionally signals m_EvtStatusTimedOut
 * when the full interval has elapsed.
 */
protected static class TimingThread extends Thread
{

	/**
	 * number of 100 ms steps to wait
	 */
	public int timeoutCounter;

	/**
	 * cleared to stop the timer early
	 */
	public boolean shouldRun;

	/**
	 * boolean to indicate whether Timeout occurs
	 */
	public boolean timedOut;

	private boolean bTimedOutNotify;

	private final fjTP3Kpsu owner;

	/**
	 * Creates a timer for the given interval in milliseconds
	 */
	 public TimingThread( fjTP3Kpsu parent, int iTimeInterval, boolean bNotify )
	{
		 owner = parent;
		 timeoutCounter = 0;
		 shouldRun = false;
		 timedOut = false;
		 bTimedOutNotify = false;

		 //--- convert the msec value to 100ms unit
		 timeoutCounter = iTimeInterval / 100;

		 //--- wait at least once even when a 0 milliseconds value provided
		 if(timeoutCounter == 0)
		 	timeoutCounter = 1;

		 shouldRun = true;
		 bTimedOutNotify = bNotify;
	}

	/**
	 * Counts down the interval, then marks the timer as timed out.
	 */
	public void run()
	{

		 int i = 0;

		 // The loop also ends early when shouldRun is cleared, checked after each 100 ms sleep.
		 for(i=0; i<timeoutCounter && shouldRun; i++)
		 {

			try
			{

				Thread.sleep( 100 );
			}
			catch( Exception e )
			{
				System.err.println( " <fjTP3Kpsu.TimingThread> Exception occurred, error: " +
						String.valueOf( e.getMessage() ) );
			}
		 }//end of for loop

		 // timedOut is set whether or not the timer was stopped early.
		 timedOut = true;

		 //--- notify only when the full interval elapsed without being stopped
		 if(i > 0 && i >= timeoutCounter && bTimedOutNotify )
		 {

			// The lock order is queue lock first, then semaphore 2 lock, the same as in
			// receivePSUGPIOStatus. Taking them in the other order here could deadlock against the
			// GPIO callback.
			synchronized( owner.semPSUInputQueue )
			{

				synchronized( owner.semSem2Access )
				{
					owner.m_Semaphore2.setEvent( owner.m_EvtStatusTimedOut );   /* signal time-out*/
				}

			}//end of synch block

		}

	 }//== end of run() method =================================================

}//== end of fjTP3Kpsu.TimingThread class definition =================================================================

}
