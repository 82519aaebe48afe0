/*
 * Bound Android service that owns one AnalysisEngine for its lifetime: onCreate builds it from the
 * engine file EngineUtil finds for this context, with the service itself as listener, and onUnbind
 * stops it. The engine callbacks are empty, and onBind hands out a LocalBinder with no members.
 */
package com.dorvinex.common.play;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dorvinex.analysis.AnalysisEngine;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.EngineListener;
import com.mychessapps.enginelib.EngineUtil;

public class EngineAnalysisService extends Service implements EngineListener {


    private final IBinder binder = new LocalBinder();
    AnalysisEngine analysisEngine;
    StringBuilder textBuffer;

    {
        textBuffer = new StringBuilder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the engine that onUnbind stops
        analysisEngine = new AnalysisEngine(EngineUtil.getEngineFile(this), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onEngineStarted() {
    }

    @Override
    public void onAnalysisInfo(EngineInfo lastInfo) {

    }

    @Override
    public void onAnalysisResult(EngineInfo lastInfo) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate the service with a new start command
        // after killing its process.
        return START_NOT_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        analysisEngine.stop();

        return super.onUnbind(intent);
    }


    public class LocalBinder extends Binder {
    }
}
