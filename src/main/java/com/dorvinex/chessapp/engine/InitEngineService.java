/*
 * Bound service that hands every client the same LocalBinder, which declares no methods of its
 * own.
 */
package com.dorvinex.chessapp.engine;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class InitEngineService extends Service {

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
