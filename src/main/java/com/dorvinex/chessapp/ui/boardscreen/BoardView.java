/*
 * Declares the display operations a board screen offers. These cover board setup and piece
 * rendering, player names and status texts, move lists and game trees, and clocks. They also cover
 * evaluation and score, history with PGN and FEN text, draw and resign dialogs, sound, progress,
 * setup, settings, exit and analysis. The interface fixes no call order and holds no shared state.
 */
package com.dorvinex.chessapp.ui.boardscreen;

import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalPlayer;

import chesspresso.game.Game;

import java.util.ArrayList;
import java.util.List;

/**
 * Presentation layer contract for the board screen.
 */
public interface BoardView {

    // ===== Board setup / rendering =====
    void showBoard();
    void hideBoard();
    void resetBoard();

    /**
     * Piece types and colors arrive as two parallel int arrays rather than one array of pieces.
     */
    void setPieces(int[] pieceTypes, int[] pieceColors);
    void setBoardEnabled(boolean enabled);

    void setHighlight(int square, boolean highlight);
    void clearMoves();
    void setSelection(int square);

    void setFlipped(boolean flipped);
    /**
     * Squares are single ints here, while highlightSquare takes a row and a column.
     */
    void animateMove(int fromSquare, int toSquare);

    void undoMove();

    void showPromotionDialog();

    // ===== Player & game status =====
    void setPlayers(String whiteName, String blackName);
    /**
     * Clock texts and the low-battery warning.
     */
    void showNotice(String name);
    void setStatus(String name);


    void showWarning(String status);
    void setTurn(int side, boolean myTurn);

    void startGame(LocalPlayer p1, LocalPlayer p2, boolean isLocalGame);
    void showResult(String winner, int wCount, String reason);
    void showGameOver(GameOverPojo result);

    // ===== Moves & history =====
    void showMoveList(List<MoveObj> moves);
    void showOpponentMove(String move);

    void showGameTree(boolean show, Game tree);

    void setDifficulty(int level);
    void setBoardSize(int size);
    void setMoveTime(int time);
    void setOffset(float value, float moveTimeVal);

    // ===== Clock =====
    void setClock(long when, long opponent);
    void setLoading(boolean loading);

    // ===== Evaluation / score =====
    void setEvaluation(Double eval);
    /**
     * Evaluation comes as separate float advantages for white and black, each with a text for its
     * side.
     */
    void showEvaluation(float advantageWhite, float advantageBlack,
                        String userSide, String opponentSide);

    void setScore(int score);

    void showPlayerInfo(String message, boolean cancelable);

    // ===== History / PGN =====
    void showHistory(ArrayList<String> history);
    void setMoveIndex(int index);
    void setPlyCount(int moveCount);

    // ===== Draw / Resign =====
    void showDrawOffer();
    void showDrawDialog();
    /**
     * BoardFragment implements this method treating the first argument as a socket status and the
     * second as a player number.
     */
    void showResignDialog(int score,int state);

    //====Title====
    void showTitle(String title);

    // ===== UI helpers =====
    void highlightSquare(int row, int col);

    //===Sound & Progress===
    void setSoundEnabled(boolean enabled);
    void setProgress(int progress);

    //===Fen & Pgn===
    void showFen(String fen);
    void showPgn(String pgn);

    //===Exit & Setup===
    void showSetup();
    void confirmExit();

    /**
     * Has the same signature as GameEventListener.onConnected, so one class implementing both
     * interfaces satisfies both with a single method.
     */
    void onConnected();

    //===Settings===
    void showSettings();

    //===Analysis===
    void showAnalyzing();
    void setAnalysisVisibility(int visibility);

}
