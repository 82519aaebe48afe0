package com.dorvinex.chessapp.pojo;

/**
 * One move of an online game, with the clock text sent along with it.
 */
public class MoveVO {

    private String move;
    private String clock;

    public MoveVO() {
    }

    public String getMove() {
        return move;
    }

    public void setMove(String move) {
        this.move = move;
    }

    public String getClock() {
        return clock;
    }

    public void setClock(String clock) {
        this.clock = clock;
    }
}
