package com.selmetec;

/**
 * Screen names reported to analytics; the constant's name() is the value sent.
 */
public enum ScreenName {
    agreement,
    app_settings,
    board_settings,
    checkers_game_result,
    custom_position,
    engine_setting,
    game_actions,
    game_result,
    gameplay,
    history_games,
    home,
    lichess_sign_in,
    multiple_board_list,
    online_setting,
    open_challenges,
    select_engine_level,
    sign_in_email,
    sign_up,
    video_call,
    welcome_board_list,
    welcome_board_steps
}
