/*
 * Holds constants for the scale service: ASCII control codes, the status characters for motion,
 * under zero and over range, and a data size limit and read timeout.
 */
package com.elralia.jpos.fjscaledc;

//////////////////////////////////////////////
//  Private Constants
//////////////////////////////////////////////

interface fjscaledcconst
{
	
	  // Control codes
	   public static final byte  SCALE_CTRL_NUL  =  0x00;
	   public static final byte  SCALE_CTRL_STX  =  0x02;
	   public static final byte  SCALE_CTRL_ETX  =  0x03;
	   public static final byte  SCALE_CTRL_ENQ  =  0x05;
	   public static final byte  SCALE_CTRL_ACK  =  0x06;
	   public static final byte  SCALE_CTRL_CR   =  0x0d;
	   public static final byte  SCALE_CTRL_DC1  =  0x11;
	   public static final byte  SCALE_CTRL_NAK  =  0x15;
	   public static final byte  SCALE_CTRL_CAN  =  0x18;

	   // Extended status '0'
	  public static final byte  SCALE_CTRL_ZERO =  0x30;

	  // data status codes
	  public static final byte  SCALE_CTRL_MOTION = '1';  // in motion
	  /**
	   * Status values are digit characters, not raw numbers, so '2' is 0x32.
	   */
	  public static final byte  SCALE_CTRL_UNDER  = '2';  // under zero
	  public static final byte  SCALE_CTRL_OVER   = '4';  // over range

	  /**
	   * Shares the value 0x02 with SCALE_CTRL_STX.
	   */
	  public static final byte  SCALEMONITOR    =  0x02;
	  public static final byte  SCALE_MAX_DATA  =  0x09;
	  /**
	   * Milliseconds; given to TimerThread this would be 50 ticks of 100 ms.
	   */
	  public static final int  SCALE_READ_TIMEOUT  = 5000;
	
}
