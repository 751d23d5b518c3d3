/*
 * Declares the Java side of the nativeportio native library. None of these methods has a Java
 * body; each runs in native code once the library is loaded, which the fjnativeiors232 constructor
 * does. Port methods take an int handle, the type PortOpen returns, and report failures as
 * IOException.
 */
package com.elralia.jpos.fjnativeiors232;

import java.io.IOException;

public class nativeportio
{
	public native int PortClose(int portHandle) throws IOException;

	public native int PortGetReadCount(int portHandle) throws IOException;

	public native boolean PortIsCD(int portHandle) throws IOException;

	public native boolean PortIsCTS(int portHandle) throws IOException;

	public native boolean PortIsDSR(int portHandle) throws IOException;

	/**
	 * PortIsDTR and PortIsRTS have no wrapper in fjnativeiors232 and are reached only through its
	 * nativeIOConnection().
	 */
	public native boolean PortIsDTR(int portHandle) throws IOException;

	public native boolean PortIsRI(int portHandle) throws IOException;

	public native boolean PortIsRTS(int portHandle) throws IOException;

	public native int PortOpen(String portName) throws IOException;

	public native int PortPurge(int portHandle, boolean iBuffer, boolean oBuffer) throws IOException;

	public native int PortRead(int portHandle, byte[] iBuffer, int offset) throws IOException;

	public native int PortSetDTR(int portHandle, boolean dtrValue) throws IOException;

	public native int PortSetHWFlowControl(int portHandle, boolean hwfValue) throws IOException;

	public native int PortSetParams(int portHandle, int speed, int dataBits, int stopBits, int parity, int rxBuffSize) throws IOException;

	public native int PortSetRTS(int portHandle, boolean rtsValue) throws IOException;

	public native int PortWrite(int portHandle, byte[] oBuffer,int offset) throws IOException;

	/**
	 * The int it returns is what fjnativeiors232 uses as the count of bytes to read from the
	 * array.
	 */
	public native int GetMACAddress(byte[] addressBuffer) throws IOException;
} /* end class nativeportio */
