package com.selmetec.java.autoreset;

import java.util.ArrayList;
import java.util.List;

/**
 * AutoReset for the faster boards: of all the pieces that can go home, the one nearest to a free
 * starting square of its kind moves first, and parked pieces go to the nearest free square, which
 * keeps the board's travel short.
 */
public class FastAutoReset extends AutoReset {

    /** The fast boards are sent island two alone, so it carries every move: island one's, then its own. */
    @Override
    public String buildIslandTwo(List<List<Move>> moves) {
        List<Move> all = new ArrayList<>(moves.get(0));
        all.addAll(moves.get(1));
        return encode(all);
    }

    @Override
    int[] chooseHomeMove(char[] board, char[] start) {
        int[] best = null;
        for (int from = 0; from < 64; from++) {
            if (!misplaced(board, start, from)) continue;
            for (int to = 0; to < 64; to++) {
                if (board[to] == 0 && start[to] == board[from]
                        && (best == null || distance(from, to) < distance(best[0], best[1]))) {
                    best = new int[]{from, to};
                }
            }
        }
        return best;
    }

    @Override
    int[] chooseParking(char[] board, char[] start) {
        int[] best = null;
        for (int from = 0; from < 64; from++) {
            if (!misplaced(board, start, from) || start[from] == 0 || !available(board, start, start[from])) continue;
            for (int to = 0; to < 64; to++) {
                if (board[to] == 0 && start[to] == 0
                        && (best == null || distance(from, to) < distance(best[0], best[1]))) {
                    best = new int[]{from, to};
                }
            }
        }
        return best;
    }
}
