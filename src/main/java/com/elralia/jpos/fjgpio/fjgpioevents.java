package com.elralia.jpos.fjgpio;

/**
 * Listener for the GPIO service; status buffers and error codes arrive through these two
 * callbacks.
 */
public interface fjgpioevents {
	/**GPIO Service data Event interface*/	
	public void receiveGPIOStatus(byte[] buffer);
	
	/**GPIO Service error event interface*/	
	public void receiveGPIOError(int iError);
}
