/*
 * Declares the events a game screen listens for, such as connection state changes, engine game
 * starts and updates, local and online challenges, and messages and errors. An implementer
 * receives each event as one method call with its payload, for example an EngineGamePlay together
 * with an ack flag when an engine game starts.
 */
package com.dorvinex.chessapp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.pojo.LocalChallenge;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessmoves.model.Challenge;

public interface GameCallbacks {

    void onOpen();

    void onResume2();

    void onFinish();

    void onTextUpdate(String message);

    void onResultReceived(final Bundle bundle, Intent intent);

    void onEngineGameStart(EngineGamePlay gamePlay, boolean ack);

    void onEngineGame(EngineGamePlay gamePlay);

    void onReset();

    void onLocalChallenge(LocalChallenge challenge);

    void onStateChanged(boolean connected, String state);

    void onDismiss();

    void onError(String err);

    void onMessage(String text);

    void onHide();

    void onConfirm(String confirm, boolean rate);

    void onChallenge(Challenge chal);

    void onVideoCall(VideoCallObj videoCallObj);

    void onNameUpdate(String id, String name);
}
