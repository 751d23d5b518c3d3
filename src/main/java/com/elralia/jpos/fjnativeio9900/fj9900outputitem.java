/*
 * Holds a device id plus a private copy of one outgoing packet.
 */
package com.elralia.jpos.fjnativeio9900;

// simple class to hold outstream data
public class fj9900outputitem {
	protected int iDeviceID;
	protected byte[] outStream;
	protected int iLen;

	// constructor
	public fj9900outputitem(int iOrig, byte[] oStream, int ioLen) {
		iDeviceID = 0;
		this.iDeviceID = iOrig;
		this.iLen = ioLen;
		this.outStream = new byte[this.iLen];
		// Copies the first ioLen bytes; a shorter oStream throws an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < this.iLen; i++) {
			outStream[i] = oStream[i];
		}
	}
}
