package com.selmetec.setting;

/**
 * The piece themes; the name of the chosen one is stored by ProductSkuStore.
 */
public enum PlayerSession {
    MODERN, CLASSIC, DARK_KNIGHT, ARABIAN_KNIGHT, MAGMA
}
