/*
 * Wraps one shared nativeportio object, whose methods run in the nativeportio native library,
 * behind instance methods for serial port control and for reading a MAC address. The first
 * constructor call loads the library and creates the shared object, and every later instance
 * reuses it through the static field. The port methods take an int handle, the same type that
 * wPortOpen returns. Most wrappers return the native result unchanged and rethrow any IOException
 * as it is, while wGetMACAddress also turns the returned bytes into hex text.
 */
package com.elralia.jpos.fjnativeiors232;

import java.io.IOException;

public class fjnativeiors232
{
	/**
	 * Static, so one nativeportio is shared by every instance of this class; it stays null until
	 * the first constructor runs.
	 */
	protected static nativeportio nativeIOService;

	public fjnativeiors232()
	{

		// Only the first construction loads the library and creates the object; later
		// constructions find the field already set and do nothing.
		if(nativeIOService == null)  {
			try {
            // The library has to be loaded before any native method is invoked through the shared
            // object, so this step runs first.
            System.loadLibrary("nativeportio");
			}
			catch(Exception e){
				// A failure caught here is only reported; construction carries on and still
				// creates the object.
				System.err.println("loadlibrary nativeportio error");
			}
			nativeIOService = new nativeportio();
			if(nativeIOService == null) {
				System.out.println("<fjnativeiors232.contructor> failed to load nativeportio");
			}
		}
	}
	/****************************************************/
	/*	ByteToHex converts a byte to a two-digit hex string										*/
	/****************************************************/

	public String ByteToHex(byte b_val)
	{
		int b;
		// For a negative byte, negating, inverting and adding one gives back the same value, and
		// the mask keeps the low 8 bits as an unsigned value: -1 becomes 1, then -2, then -1, then
		// 255, which prints as ff.
		if (b_val < 0)
		{
			b = b_val * -1;
			b =~ b;
			b += 1;
			b = b & 0xff;
		}
		else
		{
			b = b_val;
		}
		String hexstring;
		hexstring = Integer.toHexString(b);
		// Integer.toHexString drops leading zeros, so values under 0x10 get one zero added: 10
		// gives a and becomes 0a, which keeps every byte at two digits.
		if (b < 0x10)
			hexstring = "0" + hexstring;

		return(hexstring);
	}

	/***************************************************/
	/*	This function returns a reference	to the nativeIOService instance          */
	/***************************************************/

	public synchronized nativeportio nativeIOConnection()
	{
		// Returns the shared static object, which gives callers direct access to native methods
		// this class does not wrap, such as PortIsDTR and PortIsRTS.
		return(nativeIOService);
	}

	/**************************************************************/
	/*		GetMACAddress method implementation 				  						*/
	/**************************************************************/

	public String wGetMACAddress() throws IOException
	{
	  int rc = 0;
	  String macaddr = "";
	  int i;
	  // Fixed 50-byte buffer handed to the native call, which returns in rc how many leading bytes
	  // of it are formatted.
	  byte addressBuffer[] = new byte[50];

	  try {
	  	rc = nativeIOService.GetMACAddress(addressBuffer);
			// Each byte adds two hex digits in buffer order with no separators, so 6 bytes give a
			// 12-character string; an rc of 0 leaves the empty string.
			for(i = 0; i < rc; ++i) {
				macaddr = macaddr + ByteToHex(addressBuffer[i]);
			}
			System.out.println("fjnativers232.GetMACAddress: Wrapper MacAddress=" + macaddr);
    	} catch(IOException io) {
    		// Logs the failure, then rethrows the same exception so the caller still sees it.
    		System.out.println("fjnativers232.GetMACAddress: Wrapper - GetMacAddress Failed");
    		throw(io);
    	}
		return(macaddr);
	}

	/*************************************************************/
	/*		PortClose method implementation     										  */
	/*************************************************************/

	public int wPortClose(int portHandle) throws IOException
	{
	  int rc = 0;

	  try {
	  	// The native result code is returned unchanged; the catch only rethrows the same
	  	// exception, and the later wrappers follow the same pattern.
	  	rc = nativeIOService.PortClose(portHandle);
	   } catch(IOException io) {
	    	throw io;
	   }
	  return(rc);
	}

	/*************************************************************/
	/*		PortGetReadCount method implementation     									*/
	/*************************************************************/

	public int wPortGetReadCount(int portHandle) throws IOException
	{
	  int rc = 0;

	  try {
	  	rc = nativeIOService.PortGetReadCount(portHandle);
      } catch(IOException io) {
      	throw io;
      }

	  return(rc);

	  }

	  /*************************************************************/
	  /*		PortIsCD method implementation     					*/
	  /*************************************************************/
	  public boolean wPortIsCD(int portHandle) throws IOException
	  {

		boolean rc = false;

		try {
			rc = nativeIOService.PortIsCD(portHandle);
	    } catch(IOException io) {
	    	throw io;
	    }

		return(rc);
	  }
	  /*************************************************************/
	  /*		PortIsCTS method implementation     				  */
	  /*************************************************************/

	  public boolean wPortIsCTS(int portHandle) throws IOException
	  {
		boolean rc = false;
		try {
			rc = nativeIOService.PortIsCTS(portHandle);
	      }catch(IOException io) {
	    	throw io;
	      }
		  return(rc);

	  }

	  /*************************************************************/
	  /*		PortIsDSR method implementation     				  */
	  /*************************************************************/
	  public boolean wPortIsDSR(int portHandle) throws IOException
	  {

		boolean rc = false;
		try {
				rc = nativeIOService.PortIsDSR(portHandle);
	    	} catch(IOException io) {
	    		throw io;
	    	}
		return(rc);
	  }
	  /*************************************************************/
	  /*		PortIsRI method implementation     					*/
	  /*************************************************************/
	  public boolean wPortIsRI(int portHandle) throws IOException
	  {

		boolean rc = false;

		try {
				rc = nativeIOService.PortIsRI(portHandle);
	      } catch(IOException io) {
	    	throw io;
	      }

		return (rc);
	  }
	  /*************************************************************/
	  /*		PortOpen method implementation     					*/
	  /*************************************************************/
	public int wPortOpen(String portName) throws IOException
	{
			int rc = 0;

			try {
		  		// Unlike the other wrappers, this one rethrows a new IOException that carries only
		  		// the message text; the original exception is not attached as its cause, and a
		  		// null message becomes the text null.
		  		rc = nativeIOService.PortOpen(portName);
    	  	} catch(IOException io) {
    			// capture the exception for the open
    			throw new IOException("" + io.getMessage());
    	  	}
			return (rc);
	}
	  /*************************************************************/
	  /*		PortPurge method implementation     				  */
	  /*************************************************************/
   public int wPortPurge(int portHandle, boolean iBuffer, boolean oBuffer) throws IOException
   {
		int rc = 0;

		try {
			// Both flags are passed straight through, so the choice of buffers to purge is left to
			// the native call.
			rc = nativeIOService.PortPurge(portHandle, iBuffer, oBuffer);
 	    	}
		catch(IOException io) {
    		throw io;
    	}

		return (rc);
   }
    /*************************************************************/
    /*		PortRead method implementation     					 */
    /*************************************************************/
	public int wPortRead(int portHandle, byte[] iBuffer, int offset) throws IOException
	{
		int rc = 0;

		try {
			// Only the array and a start offset are passed, with no length argument; rc comes back
			// unchanged.
			rc = nativeIOService.PortRead(portHandle, iBuffer,offset);
       		} catch(IOException io) {
    			throw io;
       		}


		return (rc);
    }
    /*************************************************************/
    /*		PortSetDTR method implementation     				  */
    /*************************************************************/
	public int wPortSetDTR(int portHandle, boolean setValue) throws IOException
	{
		int rc = 0;

		try {
	  			rc = nativeIOService.PortSetDTR(portHandle, setValue);
	    	} catch(IOException io) {
	    		throw io;
	    	}

		return(rc);
   }

    /*************************************************************/
    /*		PortSetHWFlowControl method implementation     		  */
    /*************************************************************/

	public int wPortSetHWFlowControl(int portHandle, boolean setValue) throws IOException
	{
	  int rc = 0;

	  try {
	  		rc = nativeIOService.PortSetHWFlowControl(portHandle, setValue);
      	} catch(IOException io) {
    		throw io;
      	}

	  return(rc);

    }
    /*************************************************************/
    /*		PortSetParams method implementation     			  */
    /*************************************************************/

	public int wPortSetParams(int portHandle, int Speed, int DataBits, int StopBits, int Parity, int MinReadSize) throws IOException
	{
	  int rc = 0;

	  try {
	  	// All six values are passed in order with no range check here, so any checking of them
	  	// happens in the native call.
	  	rc = nativeIOService.PortSetParams(portHandle, Speed, DataBits, StopBits, Parity, MinReadSize);
  	  	} catch (IOException io) {
     		throw io;
      	}

	  return(rc);
	}
    /*************************************************************/
    /*		PortSetRTS method implementation     				  */
    /*************************************************************/

	public int wPortSetRTS(int portHandle, boolean setValue) throws IOException
	{
	  int rc = 0;

	  try {
	  	rc = nativeIOService.PortSetRTS(portHandle,setValue);
	  } catch(IOException io) {
    		throw io;
      }

	  return(rc);
	}
    /*************************************************************/
    /*		PortWrite method implementation     				  */
    /*************************************************************/

	public int wPortWrite(int portHandle, byte[] oBuffer, int offset) throws IOException
	{

	  int rc = 0;

	  try {
	  		// As with wPortRead, only the array and offset go to the native call, with no length.
	  		rc = nativeIOService.PortWrite(portHandle,oBuffer,offset);
      	} catch(IOException io) {
    		throw io;
      	}

	  return (rc);
	}
}
