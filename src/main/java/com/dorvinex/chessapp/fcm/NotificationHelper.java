/*
 * Creates the channel when the platform needs one, then builds and posts a notification that
 * closes itself once tapped.
 */
package com.dorvinex.chessapp.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valledor.chess.R;

/**
 * Posts a system notification on the named channel; a tap fires the given intent.
 */
public class NotificationHelper {

    public static void showNotification(String channel, String title, String message, PendingIntent intent,
                                        Bitmap largeIcon, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification is only shown on an existing channel. The channel id
            // doubles as its visible name, and creating an existing id again keeps that channel's
            // importance.
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // Truncating the current time to int gives each call its own id, so a new notification
        // never replaces an earlier one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
