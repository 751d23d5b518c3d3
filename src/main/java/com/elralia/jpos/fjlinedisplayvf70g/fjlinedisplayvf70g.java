/*
 * Implements a JavaPOS line display service. It keeps a three-row, 32-column text image with an
 * attribute per character and repaints it over a serial port through the native RS-232 wrapper.
 * open reads the configuration and builds the buffers and event objects; claim opens the port,
 * starts InputThread and paints every row; release stops the thread and closes the port; close
 * drops the buffers and events. displayText and displayTextAt write into the shared 96-byte image
 * and turn escape sequences into attributes via processESCSeq, then send each row through
 * buildDispBuf and sendFJVFD. Each write sets an event that wakes InputThread to drain the port,
 * and in response mode the writer waits until the thread signals back.
 */
package com.elralia.jpos.fjlinedisplayvf70g;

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
 * Public output calls check m_iState, m_bClaimed and m_bDeviceEnabled in that order before
 * touching the display buffers. Those flags change only in open, claim, release, close and
 * setDeviceEnabled.
 */
public class fjlinedisplayvf70g extends DeviceService implements LineDisplayService17
{
	/**
	 * Created once by open and kept across close and reopen. Every port call passes it the handle
	 * in fd.
	 */
	private fjnativeiors232 myFJNativeIO;

	private EventCallbacks m_callBacks;
	
	// The public declared value is the default value
	// The following value is configurable
	private boolean m_bAutoDisable 			= false;
	/**
	 * Changed only by setDeviceEnabled, which claim does not call, so a claimed service still
	 * rejects output until it is enabled.
	 */
	private boolean m_bDeviceEnabled		= false;
	/**
	 * True from the end of a successful claim until release. A second claim returns early while it
	 * is set.
	 */
	private boolean m_bClaimed 				= false;
	/**
	 * Read by InputThread at the top of each pass. claim clears it before starting the thread, and
	 * release sets it before raising the terminate event, so either the flag or the event ends the
	 * loop.
	 */
	private boolean m_bTerminate            = false;

	/**
	 * Zero-based cursor where the next displayText writes. displayText turns it into the offset
	 * row*32+column and stores the end position back here afterwards.
	 */
	private int m_iRow      				= 0;
	private int m_iColumn					= 0;

	//Configurable. Refers to the maximum windows. Should be the GetDeviceWindows
	//CreateWindow and DestroyWindow are not supported
	private int m_iMaxWindows 				= 10;
	/**
	 * Read from configuration only; no output path in this class consults it.
	 */
	private int m_iMarqueeRefreshInterval 	= 64; //The frequency of string to be displayed in marquee mode
	
	// Device Service Parameters. Configurable
	private String m_strDefault_CharacterSet_List = "101,102,437,850,858,860,863,865,932,936,949,950,998,1252";
	private String m_strModel 				= "Example VF70G Line Display";
	private String strVFDPortName			= "/dev/ttyS7";
	/**
	 * Set by wPortOpen in claim and replaced by sendFJVFD when a failed write reopens the port.
	 * claim treats a negative value as an open failure.
	 */
	private int fd							= 0;	//port file descripor
	
	/**
	 * Frame layout constants. VFDHDRLEN is the header length used for row frames, and it is also
	 * the whole frame size sendFJVFD allocates when there is no data.
	 */
	private final byte  VFDHDRLEN           = 6;
	private final byte  VFDHDRLENOFFSET     = 1;
	private final byte  VFDHDRDEVOFFSET     = 2;
	private final byte  VFDSEQOFFSET        = 3;
	private final byte  VDFHDRCMDOFFSET     = 4;
	private final byte  VFDHDRATTROFFSET    = 5;
	/**
	 * sendFJVFD copies data to this offset, which equals VFDHDRLEN, so row bytes follow the
	 * six-byte row header directly.
	 */
	private final byte  VFDDATAOFFSET       = 6;
	/**
	 * Advanced only through getVFDSeqNum, which keeps it off zero.
	 */
	private byte 		vfdSeqNum 			= 0;
    private final byte  TOPROW              = 1;
    private final byte  BOTROW              = 2;	    
    /**
     * Zero, so sendFJVFD adds no trailing bytes to the frame length.
     */
    private final byte  BCCLEN              = 0;
    private final byte  DEFSEQNUM           = 1;
    private final byte  OFF                 = 0;
    private final byte  ON                  = 1;	    
    private final byte  NUMVFDLINES         = 3;
    private final byte  VFDDATALEN          = 32;
    private final byte  VFDTOTALOUTPUTLEN   = 38;	    

    /**
     * These four 32-byte rows are allocated in open and blanked by clearText. Painting reads only
     * m_byteRow123 and its attributes.
     */
    private byte [] m_RowWindow;
    private byte [] m_byteRow1;
    private byte [] m_byteRow2;
    private byte [] m_byteRow3;
    /**
     * Three 32-byte rows stored end to end, so row r, column c sits at r*32+c. Blank cells hold
     * 0x20.
     */
    private byte [] m_byteRow123;
    /**
     * Parallel to m_byteRow123, one attribute byte per cell. The values are the 0, 1 or 2 that
     * displayText accepts or that processESCSeq sets.
     */
    private byte [] m_byteRow123Attrib;

    /**
     * Escape parsing state shared by displayText and processESCSeq. m_iEsPos indexes the encoded
     * text, and -1 means no printable byte remains. m_iEsAttrib is the attribute in force.
     * m_iEsLen counts the bytes still to handle.
     */
    private int m_iEsLen;
    private int m_iEsPos;
    private int m_iEsAttrib;
    
	private byte   VFDLineAttrib[]  = new byte[32];    
	private byte   VFDLine1AttribHdr[] = {(byte)0x1b, (byte)0x5b, (byte)0x31,(byte)0x3b, (byte)0x31, (byte)0x48};
    private byte   VFDLine2AttribHdr[] = {(byte)0x1b, (byte)0x5b, (byte)0x32,(byte)0x3b, (byte)0x31, (byte)0x48};
    private byte   VFDLine3AttribHdr[] = {(byte)0x1b, (byte)0x5b, (byte)0x33,(byte)0x3b, (byte)0x31, (byte)0x48};    

    /**
     * Six-byte headers sent verbatim ahead of each row by sendToRow1, sendToRow2 and sendToRow3
     * respectively.
     */
    private byte   VFDLine1DataHdr[] = {(byte)0x1b, (byte)0x5b, (byte)0x31,(byte)0x3b, (byte)0x31, (byte)0x48};
    private byte   VFDLine2DataHdr[] = {(byte)0x1b, (byte)0x5b, (byte)0x32,(byte)0x3b, (byte)0x31, (byte)0x48};
    private byte   VFDLine3DataHdr[] = {(byte)0x1b, (byte)0x5b, (byte)0x33,(byte)0x3b, (byte)0x31, (byte)0x48};

    /**
     * Three-byte commands whose last byte selectCharTable overwrites before each send. The arrays
     * are fields, so the last values written stay in them between calls.
     */
    private byte [] VFDInternationalHdr = {(byte)0x1b, (byte)0x52,(byte)0x00};
    private byte [] VFDCharTableHdr     = {(byte )0x1b,(byte )0x74,(byte)0x00};    
    
    /**
     * Created by claim only when null. release and close set it to null so that the next claim
     * starts a fresh thread.
     */
    private InputThread inputThread;
    /**
     * new String gives each lock its own object, distinct from any interned literal with the same
     * text, so only code in this class synchronizes on it. Every setEvent and resetEvent on
     * m_Semaphore1 holds semSem1Access, and those on m_Semaphore2 hold semSem2Access.
     */
    final Object semSem1Access   = new String("Semaphore1 Access");
    final Object semSem2Access   = new String("Semaphore2 Access");
    private semhandle m_Semaphore1;
    /**
     * Rebuilt by open with the terminate event at index 0 and the output event at index 1.
     * InputThread's bit tests depend on that order.
     */
    private eventhandle m_Sem1Events[] = new eventhandle[2];
    private eventhandle m_EvtTerminateThread;
    private eventhandle m_EvtOutputOccurred;
    /**
     * Carries the single response-ready event. InputThread sets it and waitForResponse waits on
     * it.
     */
    private semhandle m_Semaphore2;
    private eventhandle m_Sem2Events[] = new eventhandle[1];
    private eventhandle m_EvtResponseReady;
    
    // Device or DeviceService Parameters
    private int m_iBaudRate = 9600;
    private int m_iDataBits = 8;
    private int m_iParity   = 0;//NONE
    private int m_iStopBit  = 1;
    
    protected boolean m_bFreezeEvents       = false;
    protected int  m_iCapPowerReporting     = 0; //No power reporting is reported
    protected int  m_iDeviceServiceVersion  = 1007001;
    protected int  m_iPowerNotify           = 0; //This value is not supported. No meaning.
    /**
     * Fixed at this value; no method in this class changes it.
     */
    protected int  m_iPowerState            = 2000; //JPOS_PS_UNKNOWN;
    /**
     * CLOSED until open sets IDLE, and close sets it back. Nearly every public method checks it
     * first.
     */
    protected int  m_iState    = JposConst.JPOS_S_CLOSED; // Initial state
    protected String m_strCheckHealthText = "";

    protected String m_strDeviceServiceDescription = 
    	"VF70G Line Display Service  Copyright (C) 2001-2013  Example Devices Corp. All Rights Reserved.";
    protected String m_strPhysicalDeviceDescription = "Example Line Display";
    protected String m_strPhysicalDeviceName = "Example Line Display";
    protected boolean m_bCapDescriptors = false;
    protected boolean m_bCapHMarquee = false;
    protected boolean m_bCapICharWait = true;
    protected boolean m_bCapVMarquee = false;
    protected boolean m_bCursorUpdate = false;
    private  int m_iActiveMarqueeWindowsLimit = 4;//not used
    // Unimplemented Properties
    protected int  m_iCapBlink      = 2;
    protected int  m_iCapReverse    = 2;
    protected boolean m_bCapBrightness = false;
    
    protected int  m_iCapCharacterSet = 998;
    /**
     * getConfig replaces any value of 0 or less with m_iDefault_CharacterSet, which is 101.
     */
    protected int  m_iCharacterSet = 0;        //valid value is not 0.
    protected int  m_iInternationalTable = 0;
    protected boolean m_bEnableCharTables = true;//when cleared, selectCharTable() sends nothing
    private String m_strConfig = "false";
    /**
     * When set and the character set is 101 or 1252, sendFJVFD rewrites each data byte 0x80 as
     * 0xa4 before writing.
     */
    protected boolean m_bEnableEuro101_1252 = false;

    protected int  m_iColumnsProperty   = 0;
    private  int m_iCTSWaitRetryCount   = 14;
    private  int m_iCTSWaitTimeout      = 1;    
    protected int m_iCurrentWindow      = 0;   

    protected int m_iCursorColumn		= 0;
    protected int m_iCursorRow			= 0;
    private int m_iDefault_CharacterSet = 101;
    protected int m_iDeviceBrightness   = 0;
    protected int m_iDeviceColumns      = 32;
    /**
     * Copied once at construction from the initial 32. getConfig updates only m_iDeviceColumns, so
     * getColumns keeps returning the value copied here.
     */
    protected int m_iColumns            = m_iDeviceColumns;
    protected int m_iDeviceControlVersion = 1007000;
    protected int m_iDeviceDescriptors  = 32;
    protected int m_iDeviceRows         = 3;
    /**
     * Copied once at construction from the initial 3, in the same way as m_iColumns. A DeviceRows
     * setting changes only m_iDeviceRows.
     */
    protected int m_iRows               = m_iDeviceRows;
    protected int m_iDeviceWindows      = 0;
    protected int m_iInterCharacterWait = 0;
    protected int m_iMarqueeFormat      = 0;
    protected int m_iMarqueeRepeatWait  = 0;
    protected int m_iMarqueeType 		= 0; //no marquee
    protected int m_iMarqueeUnitWait 	= 1000; //1000 ms
    protected int m_iRowProperty        = 0;

    /**
     * Starts as the default list. getConfig may replace it, and falls back to the default when the
     * configured text is shorter than four characters.
     */
    protected String m_strCharacterSetList = m_strDefault_CharacterSet_List;
    protected String m_strDeviceControlDescription = "VF70G Line Display Control ";

    private String m_strTrace_Enable = "false";
    /**
     * Set from the ResponseMode property. Together with m_bWaitForResponse, it decides whether
     * waitForResponse blocks after each write.
     */
    private boolean m_bResponseMode	 = false;
    private boolean m_bVerbose    = false;
    private boolean m_bWaitForResponse = false;
    private boolean m_bHID = false;
    /**
     * InputThread clears it at the start of each output pass, and waitForResponse returns it.
     */
    private String m_strRData;


	
    /**
     * Background reader started by claim. Each pass waits on m_Semaphore1 for the terminate or
     * output event. On output it polls the port's read count, reads any pending bytes, and then
     * sets the response-ready event so that a writer blocked in waitForResponse can go on.
     */
    protected static class InputThread extends Thread {
        int iByteRead;
        int rc;
        int iEvtIndex;
        private final fjlinedisplayvf70g owner;

        public InputThread( fjlinedisplayvf70g owner) {
        	this.owner = owner;
        	iByteRead = 0;
        	rc = 0;
        	iEvtIndex = 0;
        }
        public void run( ) {
            // release sets this flag before raising the terminate event, so the loop can stop here
            // or at the event test below.
            while (!owner.m_bTerminate) {
            	owner.progressDebug("<fjlinedisplayvf70g.run>", "before waitForMultipleObjects" );
                iEvtIndex = owner.m_Semaphore1.waitForMultipleObjects(-1);
                owner.progressDebug("<fjlinedisplayvf70g.run>","after waitForMultipleObjects " + iEvtIndex );
                
                // The literals 00000001 and 00000002 are octal in Java, but they equal 1 and 2.
                // Bit 0 is handled as the terminate event and bit 1 as the output event. Testing
                // terminate first means shutdown wins when both are set.
                if((iEvtIndex &00000001)==1){  				//Terminate
                	break;
                }
                else if((iEvtIndex &00000002)!=2)continue;  //other event
                else if (owner.m_bTerminate) break;
                // Cleared at the start of every output pass.
                owner.m_strRData = "";                
                try {
                	// If the count cannot be read, continue goes back to waiting and skips the
                	// response-ready signal for this pass.
                	iByteRead = owner.myFJNativeIO.wPortGetReadCount(owner.fd);
				} catch (IOException er) {
                    continue;
				}
				
            	owner.progressDebug("<fjlinedisplayvf70g.run>","after first try of wPortGetReadCount() " + iByteRead );

				if (iByteRead > 0) {
	                // The buffer is sized to the exact count reported, so a full read gives rc
	                // equal to iByteRead.
	                byte buf[] = new byte[iByteRead];
					try {
						rc = owner.myFJNativeIO.wPortRead (owner.fd, buf, iByteRead);
					}
					catch (IOException er) {
						// On a read failure the port is purged in both directions and the thread
						// pauses 50 ms. continue then skips the response-ready signal for this
						// pass.
						try {
							rc = owner.myFJNativeIO.wPortPurge(owner.fd, true, true);
						} catch (IOException e) {}
		                    
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {}
						continue;
					}
					// Only a complete read is logged and dumped. A short read falls through
					// silently, and the signal below is still raised.
					if(rc == iByteRead) {
						owner.logMsg( " <fjlinedisplayvf70g.InputThread> - got response back", 0 );
						owner.progressDebug( "<fjlinedisplayvf70g.InputThread>", "got response back, # of bytes = "  + iByteRead  );
						owner.debugOutput(buf);
	                }
				}
				else {	//nothing to read, so reset the output event
					// Only this branch resets the output event; after a read the event is left as
					// it was. The reset happens under semSem1Access, like every other event change
					// on m_Semaphore1.
					owner.progressDebug("<fjlinedisplayvf70g.run>","before m_Semaphore1.resetEvent( m_EvtOutputOccurred) " + iByteRead );
					synchronized(owner.semSem1Access) {
						owner.m_Semaphore1.resetEvent(owner.m_EvtOutputOccurred);
					}
				}
				
				// Raised after every pass that gets this far, with or without data, so a writer in
				// response mode is released even when the display sent nothing.
				synchronized(owner.semSem2Access) {
					owner.m_Semaphore2.setEvent(owner.m_EvtResponseReady);
				}
            }
        }
    }

    /**
     * Prints a load message only. Buffers, events and configuration are set up later in open.
     */
    public fjlinedisplayvf70g() {
       	System.out.println( "  <fjlinedisplayvf70g> DS Loaded" );
    }
    
   /**
    * Hex dumps from logDebugBuf and logDebugChars need both this flag and m_bEnableTrace.
    */
   protected boolean DEBUG = true;// set to true if DEBUG logging
    
	/**
	 * Hex dump of buf through logMsg. The whole buffer is printed when it is under 256 bytes or
	 * m_bEnableTraceLargeBuffer is set. Otherwise the first 200 and the last 56 bytes are printed
	 * around a dotted line; a 300-byte buffer shows indices 0 to 199, then 244 to 299.
	 */
	protected void logDebugBuf(String title, byte[] buf)
    {
    	if( m_bEnableTrace && DEBUG ) {
	    	if( m_bEnableTraceLargeBuffer || buf.length < 256 )
	    	{
	    		String s = "";
	    		for( int index=0; index < buf.length; index++ ) {
	    			s += byteToHex( buf[index] ) + " ";
	    		}
	    		
	    		logMsg( title, 0 );
	    		logMsg( ""+s, 0 );
	    	}
	    	else
	    	{
	    		String s = "";
	    		for( int index=0; index < 200; index++ ) {
	    			s += byteToHex( buf[index] ) + " ";
	    		}
	    		logMsg( title, 0 );
	    		logMsg( ""+s, 0 );
	    		s = "";
	    		for( int index=buf.length-56; index < buf.length; index++ ) {
	    			s += byteToHex( buf[index] ) + " ";
	    		}
	    		logMsg( ".............", 0 );
	    		logMsg( ""+s, 0 );
	    	}
    	}
    }

	/**
	 * Same dump as logDebugBuf, but each char is narrowed to a byte first, which keeps only its
	 * low 8 bits.
	 */
	protected void logDebugChars(String title, char[] buf)
    {
		if( m_bEnableTrace && DEBUG ) {
	    	if( m_bEnableTraceLargeBuffer || buf.length < 256 )
	    	{
	    		String s = "";
	    		for( int index=0; index < buf.length; index++ ) {
	    			s += byteToHex( (byte)buf[index] ) + " ";
	    		}
	    		
	    		logMsg( title, 0 );
	    		logMsg( ""+s, 0 );
	    	}
	    	else
	    	{
	    		String s = "";
	    		for( int index=0; index < 200; index++ ) {
	    			s += byteToHex( (byte)buf[index] ) + " ";
	    		}
	    		logMsg( title, 0 );
	    		logMsg( ""+s, 0 );
	    		s = "";
	    		for( int index=buf.length-56; index < buf.length; index++ ) {
	    			s += byteToHex( (byte)buf[index] ) + " ";
	    		}
	    		logMsg( ".............", 0 );
	    		logMsg( ""+s, 0 );
	    	}
		}
    }

	/**
	 * Returns the unsigned byte value in lowercase hex without padding. For a negative b, ~(-b)+1
	 * equals b in two's complement, and masking with 0xFF gives b+256. So -1 gives 255, which
	 * prints as "ff", while 10 prints as "a" with no leading zero.
	 */
	private static String byteToHex( byte b ) {
        String hexStr;

        if( b < 0 ) {
            int j = (0xFF & ( ~ ((-1)*b) + 1)) ;
            hexStr = Integer.toHexString( j );
        } else {
            int j = b;
            hexStr = Integer.toHexString(j);
        }
        return hexStr;
    }

	//--------------implemented public methods---------------------------------------
	public void checkHealth(int level) throws JposException
	{
		// Each level's helper sets m_strCheckHealthText and returns a JposConst code, and any code
		// other than success is thrown along with that text. An unknown level gives JPOS_E_ILLEGAL
		// and keeps the text from the previous check.
		int rc=0;
	    if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	        throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.checkHealth> service not opened");
	    }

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
	    
	    if ( rc != JposConst.JPOS_SUCCESS )
	        throw new JposException(rc, "<fjlinedisplayvf70g.checkHealth> error " + m_strCheckHealthText );
	}

	//the internal member variable of POSOutputID is not managed
	public void claim(int timeout) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	        throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.claim> service not opened");
		}
	    // A second claim while already claimed returns without reopening the port or repainting.
	    if ( m_bClaimed )
	        return;

	    //do the open port
        try {
        	progressDebug("<fjlinedisplay.claim> PortName = " + strVFDPortName, "" );
			// The port name is either the configured PortName or the field default.
			fd = myFJNativeIO.wPortOpen(strVFDPortName);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage() );
		}
		if( fd < 0 ) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.claim> open port failed");
		}
        //Mark thread as running
		m_bTerminate = false;
        
		//turn off the semaphore for thread first
		synchronized(semSem1Access){ m_Semaphore1.resetEvent(m_EvtTerminateThread);}
		// Together with the reset just above, this clears all three events before the thread
		// starts. A terminate event left over from an earlier release therefore cannot stop the
		// new thread at once.
		synchronized(semSem1Access){ m_Semaphore1.resetEvent(m_EvtOutputOccurred);}
		synchronized(semSem2Access){ m_Semaphore2.resetEvent(m_EvtResponseReady);}

		// The thread has to run before the rows are painted, because each send ends in
		// waitForResponse, and in response mode that call blocks until this thread sets the
		// response-ready event.
		if(inputThread == null) {
			inputThread = new InputThread(this);
			inputThread.start();
		}
		logMsg( " <fjlinedisplayvf70g.claim> claim, fd =  " + fd , 0 );

		// Repaints the image kept since open or the last clearText, so a reclaimed display shows
		// the same text as before.
		sendToRow1();
		sendToRow2();
		sendToRow3();
	    // Set only after all three rows were sent. If a send throws, claim ends with m_bClaimed
	    // still false.
	    m_bClaimed = true;
	    // Table selection runs after the rows are painted. It sends nothing when
	    // m_bEnableCharTables is false.
	    selectCharTable();
	}

	public void clearDescriptors() throws JposException
	{
	    // Throws in both branches. The capability flag only decides whether the code is
	    // JPOS_E_FAILURE or JPOS_E_ILLEGAL.
	    if ( !m_bCapDescriptors )
	        throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.clearDescriptors> CapDescriptors set off.");
	
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.clearDescriptors> not implemented");
	}

	public void clearInput() throws JposException
	{
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.clearInput> not supported by JPOS 1.5");
	}

	public void clearOutput() throws JposException
	{
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.clearOutput>  not supported by JPOS 1.5");
	}

	public void clearText() throws JposException
	{
		// Not sent by this method; attributes are reset by zeroing m_byteRow123Attrib, which
		// buildDispBuf turns into its reset command.
		byte[] NormalCmd =   {0x1b, 0x5b, 0x30, 0x6d}; //express no attribut, normal

		if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	        throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.clearText> service not opened");
		}

		if( !m_bClaimed ) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.clearText> service is not claimed");
		}

		if( !m_bDeviceEnabled ) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.clearText> serivce is not enabled");
		}
		
		// Always blanks 32 cells in each of the three rows, whatever DeviceColumns is configured
		// to, and resets every attribute to 0.
		for( int i=0; i<32; i++ ) {
			m_RowWindow[i] = 0x20;
			m_byteRow1[i]  = 0x20;
			m_byteRow2[i]  = 0x20;
			m_byteRow3[i]  = 0x20;
			
			m_byteRow123[i]              = 0x20;
			m_byteRow123[i +   32] = 0x20;
			m_byteRow123[i + 2*32] = 0x20;

			m_byteRow123Attrib[i]              = 0x00;
			m_byteRow123Attrib[i +   32] = 0x00;
			m_byteRow123Attrib[i + 2*32] = 0x00;
		}

		// All three rows are resent so that the display matches the blank image.
		sendToRow1();
		sendToRow2();
		sendToRow3();

		// The cursor moves home only after every send succeeds. If a send throws, the buffers are
		// blank but m_iRow and m_iColumn keep their old values.
		m_iColumn = 0;
		m_iRow = 0;
	}

	//the internal member variable of POSOutputID is not managed
	public void close() throws JposException
	{
		if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.close> serivce is not opened");
		}
		// release also disables the device, stops InputThread and closes the port.
		if( m_bClaimed )
	        release();

		if( m_bDeviceEnabled )
	        setDeviceEnabled(false);

		// The state is set before references are dropped, so any later call fails with the closed
		// check rather than touching null buffers.
		m_iState = JposConst.JPOS_S_CLOSED;
		   
		m_RowWindow = null;
		m_byteRow1  = null;
		m_byteRow2  = null;
		m_byteRow123= null;
		m_byteRow123Attrib  = null;

		// open rebuilds these events and semaphores, so a closed service can be opened again.
		m_EvtTerminateThread = null;
		m_EvtOutputOccurred = null;
		m_EvtResponseReady = null;
		m_Sem1Events = null;
		m_Sem2Events = null;
		m_Semaphore1 = null;
		m_Semaphore2 = null;

		// The thread object is dropped here. The stop request itself came from release.
		inputThread = null;
		System.gc();
	}
	
	public void createWindow(int viewportRow, int viewportColumn, int viewportHeight,
	        int viewportWidth, int windowHeight, int windowWidth) throws JposException
	{
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.createWindow> multiple windows is not yet implemeneted");
	}

	/**
	 * Prints data to the console only when verbose is configured: each byte in hex followed by
	 * "|", then "End".
	 */
	private void debugOutput(byte[] data) {
		if( m_bVerbose ) {
			System.out.println( " <fjlinedisplayvf70g.debugOutput> output data: " );
			
			for( int i_count=0; i_count < data.length; i_count++ ) {
				String s = byteToHex( data[i_count] );				
				System.out.print ( s + "|" );
			}
			System.out.println("End");
		}
	}
	
	public void defineGlyph(int glyphCode, byte[] glyph) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.defineGlyph> Not supported." );
	}

	public void deleteInstance() throws JposException
	{
	}

	public void destroyWindow() throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.destroyWindow> current window is not destroyed");
	}

	/**
	 * Command 0 does nothing, and 1 and 2 switch m_bEnableTrace on and off. Any other command is
	 * logged and thrown with the command value as the extended error code.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException
	{
	    switch (command) {
	        case 0:
	            break;
	        case 1:
	        	m_bEnableTrace = true;
	        	logMsg( " <fjlinedisplayvf70g.directIO> trace enabled", 0 );
	            break;
	        case 2:
	        	logMsg( " <fjlinedisplayvf70g.directIO> trace disabled", 0 );
	        	m_bEnableTrace = false;
	            break;
	        default:
	        	logMsg( " <fjlinedisplayvf70g.directIO> undefined command: " + command, 0 );
	            throw new JposException(JposConst.JPOS_E_ILLEGAL, command, "<fjlinedisplayvf70g.diretIO> undefined command: " + command );
	    }
	}

	public void displayBitmap(String fileName, int width, int alignmentX, int alignmentY) throws JposException
	{
	    // Accepts any arguments and sends nothing.
	    ;
	}

	/**
	 * Requires the service to be opened, claimed and enabled, with no marquee. The text is
	 * encoded, escape sequences are stripped into attributes, and the rest is written at the
	 * cursor with wrapping across rows and scrolling. All three rows are resent, and the end
	 * position becomes the new cursor.
	 */
	public void displayText(String data, int attribute) throws JposException
	{
		 if( m_iState == JposConst.JPOS_S_CLOSED ) {
		     throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.displayText> service not opened");
		 }
   
		 if( !m_bClaimed ) {
		     throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.displayText> service is not claimed");
		 }
		 if( !m_bDeviceEnabled ) {
		     throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayText> serivce is not enabled");
		 }
		 
		 if( m_iMarqueeType != 0 )	{
		     throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayText> does not work in Marquee On Mode");
		 }
		 
		 // Only 0, 1 and 2 are accepted, and the same value is stored per cell in
		 // m_byteRow123Attrib.
		 if( attribute != 0 &&
			 attribute != 1 &&
			 attribute != 2 )	{
		     throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayText> attribute is not supported");
		 }
  
		 // Preallocated to the string length. If Cp1252 were unsupported, the exception is
		 // swallowed and this zero-filled array is what gets written.
		 byte[] outtext = new byte[data.length()];
		 logMsg( "<fjlinedisplayvf70g.displayText> code page - " + m_iCharacterSet + 
				 " not decoded - using default encoding ",0 );
		 try {
			 outtext = data.getBytes( "Cp1252" );
		 } catch (UnsupportedEncodingException e) {}
		 logDebugBuf( "<fjlinedisplayvf70g.displayText> ", outtext);
		 
		 // Linear offset into m_byteRow123; for example, row 1, column 5 gives 37.
		 int iNextStartPOS = m_iColumn + m_iRow * 32;
		 
		 // The attribute starts as the argument. An escape sequence in the text can change it, and
		 // the change holds for every later character in the call.
		 m_iEsLen  = outtext.length;
		 m_iEsAttrib = attribute;
		 // The loop index is the shared field m_iEsPos, so processESCSeq can move it past escape
		 // bytes. The loop increment then steps past the character just stored.
		 for( m_iEsPos=0; m_iEsPos < outtext.length; m_iEsPos ++) {
		    // Writing past the last cell scrolls the image up one row and continues at the start
		    // of row 2. Example: row 2, column 30 with "ABCD" puts A at 94 and B at 95. C triggers
		    // the scroll and lands at 64, and D at 65.
		    if ( iNextStartPOS >= 3 * 32 ) {
		       iNextStartPOS = 2 * 32;
		       //scroll text and attributes up by one row
		       for( int i=0; i < 32; i++ ) {
		          m_byteRow123[i]              = m_byteRow123[i +   32];
		          m_byteRow123[i +   32] = m_byteRow123[i + 2*32];
		          m_byteRow123[i + 2*32] = 0x20;
		          m_byteRow123Attrib[i]              = m_byteRow123Attrib[i +   32];
		          m_byteRow123Attrib[i +   32] = m_byteRow123Attrib[i + 2*32];
		          m_byteRow123Attrib[i + 2*32] = 0x00;
		       }
		    }
		    
		    // After this call, m_iEsPos points at a printable byte, or it is -1 when the text
		    // ended inside escape sequences.
		    processESCSeq(outtext);
		    if (m_iEsPos >= 0) {
		    	m_byteRow123[iNextStartPOS] = outtext[m_iEsPos];
		    	m_byteRow123Attrib[iNextStartPOS++] = (byte)m_iEsAttrib;
		    } else {
		    	break;
		    }
		 }
		 
		 // All three rows are resent after every call, even when the text changed only one row.
		 sendToRow1();
		 sendToRow2();
		 sendToRow3();
		 // Converts the offset back to row and column. Ending at 66 gives row 2, column 2. Filling
		 // the last row exactly ends at 96, which gives row 2, column 32; the next displayText
		 // then scrolls before writing.
		 if ( iNextStartPOS >= (2*32)) {
		    m_iColumn = iNextStartPOS - 2 * 32;
		    m_iRow = 2;
		 } else if ( iNextStartPOS >= (32)) {
		     m_iColumn = iNextStartPOS - 32;
		     m_iRow = 1;
		 } else {
		    m_iColumn = iNextStartPOS;
		    m_iRow = 0;
		 }		
	}

	/**
	 * Validates and stores the position, then delegates all writing to displayText.
	 */
	public void displayTextAt(int row, int column, String data, int attribute)
	throws JposException
	{
		String sError = "";
	
		if( m_iState == JposConst.JPOS_S_CLOSED ) {
	        throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.displayTextAt> service not opened");
	    }
	    if( !m_bClaimed ) {
	        throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.displayTextAt> service is not claimed");
	    }
	    if( !m_bDeviceEnabled ) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayTextAt> serivce is not enabled");
	    }
	    
	   if( m_iMarqueeType != 0) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayTextAt> does not work in Marquee On Mode");
	   }
	   
	  	if( attribute != 0 &&
	  	    attribute != 1 &&
	  	    attribute != 2 ) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayTextAt> attribute is not supported");
	  	}

	  	// The row is checked against the configured m_iDeviceRows and the column against
	  	// m_iDeviceColumns. Each passing value is stored at once, so a good row with a bad column
	  	// still moves the row before the throw.
	  	if( row >= 0 && row < m_iDeviceRows ) {
	  	    m_iRow = row;
	  	} 
	  	else {
	  	    sError = "Row: " + row;
	  	}
	  	
	  	if( column >= 0 && column < m_iDeviceColumns ) {
	  	    m_iColumn = column;
	  	} 
	  	else {
	        sError = sError + " Column: " + column;
	  	}
	  	
	  	// The comparison is by identity. It works because sError stays the same "" literal unless
	  	// a branch builds a new string by concatenation.
	  	if( sError != "" ) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.displayTextAt> illegal # of " + sError);
	  	}
	
	  	displayText( data, attribute );
	}

	/**
	 * External and interactive checks both set the same text and return JPOS_E_ILLEGAL, which
	 * checkHealth then throws.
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
	 * Success only when wPortIsCTS returns true for the current fd. An IOException leaves bRc
	 * false, so the result is JPOS_E_FAILURE with the exception in the text.
	 */
	protected int doCheckHealthInternal() {	
			boolean bRc = false;
			try {
				bRc = myFJNativeIO.wPortIsCTS(fd);
				m_strCheckHealthText = "Interactive HCheck: Successful";
			} catch (IOException er) {
				m_strCheckHealthText = "Interactive HCheck: Error: "+ er;
			}
			if(!bRc) {
				return JposConst.JPOS_E_FAILURE;
			}
			else {
				return JposConst.JPOS_SUCCESS;
			}
	}

	public boolean getAutoDisable() throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.getAutoDisable> not supported by JPOS 1.5");
	}
	/**
	 * Returns 0 in any state, without a state check.
	 */
	public int getBlinkRate() throws JposException
	{
	   return 0;
	}

	public boolean getCapBitmap() throws JposException {
		return false;
	}
	
	public int getCapBlink() throws JposException	{
	     if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getClaimed> service not opened");

	     return m_iCapBlink;
	}
   
	public boolean getCapBlinkRate() throws JposException {
	   return false;
	}
	
	public boolean getCapBrightness() throws JposException {
	     if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getclaimed> Service not opened");
	     return m_bCapBrightness;
	}
	
	public int getCapCharacterSet() throws JposException {
	    if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCapCharacterSet> Service not opened");
	    }
	     return m_iCapCharacterSet;
	}
	
	public int getCapCursorType() throws JposException {
	     return 0;
	}

	public boolean getCapCustomGlyph() throws JposException {
	     return false;
	}

	public boolean getCapDescriptors() throws JposException	{
	     if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCapDescriptors> Service not opened");
	     return m_bCapDescriptors;
	}

	public boolean getCapHMarquee() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCapHMarquee> Service not opened");
	    return m_bCapHMarquee;
	}
	
	public boolean getCapICharWait() throws JposException  {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCapICharWait> Service not opened");
		return m_bCapICharWait;
	}

	public boolean getCapMapCharacterSet() throws JposException {	
	     return false;
	}
	
	public int getCapPowerReporting() throws JposException {
	    if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCapPowerReporting> service not opened");
	    }
	
	    return m_iCapPowerReporting;
	}
	
	public int getCapReadBack() throws JposException {
		return 0;
	}

	public int getCapReverse() throws JposException {
	     return m_iCapReverse;
	}

	public boolean getCapScreenMode() throws JposException {
	     return false;
	}

	public boolean getCapVMarquee() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCapVMarquee> Service not opened");
	    return m_bCapVMarquee;
	}

	/**
	 * Requires open, claimed and enabled. A disabled device is reported with JPOS_E_NOTCLAIMED, as
	 * is an unclaimed one.
	 */
	public int getCharacterSet() throws JposException {
	    if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCharacterSet> Service not opened");
	    if( !m_bClaimed )
	          throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.getCharacterSet> Service not claimed");
	    if( !m_bDeviceEnabled )
	          throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.getCharacterSet> Service is disabled");
	    return m_iCharacterSet;
	}

	public String getCharacterSetList() throws JposException {
	    if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCharacterSetList> Service not opened");
	
	    return m_strCharacterSetList; 
	}

	public String getCheckHealthText() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCheckHealthText> service not opened");
	    return m_strCheckHealthText;
	}

	public boolean getClaimed() throws JposException {
		 if ( m_iState == JposConst.JPOS_S_CLOSED )
		          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getClaimed> service not opened");
		
		 return m_bClaimed;
	}

	public int getColumns() throws JposException {
	     if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.Columns> service not opened");
	     }
	
	     return m_iColumns;
	}
   
	/**
	 * Runs the base class first, then reads each known property when it is present. Numeric values
	 * go through new Integer(String), so a non-numeric value throws NumberFormatException out of
	 * getConfig and therefore out of open. Several fields are clamped or defaulted after reading.
	 */
	protected void getConfig(JposEntry je)
	{
	   	super.getConfig(je);
	  	if (je != null) {
	  		// verbose is read first, so the progressDebug calls later in this method already print
	  		// when it is "true".
	  		if (je.hasPropertyWithName("verbose")) {
	  			m_bVerbose    = false;
	  			String sVerbose = (String)je.getPropertyValue("verbose");
	  			if (sVerbose.compareTo("true") == 0) {
	  				m_bVerbose = true;
	  			}
        		progressDebug( "<fjlinedisplayvf70g.getConfig> verbose: ", sVerbose );
	  		}

	  		if (je.hasPropertyWithName("PortName")) {
	  			// Used by claim and by the reopen retry in sendFJVFD.
	  			strVFDPortName = (String)je.getPropertyValue("PortName");
            }
	      	progressDebug( "getConfig(), PortName = ", strVFDPortName );
	  
	  		if (je.hasPropertyWithName("BaudRate")) {
	  			m_iBaudRate   = (new Integer((String)je.getPropertyValue("BaudRate"))).intValue();
	        }
	  		
	  		if (je.hasPropertyWithName("DataBits")) {
	  			m_iDataBits   = (new Integer((String)je.getPropertyValue("DataBits"))).intValue();
	  		}
	  		if (je.hasPropertyWithName("StopBit")) {
	  			m_iStopBit    = (new Integer((String)je.getPropertyValue("StopBit"))).intValue();
	  		}
	  		if (je.hasPropertyWithName("Parity")) {
	  			m_iParity    = (new Integer((String)je.getPropertyValue("Parity"))).intValue();
	  		}

	  		// m_bHID becomes true only for a Model of exactly "HID", and that switches sendFJVFD
	  		// to 64-byte reports.
	  		if (je.hasPropertyWithName("Model")) {
	  			m_bHID = false;
	  			m_strModel           = (String)je.getPropertyValue("Model");
	  			if (m_strModel.compareTo("HID") == 0) {
	  				m_bHID = true;
	  			}
	  		}

	  		if (je.hasPropertyWithName("ResponseMode")) {
	  			m_bResponseMode = false;
	  			String m_sResponseMode           = (String)je.getPropertyValue("ResponseMode");
	  			if (m_sResponseMode.compareTo("true") == 0) {
	  				m_bResponseMode = true;
	  			}
	        	progressDebug( "<fjlinedisplayvf70g.getConfig> ResponseMode: ", m_sResponseMode );
	  		}
	  
	  		// A configured value sets both the window count and the value getDeviceWindows
	  		// reports.
	  		if (je.hasPropertyWithName("MaxWindows")) {
	  			m_iMaxWindows = (new Integer((String)je.getPropertyValue("MaxWindows"))).intValue();
	            m_iDeviceWindows = m_iMaxWindows;
	  		}
	  		// Negative values become 0.
	  		if( m_iMaxWindows < 0 ) {
	            m_iMaxWindows = 0;
	            m_iDeviceWindows = m_iDeviceWindows;  
	  		}
   
	  		if (je.hasPropertyWithName("CapCharacterSet")) {
	            m_iCapCharacterSet = (new Integer((String)je.getPropertyValue("CapCharacterSet"))).intValue();
	  		}
	  
	  		if (je.hasPropertyWithName("EnableEuro101_1252")) {
	  			m_strConfig = "false";
	  			m_strConfig = (String)je.getPropertyValue("EnableEuro101_1252");
	  			if( m_strConfig.compareTo("true") == 0 ) {
	  				m_bEnableEuro101_1252 = true;
	  			} else {
	  				m_bEnableEuro101_1252 = false;
	  			}
	  		}

	  		if (je.hasPropertyWithName("CharacterSet")) {
	  			m_iCharacterSet = (new Integer((String)je.getPropertyValue("CharacterSet"))).intValue();
	        }
	  		// A missing, zero or negative CharacterSet falls back to 101.
	  		if( m_iCharacterSet <= 0 ) {
	        	m_iCharacterSet = m_iDefault_CharacterSet;
	        }
	  
	  		if (je.hasPropertyWithName("CharacterSetList")) {
	  			m_strCharacterSetList = (String)je.getPropertyValue("CharacterSetList");
	  		} 
	  		// The length test also catches an empty configured list.
	  		if( m_strCharacterSetList.length() < 4 ) {
	  			m_strCharacterSetList = m_strDefault_CharacterSet_List;
	  		}

	  		if (je.hasPropertyWithName("InternationalTable")) {
	  			m_iInternationalTable = (new Integer((String)je.getPropertyValue("InternationalTable"))).intValue();
	  		}
	  		// Values of 0 or less and values above 10 both become 0, so the table byte
	  		// selectCharTable sends stays between 0 and 10.
	  		if( m_iInternationalTable <= 0 ) {
	  			m_iInternationalTable = 0;
	  		}
	  		if( m_iInternationalTable > 10 ) {
	  			m_iInternationalTable = 0;
	  		}
	  
	  		// Any value other than "true" turns table selection off.
	  		if (je.hasPropertyWithName("EnableCharTables")) {
	  			m_strConfig = "false";
	  			m_strConfig = (String)je.getPropertyValue("EnableCharTables");
	  			if( m_strConfig.compareTo("true") == 0 ) {
	  				m_bEnableCharTables = true;
	  			} else {
	  				m_bEnableCharTables = false;
	  			}
		        progressDebug( " <fjlinedisplayvf70g.getConfig> trace: ", m_strConfig );
	  		}
      
	  		// Values below 1 fall back to 32.
	  		if (je.hasPropertyWithName("DeviceColumns")) {
	  			m_iDeviceColumns = (new Integer((String)je.getPropertyValue("DeviceColumns"))).intValue();
	        }
	  		if( m_iDeviceColumns < 1 ) {
	  			m_iDeviceColumns = 32;
	  		}

	  		if (je.hasPropertyWithName("DeviceColumns")) {
	  			m_iDeviceColumns = (new Integer((String)je.getPropertyValue("DeviceColumns"))).intValue();
	  		}
	  		if( m_iDeviceColumns < 1 ) {
	  			m_iDeviceColumns = 32;
	  		}
	  
	  		// Values below 1 fall back to 3.
	  		if (je.hasPropertyWithName("DeviceRows")) {
	  			m_iDeviceRows = (new Integer((String)je.getPropertyValue("DeviceRows"))).intValue();
	  		}
	  		if( m_iDeviceRows < 1 ) {
	  			m_iDeviceRows = 3;
	  		}
	  
	  		if (je.hasPropertyWithName("MarqueeType")) {
	  			m_iMarqueeType = (new Integer((String)je.getPropertyValue("MarqueeType"))).intValue();
	  		}
        	// Forced to 0 whatever was configured, so displayText and displayTextAt never hit
        	// their marquee check after open.
        	m_iMarqueeType = 0; //marquee is not supported
 
	  		if (je.hasPropertyWithName("MarqueeUnitWait")) {
	  			m_iMarqueeUnitWait = (new Integer((String)je.getPropertyValue("MarqueeUnitWait"))).intValue();
	        }
	  		// Negative values fall back to 1000.
	  		if( m_iMarqueeUnitWait < 0 ) {
	            m_iMarqueeUnitWait = 1000;
	  		}
	  
	  		if (je.hasPropertyWithName("MarqueeRefreshInterval")) {
	  			m_iMarqueeRefreshInterval = (new Integer((String)je.getPropertyValue("MarqueeRefreshInterval"))).intValue();
	  		}
	  
	  		if (je.hasPropertyWithName("CTSWaitTimeout")) {
	  			m_iCTSWaitTimeout = (new Integer((String)je.getPropertyValue("CTSWaitTimeout"))).intValue();
	  		}

	  		if (je.hasPropertyWithName("CTSWaitRetryCount")) {
	  			m_iCTSWaitRetryCount = (new Integer((String)je.getPropertyValue("CTSWaitRetryCount"))).intValue();
	  		}
	  
	  		if (je.hasPropertyWithName("ActiveMarqueeWindowsLimit")) { //Not used
	  			m_iActiveMarqueeWindowsLimit = (new Integer((String)je.getPropertyValue("ActiveMarqueeWindowsLimit"))).intValue();
	  		}

	  		if (je.hasPropertyWithName("DeviceDescriptors")) {
	  			m_iDeviceDescriptors = (new Integer((String)je.getPropertyValue("DeviceDescriptors"))).intValue();
	        }
	  		// Values below 1 fall back to 32.
	  		if( m_iDeviceDescriptors < 1 ) {
	            m_iDeviceDescriptors = 32;
	  		}
      
	  		if (je.hasPropertyWithName("DeviceControlDescription")) {
	  			m_strDeviceControlDescription = (String)je.getPropertyValue("DeviceControlDescription");
	  		}
	      
	  		if (je.hasPropertyWithName("DeviceControlVersion")) {
	  			m_iDeviceControlVersion  = (new Integer((String)je.getPropertyValue("DeviceControlVersion"))).intValue();
	  		}

	  		if (je.hasPropertyWithName("DeviceServiceDescription")) {
	  			m_strDeviceServiceDescription  = (String)je.getPropertyValue("DeviceServiceDescription");
	        }
        	progressDebug( "getConfig(), m_strDeviceServiceDescription = ", m_strDeviceServiceDescription );

	  		if (je.hasPropertyWithName("DeviceServiceVersion")) {
	            m_iDeviceServiceVersion = (new Integer((String)je.getPropertyValue("DeviceServiceVersion"))).intValue();
	  		}
	      
	  		if (je.hasPropertyWithName("PhysicalDeviceDescription")) {
	  			m_strPhysicalDeviceDescription = (String)je.getPropertyValue("PhysicalDeviceDescription");
	        }

	  		if (je.hasPropertyWithName("PhysicalDeviceName")) {
	  			m_strPhysicalDeviceName  = (String)je.getPropertyValue("PhysicalDeviceName");
	        }

	  		// This can only switch tracing on. A value other than "true" leaves m_bEnableTrace as
	  		// it was.
	  		if (je.hasPropertyWithName("trace")) {
	  			m_strTrace_Enable = (String)je.getPropertyValue("trace");
	        	if (m_strTrace_Enable.compareTo("true") == 0) {
		            m_bEnableTrace = true;
	        	}
	  			progressDebug( " <fjlinedisplayvf70g.getConfig> trace: ", m_strTrace_Enable );
		    }
	  	}
	}

	public int getCurrentWindow() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCurrentWindows> service not opened");
	    }

		return m_iCurrentWindow;
	}

	public int getCursorColumn() throws JposException {
	     if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCursorColumn> service not opened");
	     // Copies the cursor that displayText and the cursor setters maintain, so the property
	     // always reflects the last write.
	     m_iCursorColumn = m_iColumn;
	     return m_iCursorColumn;
	}
    
	public int getCursorRow() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCursorRow> service not opened");
	    m_iCursorRow = m_iRow;
	    return m_iCursorRow;
	}

	public int getCursorType() throws JposException	{
	     return 0;
	}

	public boolean getCursorUpdate() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCursorUpdate> service not opened");
	    return m_bCursorUpdate;
	}
	
	public String getCustomGlyphList() throws JposException	{
	     return null;
	}
	
	public int getDataCount() throws JposException {
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.getDataCount> not supported by JPOS 1.5");
	}
	    
	public boolean getDataEventEnabled() throws JposException {
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.getDataEventEnabled> not supported by JPOS 1.5");
	}

	/**
	 * Returns the value stored by setDeviceBrightness, which is 0 until the first valid set.
	 */
	public int getDeviceBrightness() throws JposException {
	    if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getCharacterSet> Service not opened");
	    }
	    if( !m_bClaimed )
	          throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.getCharacterSet> Service not claimed");
	    if( !m_bDeviceEnabled )
	          throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.getCharacterSet> Service is disabled");
	    return m_iDeviceBrightness;
	}

	public int getDeviceColumns() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceColumns> Service not opened");
		return m_iDeviceColumns;
	}

	public String getDeviceControlDescrption() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceControlDescription> Service not opened");
		return m_strDeviceControlDescription;
	}

	public int getDeviceControlVersion() throws JposException	{
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceControlVersion> Service not opened");
	    return m_iDeviceControlVersion;
	}

	public int getDeviceDescriptors() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceColumns> Service not opened");
	    return m_iDeviceDescriptors;
	}
	
	/**
	 * An unclaimed service is reported with JPOS_E_CLOSED.
	 */
	public boolean getDeviceEnabled() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceEnabled> Service not opened");

		if( !m_bClaimed )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceEnabled> Service is not claimed");
		
		return m_bDeviceEnabled;
	}
	
	public int getDeviceRows() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceRows> Service not opened");
	    return m_iDeviceRows;
	}

	public String getDeviceServiceDescription() throws JposException {
	     return m_strDeviceServiceDescription;
	}
	
	public int getDeviceServiceVersion() throws JposException {
	     return m_iDeviceServiceVersion;
	}

	public int getDeviceWindows() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getDeviceWindows> service not opened");
	    }
		return m_iDeviceWindows;
	}

	public boolean getFreezeEvents() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED ) {
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getFreezeEvents> service is not opened");
	    }
		return m_bFreezeEvents;
	}

	public int getGlyphHeight() throws JposException {
	     return 0;
	}
	
	public int getGlyphWidth() throws JposException	{
	     return 0;
	}
	
	/**
	 * With marquee off, this returns the stored wait, forced to 0 first when m_bCapICharWait is
	 * false; that capability defaults to true.
	 */
	public int getInterCharacterWait() throws JposException	{
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getInterCharacterWait> service not opened");
		if( m_iMarqueeType == 0 ) {
			if( !m_bCapICharWait ) {
				m_iInterCharacterWait = 0;
			}
				return m_iInterCharacterWait;
		} else {
			return JposConst.JPOS_E_ILLEGAL;
        }
	}

	public boolean getMapCharacterSet() throws JposException {
	    return false;
	}
	
	public int getMarqueeFormat() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getMarqueeFormat> service not opened");
	    return m_iMarqueeFormat;
	}

	public int getMarqueeRepeatWait() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getMarqueeRepeatWait> service not opened");
	    return m_iMarqueeRepeatWait;
	}

	public int getMarqueeType() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getMarqueeType> service not opened");
	    return m_iMarqueeType;
	}

	public int getMarqueeUnitWait() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getMarqueeUnitWait> service not opened");
	    return m_iMarqueeUnitWait;
	}
	
	public int getMaximumX() throws JposException {
	    return 0;
	}

	public int getMaximumY() throws JposException {
	    return 0;
	}
	
	public int getOutputID() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.getOutputID>  not supported by JPOS 1.5");
	}

	public String getPhysicalDeviceDescription() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getPhysicalDeviceDescription> service not opened");
	     return m_strPhysicalDeviceDescription;
	}
    
	public String getPhysicalDeviceName() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getPhysicalDeviceName> service not opened");
	    return m_strPhysicalDeviceName;
	}
    
	public int getPowerNotify() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getPowerNotify> service not opened");
	    return m_iPowerNotify;
	}

	public int getPowerState() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getPowerState> service not opened");
	    return m_iPowerState;
	}
    
	private boolean getResponseMode() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getResponseMode> service not opened");
		return m_bResponseMode;
	}

	public int getRows() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getRows> service not opened");

	     return m_iRows;
	}
    
	public int getScreenMode() throws JposException {
	     return 0;
	}
    
	public String getScreenModeList() throws JposException {
	     return null;
	}
    
	public int getState() throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.getState> service not opened");
	     return m_iState;
	}

	/**
	 * Pre-increments and wraps the byte so that 0 is never returned. A byte holding 127 steps to
	 * -128, since -128 % 256 stays -128. The value then climbs from -128 to -1; the next step
	 * gives 0, which is replaced by 1.
	 */
	private byte getVFDSeqNum() {
		vfdSeqNum = (byte)(++vfdSeqNum%0x100);
		if (vfdSeqNum == 0) {
			vfdSeqNum  = 1;
		}
		return vfdSeqNum;
	}
	
	public void logMsg(String msg, int iLevel)  {
		super.logMsg(msg, iLevel);
	}

	public void myDebugStop() {	
	}

	/**
	 * Fails if the service is already open. It loads configuration from the base class's
	 * jposEntry, then resets the flags, allocates blank buffers and builds the semaphores. The
	 * state becomes IDLE; claim needs these objects.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		if( m_iState != JposConst.JPOS_S_CLOSED ) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.open> service already opened");
		}
		getConfig(jposEntry);
		progressDebug( "<fjlinedisplayvf70g.open() - PortName = ", strVFDPortName );
	    // Created once per instance and kept across close, so a later open reuses it.
	    if(myFJNativeIO == null) {
	    	myFJNativeIO = new fjnativeiors232();
	    	if(myFJNativeIO == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.open> fail to create native RS232 library" );
	    	}
	    }
	    
		m_callBacks = cb;

		m_bClaimed = false;
		m_bDeviceEnabled = false;
	    m_bAutoDisable = false;
	    m_bFreezeEvents = false;
	    
	    // Buffer sizes are fixed at 32 and 96 bytes, whatever DeviceColumns or DeviceRows is
	    // configured to.
	    m_RowWindow = new byte[32];
	    m_byteRow1  = new byte[32];
	    m_byteRow2  = new byte[32];
	    m_byteRow3  = new byte[32];
	    m_byteRow123 = new byte[96];
	    m_byteRow123Attrib = new byte[96];
	    for( int i=0; i<32; i++ ) {
			m_RowWindow[i] = 0x20;
			m_byteRow1[i]  = 0x20;
			m_byteRow2[i]  = 0x20;
			m_byteRow3[i]  = 0x20;
			
			m_byteRow123[i]              = 0x20;
			m_byteRow123[i +   32] = 0x20;
			m_byteRow123[i + 2*32] = 0x20;

			m_byteRow123Attrib[i]              = 0x00;
			m_byteRow123Attrib[i +   32] = 0x00;
			m_byteRow123Attrib[i + 2*32] = 0x00;
	    }

	    m_iState = JposConst.JPOS_S_IDLE;
	    
		//Create Semaphore
	    m_Semaphore1 = new  semhandle();
	    // InputThread reads the terminate event at index 0 and the output event at index 1, so
	    // this order must match its bit tests.
	    m_Semaphore2 = new  semhandle();
	    m_EvtTerminateThread = new eventhandle(false, false);
		m_EvtOutputOccurred  = new eventhandle(false, false);
		m_EvtResponseReady   = new eventhandle(false, false);
	    m_Sem1Events = new eventhandle[2];
	    m_Sem2Events = new eventhandle[1];
	    m_Sem1Events[0] 	 = m_EvtTerminateThread;
	    m_Sem1Events[1] 	 = m_EvtOutputOccurred;
	    m_Semaphore1.setSemaphore(m_Sem1Events);
	    m_Sem2Events[0]  	 = m_EvtResponseReady;
	    m_Semaphore2.setSemaphore(m_Sem2Events);
	}

    /**
     * Console trace that prints only when verbose is configured.
     */
    public void progressDebug( String sLocation, String sStatus ) {
    	if( m_bVerbose ) {
    		System.out.println( sLocation + " " + sStatus );
    	}
    }


	public void readCharacterAtCursor(int aChar[]) throws JposException
	{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.readCharacterAtCursor> Not supported." );
	}

	public void refreshWindow(int window) throws JposException	{
		// Window 0 gives JPOS_E_FAILURE and every other window gives JPOS_E_ILLEGAL, so this
		// always throws.
		if( window == 0 )
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.refreshWindow> can not refresh window 0");
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.refreshWindow> only window 0 available");
	}
	
	public void release() throws JposException {
		if( m_iState == JposConst.JPOS_S_CLOSED ) {
	        throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.release> service not opened");
	    }
		if( !m_bClaimed ) {
	        throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.release> service is not claimed");
		}

		// Disabling needs the claim, which was just checked, so it runs before anything is torn
		// down.
		setDeviceEnabled(false);

		//Force thread to terminate
		m_bTerminate = true;
		// The flag is set before the event, so a thread woken by the event, or one about to loop,
		// sees the flag and exits.
		synchronized( semSem1Access ) { m_Semaphore1.setEvent(m_EvtTerminateThread); }

	    try {
			// If the close fails, the exception is thrown with m_bClaimed still true, although the
			// thread has already been told to stop.
			myFJNativeIO.wPortClose( fd );
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.release> close port failed");			
		}
	    inputThread = null;
	    m_bClaimed = false;
	}
	
	//Not Supported
	public void scrollText(int direction, int units) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.scrollText> not implemented");		
	}

	/**
	 * Copies from the start of the array into a new array of newLength.
	 */
	private static Object resize(Object array, int newLength) {
		return resize(array, 0, newLength);
	}
	/**
	 * Makes a new array with the same component type and copies min(oldLength - offset, newLength)
	 * elements starting at offset. Copying a 46-byte array into a 64-byte one fills 46 slots and
	 * leaves the rest zero.
	 */
	private static Object resize(Object array, int offset, int newLength) {
		Class c = array.getClass();
		Object newArray = Array.newInstance(c.getComponentType(), newLength);
		int oldLength = Array.getLength(array);
		System.arraycopy(array, offset, newArray, 0, Math.min(oldLength - offset, newLength));
		return newArray;
	}

	/**
	 * Builds one frame from the header and data, writes it to the port and then waits through
	 * waitForResponse. It returns 0, which equals JPOS_SUCCESS, or JPOS_E_FAILURE after failed
	 * writes or a failed reopen.
	 */
	private int sendFJVFD( byte[] pHeader, int nHeaderLen, 
			byte[] pData, int nDataLen) {
		int count = 0;
		int iDataLen =0;
		// Frame length is header plus data. A row of 40 display bytes behind a six-byte header
		// gives 46.
		if( nDataLen > 0 ) {
			iDataLen = nHeaderLen + nDataLen + BCCLEN;
		}
		else {
			// With no data the frame is VFDHDRLEN bytes whatever nHeaderLen is. The three-byte
			// table commands therefore go out followed by three zero bytes.
			iDataLen = VFDHDRLEN;
		}
		byte [] pWriteBuf = new byte[iDataLen];
		{
			for(int i=0; i< nHeaderLen; i++) {
				pWriteBuf[i] = pHeader[i];
			}
			if( nDataLen > 0 ) {
				for(int i=0; i<nDataLen; i++) {
					// The 0x80 substitution applies only with EnableEuro101_1252 set and character
					// set 101 or 1252; every other byte is copied unchanged.
					if( ((pData[i] == (byte)0x80) && m_bEnableEuro101_1252) &&
						 ((m_iCharacterSet == 101) || (m_iCharacterSet == 1252)) ) {
						pWriteBuf[VFDDATAOFFSET + i] = (byte)0xa4;
					}
					else {
						pWriteBuf[VFDDATAOFFSET + i] = pData[i];
					}
				}
			}
			
			// In HID mode the frame is wrapped in a 64-byte report. Byte 0 holds the frame length,
			// the frame follows from byte 1, and the rest is zero. A 46-byte frame gives byte 0
			// equal to 46, bytes 1 to 46 holding the frame, and 17 zero bytes.
			if( m_bHID ) {
				// HID report: length byte followed by the data, padded to 64 bytes
				byte[] pTempBuf = new byte[iDataLen];
				for(int i=0; i< iDataLen; i++) {
					pTempBuf[i] = pWriteBuf[i];
				}
				pWriteBuf = (byte [])resize(pWriteBuf, 64);

				for( int i=0; i<64; i++ ) {
					pWriteBuf[i] = 0;
				}
			
				for(int i=0; i< iDataLen; i++) {
					pWriteBuf[i+1] = pTempBuf[i];
				}
				pWriteBuf[0] = (byte)iDataLen;
				iDataLen = 64;
			}
			
			logDebugBuf( "<fjlinedisplayvf70g.sendFJVFD> ", pWriteBuf );
			// On an IOException the port is closed, reopened and the write retried. The first and
			// second failures each reopen, and the third returns JPOS_E_FAILURE, so at most three
			// writes are tried.
			while( true ) {				
				try {
					logMsg(" <fjlinedisplay.sendFJVFD> before PortWrite  fd =  " + fd , 0);
					debugOutput(pWriteBuf);
					myFJNativeIO.wPortWrite( fd, pWriteBuf, iDataLen );
				} catch (IOException e) {
					logMsg(" <fjlinedisplay.sendFJVFD> PortWrite IOException= " + e.getMessage(), 0);
					//reopen the port and retry the write
					if( ++count == 3 ) {
						return JposConst.JPOS_E_FAILURE;
					}
					else {
						try {
							progressDebug( "vf70g DS - retry port open and close", "" );
							myFJNativeIO.wPortClose( fd );
							fd = myFJNativeIO.wPortOpen(strVFDPortName);
							progressDebug( "vf70g DS - retry port open and close OK fd=", String.valueOf(fd) );
							continue;
						} catch (IOException e1) {
							return JposConst.JPOS_E_FAILURE;
						}
					}
				}
				// Reached only after a successful write. It wakes InputThread and, in response
				// mode, blocks until the thread answers.
				waitForResponse();
				return 0;
			}
		}
	}

	/**
	 * 160 bytes is the worst case from buildDispBuf: 32 cells, each preceded by a four-byte
	 * attribute command. The first row starts at offset 0 of the image.
	 */
	private void sendToRow1() throws JposException {
		byte[] DispBuf = new byte[160];
		int len = 0;
		
		logMsg(" <fjlinedisplayvf70g.sendToRow1> output 1st row", 0);
		debugOutput(VFDLine1DataHdr);
		len = buildDispBuf(m_byteRow123, m_byteRow123Attrib, 0, DispBuf);
		debugOutput(DispBuf);
		if( sendFJVFD( VFDLine1DataHdr, VFDHDRLEN, DispBuf, len ) != JposConst.JPOS_SUCCESS ) {
			logMsg(" <fjlinedisplayvf70g.sendToRow1> output 1st row data failed", 0);
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.sendToRow1> output 1st row data failed" );			
		}
	}
	
	/**
	 * Same as sendToRow1, for the row at offset 32 with its own header.
	 */
	private void sendToRow2() throws JposException {
	    byte[] DispBuf = new byte[160];
		int len = 0;
		
		logMsg(" <fjlinedisplayvf70g.sendToRow2> output 2nd row", 0);
		progressDebug(" <fjlinedisplayvf70g.sendToRow2> output 2nd row: ", "" );
		len = buildDispBuf(m_byteRow123, m_byteRow123Attrib, 32, DispBuf);
		debugOutput(DispBuf);
		if( sendFJVFD( VFDLine2DataHdr, VFDHDRLEN, DispBuf, len ) != JposConst.JPOS_SUCCESS ) {
			logMsg(" <fjlinedisplayvf70g.sendToRow2> output 2nd row data failed", 0);
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.sendToRow2> output 2nd row data failed" );			
		}
	}
	
	/**
	 * Same as sendToRow1, for the row at offset 64 with the third row header.
	 */
	private void sendToRow3() throws JposException {
	    byte[] DispBuf = new byte[160];
		int len = 0;
		
		logMsg(" <fjlinedisplayvf70g.sendToRow2> output 2nd row", 0);
		progressDebug(" <fjlinedisplayvf70g.sendToRow2> output 3nd row: ", "" );
		len = buildDispBuf(m_byteRow123, m_byteRow123Attrib, 2*32, DispBuf);
		debugOutput(DispBuf);
		if( sendFJVFD( VFDLine3DataHdr, VFDHDRLEN, DispBuf, len ) != JposConst.JPOS_SUCCESS ) {
			logMsg(" <fjlinedisplayvf70g.sendToRow2> output 2nd row data failed", 0);
			throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.sendToRow2> output 2nd row data failed" );			
		}
	}


	//just send out the escape sequences but it is not affecting the
	//current dispBuf at all.
	private void selectCharTable() throws JposException {
		int iCT = 0;
		// An empty data array makes sendFJVFD send the header-only frame.
		byte[] DispBuf = new byte[0];
		
		logMsg(" <fjlinedisplayvf70g.selectCharTable> select char & international table ", 0);
		
		if( !m_bEnableCharTables ) {
			return;
		}

		switch( m_iCharacterSet ) {
			case 101:
			case 1252:
				iCT = 6;
				break;
			case 932:
				iCT = 7;
				break;
			case 850:
				iCT = 2;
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
			case 998:
			case 437:
			default:
				iCT = 0;
				break;
		}
		
		// The international table is already limited to 0 to 10 by getConfig, and iCT is at most
		// 25, so both casts keep the values intact.
		VFDInternationalHdr[2] = (byte)m_iInternationalTable;
		VFDCharTableHdr[2] = (byte)iCT;
		debugOutput(VFDInternationalHdr);
		// Sent in order, and the first failure throws before the character table command is sent.
		if( sendFJVFD( VFDInternationalHdr, 3, DispBuf, 0 ) != JposConst.JPOS_SUCCESS ) {
	  	logMsg(" <fjlinedisplayvf70g.sendToRow1> output International Table Select failed", 0);
	  	throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.sendToRow1> output International Table Select failed" ); 
		}
		debugOutput(VFDCharTableHdr);
		if( sendFJVFD( VFDCharTableHdr, 3, DispBuf, 0 ) != JposConst.JPOS_SUCCESS ) {
		    logMsg(" <fjlinedisplayvf70g.sendToRow1> output Character Table Select failed", 0);
		    throw new JposException(JposConst.JPOS_E_FAILURE, "<fjlinedisplayvf70g.sendToRow1> output Character Table Select failed" );
		 }
	}
	
	public void setAutoDisable(boolean autoDisable) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setAutoDisable> not supported by JPOS 1.5");
	}
	
	public void setBitmap(int bitmapNumber, String fileName, int width, int alignmentX, int alignmentY)
	throws JposException
	{
	    ;
	}

	public void setBlinkRate(int blinkRate) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setBlinkRate> Not supported." );
	}

	/**
	 * Requires open, claimed and enabled. The decimal text must be found in m_strCharacterSetList;
	 * the new set is stored and the table commands are resent to the display.
	 */
	public void setCharacterSet(int characterSet) throws JposException {
	     if( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setCharacterSet> service not opened");
	     if( !m_bClaimed )
	          throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.setCharacterSet> service is not claimed");
	     if( !m_bDeviceEnabled )
	          throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setCharacterSet> device not enabled");

		String strCharacterSet = Integer.toString( characterSet);
		if ( m_strCharacterSetList.indexOf( strCharacterSet, 0 ) == -1 ) {
		   	throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setCharacterSet> "
		   			+ strCharacterSet
		   			+ " not in CharacterSetList: " + m_strCharacterSetList );
		}

	    m_iCharacterSet = characterSet;
	    selectCharTable();
	}

	/**
	 * Values above 0 are rejected, and 0 is the only window the rest of the class uses.
	 */
	public void setCurrentWindow(int currentWindow) throws JposException
	{
		if( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setCurrentWindow> service not opened");
		if( currentWindow > 0 ) {
		       throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setCursorColumn> only supports window 0");
		}
		m_iCurrentWindow = currentWindow;
	}
	
	/**
	 * The column limit is the fixed 32, while setCursorRow uses m_iDeviceRows. Neither method
	 * repaints anything; the next displayText simply starts writing there.
	 */
	public void setCursorColumn(int cursorColumn) throws JposException {
		if( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setCursorColumn> service not opened");
		if( cursorColumn < 0 || cursorColumn >= 32 )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setCursorColumn> illegal cursor Column value");
		m_iColumn = cursorColumn;
		m_iCursorColumn = m_iColumn;
	}

	public void setCursorRow(int cursorRow) throws JposException {
		if( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setCursorRow> service not opened");
	    if( cursorRow < 0 || cursorRow >= m_iDeviceRows )
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setCursorColumn> illegal cursor Row value");
	    m_iRow = cursorRow;
	    m_iCursorRow = m_iRow;
	}
	
	public void setCursorType(int cursorType) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setCursorType> Not supported." );
	}

	public void setCursorUpdate(boolean cursorUpdate) throws JposException {
		if( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setCursorUpdate> service not opened");
	    m_bCursorUpdate = cursorUpdate;
	}

	public void setDataCount(int dataCount) throws JposException {
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setDataCount> not supported by JPOS 1.5");
	}
    
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
	     throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setDataEventEnabled> not supported by JPOS 1.5");
	}

	public void setDescriptor(int descriptor, int attribute) throws JposException	{
	     throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setDescriptor> not implemented");
	}
	
	/**
	 * Values from 1 to 100 are stored for getDeviceBrightness, and nothing is sent to the device.
	 */
	public void setDeviceBrightness(int deviceBrightness) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setDeviceBrightness> service not opened");
		if( !m_bClaimed )
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.setDeviceBrightness> service is not claimed");
		if( !m_bDeviceEnabled )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setDeviceBrightness> device not enabled");

	    if( deviceBrightness > 0 && deviceBrightness <= 100 )
	        m_iDeviceBrightness = deviceBrightness;
	    else
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setDeviceBrightness> illegal device brightness value");
	}

	/**
	 * Only flips the flag that output calls test. No command is sent to the display.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setDeviceEnabled> service not opened");
		if( !m_bClaimed )
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "<fjlinedisplayvf70g.setDeviceEnabled> service is not claimed");
	    m_bDeviceEnabled = deviceEnabled;
	}
	
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setFreezeEvents> service is not opened");
	    m_bFreezeEvents = freezeEvents;
	}
	
	public void setInterCharacterWait(int interCharacterWait) throws JposException
	{
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setInterCharacterWait> service is not opened");
		// m_iMarqueeType stays 0 after open, so the value is always stored here.
		if( m_iMarqueeType == 0 ) {
				m_iInterCharacterWait = interCharacterWait;
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setMarqueeFormat> marquee mode is on." );
		}
	}

	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
	}
	
	public void setMarqueeFormat(int marqueeFormat) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setMarqueeFormat> service is not opened");
		if( m_iMarqueeType != 5 ) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setMarqueeFormat> illegal marquee mode." );
		}
		if( m_iMarqueeType == 0 && m_iMarqueeType == 1 ) {
			m_iMarqueeFormat = marqueeFormat;
		} else {
	    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setMarqueeFormat> illegal marquee format." );
	    }
	}

	public void setMarqueeRepeatWait(int marqueeRepeatWait)
	throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setMarqueeRepeatWait> service is not opened");
		if( m_iMarqueeType != 0 ) {
	        m_iMarqueeRepeatWait = marqueeRepeatWait;
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setMarqueeRepeatWait> marquee mode is off" );
		}
	}
	
	/**
	 * Only 0 is accepted, and getConfig also forces 0, so m_iMarqueeType stays 0 for the life of
	 * the service.
	 */
	public void setMarqueeType(int marqueeType) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setMarqueeType> service is not opened");
		if( marqueeType != 0 )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setMarqueeType> marquee type is not implemented: " + marqueeType );
		m_iMarqueeType = marqueeType;
	}

	public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
		if ( m_iState == JposConst.JPOS_S_CLOSED )
			throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setMarqueeUnitWait> service is not opened");
		if( m_iMarqueeType != 0 ) {
			m_iMarqueeUnitWait = marqueeUnitWait;
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setMarqueeRepeatWait> marquee mode is off" );
		}
	}
	
	public void setOutputID(int dataCount) throws JposException {
	     throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setOutputID>  not supported by JPOS 1.5");
	}
   
	/**
	 * The capability check comes before the state check. With the default capability of 0, a
	 * request to enable notification throws even when the service is closed.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
	    if( m_iCapPowerReporting == JposConst.JPOS_PR_NONE && powerNotify == JposConst.JPOS_PN_ENABLED ) {
	        throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setPowerNotify> PowerReporting not supported");
	    }
	
	     if ( m_iState == JposConst.JPOS_S_CLOSED )
	          throw new JposException(JposConst.JPOS_E_CLOSED, "<fjlinedisplayvf70g.setPowerNotify> service not opened");
	     if( m_bDeviceEnabled )
	          throw new JposException(JposConst.JPOS_E_ILLEGAL, "<fjlinedisplayvf70g.setPowerNotify> device is enabled");
	     m_iPowerNotify = powerNotify;
	}

	public void setScreenMode(int screenMode) throws JposException {
	// Accepts any mode and does nothing.
	;
	}
	
	/**
	 * Sleeps for the given number of milliseconds and ignores interruption.
	 */
	private void waitABit(int iElapseTime) {
		logMsg(" <fjlinedisplayvf70g.waitABit> wait a bit, iElapseTime: " + iElapseTime, 0);	
		try {
			Thread.sleep(iElapseTime);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Setting the output event wakes InputThread to poll the port. In response mode, or when
	 * m_bWaitForResponse is set, the caller then blocks on m_Semaphore2 until the thread raises
	 * response-ready. m_bWaitForResponse is cleared afterwards.
	 */
	private String waitForResponse() {
		synchronized( semSem1Access ) {m_Semaphore1.setEvent(m_EvtOutputOccurred);}
		if( m_bResponseMode || m_bWaitForResponse) {
			progressDebug("<fjlinedisplayvf4.waitForResponse>","Start wait semaphore2");
			m_Semaphore2.waitForMultipleObjects(-1);
			progressDebug("<fjlinedisplayvf4.waitForResponse>","got data, semaphore2 has waken up");
			m_bWaitForResponse = false;
		}
		return m_strRData;
	}
	
	// emit an attribute escape sequence whenever the attribute changes within the row
	private int buildDispBuf( byte[] RowData,byte[] RowAttrib, 
			int RowIndex,byte[] DispBuf ) {
		int len = 0;
		byte curAttrib = 0x0f;
		// A local array, so the command byte is set fresh for each attribute change.
		byte[] VFDcmd = {0x1b, 0x5b, 0x00, 0x6d};
			
		logMsg(" <fjlinedisplayvf70g.buildDispBuf> ", 0);
		
		for(int i=0; i<32; i++ ) {
			if( RowAttrib[i + RowIndex] != curAttrib ) {
				curAttrib = RowAttrib[i + RowIndex];

				switch( RowAttrib[i + RowIndex] ) {
					case 2:
						VFDcmd[2] = 0x37;    // reverse
						break;
					case 1:
					case 3:
						VFDcmd[2] = 0x35;    // blink 
						break;
					case 0:
					default:
						VFDcmd[2] = 0x30;    // reset 
						break;
				}
				for(int j=0; j<4; j++) {
					DispBuf[len++] = VFDcmd[j];
				}
			}
		
			// Every one of the 32 cells is written, including blanks, so each row frame always
			// covers the full row.
			DispBuf[len++] = RowData[i + RowIndex];
		}
		
		logMsg(" <fjlinedisplayvf70g.buildDispBuf> len = " + len, 0);
		return len;
	}

	// skip escape sequences at the current position and pick up the attribute they set
	private void processESCSeq( byte[] buf ) {
	  	// Loops so that several back-to-back sequences are all consumed before the next printable
	  	// byte.
	  	while( m_iEsPos < buf.length && buf[m_iEsPos] == 0x1b ) {
  		logMsg(" <fjlinedisplayvf70g.processESCSeq>  ", 0);
	    // escape sequences start with ESC '|'
	   		if( m_iEsPos + 2 < buf.length && buf[m_iEsPos] == 0x1b && buf[m_iEsPos + 1] == 0x7c && buf[m_iEsPos + 2] == 0x4e ) {
	          //Escape sequence for normal
	        	logMsg(" <fjlinedisplayvf70g.processESCSeq>   - Normal", 0);
	        	m_iEsPos += 3;
	        	m_iEsLen -= 3;
	        	m_iEsAttrib = 0;
	   		} else if( m_iEsPos + 3 < buf.length && buf[m_iEsPos] == 0x1b && buf[m_iEsPos + 1] == 0x7c && buf[m_iEsPos + 2] == 0x6b && buf[m_iEsPos + 3] == 0x43 ) {
	          //Escape sequence for blink
	        	logMsg(" <fjlinedisplayvf70g.processESCSeq>   - Blink", 0);
	        	m_iEsPos += 4;
	        	m_iEsLen -= 4;
	        	m_iEsAttrib = 1;
	   		} else if( m_iEsPos + 4 < buf.length && buf[m_iEsPos] == 0x1b && buf[m_iEsPos + 1] == 0x7c && buf[m_iEsPos + 2] == 0x72 && buf[m_iEsPos + 3] == 0x76 && buf[m_iEsPos +4] == 0x43 ) {
	          //Escape sequence for reverse
	        	logMsg(" <fjlinedisplayvf70g.processESCSeq>   - Reverse", 0);
	        	m_iEsPos += 5;
	        	m_iEsLen -= 5;
	        	m_iEsAttrib = 2;
	   		} else if( m_iEsPos + 1 < buf.length && buf[m_iEsPos] == 0x1b && buf[m_iEsPos + 1] == 0x7c ) {
	          //This sequence may or may not be longer than 2 values to be updated
	        	logMsg(" <fjlinedisplayvf70g.processESCSeq>   - BitMap", 0);
	        	// The sequence ends at the first uppercase letter after ESC '|', such as the B of a
	        	// bitmap or the C of bold; everything up to and including it is skipped. Without one
	        	// before the text or the next ESC ends, only the ESC is dropped.
	        	int iEnd = m_iEsPos + 2;
	        	// For 1b 7c 32 43 at position 0, iEnd starts at 2, passes the 32 and stops at the
	        	// uppercase 43. m_iEsPos then becomes 4.
	        	while( iEnd < buf.length && buf[iEnd] != 0x1b && (buf[iEnd] < 0x41 || buf[iEnd] > 0x5a) ) {
	        		iEnd++;
	        	}
	        	// With no terminator, iEnd falls back to m_iEsPos, so the lines below drop only
	        	// the ESC byte itself.
	        	if( iEnd >= buf.length || buf[iEnd] == 0x1b ) {
	        		iEnd = m_iEsPos;
	        	}
	        	m_iEsLen -= iEnd + 1 - m_iEsPos;
	        	m_iEsPos = iEnd + 1;
	   		} else {
	   			// A lone ESC at the end of the text, or an ESC not followed by 7c, is dropped one
	   			// byte at a time.
	   			m_iEsPos++;
	   			m_iEsLen--;
	   		}
	  	}
	  	// -1 tells displayText that no printable byte remains, so its loop stops without storing
	  	// anything.
	  	if ( m_iEsPos >= buf.length ) {
	  		m_iEsPos = -1;
	  	}
	}
}
