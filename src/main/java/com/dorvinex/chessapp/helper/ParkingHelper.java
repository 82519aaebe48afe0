package com.dorvinex.chessapp.helper;

/**
 * Parking of captured pieces on the physical board: after a capture the square where the captured
 * piece stood is pending until the board shows it cleared.
 */
public class ParkingHelper {
    private static ParkingHelper instance;

    /** The square ("e5") whose captured piece still has to be parked, or null. */
    public String pendingSquare;
    private int boardMode, parkingType;

    public static synchronized ParkingHelper getInstance() {
        if (instance == null) {
            instance = new ParkingHelper();
        }
        return instance;
    }

    public void init(int boardMode, int parkingType) {
        this.boardMode = boardMode;
        this.parkingType = parkingType;
        pendingSquare = null;
    }

    /**
     * The board changed with no move in it after the capture lastMove ("d4e5"): the captured
     * piece on its target square is being parked.
     */
    public void onBoardChanged(String value, String lastMove, int boardMode) {
        this.boardMode = boardMode;
        if (lastMove != null && lastMove.length() >= 4) {
            pendingSquare = lastMove.substring(2, 4);
        }
    }

    /** The square to show next for the pending parking; the parking is then done. */
    public String nextHint() {
        String square = pendingSquare;
        pendingSquare = null;
        return square;
    }

    public void reset() {
        pendingSquare = null;
    }

    public void cleanup() {
        reset();
        boardMode = 0;
        parkingType = 0;
    }
}
