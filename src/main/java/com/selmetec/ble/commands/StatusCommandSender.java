/*
 * Drives status-protocol boards. It queues typed chunks and Pro-style frames through the manager,
 * and it calls UART handler methods for reads, speed, buzzer, Wi-Fi and reconnects. LED, game and
 * move output goes through sendWriteCommand, while file, Wi-Fi and most board-action frames go
 * through sendProCommand and enqueueWrite. The shared instance keeps three pieces of state: the
 * last LED state, used to skip repeats; a polling flag, so the faster-status frame goes out once;
 * and the game mode, where 11 suppresses move output. Every write path uses the manager without a
 * null check.
 */
package com.selmetec.ble.commands;

import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.selmetec.ble.handler.BoardGattHandler3;
import com.selmetec.ble.message.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class StatusCommandSender extends BoardCommand implements BoardCommandSink {
    /**
     * The last state sendLedState passed on. It is updated even for states that sendInfoLed
     * ignores.
     */
    private LedCommand lastLedState;
    private static StatusCommandSender instance;

    /**
     * Set once the faster-status frame has gone out. The readboardconfig, slowerstatus and
     * stoppreading actions clear it, so the next fasterstatus sends again.
     */
    private boolean statusPolling;

    private int gameMode;

    /**
     * Creates the sender on the first call and returns the same object afterwards, so the LED,
     * polling and game-mode state is shared by all callers of getInstance.
     */
    public static BoardCommand getInstance() {
        if (instance == null) {
            instance = new StatusCommandSender();
        }
        return instance;
    }

    private void requestBoardRead() {
        BleDeviceManager.getInstance().getUartService().uartHandler.onReady();
    }

    private void sendBoardSpeed(String speed) {
        BleDeviceManager.getInstance().getUartService().uartHandler.writeSpeedConfig(speed);
    }

    private void sendBuzzerSetting(String data) {
        BleDeviceManager.getInstance().getUartService().uartHandler.writeBuzzerData(data);
    }

    /**
     * Splits command with splitIntoChunks at size 500 and queues each chunk with the same
     * commandType. The types used here are 1 for commands prefixed E:, M: and S:, 2 for plain
     * moves and paths, 3 for the R: LED commands, and 4 for moves with a nonzero captureType.
     */
    private void sendWriteCommand(String command, int commandType) {
        Log.d("SelmetecStatusHandler", " GOING WRITE COMMAND: command = " + command + " command type = " + commandType);
        List<String> chunks = splitIntoChunks(command, 500);

        for (String chunk : chunks) {
            BleDeviceManager.getInstance().enqueueSwapData(new BoardGattHandler3.QueuedCommand(chunk, commandType));
        }

    }

    private void sendProCommand(String command) {
        Log.d("SelmetecStatusHandler", "sendProCommand: command = " + command);
        BleDeviceManager.getInstance().enqueueWrite(command);
    }

    private void sendWifiCredentials(String ssId, String pass) {
        BleDeviceManager.getInstance().getUartService().uartHandler.writeWifiDetails(ssId, pass);
    }

    public void sendInvalidLed(String path) {
        Log.d("SelmetecStatusHandler", "sendInValidLed: path = " + path);
        sendWriteCommand("E:" + path, 1);
    }

    /**
     * Colour and play-off states go through the typed chunk queue, while stopstatus and startgame
     * are sent as plain "14#" frames through enqueueWrite. Any other state sends nothing.
     */
    public void sendInfoLed(LedCommand ledCommand) {
        Log.d("SelmetecStatusHandler", "sendInfoLed:  = " + ledCommand);
        switch (ledCommand) {
            case greenled:
                sendWriteCommand("R:ISG", 3);
                break;
            case redled:
                sendWriteCommand("R:ISR", 3);
                break;
            case yellowled:
                sendWriteCommand("R:ISRG", 3);
                break;
            case playledoff:
                sendWriteCommand("S:po", 1);
                break;
            case stopstatus:
                BleDeviceManager.getInstance().enqueueWrite("14#3*");
                break;
            case startgame:
                BleDeviceManager.getInstance().enqueueWrite("14#1*");
                break;
            default:
                break;
        }
    }

    public void sendValidLed(String data) {
        Log.d("SelmetecStatusHandler", "sendValidLed: send data = " + data);
        sendWriteCommand("M:" + data, 1);
    }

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
     * check appends data directly after "S:ck", so data "x" gives "S:ckx" and null data gives
     * "S:cknull". Null events and liveGame send nothing.
     */
    @Override
    public void sendGameCommand(ProCommandSender.GameEvent command, String data) {

        Log.d("SelmetecStatusHandler", "sendGameCommand: = " + command);

        if (command != null) {
            switch (command) {
                case white_win:
                    sendWriteCommand("S:wt", 1);
                    break;
                case black_win:
                    sendWriteCommand("S:bl", 1);
                    break;
                case draw:
                    sendWriteCommand("S:dw", 1);
                    break;
                case check:
                    sendWriteCommand("S:ck" + data, 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Game mode 11 sends nothing. On a non-Pro device with moveType other than 2, the raw move is
     * queued as type 2 when captureType is 0 and as type 4 otherwise. moveType 2 or a Pro device
     * sends end as an "M:" command instead, so end "t" becomes "M:t". The result is always null.
     */
    @Override
    public ArrayList<String> getPathToMakeMove(String currentFen, String move, String start, String end, int moveType, int captureType) {
        Log.d("SelmetecStatusHandler", "getPathToMakeMove: "+move);

        // no move is sent to the board in game mode 11
        if (11 != gameMode) {
            if (2 != moveType && !BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                if (captureType == 0) {
                    sendWriteCommand(move, 2);
                } else {
                    sendWriteCommand(move, 4);
                }
            } else {
                sendValidLed(end);
            }
        }

        return  null;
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
        Log.d("SelmetecStatusHandler", "sendCommand: "+command);
    }

    /**
     * Applies the same mode-11 suppression as getPathToMakeMove; in other modes path is sent as an
     * "M:" command.
     */
    @Override
    public void sendMoveLed(String path) {
        if (11 != gameMode) {
            sendValidLed(path);
        }
    }

    @Override
    public void sendFileCommand(FileCommand fileCommand) {
        Log.d("SelmetecStatusHandler", "sendBleCommand:  = " + fileCommand);
        switch (fileCommand) {
            case fileuplodcompleted:
                sendProCommand("35#*");
                break;
            case openfile_buffer:
                sendProCommand("36#OPEN*");
                break;
            case delete_existing_file:
                sendProCommand("32#DBLEF*");
                break;
            default:
                break;
        }

    }

    @Override
    public void sendFirmwareUrl(String firmwarePath) {
        BleDeviceManager.getInstance().enqueueWrite(firmwarePath);
    }

    @Override
    public void reconnectBoard() {

        BleDeviceManager.getInstance().getUartService().uartHandler.reset();
    }

    /**
     * Hints and threats become the same "M:" command; showBackGroundColor is ignored.
     */
    @Override
    public void sendHintOrThreat(String bestMove, boolean showBackGroundColor) {
        Log.d("SelmetecStatusHandler", "showHintAndThreat: = " + bestMove);
        sendValidLed(bestMove);
    }

    /**
     * Queues only move, as type 2; path is not sent.
     */
    @Override
    public ArrayList<String> sendPathToBoard(String path, String move) {
        Log.d("SelmetecStatusHandler", "getPathToAutoReset:  send path =");
        sendWriteCommand(move, 2);
        return null;
    }

    @Override
    public void sendWifiCommand(WifiCommand fileCommand) {
        Log.d("SelmetecStatusHandler", "sendWifiCommands:  = " + fileCommand);
        switch (fileCommand) {
            case removewifi:
                sendProCommand("28#RM*");
                break;
            case scan_for_wifi_on_board:
                sendProCommand("33#SC*");
                break;
            case request_for_wificredential:
                sendProCommand("33#REQ*");
                break;
            case get_wifi_connection_result:
                sendProCommand("34#REQ*");
                break;
            case test_wifi_connection:
                sendProCommand("34#TEST*");
                break;
            default:
                break;
        }
    }

    /**
     * fasterstatus sends "30#500*" only when polling is not already set. Two fasterstatus calls in
     * a row send one frame, while fasterstatus, slowerstatus, fasterstatus sends "30#500*",
     * "30#2000*", "30#500*". readboardconfig clears the flag and asks the UART handler to read
     * instead of writing. A null action throws from the switch, and unlisted actions send nothing.
     */
    @Override
    public void sendBoardAction(BoardAction boardAction) {

        Log.d("SelmetecStatusHandler", "sendCommand: " + boardAction);
        switch (boardAction) {
            case dfu:
                sendProCommand("2#*");
                break;
            case fasterstatus:
                if (!statusPolling) {
                    statusPolling = true;
                    sendProCommand("30#500*");
                }
                break;
            case readboardconfig:
                statusPolling = false;
                requestBoardRead();
                break;
            case slowerstatus:
                statusPolling = false;
                sendProCommand("30#2000*");
                break;
            case stoppreading:
                statusPolling = false;
                sendProCommand("14#3*");
                break;
            case lock:
                sendProCommand("5#*");
                break;
            case swap:
                sendProCommand("100#SWAP*");
                break;
            case neo:
                sendProCommand("100#Neo*");
                break;
        }
    }

    @Override
    public void setGameMode(int gameMode) {
        Log.d("SelmetecStatusHandler", "setGameMode: game mode = " + gameMode);
        this.gameMode = gameMode;
    }

    /**
     * Only appends the fen to the error log; nothing is sent to the board.
     */
    @Override
    public void sendFen(String fen, String boardType) {
        ErrorLogger.getInstance().appendLog("Sqf-status - > fen - " + fen);
    }

    /**
     * Forwards a state to sendInfoLed only when it differs from the previous one, and the first
     * call always forwards. greenled, greenled sends once, while greenled, redled, greenled sends
     * three times.
     */
    @Override
    public void sendLedState(LedCommand ledCommand) {
        Log.d("SelmetecStatusHandler", "sendProNewCommand: = " + ledCommand);
        if (lastLedState == null || ledCommand != lastLedState) {
            lastLedState = ledCommand;
            sendInfoLed(ledCommand);
        }
    }

    @Override
    public void sendBoardReset(String pathCommand) {
    }

    @Override
    public void sendMessageAck(String path) {
    }

    /**
     * board53 becomes a type-1 "E:" command, so "abc" is queued as "E:abc".
     */
    @Override
    public void sendInvalidMove(String board53) {
        Log.d("SelmetecStatusHandler", "sendInvalid: " + board53);
        sendInvalidLed(board53);
    }

    @Override
    public void sendWifiDataToBoard(String writeWifiSSID, String password) {
        Log.d("SelmetecStatusHandler", "sendWifiDataToBoard: = " + writeWifiSSID);
        sendWifiCredentials(writeWifiSSID, password);
    }

    @Override
    public boolean isBusy() {
        return true;
    }

    /**
     * Speed and buzzer settings go unchanged to dedicated UART handler writers. A null settingType
     * throws from the switch.
     */
    @Override
    public void sendBoardSetting(String path, SettingType settingType) {
        Log.d("SelmetecStatusHandler", "boardSetting:  = " + path);

        switch (settingType) {
            case boardspeed:
                sendBoardSpeed(path);
                break;
            case buzzer:
                sendBuzzerSetting(path);
                break;
        }
    }
}
