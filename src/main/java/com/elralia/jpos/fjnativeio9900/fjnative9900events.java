/*
 * Callbacks that hand received scanner data, scale replies and I/O or JPOS errors to an
 * implementer.
 */
package com.elralia.jpos.fjnativeio9900;

import java.io.IOException;

import jpos.JposException;

public interface fjnative9900events {
	/**
	 * Only the iLen bytes starting at nOffset in baRXBuff are the scanner data.
	 */
	void receiveSCANNERData(byte[] baRXBuff, int nOffset, int iLen) throws JposException;

	void receiveSCALEWeight(byte[] baRXBuff) throws JposException;

	void receiveSCALEADJStatus(byte[] baRXBuff) throws JposException;

	void receiveSCALEStatus(byte[] baRXBuff) throws JposException;

	void receiveSCANNERError(IOException inEx);

	void receiveSCALEError(IOException inEx);

	void receiveSCALEError(JposException inEx);
}
