/*
 * Builds Pro board frames and hands each one to sendRawCommand; sendMessageAck only forwards to
 * it, so all output shares one logged path that is skipped when no manager exists. Move, hint and
 * LED-path output all use the "25#" frame. sendLedState reads the firmware version from the
 * manager on every call and can suppress LED frames. Several board actions call manager methods
 * instead of writing a frame, and the class declares GameEvent, which every sender takes in
 * sendGameCommand.
 */
package com.selmetec.ble.commands;

import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;

import java.util.ArrayList;

/**
 * Sender for Pro boards: every write goes through enqueueWrite. The enum types are named as
 * BoardCommand.X.
 */
public class ProCommandSender extends BoardCommand {

    private static final String logTag = "g";

    /**
     * Returns the UART handler's getDeviceAddress result, or null if any step of the chain throws.
     */
    @Override
    public String getFirmwareVersion() {
        String firmWare = null;
        try {
            firmWare = BleDeviceManager.getInstance().getUartService().uartHandler.getDeviceAddress();
        } catch (Exception ignored) {

        }
        return firmWare;
    }

    @Override
    public void setGameMode(int gameMode) {
        //not using
    }

    @Override
    public void setMoveHintsEnabled(boolean enabled) {
        //not using
    }


    /**
     * A null event sends nothing. liveGame, the only event not listed, falls to "15#*".
     */
    @Override
    public void sendGameCommand(GameEvent command, String data) {

        if (command != null) {
            switch (command) {
                case white_win:
                    sendRawCommand("27#wt*");
                    break;
                case black_win:
                    sendRawCommand("27#bl*");
                    break;
                case draw:
                    sendRawCommand("27#dw*");
                    break;
                case check:
                    sendRawCommand("27#ck*");
                    break;
                default:
                    sendRawCommand("15#*");
                    break;
            }
        }
    }

    /**
     * Uses end when it is non-null and start otherwise; currentFen, move, moveType and captureType
     * are ignored. For start "s" and end "t" the frame is "25#t*", and with end null it is
     * "25#s*". The result is always null.
     */
    @Override
    public ArrayList<String> getPathToMakeMove(String currentFen, String move, String start, String end, int moveType, int captureType) {

        Log.d(logTag, "getPathToMakeMove: move = "+start + " long move = "+end);

        String path = "25#" + (end != null ? end : start) + "*";
        sendRawCommand(path);
        return null;
    }

    @Override
    public boolean canHandleCommand(String command) {
        return false;
    }


    @Override
    public void sendRawCommand(String command) {
        Log.d(logTag, "sendCommand: command = " + command);
        if (BleDeviceManager.getInstance() != null) {
            BleDeviceManager.getInstance().enqueueWrite(command);
        }
    }

    /**
     * Wraps path in the same "25#" frame that getPathToMakeMove uses, so "p" is sent as "25#p*".
     */
    @Override
    public void sendMoveLed(String path) {
        String moveString = "25#" + path + "*";
        sendRawCommand(moveString);
    }

    @Override
    public void sendFileCommand(BoardCommand.FileCommand fileCommand) {
        switch (fileCommand) {
            case fileuplodcompleted:
                sendMessageAck("35#*");
                break;
            case openfile_buffer:
                sendMessageAck("36#OPEN*");
                break;
            case delete_existing_file:
                sendMessageAck("32#DBLEF*");
                break;
            default:
                break;
        }
    }

    @Override
    public void sendFirmwareUrl(String firmwarePath) {
        sendRawCommand(firmwarePath);
    }

    @Override
    public void reconnectBoard() {

    }

    /**
     * Hints and threats produce identical frames; showBackGroundColor does not change what is
     * sent.
     */
    @Override
    public void sendHintOrThreat(String bestMove, boolean showBackGroundColor) {
        String hintMove = "25#" + bestMove + "*";
        sendRawCommand(hintMove);
    }

    /**
     * Sends nothing and returns null.
     */
    @Override
    public ArrayList<String> sendPathToBoard(String path, String moveType) {
        return null;
    }

    /**
     * A null command throws from the switch. Values not listed, such as scan_for_wifi_on_board,
     * send nothing.
     */
    @Override
    public void sendWifiCommand(BoardCommand.WifiCommand fileCommand) {
        switch (fileCommand) {
            case read_wifi:
                sendRawCommand("29#RD*");
                break;
            case removewifi:
                sendRawCommand("28#RM*");
                break;
            case request_for_wificredential:
                sendMessageAck("33#REQ*");
                break;
            default:
                break;
        }
    }

    /**
     * boardtype resets the manager, and fasterstatus and slowerstatus start or stop its Pro status
     * handler; none of these three writes a frame. They need a manager, because they call it
     * without a null check. A null action throws from the switch.
     */
    @Override
    public void sendBoardAction(BoardCommand.BoardAction boardAction) {

        switch (boardAction) {
            case dfu:
                sendRawCommand("2#*");
                break;
            case reboot:
                sendRawCommand("3#*");
                break;
            case boardtype:
                BleDeviceManager.getInstance().reset();
                break;
            case battery:
                sendRawCommand("4#*");
                break;
            case lock:
                sendRawCommand("5#*");
                break;
            case gohomescreen:
                sendRawCommand("15#*");
                break;
            case enable_buzzer:
                sendRawCommand("11#1*");
                break;
            case disable_buzzer:
                sendRawCommand("11#0*");
                break;
            case promotion:
                sendRawCommand("26#ISRG*");
                break;
            case fasterstatus:
                BleDeviceManager.getInstance().startProStatusHandler();
                break;
            case slowerstatus:
                BleDeviceManager.getInstance().stopProStatusHandler();
                break;
            case soundon:
                sendMessageAck("31#BT*");
                break;
            case soundoff:
                sendMessageAck("31#BF*");
                break;
        }
    }

    @Override
    public void sendFen(String fen, String fenType) {
    }

    /**
     * Requires a manager instance, because firmwareVersion is read without a null check. The version
     * is parsed again on every call.
     */
    @Override
    public void sendLedState(BoardCommand.LedCommand ledCommand) {
        String versionNumber = BleDeviceManager.getInstance().firmwareVersion;
        int intval = BoardCommand.parseVersionNumber(versionNumber);

        Log.d(logTag, "sendProNewCommand: intval = "+intval);

        // boards reporting version 2241 or 224 get no LED commands
        if (intval != 2241 && intval != 224) {
            switch (ledCommand) {
                case redled:
                    sendRawCommand("26#ISR*");
                    break;
                case greenled:
                    sendRawCommand("26#ISG*");
                    break;
                case playledoff:
                    sendRawCommand("27#po*");
                    break;
                case boardstatus:
                    sendRawCommand("30#R*");
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void sendBoardReset(String path) {
        //not using for pro
    }

    @Override
    public void sendMessageAck(String path) {
        sendRawCommand(path);
    }

    /**
     * For board53 "abc" the queued frame is "0#abc*".
     */
    @Override
    public void sendInvalidMove(String board53) {
        String path = "0#" + board53 + "*";
        sendRawCommand(path);
    }

    /**
     * Calls enqueueWrite directly rather than sendRawCommand, so the frame holding the credential
     * is not logged. For SSID "n" and credential "c" the frame is "24#n,c*".
     */
    @Override
    public void sendWifiDataToBoard(String wifissid, String wificredential) {
        if (BleDeviceManager.getInstance() != null) {
            BleDeviceManager.getInstance().enqueueWrite("24#" + wifissid + "," + wificredential + "*");
        }
    }

    /**
     * Always reports busy, unlike the Board and Text senders, which report false.
     */
    @Override
    public boolean isBusy() {
        return true;
    }

    @Override
    public void sendBoardSetting(String path, BoardCommand.SettingType settingType) {

    }

    /**
     * Events that every sender's sendGameCommand receives; each sender decides which values become
     * frames.
     */
    public enum GameEvent {
        white_win,
        black_win,
        draw,
        liveGame,
        check
    }
}
