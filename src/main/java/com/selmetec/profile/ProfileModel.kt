/*
 * Pairs the current player with their game counts for the profile.
 */
package com.selmetec.profile

import com.dorvinex.chessapp.pojo.GameCount
import com.dorvinex.chessmoves.model.Player

data class ProfileModel(
    val player: Player,
    val stats: GameCount
)
