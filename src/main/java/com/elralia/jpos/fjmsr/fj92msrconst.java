/*
 * Holds integer constants for reading card track data: each track's three-byte header carries its
 * ID, status and length at offsets 0, 1 and 2.
 */
package com.elralia.jpos.fjmsr;

interface fj92msrconst 
{
  public static final int R92_MSR_TRACK_HEADER_LEN = 3;

  public static final int R92_MSR_OFFSET_ID = 0;
  public static final int R92_MSR_OFFSET_STATUS = 1;
  public static final int R92_MSR_OFFSET_LEN = 2;

  public static final int R92_MSR_OFFSET = 0;

  public static final int R92_MSR_ISO1_TRACK_ID = 1;
  public static final int R92_MSR_ISO2_TRACK_ID = 2;
  public static final int R92_MSR_ISO3_TRACK_ID = 3;

  public static final int R92_EL_INPUT_DATA = 99;
}
