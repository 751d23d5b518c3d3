package com.elralia.jpos.fjkbd;

import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Keyboard service for the 92-key layout.
 */
public class fj92kbd extends fjkbd {
	final int MAXKEYS = 92;
	/**
	 * Each row pairs a scan code with the POS key code reported for it; by default scan code n
	 * maps to 2000 + n, for example 5 to 2005.
	 */
	protected int iarrayPOSKeys[][] =	{ { 1, 2001}, { 2, 2002}, { 3, 2003}, { 4, 2004}, { 5, 2005}, { 6, 2006},  { 7, 2007},  { 8, 2008},  { 9, 2009},
					{ 10, 2010}, { 11, 2011}, { 12, 2012}, { 13, 2013}, { 14, 2014}, { 15, 2015}, { 16, 2016},  { 17, 2017},  { 18, 2018},  { 19, 2019},
					{ 20, 2020}, { 21, 2021}, { 22, 2022}, { 23, 2023}, { 24, 2024}, { 25, 2025}, { 26, 2026},  { 27, 2027},  { 28, 2028},  { 29, 2029},
					{ 30, 2030}, { 31, 2031}, { 32, 2032}, { 33, 2033}, { 34, 2034}, { 35, 2035}, { 36, 2036},  { 37, 2037},  { 38, 2038},  { 39, 2039},
					{ 40, 2040}, { 41, 2041}, { 42, 2042}, { 43, 2043}, { 44, 2044}, { 45, 2045}, { 46, 2046},  { 47, 2047},  { 48, 2048},  { 49, 2049},
					{ 50, 2050}, { 51, 2051}, { 52, 2052}, { 53, 2053}, { 54, 2054}, { 55, 2055}, { 56, 2056},  { 57, 2057},  { 58, 2058},  { 59, 2059},
					{ 60, 2060}, { 61, 2061}, { 62, 2062}, { 63, 2063}, { 64, 2064}, { 65, 2065}, { 66, 2066},  { 67, 2067},  { 68, 2068},  { 69, 2069},
					{ 70, 2070}, { 71, 2071}, { 72, 2072}, { 73, 2073}, { 74, 2074}, { 75, 2075}, { 76, 2076},  { 77, 2077},  { 78, 2078},  { 79, 2079},
					{ 80, 2080}, { 81, 2081}, { 82, 2082}, { 83, 2083}, { 84, 2084}, { 85, 2085}, { 86, 2086},  { 87, 2087},  { 88, 2088},  { 89, 2089},
					{ 90, 2090}, { 91, 2091}, { 92, 2092} };

	protected String m_strDeviceServiceDescription      ="92R Keyboard Service  Copyright (C) 2001-2013  Sample Vendor Corp. All Rights Reserved.";
	protected String m_strPhysicalDeviceDescription     ="Sample 92R Keyboard";
	protected String m_strPhysicalDeviceName            ="Sample 92R Keyboard";
	
	/**
	 * Constructor
	 */
    /*! \fn fj92kbd() 
		This is the class constructor
		\brief class constructor	*/
	public fj92kbd() {
		super();
		
		System.out.println("  <fj92kbd> DS Loaded");
    }
	
    /*! \fn getConfig(JposEntry je)
		Reads the POS key mapping from the configuration entry.
		\brief	Configure the POS key mapping
		\param	je is a JposEntry object
		\return none */
	protected void getConfig (JposEntry je) {
		String s;
		
        // The base class reads its own settings first; the POS key overrides are then applied on
        // top.
        super.getConfig(je);
		if (je != null) {
		    // Properties are named poskey1 to poskey92, one-based, while the table index is
		    // zero-based, so poskey1 overrides row 0.
		    for (int c1 = 0; c1<MAXKEYS; c1++) {
		        s = "poskey" + (c1+1);
		        logMsg("  <fjkbd.getConfig> s = "+s, 0);
		        if ( je.hasPropertyWithName(s) ) {
		            // A property value that is not a decimal integer makes this throw
		            // NumberFormatException, which is not caught here.
		            iarrayPOSKeys[c1][1] = (new Integer((String)(je.getPropertyValue(s)))).intValue();		            
		            logMsg("  <fjkbd.getConfig> iarrayPOSKeys["+c1+"] = "+iarrayPOSKeys[c1][1], 0);		             
		        }
		    }
		}    
	}
	
	/*! \fn initKBDHandler() 
		Initialize the native library
		\brief Initialize the native library
		\return none */
	protected void initKBDHandler() throws JposException {
		// The native handler is created once and kept, so later calls reuse it.
		if (nativeKBDHandler == null) {
			nativeKBDHandler = fj92kbdhandler.getFJNativeKBDWrapper();
			if (nativeKBDHandler == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE, 
					"<fj92kbd.open> fail to create KBD native library");			
			}
		}		
	}	
	
	/*! \fn isPOSKey(int iScanCode) 
		Check if the ScanCode is a POS key
		\brief checks for POS keys
		\param iScanCode : Scancode to be checked
		\return true if it is a POS key, else false */			
	
	protected boolean isPOSKey(int iScanCode) {
		boolean		isKey;
		int c1;

		isKey = false;
    	// A linear search over every row; the first row whose scan code matches wins.
    	for (c1 = 0; c1<iarrayPOSKeys.length; c1++) {
    	    if ( iarrayPOSKeys[c1][0] == iScanCode) {
    	        // The mapped code is stored in the base class as a side effect, so callers read
    	        // m_KeyData only after a true result.
    	        super.m_KeyData = iarrayPOSKeys[c1][1];
    	        isKey = true;
    	        break;
    	    }
    	}
		return isKey;
	}
	
}
