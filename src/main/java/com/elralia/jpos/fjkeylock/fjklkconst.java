/*
 * Holds the raw position codes the native handler reports, position counts, and extra position
 * values that mapKeyPosition returns beside the standard Keylock constants.
 */
package com.elralia.jpos.fjkeylock;

interface fjklkconst
{
    public static final int KLK_MAX_POSITION        = 4;
    public static final int R92_KLK_MAX_POSITION    = 5;
    public static final int D25_KLK_MAX_POSITION    = 4;

    public static final int KBD_POSITION_ERROR      = 0x81;
    public static final int KBD_POSITION_LOCK       = 0x82;
    public static final int KBD_POSITION_OP         = 0x83;
    public static final int KBD_POSITION_MGR        = 0x84;
    public static final int KBD_POSITION_AUX        = 0x85;

    /**
     * KeylockPosition values are mapped to positions for d25
     */
    public static final int LOCK_KP_AUX         = 4;
    public static final int LOCK_KP_EXTRA       = 5;
}
