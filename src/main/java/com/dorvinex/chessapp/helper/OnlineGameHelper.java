package com.dorvinex.chessapp.helper;

import com.dorvinex.chessapp.ui.boardscreen.BoardGamePresenter;
import com.dorvinex.chessapp.ui.boardscreen.ClockController;

/**
 * A game against a player on the network, with an optional coin stake.
 */
public class OnlineGameHelper extends BoardHelper {
    /** Coins staked on the game; won or lost with it. */
    public int betAmount;

    public OnlineGameHelper(BoardGamePresenter presenter) {
        super(presenter);
    }

    @Override
    public boolean isOverBoardGame() {
        return false;
    }

    /** Runs the clock of the side to move again (state as ClockController.update). */
    public void resumeClock(int state) {
        ClockController.getInstance().update(mGame.getPosition().getToPlay(), state == 1 ? ClockController.RUN : state);
    }

    /** A game action picked in the action dialog (result codes 11 to 15). */
    public void handleActivityResult(int resultCode, int action, int requestCode) {
        presenter.onMenuOptionSelected(resultCode);
    }

    public void clear() {
        cleanup();
    }
}
