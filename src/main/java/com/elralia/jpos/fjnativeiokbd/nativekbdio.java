/*
 * JNI bindings to the keyboard driver library: open, close, read, write and a pending-byte count,
 * all keyed by the handle from kbdOpen. The three constants are packet type bytes that the
 * handler's read loop matches on.
 */
package com.elralia.jpos.fjnativeiokbd;

import java.io.IOException;

public class nativekbdio {
	  public static final byte KBD_PKT_TYPE = 1;
	  public static final byte OPKEY_PKT_TYPE = 2;
	  public static final byte MSR_PKT_TYPE = 3;

	  public native int kbdOpen(String device) throws java.io.IOException;
	  public native int kbdClose(int fd) throws java.io.IOException;
	  public native int kbdWrite(int fd, byte[] buf, int buf_len) throws java.io.IOException;
	  public native int kbdRead(int fd, byte[] buf, int buf_len) throws java.io.IOException;
	  public native int kbdGetReadCount(int fd) throws java.io.IOException;
	}
