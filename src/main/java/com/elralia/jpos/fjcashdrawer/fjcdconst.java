package com.elralia.jpos.fjcashdrawer;

/**
 * Shared cash drawer constants; changing a value here requires the same change in fjTP15const and
 * fjCT10const.
 */
public interface fjcdconst
{
	// Declarations here must match those in fjTP15const and fjCT10const

	public static final byte ESC                       = 0x1b;         //escape character
	public static final byte ABS_ENABLED=               0x01;         //abs status
	/**
	 * Response types 0, 1 and 3 are the values the device uses; 2 is not defined here.
	 */
	public static final byte MCPRSP_TYPE0              =0x00;  //mcp reponse type 0
	public static final byte MCPRSP_ASB                 =0x01;  //mcp response type 1 - asb
	public static final byte MCPRSP_DIAG                =0x03;  //mcp response type 3 - diag
	public static final byte ET_NONE =                 (byte)0x00;
	public static final byte ET_DRAWER =               (byte)0x01;
	public static final byte ET_POWER =                (byte)0x02;
	public static final int FWVER_LENGTH = 4;         // length of firmware version return
	public static final int ASB_LENGTH = 6;				 // length of Automatic Status Back

	/**
	 * Drawer selectors 1 and 2 also serve as the drawer names.
	 */
	public static final byte P1_CD1 = 0x01;            // CD1 serves as "drawer name"
	public static final byte P1_CD2 = 0x02;            // CD2 serves as "drawer name"

	public static final byte TONE_TYPE_FJ133 = 0x01;  // Control Tone via DD133
	public static final byte TONE_TYPE_92= 0x02;      // Control Tone via Micro
	public static final byte TONE_TYPE_PCSPEAKER= 0x03;// Control Tone via plain PC call
	
}
