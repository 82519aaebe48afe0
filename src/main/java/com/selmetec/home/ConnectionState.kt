/*
 * Names the three states a board connection can be in.
 */
package com.selmetec.home

enum class ConnectionState {
    connected,
    disconnected,
    notfound
}
