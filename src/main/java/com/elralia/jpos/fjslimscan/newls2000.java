/*
 * Scanner service variant whose physical enable drives the port's RTS line through the native I/O
 * wrapper and reports an IOException as JPOS_E_FAILURE.
 */
package com.elralia.jpos.fjslimscan;

import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;

public class newls2000 extends fjslimscan
{
	   public newls2000()
	   {
	      super();
	      System.out.println("  <newls2000> DS Loaded");
	   }
	   protected void setPhysicalEnable(boolean bEnable) throws JposException
	   { 
		try {
			myFJNativeIO.wPortSetRTS(fd, bEnable);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "scanner cmd failed");
		}

	   }
}
