/*
 * Sends commands for boards that selectCommandForVersion routes here: SelmeTec Pro boards whose
 * firmware is neither 2.5.7 nor 3.0.5. Each request becomes a write through the shared
 * BleDeviceManager. Letter-prefixed text goes through writeCommand as typed
 * BoardGattHandler3.QueuedCommand items, "#"-framed commands go to the plain write queue, and
 * settings, Wi-Fi details and reconnects call the UART handler directly. The single instance keeps
 * the game mode, the last LED state and whether the faster status rate is on, and these gate later
 * calls.
 */
package com.selmetec.ble.commands;

import android.util.Log;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.selmetec.ble.handler.BoardGattHandler3;

import java.util.ArrayList;

public class FenBoardManager extends BoardCommand implements BoardCommandSink {

    private static FenBoardManager instance;
    private int gameMode;
    private boolean fasterStatusEnabled = false;
    private LedCommand lastLedState;
    /**
     * The instance is created on the first call and then shared, so its fields persist for the
     * life of the process.
     */
    public static BoardCommand getInstance() {
        if (instance == null) instance = new FenBoardManager();
        return instance;
    }

    @Override
    public String getFirmwareVersion() {

        String version = null;
        try
        {
            // Returns the UART handler's device address. Any exception along this chain, such as a
            // null link, gives null.
            version = BleDeviceManager.getInstance().getUartService().uartHandler.getDeviceAddress();
        } catch (Exception ignored){}
        return version;
    }
    @Override
    public void setGameMode(int gameMode) {
        Log.d("FENSupportBoardManager", "setGameMode: mode = "+gameMode);
        // Mode 11 turns off the move LEDs sent by getPathToMakeMove and sendMoveLed.
        this.gameMode = gameMode;
    }

    @Override
    public void sendLedState(LedCommand command)
    {
        // A state equal to the last one sent is dropped, so startgame twice in a row writes once.
        // A null command passes this check and then throws NullPointerException in sendInfoLed's
        // switch.
        Log.d("FENSupportBoardManager", "sendProNewCommand: = "+command);
        // to not send the same command frequently
        if(lastLedState == null || (command != lastLedState))
        {
            lastLedState = command;
            sendInfoLed(command);
        }

    }
    @Override
    public void sendGameCommand(ProCommandSender.GameEvent gameEvent, String bestmove) {


        Log.d("FENSupportBoardManager", "sendGameCommand: = "+gameEvent);
        if (gameEvent != null) {
            // A null event, or an event without a case, sends nothing.
            switch (gameEvent) {
                case draw:
                    writeCommand("S:dw", 1);
                    break;
                case black_win:
                    writeCommand("S:bl", 1);
                    break;
                case white_win:
                    writeCommand("S:wt", 1);
                    break;
                case check:

                    try {
                        // The check frame is delayed 400 ms on the calling thread, and an
                        // interrupt during the wait becomes a RuntimeException.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    writeCommand("S:ck" + bestmove, 1);
                    break;
            }
        }
    }

    @Override
    public ArrayList<String> getPathToMakeMove(String lastMove, String cord, String turncolor, String sanMove, int isCompMove, int pieceCount) {
        Log.d("FENSupportBoardManager", "getPathToMakeMove: "+cord);

        // On a non-Pro board outside mode 11, isCompMove 1 with pieceCount 3 writes cord as type
        // 4, and with pieceCount 0 as type 2. isCompMove 2 sends "M:" plus sanMove instead. The
        // method returns null in all cases.
        if(gameMode != 11) {
            if (2 == isCompMove || BoardUtil.isSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                sendValidLed(sanMove);
            } else {
                if (pieceCount == 0) {
                    writeCommand(cord, 2);
                } else {
                    writeCommand(cord, 4);
                }
            }
        }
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
    public void sendRawCommand(String command) {
        // This only logs, so each String alias in BoardCommandSink that forwards here sends
        // nothing to the board.
        Log.d("FENSupportBoardManager", "sendCommand: " + command);
    }
    @Override
    public void sendInvalidMove(String command) {
        Log.d("FENSupportBoardManager", "sendInvalid: "+command);
        sendInvalidLed(command);
    }

    @Override
    public void sendMoveLed(String move) {
        if(gameMode != 11)
        {
            sendValidLed(move);
        }
    }

    @Override
    public void sendFileCommand(FileCommand command) {

        Log.d("FENSupportBoardManager", "sendBleCommand: "+" = "+command);
        // A null command throws NullPointerException at the switch, as do the other enum switches
        // in this class except sendGameCommand's.
        switch (command) {
            case fileuplodcompleted:
                sendProCommand("35#*");
                break;
            case openfile_buffer:
                sendProCommand("36#OPEN*");
                break;
            case delete_existing_file:
                sendProCommand("32#DBLEF*");
                break;
        }
    }

    @Override
    public void sendBoardSetting(String settingValue, SettingType boardSetting)
    {
        Log.d("FENSupportBoardManager","boardSetting: "+" = "+settingValue);
        switch (boardSetting) {
            case buzzer:
                sendBuzzer(settingValue);
                break;
            case boardspeed:
                sendBoardSpeed(settingValue);
                break;
        }
    }

    @Override
    public void sendFirmwareUrl(String url) {
        Log.d("FENSupportBoardManager", "sendFirmwareUrl: ");
        // The URL goes to the plain write queue as given, with no "#" frame added.
        BleDeviceManager.getInstance().enqueueWrite(url);
    }

    @Override
    public void sendMessageAck(String position) {
    }
    @Override
    public void reconnectBoard() {

        BleDeviceManager.getInstance().getUartService().uartHandler.reset();
    }

    @Override
    public void sendHintOrThreat(String bestmove, boolean isHint) {
        Log.d("FENSupportBoardManager", "showHintAndThreat: = "+bestmove);
        if(isHint)
        {
            // Hints go out as "H:" and threats as "T:", each as type 1; "e2e4" as a hint writes
            // "H:e2e4".
            writeCommand("H:" + bestmove, 1);
        } else
        {
            writeCommand("T:" + bestmove, 1);
        }

    }

    @Override
    public ArrayList<String> sendPathToBoard(String path, String turncolor) {
        // turncolor is ignored and null is returned. The path is written as type 2, the same type
        // getPathToMakeMove uses when pieceCount is 0.
        writeCommand(path, 2);
        return null;
    }

    @Override
    public void sendPath(String path) {
        // This overrides the interface default so that the path travels in the first argument,
        // which is the one sendPathToBoard writes.
        sendPathToBoard(path, null);
    }

    @Override
    public void sendWifiCommand(WifiCommand command) {
        Log.d("FENSupportBoardManager", "sendWifiCommands:  = "+command);
        // read_wifi has no case and sends nothing.
        switch (command){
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
        }
    }

    @Override
    public boolean isBusy() {
        // Returns false, so the inherited supportsMovePath also answers false.
        return false;
    }

    @Override
    public void sendBoardAction(BoardAction action) {
        Log.d("FENSupportBoardManager", "sendCommand: " + action);
        // Actions without a case here, such as reboot or battery, send nothing.
        switch (action) {
            case dfu:
                sendProCommand("2#*");
                break;
            case readboardconfig:
                fasterStatusEnabled = false;
                readConfigFile();
                break;
            case fasterstatus:
                // The rate is raised only once: two fasterstatus calls write "30#500*" once. It is
                // sent again only after readboardconfig, slowerstatus or stoppreading clears the
                // flag.
                if(!fasterStatusEnabled) {
                    fasterStatusEnabled = true;
                    sendProCommand("30#500*");
                }
                break;
            case slowerstatus:
                fasterStatusEnabled = false;
                sendProCommand("30#2000*");
                break;
            case stoppreading:
                fasterStatusEnabled = false;
                // Recording stopstatus here makes a later sendLedState(stopstatus) do nothing
                // until a different LED state is sent.
                lastLedState = LedCommand.stopstatus;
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
    public void sendFen(String fen, String scoreString) {
        Log.d("FENSupportBoardManager","sendFenToBoard:");
        // The fen and score are joined as "F:<fen>|<score>" with type 10, and a null score is
        // written as the text "null".
        writeCommand(String.format("F:%s|%s", fen, scoreString), 10);
    }

    @Override
    public void sendBoardReset(String resetReason) {

    }

    public void sendInvalidLed(String invalidMove) {
        Log.d("FENSupportBoardManager", "sendInValidLed: "+" = "+invalidMove);
        writeCommand("E:" + invalidMove, 1);
    }

    public void sendValidLed(String move) {

        Log.d("FENSupportBoardManager", "sendValidLed: = "+move);
        writeCommand("M:" + move, 1);
    }

    /**
     * When called directly, this skips the repeat check in sendLedState.
     */
    public void sendInfoLed(LedCommand status) {

        Log.d("FENSupportBoardManager","sendInfoLed: = "+status);
        switch (status) {
            case greenled:
                // Green and red use type-3 frames and playledoff a type-1 frame, while the start
                // and stop states go to the plain queue. boardstatus and yellowled have no case
                // and send nothing.
                writeCommand("R:ISG", 3);
                break;
            case redled:
                writeCommand("R:ISR", 3);
                break;
            case playledoff:
                writeCommand("S:po", 1);
                break;
            case startgame:
                BleDeviceManager.getInstance().enqueueWrite("14#1*");
                break;
            case startgameasblack:
                BleDeviceManager.getInstance().enqueueWrite("14#1B*");
                break;
            case facetofacegame:
                BleDeviceManager.getInstance().enqueueWrite("14#1F*");
                break;
            case stopstatus:
                BleDeviceManager.getInstance().enqueueWrite("14#3*");
                break;
        }
    }

    private void readConfigFile() {
        Log.d("FENSupportBoardManager", "readConfigFile:");
        BleDeviceManager.getInstance().getUartService().uartHandler.onReady();
    }


    private void sendBoardSpeed(String configString) {
        //speed
        Log.d("FENSupportBoardManager","sendBoardSpeedSetting: "+"speed config");
        BleDeviceManager.getInstance().getUartService().uartHandler.writeSpeedConfig(configString);
    }

    private void sendBuzzer(String configString) {
        Log.d("FENSupportBoardManager","sendBuzzerData:");
        BleDeviceManager.getInstance().getUartService().uartHandler.writeBuzzerData(configString);
    }

    private void writeCommand(String command, int commandType) {
        Log.d("FENSupportBoardManager", " GOING WRITE COMMAND: " + "command = " + command + " command type = " + commandType);
        // The command is only queued with its type number; this method does not perform the write
        // itself.
        BleDeviceManager.getInstance().enqueueSwapData(new BoardGattHandler3.QueuedCommand(command, commandType));
    }

    private void sendProCommand(String command) {
  Log.d("FENSupportBoardManager", "sendProCommand: command = "+command);
        BleDeviceManager.getInstance().enqueueWrite(command);
    }

    private void sendWifiIdAndPass(String wifiId, String wifiPass) {
        // Only the Wi-Fi id is logged, but both values go to the UART handler.
        Log.d("FENSupportBoardManager", "sendWifiIdAndPass: " + " = " + wifiId);
        BleDeviceManager.getInstance().getUartService().uartHandler.writeWifiDetails(wifiId, wifiPass);
    }

    @Override
    public void sendWifiDataToBoard(String wifiId, String wifiPass) {
        {
            Log.d("FENSupportBoardManager", "sendWifiDataToBoard: = " + wifiId);
            sendWifiIdAndPass(wifiId, wifiPass);
        }
    }
}
