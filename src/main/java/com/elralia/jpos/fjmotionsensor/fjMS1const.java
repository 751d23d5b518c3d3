package com.elralia.jpos.fjmotionsensor;

/**
 * <p>Title: AIO Driver</p>
 * <p>Description: Data and method interfaces to support the AnyPOS Motherboard Control</p>
 */

public interface fjMS1const 
{
    
    /*
    //
    // AnyPOS All-In-One Firmware top level interface 
    //
    */
    
 
	public static final int TYPE_MOTIONSENSOR = 0x06;  
     
    /* 
    //
    // Error Codes
    //
    */
    
    public static final int ERR_OPEN = 1;
    
    /**
     * The error codes run from 1 to 6, the same values used by the other constant interfaces in
     * this package.
     */
    public static final int ERR_CLOSE = 2;
    
    public static final int ERR_READ = 3;
    
    public static final int ERR_WRITE = 4;
    
    public static final int ERR_PURGE = 5;
    
    public static final int ERR_HEADER = 6;
    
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
    
    
	public static final byte ESC = 0x1B;
	
	/**
	 * This has the same value as ESC but is typed int, so it can be compared with int values
	 * without a cast.
	 */
	public static final int MS1_CMD_ESC = 0x1B;

   /** retries for the get version command */
   public static final int MS1_GET_VERSION_RETRIES				= 20;
   
    
}
