/*
 * Stand-in for chesspresso's GameModel (a game's tags and moves, which several Game objects may
 * share), which no registry serves here. Own code; only the main line is kept.
 */
package chesspresso.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GameModel {

    final LinkedHashMap<String, String> tags = new LinkedHashMap<>();
    String startFen;                                      // null: the standard start
    final ArrayList<Short> moves = new ArrayList<>();     // the main line, in chesspresso.move.Move's short form
    final ArrayList<String> comments = new ArrayList<>(); // comment after each move, or null
    int changes;                                          // bumped on every change of the moves

    GameModel() {
    }
}
