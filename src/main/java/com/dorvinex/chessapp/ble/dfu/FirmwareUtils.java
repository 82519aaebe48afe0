package com.dorvinex.chessapp.ble.dfu;

import com.selmetec.ble.commands.BoardCommand;

public class FirmwareUtils {

    /**
     * A connected board (version known) whose firmware predates 4.0.1 and is not a Swap, Neo or
     * Pro cannot take the game commands and has to be updated first.
     */
    public static boolean isUpdateRequired(String firmwareVersion) {
        return firmwareVersion != null && !BoardCommand.isNewBoardFirmware(firmwareVersion);
    }
}
