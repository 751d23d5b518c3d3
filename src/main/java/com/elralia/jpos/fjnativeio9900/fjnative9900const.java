package com.elralia.jpos.fjnativeio9900;

public interface fjnative9900const {
	public static final int TYPE_SCALE = 1;
	public static final int TYPE_SCANNER = 2;

	/**
	 * Packet layout is STX, device id at offset 1, command at offset 2, data from offset 3, then
	 * ETX and a checksum byte.
	 */
	public static final int R9900_PKT_DATA_OFFSET = 3;
	public static final int R9900_PKT_ID_OFFSET = 1;
	public static final byte R9900_PKT_STX = 0x2;
	public static final byte R9900_PKT_ETX = 0x3;
	public static final byte R9900_PKT_SCALE_ID = 0x31; // scale '1'
	public static final byte R9900_PKT_SCANNER_ID = 0x30; // scanner '0'
	public static final byte R9900_SCALE_ADJ_FC_ID = 0x31;
	/**
	 * The command and data bytes are ASCII digits, so a device id of 0x31 reads as '1' and 0x30 as
	 * '0'.
	 */
	public static final int R9900_CMD_LENGTH = 2;
	// number of characters not in the data packet
	public static final int R9900_HEADER_TRAILER_LENGTH = 5;
	public static final int R9900_ADJ_HEADER_TRAILER_LENGTH = 3;

	// immediate response, supplied by previous request - these are status
	// response
	public static final byte R9900_SCALE_ZERO_ADJ_STATUS = 0x31;
	public static final byte R9900_SCALE_STATUS = 0x33;
	public static final byte R9900_SCALE_MONITOR = 0x34;

	// status
	public static final byte R9900_SCALE_ENABLED = 0x30;

	/**
	 * The last byte of each frame is a checksum: the XOR of every byte after STX through ETX, e.g.
	 * 0x30 ^ 0x31 ^ 0x03 = 0x02 here.
	 */
	static final byte[] enableScanner1 = { (byte) R9900_PKT_STX,
			(byte) R9900_PKT_SCANNER_ID, 0x31, (byte) R9900_PKT_ETX, 0x2 };
	static final byte[] disableScanner1 = { (byte) R9900_PKT_STX,
			(byte) R9900_PKT_SCANNER_ID, 0x32, (byte) R9900_PKT_ETX, 0x1 };

	/**
	 * Equals SCANNER_RESPONSE_CODE1.length; change both together.
	 */
	static final int SCANNER_RESPONSE_CODE1_SIZE = 5;
	static final byte[] SCANNER_RESPONSE_CODE1 = new byte[] {
			(byte) R9900_PKT_STX, (byte) R9900_PKT_SCANNER_ID, 0x30,
			(byte) R9900_PKT_ETX, 0x03 };

	/**
	 * Sequential action codes; inserting one shifts every later value, so append new codes at the
	 * end.
	 */
	static final int NOACTION = 0;
	static final int SCALECANCEL = NOACTION + 1;
	static final int SCALEMONITOR = SCALECANCEL + 1;
	static final int SCALESTATUSREQUEST = SCALEMONITOR + 1;
	static final int SCALEWEIGHTREQUEST = SCALESTATUSREQUEST + 1;
	static final int ZEROADJUSTMENT = SCALEWEIGHTREQUEST + 1;
	static final int NOTONFILE = ZEROADJUSTMENT + 1;
	static final int SCANNERDISABLEINDICATION = NOTONFILE + 1;
	static final int SCANNERENABLE = SCANNERDISABLEINDICATION + 1;
	static final int SCANNERDISABLE = SCANNERENABLE + 1;

	// hard reset
	// hard reset.... actually a soft reset
	static final byte[] hardReset = new byte[] {
								R9900_PKT_STX,
								R9900_PKT_SCANNER_ID,
								0x30, // soft reset code
								R9900_PKT_ETX,
								0x03 }; // checksum

	// hard reset is a soft reset - hence no response
	final static byte HARDRESETRESPONSESIZE = 0;

	// scalecancel
	static final byte[] scaleCancel = new byte[] {
				R9900_PKT_STX,
				R9900_PKT_SCALE_ID,
				0x38, // cancellation code
				0x31, // Cancel weight request
				R9900_PKT_ETX,
				0x3b }; // checksum
	static final byte[] scaleCancelResponse = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCALE_ID, 0x30, R9900_PKT_ETX, 0x02 };
	// cancel
	static final int SCALECANCELRESPONSESIZE = scaleCancelResponse.length;


	// scale monitor
	static final byte[] scaleMonitor = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCALE_ID, 0x34, R9900_PKT_ETX, 0x06 };
	/**
	 * A monitor reply is 6 bytes when it carries only a status digit, and 11 bytes when it also
	 * carries a weight.
	 */
	static final int SCALEMONITORNOWEIGHTRESPONSESIZE = 6;
	static final byte[] scaleMonitorNoWeightResponse = new byte[] {
			R9900_PKT_STX, R9900_PKT_SCALE_ID, 0x34, 0x33, R9900_PKT_ETX,
			0x35 };
	static final int SCALEMONITORWITHWEIGHTRESPONSESIZE = 11;

	// get scale status
	static final byte[] scaleStatusRequest = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCALE_ID, 0x33, R9900_PKT_ETX, 0x01 };
	/**
	 * Matches scaleStatusResponse.length, a 10-byte frame.
	 */
	static final int SCALESTATUSREQUESTREPONSEIZE = 10;

	static final byte[] scaleStatusResponse = new byte[] { R9900_PKT_STX, 0x31,
			0x33, 0x30, 0x30, 0x31, 0x32, 0x33, R9900_PKT_ETX, 0x31 };

	// scale weight request
	static final byte[] scaleWeightRequest = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCALE_ID, 0x31, R9900_PKT_ETX, 0x03 };
	/**
	 * Zero means no reply frame is expected for this case.
	 */
	static final int SCALEWEIGHTREQUESTZEROWEIGHTSIZE = 0;
	static final int SCALEWEIGHTREQUESTREPONSESIZE = 10;

	static final byte[] scaleWeightResponse = new byte[] {
			R9900_PKT_STX,
			R9900_PKT_SCALE_ID,
			0x31, // weight response
			0x30, 0x30, 0x30, 0x30, 0x30, // weight value
			R9900_PKT_ETX, 0x30 };

	// zero adjustment
	static final byte[] zeroAdjustment = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCALE_ID, 0x5a, R9900_PKT_ETX, 0x68 };

	// zero adjustment response
	static final int ZEROADJUSTMENTRESPONSESIZE = 6;
	/**
	 * Checksum check: 0x31 ^ 0x31 ^ 0x30 ^ 0x03 = 0x33.
	 */
	static final byte[] zeroAdjustmentResponse = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCALE_ID, 0x31, 0x30, R9900_PKT_ETX, 0x33 };

	// not on file
	static final byte[] notOnFile = new byte[] { R9900_PKT_STX, 0x33, 0x32,
			0x44, R9900_PKT_ETX, 0x46 };

	/**
	 * A size of 0 means no reply is read after sending notOnFile.
	 */
	static final int NOTONFILERESPONSESIZE = 0;

	// scanner indication to disable scanner
	static final byte[] scannerDisableIndication = new byte[] { R9900_PKT_STX,
			R9900_PKT_SCANNER_ID, 0x36, R9900_PKT_ETX, 0x05 };
	static final byte[] scannerDisableIndicatonResponse = new byte[] {
			R9900_PKT_STX, R9900_PKT_SCANNER_ID, 0x30, R9900_PKT_ETX, 0x03 };
	/**
	 * Must equal scannerDisableIndicatonResponse.length.
	 */
	static final int SCANNERDISABLEINDICATIONRESPONSESIZE = 5;

	// single digit data values.....
	static final byte NOTREADY = 0x30;
	/**
	 * Status digits sent by the scale, from 0x30 to 0x35; codes outside this range have no
	 * constant here.
	 */
	static final byte MOTIONUNDERWEIGHT = 0x31;
	static final byte OVERWEIGHT = 0x32;
	static final byte ZEROWEIGHT = 0x33;
	static final byte FINALWEIGHT = 0x34;
	static final byte ABOVENONEZEROWEIGHT = 0x35;

	// status display
	static final byte DISPLAY_INMOTION = (byte) 0xFF;
	static final byte DISPLAY_UNDERWEIGHT = (byte) 0xFB;
	static final byte DISPLAY_OVERWEIGHT = (byte) 0xFE;

	static final byte SCALEINMOTION = 0x31;
	static final byte SCALEOVERWEIGHT = 0x32;
	static final byte SCALEZEROWEIGHT = 0x33;
	static final byte SCALEFINALWEIGHT = 0x34;
	static final byte SCALEUNDERWEIGHT = 0x35;

	/**
	 * Zero-adjust result digits; 0x33 has no constant here.
	 */
	static final byte SCALEZEROED = 0x30; // automatic zero adj
	static final byte SCALEZEROMOTION = 0x31; // automatic zero adj in motion
	static final byte SCALEZEROUNDERWEIGHT = 0x32; // automatic zero adj lacks
													// weight
	static final byte SCALEZEROOVERWEIGHT = 0x34; // automatic zero adj over adj
													// range

	static final int WAIT_FOR_RESPONSE_TIME = 4000; // wait timeout for responses
													// in msec

	// return value indicating a weight read time-out
	static final public int R9900_SCALE_READWEIGHTTIMEOUT = -9999;

	/**
	 * CTS_NOTCHECKED is negative so it cannot be mistaken for either checked result.
	 */
	static final int CTS_CHECKED_OK = 1;
	static final int CTS_CHECKED_FAILED = 2;
	static final int CTS_NOTCHECKED = -1;

} // end fjnative9900const
