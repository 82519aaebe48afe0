package com.selmetec.setting;

/**
 * One row of the board settings list: its label and switch state.
 */
public class BoardItem {
    public String title;
    public boolean checked;
}
