package com.dorvinex.chessapp.engine;

import android.content.Context;

import com.dorvinex.chessapp.engine.cloudengine.CloudEngine;

public class EngineFactory {
    // 0: EngineEvents, 1: local UCI engine, anything else: cloud engine
    public static Engine createEngine(int engineType, Context context, EngineEvents.Listener listener) {
        if (engineType == 0) {
            return new EngineEvents(context, listener);
        } else if (engineType == 1) {
            return new UciEngine(context, listener);
        } else {
            return new CloudEngine(listener, context);
        }
    }

    // Extract the token after marker (e.g., after "bestmove "), up to the next space
    public static String extractTokenAfter(String line, String marker) {
        // Returns null when the marker is absent, and line must not be null. Example: "bestmove
        // e2e4 ponder e7e5" with "bestmove " gives "e2e4". With no later space, the rest of the
        // line is returned.
        int idx = line.indexOf(marker);
        if (idx == -1) return null;

        int start = idx + marker.length();
        int end   = line.indexOf(' ', start);

        return (end == -1) ? line.substring(start) : line.substring(start, end);
    }
}
