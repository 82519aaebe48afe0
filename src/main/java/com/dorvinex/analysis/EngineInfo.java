package com.dorvinex.analysis;

/**
 * One report of the analysing engine: depth, score (centipawns for the side to move, or mate in
 * n), the best line and, in the final result, the best move.
 */
public class EngineInfo {
    public int depth;
    public int scoreCp;
    public Integer mateIn;
    public String pv;
    public String bestMove;
}
