package com.dorvinex.chessapp.helper;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.pojo.GamePlay;
import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.ui.boardscreen.BaseBoardFragment;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.ble.commands.BoardCommandSink;

import java.util.ArrayList;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

/**
 * The rules side of a board game: holds the game, takes moves ("e2e4", "e7e8q"), finds the end of
 * the game and tells the presenter. This base class is a game over one board, both sides played
 * at it; subclasses bring the opponent (engine, network, puzzle line).
 */
public class BoardHelper {
    /** Sub-results, as AnalyticsLogger names them. */
    public static final int RESIGN = 99, MUTUAL_DRAW = 110, TIME_OVER = 120,
            INSUFFICIENT_MATERIAL = 123, STALEMATE = 124, CHECKMATE = 125, ABANDONED = 127;

    public Game mGame;
    /** The last move path sent to a self-moving board. */
    public String mMovePath;
    /** Plies in the game when it was last checked, for stats. */
    public int mLastPly;

    protected final BoardGamePresenter presenter;
    protected GamePlay gamePlay;
    protected BaseBoardFragment fragment;
    protected boolean isFlipped;
    private boolean isOkReceived, engineMoveMade, gameOver;

    public BoardHelper(BoardGamePresenter presenter) {
        this.presenter = presenter;
    }

    public void initGame(GamePlay gamePlay, BaseBoardFragment fragment) {
        this.gamePlay = gamePlay;
        this.fragment = fragment;
    }

    public void onStart(Fragment fragment) {
    }

    public void onStop() {
    }

    /** The game is loaded (mGame set): its moves up to the current position are listed. */
    public void gameCreated() {
        mLastPly = mGame.getNumOfPlies();
        Game loaded = new Game(mGame.getModel());
        while (loaded.getCurNode() < mGame.getCurNode() && loaded.goForward()) {
            presenter.onMoveMade(loaded.getLastMove(), loaded.getCurrentMoveNumber());
        }
    }

    public void setGameHeaders() {
        mGame.setTag("White", gamePlay.white != null ? gamePlay.white.displayName : "?");
        mGame.setTag("Black", gamePlay.black != null ? gamePlay.black.displayName : "?");
    }

    public void cleanup() {
    }

    public boolean isUserWhite() {
        return gamePlay.isUserWhite;
    }

    public boolean isUserTurn() {
        return mGame.getPosition().getToPlay() == (isUserWhite() ? Chess.WHITE : Chess.BLACK);
    }

    /** Both sides are played at this board. */
    public boolean isOverBoardGame() {
        return true;
    }

    public String getFEN() {
        return mGame.getPosition().getFEN();
    }

    public int getLastPly() {
        return mLastPly;
    }

    /**
     * A move of the side to move: 2 when it was played, 3 when it is no legal move.
     */
    public int addUserMove(MoveVO moveVO) {
        if (gameOver) {
            return 3;
        }
        short move = findMove(mGame.getPosition(), moveVO.getMove());
        if (move == Move.NO_MOVE) {
            return 3;
        }
        try {
            mGame.getPosition().doMove(move);
        } catch (IllegalMoveException e) {
            return 3;
        }
        mLastPly = mGame.getNumOfPlies();
        return 2;
    }

    /** The move given to addUserMove is taken: the presenter shows it. */
    public void acknowledgeMove(String move) {
        presenter.onBoardMoveMade(true);
    }

    public void acknowledgeInvalidMove(String move) {
        sink().sendInvalidMove(move);
    }

    /** After every move: ends the game when the position ends it. */
    public void onMoveMade() {
        Position position = mGame.getPosition();
        if (gameOver) {
            return;
        }
        if (position.isMate()) {
            finish(position.getToPlay() == Chess.WHITE ? Chess.RES_BLACK_WINS : Chess.RES_WHITE_WINS, CHECKMATE);
        } else if (position.isStaleMate()) {
            finish(Chess.RES_DRAW, STALEMATE);
        } else if (isInsufficientMaterial(position)) {
            finish(Chess.RES_DRAW, INSUFFICIENT_MATERIAL);
        }
    }

    public void onMovePlayedOnBoard() {
        sink().sendLedState(BoardCommand.LedCommand.playledoff);
    }

    /** The clock of the side to move ran out: that side loses. */
    public void onTimeOver(boolean isOver, int result) {
        if (isOver) {
            finish(mGame.getPosition().getToPlay() == Chess.WHITE ? Chess.RES_BLACK_WINS : Chess.RES_WHITE_WINS, TIME_OVER);
        }
    }

    public void onResign() {
        finish(isUserWhite() ? Chess.RES_BLACK_WINS : Chess.RES_WHITE_WINS, RESIGN);
    }

    /** Nobody here to answer a draw offer: false. */
    public boolean offerDraw() {
        return false;
    }

    public void acceptDraw() {
        finish(Chess.RES_DRAW, MUTUAL_DRAW);
    }

    public void rejectDraw() {
    }

    /** Ends the game without a result. */
    public boolean abortGame() {
        presenter.onGameAborted();
        finish(Chess.RES_NOT_FINISHED, ABANDONED);
        return true;
    }

    public boolean getIsOkReceived() {
        return isOkReceived;
    }

    public boolean shouldSendGameResultToBoard() {
        return BleDeviceManager.getInstance().isConnected();
    }

    /** Parking type 2: the user parks captured pieces by hand. */
    public boolean isManualParking() {
        return gamePlay.boardparkingtype == 2;
    }

    public boolean isIsEngineMoveMade() {
        return engineMoveMade;
    }

    /** made: the opponent's move was sent to a self-moving board, which makes it itself. */
    public void setEngineMoveSet(boolean made, String move) {
        engineMoveMade = made;
    }

    public void setIsFlipped(boolean flipped) {
        isFlipped = flipped;
    }

    /** Acknowledgement to the board: 0 connected, 1 resumed, 2 still here. */
    public void setAck(int ack) {
        isOkReceived = ack > 0;
        sink().sendMessageAck(String.valueOf(ack));
    }

    public String getLastMoveToSend() {
        return getLastMoveToSend(mGame);
    }

    /** The game's last move as the board names it, e.g. "e2e4" or "e7e8q"; "" before any move. */
    public String getLastMoveToSend(Game game) {
        Move move = game.getLastMove();
        if (move == null) {
            return "";
        }
        String text = Chess.sqiToStr(move.getFromSqi()) + Chess.sqiToStr(move.getToSqi());
        return move.isPromotion() ? text + Chess.pieceToChar(move.getPromo()).toLowerCase() : text;
    }

    public void sendMoveToBoard(String command) {
        sink().sendRawCommand(command);
    }

    /**
     * Sends a self-moving board the path of move, which led from previous to current.
     */
    public void sendMovePathToBoard(Position current, Position previous, String move, boolean isCompMove, boolean resend) {
        String turn = previous.getToPlay() == Chess.WHITE ? "w" : "b";
        Move last = current.getLastMove();
        int pieces = 0;
        for (int sqi = 0; sqi < 64; sqi++) {
            if (current.getStone(sqi) != Chess.NO_STONE) pieces++;
        }
        ArrayList<String> path = sink().getPathToMakeMove(move, move, turn, last != null ? last.toString() : move, isCompMove ? 1 : 0, pieces);
        if (path != null) {
            for (String step : path) {
                mMovePath = step;
                sink().sendPathToBoard(step, turn);
            }
        }
    }

    /** Ends the game: the result goes into the PGN and to the presenter. */
    protected void finish(int result, int subResult) {
        if (gameOver) {
            return;
        }
        gameOver = true;
        mLastPly = mGame.getNumOfPlies();
        String tag = result == Chess.RES_WHITE_WINS ? "1-0" : result == Chess.RES_BLACK_WINS ? "0-1" : result == Chess.RES_DRAW ? "1/2-1/2" : "*";
        mGame.setTag("Result", tag);
        presenter.onTimeUpdated(result, subResult);
    }

    protected boolean isGameOver() {
        return gameOver;
    }

    protected BoardCommandSink sink() {
        return BoardCommand.selectCommandForVersion(MainActivity.defaultLabel);
    }

    /** The legal move named by "e2e4"/"e7e8q" in position, or NO_MOVE. */
    protected static short findMove(Position position, String text) {
        if (text == null || text.length() < 4) {
            return Move.NO_MOVE;
        }
        int from = Chess.strToSqi(text.substring(0, 2));
        int to = Chess.strToSqi(text.substring(2, 4));
        short move = position.getMove(from, to, Chess.NO_PIECE);
        if (move == Move.NO_MOVE) {
            move = position.getMove(from, to, text.length() > 4 ? Chess.charToPiece(text.charAt(4)) : Chess.QUEEN);
        }
        return move;
    }

    /** Kings alone, or a king and one bishop or knight against a king. */
    private static boolean isInsufficientMaterial(Position position) {
        int minor = 0;
        for (int sqi = 0; sqi < 64; sqi++) {
            int piece = Chess.stoneToPiece(position.getStone(sqi));
            if (piece == Chess.PAWN || piece == Chess.ROOK || piece == Chess.QUEEN) return false;
            if (piece == Chess.KNIGHT || piece == Chess.BISHOP) minor++;
        }
        return minor <= 1;
    }
}
