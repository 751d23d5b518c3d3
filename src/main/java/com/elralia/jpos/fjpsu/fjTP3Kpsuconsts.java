package com.elralia.jpos.fjpsu;

/**
 * Variant of fjpsuconsts; the same names must keep the same values unless a device needs
 * otherwise, since code may use either.
 */
public interface fjTP3Kpsuconsts
{
  //Powerinterrupt Event Mask
  byte PIE_ALL					= 0x7e;
  byte PIE_FANALARM             = 0x02;
  byte PIE_DUMP                 = 0x04;
  byte PIE_POWERFAIL            = 0x08;
  byte PIE_LEADBATTERYLOW		= 0x10;
  //Powerinterrupt Status Mask
  int  PIS_ALL					= 0x0ff;
  /**
   * 0x2a is bits 1, 3 and 5.
   */
  byte PIS_DEFAULT              = 0x2a;
  byte PIS_DUMP                 = 4;
  byte PIS_POWERFAIL            = 8;
  byte PIS_LEADBATTERY		    = 16;
  //Power Manager
  byte PM_BATENABLE				= 0x01;
  byte PM_SWPOWEROFF			= 0x02;
  byte PM_PSAVE1				= 0x04;
  byte PM_BATTERYLEDON			= 0x08;
  byte PM_CHGRDISABLE			= 0x10;
  byte PM_PSAVE2				= 0x20;
  byte PM_PSAVE3				= 0x40;

  /**
   * 5 * 60 * 1000 = 300000 ms.
   */
  int ENFORCEDSHUTDOWNDELAYTIME = (5 * 60 * 1000);  //five minutes
  /**
   * Zero, so the power-fail delay is immediate.
   */
  int POWERFAILDELAYTIME            = (0* 60 * 1000);  //zero seconds

  // Internal PSU API commands                    (index)
  int PSU_STATUS_CMD = 5;                       //Report PSU status event

  // CBN command
  int SW_POWER_OFF_WITH_DELAY 		= 1;		  // switch off system with delay operation

  // Asynchronous PSU Functions                   (index)
  int SET_PSU_BIT                   = 2;        //  enable one/many interrupt processors
  int CLEAR_PSU_BIT                 = 3;        //  disable one/many interrupt processors
  int SET_PSU_INTERRUPT_MASK        = 4;        //  enable one/many interrupt sources for processing by one/many processors
  // Miscellaneous  Asynchronous Functions        (index)
  int MISC_ASYNC_FUNCTIONS          = 6;        //  Determine the sub-function to be performed
    int SET_EXECUTION_MODE            = 7;        //      Eprom Vs CRAM
  int ENABLE_ASB_MODE               = 8;        //  enable or disable ASB mode
    int RETURN_FW_VERSION             = 10;       //      return firmware version
    // PSU special Functions   - sub-function definitions                           (index)
      int GET_ASB                       = 11;     //  read one/many Asynchronous status buffers
      int MISC_SYNC_FUNCTIONS        	= 13;		// Determine sub-function to be performed
         int CONTROL_FAN_MODE		= 14;			// Set fan control mode


  /**
   * Commands are at least three bytes; buffers must be sized for no fewer.
   */
  int  COMMANDLENGTH                = 3;       //  3 bytes for commands (minimum)

  // Parameters passed to PSU functions
  byte ASB_ENABLE                   = 1;
  byte ASB_DISABLE                  = 2;
  //  Execution mode
   byte EXECUTE_EPROM            = 1;
     byte EXECUTE_CRAM             = 2;

  // power supply response types mapping
   byte   SYNCHRONOUS                = 0;
     /**
      * Code 5 replaces ASBRESPONSE = 1 of fjpsuconsts, so response parsing differs between the two
      * interfaces.
      */
     byte GPIORESPONSE                 = 5;       //  GPIO response CMD
   byte CMOSRESPONSE                 = 2;       //  CMOS response CMD
     byte DIAGNOSTICSREPSONSE          = 3;       //  DIAGNOSTICS response CMD
   byte CONTROLFANMODERESPONSE       = 4;

  // status response
   byte PWR_SUE_FJ_LITHIUM_LOW		= 120;

   /**
    * Times are in milliseconds, like the shutdown delays above.
    */
   int  WAIT_FOR_FWPROCESS_TIME      = 500;
   int  WAIT_FOR_RESPONSE_TIME       = 1500;
  boolean NOTIFY                   = true;
  boolean NONOTIFY                 = false;
}
