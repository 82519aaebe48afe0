package com.dorvinex.chessapp.helper;

import com.dorvinex.chessapp.pojo.MoveVO;
import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;

/**
 * A game played elsewhere and followed here: every move is taken whoever's turn it is.
 */
public class RemoteGameHelper extends BoardHelper {

    public RemoteGameHelper(BoardGamePresenter presenter) {
        super(presenter);
    }

    @Override
    public boolean isOverBoardGame() {
        return false;
    }

    /** 2 when the move was played, 3 when it is no legal move. */
    public int applyMove(MoveVO moveVO) {
        int result = addUserMove(moveVO);
        if (result == 2) {
            acknowledgeMove(moveVO.getMove());
        }
        return result;
    }
}
