/*
 * Drives a serial-port scale as a JavaPOS scale service, with weighing done either on the caller's
 * thread or by a background worker that reports through DataEvent and ErrorEvent. open builds
 * three semaphores with their events, claim opens the port and starts ResponseThread, and the
 * device must then be enabled before readWeight or zeroScale will run. Each exchange goes through
 * sendCmd, which clears the shared responseData buffer and signals ResponseThread; ResponseThread
 * collects the reply bytes and sets the response-ready event that portReader or zeroScale waits
 * on. weightIt repeats an enquiry and a data request until its timer expires, and in async mode
 * readWeight only queues a request for AsyncReadThread. release and close set m_bTerminated and
 * the terminate events so both workers exit.
 */
package com.elralia.jpos.fjscaledc;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;
import com.elralia.jpos.utils.eventhandle;
import com.elralia.jpos.utils.semhandle;

import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService17;

/**
 * Implementation of a Scale. 
 */
public class fjscaledc 
	extends DeviceService 
	implements 
		JposConst, ScaleConst, fjscaledcconst,
		ScaleService17 {
	/**
	 * Native serial wrapper; every port call passes fd, the handle that wPortOpen returns in
	 * claim.
	 */
	private fjnativeiors232 objPort = null;

	/**
	 * Defaults used when claim opens the port and ResponseThread sets its parameters; getConfig
	 * replaces each one from the PortName, BaudRate, StopBit, DataBits and Parity properties when
	 * they are present.
	 */
	protected String str9900PortName = "/dev/ttyS9";
	protected int m_iBaudRate = 2400;
	protected int m_iStopBit = 1;
	protected int m_iDataBits = 7;
	protected int m_iParity = 2;
	
    private EventCallbacks m_callBacks;
    private boolean m_DeviceEnabled = false;
    private boolean m_DeviceOpened = false;
    private boolean m_DeviceClaimed = false;
    /**
     * Set by release and close and cleared by claim; both worker threads test it on each pass and
     * after waking, so setting it and then signalling their terminate events makes them exit.
     */
    private boolean m_bTerminated = false;
    private boolean m_DataEventEnabled = false;
    /**
     * Chooses between weighing on the caller's thread and queueing a request for AsyncReadThread;
     * open resets it to false.
     */
    private boolean m_bAsyncMode = false;
    private boolean m_bAutoDisabled = false;
    /**
     * While true, AsyncReadThread leaves queued requests in place and checks again once a second.
     */
    private boolean m_bFreezeEvents = false;
	
    private String m_sDeviceControlDescripton = "Acme Scale Control ";
    private int m_iDeviceControlVersion = 100500;
	
	protected java.lang.String m_sDeviceServiceDescription 
		= new String("Acme Scale 8219 Dual Cable Device Service  " 
		+ "Copyright (C) 2001-2013  Acme " 
		+ "Retail Systems Ltd. All Rights Reserved.");

	protected int m_iDeviceServiceVersion = 1007000;
	protected String m_strCheckHealthText = "";

    /** Physical Device Description */
    protected java.lang.String m_strPhysicalDeviceDescription
            = new String("Acme 8219 Scale Dual Cable");

    /** Physical Device Name */
    protected java.lang.String m_strPhysicalDeviceName 
    	= new String("Acme 8219 Scale Dual Cable"); 

    /**
     * Left at JPOS_PR_NONE, which makes setPowerNotify reject JPOS_PN_ENABLED.
     */
    protected int m_iCapPowerReporting = JposConst.JPOS_PR_NONE;

    // capabilities
    private boolean m_bCapDisplay = false; //always false
    private boolean m_bCapDisplayText = false; // always false
    /**
     * Assigned only here, so setUnitPrice throws on every call to an open service.
     */
    private boolean m_bCapPriceCalculating 
    	= false; //always false
    /**
     * Assigned only here, so setTareWeight throws on every call to an open service.
     */
    private boolean m_bCapTareWeight= false; // always false
    private boolean m_bCapZeroScale= true; 
    
    private int m_iMaxDisplayTextChars;
    private long  m_lSalesPrice;

    private int m_iTareWeight;
    private long m_lUnitPrice;
 
    /**
     * CLOSED until open, IDLE after open, claim and each weighing, and BUSY only while weightIt
     * runs; most methods reject CLOSED before doing anything else.
     */
    private int m_iState = jpos.JposConst.JPOS_S_CLOSED;
	/**
	 * claim rejects a negative handle.
	 */
	private int fd = 0;
	
    /**
     * open sets 30000 in pounds; each valid data frame then resets both values from its status
     * byte in analyzeResponseData.
     */
    private int m_iMaximumWeight = 0;
    private int m_iWeightUnit = 0;
    /**
     * Set by weightIt when the caller passed -1 as the timeout.
     */
    private boolean m_bNOTIMEOUT = false;
    
	/** Vector holding pending asynchronous read requests */
	protected Vector SCALEInputQueue;
	
	// Synchronization objects for queue and semaphore access
	protected final Object semSCALEInputQueue = new String("Scale Input Event Queue Semaphore");
	/**
	 * Each lock is built with new String, so it is a distinct object and its monitor is not shared
	 * with an interned literal; the Sem1, Sem2 and Sem5 locks guard setEvent and resetEvent on the
	 * matching semaphore.
	 */
	protected final Object semSem1Access = new String("Semaphore1 Access");
	protected final Object semSem2Access = new String("Semaphore2 Access");
	protected final Object semSem5Access = new String("Semaphore5 Access");

	/**
	 * Waited on by portReader and zeroScale; its single event is set by ResponseThread once a
	 * complete reply is in responseData.
	 */
	private semhandle m_Semaphore1;
	private eventhandle[] m_Sem1Events = new eventhandle[1];
	private eventhandle m_EvtResponseReady;
	
	/**
	 * Wakes AsyncReadThread: slot 0 holds the command-ready event set by readWeight, and slot 1
	 * holds the terminate event set by release and setAsyncMode(false).
	 */
	private semhandle m_Semaphore2;
	private eventhandle[] m_Sem2Events = new eventhandle[2];
	private eventhandle m_EvtTerminateAsyncReadThread;
	private eventhandle m_EvtCommandReady;

	/**
	 * Wakes ResponseThread: slot 0 holds the terminate event and slot 1 holds the
	 * response-expected event that sendCmd sets.
	 */
	private semhandle m_Semaphore5;
	private eventhandle[] m_Sem5Events = new eventhandle[2];
	private eventhandle m_EvtTerminateResponseThread;
	private eventhandle m_EvtResponseExpected;

	/**
	 * Reply buffer shared between ResponseThread and the command methods; nine bytes hold one data
	 * frame, laid out as 0x02, status byte, five weight digits, check byte and 0x03, matching the
	 * indexes analyzeResponseData reads.
	 */
	private byte[] responseData = new byte[9];
	/**
	 * Number of valid bytes in responseData; sendCmd resets it to zero before signalling
	 * ResponseThread.
	 */
	private int responseDataIndex = 0;
	/**
	 * The five weight digit bytes, copied from responseData[2..6] by scaleRequestData and
	 * converted by extractWeightData.
	 */
	private byte[] scaleWeightData = new byte[5];
	
	/**
	 * Worker for async mode: each wake-up takes at most one queued request and, for a 0x02
	 * request, runs a full weighing whose result or error weightIt reports through the callbacks.
	 */
	private static class AsyncReadThread extends Thread {
		private final fjscaledc outer;

		private AsyncReadThread (fjscaledc outer) {
			this.outer = outer;
		}
		
		/**
		 * Loops until m_bTerminated is set or this thread is no longer m_AsyncReadThread, and each
		 * pass waits on semaphore 2 with no time limit.
		 */
		@Override
		public void run() {	  
			System.out.println(" <fjscaledc.AsyncReadThread.run()> started");
			
			while (!outer.m_bTerminated) {
				int[] iWeightData = {0,0,0,0,0};
				boolean bGotEvent = false;
				
				outer.logMsg(" <fjscaledc.AsyncReadThread.run()> waiting for an event", 0);
				outer.m_Semaphore2.waitForMultipleObjects(-1);
				
				try {
					Thread.sleep(20);
				} catch (java.lang.InterruptedException ex) {
				}

				// setAsyncMode(false) drops the reference and release sets m_bTerminated, so
				// either one ends this thread here, before it touches the queue.
				if (outer.m_bTerminated || outer.m_AsyncReadThread != this) {
					break;
				}
				
				// Requests are taken only while data events are enabled and not frozen; otherwise
				// the queue is left as it is and the thread checks again after a one-second sleep.
				if (outer.m_DataEventEnabled && !outer.m_bFreezeEvents) {
					synchronized (outer.semSCALEInputQueue) {
						if (outer.SCALEInputQueue.size()> 0) {
							Object obj = outer.SCALEInputQueue.firstElement();
							byte[] byCommand = (byte[])obj;
							// Only a head entry whose first byte is 0x02, the value readWeight
							// queues, starts a weighing; any other head entry is removed and
							// ignored.
							if (byCommand[0] == 0x02) {
								bGotEvent = true;
							}
							
							outer.SCALEInputQueue.removeElementAt(0);
						}
						else {
							synchronized (outer.semSem2Access) {				
								// With the queue empty, the command-ready event is cleared so the
								// next wait blocks until readWeight sets it again.
								outer.m_Semaphore2.resetEvent(outer.m_EvtCommandReady);
							}
						}
					}
					
					if (bGotEvent) {
						try {
							// Uses the timeout stored by the most recent readWeight call; a thrown
							// JposException is only logged, and the thread carries on.
							iWeightData = outer.weightIt(iWeightData, outer.i_timeOut);
						} catch (jpos.JposException e) {
							outer.logMsg(" <fjscaledc.AsyncReadThread> Error in weigthIt()" + e.getMessage(), 0);
						}
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (java.lang.InterruptedException ex) {
					}
				}
			}
			
			System.out.println(" <fjscaledc.AsyncReadThread.run()> Terminated");
		}
	}

	private AsyncReadThread m_AsyncReadThread;

	/**
	 * Serial reader: once sendCmd signals that a reply is expected, it polls the port and appends
	 * bytes to responseData until the reply is complete, then wakes the waiting caller through
	 * semaphore 1.
	 */
	private static class ResponseThread extends Thread {
		private final fjscaledc outer;
		
		private ResponseThread (fjscaledc outer) {
			this.outer = outer;
		}

		/**
		 * Applies the configured serial parameters once, then loops on semaphore 5 until the
		 * terminate bit or m_bTerminated ends it.
		 */
		@Override  
		public void run() {	
			int bytesRead = 0;
			int totalbytesRead = 0;
			int idatacount = 0;
			boolean bGotEvent = false;
			int i = 0;

			byte[] in;
			
			try {
				// A failure here is only logged, and the thread keeps running with whatever
				// settings the port already has.
				outer.objPort.wPortSetParams(outer.fd, 
											 outer.m_iBaudRate, 
											 outer.m_iDataBits,  
						               		 outer.m_iStopBit, 
						               		 outer.m_iParity,
						               		 1);
			} catch (IOException ie) {
				outer.logMsg("  <fjscaledc.ResponseThread> PortSetParams IOException= " + ie.getMessage(), 0);
			}

			while (!outer.m_bTerminated) {
				// The result is tested as a set of bits: 0x01 stands for slot 0 (terminate) and
				// 0x02 for slot 1 (response expected), so terminate is handled first when both are
				// set.
				int iEvtIndex = outer.m_Semaphore5.waitForMultipleObjects(-1);

				if ((iEvtIndex & 0x01) == 0x01) {
					totalbytesRead = 0;
					break; // termination request

				} else if ((iEvtIndex & 0x02) == 0x02) {
					try {
						// Gives the scale time to send more bytes before the pending count is
						// read.
						Thread.sleep(20);
					} catch (java.lang.InterruptedException ex) {
					}

					if (outer.m_bTerminated) {
						totalbytesRead = 0;
						break;
					}

					try {
						// With zero bytes pending nothing is stored, and because the
						// response-expected event stays set, the loop polls again after another 20
						// ms.
						bytesRead = outer.objPort.wPortGetReadCount(outer.fd); 
					} catch (IOException er) {
						outer.logMsg("  <fjscaledc.ResponseThread> ReadCountError", 0);
						totalbytesRead = 0;
						continue;
					}

					if (bytesRead > 0) { 
						in = new byte[bytesRead];
						try {
							outer.objPort.wPortRead(outer.fd, in, bytesRead);
							
							// Never copy past the 9 byte response buffer
							if ((bytesRead + totalbytesRead) < 9) {
								i = bytesRead;
							} else {
								// Example: with 6 bytes already stored and 5 more read, only 9 - 6
								// = 3 are copied and the rest of the read is dropped.
								i = 9 - totalbytesRead;
							}
						} catch (IOException er) {
							outer.logMsg("  <fjscaledc.ResponseThread> ReadError", 0);
							totalbytesRead = 0;
							try {
								// After a read error both port directions are purged and the
								// thread waits a second; the response-expected event is still set,
								// so polling resumes afterwards.
								outer.objPort.wPortPurge(outer.fd, true, true);
							} catch (IOException e) {
								outer.logMsg("  <fjscaledc.ResponseThread> Purge Error", 0);
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ie) {
								
							}
							continue;
						}

						// Appends at responseDataIndex, which sendCmd reset, so each command's
						// reply starts at index 0.
						System.arraycopy(in, 0, outer.responseData, outer.responseDataIndex, i);
						outer.responseDataIndex += i;
						totalbytesRead += i;
						
						// Response complete: single control character, ETX seen or buffer full
						if ((outer.responseData[0] != 0x02 || 
								outer.responseData[outer.responseDataIndex-1] == 0x03) || 
									totalbytesRead == outer.responseData.length) {
							// Example: an ACK reply is the single byte 0x06, which is not 0x02, so
							// it completes at once, while a data frame completes when its 0x03
							// arrives or nine bytes are stored. Resetting the expected event
							// before setting response-ready stops further appends until the next
							// sendCmd.
							totalbytesRead = 0;
							
							synchronized (outer.semSem5Access) {
								outer.m_Semaphore5.resetEvent(outer.m_EvtResponseExpected);
							}
							
							synchronized (outer.semSem1Access) {
								outer.m_Semaphore1.setEvent(outer.m_EvtResponseReady);
							}
						}
					}
				}
			}
		}
	}
	
	private ResponseThread m_ResponseThread;
	
	/** Power notification setting */
    protected int m_iPowerNotify = 0;
	
    /** Current power state */
    protected int m_iPowerState = jpos.JposConst.JPOS_PS_UNKNOWN;
    /**
     * Most recent weight from extractWeightData; in async mode it is the value carried by the
     * DataEvent.
     */
    private int lastWeight = 0;
    
    /**
     * Written by each async readWeight call and read by AsyncReadThread when it runs weightIt, so
     * a later request overwrites the value an earlier request stored.
     */
    private int i_timeOut;
    /**
     * Rebuilt by each extractWeightData call; element 0 ends up holding the combined weight.
     */
    private int[] i_weightData;
    
    // *************************************************************
    /**
     * Default Constructor
     */
    // *************************************************************
    public fjscaledc() {
        super();
        
        // The wrapper is created once per service object and reused by every later claim and
        // release.
        objPort = new fjnativeiors232();
        logMsg("  <fjscaledc.fjscaledc> fjnativeiors232 instantiated", 0);
        
        if (objPort == null) {
            System.err.println("  <fjscaledc.fjscaledc> Failed to create fjnativeiors232");
        }   
    }

	/**
	 * Classifies the reply by its length and returns a JposConst code. A one-byte reply is a
	 * control byte, and anything longer must be a frame that starts with 0x02, ends with 0x03 and
	 * carries a matching check byte.
	 */
	private int analyzeResponseData() {
    	switch (responseDataIndex) {
    	// Single control character received
    	case 1 :
    		switch (responseData[0]) {
    		case 0x02 :
    			// STX alone - incomplete frame
    			return JposConst.JPOS_E_TIMEOUT;

    		// 0x00, 0x06, 0x0D, 0x15 and 0x18 all count as success here; weightIt reads
    		// responseData[0] itself to tell an ACK (0x06) from a NAK (0x15).
    		case 0x00:
    		case 0x06:
    		case 0x0D:
    		case 0x15:
    		case 0x18:
    			return JposConst.JPOS_SUCCESS;

    		default:
    			return JposConst.JPOS_E_FAILURE;
    		}
    		
    	// Data frame received
    	default:
    		// Check if data frame is valid - check BCC for correctness
        	if (responseData[0] == 0x02 && responseData[responseDataIndex - 1] == 0x03) {
        		byte Bcc = 0x00;
        		
        		// Example for a nine-byte frame: pBccData runs from 1 to 6, XOR-ing the status
        		// byte and the five digits, and the result must equal byte 7, the byte just before
        		// the 0x03.
        		for (int pBccData = 1; pBccData < responseDataIndex - 2; pBccData++) {
        			Bcc ^= responseData[pBccData];
        		}
        		
        		if(Bcc == responseData[7]) {
        			if((responseData[1] & 0x10) == 0x10) {
        				// Overweight Bit 4 set in Status Byte 1
        				return JposConst.JPOS_E_EXTENDED;
        			} else {
        			// Update maximum Weight and Display Unit
        			byte id = responseData[1];
        			
        			// Both bits 0x01 and 0x08 of the status byte must be set for kilograms: 0x09
        			// or 0x0B give kilograms with a maximum of 15000, while 0x08 alone gives
        			// pounds with 30000.
        			if((id & 0x09)== 0x09) {
        				m_iWeightUnit = ScaleConst.SCAL_WU_KILOGRAM;
        				m_iMaximumWeight = 15000;
        			} else {
        				m_iWeightUnit = ScaleConst.SCAL_WU_POUND;
        				m_iMaximumWeight = 30000;
        			}
        			
	                return JposConst.JPOS_SUCCESS;
        			}
        		} else {
        			// A bad check byte or an unframed reply is reported as JPOS_E_TIMEOUT, which
        			// no case in weightIt's switch handles, so the weighing loop simply asks
        			// again.
        			return JposConst.JPOS_E_TIMEOUT;
        		}
        	} else {
        		return JposConst.JPOS_E_TIMEOUT;
        	}
    	}
    }

    /**
     * Masking with 0xFF stops sign extension, so (byte)0x83 gives "83"; no leading zero is added,
     * so 0x05 gives "5".
     */
    private static String byteToHex(byte b) {
        return Integer.toHexString(b & 0xFF);
    }

    /**
     * Dispatches to the protected doCheckHealth methods, which store the text returned by
     * getCheckHealthText. Any non-success code is thrown with the stored text; an unknown level
     * stores nothing, so its message carries the text left by the previous check.
     */
    public void checkHealth(int level) throws jpos.JposException {
    	int rc = 0;
    	
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, 
                "<fjscaledc.checkHealth> service not opened");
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
 	       		break; 
        }
        
        if (rc != JposConst.JPOS_SUCCESS) {
            throw new JposException(rc, 
                "<fjscaledc.checkHealth> error " + m_strCheckHealthText);
        }
   }

    /**
     * Needs an open service and returns at once if already claimed; on success the port is open,
     * ResponseThread is running and the state is IDLE.
     */
    public void claim(int timeout) throws jpos.JposException {
    	logMsg("  <fjscaledc.claim>", 0);
    	
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED,
                    "fjscaledc: service not opened");
        }

        if (m_DeviceClaimed)
            return;

        try {
        	// claim() opens the port and starts the response thread. The async thread is started
        	// by setAsyncMode(true), or here when async mode is already on.
        	fd = objPort.wPortOpen(str9900PortName);
		} catch (IOException e) {
			throw new JposException(
                JposConst.JPOS_E_FAILURE,
                "fjscaledc: open port failed");
		}
		
		if (fd < 0) {
		    throw new JposException(
                JposConst.JPOS_E_FAILURE,
                "fjscaledc: open port failed");
		}
		
		// Cleared before the threads start, since a previous release or close set it and both
		// thread loops stop while it is true.
		m_bTerminated = false;
		m_iState = JPOS_S_IDLE;
		
		m_ResponseThread = new ResponseThread(this);
		m_ResponseThread.start();
		
		// A new async thread starts here only when async mode is on and no live thread exists, so
		// a thread already started by setAsyncMode(true) is reused.
		if (m_bAsyncMode && (m_AsyncReadThread == null || !m_AsyncReadThread.isAlive())) {
			m_AsyncReadThread = new AsyncReadThread(this);
			m_AsyncReadThread.start();
		}

        m_DeviceClaimed = true;
    }

    /**
     * Drops every queued async read request and sets the state to IDLE.
     */
    public void clearInput() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED,
                "<fjscaledc.clearInput> service not opened");
        }
        
        if (!m_DeviceClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
                "<fjscaledc.clearInput> service is not claimed");
        }
        
        //Clear Data queue 
        synchronized (semSCALEInputQueue) { 
        		SCALEInputQueue.removeAllElements();
        }

        m_iState = JposConst.JPOS_S_IDLE;
    }

    /**
     * release runs first because it still uses the semaphores and events that are dropped below;
     * open creates fresh ones, so the service can be opened again.
     */
    public void close() throws jpos.JposException {
    	logMsg("  <fjscaledc.close>", 0);
    	
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                    "fjscaledc DS: service is not opened");
        }

        if (m_DeviceClaimed) {
            release();
        }

        m_DeviceOpened = false;
        m_iState = jpos.JposConst.JPOS_S_CLOSED;
        
        m_bTerminated = true;
       
        m_EvtResponseReady = null;
        m_EvtTerminateAsyncReadThread = null;
        m_EvtCommandReady = null;
        m_EvtTerminateResponseThread = null;
        m_EvtResponseExpected = null;

        m_Sem1Events = null;
        m_Sem2Events = null;
        m_Sem5Events	= null;
        
        m_Semaphore1 = null;
        m_Semaphore2 = null;
        m_Semaphore5 = null;
        
        /* Clear and drop the input queue */
        synchronized(semSCALEInputQueue) { 
            if(SCALEInputQueue.size() > 0) { 
                SCALEInputQueue.removeAllElements(); 
            } 
            
            SCALEInputQueue = null;
        } 
        
        System.gc();
    }

    public void deleteInstance() throws jpos.JposException {
    	//don't need any special action.
    }

    /**
     * Command 1 turns trace logging on and command 2 turns it off through the inherited
     * m_bEnableTrace flag; any other command throws JPOS_E_ILLEGAL with the command number as the
     * extended code.
     */
    public void directIO(int command, int[] data, java.lang.Object object)
            throws jpos.JposException {
        switch (command) {
    	case 1:
			m_bEnableTrace = true;
			logMsg( "  <fjscaledc.directIO> trace enabled", 0 );
			break;
		case 2:
			logMsg( "  <fjscaledc.directIO> trace disabled", 0 );
			m_bEnableTrace = false;
			break;
			
		default:
            throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
            		command,
            		"<fjscaledc.diretIO> undefined command: " + command);  	 	
	    }
    }

    /**
     * @see jpos.services.ScaleService13#displayText(java.lang.String)
     */
    public void displayText(String data) throws jpos.JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
            "<fjscaledc.displayText> method not supported");
    }

    /**
     * Only the internal check succeeds; the external and interactive checks return JPOS_E_ILLEGAL,
     * which checkHealth throws.
     */
    protected int doCheckHealthExternal() {
        m_strCheckHealthText = "External HCheck: Not Supported";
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
     * Reads each byte of scaleWeightData as an ASCII digit, most significant first, with a zero
     * byte counting as 0. Example: bytes 48, 49, 50, 51, 52 give 0*10000 + 1*1000 + 2*100 + 3*10 +
     * 4 = 1234. Bytes that are not digits are not checked, so a space (32) adds -16 times its
     * place value.
     */
    public int extractWeightData() {
    	int[] weight = {0,0,0,0,0};
   	
    	i_weightData = new int[5];
    	
    	// Convert the five ASCII digits to a number
    	for(int i = 0; i < 5; i++)
    		if(scaleWeightData[i] == 0) {
    			i_weightData[i] = 0;
    		} else {
    			weight[i] = (scaleWeightData[i]-48);
    		}
    	
    	i_weightData[0] = weight[0]*10000+weight[1]*1000+weight[2]*100+weight[3]*10+weight[4];
    	
    	return i_weightData[0];
    }
    
    public boolean getAsyncMode() throws jpos.JposException {
    	if (m_iState == JPOS_S_CLOSED) {
    		throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
    		                    "<fjscaledc.getAsyncMode()> service not opened");
    	}

    	return m_bAsyncMode;
    }

    public boolean getAutoDisable() throws jpos.JposException {
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getAccountNumber> service not opened");
        }
        
        return m_bAutoDisabled;
    }

    public boolean getCapDisplay() throws jpos.JposException {
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getDataEventEnabled> service not opened");
        }
        
        return m_bCapDisplay;
    }

    public boolean getCapDisplayText() throws jpos.JposException {
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getDataEventEnabled> service not opened");
        }
        
        return m_bCapDisplayText;
    }

    public int getCapPowerReporting() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getCapPowerReporting> service not opened");
        }
        
        return m_iCapPowerReporting;
    }

    public boolean getCapPriceCalculating() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getCapPowerReporting> service not opened");
        }
        
        return m_bCapPriceCalculating;
    }

    public boolean getCapTareWeight() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getCapPowerReporting> service not opened");
        }
        
        return m_bCapTareWeight;
    }

    public boolean getCapZeroScale() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getCapPowerReporting> service not opened");
        }
        
        return m_bCapZeroScale;
    }

    public java.lang.String getCheckHealthText() throws jpos.JposException {

        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getCheckHealthText> service not opened");
        }
        
        return m_strCheckHealthText;
    }

    public boolean getClaimed() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc:claimed> service not opened");
        }
        
        return m_DeviceClaimed;
    }

    /**
     * Numeric properties arrive as strings; a non-numeric value throws NumberFormatException,
     * which open catches and logs, leaving the later properties at their defaults. Trace is reset
     * to false and turned on only by the exact string "true".
     */
    protected void getConfig(JposEntry je) {
    	String m_strTrace_Enable = "false";
    	super.getConfig(je);
    	
		if ( je != null ) {
			if ( je.hasPropertyWithName( "PortName" ) )
				str9900PortName = (String)je.getPropertyValue( "PortName" );
			
			if ( je.hasPropertyWithName( "BaudRate" ) )
				m_iBaudRate = new Integer((String)je.getPropertyValue( "BaudRate" )).intValue();
			
			if ( je.hasPropertyWithName( "StopBit" ) )
				m_iStopBit = new Integer((String)je.getPropertyValue( "StopBit" )).intValue();
			
			if ( je.hasPropertyWithName( "Parity" ) )
				m_iParity = new Integer((String)je.getPropertyValue( "Parity" )).intValue();
			
			if ( je.hasPropertyWithName( "DataBits" ) )
				m_iDataBits = new Integer((String)je.getPropertyValue( "DataBits" )).intValue();
			
			m_bEnableTrace = false;
			
			if ( je.hasPropertyWithName( "trace" ) )
				m_strTrace_Enable = (String)je.getPropertyValue( "trace");
			
			if( "true".equals(m_strTrace_Enable))
				m_bEnableTrace = true;
		}
    }

    /**
     * Counts queued async requests under the queue lock, not finished weights.
     */
    public int getDataCount() throws jpos.JposException {
        int iCount = 0;

        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getDataEventEnabled> service not opened");
        }
        
        synchronized(semSCALEInputQueue) {
            iCount = SCALEInputQueue.size();
        }

        return iCount;
    }

    public boolean getDataEventEnabled() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getDataEventEnabled> service not opened");
        }
        
        return m_DataEventEnabled;
    }

    /**
     * The control and service description and version getters work in any state, including closed.
     */
    public java.lang.String getDeviceControlDescription()
            throws jpos.JposException {
        return m_sDeviceControlDescripton;
    }

    public int getDeviceControlVersion() throws jpos.JposException {
        return m_iDeviceControlVersion;
    }

    public boolean getDeviceEnabled() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "fjscaledc: service not opened");
        }

        if (!m_DeviceClaimed) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "fjscaledc: service not claimed");
        }
        
        return m_DeviceEnabled;
    }
    
    public java.lang.String getDeviceServiceDescription()
            throws jpos.JposException {
        return m_sDeviceServiceDescription;
    }
    
    public int getDeviceServiceVersion() throws jpos.JposException {
        return m_iDeviceServiceVersion;
    }
    
    public boolean getFreezeEvents() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED, 
                "<fjscaledc.getDeviceServiceDescription> service not opened");
        }
        
        return m_bFreezeEvents;
    }

    public int getMaxDisplayTextChars() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getDeviceServiceDescription> service not opened");
        }
        
        return m_iMaxDisplayTextChars;
    }

    public int getMaximumWeight() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getDeviceServiceDescription> service not opened");
        }
        
        return m_iMaximumWeight;
    }

    public java.lang.String getPhysicalDeviceDescription() 
    	throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getPhysicalDeviceDescription> service not opened");
        }
        
        return m_strPhysicalDeviceDescription;
    }

    public java.lang.String getPhysicalDeviceName() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getPhysicalDeviceName> service not opened");
        }

        return m_strPhysicalDeviceName;
    }

    public int getPowerNotify() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getPowerNotify> service not opened");
        }

        return m_iPowerNotify;
    }

    public int getPowerState() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getPowerState> service not opened");
        }
        
        return m_iPowerState;
    }

    public long getSalesPrice() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getSalesPrice()> service not opened");
        }
        
        return m_lSalesPrice;
    }

    /**
     * Works in any state, including closed.
     */
    public int getState() throws jpos.JposException {
        return m_iState;
    }

    public int getTareWeight() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getTareWeight()> service not opened");
        }
        
        return m_iTareWeight;
    }

    public long getUnitPrice() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getUnitPrice()> service not opened");
        }
        
        return m_lUnitPrice;
    }

    public int getWeightUnit() throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.getWeighUnit> service not opened");
        }
        
        return m_iWeightUnit;
    }

    public void logMsg(String msg, int iLevel) {
        super.logMsg(msg, iLevel);
    }

    public void myDebugStop() {
    	// For trouble shooting purposes only.
    }
    
    /**
     * Reads the configuration, keeps the callbacks, then builds the semaphores and event arrays
     * that claim's threads and the weighing methods use, so open must come before claim. Async
     * mode is reset to false, and the unit is reset to pounds with a maximum of 30000 until a data
     * frame reports otherwise.
     */
    public void open(String logicalName, EventCallbacks cb) throws jpos.JposException {
    	logMsg("  <fjscaledc.open()>", 0);

    	if (m_iState != jpos.JposConst.JPOS_S_CLOSED) {
			throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                    "fjscaledc: service already opened");
    	}

    	try {
    		getConfig(jposEntry);
    	} catch (Exception e) {
    		System.err.println(" <fjscaledc.open: getConfig(jposEntry) error - " + e.getMessage());
    	}
    	
    	m_callBacks = cb;
    	
    	if (SCALEInputQueue == null) {
    		SCALEInputQueue = new Vector();
    	}

    	m_iMaximumWeight = 30000;
    	m_iWeightUnit = ScaleConst.SCAL_WU_POUND;
    	m_bAsyncMode = false;
 
    	m_Semaphore1 = new semhandle();
    	m_Semaphore2 = new semhandle();
    	m_Semaphore5 = new semhandle();
    	
    	m_EvtResponseReady = new eventhandle(false, true);
    	m_EvtTerminateAsyncReadThread = new eventhandle(false, true);
    	m_EvtCommandReady = new eventhandle(false, false);
    	m_EvtTerminateResponseThread = new eventhandle(false, true);
    	m_EvtResponseExpected = new eventhandle(false, false);
    	
    	m_Sem1Events = new eventhandle[1];
    	m_Sem1Events[0] = m_EvtResponseReady;
    	m_Semaphore1.setSemaphore(m_Sem1Events);
    	
    	m_Sem2Events = new eventhandle[2];
    	m_Sem2Events[1] = m_EvtTerminateAsyncReadThread;
    	m_Sem2Events[0] = m_EvtCommandReady;
    	m_Semaphore2.setSemaphore(m_Sem2Events);
    	
    	// Slot order here defines the bits ResponseThread tests: 0x01 for the terminate event in
    	// slot 0 and 0x02 for the response-expected event in slot 1.
    	m_Sem5Events = new eventhandle[2];
    	m_Sem5Events[0] = m_EvtTerminateResponseThread;
    	m_Sem5Events[1] = m_EvtResponseExpected;
    	m_Semaphore5.setSemaphore(m_Sem5Events);
    	
    	m_lSalesPrice = 0;
    	m_bCapZeroScale = true;
    	m_iMaxDisplayTextChars = 0;
    	m_iTareWeight = 0;
    	m_lUnitPrice = 0;
    	m_DeviceOpened = true;
    	m_iState = jpos.JposConst.JPOS_S_IDLE;
    }
    
    /**
     * A -1 result from the wait becomes JPOS_E_TIMEOUT; otherwise analyzeResponseData classifies
     * the reply. scaleEnquire and scaleRequestData are synchronized like this method, so each
     * holds the lock across its send and its wait.
     */
    private synchronized int portReader() {
    	// Wait up to 5 seconds for the response thread to signal a complete response
    	int rc;
    	
    	int iEvtIndex = m_Semaphore1.waitForMultipleObjects(5000);

    	if (iEvtIndex == -1) {
    		rc = JposConst.JPOS_E_TIMEOUT;
    	} else {
    		rc = analyzeResponseData();
    	}
    	
    	return rc;
    }
    
    /**
     * Checks, in order: closed, not claimed, disabled, timeout below -1, busy. A timeout of -1
     * means no limit, which weightIt turns into one hour. In sync mode the weight goes into the
     * caller's weightData[0]; in async mode the call only queues a request and returns.
     */
    public void readWeight(int[] weightData, int timeout) throws jpos.JposException {
		logMsg("  <fjscaledc.readWeight>", 0);
		
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
        	throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED, 
                "fjscaledc: service not opened");
        }

        if (!m_DeviceClaimed) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, 
                "fjscaledc: service not claimed");
        }

		if (!m_DeviceEnabled) {    	
	        throw new jpos.JposException(jpos.JposConst.JPOS_E_DISABLED, 
                "fjscaledc: service not enabled");
        }

        if( timeout < -1 ) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, 
                "fjscaledc: readWeight invalid timeout value: "+timeout);
        }

        if( m_iState == jpos.JposConst.JPOS_S_BUSY) {
            logMsg( "<fjscaledc.readWeight> device state is busy", 0 );
            throw new jpos.JposException(jpos.JposConst.JPOS_E_BUSY, 
			                "fjscaledc: device is busy");
        }
		
        if (!m_bAsyncMode) {  
        	// weightIt writes into the caller's array, so the caller sees the weight even though
        	// the returned reference only replaces the local parameter.
        	weightData = weightIt(weightData, timeout);
        } else {
        	byte[] data = new byte[1];
 
        	logMsg("  <fjscaledc.readWeight()> Start readWeight in Async Mode.", 0);
	
        	// AsyncReadThread weighs only for a request whose first byte is 0x02.
        	data[0] = 0x02;
        	i_timeOut = timeout;
			 		 	
        	synchronized (semSCALEInputQueue) {
				SCALEInputQueue.addElement(data);
				
				// The entry is already in the queue, under the same lock, before the event that
				// wakes AsyncReadThread is set.
				synchronized (semSem2Access) {				
					m_Semaphore2.setEvent(m_EvtCommandReady);
				}
			}
        }
    }

    /**
     * Disables the device, stops both threads through m_bTerminated and their terminate events,
     * clears pending requests and closes the port. If wPortClose throws, m_DeviceClaimed stays
     * true.
     */
    public void release() throws jpos.JposException {
        if (m_iState == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, 
                "fjscaledc DS: service is not opened");
        }

        if (!m_DeviceClaimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "fjscaledc DS: service is not claimed");
        }

        setDeviceEnabled(false);

        m_bTerminated = true; 
        
        synchronized (semSem2Access) {				
			m_Semaphore2.setEvent(m_EvtTerminateAsyncReadThread);
        }
        
        synchronized (semSem5Access) {
        	m_Semaphore5.setEvent(m_EvtTerminateResponseThread);
        }
        
        synchronized (semSCALEInputQueue) { 
            if (SCALEInputQueue.size() > 0) {
                SCALEInputQueue.removeAllElements(); 
            }           
        }
     
		
		try {			
			objPort.wPortClose(fd);
		} catch (IOException e) {			
			throw new jpos.JposException(
               JposConst.JPOS_E_FAILURE,
               "fjscaledc: close port failed");
		}
		
		m_AsyncReadThread = null;
		m_ResponseThread = null;
    
		m_DeviceClaimed = false;
    }
    
    /**
     * Sends the single byte 0x05 and waits for the reply; a failed send is returned without
     * waiting. A zero result means a recognised control reply, which weightIt then checks for ACK.
     */
    private synchronized int scaleEnquire() {
    	int rc = 0;
    	byte[] enq = {0x05};
    	
    	rc = sendCmd(enq);
    	
    	if(rc == 0) {

    		rc = portReader();
    	}
    	
    	return rc;
    }
    
    /**
     * Sends 0x11 and, on a valid frame, copies the five digit bytes at indexes 2 to 6 of
     * responseData into scaleWeightData for extractWeightData.
     */
    private synchronized int scaleRequestData() {
    	int rc;
    	byte[] reqData = {0x11};
    	
    	rc = sendCmd(reqData);
    	
    	if(rc != 0) {
    		return rc;
    	}
    	
    	rc = portReader();
    	
    	if ( rc != 0 ) {
    		return rc;
    	}
    	
		// Record our echo response
    	byte[] echoData = new byte[responseDataIndex];
		System.arraycopy(responseData, 0, echoData, 0, responseDataIndex); //echo response
		
		//Record Scale Weight Data
		System.arraycopy(responseData, 2, scaleWeightData, 0, 5);
		
		return rc;
    	
    }
    
    /**
     * Returns 4 without writing while the state is JPOS_S_ERROR, and JPOS_E_FAILURE without
     * signalling when the write fails. Otherwise it zeroes responseData and its index and only
     * then sets the response-expected event, so ResponseThread starts the new reply at index 0.
     */
    private synchronized int sendCmd(byte[] cmdData) {
        int count = 0;
        int rc = 0;
        
        if (m_iState == JposConst.JPOS_S_ERROR) {
        	rc = 4;
        	return rc;
        }

        try {
        	   count = objPort.wPortWrite(fd, cmdData, cmdData.length);
        	
        } catch (IOException e) {
        	logMsg("  <fjscaledc.sendCmd PortWrite Error" + e.getMessage(), 0);
        	logMsg("  <fjscaledc.sendCmd> count = " + count, 0);
        	rc = JposConst.JPOS_E_FAILURE;
        }
        
        if(rc != JposConst.JPOS_E_FAILURE) {
        	int i;

        	for(i=0; i!= 9; i++) {
        		responseData[i] = 0x00;
        	}

        	responseDataIndex = 0;
        	
     		synchronized (semSem5Access) {
    			m_Semaphore5.setEvent(m_EvtResponseExpected);
    		}
        }
        
        return rc;
    }

    /**
     * true starts AsyncReadThread only when no reference is held; works on an open service whether
     * or not it is claimed.
     */
    public void setAsyncMode(boolean asyncMode) throws jpos.JposException {
    	logMsg("  <fjscaledc.setAsyncMode>", 0);
    	
    	if (m_iState == JPOS_S_CLOSED) {
    		throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "fjscaledc: service not opened");
        }
    	
    	m_bAsyncMode = asyncMode;
    	 
    	if (m_bAsyncMode) {
    		if (m_AsyncReadThread == null) {
    			m_AsyncReadThread = new AsyncReadThread(this);
    			m_AsyncReadThread.start();
    			
    			logMsg(" <fjscaledc.setAsynMode()> AsyncReadThread started", 0);
    			System.out.println(" <fjscaledc.setAsynMode()> AsyncReadThread started");
    			
    		}
    	} else {    			  		
    		// Dropping the reference makes a running thread exit the next time it wakes, before
    		// it touches the queue; the terminate event wakes it.
    		m_AsyncReadThread = null;
    		synchronized (semSem2Access) {
    			m_Semaphore2.setEvent(m_EvtTerminateAsyncReadThread);
    		}
   			logMsg(" <fjscaledc.setAsynMode()> AsyncReadThread stopped", 0);
   			System.out.println(" <fjscaledc.setAsynMode()> AsyncReadThread stopped");
   		}
    }

    public void setAutoDisable(boolean autoDisable) throws jpos.JposException {
        if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjmsr.getAccountNumber> service not opened");
        }
        
        m_bAutoDisabled = autoDisable;
    }

    /**
     * Only sets the flag AsyncReadThread checks before it takes a request; queued requests wait
     * until it is true. A closed service gets JPOS_E_ILLEGAL here rather than JPOS_E_CLOSED.
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws jpos.JposException {
		if (m_iState == JPOS_S_CLOSED) {
		    throw new jpos.JposException( jpos.JposConst.JPOS_E_ILLEGAL,
		        "<fjscaledc.setDataEventEnabled> service is not opened");
		}
		
		m_DataEventEnabled = dataEventEnabled;
    }

    /**
     * Only records the flag that readWeight and zeroScale check; nothing is sent to the scale.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
		        "<fjscaledc.setDeviceEnabled> service not opened");
        }
        
        if (!m_DeviceClaimed) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_NOTCLAIMED,
                "<fjscaledc.setDeviceEnabled> service is not claimed");
        }
        
        m_DeviceEnabled = deviceEnabled;
    }

    public void setFreezeEvents(boolean freezeEvents) throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.setPowerNotify> service not opened");
        }

        m_bFreezeEvents = freezeEvents;
    }

    /**
     * Unlike the other setters, this one does not check whether the service is open.
     */
    public void setPowerNotify(int powerNotify) throws jpos.JposException {
        if (m_iCapPowerReporting == JposConst.JPOS_PR_NONE
                && powerNotify == JPOS_PN_ENABLED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                "<fjscaledc.setPowerNotify> not supported");
        }
        
        m_iPowerNotify = powerNotify;
    }

    /**
     * With m_bCapTareWeight false, every call on an open service throws JPOS_E_ILLEGAL; even with
     * the capability, only 0 would be accepted.
     */
    public void setTareWeight(int tareWeight) throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.setPowerNotify> service not opened");
        }
        
        if (m_bCapTareWeight && tareWeight == 0) {
            m_iTareWeight = tareWeight;
            return;
        }

        throw new jpos.JposException( jpos.JposConst.JPOS_E_ILLEGAL,
            "<fjscaledc.setTareWeight> method not supported");
    }


    /**
     * With m_bCapPriceCalculating false, every call on an open service throws JPOS_E_ILLEGAL; even
     * with the capability, only 0 would be accepted.
     */
    public void setUnitPrice(long unitPrice) throws jpos.JposException {
        if (m_iState == JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED,
                "<fjscaledc.setPowerNotify> service not opened");
        }
        
        if (m_bCapPriceCalculating && unitPrice == 0) {
            m_lUnitPrice = unitPrice;
            return;
        }
        
	    throw new jpos.JposException( jpos.JposConst.JPOS_E_ILLEGAL, 
	        "<fjscaledc.setTareWeight> method not supported");
    }
 
    /**
     * Marks the state BUSY and repeats an enquiry followed by a data request until the timer
     * reports timedOut. Sync mode puts the weight into weightData[0]; async mode fires DataEvents.
     * Errors afterwards are thrown in sync mode and fired as ErrorEvents in async mode.
     */
    private int[] weightIt(int[] weightData, int timeout) throws JposException {
    	int rc;
		String msg = "";
		int idatacount = 0;
		
    	m_iState = JposConst.JPOS_S_BUSY;
    	int iUnhandled = 0x00;
    	
    	m_bNOTIMEOUT = false;
    	
    	if(timeout == -1)
    	{
    		// Example: -1 becomes 3600000 ms, one hour.
    		timeout = 3600000;
    		m_bNOTIMEOUT = true;
    	}
		
		// The loop below ends only when timer.timedOut is true; the branches that get a definite
		// answer clear shouldRun, which the check after the loop reads.
		TimerThread timer = new TimerThread(timeout);
		timer.start();
    	
		do {	
			
			rc = scaleEnquire();
							
			if (rc == 0) {
				
				// ACK received - request the weight data
				if (responseData[0] == 0x06 ) {				
    			// Only an ACK to the enquiry leads to a data request; any other accepted reply,
    			// such as a NAK, just repeats the enquiry on the next pass.
    			rc = scaleRequestData();
				
    			switch (rc) {
    			case JposConst.JPOS_SUCCESS:
    				iUnhandled = 0;
    				// Example: in async mode the first good frame of this call only updates
    				// lastWeight; the second fires a DataEvent with it and resets the count, so an
    				// event goes out on every second good frame.
    				if (m_bAsyncMode) {
    					idatacount ++;
    			        lastWeight = extractWeightData();
    			        if(idatacount == 2) {
    			        	m_callBacks.fireDataEvent(new DataEvent("Scale", lastWeight));
    			        	idatacount = 0;
    			        	}
    			        m_iState = JPOS_S_IDLE;
    				} else {
    			        lastWeight = extractWeightData();
    			    	weightData[0] = lastWeight;
    			    	m_iState = JPOS_S_IDLE;
    				}
    				
    				if (timer != null) {
                        timer.shouldRun = false;
                    }
    				
    	    		break;
    	    		
    			// JPOS_E_TIMEOUT from a bad frame matches no case, so the loop asks again.
    			case JposConst.JPOS_E_FAILURE:
    				timer.shouldRun = false;
    				msg = "fjscaledc: readWeightThread: Failure";
    				iUnhandled = rc;
    				break;

    			case JposConst.JPOS_E_EXTENDED:
    				timer.shouldRun = false;
    				msg = "fjscaledc: readWeightThread Overweight/underweight/no data";
    				iUnhandled = rc;
    				break;
    			}
				}
    		} else {			
    			// A failed enquiry (send error, no reply within 5000 ms, or an unrecognised
    			// control byte) keeps its code for reporting after the loop.
    			m_iState = JPOS_S_IDLE;
    			timer.shouldRun = false;
    			msg = "fjscaledc: no reply to enquiry";
    			iUnhandled = rc;
    		}
		} while (!timer.timedOut);
    	
    	m_iState = JPOS_S_IDLE;
    	
    	// Timed out while the scale answered only with an empty response or NAK
    	if ((responseData[0] == 0x00 || responseData[0] == 0x15) && timer.shouldRun) {
    		if (!m_bAsyncMode) {
    			// Reported as a timeout, the same code the async path fires.
    			throw new jpos.JposException(JposConst.JPOS_E_TIMEOUT,
    	                    "fjscaledc: underweight/overweight/NAK detected and timeout"); 
    		} else {
    			m_callBacks.fireErrorEvent(new ErrorEvent("Scale", 
    					JposConst.JPOS_E_TIMEOUT, 0, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR)); 
    			
    		}
    	}
    	// Example: an overweight frame gives JPOS_E_EXTENDED, reported with extended code
    	// JPOS_ESCAL_OVERWEIGHT, while a failure or a failed enquiry is reported with extended
    	// code 0.
    	if (iUnhandled != 0) {
    		// JPOS_E_EXTENDED comes only from the overweight bit.
    		int iExtended = (iUnhandled == JposConst.JPOS_E_EXTENDED) ? ScaleConst.JPOS_ESCAL_OVERWEIGHT : 0;
    		if (!m_bAsyncMode) {
    			throw new jpos.JposException(iUnhandled, iExtended, msg);
    		} else {
    			m_callBacks.fireErrorEvent(new ErrorEvent("Scale",
    					iUnhandled, iExtended, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR));
    		}
    	}
    	return weightData;
    }

    /**
     * Sends a four-byte frame bounded by 0x02 and 0x03 up to three times and waits up to 5000 ms
     * for each reply. It reads responseData[1] directly instead of calling analyzeResponseData; a
     * send failure, a missing reply or a 0x31 reply each use up one attempt.
     */
    public void zeroScale() throws jpos.JposException {
        byte[] zeroData = {2, 90, 90, 3,};
		
        int iEvtIndex;
        
		if (m_iState == jpos.JposConst.JPOS_S_CLOSED) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_CLOSED, "<fjscaledc.zeroScale> device not opened");
        }
        
        if (!m_DeviceClaimed) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_NOTCLAIMED, "<fjscaledc.zeroScale> device is not claimed");
        }
        
        if (!m_DeviceEnabled) {
            throw new jpos.JposException(jpos.JposConst.JPOS_E_DISABLED, "<fjscaledc.zeroScale> device is not enabled");
        }   

		
        for (int i = 0; i < 3; i++) {	
        	if (sendCmd(zeroData) == JposConst.JPOS_SUCCESS) {
        		iEvtIndex = m_Semaphore1.waitForMultipleObjects(5000);

        		// A missing reply costs the attempt plus a 100 ms pause before the frame is sent
        		// again.
        		if (iEvtIndex == -1) {
        			try {
        				Thread.sleep(100);
        			} catch (java.lang.InterruptedException ex) {
        			}
        		} else {
        			// 0x30 ends in success, while 0x32 and 0x34 are reported as underweight and
        			// overweight, both with JPOS_E_TIMEOUT; any other byte ends the call at once
        			// instead of retrying.
        			switch (responseData[1]) {
        			case 0x30:
        				return;
        				
        			case 0x31:
        				// Retry
        				break;
        				
        			case 0x32:
        				throw new JposException(JposConst.JPOS_E_TIMEOUT, "fjscaledc: scale underweight");    			

        			case 0x34:
        				throw new JposException(JposConst.JPOS_E_TIMEOUT, "fjscaledc: scale overweight");
        				
        			default:
        				throw new JposException(JposConst.JPOS_E_TIMEOUT, "fjscaledc: response timeout");
        			}
        		}
        	}
        }
        
		// Retries failed. Return error.
		throw new JposException(JposConst.JPOS_E_TIMEOUT, "fjscaledc.zeroScale() response timeout");
    }
}
