package com.selmetec.java.autoreset;

import java.util.ArrayList;
import java.util.List;

/**
 * A board that moves its pieces itself: it takes moves back along all the paths at once, given as
 * one path string (PathEncoder).
 */
public class AutoResetDevice {

    public String getLeds(List<List<ResetPath.Step>> paths) {
        List<List<AutoResetModels.Square>> squares = new ArrayList<>();
        for (List<ResetPath.Step> path : paths) {
            List<AutoResetModels.Square> line = new ArrayList<>();
            for (ResetPath.Step step : path) {
                line.add(step.square);
            }
            squares.add(line);
        }
        return new PathEncoder().encode(squares);
    }
}
