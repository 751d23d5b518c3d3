package com.elralia.jpos.fjmotionsensor;

/**
 * <p>Title: AIO Driver</p>
 * <p>Description: Data and method interfaces to support the AnyPOS Motherboard Control</p>
 */

public class fjMS2outputitem 
{
	
    protected int iDeviceID = 0;
    protected byte[] outStream;
    protected int iLen;

    /**
     * Copies the first ioLen bytes, so later changes to oStream do not reach this item. If oStream
     * is shorter than ioLen, the copy throws ArrayIndexOutOfBoundsException. A negative ioLen
     * throws NegativeArraySizeException.
     */
    public fjMS2outputitem(int iOrig, byte[] oStream, int ioLen) 
    {
        iDeviceID = iOrig;
        iLen = ioLen;
        outStream = new byte[iLen];
        for (int i = 0; i < iLen; i++)
            outStream[i] = oStream[i];
    }
}
