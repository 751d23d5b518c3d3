package com.elralia.jpos.fjpsu;

/**
 * Constants for the PSU protocol; bit masks are single bits that may be ORed, and indexes are
 * command numbers.
 */
public interface fjpsuconsts
{
  //Powerinterrupt Event Mask
  byte PIE_ALL					= 0x7e;
  byte PIE_FANALARM             = 0x02;
  byte PIE_DUMP                 = 0x04;
  byte PIE_POWERFAIL            = 0x08;
  byte PIE_LEADBATTERYLOW		= 0x10;
  byte PIE_LITHIUMBATTERYLOW	= 0x20;
  byte PIE_BATTERYCHARGINGSTATUS = 0x40;
  //Powerinterrupt Status Mask
  int  PIS_ALL					= 0x0ff;
  /**
   * 0x2a is PIS_FANALARM | PIS_POWERFAIL | PIS_LITHIUMBATTERY, 0x02 | 0x08 | 0x20.
   */
  byte PIS_DEFAULT              = 0x2a;
  byte PIS_CPUFANALARM		    = 0x01;
  byte PIS_FANALARM             = 0x02;
  byte PIS_DUMP                 = 0x04;
  byte PIS_POWERFAIL            = 0x08;
  byte PIS_LEADBATTERY		    = 0x10;
  byte PIS_LITHIUMBATTERY		= 0x20;
  /**
   * Bit 7 is unused, so PIS_ALL's 0x80 bit has no named status.
   */
  byte PIS_CHARGERCHARGINGALARM	= 0x40;

  //Power Manager
  byte PM_BATENABLE				= 0x01;
  byte PM_SWPOWEROFF			= 0x02;
  byte PM_PSAVE1				= 0x04;
  byte PM_BATTERYLEDON			= 0x08;
  byte PM_CHGRDISABLE			= 0x10;
  byte PM_PSAVE2				= 0x20;
  /**
   * Bit values 0x01 to 0x40 are distinct, so power manager flags can be combined by OR.
   */
  byte PM_PSAVE3				= 0x40;

  /**
   * 5 * 60 * 1000 = 300000 ms.
   */
  int ENFORCEDSHUTDOWNDELAYTIME = (5 * 60 * 1000);  //five minutes
  /**
   * Zero milliseconds: power-fail handling starts without delay.
   */
  int POWERFAILDELAYTIME            = (0* 60 * 1000);  //zero seconds

  // Asynchronous PSU Functions                   (index)
  int SW_POWER_OFF_WITH_DELAY 		= 1;		  // switch off system with delay operation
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
   * Minimum command length; longer commands carry parameters such as ASB_ENABLE.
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
      * Response type 1 marks an ASB reply; fjTP3Kpsuconsts has no such code.
      */
     byte ASBRESPONSE                  = 1;       //  ASB response CMD
   byte CMOSRESPONSE                 = 2;       //  CMOS response CMD
     byte DIAGNOSTICSREPSONSE          = 3;       //  DIAGNOSTICS response CMD
   byte CONTROLFANMODERESPONSE       = 4;

  // status response
   byte PWR_SUE_FJ_LITHIUM_LOW		= 120;

   /**
    * Milliseconds to wait for firmware processing and for a reply respectively.
    */
   int  WAIT_FOR_FWPROCESS_TIME      = 500;
   int  WAIT_FOR_RESPONSE_TIME       = 1500;
  boolean NOTIFY                   = true;
  boolean NONOTIFY                 = false;
}
