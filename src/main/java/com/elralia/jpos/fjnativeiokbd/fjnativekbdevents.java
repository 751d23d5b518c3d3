package com.elralia.jpos.fjnativeiokbd;

// File				: fjnativekbdevents.java
//				  interface for events from native to java side
public interface fjnativekbdevents {

	// called when an error occurs
	public void receiveKBDError(int iStatusCode);
	public void receiveKeylockPosition(int iKeylockPos);
    public void receiveScanCode(int iScanCode);
    /**
     * Only the first iLength bytes of the array are valid.
     */
    public void receiveManageData(byte[] iManageData, int iStatusCode, int iLength);
    public void receiveMSRData(byte[] iMSRData, int iStatusCode, int iLength);
}
