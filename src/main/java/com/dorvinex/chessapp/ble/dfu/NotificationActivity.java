/*
 * Activity that finishes as soon as it is created, whether or not it is its task's root, so
 * starting it only logs one line.
 */
package com.dorvinex.chessapp.ble.dfu;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationActivity extends Activity {

    public static final String logTag = NotificationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        if(!isTaskRoot()){
            finish();
            return;
        }
        finish();
    }

}
