// Stand-in for Firebase Analytics (not served here): nothing is sent; the last events, the user id,
// the user properties and the current screen are kept in memory for the process.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final int KEPT_EVENTS = 100;
    private static FirebaseAnalytics instance;

    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();
    public String userId;
    public String currentScreen;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (events.size() == KEPT_EVENTS) events.remove(0);
        events.add(new Pair<>(name, params));
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }
}
