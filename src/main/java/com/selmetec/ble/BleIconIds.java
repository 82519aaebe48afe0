/*
 * Exposes the notification icon's drawable id as a constant set once when the class loads.
 */
package com.selmetec.ble;

import com.valledor.chess.R;

public final class BleIconIds {
    public static final int drawableRes;

    static {
        drawableRes = R.drawable.ble_notification_icon;
    }
}
