/*
 * Exposes three string resource ids as constants set once at class load: a service label and a
 * dialog's title and message.
 */
package com.selmetec.ble;

import com.valledor.chess.R;

public final class BleStringIds {

    public static final int dialogMessageRes;
    public static final int dialogTitleRes;
    public static final int labelRes;

    static {
        labelRes = R.string.board_service_label;
        dialogMessageRes = R.string.bluetooth_turned_off;
        dialogTitleRes = R.string.board_connection_active;
    }
}
