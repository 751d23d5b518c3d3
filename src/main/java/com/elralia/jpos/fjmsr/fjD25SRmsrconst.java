/*
 * Gives byte positions within a card reader buffer, where three track status bytes, three track
 * length bytes and one encoding byte come before the track data, followed by per-track header
 * offsets and track IDs.
 */
package com.elralia.jpos.fjmsr;

/**
 * <p>Title: FS20 CTMSR Driver</p>
 * <p>Description: Data and method interfaces to support the SmartPOS 20T Card Reader interface</p>
 */

public interface fjD25SRmsrconst {

    // POS device header
    public static final int D25SR_MSR_TRACK1_STATUS_OFFSET = 0;
    public static final int D25SR_MSR_TRACK2_STATUS_OFFSET = 1;
    public static final int D25SR_MSR_TRACK3_STATUS_OFFSET = 2;
    public static final int D25SR_MSR_TRACK1_LENGTH_OFFSET = 3;
    public static final int D25SR_MSR_TRACK2_LENGTH_OFFSET = 4;
    public static final int D25SR_MSR_TRACK3_LENGTH_OFFSET = 5;
    public static final int D25SR_MSR_CARD_ENCODING_OFFSET = 6;
    /**
     * Track 1 data begins right after the seven bytes at offsets 0 to 6.
     */
    public static final int D25SR_MSR_TRACK1_DATA_OFFSET =  7;
    /**
     * Each track data area spans 110 bytes: 7 + 110 = 117 and 117 + 110 = 227.
     */
    public static final int D25SR_MSR_TRACK2_DATA_OFFSET = 117;
    public static final int D25SR_MSR_TRACK3_DATA_OFFSET = 227;

    // single track overhead
    public static final int D25SR_MSR_TRACK_HEADER_LEN = 3;

    public static final int D25SR_MSR_OFFSET_ID = 0;
    public static final int D25SR_MSR_OFFSET_STATUS = 1;
    public static final int D25SR_MSR_OFFSET_LEN = 2;

    public static final int D25SR_MSR_OFFSET = 0;

    public static final int D25SR_MSR_ISO1_TRACK_ID = 1;
    public static final int D25SR_MSR_ISO2_TRACK_ID = 2;
    public static final int D25SR_MSR_ISO3_TRACK_ID = 3;

    public static final int D25SR_EL_INPUT_DATA = 99;

}
