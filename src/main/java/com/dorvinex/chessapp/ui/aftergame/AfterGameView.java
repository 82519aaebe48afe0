/*
 * Screen operations the after-game presenter calls: rematch launchers, result, player, time,
 * blunder, coin and level displays, end-state buttons, rating and feedback controls, favourite and
 * analysis actions, the post-reset dialog and the reset board controls. The presenter holds one
 * implementation and drives it from bindActivity, button taps and board replies.
 */
package com.dorvinex.chessapp.ui.aftergame;

import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessmoves.model.Player;

public interface AfterGameView  {

    void rematchWithPlayer(Player player);
    void rematchWith(Player player);

    void startRematchEngine();
    void startRematchComputer();
    void startRematchLive();

    void showPostGameDialog();
    void showProductStatus(String message);


    void setStarRating(int number);
    void showStatsTab();
    void submitFeedback();

    void submitReview();

    void continueWatching();
    void openAnalysis();
    void setFavourite(boolean favourite);
    void playNewGame();
    void showEndState(int result, boolean isComp);
    void showDefaultEnd();


    void showLeaguePointsText(String message);

    void showPlayerCards(LocalPlayer whitePlayer, LocalPlayer blackPlayer, boolean isLive);
    void showRematchFooter();
    void showNoPlayYet(LocalPlayer whitePlayer, LocalPlayer blackPlayer);
    /**
     * colorRes is a string resource id chosen by showResult, not a colour.
     */
    void showResultText(boolean isWin, int result, int subResult, int colorRes);
    void showTimeText(String s);
    void showBlunderCount(int i);
    void showLevelBadge(int level);
    void setResetBoard(boolean shouldResetBoard);
    void showCoins(int endCoinsCount);

    void stopBoardAnimation();
}
