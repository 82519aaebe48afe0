/*
 * Sends legacy board frames: sendRawCommand passes each one to the manager's sendChunked and drops
 * it when no manager exists. Moves and paths go out as a pair, a "7#" frame followed by an "8#"
 * frame. Several board actions share the frame "9#50 3*". The class keeps no state, so each call
 * builds its frames from its arguments alone.
 */
package com.selmetec.ble.commands;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;

import java.util.ArrayList;

public class LegacyCommandSender extends BoardCommand implements BoardCommandSink {

    /**
     * Returns the UART handler's getDeviceAddress result, or null when any step of the chain
     * throws.
     */
    @Override
    public String getFirmwareVersion() {
        String firmware = null;
        try {
            firmware = BleDeviceManager.getInstance().getUartService().uartHandler.getDeviceAddress();
        } catch (Exception ignored) {

        }

        return firmware;
    }

    /**
     * Only liveGame produces a frame; null and every other event send nothing.
     */
    @Override
    public void sendGameCommand(ProCommandSender.GameEvent command, String data) {

        if (command != null) {
            switch (command) {
                case liveGame:
                    sendRawCommand("14#*");
                    break;
            }
        }


    }

    /**
     * Builds "7#" + currentFen + "*" and "8#" + move + "*" and sends them in that order, ignoring
     * the other arguments. For currentFen "f" and move "m" the list is ["7#f*", "8#m*"]. The list
     * is returned even when no manager exists and nothing was sent.
     */
    @Override
    public ArrayList<String> getPathToMakeMove(String currentFen, String move, String start, String end, int moveType, int flags) {
        ArrayList<String> list = new ArrayList<>();
        String fenCommand = "7#" + currentFen + "*";
        String pathCommand = "8#" + move + "*";
        list.add(fenCommand);
        list.add(pathCommand);

        if (BleDeviceManager.getInstance() != null) {
            for (int index = 0; index < list.size(); index++) {
                BleDeviceManager.getInstance().sendChunked(list.get(index));
            }
        }
        return list;
    }

    @Override
    public boolean canHandleCommand(String command) {
        return false;
    }

    @Override
    public void setMoveHintsEnabled(boolean enabled) {

    }

    @Override
    public void sendRawCommand(String command) {
        if (BleDeviceManager.getInstance() != null) {
            BleDeviceManager.getInstance().sendChunked(command);
        }
    }

    @Override
    public void sendMoveLed(String move) {

    }

    @Override
    public void sendFileCommand(FileCommand fileCommand) {

    }

    @Override
    public void sendFirmwareUrl(String firmwarePath) {
    }

    @Override
    public void reconnectBoard() {

    }

    @Override
    public void sendHintOrThreat(String bestMove, boolean showBackGroundColor) {

    }

    /**
     * Builds the same two-frame pair as getPathToMakeMove, with path in the "7#" frame and
     * moveType in the "8#" frame. Pending commands are cleared first, so anything still queued in
     * the manager is discarded before the pair goes out.
     */
    @Override
    public ArrayList<String> sendPathToBoard(String path, String moveType) {
        ArrayList<String> list = new ArrayList<>();
        String fenCommand = "7#" + path + "*";
        String pathCommand = "8#" + moveType + "*";
        list.add(fenCommand);
        list.add(pathCommand);

        if (BleDeviceManager.getInstance() != null) {
            BleDeviceManager.getInstance().clearPendingCommands();
            for(String command : list) {
                sendRawCommand(command);
            }

        }

        return list;
    }

    @Override
    public void sendWifiCommand(WifiCommand command) {

    }

    /**
     * dfu restarts the scan before sending its frame and needs a manager, which it reads without a
     * null check. connected, invalid and endgame all send "9#50 3*", and endgame follows it with
     * "15#*". boardtype uses the x...z wrapping that TextCommandSender applies rather than the #
     * form. A null action throws from the switch, and unlisted actions send nothing.
     */
    @Override
    public void sendBoardAction(BoardAction boardAction) {
        switch (boardAction) {
            case dfu:
                BleDeviceManager.getInstance().restartScan();
                sendRawCommand("2#*");
                break;
            case reboot:
                sendRawCommand("3#*");
                break;
            case boardtype:
                sendRawCommand("xBOARDTYPEz");
                break;
            case battery:
                sendRawCommand("4#*");
                break;
            case connected:
                sendRawCommand("9#50 3*");
                break;
            case lock:
                sendRawCommand("5#*");
                break;
            case endgame:
                sendRawCommand("9#50 3*");
                sendRawCommand("15#*");
                break;
            case invalid:
                sendRawCommand("9#50 3*");
                break;

            case enable_buzzer:
                sendRawCommand("11#1*");
                break;
            case disable_buzzer:
                sendRawCommand("11#0*");
                break;
            case restart:
                sendRawCommand("13#*");
                break;
            case battery_voltage:
                sendRawCommand("22#*");
                break;
            case soundon:
                sendRawCommand("31#BT*");
                break;
            case soundoff:
                sendRawCommand("31#BF*");
                break;
        }
    }


    @Override
    public void setGameMode(int gameMode) {

    }

    @Override
    public void sendFen(String fen, String boardType) {

    }

    @Override
    public void sendLedState(LedCommand ledCommand) {

    }


    /**
     * Sends "9#50 3*" and then "14#*", ignoring pathCommand.
     */
    @Override
    public void sendBoardReset(String pathCommand) {
        sendRawCommand("9#50 3*");
        sendRawCommand("14#*");
    }

    @Override
    public void sendMessageAck(String path) {

    }

    /**
     * Ignores board53 and sends the same frame as the invalid board action.
     */
    @Override
    public void sendInvalidMove(String board53) {
        sendRawCommand("9#50 3*");
    }

    @Override
    public void sendWifiDataToBoard(String wifissid, String wificredential) {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void sendBoardSetting(String path, SettingType settingType) {

    }
}
