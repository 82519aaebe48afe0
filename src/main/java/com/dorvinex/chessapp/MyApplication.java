package com.dorvinex.chessapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.helper.ApiKeyProvider;
import com.dorvinex.chessapp.pojo.VideoCallObj;
import com.dorvinex.chessapp.ui.conversation.ChatConversation;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;
import com.dorvinex.common.util.CrashLogger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valledor.chess.R;

/**
 * Sets up the crash logger, the board service's notification channel, the settings and the board
 * manager at start. Holds the flags the game screens share, the signed-in player's presence
 * (users/<id>/online) and the listener for incoming video calls (videocall/<id>).
 */
public class MyApplication extends Application {
    public static MyApplication instance;
    private static DatabaseReference onlineRef;

    public boolean gameEndNotified;
    public boolean gameStartActive;
    public boolean checkBoardVersionPending;
    public boolean boardResetDone;
    public boolean autoResetDone;

    private DatabaseReference callRef;
    private ValueEventListener callListener;
    private boolean callReceived;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        com.selmetec.ble.message.ErrorLogger.getInstance().setContext(this);
        CrashLogger.getInstance().install();
        if (Build.VERSION.SDK_INT >= 26) {
            // UartService posts its foreground notification on this channel.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("selmetec_bt", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        loadConfig();
        // Made before any screen, which reads the board manager's state.
        BleDeviceManager.getInstance();
    }

    public void loadConfig() {
        ApiKeyProvider.initialize(this);
    }

    public static void goOnline(String playerId) {
        onlineRef = FirebaseDatabase.getInstance().getReference("users").child(playerId).child("online");
        onlineRef.setValue(true);
    }

    public static void clearSession() {
        if (onlineRef != null)
            onlineRef.setValue(false);
        onlineRef = null;
    }

    /** Resets the board reset flags of the finished game. */
    public void clearCurrentGame() {
        boardResetDone = false;
        autoResetDone = false;
    }

    public void clearGameData() { clearCurrentGame(); }

    public void onFragmentStarted() {
        CrashLogger.getInstance().log("fragment started");
    }

    public void setPlayer(Player player) {
        AppUtils.setPlayer(this, player);
    }

    /** A call object written under videocall/<playerId> rings; its removal ends the call. */
    public void registerCallListener(final ChatConversation.VideoCallListener listener, String playerId) {
        unregisterCallListener();
        callRef = FirebaseDatabase.getInstance().getReference("videocall").child(playerId);
        callListener = callRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    callReceived = true;
                    listener.onVideoCallReceived(snapshot.getValue(VideoCallObj.class));
                } else if (callReceived) {
                    callReceived = false;
                    listener.onVideoCallDisconnected();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public void unregisterCallListener() {
        if (callRef != null)
            callRef.removeEventListener(callListener);
        callRef = null;
        callReceived = false;
    }
}
