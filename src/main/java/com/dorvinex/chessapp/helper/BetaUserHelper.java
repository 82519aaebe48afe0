/*
 * Sends a beta-user key stored in preferences to the error reporter off the main thread.
 * uploadBetaUserKey reads the key and, when present, runs BetaUserTask in mode 2 on the shared
 * thread pool. Mode 1 registers the user and saves the returned key, mode 2 uploads the key, and
 * other modes do nothing. I/O failures are only printed.
 */
package com.dorvinex.chessapp.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessapp.util.ErrorReporter;
import com.dorvinex.chessmoves.model.BetaUserPojo;

import java.io.IOException;

public class BetaUserHelper {


    public static void uploadBetaUserKey(Context context) {
        String betaUserKey = AppUtils.getPref("betauserkey", context);
        if (betaUserKey != null) {

            // A null user is fine here because mode 2 reads only the key.
            new BetaUserTask(null, context, betaUserKey, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }


    private static class BetaUserTask extends AsyncTask<Void, Void, Void> {
        Context context;
        BetaUserPojo user;
        String key;
        int mode = 0;

        public BetaUserTask(BetaUserPojo pojo, Context context, String key, int mode) {
            this.context = context;
            this.user = pojo;
            this.key = key;
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            switch (mode) {
                case 1:
                    try {
                        key = ErrorReporter.registerBetaUser(user, context);
                        // Saved under the same preference name that uploadBetaUserKey reads.
                        AppUtils.setPref("betauserkey", key, context);


                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;

                case 2:
                    try {
                        ErrorReporter.uploadBetaUserKey(key, context);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            return null;
        }
    }
}
