/*
 * Turns the app's game, file, Wi-Fi, LED and board actions into short text commands and hands them
 * to the BLE layer. Most commands are fixed strings shaped like "number#payload*". Most go through
 * sendMessageAck, which passes them to the UART handler's sendSwapCommand. Hint, move-LED and
 * Wi-Fi strings go through BleDeviceManager.enqueueWrite instead, invalid-move marks go through
 * the handler's enqueueCommand, and move paths go through writePath in chunks. One lazily created
 * instance is shared. Its only state is the game mode from setGameMode, which getPathToMakeMove
 * checks before it sends anything.
 */
package com.selmetec.ble.commands;

import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;

import java.util.ArrayList;

public class BoardCommandSender2 extends BoardCommand implements BoardCommandSink {
    private static final String TAG = BoardCommandSender2.class.getSimpleName();
    /**
     * Shared instance returned by getInstance; it is created on first use and kept for the life of
     * the process.
     */
    private static BoardCommandSender2 instance;
    /**
     * Last value given to setGameMode, 0 until then; a value of 11 makes getPathToMakeMove send
     * nothing.
     */
    private int mode;

    public static BoardCommand getInstance() {
        if (instance == null) {

            instance = new BoardCommandSender2();
        }
        return instance;
    }

    @Override
    public String getFirmwareVersion() {
        // Stays null when any call in the chain below throws, so callers get null rather than an
        // exception.
        String deviceAddress = null;
        try {
            deviceAddress = BleDeviceManager.getInstance().getUartService().uartHandler.getDeviceAddress();
        } catch (Exception e) {

        }
        return deviceAddress;
    }

    @Override
    public void sendGameCommand(ProCommandSender.GameEvent command, String data) {
        // A null command sends nothing; any enum value other than the four listed sends "15#*".
        if (command != null)
            switch (command) {
                case black_win:
                    sendMessageAck("27#bl*");
                    break;
                case white_win:
                    sendMessageAck("27#wt*");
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

    @Override
    public ArrayList<String> getPathToMakeMove(String keypath, String path, String fen, String pathQueries, int numberOfPath, int version) {
        // With mode 11 nothing is written and null is returned. Otherwise there are two outcomes.
        // When numberOfPath is 2 or the connected device passes the BoardUtil check, pathQueries
        // goes out as a "25#...*" LED command and null is returned. In every other case only path
        // is sent, in chunks, and comes back as a one-element list; for example, mode 0 and
        // numberOfPath 1 on another board returns [path].
        if (mode != 11) {
            if (2 == numberOfPath || (BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice))) {
                sendMoveLed(pathQueries);
            } else {
                ArrayList<String> pathArray = new ArrayList<>();
                pathArray.add(path);
                // This check guards only the send loop; the one-element list is returned either
                // way.
                if (BleDeviceManager.getInstance() != null)
                    for (int i = 0; i < pathArray.size(); i++) {
                        sendChunked(pathArray.get(i));
                    }
                return pathArray;
            }
        }
        return null;
    }

    @Override
    public boolean canHandleCommand(String command) {
        // Always false, whatever the command.
        return false;
    }

    @Override
    public void setMoveHintsEnabled(boolean moveHintsEnabled) {

    }

    @Override
    public void sendRawCommand(String command) {

    }

    @Override
    public void sendMoveLed(String led) {

        // Reuses the hint path, so an LED string "abc" is written through
        // BleDeviceManager.enqueueWrite as "25#abc*".
        sendHintOrThreat(led, true);
    }

    @Override
    public void sendFileCommand(FileCommand command) {
        // Constants without a case send nothing.
        switch (command) {
            case openfile_buffer:
                sendMessageAck("36#OPEN*");
                break;
            case delete_existing_file:
                sendMessageAck("32#DBLEF*");
                break;
            case fileuplodcompleted:
                sendMessageAck("35#*");
                break;
            default:
                break;
        }
    }

    @Override
    public void sendFirmwareUrl(String url) {
        // The URL is passed on as is, with no number prefix or "*" terminator added.
        sendMessageAck(url);
    }

    @Override
    public void reconnectBoard() {

    }

    @Override
    public void sendHintOrThreat(String path, boolean sendHint) {
        if (BleDeviceManager.getInstance() != null) {
            // Frames the path, so "abc" becomes "25#abc*".
            String command = "25#" + path + "*";
            Log.d(TAG, "showHintAndThreat:  = " + command);
            BleDeviceManager.getInstance().enqueueWrite(command);
        }
    }

    @Override
    public ArrayList<String> sendPathToBoard(String source, String path) {


        ArrayList<String> pathArray = new ArrayList<>();
        pathArray.add(path);
        if (BleDeviceManager.getInstance() != null) {
            // Unlike getPathToMakeMove, this clears BleDeviceManager's pending commands before
            // writing the new path.
            BleDeviceManager.getInstance().clearPendingCommands();
            for (int i = 0, pathArraySize = pathArray.size(); i < pathArraySize; i++) {
                String s = pathArray.get(i);

                sendChunked(s);
            }
        }
        return pathArray;
    }

    // Paths are written to the board in chunks of at most 500 characters
    private void sendChunked(String path) {

        if (BleDeviceManager.getInstance() != null) {

            // splitIntoChunks is given 500 as the limit, and each piece is passed to writePath in
            // list order.
            for (String s : splitIntoChunks(path, 500)) {
                BleDeviceManager.getInstance().getUartService().uartHandler.writePath(s);
            }
        }
    }

    @Override
    public void sendWifiCommand(WifiCommand command) {
        // Constants without a case send nothing.
        switch (command) {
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
    public void sendBoardAction(BoardAction action) {
        // Constants without a case send nothing.
        switch (action) {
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
            default:
                break;
        }
    }

    @Override
    public void setGameMode(int mode) {
        // Read only by getPathToMakeMove in this class.
        this.mode = mode;
    }

    @Override
    public boolean isBusy() {
        // Always reports busy, whatever state the board is in.
        return true;
    }

    @Override
    public void sendFen(String fen, String hints) {

    }

    @Override
    public void sendBoardSetting(String setting, SettingType type) {

    }

    @Override
    public void sendLedState(LedCommand command) {
        // Constants without a case send nothing.
        switch (command) {
            case startgame:
                sendMessageAck("14#1*");
                break;
            case stopstatus:
                sendMessageAck("14#3*");
                break;
            case playledoff:
                sendMessageAck("27#po*");
                break;
            default:
                break;
        }

    }

    @Override
    public void sendBoardReset(String resetReason) {
        // Only logs the reason; nothing is written to the board.
        Log.d(TAG, "startGame: command = " + resetReason);
    }

    @Override
    public void sendMessageAck(String message) {
        Log.d(TAG, "sendSwapCommand: = " + message);
        // When there is no UART service the message is dropped without any error.
        if (BleDeviceManager.getInstance().getUartService() != null) {

            BleDeviceManager.getInstance().getUartService().uartHandler.sendSwapCommand(message);

        }
    }

    @Override
    public void sendInvalidMove(String keypath) {
        if (BleDeviceManager.getInstance() != null) {
            // Framed the same way as hints but with prefix 0, so keypath "abc" becomes "0#abc*".
            final String command = "0#" + keypath + "*";
            Log.d(TAG, "sendInvalid:  = " + command);
            // Unlike sendHintOrThreat, this goes through the handler's enqueueCommand rather than
            // BleDeviceManager.enqueueWrite.
            BleDeviceManager.getInstance().getUartService().uartHandler.enqueueCommand(command);
        }
    }


    @Override
    public void sendWifiDataToBoard(String networkSSID, String networkPass) {
        // SSID and password are joined with a comma inside one "24#...*" frame. Only the SSID
        // reaches the log.
        final String command = "24#" + networkSSID + "," + networkPass + "*";
        Log.d(TAG, "sendWifiDataToBoard: ssid = " + networkSSID);
        BleDeviceManager.getInstance().enqueueWrite(command);
    }



}
