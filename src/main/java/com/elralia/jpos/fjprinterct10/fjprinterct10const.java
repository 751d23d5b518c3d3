/*
 * Holds package-private printer constants: command codes for print, feed and cut, logo and
 * miscellaneous requests, plus bit values and masks for three status bytes.
 */
package com.elralia.jpos.fjprinterct10;

 /**
  * Each print code sets 0x80 plus one distinct low bit: 0x01, 0x02, 0x04, 0x08 or 0x10.
  */
 interface fjprinterct10const {/* Commands */
 	/* print related codes */
 	static final int  R_PRINT					= 0x81;
 	static final int  J_PRINT					= 0x82;
 	static final int  F_PRINT					= 0x84;
 	static final int  HEAD_RIGHT				= 0x88;
 	static final int  HEAD_LEFT				= 0x90;
 		/* paper feed related codes	    		*/
 	static final int  R_FEED				= 0xa1;
 	static final int  F_FEED				= 0xa4;
 	static final int  R_LF_CUT				= 0xa8;
 	static final int  R_CUT_FULL			= 0xb0;
 	static final int  R_CUT_PART			= 0xb1;
 	static final int  R_BACKFEED			= 0xb9;
 	/* logo codes */
 	static final int R_LOGO_PRINT 			= 0xc1;
 	static final int LOGO_DATA				= 0xd0;


   		/* printer misc codes                    		  */

 	static final int BUFFER_CLEAR   	    = 0xe1;
 	static final int RAS					= 0xe2;
 	static final int SENSOR_STATUS			= 0xe4;
 	static final int PR_TYPE                = 0xe8;

 	/* status byte 1 bits */
 	static final int TMPOSComComplete		= 0x00;
 	static final int TMPOSOffLine			= 0x08;
 	static final int TMPOSTypeResp			= 0x10;
 	static final int TMPOSRCoverOpen		= 0x20;
 	static final int TMPOSFeedSwx			= 0x40;
 	/**
 	 * Equals TMPOSRCoverOpen | TMPOSOffLine, that is 0x20 | 0x08.
 	 */
 	static final int TMPOSASB1Mask			= 0x28;
 	/* status byte 2 bits */
 	static final int TMPOSBMError			= 0x04;
 	static final int TMPOSCutterError		= 0x08;
 	static final int TMPOSUnrecoverable		= 0x20;
 	static final int TMPOSAutoRecovery		= 0x40;
 	/**
 	 * Equals 0x04 | 0x08 | 0x20 | 0x40, the four byte-2 bits above.
 	 */
 	static final int TMPOSASB2Mask			= 0x6c;
 	/* status byte 3 bits */
 	static final int TMPOSRPaperNearEnd		= 0x03;
 	static final int TMPOSRPaperOut			= 0x0c;
 	static final int TMPOSASB3Mask			= 0x0c;
 	static final int TMPOS1BMask			= 0x0c;
       }
