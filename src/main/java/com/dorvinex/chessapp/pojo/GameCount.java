/*
 * A player's game totals by outcome, and an elo value.
 */
package com.dorvinex.chessapp.pojo;

/**
 * A player's game statistics.
 */
public class GameCount {

    public long playedCnt;
    public long wonCnt;
    public long lostcount;
    public long drawCnt;
    public int elo;
}
