package com.elralia.jpos.fjmotionsensor;

/**
 * <p>Title: AIO Driver</p>
 * <p>Description: Data and method interfaces to support the AnyPOS Motherboard Control</p>
 */
public interface fjMS2events {
    /**
     * These are the callbacks an MS2 listener implements: one for an error code and one for the
     * status bytes.
     */
    public void receiveMS2Error(int iErrorCode);
    public void receiveMS2Status(byte[] Status);
}
