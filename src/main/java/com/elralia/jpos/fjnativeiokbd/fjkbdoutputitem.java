package com.elralia.jpos.fjnativeiokbd;

// File			: fjkbdoutputitem.java
//		each output end is given a unique ID 
//		  when there is a write to a device output end, both the stream and the ID is sent to the queue 
public class fjkbdoutputitem {

    // the ID of the object to which data is to be sent to
    protected int iDeviceID = 0;

    // output data and the size 
    protected byte[] outStream;
    protected int iLen;

    // constructor 
    // Input : targetID - device ID 
    //	   oStream - output data stream 
    //	   ioLen - output length 
    public fjkbdoutputitem(int targetID, byte[] oStream, int ioLen) {
        iDeviceID = targetID;
        iLen = ioLen;
        // The same copy rule as the CT10 item applies: ioLen must be between 0 and oStream.length,
        // or the constructor throws.
        outStream = new byte[iLen];
        for (int i = 0; i < iLen; i++) {
            outStream[i] = oStream[i];
        }
    }
}
