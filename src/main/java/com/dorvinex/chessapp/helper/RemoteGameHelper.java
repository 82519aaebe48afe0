/*
 * Follows a game whose moves arrive from elsewhere. For a watched game (mode 15), onStart
 * subscribes to the game's state node. Each change is matched against the positions one legal move
 * away from the current one, and the matching move is played through applyMove and passed to the
 * presenter. A final result in the node ends the game, and onStop and cleanup drop the
 * subscription.
 */
package com.dorvinex.chessapp.helper;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.dorvinex.chessmoves.model.GameState;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import chesspresso.Chess;
import chesspresso.move.IllegalMoveException;
import chesspresso.position.Position;

/**
 * A game played elsewhere and followed here: every move is taken whoever's turn it is. A watched
 * game (mode 15) follows "broadcast/<id>/gameState" as its players write it: each new position
 * there is played here, and a result ends the game.
 */
public class RemoteGameHelper extends BoardHelper implements ValueEventListener {

    /**
     * Set only while subscribed to the state node; it is null before onStart, for every mode other
     * than 15, and after cleanup.
     */
    private DatabaseReference stateRef;

    public RemoteGameHelper(BoardGamePresenter presenter) {
        super(presenter);
    }

    @Override
    public boolean isOverBoardGame() {
        return false;
    }

    /** 2 when the move was played, 3 when it is no legal move. */
    public int applyMove(MoveVO moveVO) {
        // The move goes through the base class's move handling, and only a result of 2 is
        // acknowledged, so a rejected move sends no acknowledgement.
        int result = addUserMove(moveVO);
        if (result == 2) {
            acknowledgeMove(moveVO.getMove());
        }
        return result;
    }

    @Override
    public void onStart(Fragment fragment) {
        // The null check stops a repeated onStart from adding a second listener; once onStop
        // clears the reference, the next onStart subscribes again.
        if (gamePlay.mode == 15 && stateRef == null) {
            stateRef = FirebaseDatabase.getInstance().getReference("broadcast").child(gamePlay.challengeId).child("gameState");
            stateRef.addValueEventListener(this);
        }
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        GameState state = snapshot.getValue(GameState.class);
        // An empty node, a state without a position or a game that has already ended is ignored,
        // so updates after the finish change nothing.
        if (state == null || state.getFen() == null || isGameOver()) {
            return;
        }
        // A copy, so trying candidate moves leaves the game's own position untouched.
        Position position = new Position(mGame.getPosition());
        for (short move : position.getAllMoves()) {
            try {
                position.doMove(move);
            } catch (IllegalMoveException e) {
                continue;
            }
            // Whole FEN strings are compared, so the move counters must match too; a state two
            // moves ahead, or unchanged, matches no move and nothing is played.
            boolean found = position.getFEN().equals(state.getFen());
            position.undoMove();
            if (found) {
                MoveVO moveVO = new MoveVO();
                moveVO.setMove(OnlineGameHelper.getMoveText(move));
                applyMove(moveVO);
                presenter.onMoveReceived(moveVO, false);
                break;
            }
        }
        // Only results from a white win to a black win end the game: a draw finishes as a mutual
        // draw, and either win as a resignation.
        if (state.getResult() != null && state.getResult() >= Chess.RES_WHITE_WINS && state.getResult() <= Chess.RES_BLACK_WINS) {
            finish(state.getResult(), state.getResult() == Chess.RES_DRAW ? MUTUAL_DRAW : RESIGN);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    @Override
    public void onStop() {
        cleanup();
    }

    @Override
    public void cleanup() {
        // Calling cleanup again, or without a subscription, does nothing.
        if (stateRef != null) {
            stateRef.removeEventListener(this);
            stateRef = null;
        }
    }
}
