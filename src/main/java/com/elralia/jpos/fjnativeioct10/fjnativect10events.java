/*
 * Declares four callbacks: the cash drawer gets status bytes and weight bytes, and the printer
 * gets status and data bytes with a count and an event type; each may throw JposException.
 */
package com.elralia.jpos.fjnativeioct10;

import jpos.JposException;

// File				: fjnativect10events.java
//				  interface for events from native to java side
public interface fjnativect10events {
	public void receiveCashDrawerStatus(byte[] response) throws JposException;
	
	public void receiveCashDrawerData(byte[] weightdata) throws JposException;
	
	public void receivePrinterStatus(byte[] response,int responseCount, int eventType) throws JposException;
	
	public void receivePrinterData(byte[] data, int dataCount, int eventType) throws JposException;

}
