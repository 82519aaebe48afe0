package com.selmetec.squareoffpro;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.BoardCommandSink;
import com.selmetec.util.BoardStateUtil;

import java.util.List;

/**
 * The square LEDs of a board that reports its status (Pro): hints, threats, the info LED and the
 * guide that leads the user back to the game position. Frames go out through the command sink of
 * the board's firmware version. Status reports come every half second or so, so one guide is sent once until it changes
 * or the LEDs are cleared or reset.
 */
public class ProBoardManager {

    private static ProBoardManager instance;
    private String lastGuide;

    public static synchronized ProBoardManager getInstance() {
        if (instance == null) {
            instance = new ProBoardManager();
        }
        return instance;
    }

    private BoardCommandSink sink() {
        return BoardCommand.selectCommandForVersion(BleDeviceManager.getInstance().firmwareVersion);
    }

    public void setMode(int mode) {
        sink().setGameMode(mode);
    }

    public void setLed(BoardCommand.LedCommand command) {
        sink().sendLedState(command);
    }

    /** hint: the squares of a move, e.g. "e2e4". */
    public void showHint(String hint) {
        sink().sendHintOrThreat(hint, true);
    }

    /** threat: the king's square and the squares of the pieces that give check. */
    public void showThreat(String threat) {
        sink().sendHintOrThreat(threat, false);
    }

    /**
     * The board differs from the game on the changed squares (changedMove: the same squares as one
     * string, adjusted for castling). When they all belong to the last move, that move is lit for
     * the user to copy; otherwise the changed squares are lit as wrong.
     */
    public void showMoveGuide(String changedMove, List<Integer> changedSquares, String fen, String boardStatus,
                              chesspresso.move.Move lastMove, String lastMoveToSend) {
        String move = lastMove != null ? MoveHelper.squaresOf(lastMove) : lastMoveToSend;
        boolean partOfMove = move != null && MoveHelper.containsSquares(move, changedMove);
        String guide = partOfMove ? move : BoardStateUtil.getInstance().toMoveString(changedSquares);
        if (guide.equals(lastGuide)) {
            return;
        }
        lastGuide = guide;
        if (partOfMove) {
            sink().sendMoveLed(guide);
        } else {
            sink().sendInvalidMove(guide);
        }
    }

    /** Lights no square. */
    public void clear() {
        lastGuide = null;
        sink().sendMoveLed("");
    }

    /** Forgets the guide last sent, so that the next one goes out even if it is the same. */
    public void reset() {
        lastGuide = null;
    }
}
