package com.elralia.jpos.fjmotionsensor;

/**
 * <p>Title: AIO Driver</p>
 * <p>Description: Data and method interfaces to support the AnyPOS Motherboard Control</p>
 */
public interface fjAIOevents {
    /**
     * These are the callbacks an AIO listener implements: one for an error code and one for the
     * status bytes.
     */
    public void receiveAIOError(int iErrorCode);
    public void receiveAIOStatus(byte[] Status);
}
