package com.elralia.jpos.fjnativeio9900;

import com.elralia.jpos.DeviceService;
import com.elralia.jpos.fjnativeiors232.fjnativeiors232;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/*
 Singleton wrapper around the 9900 serial port.

 The scale and the scanner subscribe to this wrapper; the first subscriber opens the
 serial port, and a single read thread serves all subscribers. The thread and the port
 are shut down again when the last subscriber unsubscribes.
 */

public class fjnative9900handler extends DeviceService
              implements Runnable, JposConst, fjnative9900const {
      // static, this class & its objects are "singletons", and they control the
      // serial port interface
      protected static fjnative9900handler objFJNative9900Wrapper;
      protected static Thread readThread;
      protected static int fd; //native IO library file descriptor index
      protected static int iNumSubscribers;
      protected static boolean bTerminate; // flag used to terminate reading thread when no subscriber
      protected static int iOwnerID = 0; //id of the open thread
      // one callback per device
      protected static fjnative9900events ScaleCallback;
      protected static fjnative9900events ScannerCallback;
      // synch objects
      protected static Object semOutput = new String("Output Access");// guards the output queue
      // output queue
      protected static Vector fj9900OutputQueue; // control structure: outputitems

      // native io library
      private static fjnativeiors232 native9900Service; // service interface
      // control variable that single/multi subscribers use
      private static boolean fj9900Ready = false;
      private static int							iScaleStatus			=	0;
      private static int							iScannerStatus		=	0;

      // fjnative9900 port data
      private String m_strPortName = "/dev/ttyS7";
      private int m_iBaudRate      =  9600;
      private int m_iDataBits      =  7;
      private int m_iParity       =  1;
      private int m_iStopBit      =  2; 
      // traces
      private static String m_strTraceEnable = "false";
      // Wrapper status
      public static int m_iObjFJNative9900WrapperReady = -1;
      // CTS state: -1 unknown, 1 set, 2 not set
      public static int m_iCTS = -1;


      // ==================================================================/
      //  fjnative9900 Wrapper must be a singleton
      // ==================================================================/
      protected fjnative9900handler() {}

      // ==================================================================/
      //  addSubscriber   - register the callback of a device and start the
      //                    read thread if it is not running yet
      // ==================================================================/
      public void addSubscriber(
            int iDevType,
            fjnative9900events objCallback
      ) {
            switch (iDevType) {
                  case 1: {
                        ScaleCallback = objCallback;
                        // Subscribing the same device type twice replaces its callback but still
                        // raises the count, so one unsubscribe leaves the count above zero.
                        ++iNumSubscribers;
                        logMsg("<fjnative9900handler><addSubscriber> SCALE subscribes", 0);
                        break;
                  }
                  case 2: {
                        ScannerCallback = objCallback;
                        ++iNumSubscribers;
                        logMsg("<fjnative9900handler><addSubscriber> SCANNER subscribes", 0);
                        break;
                  }
                  default: {
                        break;
                  }
            }
            // The read thread is only started when none exists. readThread is cleared once the
            // last subscriber leaves, so the next subscribe starts a new one.
            if (readThread == null) {
                  bTerminate = false;
                  readThread = new Thread(this);
                  readThread.start();
                  logMsg("<fjnative9900handler><addSubscriber> readThread.start() completed", 0);
            }
            logMsg("<fjnative9900handler> exits addSubscriber()", 0);
      }

      // ==================================================================
      //  invoke the error callbacks
      //     -- if iDest is 0, call all callbacks, else
      //        just call the object matching the specific device type
      // ==================================================================
      protected void BroadcastError(int iDest, java.io.IOException io) {
          if ((iDest == 0) || (iDest == 1)) {
             if (ScaleCallback != null) ScaleCallback.receiveSCALEError(io);
		  }
          if ((iDest == 0) || (iDest == 2)) {
             if (ScannerCallback != null) ScannerCallback.receiveSCANNERError(io);
		  }
      }

      // ==================================================================
      //  byte array to int  - convert bytes to an integer value.
      // ==================================================================
    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen)
    {
        int iResult = 0;
        for (int j = 0; j < iLen; j++)
        {
            // Little-endian: the byte at iOffset is the least significant. For example, {0x34,
            // 0x12} gives 0x1234. With iLen above 4 the shifts wrap and the upper bytes are lost.
            iResult += (byteArray[j + iOffset] & 0xff) << (8 * j);
        }
        return iResult;
    }

	 // ==================================================================
    //  for debugging 
    // ==================================================================
	public static String byteToHex(byte b) {
    // Returns hex String representation of byte b
	    int ib;

		if (b < 0) {
			// For negative b this is the two's-complement reversal, and it equals b & 0xff. For
			// example, -1 gives 0xff.
			ib = (0xff & (((b * (-1)) ^ 0xff) + 1));
		} else {
			ib = b;
		}
		String hexStr = Integer.toHexString(ib);
		// Pads to two digits so every byte is logged at the same width. For example, 0x0a prints
		// as "0a".
		if (ib < 16) {
			hexStr = "0".concat(hexStr);
		}
 	   return	hexStr;
		}


    // ==================================================================
	protected byte calcCheckSum (byte [] pCommandBuff, int DataLength)
    // ==================================================================
    {
		byte BCC;
		int Index;

		logMsg("<fjnative9900handler.calcCheckSum> Data length = " + DataLength, 0);
		// calculate the BCC value for the 9900: XOR of all bytes after STX.
		BCC = 0x00;
		// Index starts at 1 so the STX byte is left out. XOR runs up to DataLength-1, so the
		// caller sets the end of the range.
		for ( Index=1; Index<DataLength; ++Index )
		{
				BCC ^= pCommandBuff[Index];
           logMsg( (byteToHex(pCommandBuff[Index])) + "|" + (byteToHex (BCC)), 0);
		}

		return BCC;
    }

    // ==================================================================
	protected void close9900Service() {
    // ==================================================================
       try {
           fd = native9900Service.wPortClose(fd);
           // fd is reset to 0 whatever the close returned, so the next subscribe opens the port
           // again.
           fd = 0;
           logMsg( "<fjnative9900handler.close9900Service> close9900Service() completed", 0);
       } catch (IOException io) {
           logMsg( "<fjnative9900handler.close9900Service> wPortClose ioException" + io.getMessage(), 0);
       }
    }

      // ==================================================================
      public void enableTrace(int iDeviceType, boolean bEnable) {
      // ==================================================================
            switch (iDeviceType) {
                  case 1: {
                        logMsg("<fjnative9900handler.enableTrace> Scale trace: "+m_bEnableTrace, 0);
                        break;
                  }
                  case 2: {
                        logMsg("<fjnative9900handler.enableTrace> Scanner trace: "+m_bEnableTrace, 0);
                        break;
                  }
                  default: {
						logMsg("<fjnative9900handler.enableTrace> invalid device type: " + iDeviceType, 0);
                        break;
                  }
            }
      } // end of enableTrace()


	   // ==================================================================
		protected void getConfig(jpos.config.JposEntry je) {
	  	// ==================================================================
		   m_strPortName = "/dev/ttyS7";
			// Defaults are restored first, so properties missing from this entry do not keep
			// values from an earlier open.
			m_iBaudRate 	= 9600; 
			m_iDataBits 	= 7;
			m_iStopBit 		= 2;
			m_iParity 	= 1;

			logMsg(" <fjnative9900handler.getConfig> entered",0);
			if (je != null) {
	  			if (je.hasPropertyWithName("PortName")) {
	  				m_strPortName	= ((String)je.getPropertyValue("PortName"));
	  			}
	  			
	  			if (je.hasPropertyWithName("BaudRate")) {
	  				m_iBaudRate = new Integer(
						((String)je.getPropertyValue("BaudRate"))).intValue();
	  			}
	  			
	  			if (je.hasPropertyWithName("DataBits")) {
	  				m_iDataBits = new Integer(
						((String)je.getPropertyValue("DataBits"))).intValue();
	  			}

	  			if (je.hasPropertyWithName("StopBit")) {
	  				m_iStopBit = new Integer(
						((String)je.getPropertyValue("StopBit"))).intValue();
	  			}

	  			if (je.hasPropertyWithName("Parity")) {
	  				m_iParity = new Integer(
						((String)je.getPropertyValue("Parity"))).intValue();
	  			}

				m_bEnableTrace = false;
	  			if (je.hasPropertyWithName("trace"))   {
		   			m_strTraceEnable = ((String)je.getPropertyValue("trace"));
					logMsg(" <fjnative9900.getConfig> TraceEnable: "+m_strTraceEnable, 0);
				}

				// The trace flag is static, so a "true" from one entry stays in effect for later
				// getConfig calls that have no trace property.
				if (0 == m_strTraceEnable.compareTo("true") ) {
		   		m_bEnableTrace = true;
	   		}

	   		logMsg(" <fjnative9900.getConfig> Port Parameters set as:",0);
	   		logMsg(" <fjnative9900.getConfig> PortName: "+ m_strPortName, 0);
	   		logMsg(" <fjnative9900.getConfig> BaudRate: "+ m_iBaudRate, 0);
	   		logMsg(" <fjnative9900.getConfig> DataBits: "+ m_iDataBits, 0);
	   		logMsg(" <fjnative9900.getConfig> StopBits: "+ m_iStopBit, 0);
	   		logMsg(" <fjnative9900.getConfig> Parity: "+ m_iParity, 0);
			}
    	} 

    // ==================================================================
	public static synchronized fjnative9900handler getFJNative9900Wrapper()
	// ==================================================================
    {
		// make the ONE object here, and store in an internally static way
		if (objFJNative9900Wrapper == null) {
		objFJNative9900Wrapper = new fjnative9900handler();
		// also deal with items that are static.
		native9900Service 	= new fjnativeiors232();
		ScaleCallback 	= null;
		ScannerCallback = null;

		bTerminate 				= false;
		fd = 0;  // initialize native IO library file descriptor index
		iNumSubscribers 		= 0;
		fj9900OutputQueue = new Vector();
		// the port is not opened here; the first subscribe9900() call opens it.
		}
       return objFJNative9900Wrapper;
    }

  // ==================================================================
    public void handleError(Throwable exception)
  // ==================================================================
	{
		System.out.println("--------- UNCAUGHT EXCEPTION ---------");
		exception.printStackTrace(System.out);
	}

	// ==================================================================
    protected void logMsg(String msg, int iLevel)  {
    // ==================================================================
        super.logMsg(msg, iLevel);
        return;
    }

   // ==================================================================
	public synchronized byte[] makefj9900Command(int fj9900Command)
	// ==================================================================
		{
		byte[] byCommand = new byte[0];
		logMsg("<fjnative9900handler.makefj9900Command> makeing command: " + fj9900Command, 0);

			switch (fj9900Command)
			{
				case 1:
					byCommand = scaleCancel;
					break;
				case 2:
					byCommand = scaleMonitor;
					break;
				case 3:
					byCommand = scaleStatusRequest;
					break;
				case 4:
					byCommand = scaleWeightRequest;
					break;
				case 5:
					byCommand = zeroAdjustment;
					break;

				case 7:
					byCommand = scannerDisableIndication;
					break;
				case 8:
					byCommand =	enableScanner1;
					break;
				case 9:
					byCommand =	disableScanner1;
					break;

				case 6:
					byCommand = notOnFile;
					break;
            case 0:
					// Command 0, like any unknown code, returns null, so callers must check for
					// it.
					byCommand = null;
               break;
				default:
					System.err.println("<fjnative9900handler.makefj9900Command> undefined command: " + fj9900Command);
					logMsg("<fjnative9900handler.makefj9900Command> undefined command: " + fj9900Command, 0);
					byCommand = null;
					break;
			}

		return byCommand;
		}

	// ==================================================================
    public synchronized int output9900Device(int iOrig,byte[] outStream, int iLen) throws IOException
    // ==================================================================
    {
        int iOutLen = 0;
	 // use a synch block to lock the output queue
         logMsg("<fjnative9900handler><output9900Deivce> create objOutputItem", 0);
		 fj9900outputitem objOutputItem = new fj9900outputitem(iOrig, outStream, iLen);
         // Producers and the read thread share the queue only under semOutput. Items are written
         // later by the read thread, so write errors never reach the caller.
         synchronized(semOutput) {
             				fj9900OutputQueue.addElement(objOutputItem);
         }
		logMsg("<fjnative9900handler.output9900Deivce> fj9900outputQueue.addElement(objOutputItem) ", 0);
			// The return value is the requested length, not a count of bytes written.
			return iLen;
    } // end output()

    // ==================================================================
		private void processOutput()
	 // ==================================================================
    		{
         synchronized(semOutput) {
	 				// Only one queued item is written per pass of the read loop. The 20 ms wait
	 				// stops consecutive frames from running together on the line.
	 				if (fj9900OutputQueue.size() > 0) {
 					Object obj = fj9900OutputQueue.firstElement();
 					fj9900outputitem objOutput = (fj9900outputitem) obj;
			 		fj9900OutputQueue.removeElementAt(0);
			 		try {
							if (objOutput.iDeviceID == 1) {
								logMsg("<fjnative9900handler><processOutput> sending scale output", 0);
						}
						else if (objOutput.iDeviceID == 2) {
								logMsg("<fjnative9900handler><processOutput> sending scanner output", 0);
						}
               	// write bytes to the serial output
               	logMsg("<fjnative9900handler><processOutput> OutputBuffer = ", 0);
        					for (int i = 0; i < objOutput.iLen; i++) {
               				logMsg( (byteToHex(objOutput.outStream[i])) + "|", 0);
        					}
               	logMsg("END", 0);

               	// A write failure is only logged. The item has already left the queue, so it is
               	// not retried.
               	native9900Service.wPortWrite(fd, objOutput.outStream, objOutput.iLen);
 				 	} // end of try
             	catch (IOException io) {
             	   System.err.println("<fjnative9900handler><processOutput> wPortWrite IOException= " + io.getMessage());
             	   logMsg("<fjnative9900handler><processOutput> wPortWrite IOException= " + io.getMessage(), 0);
            	   }
			 	objOutput = null; // dispose this packet
			 	obj = null; // dispose the object as well
			 	waitABit(20);    // and wait a bit before processing the next one to avoid data packets appended.
				} // end of if clause
			 }  // end synch block
		 }
    // end of processOutput

     // ==================================================================
		private void processReceiveData(byte[] Buffer) throws jpos.JposException
	 // ==================================================================
    		{
			int iDataCount = 0;
			int	iCode = 0;
			boolean bBCC = false;

			// The checksum covers every byte after STX up to, but not including, the final byte,
			// which is the received BCC. Callers must pass a full frame from STX through the BCC.
			byte BCC = calcCheckSum( Buffer, Buffer.length-1 );

            bBCC = true;
            // A frame with a BCC mismatch is logged and not dispatched.
            if (BCC != Buffer[Buffer.length - 1]) {
                logMsg("<fjnative9900Wrapper><processReceiveData> BCC invalid", 0);
                bBCC = false;
                return;
            }

			// The byte after STX selects the device: '0' is scanner data and '1' is scale data.
			// Buffer must be at least 3 bytes, because the scale case copies indices 1 and 2.
			switch (Buffer[1])
            {
				case '0':  // Barcode data
				{
				  if (ScannerCallback != null )  {
                        int iOffset = 0;
                        // sending the whole packet to the scanner subscriber
                        logMsg("<fjnative9900handler><processReceiveData> Passing code to Scanner subscriber: " + Integer.toHexString(iCode), 0);
                        // The scanner gets the whole frame, including STX, ETX and the BCC.
                        ScannerCallback.receiveSCANNERData(Buffer, iOffset, Buffer.length);
                  } else {
                        logMsg("<fjnative9900handler><processReceiveData> No Scanner subscriber", 0);
				  }
                  break;
               }

					case '1': // Scale data (could be response data or status data))
					{
						byte[] Cmd = new byte[2];

						System.arraycopy(Buffer, 1, Cmd, 0, 2);
						if (ScaleCallback != null ) {
							logMsg("<fjnative9900handler><processReceiveData> Passing scale data/status to Scale subscriber Cmd[1]: " + Cmd[1], 0);
							// The byte after the device id selects the kind of scale response.
							switch (Cmd[1])
							{
								case '1':	// Zero Adjustment Request Response
								{
									 try {
									    ScaleCallback.receiveSCALEADJStatus(Buffer);
										 logMsg("<fjnative9900handler><processReceiveData> Zero Adj Response Process completed", 0);
							        }
							   		 catch (JposException je) {
								     if (m_bEnableTrace) System.err.println("<fjnative9900handler><processReceiveData> ERROR from receiveSCALEADJStatus(): ");
								     logMsg("<fjnative9900handler><processReceiveData> ERROR from receiveSCALEADJStatus(): ", 0);
							  		ScaleCallback.receiveSCALEError(je);
						         }
					         break;
						      }

                            case '3':   // Status Response
                            {
                                try {
                                    ScaleCallback.receiveSCALEStatus(Buffer);
                                    logMsg("<fjnative9900handler><processReceiveData> ScaleCallBack.receiveSCALEStatus(Buffer) completed", 0);
                                }
                                catch (JposException je) {
                                    System.err.println("<fjnative9900handler><processReceiveData> ERROR from receiveSCALEStatus(): ");
                                    logMsg("<fjnative9900handler><processReceiveData> ERROR from receiveSCALEStatus(): ", 0);
                                    ScaleCallback.receiveSCALEError(je);
                                }
                                break;
                            }

                            case '4': { // Weight Response
								try {
									ScaleCallback.receiveSCALEWeight(Buffer);
									logMsg("<fjnative9900handler><processReceiveData> ScaleCallBack.receiveSCALEWeight(Buffer) completed", 0);
								}
								catch (JposException je) {
									System.err.println("<fjnative9900handler><processReceiveData> ERROR from receiveSCALEWeight(): ");
									logMsg("<fjnative9900handler><processReceiveData> ERROR from receiveSCALEWeight(): ", 0);
									ScaleCallback.receiveSCALEError(je);
								}
								break;
                            }

							default: System.err.println("<fjnative9900handler.processReceiveData> Not Processed Scale Response Command" + Cmd[1]);
										logMsg("<fjnative9900handler.processReceiveData> Not Processed Scale Response Command" + Cmd[1], 0); 
										break;
										// end   of case for scale response data
							} // end of ScaleCallback.receive() switch
                    } else {
                        logMsg("<fjnative9900Wrapper><processReceiveData> No Scale subscriber", 0);
                    }
                    break;
                    }  // end of case for Scale data

					default:  //unknown response id
                    System.err.println("<fjnative9900handler><processReceiveData> Invalid response ID");
                    logMsg("<fjnative9900handler><processReceiveData> Invalid response ID", 0);
                    break;

		         } // end of  switch case structure
		} // end of processReceiveData

		// ==================================================================
		// Method to resize any array.  Called with current array.
		private static Object resize (Object array, int newLength)
		// ==================================================================
		{
			return resize(array,0,newLength);
		}

		// ==================================================================
		private static Object resize (Object array, int offset, int newLength)
		// ==================================================================
		{
			Class c = array.getClass();

			Object newArray = Array.newInstance(c.getComponentType(), newLength);

			int oldLength = Array.getLength(array);
			// The copy is cut to whichever is shorter, the new length or the source left after
			// offset. When growing, the extra elements stay zero.
			System.arraycopy (array, offset, newArray, 0, Math.min(oldLength - offset, newLength));
			return newArray;
		}

		// ======================================================================/
    public void run()    // Thread run() method. Most of the i/o work occurs here
    // ======================================================================/

        {
			int iInputLength = 0;
            int iPartialLength = 0;
            int iLen = 0;
            boolean bFoundEnd = false;
            boolean bPartialData = false;
			   int rc = 0;

            byte[] Data;
            byte[] PartialData = new byte[0];
        // cycle thru the output queue and the read port till terminated.

        while (!bTerminate) {
            // If there's any data in the output queue, process it
    			processOutput();
            // Now check for something to do on the read port. Do you have data?
            try {

                // Polls the port rather than blocking, so queued output is still written between
                // reads; with no pending input the loop only sleeps 100 ms and goes round again.
                if ((rc = native9900Service.wPortGetReadCount(fd)) > 0) {

                  // a single byte outside a packet is left unread until more data arrives
                  if ((bPartialData ==false) && (rc <= 1)) {
                     continue;
                  } else {
							byte[] InputBuffer = new byte[rc];
								// read local buffer                 
                        iInputLength = native9900Service.wPortRead(fd, InputBuffer, rc);

                        // A short read is dropped whole and PartialData is kept, so any bytes
                        // already taken from the port in this read are lost rather than retried.
                        if (rc != iInputLength) {
									System.err.println("<fjnative9900handler.run> wPortRead read counts not equal");
									logMsg("<fjnative9900handler.run> wPortRead read counts not equal", 0);
									InputBuffer = null;
                           continue;
                        }
                        // for debugging
	              			logMsg(" <fjnative9900.run> After Port Read, Data length = " + iInputLength, 0);			
								for (int i=0; i<iInputLength; i++) {
									logMsg( (byteToHex(InputBuffer[i])) + "|", 0);
								}
								logMsg("END", 0);			

                        // concatenate Partial Data to the head (index 0) of local Buffer
								if (bPartialData)  {
									iPartialLength = PartialData.length;
									iInputLength = iPartialLength + iInputLength;
                           // resize PartialData array to hold new array of local buffer data
                           PartialData = (byte[]) resize( PartialData,  iInputLength);

                           // insert new array of local buffer data into PartialData array
									System.arraycopy(InputBuffer, 0, PartialData, iPartialLength, rc);

                           Data = new byte [iInputLength];
                           System.arraycopy(PartialData, 0, Data, 0, iInputLength);

									// for debugging
	                        logMsg(" <fjnative9900.run> After concatenation with prior incomplete data, Data length = " + iInputLength, 0);			
									for (int i=0; i<iInputLength; i++) {
										logMsg( (byteToHex(Data[i])) + "|", 0);
									}
									logMsg("END", 0);			
              	       }
								else	// no partial Data
                       {
                            Data = new byte [iInputLength];
                           System.arraycopy(InputBuffer, 0, Data, 0, iInputLength);
			               }
							
							int iSTX = -1;
							int iETX = -1;
							// A frame is STX ... ETX followed by one BCC byte. It is only cut once
							// the BCC has arrived, that is, when ETX is not the last byte. A later
							// STX before an ETX replaces the earlier one, so bytes before it are
							// discarded.
							for (int i=0; i<iInputLength; i++) {
								if (Data[i] == 0x02) {
									iSTX = i;
								}
								if (Data[i] == 0x03) {
									iETX = i;
									if (iInputLength >= iETX+2  && iSTX != -1)  {
		                        // The length runs from STX through ETX plus the BCC. For example,
		                        // STX at 0 and ETX at 9 give 11 bytes.
		                        iLen = iETX - iSTX + 2;
			                     byte[] ProcessData = new byte[iLen];
				                  System.arraycopy(Data, iSTX, ProcessData, 0, iLen);
                              try {
										processReceiveData(ProcessData);
								      }
				                  catch (JposException je) {
                                	if (m_bEnableTrace) System.err.println("<fjnative9900handler.processReceiveData> ERROR from receiveSCALEWeight(): ");
					                     logMsg("<fjnative9900handler.processReceiveData> ERROR from receiveSCALEWeight(): ", 0);
                                }
									// reset to look for next packet of data
										i++;  // skip etx & bcc
										// Both markers are cleared so the scan looks for a fresh
										// STX. i++ steps over the BCC, so a BCC equal to 0x02 or
										// 0x03 is not read as a marker.
										iSTX = -1;
										iETX = -1;
										// 100 ms delay to avoid appended data packets
										try {
                                    		// This pause runs on the read thread after every
                                    		// frame, so a burst of n frames delays output and
                                    		// further reads by n times 100 ms.
                                    		Thread.sleep(100);
				     					}
									   catch (InterruptedException ie) {}
                             }
                         }
							}
                        // Only an STX with no usable ETX after it is carried forward. An ETX that
                        // is the last byte is not usable yet, so that tail is kept until its BCC
                        // arrives.
                        bPartialData = false;
								if (iSTX != -1 && (iETX == -1 || iETX == iInputLength - 1)) {
										// The tail is kept from its STX to the end of the buffer.
										// For example, STX at 14 in 17 bytes keeps 3 bytes for the
										// next read.
										iLen = iInputLength - iSTX;
										// resize PartialData array to hold new array of local buffer data
										PartialData = (byte[]) resize( PartialData,  iLen);
									// keep the incomplete packet for the next read
									System.arraycopy(Data, iSTX, PartialData, 0, iLen);
									bPartialData = true;
									// for debugging
									logMsg("<fjnative9900><run>incomplete data packet, Data length = " + iLen, 0);
									for (int i=0; i<iLen; i++) {
										logMsg( (byteToHex(PartialData[i])) + "|", 0);	
										}
									logMsg( "<fjnative9900><run> END", 0);
								} 
                  }

            }  // endof if rc > 0

				} // endof try
            catch (IOException ie)
            {
					// A read failure reaches every subscriber, and the loop keeps running with
					// bPartialData unchanged.
					BroadcastError(0, ie);  // broadcast errors to all subscribers.
				}

            // 100ms delay
				try {
                Thread.sleep(100);
				}
	      	catch (InterruptedException e) {
             	handleError(e);
				}
        } // bTerminate check loop statement
   } // end of run()

    // ==================================================================
    public synchronized int subscribe9900(
					int iDevType,
					fjnative9900events objCallback,
					jpos.config.JposEntry jposEntry)
      // ============================================================================
    throws java.io.IOException {

	// allow only one open thread to open the port
		if (!fj9900Ready) {
 				// A port left open by an earlier failed attempt is closed before the open is retried.
 				if (fd > 0) close9900Service();
 				// Port settings are read only by the subscriber that opens the port. A later
 				// subscriber's JposEntry is ignored.
 				getConfig(jposEntry);

        	logMsg("<fjnative9900handler.subscribe9900> open 9900; PortName = " + m_strPortName, 0);

			// open and configure the port expected to conform to standard
			// RS232 Posix settings

				try {
					fd = native9900Service.wPortOpen(m_strPortName);
					logMsg("<fjnative9900handler.subscribe9900> PortOpen fd: " + fd, 0);
					// A file descriptor of zero or less means the open failed. fj9900Ready stays
					// false, so the next subscribe tries the open again.
					if (fd <= 0) {
					// fail to open is not an I/O exception, return -1 to indicate port has not been opened
						return -1;
			 		}

					boolean rc = native9900Service.wPortIsCTS(fd);
               // Without CTS the port is closed again and -1 is returned. fd is set to whatever
               // wPortClose returns, and the next call retries the open.
               if (rc == false)
               {
                  m_iCTS = 2;
                  fd = native9900Service.wPortClose(fd);
                  return -1;
               }

		  			m_iCTS = 1;
               logMsg("<fjnative9900handler.subscribe9900> PortIsCTS rc: " + rc, 0);			
					logMsg("<fjnative9900handler.subscribe9900> before wPortSetParams, Port parameters are:",0);
	   			logMsg("<fjnative9900handler.subscribe9900> PortName: "+ m_strPortName, 0);
	   			logMsg("<fjnative9900handler.subscribe9900> BaudRate: "+ m_iBaudRate, 0);
	   			logMsg("<fjnative9900handler.subscribe9900> DataBits: "+ m_iDataBits, 0);
	   			logMsg("<fjnative9900handler.subscribe9900> StopBits: "+ m_iStopBit, 0);
	   			logMsg("<fjnative9900handler.subscribe9900> Parity: "+ m_iParity, 0);	
	   			int irc = native9900Service.wPortSetParams(fd,
							m_iBaudRate,
							m_iDataBits,
							m_iStopBit,
							m_iParity,
							14);

               logMsg("<fjnative9900handler.subscribe9900> PortSetParams irc: " + irc, 0);			
					// A failed parameter set returns -1 with the port still open and fj9900Ready
					// false.
					if (irc != 0) {
						return -1;
					}
					fj9900Ready = true;
				}

				catch (IOException io) {
					logMsg("<fjnative9900handler.subscribe9900> nativeport I/O exception= " + io.getMessage(), 0);
					throw io;
				}

				catch (Exception e) {
					// Other exceptions are only printed, which leaves fj9900Ready false and makes
					// this call return -1 below.
					handleError(e);
				}

		}
		// now see if anyone else had already opened it or not
     if (!fj9900Ready) {
     		// The open failed, so no subscriber is added and -1 is returned.
     		return -1;
        }
			// now the port is ready. Now add any subscribers here.
		   addSubscriber(iDevType, objCallback);

			return 0;
    } // end of subscribe9900

	// ======================================================/
    public synchronized void unSubscribe9900(int iDevType) 
	 // ====================================================/
	
	throws java.io.IOException {
		// unchain the callback
		switch (iDevType) {
			case 1: {
				ScaleCallback = null;
				--iNumSubscribers;
        		logMsg("<fjnative9900handler.unSubscribe9900> SCALE unsubscribed", 0);
				break;
		 	}
		 	case 2: {
			 	ScannerCallback = null;
				--iNumSubscribers;
        		logMsg("<fjnative9900handler.unSubscribe9900> SCANNER unsubscribed", 0);
			 	break;
		  	}
		  	default: {
			  	// no change in iNumSubscribers
			  	break;

				}
			}

			// Now if no more subscribers, shut down the thread too
			if (iNumSubscribers <= 0) {
				logMsg("<fjnative9900handler.unSubscribe9900> no subscriber, terminating I/O thread", 0);
				bTerminate = true;
				// This gives the read thread time to notice bTerminate, since it sleeps 100 ms or
				// more per pass. The thread is not joined, so a pass still running may use fd
				// after the port is closed.
				waitABit(500);
				readThread = null;
				// safer to  initialize the thread and subscribers on a "no subscribers" exit
				iNumSubscribers 	= 0;
				// close port and reset ready flag
				fj9900Ready = false;
				close9900Service();
				m_iCTS = -1;
				if (objFJNative9900Wrapper != null) {
					logMsg(" <fjnative9900handler.unSubscribe9900> scratch objFJNative9900Wrapper", 0);
					// Dropping the singleton makes the next getFJNative9900Wrapper call build a
					// fresh instance and reset the static state.
					objFJNative9900Wrapper = null;			}
				}
	    }

	/* wait a bit - sleep for the given number of milliseconds */

	private void waitABit(int iElapseTime) {

		logMsg(" <fjnative9900.waitABit> wait a bit, \tiElapseTime: " + iElapseTime, 0);
		try {
			Thread.sleep(iElapseTime);
		}
		catch (InterruptedException e) {}
	}

 }  //end of fjnative9900handler class
