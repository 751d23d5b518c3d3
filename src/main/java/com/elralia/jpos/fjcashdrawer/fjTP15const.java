package com.elralia.jpos.fjcashdrawer;

/**
 * Constants for the TP15 variant; every value must stay equal to those in fjcdconst and
 * fjCT10const.
 */
public interface fjTP15const
{
	// Declarations here must match those in fjcdconst

	public static final byte ESC                       = 0x1b;         //escape character
	public static final byte ABS_ENABLED=               0x01;         //abs status
	public static final byte MCPRSP_TYPE0              =0x00;  //mcp reponse type 0
	public static final byte MCPRSP_ASB                 =0x01;  //mcp response type 1 - asb
	public static final byte MCPRSP_DIAG                =0x03;  //mcp response type 3 - diag
	/**
	 * Event types; 0 means no event, keeping it distinct from the drawer and power values.
	 */
	public static final byte ET_NONE =                 (byte)0x00;
	public static final byte ET_DRAWER =               (byte)0x01;
	public static final byte ET_POWER =                (byte)0x02;
	public static final int FWVER_LENGTH = 4;         // length of firmware version return
	public static final int ASB_LENGTH = 6;				 // length of Automatic Status Back

	public static final byte P1_CD1 = 0x01;            // CD1 serves as "drawer name"
	public static final byte P1_CD2 = 0x02;            // CD2 serves as "drawer name"

	/**
	 * Tone control methods; code may compare against any of the three interfaces, so changing a
	 * value in one only breaks the matching silently.
	 */
	public static final byte TONE_TYPE_FJ133 = 0x01;  // Control Tone via DD133
	public static final byte TONE_TYPE_92= 0x02;      // Control Tone via Micro
	public static final byte TONE_TYPE_PCSPEAKER= 0x03;// Control Tone via plain PC call
	
}
