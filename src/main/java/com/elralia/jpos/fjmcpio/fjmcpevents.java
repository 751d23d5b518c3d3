package com.elralia.jpos.fjmcpio;

/**
 * <p>Title: MCP Driver</p>
 * <p>Description: Data and method interfaces to support the AnyPOS Motherboard Control</p>
 */
public interface fjmcpevents {
    /**
     * These are the callbacks an MCP listener implements: one for an error code, one for the ASB
     * status bytes and one for CMOS data.
     */
    public void receiveMCPError(int iErrorCode);
    public void receiveASBStatus(byte[] ASB);
    public void receiveCMOSData(byte[] CMOSData);
}
