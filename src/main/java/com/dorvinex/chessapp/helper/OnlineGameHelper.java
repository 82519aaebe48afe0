package com.dorvinex.chessapp.helper;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.dorvinex.chessapp.ui.boardscreen.ClockController;
import com.dorvinex.chessmoves.model.Challenge;
import com.dorvinex.chessmoves.model.ClockConfig;
import com.dorvinex.chessmoves.model.GameState;
import com.dorvinex.common.controller.PgnParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmetec.lichess.LichessClient;
import com.selmetec.lichess.LichessManager;

import java.util.List;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.position.Position;

/**
 * A game against a player on the network, with an optional coin stake. Both players share
 * "challenges/<id>/gameState": each writes the position and clocks after its own move, status 4
 * while its draw offer waits (the other side accepts with the result or rejects with status 2),
 * and the result (0 white won, 1 draw, 2 black won, 3 aborted) when its game ends. A lichess
 * game (mode 16) is followed and played through LichessManager instead. The moves so far go
 * with the position as PGN, from which a game opened again resumes.
 */
public class OnlineGameHelper extends BoardHelper implements ValueEventListener, LichessManager.ILichessListener {
    static final int PLAYING = 2, DRAW_OFFERED = 4;
    /** Coins staked on the game; won or lost with it. */
    public int betAmount;
    private DatabaseReference challengeRef;
    private boolean drawOffered;
    /** The challenge's increment (ms), added to the time of the side that moved. */
    private long increment;

    public OnlineGameHelper(BoardGamePresenter presenter) {
        super(presenter);
    }

    @Override
    public boolean isOverBoardGame() {
        return false;
    }

    /** Follows the shared game state while the screen is started. */
    @Override
    public void onStart(Fragment fragment) {
        if (isLichessGame()) {
            LichessManager.getInstance().setListener(this);
            LichessManager.getInstance().setChatListener(chat -> presenter.onChatMessage(chat.getUsername() + ": " + chat.getText()));
            LichessManager.getInstance().streamGame(gamePlay.challengeId);
        } else if (challengeRef == null && gamePlay.challengeId != null) {
            challengeRef = FirebaseDatabase.getInstance().getReference("challenges").child(gamePlay.challengeId);
            challengeRef.addValueEventListener(this);
        }
    }

    private boolean isLichessGame() {
        return gamePlay.mode == 16;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        Challenge challenge = snapshot.getValue(Challenge.class);
        if (challenge != null) {
            increment = challenge.getClock() != null ? challenge.getClock().getIncrement() : 0;
            onGameState(challenge.getGameState(), challenge.getClock());
        }
    }

    @Override
    public void onLichessGameState(GameState gameState) {
        onGameState(gameState, null);
    }

    @Override
    public void onLichessChallengeCancel(LichessClient.ACTIONS action, String error) {
    }

    @Override
    public void onLichessChallengeReceived(Challenge challenge) {
    }

    private void onGameState(GameState state, ClockConfig clock) {
        if (state == null || mGame == null || isGameOver()) {
            return;
        }
        List<Long> clocks = state.getClocks();
        if (clocks != null) {
            ClockController.getInstance().setTimes(clocks.get(0), clocks.get(1));
        } else if (clock != null && ClockController.getInstance().getTimes() == null) {
            ClockController.getInstance().setTimes(clock.getBasetime(), clock.getBasetime());
        }
        if (!isUserTurn() && state.getFen() != null && !state.getFen().equals(getFEN())) {
            playOpponentMove(state.getFen());
        }
        if (state.getResult() != null && state.getResult() == Chess.RES_NOT_FINISHED) {
            abortGame(); // the other side aborted it
            return;
        }
        if (state.getResult() != null && state.getResult() >= Chess.RES_WHITE_WINS && state.getResult() <= Chess.RES_BLACK_WINS) {
            // the other side ended it: by agreement, or else by resigning unless the position ends it
            finish(state.getResult(), state.getResult() == Chess.RES_DRAW ? MUTUAL_DRAW : RESIGN);
            return;
        }
        Integer status = state.getStatus();
        if (status != null && status == DRAW_OFFERED && !drawOffered) {
            fragment.showSettings();
        } else if (status != null && status == PLAYING) {
            drawOffered = false;
        }
        if (ClockController.getInstance().getTimes() != null) {
            ClockController.getInstance().update(mGame.getPosition().getToPlay(), ClockController.RUN);
        }
    }

    /** The legal move that leads to fen, played as the opponent's. */
    private void playOpponentMove(String fen) {
        Position position = new Position(mGame.getPosition());
        for (short move : position.getAllMoves()) {
            try {
                position.doMove(move);
            } catch (IllegalMoveException e) {
                continue;
            }
            boolean found = position.getFEN().equals(fen);
            position.undoMove();
            if (found) {
                MoveVO moveVO = new MoveVO();
                moveVO.setMove(getMoveText(move));
                addUserMove(moveVO);
                presenter.onMoveReceived(moveVO, false);
                presenter.onOpponentMoveReceived(moveVO.getMove());
                presenter.onBoardMoveMade(true);
                return;
            }
        }
    }

    static String getMoveText(short move) {
        String text = Chess.sqiToStr(chesspresso.move.Move.getFromSqi(move)) + Chess.sqiToStr(chesspresso.move.Move.getToSqi(move));
        return chesspresso.move.Move.isPromotion(move) ? text + Chess.pieceToChar(chesspresso.move.Move.getPromotionPiece(move)).toLowerCase() : text;
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    /** The user's move goes to the opponent with both clocks, the user's with the increment. */
    @Override
    public void onMoveMade() {
        if (challengeRef != null && !isGameOver() && !isUserTurn()) {
            List<Long> times = ClockController.getInstance().getTimes();
            if (times != null) {
                ClockController.getInstance().setTimes(times.get(0) + (isUserWhite() ? increment : 0), times.get(1) + (isUserWhite() ? 0 : increment));
            }
            challengeRef.child("gameState").child("clocks").setValue(ClockController.getInstance().getTimes());
            challengeRef.child("gameState").child("pgn").setValue(PgnParser.toPgn(mGame));
            challengeRef.child("gameState").child("fen").setValue(getFEN());
        } else if (isLichessGame() && !isGameOver() && !isUserTurn()) {
            LichessManager.getInstance().sendMove(gamePlay.challengeId, getLastMoveToSend());
        }
        super.onMoveMade();
    }

    @Override
    protected void finish(int result, int subResult) {
        if (challengeRef != null && !isGameOver()) {
            challengeRef.child("gameState").child("result").setValue(result);
        } else if (isLichessGame() && !isGameOver() && subResult == RESIGN) {
            LichessManager.getInstance().resign(gamePlay.challengeId);
        }
        super.finish(result, subResult);
    }

    @Override
    public boolean offerDraw() {
        drawOffered = challengeRef != null;
        if (drawOffered) {
            challengeRef.child("gameState").child("status").setValue(DRAW_OFFERED);
        } else if (isLichessGame()) {
            LichessManager.getInstance().offerDraw(gamePlay.challengeId);
            drawOffered = true;
        }
        return drawOffered;
    }

    @Override
    public void rejectDraw() {
        if (challengeRef != null) {
            challengeRef.child("gameState").child("status").setValue(PLAYING);
        }
    }

    @Override
    public void onStop() {
        if (isLichessGame()) {
            LichessManager.getInstance().setListener(null);
            LichessManager.getInstance().setChatListener(null);
        }
        cleanup();
    }

    @Override
    public void cleanup() {
        if (challengeRef != null) {
            challengeRef.removeEventListener(this);
            challengeRef = null;
        }
    }

    /** Runs the clock of the side to move again (state as ClockController.update). */
    public void resumeClock(int state) {
        ClockController.getInstance().update(mGame.getPosition().getToPlay(), state == 1 ? ClockController.RUN : state);
    }

    /** A game action picked in the action dialog (result codes 11 to 15). */
    public void handleActivityResult(int resultCode, int action, int requestCode) {
        presenter.onMenuOptionSelected(resultCode);
    }

    /** Clears the pending draw offer. */
    public void clear() {
        drawOffered = false;
    }
}
