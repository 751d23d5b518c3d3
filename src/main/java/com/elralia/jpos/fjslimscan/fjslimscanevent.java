/*
 * Carries one scanner event: a type fixed at construction, an optional copy of scanned bytes, and
 * an error and extended error pair that start at zero.
 */
package com.elralia.jpos.fjslimscan;

class fjslimscanevent
{
	private byte[] Data;
	private int    iErrorCode;
	private int    iExtendedErrorCode;
	private int    iEventType;

	public  fjslimscanevent(int iType)
	{
		iEventType = iType;
		iErrorCode = 0;
		iExtendedErrorCode = 0;
	}
	   //---------------------- event type -------------------------------------------
	   public int  getEventType()
	   {
	      return iEventType;
	   }
	   //----------------------- bar data --------------------------------------------
	   public byte[] getData()
	   {
	      // Returns the stored array itself, so callers share it; null until setData gets a
	      // positive length.
	      return Data;
	   }
	   /**
	    * Copies iLength bytes from iOffset into a new array, e.g. offset 2 and length 3 take
	    * source bytes 2 to 4; a length of zero or less keeps earlier data; a range past the source
	    * end throws ArrayIndexOutOfBoundsException.
	    */
	   public void setData(byte[] scanData, int iOffset, int iLength)   
	   {
		  if (iLength > 0)	{
			 Data = new byte[iLength];
			 for (int i=0; i<iLength; i++) {
				 Data[i] = scanData[iOffset + i];
			 }
		  }
	   }
	   //----------------------- hardware error ----------------------------------------
	   public int getErrCode()
	   {
	      return iErrorCode;
	   }
	   public int getExErrCode()
	   {
	      return iExtendedErrorCode;
	   }
	   public void setErrCode(int iErr, int iExErr)
	   {
	      iErrorCode = iErr;
	      iExtendedErrorCode = iExErr;
	   }

}
