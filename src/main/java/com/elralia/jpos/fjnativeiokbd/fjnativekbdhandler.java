/*
 * Shares one native keyboard driver handle among up to six JavaPOS device types: keyboard, MSR,
 * keylock, tone indicator, cash drawer and line display. All state is static behind the singleton
 * from getFJNativeKBDWrapper, which must be called first because it creates the native binding and
 * the output queue. subscribeKBD opens the driver on the first subscription and registers a
 * callback, and the first registration starts a background thread. That thread runs until
 * bTerminate is set: each pass writes at most one queued output item, reads any pending input,
 * splits it into packets for the matching callbacks, then sleeps 50 ms. unSubscribe stops the
 * thread and closes the driver once the subscriber count reaches zero.
 */
package com.elralia.jpos.fjnativeiokbd;

import com.elralia.jpos.DeviceService;

import java.io.IOException;
import java.util.Vector;

import jpos.config.JposEntry;

////////////////////////////////////////////////////////////////////////////////
//
//  Component  - Event multiplexer/supervisor for the JavaPOS Native Interface
//  File       - fjnativekbdhandler.java
//
////////////////////////////////////////////////////////////////////////////////

public class fjnativekbdhandler extends DeviceService implements Runnable, fjnativekbdconst {

	/**
	 * Instance field, not static, that gates logDebugMsg and logDebugBuf.
	 */
	protected boolean 								DEBUG = false;


    protected static fjnativekbdhandler objFJNativeKBDWrapper;
    protected static Thread                      	readThread;
    /**
     * Native handle from kbdOpen, where 0 means closed; subscribeKBD opens the driver only while
     * it is 0.
     */
    protected static int                         	fd;
    /**
     * Subscribe calls minus unsubscribe calls across all device types; when unSubscribe brings it
     * to 0 or below, the I/O thread stops.
     */
    protected static int                         	iNumSubscribers;
    /**
     * Polled by run at the top of each pass; unSubscribe sets it to end the thread, and
     * addSubscriber clears it before starting a new thread.
     */
    protected static boolean                     	bTerminate;
    protected static int                         	iOwnerID = 0;
    /**
     * One callback slot per device type; while a slot is null, the I/O thread logs and drops input
     * of that type.
     */
    protected static fjnativekbdevents       	KeyboardCallback;
    protected static fjnativekbdevents       	MSRCallback;
    protected static fjnativekbdevents       	KeylockCallback;
    protected static fjnativekbdevents       	ToneCallback;
    protected static fjnativekbdevents       	CDCallback;
    protected static fjnativekbdevents       	LDCallback;

    /**
     * Per-device flags set by enableTrace that switch on extra log lines in run.
     */
    protected static boolean                     	bKeyboardTrace = false;
    protected static boolean                     	bMSRTrace = false;
    protected static boolean                     	bKeylockTrace = false;
    protected static boolean                     	bToneTrace = false;
    protected static boolean                     	bCDTrace = false;
    protected static boolean                     	bLDTrace = false;

    /**
     * Lock shared by outputKBDDevice callers and the I/O thread around KBDOutputQueue; the thread
     * also holds it during the native write.
     */
    protected static Object              		 	semOutput = new String("Output Access");
    protected static Vector                      	KBDOutputQueue;

    private  static nativekbdio                    	nativeKBDService;

    /**
     * Written to the driver as is: disableTypematic right after kbdOpen in subscribeKBD, and
     * enableTypematic right before kbdClose in closeKBDService.
     */
    private byte[] enableTypematic = { (byte)0xF3, 0x7F, (byte)0xF3, 0x03 };
    private byte[] disableTypematic = { (byte)0xF3, 0x7F, (byte)0xF3, 0x04 };


    /**
     * Device path passed to kbdOpen.
     */
    protected String m_strPortName = "/dev/fjkbd";

    /**
     * Instances come from getFJNativeKBDWrapper.
     */
    protected fjnativekbdhandler() {}
    public synchronized void unSubscribe(int iDevType)
            throws java.io.IOException
        {
        // An unknown device type changes nothing. A type that was subscribed twice was also
        // counted twice, so it needs two calls here before the count reaches zero.
        switch(iDevType) {
            case 1: // POS keyboard
                KeyboardCallback = null;
                iNumSubscribers--;
                logMsg("<fjnativekbdWrapper.unSubscribe> POSKEYBOARD unsubscribed",0);
                break;

            case 2: // MSR
                MSRCallback = null;
                iNumSubscribers--;
                logMsg("<fjnativekbdWrapper.unSubscribe> MSR unsubscribed",0);
                break;

            case 3: // keylock
                KeylockCallback = null;
                iNumSubscribers--;
                logMsg("<fjnativekbdWrapper.unSubscribe> KEYLOCK unsubscribed",0);
                break;

            case 4: // tone indicator
                ToneCallback = null;
                iNumSubscribers--;
                logMsg("<fjnativekbdWrapper.unSubscribe> TONEINDICATOR unsubscribed",0);
                break;

            case 5: // cash drawer
                CDCallback = null;
                iNumSubscribers--;
                logMsg("<fjnativekbdWrapper.unSubscribe> CASHDRAWER unsubscribed",0);
                break;

            case 6: // line display
                LDCallback = null;
                iNumSubscribers--;
                logMsg("<fjnativekbdWrapper.unSubscribe> LINEDISPLAY unsubscribed",0);
                break;

        } // END switch


        // Testing for 0 or below also catches a count driven negative by extra unsubscribes, and
        // the count is reset to 0 below.
        if(iNumSubscribers <= 0) {
            logMsg("<fjnativekbdWrapper.unSubscribe> no subscriber, terminating I/O thread",0);
            bTerminate = true;
            // Gives the I/O thread, which sleeps 50 ms per pass, time to see bTerminate and leave
            // its loop before the driver is closed. The thread is not joined.
            try { Thread.sleep(200); } catch(InterruptedException e) {}
            // Clearing the reference lets the next addSubscriber start a fresh thread.
            readThread = null;

            iNumSubscribers = 0;
            m_bEnableTrace = false;
            m_strTraceFile = "";
            closeKBDService();
      }

    }

     //registers the subscriber and starts the processing thread if needed
    public void addSubscriber(int iDevType, fjnativekbdevents objCallback) {

        // Registering a type again replaces its callback and still increments the count.
        switch(iDevType) {
            case 1: // POS keyboard
                KeyboardCallback = objCallback;
                iNumSubscribers++;
                logMsg("<fjnativekbdWrapper.subscribeKBD> POSKEYBOARD subscribes",0);
                break;

            case 2: // MSR
                MSRCallback = objCallback;
                iNumSubscribers++;
                logMsg("<fjnativekbdWrapper.subscribeKBD> MSR subscribes",0);
                break;

            case 3: // keylock
                KeylockCallback = objCallback;
                iNumSubscribers++;
                logMsg("<fjnativekbdWrapper.subscribeKBD> KEYLOCK subscribes",0);
                break;

            case 4: // tone indicator
                ToneCallback = objCallback;
                iNumSubscribers++;
                logMsg("<fjnativekbdWrapper.subscribeKBD> TONEINDICATOR subscribes",0);
                break;

            case 5: // cash drawer
                CDCallback = objCallback;
                iNumSubscribers++;
                logMsg("<fjnativekbdWrapper.subscribeKBD> CASHDRAWER subscribes",0);
                break;

            case 6: // line display
                LDCallback = objCallback;
                iNumSubscribers++;
                logMsg("<fjnativekbdWrapper.subscribeKBD> LINEDISPLAY subscribes",0);
                break;

        } //end switch


        // Only the first subscriber after startup, or after a full unsubscribe, starts a thread;
        // later subscribers share the running one.
        if(readThread==null) {            // check to see if thread has been started
            bTerminate = false; //reset the terminate flag in case unsubscribe already called
            readThread = new Thread(this);
            readThread.start();
        }
    }

    // iDest 0 broadcasts to all subscribers
    protected void BroadcastError(int iDest, int iErrorCode)
    {
        // iDest uses the same numbers as subscribe, 1 for keyboard through 6 for line display, so
        // any other nonzero value reaches no one. Empty callback slots are skipped.
        if((iDest == 0) || (iDest == 1))
            if(KeyboardCallback != null)
                KeyboardCallback.receiveKBDError(iErrorCode);

        if((iDest == 0) || (iDest == 2))
            if(MSRCallback != null)
                MSRCallback.receiveKBDError(iErrorCode);

        if((iDest == 0) || (iDest == 3))
            if(KeylockCallback != null)
                KeylockCallback.receiveKBDError(iErrorCode);

        if((iDest == 0) || (iDest == 4))
            if(ToneCallback != null)
                ToneCallback.receiveKBDError(iErrorCode);


        if((iDest == 0) || (iDest == 5))
            if(CDCallback != null)
                CDCallback.receiveKBDError(iErrorCode);

        if((iDest == 0) || (iDest == 6))
            if(LDCallback != null)
                LDCallback.receiveKBDError(iErrorCode);
    }

    /**
     * Reads iLen bytes little-endian from iOffset, so bytes 05 01 00 00 give 5 + 1*256 = 261. The
     * 0xFF mask stops a byte such as 0xFF from sign-extending to -1 and corrupting the sum.
     */
    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen) {
        int iResult = 0;

        for(int j=0; j < iLen; j++)
           iResult += (((int)byteArray[j+iOffset] & 0xFF) << (8*j));

        return iResult;
    }

    protected static String byteToHex(byte b)
    {
        int j;

        // The negative branch yields the unsigned value: for b = -1, ~1 + 1 = -1, masked to 255,
        // giving "ff".
        if(b < 0)
           j = (~((b * -1))+1) & 0xFF;
          else
           j = b;

        String hexStr = Integer.toHexString(j);
        // Pads to two digits, so 10 becomes "0a".
        if(j < 0x10)
           hexStr = "0" + hexStr;
        return hexStr;
    }


    public byte[] makeKBDCommand(int size, int deviceID, int deviceCmd, int param1, int param2, int param3){
    	return null;
    }


    /**
     * Only queues the bytes, and the I/O thread writes them on a later pass. The returned iLen is
     * therefore the queued length, not a count of bytes written, and write errors are only logged
     * by the thread. iOrig goes into the queued item together with the bytes.
     */
    public synchronized int outputKBDDevice (int iOrig, byte[] outStream, int iLen) throws IOException
    {
        int iOutLen=0;

        fjkbdoutputitem objOutputItem = new fjkbdoutputitem(iOrig, outStream, iLen);

        synchronized(semOutput) {
           KBDOutputQueue.addElement(objOutputItem);
        }

        return iLen;

   } // end outputKBDDevice


    public void run() {

        byte[] InputBuffer;
        int rc = 0;
        int iInputLength = 0;
        int idatacount = 0;
        int i, iScanCode = 0, iKeyPosition = 0;


       while(!bTerminate) {

         //process outgoing messages
         synchronized(semOutput) {
            // Each pass writes at most one item, so n queued items take n passes of about 50 ms
            // each. Because semOutput is held across kbdWrite, outputKBDDevice callers block until
            // the write returns.
            if(KBDOutputQueue.size() > 0){
                Object obj = KBDOutputQueue.firstElement();
                fjkbdoutputitem objOutput = (fjkbdoutputitem)obj;
                KBDOutputQueue.removeElementAt(0);
                //write out
                try {

                   if(objOutput.iDeviceID == 4 && bToneTrace) {
                      logMsg("<fjnativekbdWrapper.thread> sending tone output",0);
                    } else if(objOutput.iDeviceID == 5 && bCDTrace) {
                        logMsg("<fjnativekbdWrapper.thread> sending cashdrawer tone output",0);
                    } else if(objOutput.iDeviceID == 2 && bMSRTrace) {
                        logMsg("<fjnativekbdWrapper.thread> sending MSR output",0);
                    } else if(objOutput.iDeviceID == 3 && bKeylockTrace) {
                        logMsg("<fjnativekbdWrapper.thread> sending Keylock output",0);
                    }

                   nativeKBDService.kbdWrite(fd, objOutput.outStream, objOutput.iLen);

                 } catch(java.io.IOException io) {
                        logMsg("<fjnativekbdWrapper.thread> kbdWrite IOException= "+io.getMessage(),0);
                 }

                objOutput = null;
                obj = null;
              }
           } //end synchronized semOutput

          //read and process incoming messages

           try {
               // poll the read count and only issue a read when
               // there is something to read, then process the input stream

               if((rc=nativeKBDService.kbdGetReadCount(fd)) > 0) {


                //get input message
                InputBuffer = new byte[rc];

                // Reads exactly the number of bytes polled just before.
                iInputLength = nativeKBDService.kbdRead(fd,InputBuffer,rc);
                     //evaluate number of bytes
                     if(rc != iInputLength) {
                              // A short read drops the whole buffer, and continue returns to the
                              // loop head without the 50 ms sleep.
                              logMsg("<fjnativekbdWrapper.thread> kbdRead read counts not equal",0);
                              InputBuffer = null;
                              continue;
                           }

                     // each packet: 1 type byte, 4 byte data count, then the data
                     for(i = 0; i < iInputLength; i += (idatacount + 5)){

                            // The loop reads the 4-byte little-endian count after each type byte
                            // and steps by count + 5. For example, a packet at i = 0 with count 8
                            // puts the next type byte at 13. Keyboard and keylock packets carry
                            // their value at i + 9, the fifth data byte.
                            if(InputBuffer[i] == nativekbdio.KBD_PKT_TYPE) {
                                  idatacount = bytesToInt(InputBuffer, i+1, 4);

                                  if(KeyboardCallback != null) {
                                     // A byte cast to int is signed, and the branch below maps it
                                     // to its unsigned value: -3 becomes 253.
                                     iScanCode = (int)InputBuffer[i + 9];
                                     //mask to unsigned byte
                                     if(iScanCode < 0)
                                         iScanCode = (~((iScanCode * -1))+1) & 0xFF;

                                     if(bKeyboardTrace)
                                        logMsg("<fjnativekbdWrapper.thread> Passing scancode to PosKeyboard subscriber: "+Integer.toHexString(iScanCode),0);

                                     KeyboardCallback.receiveScanCode(iScanCode);
                                   }
                                  else
                                     logMsg("<fjnativekbdWrapper.thread> No PosKeyboard subscriber",0);

                           } else   if(InputBuffer[i] == nativekbdio.MSR_PKT_TYPE) {
                                    idatacount = bytesToInt(InputBuffer, i+1, 4);

                                    if(MSRCallback != null) {
                                       if(bMSRTrace)
                                          logMsg("<fjnativekbdWrapper.thread> Passing MSR data to MSR subscriber",0);

                                        // Passes the whole input buffer with the data's start
                                        // offset and length, not a separate copy of the packet.
                                        MSRCallback.receiveMSRData(InputBuffer, i + 5, idatacount);
                                      }
                                    else
                                       logMsg("<fjnativekbdWrapper.thread> No MSR subscriber",0);
                             } else if(InputBuffer[i] == nativekbdio.OPKEY_PKT_TYPE) {
                                    idatacount = bytesToInt(InputBuffer, i+1, 4);

                                     if(KeylockCallback != null) {
                                         // Same offset and unsigned mapping as the scan code
                                         // above.
                                         iKeyPosition = (int)InputBuffer[i + 9];
                                         //mask to unsigned byte
                                         if(iKeyPosition < 0)
                                            iKeyPosition = (~((iKeyPosition * -1))+1) & 0xFF;

                                         if(bKeylockTrace)
                                          logMsg("<fjnativekbdWrapper.thread> Passing KeyPosition to Keylock subscriber: "+Integer.toHexString(iKeyPosition),0);

                                        KeylockCallback.receiveKeylockPosition(iKeyPosition);
                                      }
                                     else
                                        logMsg("<fjnativekbdWrapper.thread> No Keylock subscriber",0);

                             } else if(InputBuffer[i] == 4) {
                                    // keyboard type and firmware version packet
                                    idatacount = bytesToInt(InputBuffer, i+1, 4);
                                    // Both fields are 2-byte little-endian: the type comes right
                                    // after the count, and the version sits at i + 9.
                                    int iKbdType = bytesToInt(InputBuffer, i+5, 2);
                                    int iFWVersion = bytesToInt(InputBuffer, i+9, 2);
                                    logMsg("<fjnativekbdWrapper.thread> POSKeyboard Type: "+iKbdType+"  F/W Version: "+iFWVersion,0);

                             } else   {
                               // Stops parsing this buffer, so every byte after an unknown type
                               // byte is dropped.
                               logMsg("<fjnativekbdWrapper.thread> invalid KBD device type: "+InputBuffer[i],0);
                               break;
                             }

                  } //end for


                 InputBuffer = null;

                        } //end if(rc > 0)
				   } catch(java.io.IOException ie) {
                      // Any native I/O failure goes to every subscriber, with the exception
                      // object's hash code as the error code, and the loop keeps running.
                      BroadcastError(0,ie.hashCode());
                    }

                        // Paces the loop at one write and one read poll roughly every 50 ms.
                        try { Thread.sleep(50); } catch(InterruptedException e) {}
       } // END while


    } // END run()








    /**
     * Opens the driver only while no handle is held, so later subscribers share the handle opened
     * for the first one. If kbdOpen returns 0 or less, fd is reset to 0. Any exception during open
     * or the typematic write is rethrown as a new IOException before addSubscriber runs, so no
     * callback is registered.
     */
    public synchronized int subscribeKBD(int iDevType, fjnativekbdevents objCallback, JposEntry je) throws java.io.IOException {

        // Configuration is read on every subscribe, even when the driver is already open.
        getConfig(je);
      // we need to open the kbd driver first, then we can
      //attach to the I/O thread

       if(fd == 0) {
          logMsg("<fjnativekbdWrapper.subscribeKBD> open kbd; portname = "+m_strPortName,0);
          try {
                  fd = nativeKBDService.kbdOpen(m_strPortName);
                  // A handle of 0 or below counts as failure; resetting fd lets a later subscribe
                  // retry the open.
                  if(fd <= 0) {
                        logMsg("<fjnativekbdWrapper.subscribeKBD> kbdOpen failed. fd = "+fd,0);
                        fd = 0;
                        throw new IOException("<fjnativekbdWrapper.subscribeKBD> kbd open error");
                     }

                  logMsg("<fjnativekbdWrapper.subscribeKBD> disable typematic",0);
                  nativeKBDService.kbdWrite(fd, disableTypematic, disableTypematic.length);
                  logMsg("<fjnativekbdWrapper.subscribeKBD> after disable typematic",0);
            } catch(java.lang.Exception io) {
                     logMsg("<fjnativekbdWrapper.subscribeKBD> nativeKBD  exception= "+io.getMessage(),0);
                     // This catch also takes the IOException thrown just above, so callers always
                     // get this generic message.
                     throw new IOException(" nativekbdwrapper subscribeKBD IOexecption throwio");
             }

         logMsg("<fjnativekbdWrapper.subscribeKBD> kbdOpen successful, starting I/O thread",0);
      } // END if fd == 0

        addSubscriber(iDevType, objCallback);

        return 0;
    }

	/**
	 * Writes enableTypematic and then closes the driver. fd becomes 0 whatever kbdClose returns.
	 * If the write throws, the close is skipped and fd keeps its value.
	 */
	protected void closeKBDService(){
    	   try {
			logMsg("<fjnativekbdWrapper.unSubscribe> enable typematic",0);
			nativeKBDService.kbdWrite(fd, enableTypematic, enableTypematic.length);


  		   logMsg("<fjnativekbdWrapper.unSubscribe> close kbd",0);
           fd = nativeKBDService.kbdClose(fd);
           fd = 0;
           m_bEnableTrace = false;
           m_strTraceFile = "";
        } catch(java.io.IOException io) {
               logMsg("<fjnativekbdWrapper.unSubscribe> kbdClose IOException = "+io.getMessage(),0);
       }


	}



	/**
	 * Device numbers match those used by subscribe; any other number only logs.
	 */
	public void enableTrace(int iDeviceType, boolean bEnable) {
      switch(iDeviceType) {
           case 1: // POS keyboard
              bKeyboardTrace = bEnable;
              logMsg("<fjnativekbdWrapper.enableTrace> Keyboard trace: "+bKeyboardTrace,0);
              break;

           case 2: // MSR
              bMSRTrace = bEnable;
              logMsg("<fjnativekbdWrapper.enableTrace> MSR trace: "+bMSRTrace,0);
              break;

            case 4: // tone indicator
               bToneTrace = bEnable;
               logMsg("<fjnativekbdWrapper.enableTrace> toneindicator trace: "+bToneTrace,0);
              break;

           case 3: // keylock
              bKeylockTrace = bEnable;
              logMsg("<fjnativekbdWrapper.enableTrace> Keylock trace: "+bKeylockTrace,0);
              break;

           case 5: // cash drawer
              bCDTrace = bEnable;
              logMsg("<fjnativekbdWrapper.enableTrace> cashdrawer/toneindicator trace: "+bCDTrace,0);
              break;
           case 6: // line display
              bLDTrace = bEnable;
              logMsg("<fjnativekbdWrapper.enableTrace> LineDisplay trace: "+bLDTrace,0);
              break;
           default:
              logMsg("<fjnativekbdWrapper.enableTrace> invalid device type: "+iDeviceType,0);
              break;
     }

    }

    /**
     * Calls the base getConfig only while m_bEnableTrace is false, so once trace is on, later
     * calls skip it.
     */
    protected void getConfig(JposEntry je, int iDevType) {
       if (!m_bEnableTrace) super.getConfig(je);
       logMsg(" <fjnativekbdhandler.getConfig> TraceEnable: "+m_bEnableTrace,0);
    }

    public int getFirmwareMajorVersion() {
        return 0;
    }
    public int getFirmwareMiddleVersion() {
        return 0;
    }
    public int getFirmwareMinorVersion() {
        return 0;
    }
    public String getFirmwareVersionString() {
        return " ";
    }

	/**
	 * Creates the single shared instance on the first call and resets the static device state;
	 * synchronized so two callers cannot both create it. Only that first call loads the native
	 * library and creates the output queue.
	 */
	public static synchronized fjnativekbdhandler getFJNativeKBDWrapper() {
		if (objFJNativeKBDWrapper == null)
		{
			objFJNativeKBDWrapper = new fjnativekbdhandler();

			try {
				System.loadLibrary("nativekbdio");
			} catch (Exception e) {}
			nativeKBDService = new nativekbdio();

			KeyboardCallback = null;
			MSRCallback = null;
			KeylockCallback = null;
			ToneCallback = null;
			CDCallback = null;
			bTerminate = false;
		    fd = 0;

			iNumSubscribers = 0;
		    KBDOutputQueue = new Vector();
		}
		return objFJNativeKBDWrapper;
	}


    /**
     * Passes straight through to the base logger.
     */
    protected void logMsg(String msg, int iLevel) {
        super.logMsg(msg, iLevel);
    }


    protected void logDebugMsg(String msg, int iLevel) {
	    if (DEBUG)
        super.logMsg(msg, iLevel);
    }

    /**
     * Logs only when both m_bEnableTrace and DEBUG are set. Without large-buffer tracing, a buffer
     * of 256 bytes or more shows only its first 200 and last 56 bytes: for 300 bytes, indexes
     * 0–199 and 244–299.
     */
    protected void logDebugBuf(String title, byte[] buf) {
	    if (!m_bEnableTrace) return;
	    if (!DEBUG)  return;
		String s = "";


		if ( !m_bEnableTraceLargeBuffer && buf.length >= 256)
		{
			for (int index = 0; index < 200; index++) {
				s  += byteToHex(buf[index]) + " ";
			}

			logMsg(title, 0);
			logMsg("" + s, 0);

			s = "";

			for (int index= buf.length-56; index < buf.length; index++) {
				s  += byteToHex(buf[index]) + " ";
			}

  			logMsg(".............", 0);
			logMsg("" + s, 0);

		} else {

			for (int index=0; index < buf.length; index++) {
				s  += byteToHex(buf[index]) + " ";
			}
			logMsg(title, 0);
			logMsg("" + s, 0);
		} // END ... else

    }




}
