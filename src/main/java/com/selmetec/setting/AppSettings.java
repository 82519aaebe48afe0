package com.selmetec.setting;

/**
 * Display settings handed to the move list; none are read yet.
 */
public class AppSettings {
}
