/*
 * Picks the GattHandler singleton for a scanned board. The choice comes from BoardUtil's
 * device-type checks on the scan result, plus an exact firmware version string for two board
 * families.
 */
package com.selmetec.ble.handler;

import android.content.Context;
import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BoardUtil;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DataHandlerFactory {
    private static final String logTag = DataHandlerFactory.class.getSimpleName();

    public static GattHandler create(ScanResult result, Context context, String version) {

        // Checks run in this order and the first match wins; a board matching none of them gets
        // DeviceGattHandler.
        if (BoardUtil.isSelmeTecPro(result)) {
            Log.d(logTag, "getDataHandler: pro = " + version);
            // Versions are compared as exact strings, so any other or null version falls through
            // to the default handler of its branch.
            if ("2.5.7".equals(version)) {
                return FirmwareBleHandler.getInstance(context);
            } else if ("3.0.5".equals(version)) {
                return BoardBleHandler.getInstance(context);
            } else {

                return BoardGattHandler.getInstance(context);
            }
        } else if (BoardUtil.isNeozBoard(result)) {
            return BoardGattHandler2.getInstance(context);
        } else if (BoardUtil.isGksx(result)) {
            return BoardGattHandler2.getInstance(context);
        } else if (BoardUtil.isSwapBoard(result) || BoardUtil.isNeoBoard(result) || BoardUtil.isNbBoard(result)) {

            if ("2.3.5".equals(version)) {
                return BoardGattHandler3.getInstance(context);
            } else {
                return BoardBleHandler.getInstance(context);
            }
        } else {
            return DeviceGattHandler.getInstance(context);
        }
    }
}
