package com.selmetec.switchboardside;

import java.util.ArrayList;

/**
 * The screen behind the switch-board-side dialogs.
 */
public interface SwitchBoardSideCallback {
    /** Explain how to turn the board round. */
    void showSwitchboardDialog();

    void showSwitchboardChoices(ArrayList<String> choices);
}
