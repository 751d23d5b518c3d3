package com.elralia.jpos.fjnativeiokbd;

public interface fjnativekbdconst {
	
	// SYSTEM INFORMATION Query on 1st Nibble (2ND Nibble Indicates Sub-Link - e.g Keyboard Info/Display Info, etc)
	public static final int SYSINFO=0x04;

	//  the types of devices which are attached to {UCOM, USBKbd, MSR }
	public static final int TYPE_POSKEYBOARD 		        =0x01 ;
	public static final int TYPE_MSR      			        =0x02 ;
	public static final int TYPE_KEYLOCK    		        =0x03 ;
	public static final int TYPE_TONEINDICATOR  	        =0x04 ;
	public static final int TYPE_CASHDRAWER  		        =0x05 ;
	public static final int TYPE_LINEDISPLAY  		        =0x06; 
	
	// the types of errors from the device services
	public static final int ERR_OPEN  	 =0x1 ;
	/**
	 * Error codes 1 to 6 are sent as iStatusCode to receiveKBDError.
	 */
	public static final int ERR_CLOSE 	 =0x2 ;
	public static final int ERR_READ  	 =0x3 ;
	public static final int ERR_WRITE 	 =0x4 ;
	public static final int ERR_PURGE 	 =0x5 ;
	public static final int ERR_HEADER	 =0x6 ;

}
