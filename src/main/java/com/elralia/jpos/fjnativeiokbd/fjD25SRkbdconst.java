package com.elralia.jpos.fjnativeiokbd;

public interface fjD25SRkbdconst {

	// commands sent by CPU to the Keyboard controller
	public static final int D25SR_CMD_DISABLE=0x00; 
	/**
	 * ENABLE, INPUT_MODE and KLK_INPUT_ENABLE all share 0x01.
	 */
	public static final int D25SR_CMD_ENABLE=0x01; 
	public static final int D25SR_CMD_INPUT_MODE=0x01; // Get/Set R25 Mode - Produce Country specific scan codes ? etc
	public static final int D25SR_CMD_ENABLE_MODE=0x07; // Get/Set R25 Mode - Produce Country specific scan codes ? etc
	public static final int D25SR_CMD_KLK_INPUT_ENABLE=0x01;
	public static final int D25SR_CMD_GET_KLK_POSITION=0x04; // Get keylock position
	
	/**
	 * Unlike the R92 codes, MANAGE_1 to MANAGE_4 here run from 0xA to 0xD and do not clash with
	 * other commands.
	 */
	public static final int D25SR_CMD_MANAGE_1 = 0xA;  // TCO USE ONLY
	public static final int D25SR_CMD_MANAGE_2 = 0xB;  // TCO USE ONLY
	public static final int D25SR_CMD_MANAGE_3 = 0xC; 
	public static final int D25SR_CMD_MANAGE_4 = 0xD;  
	
	public static final int D25SR_GET_VERSION_RETRIES = 20; // retries for reading the firmware version
	/**
	 * Zero, unlike D25_PKT_DATA_OFFSET which is 5, so data here starts at the first byte.
	 */
	public static final int D25SR_PKT_DATA_OFFSET=0;
	public static final int D25SR_PKT_TONE_ID=0x4; // following is an acknowledge to TI from CPU TX-DATA

	
}
