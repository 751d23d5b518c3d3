package com.elralia.jpos.fjnativeiokbd;

import java.io.IOException;
import java.util.Vector;

import jpos.config.JposEntry;

////////////////////////////////////////////////////////////////////////////////
//
//  Component  - D25SR card reader handler for the MSR service fjD25SRmsr
//  File       - fjD25SRkbdhandler.java
//
//  The reader is a device file, named by PortName and opened through nativekbdio as
//  fjnativekbdhandler opens /dev/fjkbd. It takes no commands and sends one record per swipe, not a
//  framed packet: every read goes whole to receiveMSRData (D25SR_PKT_DATA_OFFSET).
//
////////////////////////////////////////////////////////////////////////////////

public class fjD25SRkbdhandler extends fjnativekbdhandler implements fjD25SRkbdconst {

	/**
	 * The singleton and its native service are static, so every subscriber shares one open device.
	 */
	protected static fjD25SRkbdhandler objFJD25SRNativeKBDWrapper = null;
	private static nativekbdio nativeKBDService;

	protected fjD25SRkbdhandler() {
	}

	// Called to allocate the singleton instance of this class.
	public static synchronized fjD25SRkbdhandler getFJD25SRNativeKBDWrapper() {
		// Only the first call loads the library and resets the shared state; later calls return
		// the same instance.
		if (objFJD25SRNativeKBDWrapper == null) {
			objFJD25SRNativeKBDWrapper = new fjD25SRkbdhandler();

			try {
				System.loadLibrary("nativekbdio");
			} catch (Exception e) {}
			nativeKBDService = new nativekbdio();

			// These are assigned from a static method, so they are static fields of
			// fjnativekbdhandler, shared with the other handlers built on it.
			KeyboardCallback = null;
			MSRCallback = null;
			KeylockCallback = null;
			ToneCallback = null;
			CDCallback = null;
			bTerminate = false;
			fd = 0;
			iNumSubscribers = 0;
			KBDOutputQueue = new Vector<fjkbdoutputitem>();
		}
		return objFJD25SRNativeKBDWrapper;
	}

	protected void closeKBDService() {
		try {
			logMsg("<fjD25SRkbdhandler.unSubscribe> close kbd", 0);
			nativeKBDService.kbdClose(fd);
		}
		catch (IOException io) {
			logMsg("<fjD25SRkbdhandler.unSubscribe> kbdClose IOException " + io.getMessage(), 0);
		}
		// fd goes back to 0 even when the close fails, so the next subscribeKBD opens the device
		// again.
		fd = 0;
	}

	/**
	 * Polls every 50 ms until bTerminate is set; a read error is logged and the loop goes on.
	 */
	public void run() {
		while (!bTerminate) {
			try {
				int rc = nativeKBDService.kbdGetReadCount(fd);
				if (rc > 0) {
					byte[] InputBuffer = new byte[rc];
					// kbdRead may return fewer bytes than were counted, so iInputLength, not rc,
					// is passed on.
					int iInputLength = nativeKBDService.kbdRead(fd, InputBuffer, rc);
					// With no MSR subscriber the record is still read, which empties the device,
					// and is then dropped.
					if (MSRCallback != null) {
						if (bMSRTrace) {
							logMsg("<fjD25SRkbdhandler.run> Passing MSR data to MSR subscriber: " + iInputLength + " bytes", 0);
						}
						MSRCallback.receiveMSRData(InputBuffer, D25SR_PKT_DATA_OFFSET, iInputLength);
					}
				}
			}
			catch (IOException io) {
				logMsg("<fjD25SRkbdhandler.run> read IOException= " + io.getMessage(), 0);
			}
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
			}
		}
	}

	public synchronized int subscribeKBD(int iDevType, fjnativekbdevents objCallback, JposEntry je) throws IOException {
		// Bring in all the trace parameters
		if (!m_bEnableTrace) {
			super.getConfig(je);
		}

		// Only the first subscriber opens the device; later ones share fd.
		if (fd == 0) {
			m_strPortName = "/dev/hidraw0";
			if ((je != null) && je.hasPropertyWithName("PortName")) {
				m_strPortName = (String)je.getPropertyValue("PortName");
			}
			logMsg("<fjD25SRkbdhandler.subscribeKBD> open kbd; portname = " + m_strPortName, 0);
			fd = nativeKBDService.kbdOpen(m_strPortName);
			// Any result at or below zero is a failure; fd goes back to 0 so the next subscribe
			// retries the open.
			if (fd <= 0) {
				fd = 0;
				throw new IOException("<fjD25SRkbdhandler.subscribeKBD> kbd open error " + m_strPortName);
			}
		}

		// Register as a subscriber
		addSubscriber(iDevType, objCallback);
		return 0;
	}
}
