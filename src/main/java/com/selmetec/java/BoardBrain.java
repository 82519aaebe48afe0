package com.selmetec.java;

import com.selmetec.java.autoreset.ResetPath;

import java.util.List;

/**
 * The LEDs a board lights for a take-back: the squares of the paths one after the other ("e4e2").
 * One move back is the first path; two moves back adds the second, and is null when there is none.
 */
public class BoardBrain {
    private static BoardBrain instance;

    public static synchronized BoardBrain getInstance() {
        if (instance == null) {
            instance = new BoardBrain();
        }
        return instance;
    }

    public String getSingleBackwardLeds(List<List<ResetPath.Step>> paths) {
        return paths.isEmpty() ? null : squares(paths.get(0));
    }

    public String getDoubleBackwardLeds(List<List<ResetPath.Step>> paths) {
        return paths.size() < 2 ? null : squares(paths.get(0)) + squares(paths.get(1));
    }

    private static String squares(List<ResetPath.Step> path) {
        StringBuilder out = new StringBuilder();
        for (ResetPath.Step step : path) {
            out.append((char) ('a' + step.square.col)).append((char) ('1' + step.square.row));
        }
        return out.toString();
    }
}
