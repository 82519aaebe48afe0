/*
 * Final class with no declared members; it defines no status codes.
 */
package com.dorvinex.chessapp.ble.dfu;

public final class DfuStatusCodes {
}
