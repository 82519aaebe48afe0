/*
 * Holds a single resign reason constant, auto_resign; no others are defined.
 */
package com.selmetec.home

enum class ResignReason {
    auto_resign,
}
