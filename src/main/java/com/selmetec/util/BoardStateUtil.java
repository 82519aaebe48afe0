package com.selmetec.util;

import java.util.ArrayList;
import java.util.List;

import chesspresso.Chess;

/**
 * Board status reports and changed squares. Square numbers are chesspresso square indexes (a1 0,
 * h8 63) unless said otherwise. Also remembers whether the board is in an invalid state (a wrong
 * move made on it that the user has to take back).
 */
public class BoardStateUtil {
    private static BoardStateUtil instance;
    private boolean invalidState;

    public static synchronized BoardStateUtil getInstance() {
        if (instance == null) {
            instance = new BoardStateUtil();
        }
        return instance;
    }

    /** The board's status report without its frame ("30#...*") and blanks. */
    public String parseStatus(String status) {
        String s = status.trim();
        if (s.endsWith("*")) s = s.substring(0, s.length() - 1);
        int hash = s.indexOf('#');
        return (hash >= 0 ? s.substring(hash + 1) : s).replace(" ", "");
    }

    /** "e2", "e4", ... */
    public ArrayList<String> toSquareList(List<Integer> squares) {
        ArrayList<String> list = new ArrayList<>();
        for (Integer sqi : squares) {
            list.add(Chess.sqiToStr(sqi));
        }
        return list;
    }

    /** The squares one after the other, e.g. "e2e4"; "" for none. */
    public String toMoveString(List<Integer> squares) {
        StringBuilder move = new StringBuilder();
        for (Integer sqi : squares) {
            move.append(Chess.sqiToStr(sqi));
        }
        return move.toString();
    }

    /** A square numbered as the board reports it (a8 0, h1 63) as a square index. */
    public int convertIndex(int boardIndex) {
        return Chess.coorToSqi(boardIndex % 8, 7 - boardIndex / 8);
    }

    /** True when no wrong move is waiting to be taken back. */
    public boolean checkMoveValid() {
        return !invalidState;
    }

    public void setInvalidState() {
        invalidState = true;
    }

    public void clearInvalidState() {
        invalidState = false;
    }

    public void cleanup() {
        invalidState = false;
    }
}
