package com.selmetec.java.autoreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plans how a self-moving board puts the pieces of a finished game back on their starting squares.
 * Island one: pieces that can go straight to a free starting square of their kind (each move may
 * free another one). When the pieces left out of place only block each other's squares, island two
 * starts: one of them is parked on a free square off the starting ranks, and the straight moves go
 * on. Pieces that were captured are not on the board, so their squares stay empty.
 */
public class AutoReset {
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

    /** One piece carried from a square to another. */
    public static class Move {
        public final char piece;
        public final AutoResetModels.Square from, to;

        public Move(char piece, AutoResetModels.Square from, AutoResetModels.Square to) {
            this.piece = piece;
            this.from = from;
            this.to = to;
        }
    }

    /** The two islands of moves from fen's position; null for a FEN whose board cannot be read. */
    public List<List<Move>> computeResetMoves(String fen) {
        char[] board = placement(fen);
        if (board == null) return null;
        char[] start = placement(START);
        List<List<Move>> islands = new ArrayList<>();
        islands.add(new ArrayList<>());
        islands.add(new ArrayList<>());
        int island = 0;
        while (true) {
            int[] move = chooseHomeMove(board, start);
            if (move == null) {
                move = chooseParking(board, start);
                if (move == null) break;
                island = 1;
            }
            islands.get(island).add(new Move(board[move[0]], square(move[0]), square(move[1])));
            board[move[1]] = board[move[0]];
            board[move[0]] = 0;
        }
        return islands;
    }

    public String buildIslandOne(List<List<Move>> moves) {
        return encode(moves.get(0));
    }

    public String buildIslandTwo(List<List<Move>> moves) {
        return encode(moves.get(1));
    }

    /** {from, to} for a piece out of place whose kind has a free starting square; null if none. */
    int[] chooseHomeMove(char[] board, char[] start) {
        for (int from = 0; from < 64; from++) {
            if (!misplaced(board, start, from)) continue;
            for (int to = 0; to < 64; to++) {
                if (board[to] == 0 && start[to] == board[from]) return new int[]{from, to};
            }
        }
        return null;
    }

    /**
     * {from, to}: a piece out of place on a starting square that a missing piece of another kind
     * needs, moved to a free square that is no starting square; null if none.
     */
    int[] chooseParking(char[] board, char[] start) {
        for (int from = 0; from < 64; from++) {
            if (!misplaced(board, start, from) || start[from] == 0 || !available(board, start, start[from])) continue;
            for (int to = 0; to < 64; to++) {
                if (board[to] == 0 && start[to] == 0) return new int[]{from, to};
            }
        }
        return null;
    }

    /** A piece of this kind is on the board out of place, so it could fill a starting square. */
    static boolean available(char[] board, char[] start, char piece) {
        for (int i = 0; i < 64; i++) {
            if (board[i] == piece && misplaced(board, start, i)) return true;
        }
        return false;
    }

    static boolean misplaced(char[] board, char[] start, int index) {
        return board[index] != 0 && board[index] != start[index];
    }

    static int distance(int a, int b) {
        return Math.max(Math.abs(a / 8 - b / 8), Math.abs(a % 8 - b % 8));
    }

    /** Index row * 8 + col (row 0 = rank 1) to the piece letter, 0 for an empty square. */
    static char[] placement(String fen) {
        if (fen == null) return null;
        String[] ranks = fen.trim().split(" ")[0].split("/");
        if (ranks.length != 8) return null;
        char[] board = new char[64];
        Arrays.fill(board, (char) 0);
        for (int r = 0; r < 8; r++) {
            int col = 0;
            for (char c : ranks[r].toCharArray()) {
                if (Character.isDigit(c)) {
                    col += c - '0';
                } else if (col < 8 && "pnbrqkPNBRQK".indexOf(c) >= 0) {
                    board[(7 - r) * 8 + col++] = c;
                } else {
                    return null;
                }
            }
            if (col != 8) return null;
        }
        return board;
    }

    private static AutoResetModels.Square square(int index) {
        return new AutoResetModels.Square(index / 8, index % 8);
    }

    static String encode(List<Move> moves) {
        List<List<AutoResetModels.Square>> paths = new ArrayList<>();
        for (Move move : moves) {
            paths.add(Arrays.asList(move.from, move.to));
        }
        return new PathEncoder().encode(paths);
    }
}
