/*
 * Implements a JavaPOS cash drawer service that drives the drawer through a native GPIO handler,
 * or through an AIO handler when m_7000L is set, and optionally uses a native keyboard handler to
 * sound tones. open reads the JposEntry configuration, obtains the handlers, builds every
 * semaphore and event, and starts the beep thread (run). claim subscribes the callbacks and starts
 * an EventThread, and release and close undo these steps. Status bytes arrive through a handler
 * callback in processGPIOStatus, which updates m_DrawerOpened, queues status events and wakes a
 * blocked openDrawer or waitForDrawerClose. doEvents passes queued events to the application
 * unless events are frozen, while run beeps for as long as the drawer stays open once
 * waitForDrawerClose has started it.
 */
package com.elralia.jpos.fjcashdrawer;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjgpio.fjgpioevents;
import com.elralia.jpos.fjgpio.fjgpiohandler;
import com.elralia.jpos.fjmotionsensor.fjAIOevents;
import com.elralia.jpos.fjmotionsensor.fjAIOhandler;
import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdevents;
import com.elralia.jpos.fjnativeiokbd.fjnativekbdhandler;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.Vector;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService17;
import jpos.services.EventCallbacks;

/**
 * The service object is also the Runnable for the beep thread started in open, while status
 * delivery runs on a separate EventThread created by each claim.
 */
public class fjTP15cashdrawer
		extends DeviceService
		implements Runnable, CashDrawerService17 {

	/**
	 * Set only at the end of a successful claim and cleared at the end of release; close calls
	 * release while it is still set.
	 */
	private boolean m_Claimed = false;
	private boolean m_DeviceEnabled = false;
	private String m_DeviceServiceDescription =  "Acme Cash Drawer";
	private EventCallbacks m_Callbacks;
	private byte m_EventType = 0;
	/**
	 * Starts at a value that a masked status (0, 0x01 or 0x02) can never equal, so the first
	 * report this object processes always counts as a change and queues an event.
	 */
	private byte m_PreviousStatus = (byte) 0xAA;
	/**
	 * ANDed with byte 2 of each status report; getConfig picks 0x01 for drawer 1 and 0x02 for
	 * drawer 2, and the same mask inverts the bit for drawers that are not of the FJ type.
	 */
	private byte m_StatusMask = (byte) 0x01;
	private boolean m_CDStatus = false;
	/**
	 * Returned by getCapStatus; open sets it to true.
	 */
	private boolean m_CapStatus = false;
	/**
	 * Written only by processGPIOStatus; getDrawerOpened, openDrawer, waitForDrawerClose and the
	 * beep loop in run all read it, and run keeps beeping while it stays true.
	 */
	private boolean m_DrawerOpened = false;
	private java.lang.Thread m_InputThread;
	/**
	 * Tone settings read by run; waitForDrawerClose overwrites them with its validated values
	 * before signalling the beep thread, and duration and delay are millisecond sleeps.
	 */
	private int m_iFrequency = 1200;
	private int m_iDuration = 1;
	private int m_iDelay = 1;
	/**
	 * Milliseconds openDrawer waits on semaphore 3 for a report showing the drawer open before it
	 * throws a failure.
	 */
	private int m_iOpenDrawerTimeout = 3000;
	// 1: FJ133 keyboard, 2: 92 keyboard, 3: no native keyboard (system beep)
	private int m_iKeyboardType = 3;
	/**
	 * When false, processGPIOStatus XORs the masked bit with the mask, so a nonzero result still
	 * means open; set from the CDTypeFJ property.
	 */
	private boolean m_bCDTypeFJ = true;
	/**
	 * Set by the Model property; with it set, commands go out as the four-byte form, otherwise as
	 * only the first three bytes, unless m_7000L selects the five-byte AIO form.
	 */
	private boolean m_36xx = false;
	/**
	 * Clamped to 1..5 by getConfig; it goes out as the last byte of the open command and lengthens
	 * openDrawer's sleep after the pulse.
	 */
	private int m_MinLatchTime = 1;
	private boolean m_7000L = false;
	
	/**
	 * Set by close to end the loops in run and doEvents; open clears it again.
	 */
	private boolean m_bTerminated = false;
	/**
	 * True while waitForDrawerClose is blocked; processGPIOStatus checks it under m_CloseLock, the
	 * same lock the waiter holds when it checks the drawer and sets this flag.
	 */
	private boolean m_bWaitingForDrawerClose = false;
	private final Object m_CloseLock = new Object();
	/**
	 * True from openDrawer's command send until its wait ends, so processGPIOStatus signals
	 * semaphore 3 only when a caller is waiting for the drawer to open.
	 */
	private boolean m_bWaitingForDrawerOpen = false;
	/**
	 * Set while openDrawer pulses the drawer and sleeps through the latch time; processGPIOStatus
	 * drops every report that arrives in that window.
	 */
	private boolean m_bSolenoidActivated = false;
	/**
	 * Monitors guarding changes to the freeze event on semaphore 4 and to the event-ready event on
	 * semaphore 5.
	 */
	final Object semSem4Access = new String("Semaphore4 Access");
	final Object semSem5Access = new String("Semaphore5 Access"); 
	/**
	 * Each semhandle waits on its own eventhandle array: 1 for drawer closed, 2 for starting the
	 * beep loop, 3 for drawer opened, 4 for terminate or not-frozen, 5 for terminate or
	 * event-ready; open fills all of them.
	 */
	private semhandle m_Semaphore1;
	private eventhandle m_Sem1Events[] = new eventhandle[1];
	private eventhandle m_EvtWaitForDrawerClose;
	private semhandle m_Semaphore2;
	private eventhandle m_Sem2Events[] = new eventhandle[1];
	private eventhandle m_EvtStartBeep;
	private semhandle m_Semaphore3;
	private eventhandle m_Sem3Events[] = new eventhandle[1];
	private eventhandle m_EvtWaitForDrawerOpen;
	private semhandle m_Semaphore4;
	private eventhandle m_Sem4Events[] = new eventhandle[2];
	private eventhandle m_EvtFreezeEvents;
	private eventhandle m_EvtTerminateEventThread;
	private semhandle m_Semaphore5;
	private eventhandle m_Sem5Events[] = new eventhandle[2];
	private eventhandle m_EvtEventReady;

	/**
	 * Replaced by each claim; release signals it to stop, joins it when called from another
	 * thread, and clears this reference.
	 */
	private EventThread m_EventThread;
	/**
	 * Static nested thread that reaches the service only through owner and spends its whole life
	 * in owner.doEvents.
	 */
	private static class EventThread extends Thread {
		
		private final fjTP15cashdrawer owner;

		private EventThread(fjTP15cashdrawer owner) {
			this.owner = owner;
		}

		public void run() {
			owner.logMsg("  <fjTP15cashdrawer.EventThread> started", 0);
			owner.doEvents();
		}
	}

	/**
	 * Created lazily by setEventCallBacks and dropped by release; only one of CDCallback and
	 * CDCallbackAIO is subscribed, chosen by m_7000L.
	 */
	private CashDrawerEvents CDCallback;
	
	private CashDrawerEventsAIO CDCallbackAIO;
	
	/**
	 * Queue entry holding one CashDrawerConst status-update code, added by queueStatusUpdateEvent
	 * and consumed by doEvents.
	 */
	class CEvent {
		int DrawerStatus;
	}

	/**
	 * Subscribed only when a native keyboard is configured, so that handler can be used for tones;
	 * KBDEvents ignores every keyboard callback.
	 */
	private KBDEvents KBDCallback;

	/**
	 * Receives status reports from the AIO handler when m_7000L is set and sends them through the
	 * same processGPIOStatus path as GPIO reports; errors are dropped.
	 */
	protected class CashDrawerEventsAIO implements fjAIOevents {

		public void receiveAIOStatus(byte[] status) {
			processGPIOStatus(status);
		}

		public void receiveAIOError(int iErrCode) {
		}

	}

	/**
	 * Receives status reports from the GPIO handler and hands each byte array to
	 * processGPIOStatus; errors are dropped.
	 */
	protected class CashDrawerEvents implements fjgpioevents {

		public void receiveGPIOStatus(byte[] status) {
			processGPIOStatus(status);
		}

		public void receiveGPIOError(int iErrCode) {
		}

	}

	/**
	 * Every callback is empty, because the keyboard subscription exists only so outputTone can
	 * write to the keyboard device.
	 */
	protected class KBDEvents implements fjnativekbdevents {

		public void receiveScanCode(int scanCode) {
		}

		public void receiveKeylockPosition(int position) {
		}

		public void receiveMSRData(byte[] msrData, int offset, int msrDataLen) {
		}

		public void receiveKBDError(int iErrCode) {
		}

		public void receiveManageData(byte[] manageData, int offset, int dataLen) {
		}

	};

	// Handlers
	private fjnativekbdhandler nativeKBDHandler = null;
	/**
	 * Obtained in open from the handler classes' factory methods and kept if already set; close
	 * turns their trace off and clears the one in use.
	 */
	private fjgpiohandler nativeGPIOHandler = null;
	private fjAIOhandler nativeAIOHandler = null;
	/**
	 * FIFO of CEvent entries, created in open; queueStatusUpdateEvent appends at the end and only
	 * doEvents removes entries, always from the front.
	 */
	private Vector m_EventQueue;
	/**
	 * Mirrors the last setFreezeEvents value; the gate doEvents actually waits on is
	 * m_EvtFreezeEvents on semaphore 4.
	 */
	private boolean m_bFreezeEvents = false;

	protected int m_iCapPowerReporting = JposConst.JPOS_PR_NONE;
	/**
	 * JavaPOS version in the major*1000000 + minor*1000 + build form, so 1007000 reads as 1.7.0.
	 */
	protected int m_iDeviceServiceVersion = 1007000;
	protected int m_iPowerNotify = JposConst.JPOS_PN_DISABLED;
	protected int m_iPowerState = JposConst.JPOS_PS_UNKNOWN;
	/**
	 * Only JPOS_S_CLOSED and JPOS_S_IDLE are ever assigned; most methods throw JPOS_E_CLOSED while
	 * it is closed.
	 */
	private int m_iState = JposConst.JPOS_S_CLOSED;
	protected String m_strCheckHealthText = "";
	protected String m_strDeviceServiceDescription = "Cashdrawer Service  Copyright (C) 2001-2013  Acme Inc. All Rights Reserved.";
	protected String m_strPhysicalDeviceDescription = "Acme Cashdrawer";
	protected String m_strPhysicalDeviceName = "Acme Cashdrawer";
	/**
	 * Zero-based drawer index placed in the open command; getConfig maps DrawerNumber 1 to 0 and 2
	 * to 1.
	 */
	private int m_iDrawerNumber = 1;

	public fjTP15cashdrawer() {
		logMsg("  <fjTP15cashdrawer> DS Loaded", 0);
	}

	/**
	 * Dispatches to one of the three doCheckHealth hooks, which set m_strCheckHealthText; any code
	 * other than success is thrown with that text appended, and an unknown level gives
	 * JPOS_E_ILLEGAL while keeping the previous text.
	 */
	public void checkHealth(int healthLevel) throws JposException {
		int rc = JposConst.JPOS_SUCCESS;
		
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException (JposConst.JPOS_E_CLOSED, "<fjTP15cashdrawer.checkHealth> service not opened");
		}
		
		switch (healthLevel) {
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
		
		if (rc != JposConst.JPOS_SUCCESS) {
			throw new JposException (rc, "<fjTP15cashdrawer.checkHealth> error " + m_strCheckHealthText);
		}
	}
	
	/**
	 * setEventCallBacks must run first because the subscriptions pass those callback objects. The
	 * keyboard handler is subscribed unless kbdtype is 3, then either the AIO or the GPIO handler;
	 * a failure throws JPOS_E_FAILURE before the event thread starts and before m_Claimed is set.
	 */
	public void claim(int iTimeout) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException (JposConst.JPOS_E_CLOSED, 0, "<fjTP15cashdrawer.claim> device not opened");
		}
		setEventCallBacks();
		if (m_iKeyboardType != 3) {
			try {
				nativeKBDHandler.subscribeKBD(4, KBDCallback, jposEntry);
				nativeKBDHandler.enableTrace(4, m_bEnableTrace);
			} catch (Exception ioe) {
				throw new JposException (JposConst.JPOS_E_FAILURE,
						"<fjkbd.claim> Fail to subscribe KBD service wrapper");
			}
		}
		
		try {
			if (m_7000L) {
				nativeAIOHandler.subscribeAIO(5, CDCallbackAIO, jposEntry);
				nativeAIOHandler.enableTrace(5, m_bEnableTrace, jposEntry);
			} else {
				nativeGPIOHandler.subscribeGPIO(5, CDCallback, jposEntry);
				nativeGPIOHandler.enableTrace(5, m_bEnableTrace, jposEntry);
			}
		} catch (Exception ioe) {
			logMsg("<fjTP15cashdrawer.claim> fail to subscribe wrapper - " + ioe.getMessage(), 0);
			throw new JposException (JposConst.JPOS_E_FAILURE,
					"<fjTP15cashdrawer.claim> fail to subscribe wrapper - " + ioe.getMessage());
		}
		
		m_EventThread = new EventThread(this);
		m_EventThread.start();
		
		m_Claimed = true;
	}
	
	/**
	 * Releases first if still claimed, which stops the event thread. It then sets m_bTerminated
	 * and signals the start-beep event so a beep thread blocked on semaphore 2 wakes, sees the
	 * flag and returns; this signal has to come before m_Semaphore2 is cleared below.
	 */
	public void close() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, "<fjTP15cashdrawer.close> illegal command");
		}
		
		if (m_Claimed) {
			release();
		}
		
		// terminate the periodic beep thread
		m_bTerminated = true;
		// wake up beep thread if waiting
		m_Semaphore2.setEvent(m_EvtStartBeep);
		
		if(m_DeviceEnabled) {
			m_DeviceEnabled = false;
		}
		
		// open installs a new callback set and recreates every semaphore and event, so none of
		// these references needs to outlive close.
		m_Callbacks = null;
		
		// Close Semaphores/Events
		m_EvtWaitForDrawerClose = null;
		m_EvtStartBeep = null;
		m_Sem1Events = null;
		m_Sem2Events = null;
		m_Sem3Events = null;
		m_Sem4Events = null;
		m_Sem5Events = null;
		m_Semaphore1 = null;
		m_Semaphore2 = null;
		m_Semaphore3 = null;
		m_Semaphore4 = null;
		m_Semaphore5 = null;
		
		// Only the handler used by the current model is cleared here; the next open obtains it
		// again from the factory.
		if (m_7000L) {
			if (nativeAIOHandler != null) {
				nativeAIOHandler.enableTrace(5, false, jposEntry);
				nativeAIOHandler = null;
			}
		} else {
			if (nativeGPIOHandler != null) {
				nativeGPIOHandler.enableTrace(5, false, jposEntry);
				nativeGPIOHandler = null;
			}
		}
		if (m_iKeyboardType != 3) {
			if (nativeKBDHandler != null) {
				nativeKBDHandler.enableTrace(5, false);
				nativeKBDHandler = null;
			}
		}
		
		m_iState = JposConst.JPOS_S_CLOSED;
}
	
	public void deleteInstance() throws JposException 
	{
	}
	
	/**
	 * Command 0 does nothing, and 1 and 2 turn the inherited m_bEnableTrace on and off and pass it
	 * to the keyboard handler. data and object are ignored, and any other command is rejected with
	 * JPOS_E_ILLEGAL, using the command number as the extended code.
	 */
	public void directIO(int command, int[] data,
			Object object) throws JposException {
		switch (command) {
		case 0:
			// noop
			break;
		case 1:
			// enable device trace
			m_bEnableTrace = true;
			logMsg("  <fjTP15cashdrawer.directIO> trace enabled", 0);
			if (nativeKBDHandler != null && m_iKeyboardType != 3) {
				nativeKBDHandler.enableTrace(5, m_bEnableTrace);
			}
			break;
		case 2:
			// disable device trace
			logMsg("  <fjTP15cashdrawer.directIO> trace disabled", 0);
			m_bEnableTrace = false;
			if (nativeKBDHandler != null) {
				nativeKBDHandler.enableTrace(5, m_bEnableTrace);
			}
			break;
		default:
			logMsg("  <fjTP15cashdrawer.directIO> undefined command: " + command, 0);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, command, 
					"<fjTP15cashdrawer.diretIO> undefined command: " + command);
		}
	}
	
	/**
	 * Protected hooks that a subclass can override; the external and interactive checks report
	 * JPOS_E_ILLEGAL, which checkHealth turns into an exception carrying this text.
	 */
	protected int doCheckHealthExternal() {
		m_strCheckHealthText = "External HCheck: Not Supported";
		return JposConst.JPOS_E_ILLEGAL;
	}
	
	protected int doCheckHealthInteractive() {
		m_strCheckHealthText = "Interactive HCheck: Not Supported";
		return JposConst.JPOS_E_ILLEGAL;
	}
	
	/**
	 * Reports success without sending anything to the device.
	 */
	protected int doCheckHealthInternal() {
		m_strCheckHealthText = "Internal HCheck: Successful";
		return JposConst.JPOS_SUCCESS;
	}
	
	/**
	 * Sends a status request and returns only whether the write succeeded. No reply is read here,
	 * and drawer state changes only when a report reaches processGPIOStatus. bLogging is ignored.
	 */
	private int getGPIOStatus(boolean bLogging) {
		int result = JposConst.JPOS_SUCCESS;
		byte[] command = new byte[5];
		command[0] = (byte) 0x1b;
		command[1] = (byte) 0x02;
		command[2] = (byte) 0x01;
		command[3] = (byte) 0x00;
		// The five-byte form moves the same four bytes one place along behind a new first byte.
		// m_36xx sends all four bytes, and other models send only the first three.
		if (m_7000L) {
			// 7000L status request
			command[0] = (byte) 0x01;
			command[1] = (byte) 0x1b;
			command[2] = (byte) 0x02;
			command[3] = (byte) 0x01;
			command[4] = (byte) 0x00;
			result = sendCommand(command, 5);
		} else if ( m_36xx) {
			result = sendCommand(command, 4);
		} else {
			result = sendCommand(command, 3);
		}
		if (result != JposConst.JPOS_SUCCESS) {
			return JposConst.JPOS_E_FAILURE;
		}
		return JposConst.JPOS_SUCCESS;
}
	
	public int getCapPowerReporting() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.getCapPowerReporting> service not opened");
		}
		return m_iCapPowerReporting;
	}
	
	public boolean getCapStatus() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.getCapStatus> service not opened");
		}
		return m_CapStatus;
	}
	
	/**
	 * Reports true whenever the service is open, whatever the model.
	 */
	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.getCapStatusMultiDrawerDetect> service not opened");
		}
		return true;
	}
	
	public String getCheckHealthText() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjTP15cashdrawer.getCheckHealthText> service not opened");
		}
		return m_strCheckHealthText;
	}
	
	public boolean getClaimed() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 0, "<fjTP15cashdrawer.getClaimed> Device Not Opened");
		}
		
		return m_Claimed;
	}
	
	/**
	 * Called at the start of each open. It first resets the drawer index, mask, keyboard type and
	 * drawer type, then applies the entry's properties. Model and MinLatchTime keep their earlier
	 * values when the property is missing. A numeric property that does not parse throws
	 * NumberFormatException out of open.
	 */
	protected void getConfig(JposEntry je) {
		super.getConfig(je);

		int temp = 0;
		
		//Set Defaults
		m_iDrawerNumber = 0;
		m_StatusMask = (byte)0x01;
		// Without a kbdtype property the keyboard type is 1, not the field's initial 3.
		m_iKeyboardType = 1;
		m_bCDTypeFJ = true;
		
		if (je != null) {
			
			if (je.hasPropertyWithName("kbdtype")) {
				temp = (new Integer((String) (je.getPropertyValue("kbdtype")))).intValue();
				// Values outside 1..3 are logged, and the default of 1 stays.
				if ((temp >= 1) && (temp <= 3)) {
					m_iKeyboardType = temp;
					logMsg("<fjTP15cashdrawer.config> kbdtype = " + m_iKeyboardType, 0);
				} else {
					logMsg("<fjTP15cashdrawer.config> invalid kbdtype = " + temp + "using default FJ133",
							0);
				}
			} else {
				logMsg("<fjTP15cashdrawer.config> using default kbdtype for FJ133", 0);
			}

			if (je.hasPropertyWithName("DrawerNumber")) {
				temp = (new Integer((String) (je.getPropertyValue("DrawerNumber")))).intValue();
				// Example: DrawerNumber 2 gives mask 0x02 and index 1; any value other than 1 or 2
				// keeps mask 0x01 and index 0.
				if (temp == 1 || temp == 2) {
					if (temp == 2) {
						// change status mask to look at 2nd bit
						m_StatusMask = (byte) 0x02;
					};
					m_iDrawerNumber = temp - 1;
				} else {
					logMsg("<fjTP15cashdrawer.config> Error in JCL; using default drawer number 1", 0);
				}
			}

			if (je.hasPropertyWithName("CDTypeFJ")) {
				// Boolean parsing gives true only for the text true in any case; anything else
				// gives false, which turns on status inversion.
				m_bCDTypeFJ = (new Boolean ((String) (je.getPropertyValue("CDTypeFJ")))).booleanValue();
				logMsg("<fjTP15cashdrawer.config> m_bCDTypeFJ = " + m_bCDTypeFJ, 0);
			} 

			if (je.hasPropertyWithName("Model")) {
				String sTemp = (new String ((String) (je.getPropertyValue("Model")))). toString();
				logMsg("<fjTP15cashdrawer.config> Model = " + sTemp, 0);
				// Model is matched exactly and each Model value sets both flags, so at most one of
				// m_36xx and m_7000L is true.
				if (sTemp.equals("36xx")) {
					m_36xx = true;
					logMsg("<fjTP15cashdrawer.config> m_36xx = " + m_36xx, 0);
				} else {
					m_36xx = false;
				}
				if (sTemp.equals("7000L")) {
					m_7000L = true;
					logMsg("<fjTP15cashdrawer.config> m_7000L = " + m_7000L, 0);
				} else {
					m_7000L = false;
				}
			}

			if (je.hasPropertyWithName("MinLatchTime")) {
				// Clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
				m_MinLatchTime = (new Integer((String) (je.getPropertyValue("MinLatchTime")))).intValue();
				if (m_MinLatchTime < 1) 
					m_MinLatchTime = 1;
				if (m_MinLatchTime > 5)
					m_MinLatchTime = 5;
			logMsg("<fjTP15cashdrawer.config> MinLatchTime = " + m_MinLatchTime, 0);
			} 
		}
	}
	
	public boolean getDeviceEnabled() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					0, "<fjTP15cashdrawer.getDeviceEnabled>  Device Not Opened");
		}
		return m_DeviceEnabled;
	}
	
	public String getDeviceServiceDescription() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.getDeviceServiceDescription> service not opened");
		}
		return m_strDeviceServiceDescription;
	}
	
	/**
	 * Unlike the other getters, this one answers while the service is closed.
	 */
	public int getDeviceServiceVersion() throws JposException {
		return m_iDeviceServiceVersion;
	}
	
	/**
	 * Requires the device to be enabled as well as open. The value is the last state
	 * processGPIOStatus recorded, not a fresh hardware query.
	 */
	public boolean getDrawerOpened() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjCT10cashdrawer.getDrawerOpened> service not opened");
		}
		if (!m_DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_DISABLED, 
					"<fjCT10cashdrawer.getDrawerOpened> device not enabled");
		}
		return m_DrawerOpened;
	}
		
	
	public boolean getFreezeEvents() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"<fjTP15cashdrawer.getFreezeEvents> service is not opened");
		}
		
		return m_bFreezeEvents;
	}
	
	public String getPhysicalDeviceDescription() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjTP15cashdrawer.getPhysicalDeviceDescription> service not opened");
		}
		return m_strPhysicalDeviceDescription;
	}
	
	public String getPhysicalDeviceName() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.getPhysicalDeviceName> service not opened");
		}
		return m_strPhysicalDeviceName;
	}
	
	public int getPowerNotify() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjTP15cashdrawer.getPowerNotify> service not opened");
		}
		return m_iPowerNotify;
	}
	
	public int getPowerState() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjTP15cashdrawer.getPowerState> service not opened");
		}
		return m_iPowerState;
	}
	
	public int getState() throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"<fjTP15cashdrawer.getState> service not opened");
		}
		return m_iState;
	}

	
	/**
	 * Ignores iLevel and always logs at level 0 through the base class.
	 */
	protected void logMsg(String msg, int iLevel) {
		super.logMsg(msg, 0);
	}
	
	/**
	 * Configuration comes first because the handler choice depends on kbdtype and Model. Handlers
	 * are obtained next, then the state becomes idle and the flags are reset. Every semaphore and
	 * event is built before the beep thread starts, because run waits on semaphore 2 at once.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		
		if (m_iState != JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 0,
					"<fjTP15cashdrawer.open> already opened");
		}

		getConfig(jposEntry);
		logMsg("  <fjTP15cashdrawer.open> open device - " + logicalName
						+ " kbdtype = " + m_iKeyboardType, 0);
		
		// A handler left from an earlier open is reused as it is. Only a null one is fetched, and
		// a null result from the factory fails open before the state changes.
		if (m_iKeyboardType != 3) {
			if (nativeKBDHandler == null) {
			if (m_iKeyboardType == 1) {
				nativeKBDHandler = fjnativekbdhandler.getFJNativeKBDWrapper();
			} else {
				// 92 keyboard
				nativeKBDHandler = fj92kbdhandler.getFJNativeKBDWrapper();
			}
			if (nativeKBDHandler == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE, 
						"<fjTP15cashdrawer.open> fail to create KBD handler");
			}
			}
		}
		
		if (m_7000L) {
			if (nativeAIOHandler == null) {
				nativeAIOHandler = fjAIOhandler.getFJAIOWrapper(false);
				if (nativeAIOHandler == null) {
					throw new JposException(JposConst.JPOS_E_FAILURE, 
							"<fjTP15cashdrawer.open> fail to create AIO handler");
				}
			}

		} else {
			if (nativeGPIOHandler == null) {
				nativeGPIOHandler = fjgpiohandler.getFJGPIOWrapper(false);
				if (nativeGPIOHandler == null) {
					throw new JposException(JposConst.JPOS_E_FAILURE, 
							"<fjTP15cashdrawer.open> fail to create GPIO handler");
				}
			}
		}
		
		m_iState = JposConst.JPOS_S_IDLE;
		
		//Set Callback
		m_Callbacks = cb;
		
		// Initialize Defaults
		m_DrawerOpened = false;;
		m_CDStatus = false;
		m_bTerminated = false;
		m_bWaitingForDrawerClose = false;
		m_bWaitingForDrawerOpen = false;
		m_bSolenoidActivated = false; 
		m_bFreezeEvents = false;
		
		//Create Semaphores/Events
		m_Semaphore1 = new semhandle();
		m_Semaphore2  = new semhandle();
		m_Semaphore3 = new semhandle();
		m_Semaphore4 = new semhandle();
		m_Semaphore5 = new semhandle();
		m_EvtWaitForDrawerClose = new eventhandle(false, true); 
		m_EvtWaitForDrawerOpen = new eventhandle(false, true);
		m_EvtStartBeep = new eventhandle(false, true);
		
		// Semaphores 1 to 3 each watch a single event, so a wait on one of them ends either on
		// that event or on timeout.
		m_Sem1Events = new eventhandle[1];
		m_Sem1Events[0] = m_EvtWaitForDrawerClose;
		m_Semaphore1.setSemaphore(m_Sem1Events);
		m_Sem2Events = new eventhandle[1];
		m_Sem2Events[0] =  m_EvtStartBeep;
		m_Semaphore2.setSemaphore(m_Sem2Events);
		m_Sem3Events = new eventhandle[1];
		m_Sem3Events[0] = m_EvtWaitForDrawerOpen;
		m_Semaphore3.setSemaphore(m_Sem3Events);
		// The terminate event sits at index 0 of both semaphore 4 and semaphore 5, so one signal
		// from release reaches the event thread in whichever wait it is blocked.
		m_EvtTerminateEventThread = new eventhandle(false, true); 
		m_EvtFreezeEvents = new eventhandle(false, false);
		
		m_EvtEventReady = new eventhandle(false, false);
		m_Sem4Events = new eventhandle[2];
		m_Sem4Events[0] =  m_EvtTerminateEventThread;
		m_Sem4Events[1] =  m_EvtFreezeEvents;
		m_Semaphore4.setSemaphore(m_Sem4Events);
		m_Sem5Events = new eventhandle[2];
		m_Sem5Events[0] =  m_EvtTerminateEventThread;
		m_Sem5Events[1] =  m_EvtEventReady;
		m_Semaphore5.setSemaphore(m_Sem5Events);
		
		m_EventQueue = new Vector();

		//Start the beep thread
		new Thread(this).start();
		
		//Set Capabilities
		m_CapStatus = true;
		// A set freeze event means not frozen, which lets doEvents pass its semaphore 4 wait;
		// setFreezeEvents(true) resets it.
		m_Semaphore4.setEvent(m_EvtFreezeEvents);
	}


	/**
	 * Sends the open command and sleeps through the latch time while status reports are ignored.
	 * It then requests status and, unless the drawer is already known to be open, waits up to
	 * m_iOpenDrawerTimeout ms on semaphore 3. The three- or four-byte command is built before the
	 * enabled check, and the m_7000L branch rewrites it.
	 */
	public void openDrawer() throws JposException {
		int result = JposConst.JPOS_SUCCESS;
		int rc = JposConst.JPOS_SUCCESS;

		byte[] command = new byte[5];
		command[0] = (byte) 0x1b;
		command[1] = (byte) 0x01;
		command[2] = (byte) m_iDrawerNumber;
		command[3] = (byte) m_MinLatchTime;
		
		if (!m_DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_DISABLED, 
					0, "<fjTP15cashdrawer.openDrawer> Device Disabled");
		}

		logMsg("  <fjTP15cashdrawer.openDrawer> send open drawer command", 0);
		// Both flags go up before the send: waiting-for-open lets a later report signal semaphore
		// 3, and the solenoid flag makes processGPIOStatus drop reports until the sleep ends.
		m_bWaitingForDrawerOpen = true;
		m_bSolenoidActivated = true;

		if (m_7000L) {
			// 7000L open drawer
			command[0] = (byte) 0x01;
			command[1] = (byte) 0x1b;
			command[2] = (byte) 0x01;
			command[3] = (byte) m_iDrawerNumber;
			command[4] = (byte) m_MinLatchTime;
			result = sendCommand(command, 5);
		} else if (m_36xx) {
			result = sendCommand(command, 4);
		} else {
			result = sendCommand(command, 3);
		}
		
		// wait out the latch time before status is processed again
		try {
			// Example: MinLatchTime 1 sleeps 200 + 100 = 300 ms, and 5 sleeps 700 ms.
			Thread.sleep(200 + (m_MinLatchTime * 100));
		} catch (InterruptedException e) {}
		
		//  Allow the status to be processed
		m_bSolenoidActivated = false;
		
		// The write result is checked only after the solenoid flag is cleared, so a failed send
		// does not leave status processing blocked.
		if (result != JposConst.JPOS_SUCCESS) {
			throw new JposException(JposConst.JPOS_E_FAILURE, 
					0, "<fjTP15cashdrawer.openDrawer> failed writing to port");
		}
		
		// Clears any signal left from an earlier call before the status request below can produce
		// a new one; no report can set it during the ignored latch window.
		m_Semaphore3.resetEvent(m_EvtWaitForDrawerOpen);
			
		// Request the drawer status
		command[0] = (byte) 0x1b;
		command[1] = (byte) 0x02;
		command[2] = (byte) 0x01;
		command[3] = (byte) 0x00;
		if (m_7000L) {
			// 7000L status request
			command[0] = (byte) 0x01;
			command[1] = (byte) 0x1b;
			command[2] = (byte) 0x02;
			command[3] = (byte) 0x01;
			command[4] = (byte) 0x00;
			result = sendCommand(command, 5);
		} else if ( m_36xx ) {
			result = sendCommand(command, 4);
		} else {
			result = sendCommand(command, 3);
		}
		
		if (result != JposConst.JPOS_SUCCESS) {
			throw new JposException(JposConst.JPOS_E_FAILURE, 
					0, "<fjTP15cashdrawer.getDrawerStatus> failed writing to port");
		}

		// If a report has already marked the drawer open, no wait is needed. On -1, treated as the
		// timeout, the flag is checked once more, so a report that lands at the moment of expiry
		// still counts as success.
		if (!m_DrawerOpened) {
			logMsg("  <fjTP15cashdrawer.openDrawer> Waiting for Drawer to open", 0); 
			rc = m_Semaphore3.waitForMultipleObjects(m_iOpenDrawerTimeout);
			if (rc == -1) {
				m_bWaitingForDrawerOpen = false;
				if (!m_DrawerOpened) {
					logMsg("  <fjTP15cashdrawer.openDrawer> timer expired", 0); 
					throw new JposException(JposConst.JPOS_E_FAILURE, 
							0, "<fjTP15cashdrawer.openDrawer> open drawer timeout");
				}
			}
		}
		
		m_bWaitingForDrawerOpen = false;
	}
	
	/**
	 * With kbdtype 3 it only sounds the platform beep and ignores pitch and duration. Otherwise it
	 * sends the continuous-tone command for 600, 1200 or 2400 from the table that matches the
	 * keyboard, sleeps ToneDuration ms, then sends that keyboard's off command. Any exception is
	 * logged and returned as JPOS_E_FAILURE.
	 */
	private int outputTone(int TonePitch, int ToneDuration) {
		
		byte [] cmdToneOn = null;
		byte [] cmdToneOff = null;
		
		// FJ133 keyboard commands
		byte [] cmdSingle600 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x20};
		byte [] cmdContInt600 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x21};
		byte [] cmdCont600 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x22};
		
		byte [] cmdSingle1200 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x24};
		byte [] cmdContInt1200 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x25};
		byte [] cmdCont1200 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x26};
		
		byte [] cmdSingle2400 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x28};
		byte [] cmdContInt2400 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x29};
		byte [] cmdCont2400 = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x2A};
		
		byte [] cmdBuzzOff = {(byte) 0xF3,(byte) 0x7F,(byte) 0xF3,(byte) 0x2F};
		
		// 92 Keyboard commands
		byte [] cmd92Cont600 = {0x02,0x0D,0x04,0x00,0x06,(byte) 0xFF,0x00,0x3C,0x78,0x00,0x3C,0x78,0x00}; 
		byte [] cmd92Cont1200 = {0x02,0x0D,0x04,0x00,0x06,(byte) 0xFF,0x00,0x78,0x78,0x00,0x78,0x78,0x00}; 
		byte [] cmd92Cont2400 = {0x02,0x0D,0x04,0x00,0x06,(byte) 0xFF,0x00,(byte) 0xF0,0x78,0x00,(byte) 0xF0,0x78,0x00}; 
		byte [] cmd92BuzzOff = {0x02,0x0D,0x04,0x00,0x06,0x00,0x00,0x3C,0x78,0x00,0x3C,0x78,0x00}; 
		
		
		if (m_iKeyboardType == 3) {
			Toolkit.getDefaultToolkit().beep();
			return 0;
		}
		
		// A pitch of zero or less returns success without a sound; waitForDrawerClose limits the
		// pitch to the three values handled below.
		if (TonePitch > 0) {
			try {
				if (TonePitch == 600) {
					if (m_iKeyboardType == 1) {
						cmdToneOn = cmdCont600;
					} else {
						cmdToneOn = cmd92Cont600; 
					}
				} else if (TonePitch == 1200) {
					if (m_iKeyboardType == 1) {
						cmdToneOn = cmdCont1200;
					} else {
						cmdToneOn = cmd92Cont1200; 
					}					
				} else if (TonePitch == 2400) {
					if (m_iKeyboardType == 1) {
						cmdToneOn = cmdCont2400;
					} else {
						cmdToneOn = cmd92Cont2400; 
					}					
				}
				nativeKBDHandler.outputKBDDevice(4, cmdToneOn, cmdToneOn.length);
				try {
					Thread.sleep(ToneDuration);
				} catch (InterruptedException e) { }
				
				if (m_iKeyboardType == 1) {
					cmdToneOff = cmdBuzzOff;
				} else {
					cmdToneOff = cmd92BuzzOff;
				}
				nativeKBDHandler.outputKBDDevice(4, cmdToneOff, cmdToneOff.length);
			} catch (Exception ioe) {
				logMsg("  <fjTP15cashdrawer.outputTone> IOException= " + ioe.getMessage(), 
						0);
				return JposConst.JPOS_E_FAILURE;
			}
		}
		return JposConst.JPOS_SUCCESS;
	}
	
	/**
	 * Byte 2 of the report holds the drawer bit, and masking leaves either 0 or the mask value.
	 * Example for drawer 2 of a non-FJ type: 0x01 & 0x02 = 0, and 0 ^ 0x02 = 0x02, so the drawer
	 * counts as open. Nonzero means open. An event is queued only when the value differs from
	 * m_PreviousStatus.
	 */
	private void processGPIOStatus(byte GPIOStatus[]) {
		
		//  Mask OUT THE STATUS WE WANT TO LOOK AT
		byte m_CurrentStatus = (byte)(GPIOStatus[2] & m_StatusMask);

		logMsg("  <fjTP15cashdrawer.processGPIOStatus> m_CurrentStatus = "
				+ m_CurrentStatus, 0);
		
		// If Solenoid Activated then ignore this status
		if (m_bSolenoidActivated ) {
			logMsg("  <fjTP15cashdrawer.processGPIOStatus> Solenoid Activated - Status not processed ", 0);
			return;
		}
		
		//  drawers not of the FJ type report the inverted status
		if (!m_bCDTypeFJ) {
			m_CurrentStatus = (byte) (m_CurrentStatus ^ m_StatusMask);
			logMsg("  <fjTP15cashdrawer.processGPIOStatus> m_CurrentStatus = "
					+ m_CurrentStatus, 0);
		}

		// Only send an event if the status has changed
		if (m_PreviousStatus != m_CurrentStatus) {
			m_PreviousStatus = m_CurrentStatus;
			if (0 != m_CurrentStatus) {
				logMsg("  <fjTP15cashdrawer.processGPIOStatus> drawer is open", 0);
				m_DrawerOpened = true;
				m_CDStatus = true;
				queueStatusUpdateEvent(CashDrawerConst.CASH_SUE_DRAWEROPEN); 
				if (m_bWaitingForDrawerOpen) {
					m_Semaphore3.setEvent(m_EvtWaitForDrawerOpen);
				}
			} else {
				logMsg("  <fjTP15cashdrawer.processGPIOStatus> drawer is closed", 0);
				// The close path runs under m_CloseLock, paired with waitForDrawerClose: a waiter
				// either sees the drawer already closed before it sets its flag, or gets the
				// semaphore 1 signal from here.
				synchronized (m_CloseLock) {
					m_DrawerOpened = false;
					m_CDStatus = false;
					queueStatusUpdateEvent(CashDrawerConst.CASH_SUE_DRAWERCLOSED);
					if (m_bWaitingForDrawerClose) {
						m_Semaphore1.setEvent(m_EvtWaitForDrawerClose);
					}
				}
			}
			m_EventType |= 0x01;
		}
	}
	
	/**
	 * Synchronized on the service so concurrent reports append in arrival order. The event-ready
	 * set is done under semSem5Access, the same monitor doEvents holds when it resets that event
	 * on an empty queue.
	 */
	private synchronized void queueStatusUpdateEvent(int Status) {
		
		logMsg("  <fjTP15cashdrawer.queueStatusUpdateEvent> Status = " + Status,
				0);
		
		CEvent Event = new CEvent();
		Event.DrawerStatus = Status;
		
		m_EventQueue.addElement(Event);
		
		logMsg("  <fjTP15cashdrawer.queueStatusUpdateEvent> Event Queued",
				0);
		
		//Put the semaphore back in a set state and let the event
		//thread know that it is ready to deal with the events
		synchronized(semSem5Access) {
			m_Semaphore5.setEvent(m_EvtEventReady);
			logMsg("  <fjTP15cashdrawer.queueStatusUpdateEvent> Sem5 Set",
				0);
		}
		
	}
	
	/**
	 * Each pass waits on semaphore 5 for terminate or event-ready, then on semaphore 4 for
	 * terminate or not-frozen, then delivers one entry. The code reads each wait result as a
	 * bitmask: 0x01 for the terminate event at index 0 and 0x02 for the second event. Event-ready
	 * is reset only when the queue is found empty.
	 */
	private void doEvents() {
		
		logMsg("<fjTP15cashdrawer.doEvents> ", 0);
		CEvent Event;
		int iEvtIndex;
		
		while (!m_bTerminated) {
			iEvtIndex = m_Semaphore5.waitForMultipleObjects(-1);
			if ((iEvtIndex & 0x01) == 0x01) {
				break;
			}
			logMsg("  <fjTP15cashdrawer.doEvents> Event Ready (Sem5)",
				0);
			
			if ((iEvtIndex & 0x02) != 0x02) {
				continue;
			}
			
			if (m_bTerminated) {
				break;
			}
			
			//Need to stop here until there are no freeze events
			iEvtIndex = m_Semaphore4.waitForMultipleObjects(-1);
			
			// While events are frozen the thread stays blocked here, and new entries build up in
			// the queue and are delivered in order after setFreezeEvents(false).
			if ((iEvtIndex & 0x01) == 0x01) {
				break;
			}
			
			logMsg("  <fjTP15cashdrawer.doEvents> Freeze Events False -  Event Sem Set",
					0);
			logMsg("  <fjTP15cashdrawer.doEvents> queue size:" + m_EventQueue.size(),
					0);
			
			if (m_EventQueue.isEmpty()) {
				synchronized(semSem5Access) {
					m_Semaphore5.resetEvent(m_EvtEventReady);
					continue;
				}
			}
		
			//Get first element
			Event = new CEvent();
			// Takes the oldest entry. Entries are removed only in doEvents, so the queue cannot
			// have emptied since the check above.
			Event = (CEvent)m_EventQueue.firstElement();
			m_EventQueue.removeElementAt(0);
			logMsg("  <fjTP15cashdrawer.doEvents> Remove Element",
				0);
		
			//Dispatch an event as appropriate
			switch(Event.DrawerStatus) {
				case CashDrawerConst.CASH_SUE_DRAWEROPEN:
					logMsg("  <fjTP15cashdrawer.doEvents> Status Update Event - Status: " +
						Event.DrawerStatus, 0);
					
					// Events taken while the device is disabled are dropped, not put back, because
					// they have already left the queue.
					if (m_DeviceEnabled == true) {
						m_Callbacks.fireStatusUpdateEvent(new StatusUpdateEvent("CashDrawer",
							CashDrawerConst.CASH_SUE_DRAWEROPEN));
					}
					break;

				case CashDrawerConst.CASH_SUE_DRAWERCLOSED:
					logMsg("  <fjTP15cashdrawer.doEvents> Status Update Event - Status: " +
						Event.DrawerStatus, 0);
					if (m_DeviceEnabled == true) {
						m_Callbacks.fireStatusUpdateEvent(new StatusUpdateEvent("CashDrawer",
							CashDrawerConst.CASH_SUE_DRAWERCLOSED));
					}
					break;
			
				default:
					break;
			}
					
		}
		logMsg("  <fjTP15cashdrawer.doEvents> Thread terminated", 0);
	
		// Entries left at termination are discarded, so the next claim's event thread starts
		// without stale status events.
		if (!m_EventQueue.isEmpty()) {
			m_EventQueue.removeAllElements();
		}
	}
	
	/**
	 * Unsubscribes the drawer handler, then the keyboard handler, then stops the event thread; a
	 * failed unsubscription throws with m_Claimed still true.
	 */
	public void release() throws JposException {
		
		if( m_iState == JposConst.JPOS_S_CLOSED )
		{
			throw new JposException( JposConst.JPOS_E_CLOSED, 
				"<fjTP15cashdrawer.release> service is not opened" );
		}
		
		if (m_Claimed == false) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
				"<fjTP15cashdrawer.release> service is not claimed");
		}
		
		try {
			if (m_7000L) {
				nativeAIOHandler.unSubscribe(5, jposEntry);
				CDCallbackAIO = null;
			} else {
				nativeGPIOHandler.unSubscribe(5, jposEntry);
				CDCallback = null;
			}
		} catch (IOException ioe) {
				throw new JposException (JposConst.JPOS_E_FAILURE,
						"<fjTP15cashdrawer.release> fail to unsubscribe service event handler - " +
						ioe.getMessage());
		}
		
		if (m_iKeyboardType != 3) {
			try {
				nativeKBDHandler.unSubscribe(4);
				KBDCallback = null;
			} catch (Exception ioe) {
				throw new JposException (JposConst.JPOS_E_FAILURE,
						"<fjTP15cashdrawer.release> fail to unsubscribe KBD service event handler - " +
						ioe.getMessage());
			}
		}
		
		if (m_EventThread != null) {
			// Terminate is set on semaphore 5 for a thread waiting for events and on semaphore 4
			// for one blocked while events are frozen. It is reset after the join so the next
			// claim's thread does not see it and exit at once.
			m_Semaphore5.setEvent(m_EvtTerminateEventThread);
			// When release runs on the event thread itself, for example from a status callback,
			// joining would wait forever, so the join and the reset are skipped.
			if (Thread.currentThread() != m_EventThread) {
				// The thread waits on semaphore 4 while events are frozen.
				m_Semaphore4.setEvent(m_EvtTerminateEventThread);
				try {
					m_EventThread.join();
				} catch (InterruptedException e) { }
				m_Semaphore5.resetEvent(m_EvtTerminateEventThread);
			}
			m_EventThread = null;
		}
		
		m_Claimed = false;
	}

	/**
	 * Blocks on semaphore 2 until waitForDrawerClose or close signals it, then beeps until the
	 * drawer is reported closed or the service closes. One cycle is a tone of m_iDuration ms plus
	 * m_iDelay ms of silence, so 500 + 250 gives one beep every 750 ms; with kbdtype 3 the
	 * platform beep ignores the duration.
	 */
	public void run() {
		
		int rc = JposConst.JPOS_SUCCESS;
		
		while (!m_bTerminated) {
			
			m_Semaphore2.waitForMultipleObjects(-1);
			
			// beep while the drawer stays open
			while ((!m_bTerminated) && (m_DrawerOpened == true)) {
				rc = outputTone(m_iFrequency, m_iDuration);
				try {
					Thread.sleep(m_iDelay);
				} catch (InterruptedException e) { }
			}
		}
	}
	
	/**
	 * Synchronized on the service so commands from openDrawer and setDeviceEnabled go to the
	 * handler one at a time. An IOException is logged and returned as JPOS_E_FAILURE, not thrown.
	 */
	private synchronized int sendCommand(byte CDCommand[], int iBytesToWrite) {
		
		try {
			if (m_7000L) {
				nativeAIOHandler.outputAIODevice(5, CDCommand, iBytesToWrite);
			} else {
				nativeGPIOHandler.outputGPIODevice(5, CDCommand, iBytesToWrite);
			}
		} catch (IOException io) {
			logMsg("  <fjTP15cashdrawer.sendCommand> IOException= " + io.getMessage(), 
					0);
			return (JposConst.JPOS_E_FAILURE);
		}
		
		return (JposConst.JPOS_SUCCESS);
	}

	/**
	 * Returns success without sending anything, whatever Mode is.
	 */
	private int setGPIOMode(byte Mode) {
		
	    int result = JposConst.JPOS_SUCCESS;
	        
	    return result;
	}   	
	
	
	/**
	 * Enabling sends a status request so m_DrawerOpened can catch up with the hardware through
	 * processGPIOStatus; disabling sends nothing.
	 */
	public void setDeviceEnabled(boolean enabled) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					0, "<fjTP15cashdrawer.setDeviceEnable> Device Not Opened");
		}

		m_DeviceEnabled = enabled;

		if (m_DeviceEnabled) {
			getGPIOStatus(false);
		}
	}
	
	/**
	 * Creates only the callbacks that the model and keyboard type need, and keeps any that already
	 * exist from an earlier claim.
	 */
	protected void setEventCallBacks() throws JposException {
		if (m_7000L) {
			if (CDCallbackAIO == null) {
				CDCallbackAIO = new CashDrawerEventsAIO();
				if (CDCallbackAIO == null) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"<fjTP15cashdrawer.setEventCallBack> Fail to instantiate CDCallbackAIO object");
				}
			}
		} else {
			if (CDCallback == null) {
				CDCallback = new CashDrawerEvents();
				if (CDCallback == null) {
					throw new JposException(JposConst.JPOS_E_FAILURE, 
							"<fjTP15cashdrawer.setEventCallBack> Fail to instantiate CDCallback object");
				}
			}
		}
		
		if (KBDCallback == null && m_iKeyboardType != 3) {
			KBDCallback = new KBDEvents();
			if (KBDCallback == null) {
				throw new JposException (JposConst.JPOS_E_FAILURE,
						"<fjTP15cashdrawer.setEventCallBack> Fail to instantiate KBDCallback object");
			}
		}
	}

	/**
	 * Freezing resets the freeze event, so doEvents blocks in its semaphore 4 wait while entries
	 * stay queued; unfreezing sets it so delivery resumes. The event change is made under
	 * semSem4Access.
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.setFreezeEvents> service is not opened");
		}
		
		m_bFreezeEvents = freezeEvents;
		
		synchronized(semSem4Access) {
			if (m_bFreezeEvents) {
				m_Semaphore4.resetEvent(m_EvtFreezeEvents);
			} else {
				m_Semaphore4.setEvent(m_EvtFreezeEvents);
			}
		}
	}
	
	/**
	 * The checks run in this order, so enabling notification without power reporting fails with
	 * JPOS_E_ILLEGAL even while the service is closed. Otherwise a new value is accepted only
	 * while the device is disabled.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		if ((m_iCapPowerReporting == JposConst.JPOS_PR_NONE) && (powerNotify == JposConst.JPOS_PN_ENABLED)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"<fjTP15cashdrawer.setPowerNotify> not supported");
		}
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.setPowerNotify> service not opened");
		}
		if (m_DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"<fjTP15cashdrawer.setPowerNotify> device not enabled");
		}
		
		m_iPowerNotify = powerNotify;
	}
	
	/**
	 * Returns at once if the drawer is not open. With beepTimeout 0 it waits for the close with no
	 * limit and no beep. With a positive timeout it first waits that many ms, and if the wait runs
	 * out it starts the beep thread with the validated values and then waits with no limit.
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {
		int rc = JposConst.JPOS_SUCCESS;
		
		logMsg("  <fjTP15cashdrawer.waitForDrawerClose> beepTimeout:" + beepTimeout, 
				0);
		
		if (m_iState == JposConst.JPOS_S_CLOSED) {
			logMsg("  <fjTP15cashdrawer.waitForDrawerClose> service not opened", 
					0);
			throw new JposException(JposConst.JPOS_E_CLOSED, 
					"<fjTP15cashdrawer.waitForDrawerClose> service not opened");
		}
		if (!m_DeviceEnabled) {
			logMsg("  <fjTP15cashdrawer.waitForDrawerClose> Device Disabled", 
					0);
			throw new JposException(JposConst.JPOS_E_DISABLED, 
					0, "<fjTP15cashdrawer.waitForDrawerClose> Device Disabled");
		}
		//  Check the validity of the timer values
		if (beepTimeout < 0) {
			logMsg("  <fjTP15cashdrawer.waitForDrawerClose> invalid beepTimeout", 
					0);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					0, "<fjTP15cashdrawer.waitForDrawerClose> invalid beepTimeout");
		} 
		// Example: frequency 1000, duration 100 and delay 0 become 1200, 500 and 250, while a
		// negative duration or delay throws. With beepTimeout 0 these values are not checked.
		if (beepTimeout > 0) {
			if ((beepFrequency != 600) && (beepFrequency != 1200) && (beepFrequency != 2400)) {
				beepFrequency = 1200;
			}
			
			if (beepDuration < 0) {
				logMsg("  <fjTP15cashdrawer.waitForDrawerClose> invalid beepDuration",
						0);
				throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, 
						"<fjTP15cashdrawer.waitForDrawerClose> invalid beepDuration");
			}
			if (beepDuration < 500) {
				beepDuration = 500;
			}
			
			if (beepDelay < 0) {
				logMsg("  <fjTP15cashdrawer.waitForDrawerClose> invalid beepDelay",
						0);
				throw new JposException(JposConst.JPOS_E_ILLEGAL, 0, 
						" <fjTP15cashdrawer.waitForDrawerClose> invalid beepDelay");
			}
			if (beepDelay < 250) {
				beepDelay = 250;
			}
		}
		
		// The open check and the waiting flag are handled under m_CloseLock, which
		// processGPIOStatus holds while marking the drawer closed, so the close cannot fall
		// between them.
		synchronized (m_CloseLock) {
			if (!m_DrawerOpened) {
				return;
			}

			m_bWaitingForDrawerClose = true;
		}
		
		if (beepTimeout > 0) {
			rc = m_Semaphore1.waitForMultipleObjects(beepTimeout);
			logMsg("  <fjTP15cashdrawer.waitForDrawerClose> wait timer expired, start beep.",
					0);
		}
		if (rc == -1 || (beepTimeout == 0)) {
			if (beepTimeout > 0) {
				m_iFrequency = beepFrequency;
				m_iDuration = beepDuration;
				m_iDelay = beepDelay;
				// The beep loop in run ends by itself once processGPIOStatus marks the drawer
				// closed.
				m_Semaphore2.setEvent(m_EvtStartBeep);
			}
			logMsg("  <fjTP15cashdrawer.waitForDrawerClose> wait for drawer close", 
					0);
			rc = m_Semaphore1.waitForMultipleObjects(-1);	
			logMsg("  <fjTP15cashdrawer.waitForDrawerClose> drawer closed",
					0);
		}
		
		// Cleared after the wait, so later close reports no longer signal semaphore 1.
		m_bWaitingForDrawerClose = false;
	}
}
