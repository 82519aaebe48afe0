package com.dorvinex.common.ui;

/**
 * Button clicks of an app dialog, with the id the dialog was opened with.
 */
public interface DialogListener {
    void onPositiveClick(int dialogId);

    void onNegativeClick(int dialogId);
}
