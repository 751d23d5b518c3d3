package com.elralia.jpos.fjgpio;

/**
 * Listener for the PSU GPIO service; status buffers and error codes arrive through these two
 * callbacks.
 */
public interface fjPSUgpioevents {
	/**PSU GPIO Service data Event interface*/	
	public void receivePSUGPIOStatus(byte[] buffer);
	
	/**PSU GPIO Service error event interface*/	
	public void receivePSUGPIOError(int iError);
}
