/*
 * Classifies a name string into a firmware type and reports whether Build.MANUFACTURER matches one
 * maker, ignoring case.
 */
package com.dorvinex.chessapp.ble.dfu;

import android.os.Build;

public class DeviceUtils {

    /**
     * The first matching test wins, and all tests are case-sensitive. The third test asks whether
     * name is a piece of the literal, so "2-OK" gives 3 while "12-OK*" itself already gives 1.
     */
    public static int detectFirmwareType(String name) {
        if (name.contains("GKS") || name.contains("KDS")) {
            return 2;
        } else if (name.contains("2-") && name.contains("*") && name.length() > 3) {
            return 1;
        }else if ("12-OK*".contains(name)) {
            return 3;
        }

        return 0;
    }

    public static boolean isSamsungDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Samsung");
    }
}
