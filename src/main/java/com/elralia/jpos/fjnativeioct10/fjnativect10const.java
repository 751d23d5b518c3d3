package com.elralia.jpos.fjnativeioct10;

/**
 * Shared byte layouts and codes for the CT10 cash drawer and printer link; implementing classes
 * get these names unqualified.
 */
public interface fjnativect10const {

	  // #defines for CT10 device interface   
	
		// device IDs which will be monitored / controlled for 
		
		public static final int TYPE_CashDrawer  		= 1 ;
		/**
		 * Has its own value so that events from the second drawer can be told apart from
		 * TYPE_CashDrawer.
		 */
		public static final int TYPE_CashDrawer2  		= 2 ;  // this is used to identify the second cash drawer which is connected to the badge reader
		public static final int TYPE_Printer  			= 3 ;
		// Packet constants
		public static final int RCT10_PKT_DATA_OFFSET = 3;
		/**
		 * The device ID byte follows STX at offset 0, and data starts at RCT10_PKT_DATA_OFFSET,
		 * after the ID and one command byte.
		 */
		public static final int RCT10_PKT_ID_OFFSET = 1;
		public static final byte RCT10_PKT_STX = (byte)0x2;
		public static final byte RCT10_PKT_ETX = (byte)0x3;
		/**
		 * Every cash drawer frame below carries 0x31 at offset 1, and every printer frame carries
		 * 0x30 there.
		 */
		public static final byte RCT10_PKT_CashDrawer_ID = (byte)0x31;
		public static final byte RCT10_PKT_Printer_ID = (byte)0x30;
		public static final byte RCT10_CashDrawer_ADJ_FC_ID = (byte)0x31;
		public static final int RCT10_CMD_LENGTH = 2;
		/**
		 * Five bytes of framing are STX, ID, command, ETX and the trailing check byte.
		 */
		public static final int RCT10_HEADER_TRAILER_LENGTH  = 5;
		public static final int RCT10_ADJ_HEADER_TRAILER_LENGTH = 3;
	   
		public static final byte RCT10_CashDrawer_ZERO_ADJ_STATUS = (byte)0x31;
		public static final byte RCT10_CashDrawer_STATUS = (byte)0x33;
		public static final byte RCT10_CashDrawer_MONITOR = (byte)0x34;
		
		// bitmap for disabling / enabling the printer
		//0x00 Disabled 
		//0x01 Automatic disabled by printer error 
		//0x02 Manual disabled by paper out 
		//Enable printer : STX Length(2) 0x30 0x31 ETX LRC 
		//Disable printer : STX Length(2) 0x30 0x32 ETX LRC 
		//Automatio status message when disabled
		

	    public static final byte RCT10_CashDrawer_ENABLED = (byte)0x30;
	
	   /**
	    * These arrays are public and not final, so any code can replace or change them, and later
	    * sends then use the changed bytes.
	    */
	   public static byte[] enablePrinter1 = {0x02, 0x30, 0x31,0x03,0x02};
	   public static byte[] disablePrinter1 = {0x02, 0x30, 0x32,0x03,0x01};
	   public static final int Printer_RESPONSE_CODE1_SIZE = 5;
	   /**
	    * Holds the same five bytes as hardReset and PrinterDisableIndicatonResponse, so the bytes
	    * alone do not show which request a reply answers.
	    */
	   public static byte[] Printer_RESPONSE_CODE1 = {0x02, 0x30, 0x30, 0x03, 0x03};
	
	   // events 
		public static final int NOACTION				 	 = 0x00;
		/**
		 * Event codes run from 0x00 to 0x09 and must stay distinct, because one int carries the
		 * event type.
		 */
		public static final int CashDrawerCANCEL 			 = 0x01;
		public static final int CashDrawerMONITOR 			 = 0x02;
		public static final int CashDrawerSTATUSREQUEST 	 = 0x03;
		public static final int CashDrawerWEIGHTREQUEST		 = 0x04;
		public static final int ZEROADJUSTMENT 				 = 0x05;
		public static final int NOTONFILE 	                 = 0x06;
		public static final int PrinterDISABLEINDICATION 	 = 0x07;
		public static final int PrinterENABLE 				 = 0x08;
		public static final int PrinterDISABLE				 = 0x09;
		   
		// commands 
		
		public static final byte[] hardReset = { 0x02, 0x30, 0x30, 0x03, 0x03 };
		// Hard Reset response size is zero due to system reset 
		public static final byte HARDRESETRESPONSESIZE = 0;
		// CashDrawer Cancel   
		
		public static final byte[] CashDrawerCancel = { 0x02, 0x31, 0x38, 0x31, 0x3, 0x3B};
		public static final byte[] CashDrawerCancelResponse  = { 0x02, 0x31, 0x30, 0x3, 0x2};
		/**
		 * Each SIZE constant gives the reply length to wait for and matches the length of the
		 * template array it goes with; change both together.
		 */
		public static final int CashDrawerCANCELRESPONSESIZE = 5;
		
		public static final byte[] CashDrawerMonitor = { 0x02, 0x31, 0x34, 0x03, 0x06};
		/**
		 * A monitor reply is 6 bytes without a weight and 11 bytes with one, so the reply length
		 * tells the two forms apart.
		 */
		public static final int CashDrawerMONITORNOWEIGHTRESPONSESIZE = 6; 
		public static final byte[] CashDrawerMonitorNoWeightResponse = {0x02, 0x31, 0x34,0x33,0x03,0x35}; 
		public static final int CashDrawerMONITORWITHWEIGHTRESPONSESIZE = 11;
		
		public static final byte[] CashDrawerStatusRequest  = { 0x02, 0x31, 0x33, 0x03, 0x01}; // uses same reponse as Cashdrawer status
		public static final int CashDrawerSTATUSREQUESTREPONSEIZE = 10;
		public static final byte[] CashDrawerStatusResponse   = { 0x02, 0x31, 0x33, 0x30, 0x30, 0x31, 0x32, 0x33, 0x03, 0x31};
		
		public static final byte[] CashDrawerWeightRequest = { 0x02, 0x31, 0x31,0x03,0x03};
		/**
		 * Zero means no reply bytes are expected for this case, the same as HARDRESETRESPONSESIZE.
		 */
		public static final int CashDrawerWEIGHTREQUESTZEROWEIGHTSIZE = 0;
		public static final int CashDrawerWEIGHTREQUESTREPONSESIZE = 10;  
		public static final byte[] CashDrawerWeightResponse = { 0x02, 0x31, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x03, 0x30};
		
		// Zero adjustment     
	    public static final byte[] zeroAdjustment = {0x02,0x31,0x5A, 0x03, 0x68};
	    
	    public static final int ZEROADJUSTMENTRESPONSESIZE = 6;  // With hex add response  
	    public static final byte[] zeroAdjustmentResponse = { 0x02, 0x31,0x31,0x30,0x03, 0x33  };  // zero adjustment OK
		
	    public static byte[] notOnFile = { 0x02, 0x33, 0x32, 0x44, 0x03, 0x46 }; // a constant response error
	    /**
	     * Zero although the notOnFile array is 6 bytes, so that reply is not read by its length.
	     */
	    public static final int NOTONFILERESPONSESIZE = 0;     
	    
	    // Printer status & commands 
	    
		// F16 Printer Status
		// Get printer disable indication 
		//Example: STX Length(2) 0x30 0x36 ETX LRC 
		//Any bit of ‘000000’ means printer operation OK. Any bit equal ‘1’ means stopping the printer automatically.
		//Hex 1C: Printer error 
		
		public static final byte[] PrinterDisableIndication  = { 0x02, 0x30,0x36, 0x03, 0x05  };
		public static final byte[] PrinterDisableIndicatonResponse = { 0x02, 0x30, 0x30, 0x03, 0x03 };  // printer attached and enabled
		public static final int PrinterDISABLEINDICATIONRESPONSESIZE = 5;   

		// Weight status templates
		public static final byte  NOTREADY = 0x30;
		/**
		 * The weight status codes are ASCII digits '0' to '5' as sent on the wire.
		 */
		public static final byte MOTIONUNDERWEIGHT = 0x31;
		public static final byte OVERWEIGHT = 0x32;
		public static final byte ZEROWEIGHT = 0x33;
		public static final byte FINALWEIGHT = 0x34;
		public static final byte ABOVENONEZEROWEIGHT = 0x35;
		/**
		 * Display codes lie outside the status range, so they can never be taken for a status
		 * byte.
		 */
		public static final byte DISPLAY_INMOTION = (byte)0xFF;
	    public static final byte DISPLAY_UNDERWEIGHT = (byte)0xFB;
		public static final byte DISPLAY_OVERWEIGHT = (byte)0xFE;
		// defines going to CTS (for badge reader)  
		public static final byte CashDrawerINMOTION = 0x31; // Cash Drawer in motion 	
		public static final byte CashDrawerOVERWEIGHT = 0x32;
		public static final byte CashDrawerZEROWEIGHT = 0x33;
		public static final byte CashDrawerFINALWEIGHT = 0x34;
		public static final byte CashDrawerUNDERWEIGHT = 0x35;
		   
		// zero adjustment states going to CTS (for badge reader)
		public static final byte CashDrawerZEROED = 0x30; // Cash Drawer is ready 	
		/**
		 * Overweight is 0x34 here, not 0x33; this set differs from the weight set, so never swap
		 * one for the other.
		 */
		public static final byte CashDrawerZEROMOTION = 0x31; // Cash Drawer in motion
		public static final byte CashDrawerZEROUNDERWEIGHT = 0x32;// Cash Drawer underweight 
		public static final byte CashDrawerZEROOVERWEIGHT= 0x34; // Cash Drawer overweight 

	    /**
	     * Presumably milliseconds.
	     */
	    public static final int WAIT_FOR_RESPONSE_TIME = 4000;
	    /**
	     * An out-of-range weight used in place of a real reading when a weight read times out.
	     */
	    public static final int RCT10_CashDrawer_READWEIGHTTIMEOUT = -9999; // an illegal weight
	    
	    // for the CTS status monitoring  
	    public static final int CTS_CHECKED_OK = 1;
	    public static final int CTS_CHECKED_FAILED = 2;
	    /**
	     * Negative, so it cannot be confused with either checked result.
	     */
	    public static final int CTS_NOTCHECKED	= -1;
	    
}
