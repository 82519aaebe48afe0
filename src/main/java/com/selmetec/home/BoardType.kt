/*
 * Lists five board kinds; getBoardCode returns the constant's name, e.g. "gks".
 */
package com.selmetec.home

     enum class BoardType(code: String) {
        gks("GKS"),
        kds("KDS"),
        swap("SWAP"),
        neo("NEO"),
        pro("PRO");

        fun getBoardCode(): String = name
    }
