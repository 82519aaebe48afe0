package com.dorvinex.chessapp.helper;

import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;

import chesspresso.move.Move;

/**
 * A puzzle: the loaded game's moves are the solution. The user must play the next move of the
 * line; the reply after it is played from the line.
 */
public class PuzzleGameHelper extends BoardHelper {

    public PuzzleGameHelper(BoardGamePresenter presenter) {
        super(presenter);
    }

    @Override
    public boolean isOverBoardGame() {
        return false;
    }

    @Override
    public int addUserMove(MoveVO moveVO) {
        if (!mGame.hasNextMove()) {
            return 3;
        }
        short move = findMove(mGame.getPosition(), moveVO.getMove());
        mGame.goForward();
        Move expected = mGame.getLastMove();
        if (move == Move.NO_MOVE || expected == null || expected.getShortMoveDesc() != move) {
            mGame.goBack();
            return 3;
        }
        mLastPly = mGame.getCurrentPly();
        return 2;
    }

    @Override
    public void onMoveMade() {
        if (!isUserTurn() && mGame.hasNextMove()) {
            // the opponent's reply from the solution
            mGame.goForward();
            MoveVO reply = new MoveVO();
            reply.setMove(getLastMoveToSend());
            presenter.onMoveReceived(reply, false);
            presenter.onOpponentMoveReceived(reply.getMove());
            presenter.onBoardMoveMade(true);
        } else if (!mGame.hasNextMove()) {
            super.onMoveMade();
        }
    }

    /** The board is ready again: it gets the current position. */
    public void resume() {
        sendNextCommand();
    }

    /** Sends the board the position the user now has to play from. */
    public void sendNextCommand() {
        sink().sendFen(getFEN(), getLastMoveToSend());
    }
}
