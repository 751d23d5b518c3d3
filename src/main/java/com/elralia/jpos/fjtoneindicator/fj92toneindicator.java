/*
 * Sounds tones on a buzzer driven through the native keyboard handler. outputTone chooses a
 * command by pitch, writes it with outputKBDDevice on channel 4, sleeps for the duration, then
 * writes an off command to the same channel. It uses nativeKBDHandler, which initKBDHandler fills
 * lazily from fj92kbdhandler. A failed write returns JPOS_E_FAILURE; a non-positive pitch or a
 * completed tone returns 0.
 */
package com.elralia.jpos.fjtoneindicator;

import com.elralia.jpos.fjnativeiokbd.fj92kbdhandler;

import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;

public class fj92toneindicator  extends fjtoneindicator
{
	  public fj92toneindicator()
	  {
	      super();
	      System.out.println("  <fj92toneindicator> DS Loaded");
	   }
	 protected int outputTone(int TonePitch, int ToneDuration)
	 {
	 byte[] cmdToneOn = null;
	byte[] cmdSingle600 	= 			{2,13,4,0,6,-1,0,0x3C, 120, 0,0x3C, 120, 0};	
	byte[] cmdContInt600 =  		{2,13,4,0,6,-1,0,0x3C, 120, 0,0x3C, 120, 0};
	byte[] cmdCont600 	= 			{2,13,4,0,6,-1,0,0x3C, 120, 0,0x3C, 120, 0};
	byte[] cmdSingle1200 	= 			{2,13,4,0,6,-1,0,0x78, 120, 0,0x78, 120, 0};	
	byte[] cmdContInt1200 =  		{2,13,4,0,6,-1,0,0x78, 120, 0,0x78, 120, 0};
	byte[] cmdCont1200 	= 			{2,13,4,0,6,-1,0,0x78, 120, 0,0x78, 120, 0};
	byte[] cmdSingle2400 	= 			{2,13,4,0,6,-1,0,(byte)0xF0, 120, 0,(byte)0xF0, 120, 0};	
	byte[] cmdContInt2400 =  		{2,13,4,0,6,-1,0,(byte)0xF0, 120, 0,(byte)0xF0, 120, 0};
	byte[] cmdCont2400 	= 			{2,13,4,0,6,-1,0,(byte)0xF0, 120, 0,(byte)0xF0, 120, 0};			
	// Differs from the on commands at index 5, which is 0 here and -1 there.
	byte[] cmdBuzzOff = 			{2,13,4,0,6,0,0,0x3C, 120, 0,0x3C, 120, 0};	
	
		 // Zero or negative pitch sends nothing and returns 0.
		 if (TonePitch > 0){

			 try {
				// Only 600 and 1200 select their own command; any other positive pitch, e.g. 1000,
				// uses the 2400 command.
				switch (TonePitch) {
				case 600:
					cmdToneOn = cmdCont600;
					break;
				case 1200:
					cmdToneOn = cmdCont1200;
					break;
				default:	// 2400 and anything else
					cmdToneOn = cmdCont2400;
					break;
				}
				super.nativeKBDHandler.outputKBDDevice(4, cmdToneOn,cmdToneOn.length);

				try {
					// Blocks the calling thread for ToneDuration ms; an interrupt ends the wait
					// early and the off command is still sent.
					Thread.sleep(ToneDuration);
				} catch (InterruptedException e) {
					// nothing special at this time
				}

				// turn buzzer off
				super.nativeKBDHandler.outputKBDDevice(4, cmdBuzzOff,cmdBuzzOff.length);

			 } catch (IOException ioe) {
				logMsg("  <fjtoneindicator.outputTone> IOException= " + ioe.getMessage(), 0);
				// If the first write fails the off command is never sent; a failure in either
				// write returns this.
				return JposConst.JPOS_E_FAILURE;
			 }

		 }
		 return 0;	
	 }
	 
	 @Override
		protected void initKBDHandler() throws JposException
		{  
			// An existing handler is kept; only a null one is replaced.
			if (super.nativeKBDHandler == null) {
			    super.nativeKBDHandler = fj92kbdhandler.getFJNativeKBDWrapper(); 
			    if (super.nativeKBDHandler == null)
			    	throw new JposException(JposConst.JPOS_E_FAILURE,
			    	"<fjkbd.initKBDHandler> fail to create KBD native library");
			}
		}
			
	 protected String m_strDeviceServiceDescription = "92R Tone Indicator Service  Copyright (C) 2001-2013  " +
		"Example Devices Ltd. All Rights Reserved.";
	 protected String m_strPhysicalDeviceDescription = "Example Devices 92R Tone Indicator";
	 protected String m_strPhysicalDeviceName = "Example Devices 92R Tone Indicator";

}
