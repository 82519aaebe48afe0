/*
 * Sends plain-text commands: sendRawCommand wraps each one as "x" + text + "z" and passes it to
 * the manager's sendChunked, and skips it when no manager exists. Board actions and invalid moves
 * map to fixed words, and sendPathToBoard streams a path as a sequence of marker words and data.
 * The class keeps no state.
 */
package com.selmetec.ble.commands;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;

import java.util.ArrayList;

public class TextCommandSender extends BoardCommand implements BoardCommandSink {


    @Override
    public String getFirmwareVersion() {
        String firmWare = null;
        try {
            firmWare = BleDeviceManager.getInstance().getUartService().uartHandler.getDeviceAddress();
        } catch (Exception ignored) {

        }
        return firmWare;
    }


    /**
     * Only liveGame sends a command; null and every other event send nothing.
     */
    @Override
    public void sendGameCommand(ProCommandSender.GameEvent command, String data) {
        if (command != null) {
            switch (command) {
                case liveGame:
                    sendRawCommand("LIVE");
                    break;
            }
        }
    }

    /**
     * Sends only start, framed as "x" + start + "z"; the other arguments are ignored and the
     * result is null.
     */
    @Override
    public ArrayList<String> getPathToMakeMove(String currentFen, String move, String start, String end, int moveType, int flags) {
        sendRawCommand(start);
        return null;
    }

    @Override
    public boolean canHandleCommand(String command) {
        return false;
    }

    @Override
    public void setMoveHintsEnabled(boolean enabled) {

    }

    @Override
    public void sendRawCommand(String txtCommand) {
        String command = "x" + txtCommand + "z";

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
     * Clears pending commands, then sends AUTORESET, path, SIZEDONE, moveType and CODONE in that
     * order. Each text is cut by splitIntoChunks at size 16 and every piece is framed on its own,
     * so one long path yields several x...z commands. The returned list holds the five unsplit
     * texts even when no manager exists and nothing is sent.
     */
    @Override
    public ArrayList<String> sendPathToBoard(String path, String moveType) {
        ArrayList<String> list = new ArrayList<>();
        list.add("AUTORESET");
        list.add(path);
        list.add("SIZEDONE");
        list.add(moveType);
        list.add("CODONE");

        if (BleDeviceManager.getInstance() != null) {

            BleDeviceManager.getInstance().clearPendingCommands();
            for (String text : list) {

                for (String command : splitIntoChunks(text, 16)) {
                    sendRawCommand(command);
                }

            }

        }

        return list;
    }

    @Override
    public void sendWifiCommand(WifiCommand command) {

    }

    /**
     * reboot and endgame both send RSTVAR, and battery and battery_voltage both send BATTERY. dfu
     * restarts the manager's scan first and needs a manager, since it calls it without a null
     * check. A null action throws from the switch, and unlisted actions send nothing.
     */
    @Override
    public void sendBoardAction(BoardAction boardAction) {
        switch (boardAction) {
            case dfu:
                BleDeviceManager.getInstance().restartScan();
                sendRawCommand("DFU");
                break;
            case reboot:
                sendRawCommand("RSTVAR");
                break;
            case battery:
                sendRawCommand("BATTERY");
                break;
            case boardtype:
                sendRawCommand("BOARDTYPE");
                break;
            case lock:
                sendRawCommand("LOCK");
                break;
            case endgame:
                sendRawCommand("RSTVAR");
                break;
            case connected:
                sendRawCommand("CONNECTED");
                break;
            case invalid:
                sendRawCommand("INVALID");
                break;
            case ok:
                sendRawCommand("OK");
                break;
            case restart:
                sendRawCommand("RESTART");
                break;
            case battery_voltage:
                sendRawCommand("BATTERY");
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
     * Passes pathCommand through sendRawCommand, so it gets the same x...z framing.
     */
    @Override
    public void sendBoardReset(String pathCommand) {
        sendRawCommand(pathCommand);
    }

    @Override
    public void sendMessageAck(String path) {

    }

    /**
     * Ignores board53 and sends the same word as the invalid board action.
     */
    @Override
    public void sendInvalidMove(String board53) {
        sendRawCommand("INVALID");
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
