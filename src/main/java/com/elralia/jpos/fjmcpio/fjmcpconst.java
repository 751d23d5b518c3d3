package com.elralia.jpos.fjmcpio;

/**
 * <p>Title: MCP Driver</p>
 * <p>Description: Data and method interfaces to support the AnyPOS Motherboard Control</p>
 */

public interface fjmcpconst 
{
    
    /*
    //
    // AnyPOS Motherboard Controller Firmware top level interface 
    //
    */
    
   /**
    * APP FIRMWARE
    */
   public static final int FIRMWARE_RESP = 0x00;
    
    /* 
    //
    // Identifies the type of MCP Response as an ASB packet
    //
    */

    public static final byte MCPRSP_ASB = (byte)0x01;
    
    /* 
    // Identifies the type of MCP Response as an CMOS packet
    */

    public static final byte MCPRSP_CMOS = (byte)0x02;
    
    /*
    //
    // Identifies the type of MCP Response as an Diag packet
    //
    */

    public static final byte MCPRSP_DIAG = (byte)0x03;
    
    /*
    //
    // Identifies the type of MCP Response as a TYPE 0 packet
    //
    */
    public static final byte MCPRSP_TYPE0 = (byte)0x00;
    
    /**
    // OPOS CONTROL CODES
    */
    
	public static final int TYPE_CASHDRAWER = 0x05;
    
    /* 
    //
    // Define the MCP Data Types
    //
    */
    
	public static final int TYPE_CMOS = 0x01; /* CMOS type */
    
    /* 
    // Define the PSU Data Types
    */
    
	public static final int TYPE_PSU = 0x02;  /* Power supply type */


    /* 
    //
    // Error Codes
    //
    */
    
    public static final int ERR_OPEN = 1;
    
    /**
     * The error codes run from 1 to 6 with no gaps, so a new code should take 7 or above to stay
     * distinct from these.
     */
    public static final int ERR_CLOSE = 2;
    
    public static final int ERR_READ = 3;
    
    public static final int ERR_WRITE = 4;
    
    public static final int ERR_PURGE = 5;
    
    public static final int ERR_HEADER = 6;
    
    /* 
    //
    // Module Status Bitmasks
    //
    */
    
    /** Bitmask - b0000_0001 */
	public static final byte ABS_ENABLED 			    	= (byte)0x01;

	/**
    Firmware Region CMOS Clear Failed 
    */
	public static final int APP_CMOS_CLEAR_FAILED    		= (byte)0x0009;
    
    /*
    //
    // Defines the ABS data structure
    //
    */
    
	/** Length of the ASB received packet */
	public static final int ASB_LENGTH 					     	=  6;

	/** Length of the ASB response */
	public static final int ASB_RSP_TX_LEN 				     	=  6;

	/**Asb mode disabled (off) */
	public static final int ASB_MODE_DISABLE			 = 0x02;

    /**Asb mode enabled (normal power up) */
	public static final int ASB_MODE_ENABLE			   = 0x01;


    /* 
    //
    // Defines for MCP communications 
    //
    */
    
    /* 
    //
    // Header definitions 
    //
    */

    /** PosPC to MCP Esc byte */
	public static final byte ESC               = 0x1B;

    /**
    PosPC to MCP Requests Service Identifier values for the 2nd header byte.
    ADD NEW Service Identifiers at the end 
    */
    
	/** PosPC to MCP Cashdrawer Request */
	public static final byte P1_CD1	 	 				= (byte)0x01;

	/** PosPC to MCP Cashdrawer 2 Request */
	public static final byte P1_CD2	 	 				= (byte)0x02;

	/** PosPC to MCP All Pos input status */
	public static final byte PIS_ALL 		  			= (byte)0x7e;

	/**
	 * 0x04 is a single bit, and that bit is also set in PIS_ALL (0x7e = 0111 1110).
	 */
	public static final byte PIS_DUMPALARM 	  			= (byte)0x04;

	/** PosCP to EPOS Interactive software mode */
	public static final byte ET_NONE 		  			= (byte)0x00;

	/** PosCP to EPOS Interactive cash drawer */
	public static final byte ET_DRAWER     			= (byte)0x01;

	/** PosCP to EPOS power-on */
	public static final byte ET_POWER 		  			= (byte)0x02;
	/*
	//
	// Defines for MCP communications
	//
	*/
    
    /**
    PosPC to MCP Requests Service Identifier values for the 3rd header byte
    ADD NEW Service Identifiers at the end 
    */

    /**
    // Password to execute program from EPROM 
    */
	public static final int EXEC_MODE_EPROM	        = 0x01;


    /* 
    // Password to execute program from CRAM 
    */
	public static final int EXEC_MODE_CRAM	         = 0x02;

   
    /**
    PosPC to MCP Requests Command codes 
    */

	/** PosPC to MCP Open Cashdrawer command code */
	public static final int OPEN_DRAWER	                 = 0x09;

	/** PosPC to MCP Set Operating Mode command code */
	public static final int SET_EXEC_MODE	              = 0x07;

	/** PosPC to MCP Set ASB Mode command code */
	public static final int SET_ASB_MODE	               = 0x08;

	/** PosPC to MCP CMOS Command command code */
	public static final int CMOS_CMD 		               = 0x0C;

    /**
    // AnyPOS Field Service Interactive Software Support 
    */

	/** Length of the firmware response buffer */
	public static final int FWVER_LENGTH                  = 0x04;

    /**
    ADD NEW Responses at the end 
    */
    /*
    //
    // Firmware response 
    //
    */
    
    /** Length of the simple response */
	public static final int  SIO_RSP_TX_LEN               = 3;   /* length of simple response */

   /*
   // CMOS Service ID values for the 2nd header byte 
   */

	/** CMOS Test command code */
	public static final int CMOS_TST_CHKSUM 			= 0x04;

	/** CMOS Clear response code */
	public static final int CMOS_CLEAR_OK 			= 0x08;

	/** CMOS Test response code, checksum good */
	public static final int CMOS_CHKSUM_OK  		    = 0x0a;

	/** CMOS Test response code, checksum bad */
	public static final int CMOS_CHKSUM_ERROR  	= 0x0b;


  /**
  // CMOS Service ID values for the 2nd header byte              
  */

	/** application write command code */
	public static final int CMOS_APP_WRITE			    = 0x01;

	/** application read command code */
	public static final int CMOS_APP_READ			    = 0x02;

	/** app clear command code */
	public static final int CMOS_APP_CLEAR 		    	= 0x03;

  /* app request dnld software entry	 */
  public static final int CMOS_DNLD_CODE 				= 0x05;


   /* 
   // CMOS read / write completion codes
   */

  /*
	Read and write successful
   */
	public static final int CMOS_R_W_OK					    = 0;	/* e000  */

	/*
	Invalid memory TYPE
	*/
	public static final int CMOS_R_W_TYPE_ERROR        = 2;	/* e002  */

	/**
	Sequence Error
	Occurs only on write, when there is a sequence error between two
	consecutive blocks.
	*/
	public static final int CMOS_R_W_SEQ_ERROR         = 3;	/* e003  */

	/**
	BCC error
	Occurs on both read and write, when the packet BCC is incorrect.
	*/
	public static final int CMOS_R_W_BCC_ERROR         = 4;	/* e004  */

	/**
	length error
	When the packet length is beyond the defined length range or zero
	*/
	public static final int CMOS_R_W_LEN_ERROR         = 5;	/* e005  */

	/**
	offset failure
	When the packet offset is beyond its defined range.
	*/
	public static final int CMOS_R_W_OFFSET_ERROR      = 6;   /* e006  */

	/**
	Occurs on both read & write, when too many errors have occurred
	within one continuous read/write operation.
	*/
	public static final int CMOS_R_W_ABORT_ERROR       = 7;	/* e007  */

  /* 
  //
  // CMOS responses
  //
  */

	/** CMOS response type */
	public static final int CMOS_RSP 					= 0x02;

	/** CMOS read response */
	public static final int CMOS_READ_RSP 				= 0x01;

	/** Length of the CMOS response */
	public static final int CMOS_RSP_TX_LEN 			= 3;

  /* 
  //
  // CMOS SYS INFO Section 
  //
  */

	public static final int CMOS_BLOCK_HDR_SIZE						= 0x06;
	/**
	 * Each CMOS block carries one trailing LRC byte.
	 */
	public static final int CMOS_BLOCK_LRC_SIZE						= 1;
	/**
	 * This is the per-block overhead of 6 header bytes plus 1 LRC byte, for 7 bytes in all.
	 */
	public static final int CMOS_BLOCK_FRAME_SIZE					= CMOS_BLOCK_HDR_SIZE + CMOS_BLOCK_LRC_SIZE;
	/**
	 * The SYS INFO block holds 100 bytes.
	 */
	public static final int CMOS_SYSINFO_BLOCK_SIZE					= 100;
	/**
	 * These SYS INFO indices step by two (10, 12, 14, 16, 18, 20). Each field can therefore be at
	 * most two bytes wide before the next one starts.
	 */
	public static final int CMOS_SYSINFO_TOTALS_SIZE_INDEX				= 0x0A;
	public static final int CMOS_SYSINFO_BLOCK_SIZE_INDEX				= 0x0C;
	public static final int CMOS_SYSINFO_NUMBLOCKS_INDEX			= 0x0E;
	public static final int CMOS_SYSINFO_LAST_BLOCK_SIZE_INDEX				= 0x10;
	public static final int CMOS_SYSINFO_FILE_SIZE_INDEX			= 0x12;
	public static final int CMOS_SYSINFO_START_SIGNATURE_INDEX				= 0x14;

   /**
    * 0x0100 is 256 data bytes. With the 7-byte frame, a full block is 263 bytes.
    */
   public static final int CMOS_DEFAULT_BLOCK_SIZE					= 0x0100;

  /**
  // MCP PosPC RX CMOS DATA Section
  */

   /** message header size */
   public static final int MCP_CMD_HDR_SIZE					= 3;

   /** index of the SYS INFO LRC byte */
   public static final int CMOS_SYSINFO_LRC_INDEX					= 102;

   /** physical CMOS size */
   public static final int CMOS_PHYSICAL_SIZE					= 30719;

   /** offset of the data in a CMOS block */
   public static final int CMOS_START_DATA_INDEX					= CMOS_BLOCK_HDR_SIZE;

  /* 
  //
  // MCP firmware version Section
  //
  */
	public static final int MCP_CMD_ESC 			    = 0x1B;
	
    /**
    Firmware Get Version command code */
	public static final int MCP_CMD_GET_VERSION 			      = 0x0A;

   /** retries for the get version command */
   public static final int MCP_GET_VERSION_RETRIES				= 20;
   
}
