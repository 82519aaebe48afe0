package com.dorvinex.chessapp.ble.dfu;

/**
 * The board link under the name the game settings use.
 */
public class DfuManager {

    public static BleDeviceManager getInstance() {
        return BleDeviceManager.getInstance();
    }
}
