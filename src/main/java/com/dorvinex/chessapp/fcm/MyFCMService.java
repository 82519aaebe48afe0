package com.dorvinex.chessapp.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Push message service. Also gives the PendingIntent flags for notifications and the board
 * command for whose turn it is.
 */
public class MyFCMService extends FirebaseMessagingService {

    /**
     * Immutable where Android requires it (API 23+), always updating an existing intent.
     */
    public static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= 23) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * turn is "w" or "b" for the side to move in a running game, or null with no game: the board
     * then stops reading (14#3*); otherwise it starts as white (14#1*) or black (14#1B*).
     */
    public static String getTurnCommand(Context context, String turn) {
        if (turn == null) {
            return "14#3*";
        }
        return "b".equals(turn) ? "14#1B*" : "14#1*";
    }
}
