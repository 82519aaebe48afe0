/*
 * Ten constant keys covering device search results and in-game state values.
 */
package com.selmetec.home

 enum class ExtraKey {
    other_devices_found,
    no_device_found,

    not_in_game,
    game_id,
    game_type,
    is_board_game,
    battery,
    is_user_turn,
    invalid_count,
     current_ply,
}
