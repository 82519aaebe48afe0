/*
 * Edits a board position whose rules live in PositionSetupPresenter. Taps on the board, tray, move
 * buttons, menu and move number field go to the presenter, which calls back through the View
 * methods to redraw the board and set the tray selection, side to move, castling boxes and move
 * number. The board array stays in white's view; rotation only turns coordinates and the drawn
 * copy. On Done the fragment checks for both kings, builds a FEN and passes the presenter's PGN in
 * an EngineGamePlay to the activity, which must implement GameCallbacks.
 */
package com.selmetec.positionsetup;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.pojo.EngineGamePlay;
import com.dorvinex.chessapp.ui.GameCallbacks;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.views.BaseBoardView;

/**
 * The app's position editor: shows the chosen position (the start position when there is none),
 * lets the user change it, and on Done hands it to the activity to be played against the engine.
 * The board logic is in PositionSetupPresenter.
 */
public class PositionSetupFragment extends Fragment implements IPositionSetupContract.View, View.OnClickListener {
    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /**
     * Tray piece codes: the tens digit is the colour, 1 drawn in upper case and 2 in lower case,
     * and the units digit indexes PIECE_LETTERS; onDone looks for 16 and 26 in the board array as
     * the two kings.
     */
    private static final int[] TRAY = {11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 26};
    /**
     * Indexed by the units digit, so index 0 is unused; 14 gives 'q', shown as "Q", and 24 stays
     * "q".
     */
    private static final String PIECE_LETTERS = " nbrqpk";

    private PositionSetupPresenter presenter;
    private BaseBoardView boardView;
    private View rootView;
    private TextView selectedPiece;
    private RadioGroup sideToMoveRadio;
    private EditText moveNumberEdit;
    /**
     * Order is white kingside, white queenside, black kingside, black queenside;
     * setCastleCheckboxes and the castle mask in onDone rely on it.
     */
    private final CheckBox[] castleCheckboxes = new CheckBox[4];
    private View doneButton;
    /**
     * Where the last finger lift happened on the board, read by onClick to find the square.
     */
    private float touchX, touchY;
    /**
     * Toggled only by the rotate menu item.
     */
    private boolean flipped;
    /**
     * The array last handed over by refreshBoard; onDone and showBoard read it.
     */
    private byte[] board;
    private String fen, title, sectionName;

    /** All arguments may be null; the section is the list (opening, middle, ending) it came from. */
    public static PositionSetupFragment newInstance(String fen, String title, String sectionName, String desc) {
        PositionSetupFragment fragment = new PositionSetupFragment();
        Bundle args = new Bundle();
        args.putString("fen", fen);
        args.putString("title", title);
        args.putString("section", sectionName);
        args.putString("desc", desc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fen = getArguments().getString("fen");
        title = getArguments().getString("title");
        sectionName = getArguments().getString("section");
        presenter = new PositionSetupPresenter(this, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_position_setup, container, false);
        boardView = rootView.findViewById(R.id.board_view);
        boardView.setDrawCoordinates(true);
        boardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                // Returning false lets the view go on to its click handling, so onClick runs after
                // the coordinates are stored.
                return false;
            }
        });
        boardView.setOnClickListener(this);

        for (int piece : TRAY) {
            TextView trayPiece = rootView.findViewWithTag(String.valueOf(piece));
            // For 13 this is PIECE_LETTERS.charAt(3) = 'r', shown as "R"; for 23 it stays "r".
            char letter = PIECE_LETTERS.charAt(piece % 10);
            trayPiece.setText(String.valueOf(piece < 20 ? Character.toUpperCase(letter) : letter));
            trayPiece.setOnClickListener(this);
        }
        setPieceAsSelected("11");

        sideToMoveRadio = rootView.findViewById(R.id.side_to_move_group);
        moveNumberEdit = rootView.findViewById(R.id.move_number);
        moveNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field, as while the user deletes digits, is not passed on; text set by
                // setMoveNum or resetUI also arrives here and reaches the presenter.
                if (!TextUtils.isEmpty(s)) {
                    presenter.setMoveNum(Integer.parseInt(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        rootView.findViewById(R.id.btn_move_up).setOnClickListener(this);
        rootView.findViewById(R.id.btn_move_down).setOnClickListener(this);
        castleCheckboxes[0] = rootView.findViewById(R.id.white_castle_kingside);
        castleCheckboxes[1] = rootView.findViewById(R.id.white_castle_queenside);
        castleCheckboxes[2] = rootView.findViewById(R.id.black_castle_kingside);
        castleCheckboxes[3] = rootView.findViewById(R.id.black_castle_queenside);
        doneButton = rootView.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(title != null ? title : getString(R.string.custom));
        toolbar.inflateMenu(R.menu.position_setup);
        toolbar.getMenu().removeItem(R.id.menu_save_image);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_start_position) {
                    presenter.onNewBoard(false);
                } else if (id == R.id.menu_clear_board) {
                    presenter.onClearBoard(false);
                } else if (id == R.id.menu_flip_board) {
                    presenter.invertPieces(true);
                } else if (id == R.id.menu_rotate_board) {
                    // Rotation flips the drawing and tells the presenter to invert its
                    // coordinates, while the flip item is left entirely to the presenter.
                    flipped = !flipped;
                    boardView.setFlipped(flipped);
                    presenter.invertCoordinates();
                }
                return true;
            }
        });

        // Placed after every view is looked up, so that callbacks from the presenter find them.
        presenter.initPosition(fen != null ? fen : START_FEN, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == boardView) {
            // Pixel to square: with squareSize 50, touchX 130 gives column 2; taps outside the 8
            // by 8 squares are ignored.
            int x = (int) Math.floor(touchX / boardView.squareSize);
            int y = (int) Math.floor(touchY / boardView.squareSize);
            if (x >= 0 && x < 8 && y >= 0 && y < 8) {
                // The board array stays as white sees it; a rotated board is drawn turned round.
                if (flipped) {
                    // Example: screen square (0, 0) on a rotated board is (7, 7) in the array.
                    x = 7 - x;
                    y = 7 - y;
                }
                presenter.onSquareTouched(x, y, selectedPiece != null ? (String) selectedPiece.getTag() : null);
            }
        } else if (id == R.id.btn_move_up) {
            presenter.incrementMoveCount();
        } else if (id == R.id.btn_move_down) {
            presenter.decrementMoveCount();
        } else if (id == R.id.btn_done) {
            onDone();
        } else if (v.getTag() != null) {
            // Any other tagged view is a tray piece: it is highlighted here and its code goes to
            // the presenter.
            setPieceAsSelected((String) v.getTag());
            presenter.onPieceSelectedInTray(Integer.parseInt((String) v.getTag()));
        }
    }

    /** Both kings are needed; the position then goes to the engine game settings. */
    private void onDone() {
        boolean whiteKing = false, blackKing = false;
        // Scans every square for the white king code 16 and the black king code 26.
        for (byte piece : board) {
            whiteKing |= piece == 16;
            blackKing |= piece == 26;
        }
        if (!(whiteKing && blackKing)) {
            Toast.makeText(getContext(), R.string.invalid_position_1, Toast.LENGTH_LONG).show();
            return;
        }
        boolean whiteToMove = sideToMoveRadio.getCheckedRadioButtonId() == R.id.white_to_move;
        String moveNumber = moveNumberEdit.getText().toString();
        byte castleMask = 0;
        for (int i = 0; i < 4; i++) {
            if (castleCheckboxes[i].isChecked()) {
                // Bits are 8, 4, 2, 1 for the checkboxes in order, so ticking only both white
                // boxes gives 12.
                castleMask |= 8 >> i;
            }
        }
        String positionFen = BoardUtils.toFen(whiteToMove ? "White" : "Black", board,
                TextUtils.isEmpty(moveNumber) ? 1 : Integer.parseInt(moveNumber), castleMask, false);
        String pgn = presenter.getPgn(positionFen, whiteToMove);
        // A null PGN is reported as an incorrect FEN and no game starts.
        if (pgn == null) {
            Toast.makeText(getContext(), R.string.incorrect_fen, Toast.LENGTH_SHORT).show();
            return;
        }
        EngineGamePlay gamePlay = new EngineGamePlay();
        gamePlay.pgn = pgn;
        // The preset title is kept only when the presenter reports no changes; otherwise the game
        // is named custom.
        gamePlay.name = title == null || presenter.hasChanges() ? getString(R.string.custom) : title;
        gamePlay.title = sectionName;
        ((GameCallbacks) getActivity()).onEngineGameStart(gamePlay, false);
    }

    @Override
    public void resetIconInTray() {
        if (selectedPiece != null) {
            selectedPiece.setTextColor(Color.BLACK);
        }
        selectedPiece = null;
    }

    @Override
    public void setPieceAsSelected(String piece) {
        resetIconInTray();
        selectedPiece = rootView.findViewWithTag(piece);
        selectedPiece.setTextColor(getResources().getColor(R.color.selected_piece));
    }

    /** Shows the last accepted position again. */
    @Override
    public void setFen(String text) {
        if (text != null) {
            presenter.initPosition(text, false);
        }
    }

    @Override
    public void setSideToMoveRadio(boolean sideToMoveWhite) {
        sideToMoveRadio.check(sideToMoveWhite ? R.id.white_to_move : R.id.black_to_move);
    }

    @Override
    public void setCastleCheckboxes(boolean[] castle) {
        // Fills boxes by the same index as castleCheckboxes, so the array must have at most four
        // entries.
        for (int i = 0; i < castle.length; i++) {
            castleCheckboxes[i].setChecked(castle[i]);
        }
    }

    @Override
    public void pleaseSetDone() {
        doneButton.setEnabled(true);
    }

    @Override
    public void setTouch(int x, int y) {
        // The presenter's coordinates are in white's view; on a rotated board (2, 6) is drawn at
        // (5, 1).
        boardView.setTouchedSquare(flipped ? 7 - x : x, flipped ? 7 - y : y);
        showBoard();
    }

    @Override
    public void setMoveNum(int value) {
        moveNumberEdit.setText(String.valueOf(value));
    }

    @Override
    public void refreshBoard(byte[] board) {
        this.board = board;
        showBoard();
    }

    /** The presenter edits its array in place; a rotated board is drawn from a turned copy. */
    private void showBoard() {
        // Runs on each refresh and touch, so the drawing follows the current array and rotation.
        boardView.setPosition(flipped ? BoardUtils.flip(board) : board);
    }

    @Override
    public void resetUI() {
        // Setting the move text to "1" also reaches presenter.setMoveNum through the TextWatcher.
        sideToMoveRadio.check(R.id.white_to_move);
        moveNumberEdit.setText("1");
    }
}
