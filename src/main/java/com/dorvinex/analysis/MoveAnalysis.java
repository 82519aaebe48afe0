package com.dorvinex.analysis;

/**
 * The analysis of a position: the best move ("e2e4") and its evaluation in pawns for white.
 */
public class MoveAnalysis {
    public String bestMove;
    public double evaluation;
}
