/*
 * Stand-in for the engine library's EngineUtil, which no registry serves here. Own code: the UCI
 * engine is the binary named by the system property "engine.file" (default Debian's stockfish),
 * and the engine key is the system property "engine.key" (null when not set).
 */
package com.mychessapps.enginelib;

import android.content.Context;

import java.io.File;

public class EngineUtil {

    public static File getEngineFile(Context context) {
        return new File(System.getProperty("engine.file", "/usr/games/stockfish"));
    }

    public static String getEngineKey() {
        return System.getProperty("engine.key");
    }
}
