/*
 * Holds enum constants for analytics parameter keys, event names and shared values such as yes, no
 * and login methods. The companion object adds two mutable settings.
 */
package com.selmetec.analytics

enum class AnalyticsParam {

    in_app_elo_range,
    in_app_games_played,
    is_board_user,
    plus_membership_type,
    is_internal,

    // common values
    yes,
    no,

    level_start,
    user_feedback_personalized_analysis,
    level_name,
    rating,

    analysis_type,

    request_count,
    is_helpful,
    game_start,
    screen,

    // screen values
    home,
    puzzle,

    method,

    // login values
    login,
    email,
    facebook,
    twitter,
    google,

    game_end_rating,

    success,

    level_end,

    auto,
    with_board,

    player_id,

    total_time,

    board_type,

    game_end_status,
    move_count,
    hints_used,

    user_os,
    board_fw,
    board_hw,
    opponent_platform,
    game_sub_result,

    game_id,
    threats_used,
    take_back_used,
    invalid_moves,

    is_board_game,

    game_type,
    game_complete,

    board,
    battery,

    tap_text,

    page_title,
    element_type,
    on_screen_tap;

    companion object {
        @JvmField
        var eventNameFormat = "SF-%s"

        @JvmField
        var enabledFlag = "true"
    }
}
