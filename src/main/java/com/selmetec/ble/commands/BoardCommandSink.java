/*
 * Contract that every board command sender fulfils. The abstract methods do the work, and the
 * default methods are alternate names that forward to them, so an implementer writes only the
 * abstract set and every alias follows its behavior.
 */
package com.selmetec.ble.commands;

import java.util.ArrayList;

public interface BoardCommandSink {

    boolean canHandleCommand(String command);
    void setGameMode(int gameMode);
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

    /**
     * FenBoardManager returns null from this method and from getPathToMakeMove, so callers must
     * handle a null list.
     */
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

    // Other names the screens use for the methods above.
    default void send(BoardCommand.BoardAction boardAction) { sendBoardAction(boardAction); }
    default void send(BoardCommand.LedCommand command) { sendLedState(command); }
    /**
     * The String overloads of send, sendCommand, sendRaw and sendFileCommand all go to
     * sendRawCommand, so they write whatever that implementation writes; FenBoardManager's version
     * only logs.
     */
    default void send(String text) { sendRawCommand(text); }
    default void sendAction(BoardCommand.BoardAction boardAction) { sendBoardAction(boardAction); }
    default void sendCommand(BoardCommand.LedCommand command) { sendLedState(command); }
    default void sendCommand(String text) { sendRawCommand(text); }
    default void sendRaw(String text) { sendRawCommand(text); }
    /**
     * A literal null argument is ambiguous between this overload and the FileCommand one and does
     * not compile, so cast it to pick one.
     */
    default void sendFileCommand(String text) { sendRawCommand(text); }
    default void sendLed(BoardCommand.LedCommand command) { sendLedState(command); }
    default void sendLedCommand(BoardCommand.LedCommand command) { sendLedState(command); }
    /**
     * With FenBoardManager, repeated calls write only once until another LED state is sent,
     * because its sendLedState skips a state equal to the last one.
     */
    default void startGame() { sendLedState(BoardCommand.LedCommand.startgame); }
    default void sendSetting(String settingValue, BoardCommand.SettingType boardSetting) { sendBoardSetting(settingValue, boardSetting); }
    default void setupPosition(String fen, String scoreString) { sendFen(fen, scoreString); }
    default void sendPosition(String fen, String scoreString) { sendFen(fen, scoreString); }
    default void sendAutoresetCommand(String path, String turncolor) { sendPathToBoard(path, turncolor); }
    default void sendPiecePath(String path, String turncolor) { sendPathToBoard(path, turncolor); }
    /**
     * This default passes the path as turncolor, with a null path. Implementations can override
     * it, and FenBoardManager does.
     */
    default void sendPath(String path) { sendPathToBoard(null, path); }
    default void highlightSquares(String move) { sendMoveLed(move); }
    default void showSquares(String bestmove, boolean isHint) { sendHintOrThreat(bestmove, isHint); }
    default void sendResetMove(String bestmove, boolean isHint) { sendHintOrThreat(bestmove, isHint); }
    default void sendGameMode(int mode) { setGameMode(mode); }
    /**
     * All four getters return the same value as getFirmwareVersion, which for FenBoardManager is
     * the UART handler's device address.
     */
    default String getMacId() { return getFirmwareVersion(); }
    default String getSerialNumber() { return getFirmwareVersion(); }
    default String getVersion() { return getFirmwareVersion(); }
    default String getDefaultFirmware() { return getFirmwareVersion(); }
    /**
     * Boards that are sent "25#" square frames report busy.
     */
    default boolean supportsMovePath() { return isBusy(); }
    /**
     * Take-back squares: the one-move-back squares as a hint, the two-moves-back squares as a
     * threat.
     */
    default void showLeds(String doubleBackwardLeds, String singleBackwardLeds) {
        // A null argument is skipped, and the threat is sent before the hint.
        if (doubleBackwardLeds != null) sendHintOrThreat(doubleBackwardLeds, false);
        if (singleBackwardLeds != null) sendHintOrThreat(singleBackwardLeds, true);
    }
}
