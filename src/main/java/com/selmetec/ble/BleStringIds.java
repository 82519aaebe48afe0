package com.selmetec.ble;

public final class BleStringIds {

    /**
     * Assigned in a static block, so these are not compile-time constants: they are read at run
     * time and cannot be used as case labels.
     */
    public static final int dialogMessageRes;
    public static final int dialogTitleRes;
    public static final int labelRes;

    static {
        labelRes = 2131887647;
        dialogMessageRes = 2131887093;
        dialogTitleRes = 2131887156;
    }
}
