package com.selmetec.ble.commands;

import java.util.ArrayList;

/**
 * One sink is chosen per board and firmware by BoardCommand.selectCommandForVersion.
 * Implementations may ignore calls they do not support; FenBoardManager, for one, returns null
 * from both path methods.
 */
public interface BoardCommandSink {

    boolean canHandleCommand(String command);
    void setGameMode(int i);
    void sendInvalidMove(String move);
    void sendFileCommand(BoardCommand.FileCommand command);
    ArrayList<String> getPathToMakeMove(String move, String move1, String turncolor, String sanMove, int isCompMove, int piececount);
    void sendBoardAction(BoardCommand.BoardAction boardAction);
    void sendFen(String fen, String scoreString);
    void setMoveHintsEnabled(boolean enabled);
    void sendWifiCommand(BoardCommand.WifiCommand wifiCommands);
    void sendMoveLed(String move);
    String getFirmwareVersion();

    boolean isBusy();

    ArrayList<String> sendPathToBoard(String path, String turncolor);

    void sendBoardReset(String resetReason);

    void sendBoardSetting(String settingValue, BoardCommand.SettingType boardSetting);

    void sendFirmwareUrl(String firmwareUrl);

    void sendMessageAck(String value);

    void reconnectBoard();

    void sendHintOrThreat(String bestmove, boolean isHint);

    void sendWifiDataToBoard(String wifiId, String wifiPass);

    void sendLedState(BoardCommand.LedCommand command);

    void sendGameCommand(ProCommandSender.GameEvent gameEvent, String move);

    void sendRawCommand(String text);
}
