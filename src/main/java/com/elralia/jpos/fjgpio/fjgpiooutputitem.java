package com.elralia.jpos.fjgpio;

/**
 * One queued write to the serial port, holding its own copy of the bytes to send.
 */
public class fjgpiooutputitem {
	protected int iDeviceID = 0;	// Origin Handle of the serial input
	protected byte[] outStream; 	// byte to be written to the serial port
	protected int iLen;
	
	
	/**
	 * Copies the first ioLen bytes of oStream, so later changes to the caller's array do not
	 * affect the queued write; oStream must hold at least ioLen bytes.
	 */
	public fjgpiooutputitem(int iOrig, byte[] oStream, int ioLen) {
		iDeviceID = iOrig;
		iLen = ioLen;
		outStream = new byte[iLen];
		for (int c1 = 0; c1<iLen; c1++) {
			outStream[c1] = oStream[c1]; 
		}
	}
}
