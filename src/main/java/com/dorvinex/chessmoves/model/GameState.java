package com.dorvinex.chessmoves.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The live state of an online game inside its challenge: position, clocks, status and result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameState {

    private String fen;
    /**
     * The moves so far, as PGN, so that the game can be resumed.
     */
    private String pgn;
    /**
     * Remaining time per side in milliseconds, white first.
     */
    private List<Long> clocks;
    private Integer ack;
    /**
     * 0 while the challenge is pending.
     */
    private Integer status;
    /**
     * 0 white won, 1 draw, 2 black won; null, -1 or 3 while unfinished.
     */
    private Integer result;

    public GameState() {
    }

    public String getFen() {
        return fen;
    }

    public void setFen(String fen) {
        this.fen = fen;
    }

    public String getPgn() {
        return pgn;
    }

    public void setPgn(String pgn) {
        this.pgn = pgn;
    }

    public List<Long> getClocks() {
        return clocks;
    }

    public void setClocks(List<Long> clocks) {
        this.clocks = clocks;
    }

    public Integer getAck() {
        return ack;
    }

    public void setAck(Integer ack) {
        this.ack = ack;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }
}
