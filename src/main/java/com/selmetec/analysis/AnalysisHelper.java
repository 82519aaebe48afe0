package com.selmetec.analysis;

import com.selmetec.java.autoreset.AutoResetModels;
import com.selmetec.java.autoreset.ResetPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chesspresso.Chess;
import chesspresso.game.Game;
import chesspresso.move.Move;

/**
 * The game under analysis (a loaded game and the FEN it starts from) and the take-back paths of a
 * game's last moves.
 */
public class AnalysisHelper {
    private static AnalysisHelper instance;
    private Game game;
    private String startFen;
    private boolean boardConnected;
    private int boardMode;

    public static synchronized AnalysisHelper getInstance() {
        if (instance == null) {
            instance = new AnalysisHelper();
        }
        return instance;
    }

    public void loadGame(Game game, String fen) {
        this.game = game;
        this.startFen = fen;
    }

    /**
     * After a take-back the loaded game is stale; the analysis goes on from the board state given
     * (board connected, board mode).
     */
    public void resetState(boolean boardConnected, int boardMode) {
        game = null;
        startFen = null;
        this.boardConnected = boardConnected;
        this.boardMode = boardMode;
    }

    /**
     * The game's last move first, and on the user's turn also the one before it. Each path goes
     * from the piece's target square back to its start square. The game is left at its current
     * move.
     */
    public List<List<ResetPath.Step>> getTakeBackPath(boolean isUserTurn, Game game) {
        List<List<ResetPath.Step>> paths = new ArrayList<>();
        int node = game.getCurNode();
        int plies = isUserTurn ? 2 : 1;
        for (int i = 0; i < plies && game.getLastMove() != null; i++) {
            Move move = game.getLastMove();
            paths.add(Arrays.asList(step(move.getToSqi()), step(move.getFromSqi())));
            game.goBack();
        }
        game.gotoNode(node);
        return paths;
    }

    private static ResetPath.Step step(int sqi) {
        return new ResetPath.Step(new AutoResetModels.Square(Chess.sqiToRow(sqi), Chess.sqiToCol(sqi)));
    }
}
