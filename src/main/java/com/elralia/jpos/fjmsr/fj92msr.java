package com.elralia.jpos.fjmsr;

import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

public class fj92msr extends fjmsr{

        protected String m_strDeviceServiceDescription = "92 MSR Service  Copyright (C) 2001-2013  Examplecorp Ltd. All Rights Reserved.";
        protected String m_strPhysicalDeviceDescription = "Examplecorp 92 MSR";
        protected String m_strPhysicalDeviceName = "Examplecorp 92 MSR";

        protected int m_iFirmwareMajorVersion = 0;
        protected int m_iFirmwareMiddleVersion = 0;
        protected int m_iFirmwareMinorVersion = 0;

        protected int m_iMaxNumTracks = 3;	// Maximum number of Tracks

        //Required Property to Support
        protected boolean m_bCapStatisticsReporting = true;

        //Other Internal Veriables
        protected boolean m_bManageDataReceived = false;
        protected byte[] m_ManageData;
        protected int m_ManageDataLength = 0;

        private InputThread inputThread = null;


        protected Vector MSRTrackDataQueue = null;		//Input queue
        final Object  semMSRTrackDataQueue = (Object)new String ("MSR TrackDataQueue Semaphore");


        protected int m_Track1Status = 0;
        protected int m_Track2Status = 0;
        protected int m_Track3Status = 0;
        protected int m_Track4Status = 0;

        protected int m_DataCount = 0;


        protected class fj92MSREvents extends MSREvents{
        	protected fj92MSREvents()
        	{
        		super();
        	}
        	
                /* Dummy receiveScanCode method, scan codes are ignored */
                public void receiveScanCode(int iScanCode){  };

                /* Dummy receiveKeylockPosition method, no keylock support */
                public void receiveKeylockPosition(int iKeylockPosition){};


                /* Data received while the device is disabled is discarded */
                public void receiveMSRData(byte[] rawData,int iOffset , int iRawLen){
           			int i = 0,len = 0;

                        if ( m_bDeviceEnabled == false )
                        		return;

                    // Queueing and signalling happen under the queue lock so that InputThread
                    // never sees a signal before the packet it refers to has been queued.
                    synchronized(semMSRTrackDataQueue){

                    	// A good track arrives as id, status, length, data; two bytes are added so
                    	// a sentinel can sit on each side of the data. An error track is copied
                    	// unchanged.
                    	if (rawData[iOffset+1] == 0) len = iRawLen + 2;
                    	else len = iRawLen;

               			byte [] rawMSRData =  new byte[len];

                		// Good track: add start and end sentinels around the track data
                		if (rawData[iOffset+1] == 0) {
                			rawMSRData[0] = rawData[iOffset+0];
                			rawMSRData[1] = rawData[iOffset+1];
                			// The length byte grows by 2 to count the two added sentinels, so the
                			// parsers read them as part of the track data.
                			rawMSRData[2] = (byte)(rawData[iOffset+2] + 2 );
                			// Track 1 gets 0x45 as its start sentinel and every other track gets
                			// 0x0B. Both are fixed values in this wire format.
                			if (rawMSRData[0] == 1) rawMSRData[3] = (byte)0x45;
                			else rawMSRData[3] = (byte)0x0B;

                			// Data bytes shift up by one so that they follow the start sentinel at
                			// index 3. For example, with iRawLen 5, source bytes 3..4 land at
                			// indexes 4..5.
                			for (i = 4; i < iRawLen+1; i++) {
                				rawMSRData[i] = rawData[iOffset+i-1];
                			}
                			// The loop leaves i at iRawLen+1, which is the last slot of the len =
                			// iRawLen+2 array, so the end sentinel 0x1F goes there.
                			rawMSRData[i] = 0x1F;
                		}
                		else{
		                	for (i = 0; i < iRawLen; i++){
        	        	              rawMSRData[i] = rawData[iOffset + i];
                                }
                        }

                	    logMsg(" <fj92msr.fj92MSREvents> Add MSR data packet to Input Queue - length: " + String.valueOf(rawMSRData.length), 0);
                	    logDebugBuf(" <fj92msr.fj92MSREvents> MSR data ", rawMSRData);

                        MSRTrackDataQueue.addElement((Object)rawMSRData);
                        /* Notify data from MSR event to Handle Input Queue Thread. */
                        synchronized(semSem2Access){
                            m_Semaphore2.setEvent(m_EvtDataQueued);
                        }
                   }
                }


                public void receiveManageData(byte[] rawData,int iOffset , int iRawLen){
        				logMsg(" <fj92msr.fj92MSREvents> Manageability data packet length: " + (iRawLen + iOffset), 0);
                        // This copies from index 0 up to iRawLen+iOffset, so any header bytes
                        // before iOffset are kept. The offsets read in retrieveStatistics count
                        // from the start of the packet.
                        m_ManageData = new byte[iRawLen + iOffset];
                        m_ManageDataLength = iRawLen+iOffset;
                        for (int i=0 ; i < m_ManageDataLength; i++)
                                m_ManageData[i] = rawData[i];
                        // Set only after m_ManageData is filled, because waitForMagageData polls
                        // this flag and the reader then uses the buffer at once.
                        m_bManageDataReceived = true;
        				logDebugBuf(" <fj92msr.fj92MSREvents> Manage data packet = ", m_ManageData);
                }



                /* Keyboard errors are ignored */
                public void receiveKBDError(int iErrorCode) {};


		} // end of class fj92MSREvents



	/**
	 * Maps a device track status to a result code. Statuses 0 and 1 count as no error, 99 maps to
	 * -111, which marks an input-data error for the whole card, and any status not listed maps to
	 * 111.
	 */
	private int convertHardError(int error)
	/* convert to Error message caused by Hardware/Operator */
	{
		int work;

		switch (error)
                {
                        case 0:
                        case 1:
                                work = 0;
                                break;

			case 2:
                                work = 204;
                                break;

			case 3:
				work = 203;
				break;

			case 4:
				work = 202;
				break;

			case 99:
				work = -111;
				break;

                        default:
                                work = 111;
                                break;
                }
                return work;
	} // end of method convertHardError


    /* Get the configuration parameters from the
       Control Object's JposEntry element */
    protected void getConfig(JposEntry je)
	{
			super.getConfig(je);

			// Set default value.
			m_iMaxNumTracks = 3;

	        if (je != null)
	        {
	          /*
	           * Check for the MaxNumTracks property.
	           */

	          if (je.hasPropertyWithName("MaxNumTracks"))
	          {
			      // A value that is not a number throws NumberFormatException out of getConfig.
			      // Only 2 or 3 is accepted; any other value keeps the default of 3 set above,
			      // even though the log message says 2.
			      int temp = (new Integer((String)je.getPropertyValue("MaxNumTracks"))).intValue();
	              if( temp == 2 || temp == 0x03){
	            	  m_iMaxNumTracks = temp;
	                  logMsg("<fj92msr.getConfig> MaxNumTracks = " + m_iMaxNumTracks, 0);
	             }
	              else
			    	  logMsg("<fj92msr.getConfig> invalid MaxNumTracks = " + temp + "using default of " + 2 , 0);
            }

	          /*
	           * Check for the TransmitSentinels property.
	           */

	          if(je.hasPropertyWithName("TransmitSentinels"))
	          {
	        	  m_bTransmitSentinelsConfig = (new Boolean((String)je.getPropertyValue("TransmitSentinels"))).booleanValue();
	              logMsg("<fj92msr.getConfig> -- TransmitSentinels = " + m_bTransmitSentinelsConfig +"", 0);
	          }

	        }
	}

    // Creates the native keyboard handler if it does not exist yet.
    protected void initKBDHandler() throws JposException
    {
            logMsg("  <fj92msr.initKBDHandler>", 0);
            if(nativeKBDHandler == null)
            {
            	logMsg("  <fj92msr.initKBDHandler> - New Wrapper", 0);
                    nativeKBDHandler = fj92kbdhandler.getFJNativeKBDWrapper();
                    if(nativeKBDHandler == null){
                    	throw new JposException(JposConst.JPOS_E_FAILURE,"<fj92msr.initKBDHandler> fail to create KBD native library");
                    }
            }
    } // end of method initKBDHandler


	// Sends a command to the MSR through the KBD Handler.
    protected void KBDOutput(int Command) throws JposException
	{
			// This one-byte placeholder is never sent. Any command code not handled below returns
			// before the output step.
			byte [] KBCommand = new byte[1];
			KBCommand[0] = 0;


	        // The command codes are 2 for enable, 3 for disable, and 257 to 259 for the three
	        // manageability requests that retrieveStatistics uses.
	        if (Command == 2)
	        {
	        	KBCommand = nativeKBDHandler.makeKBDCommand(7, 3, 1, 1, 0x00, 0x00);
	            logMsg("<fj92msr.KBDOutput> enable MSR", 0);
	        }
	        else  if (Command == 3)
	        {
	        	KBCommand = nativeKBDHandler.makeKBDCommand(7, 3, 1, 0, 0x00, 0x00);
	            logMsg("<fj92msr.KBDOutput> disable MSR", 0);
	        }
	        else  if (Command == 257)
	        {
	        	KBCommand = nativeKBDHandler.makeKBDCommand(7, 9, 7, 0x99, 0x00, 0x00);
        		logMsg("<fj92msr.KBDOutput> Manageability - 1", 0);
            }
	        else  if (Command == 258)
            {
            	KBCommand = nativeKBDHandler.makeKBDCommand(9, 9, 9, 14, 0x40, 0x30 );
    			logMsg("<fj92msr.KBDOutput> Manageability - 2", 0);
            }
            else   if (Command == 259)
            {
            	KBCommand = nativeKBDHandler.makeKBDCommand(9, 9, 9, 14, 0x90, 0x01 );
    			logMsg("<fj92msr.KBDOutput> Manageability - 3", 0);
        	}

            else
                    return;

			try{
				logDebugBuf(" <fj92msr.KBDOutput>  data packet len = " + String.valueOf(KBCommand.length), KBCommand);
				// Writes the command through channel 2, the same channel that claim subscribes on.
				nativeKBDHandler.outputKBDDevice(2, KBCommand, KBCommand.length );

			}catch ( IOException ioe ) {
	    			logMsg("<fj92msr.KBDOutput> Command Failed, IOException= "+String.valueOf(ioe.getMessage()), 0);
			        throw new JposException( JposConst.JPOS_E_FAILURE,"<fj92msr.KBDOutput> Command Failed"+String.valueOf(ioe.getMessage()));

			}

	        // A fixed 500 ms pause follows every command, so each retrieveStatistics call spends
	        // at least 1.5 s in these sleeps alone.
	        try{
                    Thread.sleep(500);
            }catch(InterruptedException ice){
            }
	} // end of method KBDOutput


    // Subscribe to the keyboard handler and read the firmware version
    public void claim(int timeout) throws JposException
	{
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<f92jmsr.claim> service not opened");

		if ( m_bClaimed )
			return;

		// The callback must exist before subscribeKBD, because the handler is given MSRCallback as
		// the receiver.
		setEventCallBack();
		try{
			nativeKBDHandler.subscribeKBD(2, MSRCallback, jposEntry);
			nativeKBDHandler.enableTrace(2, m_bEnableTrace);
		}catch ( IOException ioe ) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fj92msr.claim> failed - " + String.valueOf(ioe.getMessage()));
		}
		// The device counts as claimed only after both subscribe and trace setup succeed. An
		// IOException leaves m_bClaimed false.
		m_bClaimed = true;

		m_iFirmwareMajorVersion = nativeKBDHandler.getFirmwareMajorVersion();
		m_iFirmwareMiddleVersion = nativeKBDHandler.getFirmwareMiddleVersion();
		m_iFirmwareMinorVersion = nativeKBDHandler.getFirmwareMinorVersion();
		logMsg("<fj92msr.claim> FirmwareMajorVersion = " + m_iFirmwareMajorVersion, 0);
		logMsg("<fj92msr.claim> FirmwareMiddleVersion = " + m_iFirmwareMiddleVersion, 0);
		logMsg("<fj92msr.claim> FirmwareMinorVersion = " + m_iFirmwareMinorVersion, 0);
	} // end method claim


    //Get the configuration set and enable MSR

    public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		super.open( logicalName, cb);
		// Default value for capability property
        m_bCapTransmitSentinels = true;
		// Set the config or default for the following
		if(m_bTransmitSentinelsConfig){
			logMsg("<fj92msr.Open> -- m_bTransmitSentinels = true -- from Config", 0);
			m_bTransmitSentinels = true;
		}
		else{
			m_bTransmitSentinels = false;
		}

		if (MSRTrackDataQueue == null)
		{
			MSRTrackDataQueue = new Vector();
		}


		//Since Open always is executed first compared to Claim/
		//Enable, have the input thread initiated there.
		if(inputThread == null)
                    {
                            inputThread = new InputThread(this);  //create and start the input thread
                            inputThread.start();
         	    }
		m_DataCount = 0;

       } // end method open


    /**
 	* This method closes the device and releases the track data queue.
 	*/
     public void close () throws JposException
     {
        super.close();
        inputThread = null;
        //Clean up if needed
        synchronized(semMSRTrackDataQueue){
        	if(MSRTrackDataQueue.size() > 0)
        		MSRTrackDataQueue.removeAllElements();
        	MSRTrackDataQueue = null;
        }

        return;
     }


     /* -----------------------------------------------*/
     /* 	release Method */
     /* -----------------------------------------------*/
      public void release () throws JposException
     {
        super.release();
        synchronized(semMSRTrackDataQueue){
 		if ( MSRTrackDataQueue.size() > 0)
            		MSRTrackDataQueue.removeAllElements();
        }

     }


     /* -----------------------------------------------*/
     /* 	clearInput Method */
     /* -----------------------------------------------*/
     public void clearInput () throws JposException
     {
        super.clearInput();
        synchronized(semMSRTrackDataQueue){
        	if ( MSRTrackDataQueue.size() > 0)
        		MSRTrackDataQueue.removeAllElements();
        }
       	// m_DataCount is reset under the same lock that guards MSRInputQueue, so the count and the
       	// queue stay in step.
       	synchronized(semMSRInputQueue){
      		if ( MSRInputQueue.size() > 0)
      			MSRInputQueue.removeAllElements();
        	m_DataCount = 0;
       	}    /* end sync */
	return;
      }  /* end clearInput*/



    //Check the MSR Data packet for a track reporting an error
    protected int ckErrorMSRData(byte [] MSRData){
    	int iNumTrack = 0, iLen = 0 ;
    	int iRC = 0, iTrackID = 0, iTrackLen = 0, iTrackDataOffset = 0, iTrackStatus = 0;
    	int iDataLen = 0, j = 0, iDataOffset = 0;
    	int MSRLength = MSRData.length;

    	iLen = 0;

	iNumTrack = 0;
               // Each track record is id, status, then (only when status is 0) a length byte and
               // that many bytes. An error track takes just 2 bytes.
               while(iNumTrack < m_iMaxNumTracks && iLen < MSRLength )
               {

			iTrackID   = MSRData[iLen + 0];
			iTrackStatus = MSRData[iLen + 1];

			/* Handle Data, when there is no error */
			if(iTrackStatus == 0){


				/* read track length from the length byte */
				iTrackLen  = bytesToInt(MSRData, iLen + 2, 1);
				iTrackDataOffset = iLen + 3 ;

				/* Move pointer to next track */
				iLen = iLen + iTrackLen + 3 ;

			}
			/* Handle error from track */
			else{

				iTrackLen = 0;
				iTrackDataOffset = iLen + 2 ;

				/* Move pointer to next track */
				iLen = iLen + iTrackLen + 2 ;

			}

			/* check for errors with track */
			if(iTrackStatus != 0)
			{
				logMsg("<fj92msr.ckErrorMSRData> bad data; id = "+ iTrackID + " status = " + iTrackStatus, 0);
				return  convertHardError(iTrackStatus);
			}

			iNumTrack++;

		} // end while


	return 0;

    } // end method


    //Check the MSR Data packet given the constraints
    protected int ckParseMSRData(byte [] MSRData){
    	int iNumTrack = 0, iLen = 0 ;
    	int iRC = 0, iTrackID = 0, iTrackLen = 0, iTrackDataOffset = 0, iTrackStatus = 0;
    	int iDataLen = 0, j = 0, iDataOffset = 0;
    	int MSRLength = MSRData.length;
            int t_Track1Status = 0;
            int t_Track2Status = 0;
            int t_Track3Status = 0;
            int t_Track4Status = 0;

    	iLen = 0;


               // Track-status results are kept in locals here so that this check does not change
               // the m_TrackNStatus fields that parseMSRData fills in.
               for(iNumTrack = 0; iNumTrack < m_iMaxNumTracks && iLen < MSRLength ;iNumTrack++){


					iTrackID   = MSRData[iLen + 0];
					iTrackStatus = MSRData[iLen + 1];


					/* Handle Data, when there is no error */
					if(iTrackStatus == 0){


						/* read track length from the length byte */
						iTrackLen  = bytesToInt(MSRData, iLen + 2, 1);
						iTrackDataOffset = iLen + 3 ;

						/* Move pointer to next track */
						iLen = iLen + iTrackLen + 3 ;

					}
					/* Handle error from track */
					else{

						iTrackLen = 0;
						iTrackDataOffset = iLen + 2 ;

						/* Move pointer to next track */
						iLen = iLen + iTrackLen + 2 ;

					}

					/* check for errors with track */
					if(iTrackStatus != 0)
					{
						if(iTrackStatus == 99)
						{
							logMsg("<fj92msr.ckParseMSRData> iTrackStatus = R92_EL_INPUT_DATA", 0);
							logMsg("<fj92msr.ckParseMSRData> bad data; id = "+ iTrackID + " status = " + iTrackStatus, 0);
							return convertHardError(iTrackStatus);
						}
						if (iTrackID == 1)
							t_Track1Status = convertHardError(iTrackStatus);
						if (iTrackID == 2)
							t_Track2Status = convertHardError(iTrackStatus);
						if (iTrackID == 3)
							t_Track3Status = convertHardError(iTrackStatus);
					}
				else
				{

			   switch (iTrackID){

			               case 1 :
			               {
					                // A track not selected in m_iTracksToRead skips the length
					                // check but its bytes are still stepped over.
					                if ( ((m_iTracksToRead & 1 ) != 1) )
					                        break;

							// The length limits are 79 for track 1, 40 for track 2 and 107 for
							// track 3. Because a good packet has 2 sentinels added, these limits
							// include them.
							if (iTrackLen < 0 || iTrackLen > 79)
							{
								logMsg("<fj92msr.ckParseMSRData> invalid track1 length", 0);
								return 202;
							}

			    	    } //end case track 1
						break;


					case 2 :
					{
						if ( ((m_iTracksToRead & 2) != 2) )
									break;

		       			if(iTrackLen < 0 || iTrackLen > 40)
		       			{
		       					logMsg("<fj92msr.ckParseMSRData> invalid track2 length", 0);
								return 202;
		       			}

	        	       		} //end case track 2
						break;

					case 3 :
					{
						if ( ((m_iTracksToRead & 4) != 4) )
							break;

	       					if(iTrackLen < 0 || iTrackLen > 107)
	       					{
	       						logMsg("<fj92msr.parseMSRData> invalid track3 length", 0);
	       						return 202;
	       					}

					} //end case track 3
						break;

					default:
						logMsg("<fj92msr.parseMSRData> invalid track ID", 0);
						return 201;
					} //end switch (trackID)
				} // else



               } // end for-loop


		// A track outside TracksToRead keeps its raw status, which is not looked at here.
		if ((t_Track1Status == 0 || (m_iTracksToRead & 0x01) == 0)
				&& (t_Track2Status == 0 || (m_iTracksToRead & 0x02) == 0)
				&& (t_Track3Status == 0 || (m_iTracksToRead & 0x04) == 0))
				return 0;
		else
				return 111;

	} // end method


   //Parse the MSR Data packet given the constraints
    protected int parseMSRData(byte [] MSRData){
    	int iNumTrack = 0, iLen = 0 ;
    	int iRC = 0, iTrackID = 0, iTrackLen = 0, iTrackDataOffset = 0, iTrackStatus = 0;
    	int iDataLen = 0, j = 0, iDataOffset = 0;
    	int MSRLength = MSRData.length;

    	iLen = 0;



               for(iNumTrack = 0; iNumTrack < m_iMaxNumTracks && iLen < MSRLength ;iNumTrack++){


					iTrackID   = MSRData[iLen + 0];
					iTrackStatus = MSRData[iLen + 1];


					/* Handle Data, when there is no error */
					if(iTrackStatus == 0){


						/* read track length from the length byte */
						iTrackLen  = bytesToInt(MSRData, iLen + 2, 1);
						iTrackDataOffset = iLen + 3 ;

						/* Move pointer to next track */
						iLen = iLen + iTrackLen + 3 ;

					}
					/* Handle error from track */
					else{

						iTrackLen = 0;
						iTrackDataOffset = iLen + 2 ;

						/* Move pointer to next track */
						iLen = iLen + iTrackLen + 2 ;

					}

					/* check for errors with track */
					if(iTrackStatus != 0)
					{
						if(iTrackStatus == 99)
						{
							logMsg("<fj92msr.parseMSRData> bad data; id = "+ iTrackID + " status = " + iTrackStatus, 0);
							return convertHardError(iTrackStatus);
						}
						if (iTrackID == 1)
							m_Track1Status = convertHardError(iTrackStatus);
						if (iTrackID == 2)
							m_Track2Status = convertHardError(iTrackStatus);
						if (iTrackID == 3)
							m_Track3Status = convertHardError(iTrackStatus);
					}
					else
					{
					   switch (iTrackID){

					               case 1 :
					               {
							                if ( ((m_iTracksToRead & 1 ) != 1) )
							                        break;

									// Here a length of zero also counts as invalid, which
									// ckParseMSRData allows, so an empty enabled track reaches the
									// error path.
									if (iTrackLen <= 0 || iTrackLen > 79 || m_Track1Status != 0)
									{
										logMsg("<fj92msr.parseMSRData> invalid track1 length", 0);
										m_Track1Status = 202;
									}
									else
									{
										if(m_bTransmitSentinels == true)
										{
											iDataLen = iTrackLen;
											// j is the read offset into the track bytes. When
											// sentinels are not transmitted it starts at 1 and
											// iDataLen leaves both sentinels out.
											j =   0 ;
										}
										else
										{
											iDataLen = iTrackLen - 2;
											j =   1;

										}

										m_Track1Data  = new byte[iDataLen];

										for(int i = 0 ; i < iDataLen; i++){
												m_Track1Data[i] = MSRData[iTrackDataOffset + j++];
										}

										if(m_bDecodeData)
											decodeTrack1Data();

										if(m_bParseDecodeData){
											logMsg("<fj92msr.parseMSRData> Parse Decode Data Track 1", 0);
											// The parse offset skips the leading sentinel byte
											// when sentinels are kept in the track data.
											iDataOffset = ( m_bTransmitSentinels == true) ? 1:0;
											parseTrack1Data(iDataOffset);
										}
									}
							    	    } //end case track 1
								break;


							case 2 :
							{
								if ( ((m_iTracksToRead & 2) != 2) )
											break;

				       			if(iTrackLen <= 0 || iTrackLen > 40 || m_Track2Status != 0)
				       			{
				       					logMsg("<fj92msr.parseMSRData> invalid track2 length", 0);
										m_Track2Status = 202;
				       			}
								else
								{	/* copy data */

									if(m_bTransmitSentinels == true)
									{
										iDataLen = iTrackLen;
										j =   0 ;
									}
									else
									{
										iDataLen = iTrackLen - 2;
										j =  1;
									}
									m_Track2Data = new byte[iDataLen];
									for(int i = 0 ; i < iDataLen; i++){
										m_Track2Data[i] = MSRData[iTrackDataOffset + j++];
									}
									/* Decode track data */
									if (m_bDecodeData)
										decodeTrack23Data(m_Track2Data);

									if(m_bParseDecodeData)
									{
										logMsg("<fj92msr.parseMSRData> Parse Decode Data Track 2", 0);
										iDataOffset = ( m_bTransmitSentinels == true) ? 1:0;
										parseTrack2Data(iDataOffset);
									}//end parse decoded  data
								}


			        	       		} //end case track 2
								break;

							case 3 :
							{
								if ( ((m_iTracksToRead & 4) != 4) )
									break;

				       					/* don't return empty data or if there is an error */

		       					if(iTrackLen <= 0 || iTrackLen > 107 || m_Track3Status != 0)
		       					{
		       							logMsg("<fj92msr.parseMSRData> invalid track3 length", 0);
									m_Track3Status = 202;
		       					}
		       					else
		       					{
									if(m_bTransmitSentinels == true)
									{
										iDataLen = iTrackLen;
										j =  0 ;
									}
									else
									{
										iDataLen = iTrackLen - 2;
										j =  1;
									}
									m_Track3Data = new byte[iDataLen];
									for(int i = 0 ; i < iDataLen; i++){
										m_Track3Data[i] = MSRData[iTrackDataOffset + j++];
									}
									/* Decode track data */
									if (m_bDecodeData) decodeTrack23Data(m_Track3Data);
							}

						} //end case track 3
							break;

						default:
							logMsg("<fj92msr.parseMSRData> invalid track ID", 0);
							return 201;
						} //end switch (trackID)
					} // else


               } // end for-loop

		// A track outside TracksToRead keeps its raw status, which is not looked at here.
		if ((m_Track1Status == 0 || (m_iTracksToRead & 0x01) == 0)
				&& (m_Track2Status == 0 || (m_iTracksToRead & 0x02) == 0)
				&& (m_Track3Status == 0 || (m_iTracksToRead & 0x04) == 0))
				return 0;
		else
				return 111;
	} // end method

    protected int bytesToInt(byte[] byteArray, int iOffset, int iLen){
    	return super.bytesToInt(byteArray, iOffset, iLen);
    }

    protected String byteToHex(byte b){
    	return super.byteToHex(b);
    }

    protected int checkTrack1(byte[] MSRBuffer, int startoffset, int length){
    	return super.checkTrack1(MSRBuffer, startoffset, length);
    }

    protected int checkTrack23(byte[] Track23Buffer, int startoffset, int length){
    	return super.checkTrack23(Track23Buffer, startoffset, length);
    }

    //Parse and populate the Track 1 data
    protected void parseTrack1Data(int iOffset){
    	super.parseTrack1Data(iOffset);
    }

    //Parse and populate the Track 2 data
    protected void parseTrack2Data(int iOffset){
    	super.parseTrack2Data(iOffset);
    }

    //Returns a copy of the array with the new length
    private static Object resize(Object array, int newLength) {
        return resize(array, 0, newLength);
    }
    /**
     * Copies at most min(oldLength-offset, newLength) elements, so growing an array keeps all its
     * old contents and leaves the new tail zeroed.
     */
    private static Object resize(Object array, int offset, int newLength) {
        Class arrayClass = array.getClass();
        Object newArray = Array.newInstance(
                arrayClass.getComponentType(), newLength);
        int oldLength = Array.getLength(array);
        System.arraycopy(array, offset, newArray, 0,
                Math.min(oldLength - offset, newLength));
        return newArray;
    }


    // Collects the track packets of one card swipe and queues them for the event thread
    protected static class InputThread extends Thread{

        int iByteRead,rc,iEvtIndex ;
		private final fj92msr outer;
		
        public InputThread(fj92msr caller) {
        	outer = caller;
        	iByteRead = 0;
        	rc = 0;
        	iEvtIndex = 0;
        }

        public void run(){
        	outer.logMsg(" <fj92msr.InputThread> Input Thread Start ", 0);
        	byte [] rawMSRData =  new byte[10];
        	byte [] tmpMSRData =  new byte[10];
        	int iRawLength = 0;
        	int iEvtIndex = 0;
		int iEvtTimeoutDefault = 200;
        	int iEvtTimeout = iEvtTimeoutDefault; // Wait timeout in ms
		int iEvtWaitNextTrackTimeout = 200;
        	int iCallbackEvtIndex = 0;        
        	int iTmpLength = 0;
        	boolean bExpectNextTrack = false;
        	int iNumTracks = 0;


		while(outer.m_bTerminated == false) // the thread is still alive
                {
                	// Wait for the second semaphore event or the timeout
                	iCallbackEvtIndex = outer.m_Semaphore2.waitForMultipleObjects(iEvtTimeout);
                	
                	if(outer.m_bTerminated == true)  break;
                	
                	// Reset the event if it was signaled
                	if(iCallbackEvtIndex != -1)
                	{
			        	synchronized(outer.semSem2Access)
					{
	                            // The event is reset before the queue is read, so a packet queued
	                            // during the read raises a new signal that is not lost.
	                            outer.m_Semaphore2.resetEvent(outer.m_EvtDataQueued);
          				}  
                	}//end sync

					//Get the Data
					iTmpLength = 0; // Start with nothing to add
                	synchronized(outer.semMSRTrackDataQueue){
                		// Only one packet is taken per pass. With several queued, the rest are
                		// taken on later passes, each after another wait.
                		if (outer.MSRTrackDataQueue.size() > 0)
				    	{
							Object obj =  outer.MSRTrackDataQueue.firstElement();
							tmpMSRData = (byte[]) obj;
		 		    		iTmpLength = tmpMSRData.length ;
			 		    	outer.MSRTrackDataQueue.removeElementAt(0);
			 		    	outer.logMsg("<fj92msr.InputThread> received MSR data from Input Queue, length = " + String.valueOf(iTmpLength), 0);
	                	}
	                }//end synch

	                //Process new data, or a timeout while waiting for the next track
	                if(iTmpLength > 0 || iCallbackEvtIndex == -1 )
	                {
		                //What's already been gathered ?

			        	if(bExpectNextTrack == true)
					{
				        	// data from message (left overs or not)
				        	if ( iTmpLength > 0 )
					        {
					        	// Resize and DeQueue if any
				               	rawMSRData =  (byte [])resize(rawMSRData,  iTmpLength + iRawLength);
			                   	System.arraycopy(tmpMSRData, 0,  rawMSRData, iRawLength, iTmpLength  );
					    		iRawLength += iTmpLength;
					    	}

						// Both a data packet and a timeout advance the count. With 3 tracks and
						// only one packet, the two 200 ms timeouts that follow finish the swipe.
						iNumTracks++;

						if(iNumTracks != outer.m_iMaxNumTracks){
							//Retry next pass - Assume that subsequent tracks will follow
							continue;
						}

						iEvtTimeout = iEvtTimeoutDefault;  // restore the default wait timeout

        				// Only the check is run here, so a bad swipe is still queued and the event
        				// thread can report its error.
        				int iRc = outer.ckParseMSRData(rawMSRData);                	
        				
                    		synchronized( outer.semMSRInputQueue )
                    		{  

				    		// When older packets are still waiting, the 'c','c' marker goes to the
				    		// head of the queue. run() then takes it before those packets and
				    		// fails to parse it as a track id, which gives an error event.
				    		if ( iRc != 0 && outer.MSRInputQueue.size() >0 )  // put the error marker first
						{
		            			outer.logMsg("<fj92msr.InputThread> queue EL_INPUT_DATA error ", 0);
						    byte[] b = { 'c','c' };
	        	        		outer.MSRInputQueue.insertElementAt(b, 0);
					}
	                
	                    		outer.MSRInputQueue.addElement(rawMSRData);
 					        // Increment data count within mutex control
                           			if ( iRc == 0 )    
                                    			outer.m_DataCount++;
                    		}
                    		// The next swipe starts from a new array because the queued one now
                    		// belongs to MSRInputQueue.
                    		rawMSRData =null;
		
					iEvtTimeout = iEvtTimeoutDefault;  // restore the default wait timeout
					bExpectNextTrack = false;
					iNumTracks = 0; //Reset number of tracks for next one
					continue;

				} //end next track

					//bExpectNextTrack == false
                    //Assume there is at least Track1
					if ( iTmpLength > 0)
					{
				    	// The first packet of a swipe starts a new buffer. The shorter wait then
				    	// gathers the remaining tracks.
				    	rawMSRData =  new byte [iTmpLength];
			            	iRawLength = iTmpLength;
			            	System.arraycopy(tmpMSRData, 0,  rawMSRData, 0, iRawLength );
						iEvtTimeout = iEvtWaitNextTrackTimeout; // Let's wait for only a 0.2 seconds for another

						iNumTracks++;  // There is at least one track
		                  bExpectNextTrack = true;  // We Expect to get more tracks shortly

					} // end for multiple tracks

	                }

                } //end while
        }

        } // end InputThread class


        public int getDataCount() throws JposException
	{
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjmsr.getDataCount> service not opened");
	    return m_DataCount;
	} // getdatacount


	/**
	 * The event loop takes one joined swipe per data signal. It fires a DataEvent for a good swipe
	 * and an ErrorEvent for a bad one, then sleeps 200 ms.
	 */
	public void run(){
		int iEvtIndex = 0;
	    byte [] rawMSRData =  new byte[256];

		int iRawLength = 0;
		int iRC=0;

		while(m_bTerminated == false) // the thread is still alive
		{
			iEvtIndex = m_Semaphore1.waitForMultipleObjects(-1); // wait infinitely on event

			// Exit requested
			if((iEvtIndex & 1) == 1)
			{
               				break;
			}

 			// Data queued
			if((iEvtIndex & 2) == 2)
			{
        			if(m_bTerminated == true) return;
			    	// While events cannot be delivered, the data stays queued and the loop polls
			    	// again after 200 ms.
			    	if ((m_bDataEventEnabled == false) || m_bFreezeEvents )
			    	{
					try{
                        			Thread.sleep(200);
                                    		}catch(InterruptedException ice){
					}
				    	continue;
			    	}

				// ***** EVENT RECEIVED W/ DATA FROM MSR ******

				// Get all data previously queued, if any
				iRawLength = 0;
                int iQuesize = 0;
                		synchronized( semMSRInputQueue )
                		{
                    				iQuesize =  MSRInputQueue.size();
                					if(iQuesize > 0)
                					{
								Object obj =  MSRInputQueue.firstElement();
								rawMSRData = (byte[]) obj;
				 		    	    	iRawLength = rawMSRData.length ;
					    	    		MSRInputQueue.removeElementAt(0);  //no addElementAt in Vector
						        		logMsg("<fj92msr.thread> received MSR data from Input Queue, length = " + String.valueOf(iRawLength) , 0);
			                    			logDebugBuf(" <fj92msr.thread> MSR data packet = ", rawMSRData);

                					}

					}    /* end sync */

				// If we don't have data in the queue, why are we here ?
				if (iQuesize > 0)
				{
					iRC = ckParseMSRData(rawMSRData);
					if (iRC == 0)
						{
						/* reset track status */
						m_Track1Status = 0;
						m_Track2Status = 0;
						m_Track3Status = 0;
						m_Track4Status = 0;


					    // Parse the MSR Data and put in class properties
				    	logMsg("<fj92msr.thread> Parse MSR Data " + String.valueOf(iRawLength), 0);
					    synchronized(semMSRProperty)
                        			{
			                		// Initialise and parse under semMSRProperty so that an
			                		// application reading the track properties never sees a
			                		// half-filled swipe.
			                		initMSRData(); /* Initialize JPOS Property value to default value */

			                		parseMSRData(rawMSRData);
			        			} // end synch

							logMsg("<fj92msr.thread> Parse MSR Return Code = "+ String.valueOf(iRC), 0);

						/* fire data event */
                        			int iDataEventStatus = 0;

	                		/* status packs the length of each track, one byte per track */
	                			if (m_Track1Data .length > 0)
        	                			iDataEventStatus = iDataEventStatus + m_Track1Data.length  ;
                				if (m_Track2Data.length > 0)
                					iDataEventStatus = iDataEventStatus + (m_Track2Data.length<<8  );
                				if (m_Track3Data.length > 0)
		                                       iDataEventStatus = iDataEventStatus + (m_Track3Data.length<<16   );


						if (iDataEventStatus != 0)
						{
                   						try
                   						{
                               							// DataEventEnabled is cleared before firing, so the
                               							// application must enable it again to get the next
                               							// event.
                               							setDataEventEnabled(false);
                   						} catch (JposException je) {}

                   						if (m_bAutoDisabled)
                   						{
                   							try
                   							{
                   								setDeviceEnabled(false);
                   							} catch (JposException je) {}
                   						}

                                logMsg("<fj92msr.thread> fires data event - Event Status = " +
                                       String.valueOf(iDataEventStatus) + " DataEventEnabled = " +
                                       String.valueOf(m_bDataEventEnabled), 0);
                        				 m_DataCount--;
                				      	 DataEvent de = new DataEvent ( "MSR", iDataEventStatus );
			                    				m_DCCallBack.fireDataEvent ( de );

	                    					logMsg("<fj92msr.thread> Return from Data event", 0);
						} /* fire data event */
					

				} // End iRC == 0
                else    // Parsing failed and fire an error event
                {
                                	if (m_iErrorReportingType == 0) // card level error reporting
                                	{
						// A -111 result comes from a status 99 track. The input is cleared only if
						// the application sets the error response to 12.
						if (iRC == -111)
	                                	{
	        	                            m_iState = JposConst.JPOS_S_ERROR;
                        	            		logMsg("<fj92msr.thread> fires error event - locus = EL_INPUT_DATA card level", 0);
	                    	        		int iErrorResponse = 13;
		                        			ErrorEvent ee = new ErrorEvent("MSR",JposConst.JPOS_E_FAILURE,0,3,iErrorResponse);
		                        			m_DCCallBack.fireErrorEvent(ee);
	         					            logMsg("<fj92msr.thread> Return from error event - Card level", 0);
	        					            if (ee.getErrorResponse() == 12 )
							     {
				        			      	try {
		                                    				clearInput();
	         							    } catch (JposException je) { }
                        	            				}

                                		}
					 	else{   // Card level error
        	                	                      	m_iState = JposConst.JPOS_S_ERROR;
                	                        	      	logMsg("<fj92msr.thread> fires error event - Card level", 0);
                        	                	        int iErrorResponse = 12;
                                                		// Other card-level errors always clear input after
                                                		// the event, whatever response the application
                                                		// returns.
                                                		ErrorEvent ee = new ErrorEvent("MSR",JposConst.JPOS_E_FAILURE,iRC,2,iErrorResponse);
                                                		m_DCCallBack.fireErrorEvent(ee);
                                                                logMsg("<fj92msr.thread> Return from error event - Card level", 0);
         				                        try {
		                                    			clearInput();
            					                } catch (JposException je) { }

                                        }

                                	} // card level error reporting
					else
					{
						if (iRC == -111)
	                                	{
        	                	                      	m_iState = JposConst.JPOS_S_ERROR;
                	                        	      	logMsg("<fj92msr.thread> fires error event - locus = EL_INPUT_DATA track level", 0);
                        	                	        int iErrorResponse = 13;
                                                		ErrorEvent ee = new ErrorEvent("MSR",JposConst.JPOS_E_FAILURE,0,3,iErrorResponse);
                                                		m_DCCallBack.fireErrorEvent(ee);
                                                                logMsg("<fj92msr.thread> Return from error event - Track level", 0);
                                                	        if (ee.getErrorResponse() == 12 )
							{
		                                    			try {
                                                				clearInput();
									} catch (JposException je) { }

                        	            		}
	                                	} // end EL_INPUT_DATA
						else{

							// Parse the MSR for Errors per tracks
                                                	initMSRData();

                                                			/* reset track status */
							m_Track1Status = 0;
        						m_Track2Status = 0;
        	                            		m_Track3Status = 0;
                                                	m_Track4Status = 0;
					    			synchronized(semMSRProperty)
                        							{
			        				parseMSRData(rawMSRData);
								}

							/* error status packs the status of each track, one byte per track */
        	        					int iErrorEventStatus = 0;
                						// Packs per-track result codes one byte per track. For
                						// example, track 1 at 202 and track 2 at 0 give 202. The
                						// code 111 does not fit in one byte without spill only
                						// when codes exceed 255, and 204 is the largest mapped
                						// value.
                						iErrorEventStatus = iErrorEventStatus + m_Track1Status  ;
                						iErrorEventStatus = iErrorEventStatus + (m_Track2Status<<8 );
							iErrorEventStatus = iErrorEventStatus + (m_Track3Status<<16 );

                                                      	logMsg("<fj92msr.thread> fires error event - track level, Error Code = " + String.valueOf(iErrorEventStatus) , 0);
        	                	  		int iErrorResponse = 12;
                                                	ErrorEvent ee = new ErrorEvent("MSR",JposConst.JPOS_E_EXTENDED,iErrorEventStatus,2,iErrorResponse);
                                                	m_DCCallBack.fireErrorEvent ( ee );
                                                       	logMsg("<fj92msr.thread> Return from error event - Track level - RspCode = ER_CLEAR" , 0);
	        					try {
                                                		clearInput();
							} catch (JposException je) { }

					} // error from parsing
				} // end fire error event
                }

					rawMSRData =null;
					logDebugMsg("<fj92msr.thread> rawMSRData = null", 0);
					try{
	                                           	Thread.sleep(100);
                                           }catch(InterruptedException ice){}
                               } //end check data size
			} //end if/check event index
             try{
                Thread.sleep(200);
             }catch(InterruptedException ice){
            }
		}   // end while

		return;

	} // end method run



	protected void setEventCallBack() throws JposException
	{
		if(MSRCallback == null)
			MSRCallback = new fj92MSREvents();
	} // end method setEventCallBack


    protected void waitForMagageData(int iTimeOutSec)
    {
        // The wait is polled in 100 ms steps, so 2 seconds gives 20 checks. A timeout of zero or
        // less does not wait at all.
        int retries = iTimeOutSec * 10; //iTimeOutSec must in 1 second increment

        //Timeout in seconds
        while ((m_bManageDataReceived == false) && retries > 0)
        {
                try
                {
                        Thread.sleep(100);
                }catch(InterruptedException ice){}
                retries --;
        }
    }


    /** The Statistics Reporting functionality allows applications to
    * track information about the physical device.
    *	<pre>
    *	Statistics reported by this device include:
    *		GoodReadCount
    *		FailedReadCount
    *		HoursPoweredCount
    *		CommunicationErrorCount
    *	</pre>
    *
    * @param statistics - A reference to an array of strings containing statistics
    * reported by the device.
    *
    * @throws JposException - If errors are detected, a JposException is thrown. The property
    * JposException.getErrorCode()  will contain the error code.
    */
      public void retrieveStatistics(String[] statistics) throws JposException
	{
			String sStats = "";
			String U_List = "";
			String M_List = "";
			String E_List = "";

			String szInstallDate = "N/A" ;
			String szModel = "N/A";
			String szInterface = "USB";
			String szManfInfo = "N/A";

			String szSerialNo = "N/A" ;
			String szManufactureDate = "N/A";
			String szFWLoadDate  = "N/A";
			String szFWVersion = "N/A";

			String szHoursPoweredCount = "N/A";
			String szCommunicationErrorCount = "N/A";
			String szGoodReadCount = "N/A";
			String szFailedReadCount = "N/A";

			String szType = " ";
			String szLastProgDate = "N/A";
			String szCADL = "N/A";
			String szTotalReadCount = "N/A";
			String szMinutesPoweredCount = "N/A";

			if ( m_iState == JposConst.JPOS_S_CLOSED )
				throw new JposException(JposConst.JPOS_E_CLOSED, "<f92jmsr.retrieveStatistics> service not opened");

			if ( !m_bClaimed)
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<f92jmsr.retrieveStatistics> service not claimed");

			if ( m_bCapStatisticsReporting == false)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "<f92jmsr.retrieveStatistics> not supported");


			String Req = statistics[0];
			logMsg("<fj92msr.retrieveStatistics> Req= " + statistics[0], 0);
			int iTemp;

			//Attempt to retrieve the Stats with Manageability - 1
			m_bManageDataReceived = false;
			KBDOutput(257);
			waitForMagageData(2);
			if (m_bManageDataReceived == true)
			{
				// The statistic offsets are counted from the start of the stored packet, and each
				// value is a big-endian 4-byte integer.
				iTemp = constructInt (m_ManageData,10) ;
				szMinutesPoweredCount= Integer.toString(iTemp);
				// Hours come from whole minutes by integer division, so 119 minutes gives 1.
				iTemp  = iTemp/60;
				logMsg("<fj92msr.retrieveStatistics M-1> iTemp= " + iTemp, 0);
				szHoursPoweredCount= Integer.toString(iTemp);
				logMsg("<fj92msr.retrieveStatistics M-1> szHoursPoweredCount= " + szHoursPoweredCount, 0);

				iTemp = constructInt (m_ManageData,14) ;
				szGoodReadCount = Integer.toString(iTemp);

				iTemp = constructInt (m_ManageData,18) ;
				szFailedReadCount = Integer.toString(iTemp);

				iTemp = constructInt (m_ManageData,26) ;
				szTotalReadCount = Integer.toString(iTemp);

				szInterface = "USB";
			}

			//Attempt to retrieve the Stats with Manageability - 2
			m_bManageDataReceived = false;
			KBDOutput(258);
			waitForMagageData(2);
			if (m_bManageDataReceived == true)
			{
				// The serial number is 32 bytes at offset 5, decoded with the platform charset,
				// then trimmed of padding.
				szSerialNo = (new String (m_ManageData, 5, 32)).trim() ;
				logMsg("<fj92msr.retrieveStatistics M-1> szSerialNo= " + szSerialNo, 0);

				szManufactureDate = new String (m_ManageData, 37, 8) ;
				logMsg("<fj92msr.retrieveStatistics M-1> szManufactureDate= " + szManufactureDate, 0);

				szLastProgDate = new String (m_ManageData, 45, 8) ;
				logMsg("<fj92msr.retrieveStatistics M-1> szFWVersion= " + szFWVersion, 0);

				szType = nativeKBDHandler.getFirmwareVersionString();
				szFWVersion =  "" + nativeKBDHandler.getFirmwareMajorVersion() + "."
		               	                           + nativeKBDHandler.getFirmwareMiddleVersion() + "." + nativeKBDHandler.getFirmwareMinorVersion();
			}

			//Attempt to retrieve the Stats with Manageability - 3
			m_bManageDataReceived = false;
			KBDOutput(259);
			waitForMagageData(2);
			if (m_bManageDataReceived == true)
			{
			        szCADL = "";
				if ( m_ManageData[5] == (byte)(0x00) )
					szCADL = "No" ;
				else
					szCADL = "Yes";
			}


			//Assign the different list
			U_List  = "";
			U_List += "GoodReadCount,"		+  szGoodReadCount 		+ ",";
			U_List += "FailedReadCount,"		+  szFailedReadCount		+ ",";
			U_List += "HoursPoweredCount,"		+  szHoursPoweredCount	 	+ ",";
			U_List += "CommunicationErrorCount,"	+  szCommunicationErrorCount 	+ ",";


			M_List = "";
	       		M_List += "Type,"			+  szType 			+ ",";
	       		M_List += "Total Reads,"		+  szTotalReadCount		+ ",";
	       		M_List += "Minutes Powered,"		+  szMinutesPoweredCount	+ ",";
	       		M_List += "CADL,"			+  szCADL 			+ ",";

			E_List = "";
			E_List += "1.10,";
			E_List += "MSR,";
			E_List += "Examplecorp,";
			E_List += szModel 		+ ",";
			E_List += szSerialNo 		+ ",";
			E_List += szManufactureDate  	+ ",";
			E_List += szFWVersion  		+ ",";
			E_List += szInterface 		+ ",";
			E_List += 	szInstallDate 	+ ",";

			//Format the statistics
			sStats = FormatStatistics(Req,U_List,M_List,E_List,"");

			//RETURN THE STATISTICS STRING IN THE PROVIDED ARRAY
			statistics[0] = sStats;
			logMsg("<fj92msr.retrieveStatistics> stats = " + statistics[0], 0);

	} // end of retrieveStatistics



        /** Convert int from 4 bytes of byte array */
        public int constructInt ( byte[] in, int offset)  {
                int ret;

                // Big-endian: bytes 00 00 01 2C give 300. A first byte of 0x80 or more gives a
                // negative int.
                ret = (int)(in[offset + 0]&0xff);
                ret   = ( ret  << 8) | (int)(in[offset + 1]&0xff);
                ret   = ( ret  << 8) | (int)(in[offset + 2]&0xff);
                ret   = ( ret  << 8) | (int)(in[offset + 3]&0xff);

                return ret;
        }



	public boolean getCapStatisticsReporting() throws JposException
	{
		return m_bCapStatisticsReporting;
	}

} // end fj92msr
