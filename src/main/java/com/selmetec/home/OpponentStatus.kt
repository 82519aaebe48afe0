/*
 * Holds one opponent status constant, opponentNotResponding; no others are defined.
 */
package com.selmetec.home

enum class OpponentStatus {
    opponentNotResponding
}
