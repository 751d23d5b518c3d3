package com.elralia.jpos.fjmsr;

/**
 * <p>Title: FS20 CTMSR Driver</p>
 * <p>Description: Data and method interfaces to support the SmartPOS 20T Card Reader interface</p>
 */

interface fjmsrconst
{
  // Maximum data length per track
  public static final int ISO1_MAX_DATA = 79;
  /**
   * These maximums differ per track, so any buffer sized for all tracks must use 107, the largest.
   */
  public static final int ISO2_MAX_DATA = 40;
  public static final int ISO3_MAX_DATA = 107;

    /** Length of an MSR packet header */
    public static final int PACKET_HEADER_SIZE = 0x00000005;

  /* Track ID */
    public static final int MSR_ISO1_TRACK_ID = 0x00000081;

    /**
     * The track IDs 0x81, 0x82 and 0x84 share the high bit 0x80 and differ in a single low bit
     * each (1, 2 or 4).
     */
    public static final int MSR_ISO2_TRACK_ID = 0x00000082;

    public static final int MSR_ISO3_TRACK_ID = 0x00000084;

    public static final int TRACKID_FILEDLEN = 0x00000001;

    public static final int TRACKDATA_FIELDLEN = 0x00000001;

    /**
     * This is the sum of the 1-byte track ID field and the 1-byte data length field.
     */
    public static final int TRACK_HEADER_LEN = 0x00000002;

    public static final int MSR_CMD_FW_VERSION = 0x00000001;

    public static final int MSR_CMD_ENABLE_INPUT = 0x00000002;

    public static final int MSR_CMD_DISABLE_INPUT = 0x00000003;

    public static final int POSPC_MSR_OFFSET = 0x00000001;

}
