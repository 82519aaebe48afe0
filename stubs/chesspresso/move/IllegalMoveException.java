/*
 * Stand-in for chesspresso's IllegalMoveException, which no registry serves here. Own code.
 */
package chesspresso.move;

public class IllegalMoveException extends Exception {

    public IllegalMoveException(String message) {
        super(message);
    }
}
