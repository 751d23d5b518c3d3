package com.elralia.jpos.fjnativeiokbd;

public interface fj92kbdconst {

	// following #defines are for keyboard interface  

	public static final int R92_PKT_STX_OFFSET=0;
	/**
	 * Both the status and the command use byte 4; which one applies depends on whether the packet
	 * is a reply or a command.
	 */
	public static final int R92_PKT_LEN_OFFSET=1;
	public static final int R92_PKT_ID_OFFSET=2;
	public static final int R92_PKT_SEQUENCE_OFFSET=3;
	public static final int R92_PKT_STATUS_OFFSET=4;
	public static final int R92_PKT_CMD_OFFSET=4;
	public static final int R92_PKT_DATA_OFFSET=5;
	/**
	 * PARAM1 is the same byte as DATA, the first byte after the command.
	 */
	public static final int R92_PKT_PARAM1_OFFSET=5;
	public static final int R92_PKT_PARAM2_OFFSET=6;
	public static final int R92_PKT_PARAM3_OFFSET=7;

	// the following define the default POS Keyboard FW command size  (including STX, length & checksum)
	// used to set the FRAME SIZE 

	public static final int R92_PKT_CMD_SIZE=7;
	public static final int R92_PKT_CMD_ONLY_SIZE=6; // minimum size of command string (without params)
	public static final int R92_PKT_FRAME_SZ=6; // maxmimum ancillary information data sent from the CPU 

	public static final int R92_PKT_START=0x2;	

	public static final int R92_PKT_GENERIC_ID=0x0; // generic response ID
	/**
	 * Generic and unsolicited replies share ID 0, so the ID alone cannot tell them apart.
	 */
	public static final int R92_PKT_UNSOLICITED_ID=0x0; // unsolicited response ID
	public static final int R92_PKT_KBD_ID=0x1; // enable POS Keyboard response ID
	public static final int R92_PKT_KEYLOCK_ID=0x2; // keylock response ID
	public static final int R92_PKT_MSR_ID=0x3; // MSR response ID
	public static final int R92_PKT_LINEDISPLAY_ID=0x5; // set ie generic line display response ID
	public static final int R92_PKT_TCO_ID=0x9; // TCO specific

	// following specific to R25/R35
	public static final int R92_PKT_KBD_SZ=0x2; // following contains scan code in parameter .. 
	public static final int R92_PKT_KEYLOCK_SZ=0x1; // following contains scan code in parameter ..

	// commands sent by CPU to the Keyboard controller

	public static final int R92_CMD_DISABLE=0x00; 
	/**
	 * ENABLE and INPUT_MODE share 0x01, so the command alone does not show which is meant.
	 */
	public static final int R92_CMD_ENABLE=0x01; 
	public static final int R92_CMD_INPUT_MODE=0x01; // Get/Set R25 Mode - Produce Country specific scan codes ? etc
	public static final int R92_CMD_GET_KLK_POSITION=0x04; // Get keylock position

	public static final int R92_CMD_DISPLAY = 0x05; // Send to generic line display - send by DeviceService (CPU) to IKbd

	public static final int R92_CMD_MANAGE_1 = 0x7;  // TCO USE ONLY
	public static final int R92_CMD_MANAGE_2 = 0x9;  // TCO USE ONLY
	/**
	 * MANAGE_3 has the same value as MANAGE_2 and MANAGE_4 the same value as DISABLE, so one byte
	 * can stand for more than one of these commands.
	 */
	public static final int R92_CMD_MANAGE_3 = 0x9; 
	public static final int R92_CMD_MANAGE_4 = 0x0;  

	// requests sent by keyboard controller to the CPU (ie from native to jpos)

	public static final int R92_REQ_MANAGE_1 = 0x101;  // TCO USE ONLY, byte and param combined!
	public static final int R92_REQ_MANAGE_2 = 0x102;  // TCO USE ONLY
	public static final int R92_REQ_MANAGE_3 = 0x103; 
	public static final int R92_REQ_MANAGE_4 = 0x104; 



	public static final int R92_GET_VERSION_RETRIES = 20; // retries for reading the firmware version

	public static final int R92_PKT_TONE_ID=0x4; // following is an acknowledge to TI from CPU TX-DATA


}
