// Stand-in for Firebase Cloud Messaging's service base class (not served here): a plain Android Service that no
// push message ever reaches; the manifest's push-message service extends it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
