package com.selmetec.java.autoreset;

import java.util.List;

/**
 * Writes paths for the self-moving board: each path as its squares one after the other ("e2e4"),
 * the paths separated by '|'.
 */
public class PathEncoder {

    public String encode(List<List<AutoResetModels.Square>> paths) {
        StringBuilder out = new StringBuilder();
        for (List<AutoResetModels.Square> path : paths) {
            if (out.length() > 0) out.append('|');
            for (AutoResetModels.Square square : path) {
                out.append((char) ('a' + square.col)).append((char) ('1' + square.row));
            }
        }
        return out.toString();
    }
}
