/*
 * Six event kinds, ranging from board connection and game start to board update.
 */
package com.selmetec.home

enum class HomeEvent {
    boardConnection,
    gameInitiate,
    duringGame,
    opponentNotResponding,
    noMatchFound,
    boardupdate
}
