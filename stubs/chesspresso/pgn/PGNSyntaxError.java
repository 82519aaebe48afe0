/*
 * Stand-in for chesspresso's PGNSyntaxError, which no registry serves here. Own code.
 */
package chesspresso.pgn;

public class PGNSyntaxError extends Exception {

    public PGNSyntaxError(String message) {
        super(message);
    }
}
