/*
 * Carries the header values of one listed game as public mutable fields: names, ratings, ECO code,
 * result, event, date, annotator and round as strings, plus gameNo, startLineNumber and mark as
 * numbers. Callers either use the empty constructor and assign fields, or pass everything but
 * round to the full constructor. The class implements Serializable so instances can go through
 * Java object serialization, and toString prints every field.
 */
package com.dorvinex.common.pgn;

import java.io.Serializable;

public class GameListObject implements Serializable {

    public String white, black, eco, result, event;
    public String eloWhite, eloBlack, date, annotator;
    /**
     * round is not a constructor parameter, so it stays null unless assigned after construction.
     */
    public String round;
    public int gameNo, startLineNumber;
    public long mark;

    public GameListObject() {
    }

    public GameListObject(String white, String black, String eco, String result,
                          String event, String eloWhite, String eloBlack, String date,
                          String annotator, int gameNo, int startLineNumber, long mark) {

        super();

        this.white = white;
        this.black = black;
        this.eco = eco;
        this.result = result;
        this.event = event;
        this.eloWhite = eloWhite;
        this.eloBlack = eloBlack;
        this.date = date;
        this.annotator = annotator;
        this.gameNo = gameNo;
        this.startLineNumber = startLineNumber;
        this.mark = mark;
    }

    @Override
    public String toString() {
        return "GameListObject{" +
                "white='" + white + '\'' +
                ", black='" + black + '\'' +
                ", eco='" + eco + '\'' +
                ", result='" + result + '\'' +
                ", event='" + event + '\'' +
                ", eloWhite='" + eloWhite + '\'' +
                ", eloBlack='" + eloBlack + '\'' +
                ", date='" + date + '\'' +
                ", annotator='" + annotator + '\'' +
                ", gameNo=" + gameNo +
                ", startLineNumber=" + startLineNumber +
                ", mark=" + mark +
                ", round='" + round + '\'' +
                '}';
    }
}
