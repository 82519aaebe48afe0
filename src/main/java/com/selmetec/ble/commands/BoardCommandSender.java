/*
 * Translates app board requests into command frames and writes them over the manager's UART
 * service. A single lazily created instance holds the game mode, which gates move output, and a
 * pending command that canHandleCommand falls back to. Fixed frames go through sendMessageAck and
 * the handler's sendSwapCommand. Raw moves and paths go through sendToBoard and writePath,
 * invalid-move frames go through enqueueCommand, and Wi-Fi credentials go through the manager's
 * enqueueWrite. Writes made while the manager or UART service is absent are dropped silently,
 * except in sendWifiDataToBoard and getPathToMakeMove, which read the manager without a null
 * check.
 */
package com.selmetec.ble.commands;

import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;

import java.util.ArrayList;

/**
 * Sends commands to the board through the BLE UART service.
 */

public class BoardCommandSender extends BoardCommand implements BoardCommandSink {

    private static final String logTag = "d";
    /**
     * Sent by canHandleCommand in place of a null argument.
     */
    private String pendingCommand;
    private int errorCount = 0;

    private static BoardCommandSender instance;
    /**
     * Stored by setGameMode and read by getPathToMakeMove. It is 0 until setGameMode is first
     * called, and the value 11 suppresses move output.
     */
    private int gameMode;

    /**
     * Creates the sender on the first call and returns that same object afterwards, so a game mode
     * set through one caller is seen by every caller of getInstance.
     */
    public static BoardCommand getInstance() {
        if (instance == null) {
            instance = new BoardCommandSender();
        }

        return instance;
    }

    /**
     * Checks only that the manager exists. sendToBoard repeats that check and also requires the
     * UART service, so a missing service drops the command without error.
     */
    private void sendIfBoardConnected(String command) {
        if (BleDeviceManager.getInstance() != null) {
            sendToBoard(command);
        }
    }

    private void sendToBoard(String command) {
        if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().getUartService() != null) {
            BleDeviceManager.getInstance().getUartService().uartHandler.writePath(command);
        }
    }

    /**
     * Returns whatever the UART handler's getDeviceAddress gives. Any exception along the chain,
     * such as a missing manager or service, is swallowed and null is returned.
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

    /**
     * A null event sends nothing. liveGame, the only event not listed, falls to the default frame
     * "15#*".
     */
    @Override
    public void sendGameCommand(ProCommandSender.GameEvent command, String data) {
        if (command != null) {
            switch (command) {
                case white_win:
                    sendMessageAck("27#wt*");
                    break;
                case black_win:
                    sendMessageAck("27#bl*");
                    break;
                case draw:
                    sendMessageAck("27#dw*");
                    break;
                case check:
                    sendMessageAck("27#ck*");
                    break;
                default:
                    sendMessageAck("15#*");
                    break;
            }
        }
    }


    /**
     * Game mode 11 sends nothing. Otherwise, when moveType is not 2 and the connected device is
     * not a SelmeTec Pro, move is written unchanged through writePath; moveType 2 or a Pro device
     * passes end to sendMoveLed instead. In any mode other than 11 the manager must exist, because
     * connectedDevice is read without a null check. The result is always null.
     */
    @Override
    public ArrayList<String> getPathToMakeMove(String currentFen, String move, String start, String end, int moveType, int captureType) {

        // no move is sent to the board in game mode 11
        if (11 != gameMode) {
            if (2 != moveType && !BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                Log.d(logTag, "send error data = : " + errorCount);
                sendIfBoardConnected(move);
            } else {
                sendMoveLed(end);
            }
        }

        return  null;
    }

    /**
     * Returns true whenever there was something to send, either command or, when that is null,
     * pendingCommand, even if no board is present and the write is dropped. Only when both are
     * null does it return false.
     */
    @Override
    public boolean canHandleCommand(String command) {
        if (command != null) {
            sendIfBoardConnected(command);
        } else if(pendingCommand != null) {
            sendIfBoardConnected(pendingCommand);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void setMoveHintsEnabled(boolean enabled) {

    }


    @Override
    public void sendRawCommand(String command) {
        sendMessageAck(command);
    }

    @Override
    public void sendMoveLed(String move) {

    }

    /**
     * A null fileCommand throws NullPointerException from the enum switch, and unlisted values
     * send nothing. The Wi-Fi, board-action, LED and setting switches below behave the same way.
     */
    @Override
    public void sendFileCommand(FileCommand fileCommand) {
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
    public void sendFirmwareUrl(String url) {
        sendMessageAck(url);
    }

    @Override
    public void reconnectBoard() {

    }

    @Override
    public void sendHintOrThreat(String fen, boolean isThreat) {

    }

    /**
     * Writes path unchanged through writePath and ignores moveType; the result is always null.
     */
    @Override
    public ArrayList<String> sendPathToBoard(String moveType, String path) {
        sendIfBoardConnected(path);

        return null;

    }

    @Override
    public void sendWifiCommand(WifiCommand fileCommand) {
        switch (fileCommand) {
            case removewifi:
                sendMessageAck("28#RM*");
                break;
            case scan_for_wifi_on_board:
                sendMessageAck("33#SC*");
                break;
            case request_for_wificredential:
                sendMessageAck("33#REQ*");
                break;
            case get_wifi_connection_result:
                sendMessageAck("34#REQ*");
                break;
            case test_wifi_connection:
                sendMessageAck("34#TEST*");
                break;
            default:
                break;
        }
    }

    @Override
    public void sendBoardAction(BoardAction boardAction) {

        switch (boardAction) {
            case dfu:
                sendMessageAck("2#*");
                break;
            case battery:
                sendMessageAck("4#*");
                break;
            case lock:
                sendMessageAck("5#*");
                break;
            case swap:
                sendMessageAck("100#SWAP*");
                break;
            case neo:
                sendMessageAck("100#Neo*");
                break;
            case soundon:
                sendMessageAck("31#BT*");
                break;
            case soundoff:
                sendMessageAck("31#BF*");
                break;
            case boardrestreason:
                sendMessageAck("0#RR*");
                break;
            default:
                break;
        }
    }

    @Override
    public void setGameMode(int gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public void sendFen(String fen, String black53) {

    }

    @Override
    public void sendLedState(LedCommand ledCommand) {
        switch (ledCommand) {
            case startgame:
                sendMessageAck("14#1*");
                break;
            default:
                break;
        }
    }

    @Override
    public void sendBoardReset(String pathCommand) {
        Log.d(logTag, " startGame: command = " + pathCommand);
    }

    /**
     * Every fixed frame in this class, plus raw commands and firmware URLs, reaches the board here
     * through sendSwapCommand rather than the writePath route sendToBoard uses.
     */
    @Override
    public void sendMessageAck(String path) {
        Log.d(logTag, "sendSwapCommand: = " + path);
        if (BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().getUartService() != null) {
            BleDeviceManager.getInstance().getUartService().uartHandler.sendSwapCommand(path);
        }
    }

    /**
     * Frames board53 as "0#" + board53 + "*" and queues it with enqueueCommand rather than writing
     * it directly. For example, board53 "abc" becomes "0#abc*".
     */
    @Override
    public void sendInvalidMove(String board53) {
        if (BleDeviceManager.getInstance() != null) {
            String path = "0#" + board53 + "*";
            Log.d(logTag, "sendInvalid:  = " + path);
            if(BleDeviceManager.getInstance().getUartService() != null) {
                BleDeviceManager.getInstance().getUartService().uartHandler.enqueueCommand(path);
            }

        }
    }

    /**
     * Builds "24#" + SSID + "," + password + "*" and logs only the SSID. The manager must exist,
     * since it is used without a null check.
     */
    @Override
    public void sendWifiDataToBoard(String writeWifiSSID, String password) {
        String path = "24#" + writeWifiSSID + "," + password + "*";
        Log.d(logTag, "sendWifiDataToBoard: = " + writeWifiSSID);
        BleDeviceManager.getInstance().enqueueWrite(path);
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void sendBoardSetting(String path, SettingType settingType) {
        switch (settingType) {
            case boardspeed:
                sendBoardSpeedSetting(path);
                break;
            case buzzer:
                sendBuzzerCommand(path);
                break;
        }
    }

    private void sendBoardSpeedSetting(String path) {
        Log.d(logTag, "sendBoardSpeedSetting: speed config = " + path);
        Log.d(logTag, "sendBoardSpeedSetting: speed config");
        if (path.equals("0")) {

        }

        if (path.equals("1")) {

        }

        if (path.equals("2")) {
        }

        if (path.equals("3")) {
        }
    }

    private void sendBuzzerCommand(String mode) {
        Log.d(logTag, "sendBuzzerData:");

    }

}
