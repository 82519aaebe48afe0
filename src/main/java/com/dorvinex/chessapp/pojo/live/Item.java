/*
 * A plain bean for one listed game, read and written only through its getters and setters. They
 * store values as given, with no checks.
 */
package com.dorvinex.chessapp.pojo.live;

/**
 * One row of a list of live, broadcast or imported games.
 */
public class Item {

    private String fcGameId;
    private String trnCode;
    private String white;
    private String black;
    /**
     * Boxed, so a missing rating stays null instead of 0; callers that unbox it must check for
     * null first.
     */
    private Integer whiteelo;
    private Integer blackelo;
    /**
     * Score text such as "1-0".
     */
    private String result;
    /**
     * Result in words, such as "White won".
     */
    private String userresult;
    /**
     * Milliseconds since the epoch, as text.
     */
    private String lastModified;
    /**
     * Null until setPgn is called; the text itself is returned by Pgn.getValue().
     */
    private Pgn pgn;

    public Item() {
    }

    public String getFcGameId() {
        return fcGameId;
    }

    public void setFcGameId(String fcGameId) {
        this.fcGameId = fcGameId;
    }

    public String getTrnCode() {
        return trnCode;
    }

    public void setTrnCode(String trnCode) {
        this.trnCode = trnCode;
    }

    public String getWhite() {
        return white;
    }

    public void setWhite(String white) {
        this.white = white;
    }

    public String getBlack() {
        return black;
    }

    public void setBlack(String black) {
        this.black = black;
    }

    public Integer getWhiteelo() {
        return whiteelo;
    }

    public void setWhiteelo(Integer whiteelo) {
        this.whiteelo = whiteelo;
    }

    public Integer getBlackelo() {
        return blackelo;
    }

    public void setBlackelo(Integer blackelo) {
        this.blackelo = blackelo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getUserresult() {
        return userresult;
    }

    public void setUserresult(String userresult) {
        this.userresult = userresult;
    }

    /**
     * Returned as text, so comparing two values as strings orders them by number only when both
     * have the same number of digits.
     */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public Pgn getPgn() {
        return pgn;
    }

    public void setPgn(Pgn pgn) {
        this.pgn = pgn;
    }
}
