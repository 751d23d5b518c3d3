/*
 * Holds a signaled flag and an auto-reset choice for semhandle to test, clear and raise; it does
 * no locking or waking itself.
 */
package com.elralia.jpos.utils;

public class eventhandle
{
	private boolean signaled=false;
	protected boolean autoReset=false;  
	
	public eventhandle(boolean initSignal, boolean autoRS) 	{
		signaled=initSignal;
		autoReset=autoRS;
	}	
	protected boolean getSignal()	{
		return(signaled);
	}	
	protected void resetEvent()	{
		signaled=false;
	}	
	protected void setEvent() 	{
		if (!signaled)
			signaled=true;
	} 
}
