package com.elralia.jpos.fjnativeioct10;

// File			: fjCT10outputitem.java
//		each output end is given a unique ID 
//		  when there is a write to a device output end, both the stream and the ID is sent to the queue 
public class fjCT10outputitem {

    // the ID of the object to which data is to be sent to
    protected int iDeviceID = 0;

    // output data and the size 
    protected byte[] outStream;
    protected int iLen;

    // constructor 
    // Input : targetID - device ID 
    //	   oStream - output data stream 
    //	   ioLen - output length 
    public fjCT10outputitem(int targetID, byte[] oStream, int ioLen) {
        // The device ID is stored as given and never checked against the TYPE_ constants.
        iDeviceID = targetID;
        iLen = ioLen;
        // A private copy of the first ioLen bytes is taken, so later changes to the caller's array
        // do not reach the queued item; ioLen above oStream.length throws
        // ArrayIndexOutOfBoundsException, a negative ioLen throws NegativeArraySizeException, and
        // zero gives an empty stream.
        outStream = new byte[iLen];
        for (int i = 0; i < iLen; i++) {
            outStream[i] = oStream[i];
        }
    }
}
