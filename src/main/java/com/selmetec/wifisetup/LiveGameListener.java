package com.selmetec.wifisetup;

/**
 * Tap on a row of a list: the row's value (game id, link ...), an extra id (may be null) and the
 * row position.
 */
public interface LiveGameListener {
    void onDataSelected(String value, String id, int position);
}
