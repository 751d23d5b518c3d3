/*
 * Holds service-specific error codes for the scanner and two commands, each one code byte followed
 * by a carriage return, that enable and disable the scanner.
 */
package com.elralia.jpos.fjslimscan;

interface fjslimscanconst
{
	 //-------------------------------------------------------------------------------
	   // SPECIFIC SERVICE ERROR CODES
	   //-------------------------------------------------------------------------------
	   public static final int ERR_SETPARAM        = 1;
	   public static final int ERR_PURGE           = 2;
	   public static final int ERR_GETREADCOUNT    = 3;
	   public static final int ERR_BADDATA         = 5;
	   public static final byte[] enableScanner		= {(byte)0x88, (byte)'\r' };
	   public static final byte[] disableScanner	= {(byte)0x86, (byte)'\r' };
}
