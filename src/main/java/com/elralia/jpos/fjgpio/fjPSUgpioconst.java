package com.elralia.jpos.fjgpio;

/**
 * Interface constants are implicitly public, static and final, so a class implementing this
 * interface reads them unqualified; the values match fjgpioconst one for one and should be kept in
 * step with it.
 */
public interface fjPSUgpioconst {
	/**
	 * Specifies the type returned when the <CODE>ControlEvent.getControl</CODE> method is called
	 */
	public static final int TYPE_CASHDRAWER = 5;	
    /** Port open error     */
	public final int ERR_OPEN = 1;
    /** Port close error    */
	public final int ERR_CLOSE = 2;
    /** Port read error     */
	public final int ERR_READ = 3;
    /** Port write error    */
	public final int ERR_WRITE = 4;
    /** Port purge error    */
	public final int ERR_PURGE = 5;
    /** Port header error   */
	public final int ERR_HEADER = 6;
	
    // <media.def>
	public final byte ABS_ENABLED = 0x01;
	
    /** GPIO APP CMOS Clear Error   */
	public final int APP_CMOS_CLEAR_FAILED = 9;
    /** ASB Command     */
	public final int ASB_LENGTH = 6;
    /** Value to disable Alarm */
	public final int ASB_MODE_DISABLE = 2;
    /** Value to enable the Alarm  */
	public final int ASB_MODE_ENABLE = 1;
    /** ASB Response Length     */
	public final int ASB_RSP_TX_LEN = 6;
    // CMOS Application Commands
    /** CMOS Application Write Command  */
	public final int CMOS_APP_WRITE = 0x01;
    /** CMOS Application Read Command   */
	public final int CMOS_APP_READ = 0x02;
    /** CMOS Application Clear Command  */
	public final int CMOS_APP_CLEAR = 0x03;
	/** CMOS Reconfiguration Checksum Error     */
	public final int CMOS_CHKSUM_ERROR = 11;
	/** CMOS Reconfiguration Checksum Ok Status */
	public final int CMOS_CHKSUM_OK = 10;
	/** CMOS Reconfiguration Command    */
	public final int CMOS_CMD = 12;
	/**  Download mode error code    */
    public final int CMOS_DNLD_CODE = 5;
    /** CMOSRxUtils->doCMOSOperation status Abort Error */
    public final int CMOS_R_W_ABORT_ERROR = 7;
    /** CMOSRxUtils->doCMOSOperation status BCC Error  */
	public final int CMOS_R_W_BCC_ERROR = 4;
    /** CMOSRxUtils->doCMOSOperation status Length Error    */
	public final int CMOS_R_W_LEN_ERROR = 5;
    /** CMOSRxUtils->doCMOSOperation status Offset Error    */
	public final int CMOS_R_W_OFFSET_ERROR = 6;
    /** CMOSRxUtils->doCMOSOperation status CMOS R_W OK     */
	public final int CMOS_R_W_OK = 0; 
    /** CMOSRxUtils->doCMOSOperation status Sequence Error  */
	public final int CMOS_R_W_SEQ_ERROR = 3;
    /** CMOSRxUtils->doCMOSOperation status Type Error      */
	public final int CMOS_R_W_TYPE_ERROR = 2;
	/** 32 bit Response  for a CMOS Read/Write operation */
	public final int CMOS_READ_RSP = 1; 
    ///////////////// CMOS Operation Command Summaries /////////////
    /** CMOS Clear CMOS Status    */
	public final int CMOS_CLEAR_OK = 8;
	/** CMOS Reconfiguration Response    */
	public final int CMOS_RSP = 2;
	/** CMOS Reconfiguration Response Length    */
	public final int CMOS_RSP_TX_LEN = 3;
	/** CMOS Response for APS Test Checksum */
	public final int CMOS_TST_CHKSUM = 4;	
    /** Drawer Open ESC Sequence */
	public final byte ESC = 0x1b;
	/** Event Type Type for DRAWER  */
	public final  byte ET_DRAWER = 0x01;
	/** Event Type Type for NONE    */
	public final  byte ET_NONE = 0x00;
	/** Event Type Type for POWER   */
	public final  byte ET_POWER = 0x02;	
    /** EXEC mode CRAM  */
	public final int EXEC_MODE_CRAM = 2;
    /** EXEC mode EPROM  */
	public final int EXEC_MODE_EPROM = 1;	
    /* GPIOUtils->getFirmwareResponse */
	public final int FIRMWARE_RESP = 0;
    /** Firmware response length    */
	public final int FWVER_LENGTH = 4;
    /** CDSTAT response type    */
	public final byte GPIORSP_CDSTAT = 0x01;
    /** CDCHNG response type    */
	public final byte GPIORSP_CDCHNG = 0x02;
    /** TYPE0 response type */
	public final byte GPIORSP_TYPE0 = 0x00;
    /** DIAG response type */
	public final byte GPIORSP_DIAG = 0x03;
	/** PSU response type */
	public final byte GPIORSP_PSU = 0x05;
	/** Drawer Open Command  */
	public final int OPEN_DRAWER = 9;	
	/** cash drawer 1 */
    public final byte P1_CD1 = 0x01;	
	/** cash drawer 2 */
    public final byte P1_CD2 = 0x02;	
	/** Mask to get all POWER events */
	public final byte PIS_ALL = 0x7E;
    /** Mask to dump alarm events    */
	public final byte PIS_DUMPALARM = 0x04;
    /** ASB Command Code         */
	public final int SET_ASB_MODE = 8;
    /** Download the program to RAM or EPROM */
	public final int SET_EXEC_MODE = 7;
    /** Single Byte Response Length     */
	public final int SIO_RSP_TX_LEN = 3;
    /** CMOS User Area Communications Port      */
	public final int TYPE_CMOS = 1;
	/** PSU Communications Port */
	public final int TYPE_PSU = 2;
	
	// <Constants for external configuration	
	/** The Block Header   */
	public final int CMOS_BLOCK_HDR_SIZE = 6;
	/** The LRC after the header */
	public final int CMOS_BLOCK_LRC_SIZE = 1;
	/** The Header Plus LRC */
	public final int CMOS_BLOCK_FRAME_SIZE = CMOS_BLOCK_HDR_SIZE + CMOS_BLOCK_LRC_SIZE;
	
	/**
	 * Block layout is a 6-byte header, one LRC byte, then data; the system information block fills
	 * exactly 100 bytes of data.
	 */
	public final int CMOS_SYSINFO_BLOCK_SIZE = 100; // The System information is exactly 100 Bytes long.
	/**
	 * Field offsets count from the start of the block, so each one skips the 6-byte header first:
	 * the totals size sits at 6 + 4 = 10.
	 */
	public final int CMOS_SYSINFO_TOTALS_SIZE_INDEX	= CMOS_BLOCK_HDR_SIZE + 4;
    public final int CMOS_SYSINFO_BLOCK_SIZE_INDEX	= CMOS_BLOCK_HDR_SIZE + 6;
    public final int CMOS_SYSINFO_NUMBLOCKS_INDEX	= CMOS_BLOCK_HDR_SIZE + 8;
    public final int CMOS_SYSINFO_LAST_BLOCK_SIZE_INDEX	= CMOS_BLOCK_HDR_SIZE + 10;
    public final int CMOS_SYSINFO_FILE_SIZE_INDEX		= CMOS_BLOCK_HDR_SIZE + 12;
    /**
     * The start signature begins at 6 + 14 = 20; changing CMOS_BLOCK_HDR_SIZE moves every offset
     * in this group together.
     */
    public final int CMOS_SYSINFO_START_SIGNATURE_INDEX	= CMOS_BLOCK_HDR_SIZE + 14;
	
    /**
     * Used as the data block size when none is given.
     */
    public final int CMOS_DEFAULT_BLOCK_SIZE = 256;

    /**
     * A GPIO command starts with three header bytes before its payload.
     */
    public final int GPIO_CMD_HDR_SIZE = 3;
    
    /**
     * 102 lies past the 100-byte system information area, so this index is not derived from the
     * header offsets above.
     */
    public final int CMOS_SYSINFO_LRC_INDEX = 102;
    /**
     * 0x77ff is 30719 bytes of physical CMOS.
     */
    public final int CMOS_PHYSICAL_SIZE = 0x77ff;
    /**
     * Data begins three bytes after the 3-byte command header, at index 6.
     */
    public final int CMOS_START_DATA_INDEX = GPIO_CMD_HDR_SIZE + 3;
	
	/**
	 * Same value as ESC, but typed int so it can go into an int command field without a cast.
	 */
	public final int GPIO_CMD_ESC = 0x1b;
    public final int GPIO_CMD_GET_VERSION = 10;
    /**
     * Number of attempts when asking the firmware for its version.
     */
    public final int GPIO_GET_VERSION_RETRIES = 20;
	
        
}
