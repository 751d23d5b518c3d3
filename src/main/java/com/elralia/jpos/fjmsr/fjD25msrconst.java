package com.elralia.jpos.fjmsr;

/**
 * <p>Title: FS20 CTMSR Driver</p>
 * <p>Description: Data and method interfaces to support the SmartPOS 20T Card Reader interface</p>
 */

public interface fjD25msrconst
{
    // single track overhead
    public static final int D25_MSR_TRACK_HEADER_LEN = 3;

    /**
     * Within a single track, the ID, status and length bytes occupy the 3 header bytes in that
     * order.
     */
    public static final int D25_MSR_OFFSET_ID = 0;
    public static final int D25_MSR_OFFSET_STATUS = 1;
    public static final int D25_MSR_OFFSET_LEN = 2;

    public static final int D25_MSR_OFFSET = 0;

    /**
     * The track IDs are the plain numbers 1 to 3, one for each ISO track.
     */
    public static final int D25_MSR_ISO1_TRACK_ID = 1;
    public static final int D25_MSR_ISO2_TRACK_ID = 2;
    public static final int D25_MSR_ISO3_TRACK_ID = 3;

    public static final int D25_EL_INPUT_DATA = 99;

}
