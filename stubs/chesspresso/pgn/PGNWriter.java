/*
 * Stand-in for chesspresso's PGNWriter, which no registry serves here. Own code: writes the tags
 * (seven tag roster first) and the main line with its comments, in SAN.
 */
package chesspresso.pgn;

import java.io.PrintWriter;
import java.io.Writer;

import chesspresso.game.Game;

public class PGNWriter {

    private static final String[] ROSTER = {"Event", "Site", "Date", "Round", "White", "Black", "Result"};
    private final PrintWriter out;

    public PGNWriter(Writer out) {
        this.out = out instanceof PrintWriter ? (PrintWriter) out : new PrintWriter(out);
    }

    /** Writes the game; the game's own cursor is left where it was. */
    public void write(Game game) {
        for (String tag : ROSTER) {
            String value = tag.equals("Result") ? game.getResultStr() : game.getTag(tag);
            writeTag(tag, value != null ? value : tag.equals("Date") ? "????.??.??" : "?");
        }
        for (String tag : game.getTags()) {
            if (!java.util.Arrays.asList(ROSTER).contains(tag)) writeTag(tag, game.getTag(tag));
        }
        out.println();
        Game walk = new Game(game.getModel());
        StringBuilder line = new StringBuilder();
        boolean first = true;
        // Only the main line and its comments are written, so any variations or NAGs in the game
        // are dropped here, unlike chesspresso's own writer, which also writes variations in
        // parentheses.
        while (walk.hasNextMove()) {
            int ply = walk.getCurrentPly();
            walk.goForward();
            String text = ply % 2 == 0 ? (ply / 2 + 1) + ". " + walk.getLastMove() : first ? (ply / 2 + 1) + "... " + walk.getLastMove() : walk.getLastMove().toString();
            if (walk.getComment() != null) text += " {" + walk.getComment() + "}";
            first = false;
            line = append(line, text);
        }
        append(line, game.getResultStr());
        out.println(line);
        out.println();
        out.flush();
    }

    private void writeTag(String tag, String value) {
        out.println("[" + tag + " \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]");
    }

    private StringBuilder append(StringBuilder line, String text) {
        if (line.length() > 0 && line.length() + text.length() >= 80) {
            out.println(line);
            line.setLength(0);
        }
        return (line.length() > 0 ? line.append(' ') : line).append(text);
    }
}
