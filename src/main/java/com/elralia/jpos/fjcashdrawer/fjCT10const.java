package com.elralia.jpos.fjcashdrawer;

/**
 * Constants for the CT10 variant; the values are kept identical to fjcdconst so either interface
 * can be used.
 */
public interface fjCT10const
{
	// Declarations here must match those in fjcdconst

	public static final byte ESC                       = 27;   //escape character
	/**
	 * 01 is an octal literal in Java, equal to 1 here; digits 8 or 9 after a leading zero would
	 * not compile.
	 */
	public static final byte ABS_ENABLED=             01;   //abs status
	public static final byte MCPRSP_TYPE0                     =0x00;  //mcp reponse type 0
	public static final byte MCPRSP_ASB                       =0x01;  //mcp reponse type 1 - asb
	public static final byte MCPRSP_DIAG                      =0x03;  //mcp reponse type 3 - diag
	public static final byte ET_NONE=                      (byte)0;
	public static final byte ET_DRAWER=                    (byte)1;
	public static final byte ET_POWER=                     (byte)2;
	/**
	 * Expected byte counts of device replies, usable as buffer sizes when reading a firmware
	 * version or a status-back frame.
	 */
	public static final int FWVER_LENGTH = 4;		// length of firmware verson return
	public static final int ASB_LENGTH = 6;			// length of Automatic Status Back
	public static final byte P1_CD1 = 0x01;			// CD1 serves as "drawer name"
	public static final byte P1_CD2 = 0x02;			// CD2 serves as "drawer name"

	public static final byte TONE_TYPE_FJ133 = 0x01;	// Control Tone via DD133
	public static final byte TONE_TYPE_92 = 0x02;	// Control Tone via Micro
	public static final byte TONE_TYPE_PCSPEAKER = 0x03;	// Control Tone via plain Windows call

}
