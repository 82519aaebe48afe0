/*
 * Board editor screen: taps on the board, the piece palette, the move-number buttons and the menu
 * become calls on a PositionPresenter, which keeps the board bytes and calls back through
 * PositionView to redraw and to set the side-to-move, move-number and castling controls. Arguments
 * are read and the presenter created in onCreate, views are bound in onCreateView, and
 * onActivityCreated loads the starting FEN, so both presenter and views exist before the first
 * load. onDone checks that both kings are present, builds a FEN from the board and controls, and
 * hands it to the host through PositionSetupListener.
 */
package com.dorvinex.common.positionsetup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.dorvinex.common.AppUtils;
import com.dorvinex.common.R;
import com.dorvinex.common.StringConstants;
import com.dorvinex.common.accessibility.BoardAccessibilityHelper;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.common.ui.DialogListener;
import com.dorvinex.common.util.AccessibilityUtils;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.util.PermissionUtils;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.FontUtils;
import com.dorvinex.common.views.PieceTextView;

public class PositionSetupFragment2 extends Fragment implements View.OnClickListener, DialogListener, PositionView, BoardAccessibilityHelper.AccessibilityListener {
    private static final String TAG = PositionSetupFragment2.class.getSimpleName();
    private PositionSetupListener listener;

    /**
     * One of these messages is picked at random each time validation fails.
     */
    private static final int[] errorMessageIds = new int[]{R.string.invalid_position_1, R.string.invalid_position_2, R.string.invalid_position_3, R.string.invalid_position_4};
    /**
     * Last ACTION_UP position in the board view's own pixels; the touch listener records it so the
     * click listener that follows can turn it into a square.
     */
    protected float touchY;
    protected float touchX;
    /**
     * Palette view whose string tag is the piece value placed on the next board tap; initUI starts
     * it at tag "11".
     */
    public View selectedSquare;
    private PositionPresenter presenter;

    private static final String K_BOARD_COLOR = "extra_board_color";

    /* instance of the board view class that handles all the drawing and other low level board
     * related stuff*/
    private BaseBoardView boardView;
    /**
     * onCreate overwrites this with the KEY_FEN argument, which is null when newInstance got an
     * empty FEN, hence the fallback in onActivityCreated.
     */
    private String startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    public CheckBox whiteKingSideCheck;
    public CheckBox whiteQueenSideCheck;

    public CheckBox blackKingSideCheck;
    public CheckBox blackQueenSideCheck;
    /**
     * Filled by initCastleBoxes in the order of PositionPresenter.castleFlags: white king side,
     * white queen side, black king side, black queen side.
     */
    private CheckBox[] castleCheckboxes=new CheckBox[4];

    private RadioGroup sideToMoveRadio;
    private EditText moveNumberEdit;
    private int boardColor;
    private int font;
    private boolean flipped;
    private View rootView;
    private FrameLayout borderLayout;
    private Toolbar toolbar;
    /**
     * Thrown by validate when a king is missing and caught only in onDone, which shows an error
     * toast instead of finishing.
     */
    private static class InvalidPositionException extends Exception {
    }
    /**
     * The host activity must implement this, since onAttach casts it; the fragment reports a
     * finished FEN or a cancel through it.
     */
    public interface PositionSetupListener {
        void onPositionCancelled();
        void onPositionDone(String fen);
    }

    /**
     * Read in onCreate, before onCreateView runs bindSideToMoveControls, which swaps the radio
     * labels for piece images when it is true.
     */
    private boolean cannotSeePieces;
    private void checkCannotSeePiecesEnabled() {
        cannotSeePieces = AppUtils.isCannotSeePiecesEnabled(getContext());
    }

    /**
     * Builds the castling argument for BoardUtils.toFen in onDone, adding flag 8, 4, 2 or 1
     * through AppUtils.addFlag for each checked box; these values are this method's own and differ
     * from the Position bits castleFlags reads.
     */
    private byte getCastleMask() {

        byte castleMask=0x00;
        if (whiteKingSideCheck.isChecked()) {
            castleMask = AppUtils.addFlag((byte) 8, castleMask);
        }
        if (whiteQueenSideCheck.isChecked()) {
            castleMask = AppUtils.addFlag((byte) 4, castleMask);
        }
        if (blackKingSideCheck.isChecked()) {
            castleMask = AppUtils.addFlag((byte) 2, castleMask);
        }
        if (blackQueenSideCheck.isChecked()) {
            castleMask = AppUtils.addFlag((byte) 1, castleMask);
        }
        return castleMask;
    }

    /**
     * Besides finding the boxes and giving them spoken descriptions, this fills castleCheckboxes,
     * which setCastleCheckboxes indexes.
     */
    private void initCastleBoxes(View rootView) {

        whiteKingSideCheck = rootView.findViewById(R.id.white_castle_kingside);
        whiteKingSideCheck.setContentDescription(getString(R.string.white_format, getString(R.string.castle_kingside)));
        whiteQueenSideCheck = rootView.findViewById(R.id.white_castle_queenside);
        whiteQueenSideCheck.setContentDescription(getString(R.string.white_format, getString(R.string.castle_queenside)));
        blackKingSideCheck = rootView.findViewById(R.id.black_castle_kingside);
        blackKingSideCheck.setContentDescription(getString(R.string.black_format, getString(R.string.castle_kingside)));
        blackQueenSideCheck = rootView.findViewById(R.id.black_castle_queenside);
        blackQueenSideCheck.setContentDescription(getString(R.string.black_format, getString(R.string.castle_queenside)));

       castleCheckboxes[0] = whiteKingSideCheck;
        castleCheckboxes[1] = whiteQueenSideCheck;
        castleCheckboxes[2] = blackKingSideCheck;
        castleCheckboxes[3] = blackQueenSideCheck;


    }

    /**
     * initializes UI elements and listeners
     *
     * @param rootView the root view inflated
     */
    private void initUI(View rootView) {

        boardView = rootView.findViewById(R.id.board_view);
        setBoardViewOnTouch();
        setBoardViewOnClick();

        // The accessibility helper is stored on the board view and registered as its delegate, so
        // screen readers get square-level focus on the board.
        boardView.accessibilityHelper = new BoardAccessibilityHelper(getContext(), boardView, this);
        ViewCompat.setAccessibilityDelegate(boardView, boardView.accessibilityHelper);
        borderLayout = rootView.findViewById(R.id.board_border);

        // Palette views are tagged with piece values, white 11 to 16 and black 21 to 26; each
        // click lands in onClick below.
        for (int tag : new int[]{11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 26}) {
            rootView.findViewWithTag(String.valueOf(tag)).setOnClickListener(this);
        }
        // Piece 11 starts selected, so a board tap before any palette choice places that piece.
        selectedSquare = rootView.findViewWithTag("11");
        ((TextView) selectedSquare).setTextColor(
                getResources().getColor(R.color.selected_piece));
        // These bindings must run before presenter.loadFen in onActivityCreated, because the
        // presenter's callbacks write into sideToMoveRadio, moveNumberEdit and castleCheckboxes.
        bindSideToMoveControls(rootView);
        bindMoveNumberControls(rootView);
        initCastleBoxes(rootView);
        toolbar = rootView.findViewById(R.id.toolbar);
        Button doneButt = rootView.findViewById(R.id.btn_done);
        doneButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });

    }

    /**
     * determines whether to TTS custom messages when a user taps a control
     *
     * @return whether we are using TalkBack or equivalent accerssibility service
     */
    private boolean isAccessibilityMode() {
        return AccessibilityUtils.isAccessibilityEnabled(getContext());
    }


    /**
     * Utility method that creates a bitmap from whatever is drawn in the view passed in
     *
     * @param view the view to draw
     * @return the bitmap with the view drawn on to it
     */
    public static Bitmap loadBitmapFromView(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must have been laid
        // out before this is called.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int left = view.getLeft();
        int top = view.getTop();
        int right = view.getRight();
        int bottom = view.getBottom();
        // Lays the view out again at its current bounds so draw renders at that size.
        view.layout(left, top, right, bottom);
        view.draw(canvas);
        return bitmap;
    }


    private void onDone() {
        try {
            // A missing king throws here, skipping the FEN build and the listener call.
            validate(boardView.board);
            byte castleMask = getCastleMask();
            boolean whiteToMove = sideToMoveRadio.getCheckedRadioButtonId() == R.id.white_to_move;
            String sideString;
            String moveNumberText = moveNumberEdit.getText().toString();
            int moveNumber;
            if (whiteToMove) {
                sideString = "White";
            } else {
                sideString = "Black";//black
            }
            // An empty field counts as move 1.
            if (TextUtils.isEmpty(moveNumberText)) {
                moveNumberText = "1";//default
            }
            moveNumber = Integer.parseInt(moveNumberText);
            // loadFen flips the board array when flipped is true, so toFen gets the same flag
            // alongside the array.
            String positionFen = BoardUtils.toFen(sideString, boardView.board,
                    moveNumber, castleMask, flipped);
            listener.onPositionDone(positionFen);
        } catch (InvalidPositionException e) {
            // Picks an index from 0 to length - 1: with four messages, Math.random() of 0.6 gives
            // 2.4, truncated to 2.
            int random = (int) (Math.random() * errorMessageIds.length);
            Toast.makeText(getContext(), errorMessageIds[random], Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows a long toast at the top centre using the super_toast layout, with colOrRes as a
     * background resource on the inflated view.
     */
    public static void superToastMe(String message, Activity ctx, int colOrRes){
        Toast superToast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
        superToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);

        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because a toast view has no container.
        View superToastView = inflater.inflate(R.layout.super_toast, null);
        TextView txt = superToastView.findViewById(R.id.toast_text);
        txt.setText(message);
        superToast.setView(superToastView);
        superToastView.setBackgroundResource(colOrRes);
        superToast.show();

    }

    private void bindMoveNumberControls(View rootView) {
        Button move_up = rootView.findViewById(R.id.btn_move_up);
        move_up.setOnClickListener(this);
        Button move_down = rootView.findViewById(R.id.btn_move_down);
        move_down.setOnClickListener(this);
        moveNumberEdit = rootView.findViewById(R.id.move_number);
        moveNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so the presenter keeps its last number while the field is
                // cleared; presenter.setMoveNum also lands here, passing back the number the
                // presenter already holds.
                if (!TextUtils.isEmpty(s.toString())) {
                    int moveNumber = Integer.parseInt(s.toString());
                    presenter.setMoveNumber(moveNumber);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void bindSideToMoveControls(View rootView) {
        sideToMoveRadio = rootView.findViewById(R.id.side_to_move_group);
        RadioButton whiteMove = rootView.findViewById(R.id.white_to_move);
        RadioButton blackMove = rootView.findViewById(R.id.black_to_move);
        whiteMove.setContentDescription(getString(R.string.white_format, getString(R.string.to_move)));
        blackMove.setContentDescription(getString(R.string.black_format, getString(R.string.to_move)));

        // Both radio buttons use the first configured font, so their labels can show figurine
        // glyphs.
        Typeface fan = FontUtils.getTypeface(getContext(), StringConstants.fontNames[0]);
        whiteMove.setTypeface(fan);
        blackMove.setTypeface(fan);

        if (cannotSeePieces) {//tried using drawableTop but it was way too big
            whiteMove.setText(null);
            blackMove.setText(null);
            whiteMove.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.piece_11), null);
            blackMove.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.piece_21), null);
        }
    }

    public static PositionSetupFragment2 newInstance(String startFen, int color, boolean flipped, int font) {
        Bundle args = new Bundle();
        // An empty FEN is left out of the bundle, so onCreate reads null and onActivityCreated
        // falls back to the start position.
        if (!TextUtils.isEmpty(startFen)) {
            args.putString("KEY_FEN", startFen);
        }
        args.putInt(K_BOARD_COLOR, color);
        args.putBoolean("flipped", flipped);
        args.putInt("fnt", font);
        PositionSetupFragment2 fragment = new PositionSetupFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the presence of both king values, 16 and 26, is checked; a board holding 16 but no 26
     * throws.
     */
    private void validate(byte[] b) throws InvalidPositionException {
        boolean hasWhiteKing=false,hasBlackKing=false;
        for (byte pos : b) {

            if (pos == 16) {
                hasWhiteKing = true;
            } else if (pos == 26) {
                hasBlackKing = true;
            }
        }
        if (!(hasWhiteKing && hasBlackKing)) {
            throw new InvalidPositionException();
        }
    }

    @Override
    public void onAccClick(int accLocation, boolean move) {

    }

    @Override
    public void onAccLongClick(int accLocation, boolean move) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The board view is configured before loadFen so the first drawn position uses the right
        // orientation, colors and font.
        boardView.setFlipped(flipped);
        boardView.setDrawCoordinates(true);
        boardView.setColor(boardColor);
        boardView.setFont(font);

        if (startFen == null) {
            startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        }
        presenter.loadFen(startFen, flipped);
        // Color.parseColor throws IllegalArgumentException if getBorderColor returns a string it
        // cannot parse.
        int borderColor = Color.parseColor(boardView.getBorderColor());
        borderLayout.setBackgroundColor(borderColor);
        // The toolbar only becomes the action bar when the host is PositionSetupActivity; other
        // hosts keep their own.
        if (getActivity() instanceof PositionSetupActivity) {
            PositionSetupActivity activity = (PositionSetupActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement PositionSetupListener.
        listener = (PositionSetupListener) activity;
    }

    /**
     * Returns true to let the activity finish when nothing changed; otherwise opens a
     * save-or-discard prompt and returns false, with save going to onDone through onPositiveClick
     * and discard to onPositionCancelled through onNegativeClick.
     */
    public boolean onBackPress() {
        if (presenter.isBoardChanged()) {
            ConfirmDialogFragment.newInstance(PositionSetupFragment2.this, -1, getString(R.string.discard_changes_prompt), R.string.save, R.string.discard, 1).show(getChildFragmentManager(), "dlgdis");
            return false;
        } else {

            return true;
        }
    }

    public void onClick(View piece) {
        if (piece instanceof PieceTextView) {

            if (selectedSquare != null) {

                int prevId = Integer.parseInt((String) selectedSquare.getTag());
                 TextView prevPiece = (TextView) selectedSquare;

                // Restores the old selection's normal color by tag value: 16 or less is white, so
                // tag "21" turns black.
                if (prevId<=16) {
                    prevPiece.setTextColor(Color.WHITE);
                } else {
                    prevPiece.setTextColor(Color.BLACK);
                }
                if(cannotSeePieces){
                    prevPiece.setAlpha(1f);
                }
            }
            PieceTextView pieceView = (PieceTextView) piece;//cast is safe we check above
            // When piece images replace glyphs, the selection is shown by dimming it to 0.3
            // opacity, and the previous one goes back to 1.
            if(cannotSeePieces){
                pieceView.setAlpha(0.3f);
            }
            int pieceValue = Integer.parseInt(pieceView.getTag().toString());//pv tags are set as the value
            pieceView.setTextColor(getResources().getColor(R.color.selected_piece));
            selectedSquare = piece;
            if (isAccessibilityMode()) {
                AccessibilityUtils.announce(getContext(), getString(R.string.piece_selected,
                        AccessibilityUtils.getPieceName(getContext(), pieceValue)));
            }
            // The presenter only restarts its cycle count here; the piece to place is read later
            // from selectedSquare's tag.
            presenter.selectPiece(pieceValue);
        }else if (piece.getId() == R.id.btn_move_up){
            presenter.incrementMoveNumber();
        }else if (piece.getId() == R.id.btn_move_down){
            presenter.decrementMoveNumber();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            startFen = args.getString("KEY_FEN");
            boardColor = args.getInt(K_BOARD_COLOR);
            flipped = args.getBoolean("flipped");
            font = args.getInt("fnt");

            if (flipped) {
                // The hint toast is chosen by both flip state and accessibility mode, giving four
                // possible messages.
                superToastMe(getString(isAccessibilityMode() ? R.string.setup_hint_flipped_accessible : R.string.setup_hint_flipped), getActivity(), R.drawable.toast_bg_flipped);
            } else {
                superToastMe(getString(isAccessibilityMode() ? R.string.setup_hint_accessible : R.string.setup_hint), getActivity(), R.drawable.toast_bg);
            }
        }
        setHasOptionsMenu(true);
        // Must come before onCreateView so bindSideToMoveControls sees the setting.
        checkCannotSeePiecesEnabled();
        // Created here, before onCreateView, because the move-number watcher and board listeners
        // bound there call the presenter.
        presenter = new PositionPresenter(this, getContext());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items the host already added before inflating the setup menu.
        menu.clear();
        inflater.inflate(R.menu.position_setup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_position_setup, container, false);
        initUI(rootView);
        return rootView;
    }

    @Override
    public void onNegativeClick(int which) {
        listener.onPositionCancelled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_start_position) {
            presenter.loadStartPosition(flipped);
        } else if (i == R.id.menu_clear_board) {
            presenter.clearBoard(flipped);
        } else if (i == R.id.menu_flip_board) {
            boardView.setColor(boardColor);
            presenter.flipBoard(flipped);
        } else if (i == R.id.menu_rotate_board) {
            flipped = !flipped;
            boardView.setFlipped(flipped);
            presenter.revertBoard();
            boardView.setColor(boardColor);
        } else if (i == R.id.menu_save_image) {
            if (PermissionUtils.hasPermission(getContext())) {
                savePic();
            } else {
                // Request code 1 is the one onRequestPermissionsResult matches to retry savePic.
                PermissionUtils.requestPermission((AppCompatActivity) getActivity(), 1);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPositiveClick(int which) {
        onDone();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array counts as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == 1) {
                savePic();
            }
        } else {
            Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTouch(int accLocation, boolean move) {

    }

    @Override
    public void refreshBoard(byte[] board) {
        boardView.setPosition(board);
    }

    @Override
    public void resetUI() {
        sideToMoveRadio.check(R.id.white_to_move);
        moveNumberEdit.setText("1");
    }

    private void setBoardViewOnClick() {
        boardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the last touch to a square: with squareSize 100, a touch at (250, 730)
                // gives (2, 7); the bounds check drops touches outside the 8 by 8 grid.
                int oX = (int) Math.floor(touchX / boardView.squareSize);
                int oY = (int) Math.floor(touchY / boardView.squareSize);

                if (oX < 8 && oY < 8 && oX >= 0 && oY >= 0) {
                    String prevId = (String) selectedSquare.getTag();
                    presenter.onSquareTouched(oX, oY, prevId);

                }
            }
        });
    }

    private void setBoardViewOnTouch() {
        boardView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still fires the click listener.
                return false;
            }
        });
    }

    public void savePic(){
        Bitmap save = loadBitmapFromView(boardView);
        boolean isSaved = AppUtils.saveBitmap(getContext(), save, "AnalyzeThis");
        if(isSaved) {
            Toast.makeText(getContext(), R.string.image_saved, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getContext(), R.string.image_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setCastleCheckboxes(boolean[] cb) {
        // Loops over cb.length, which matches the four boxes since castleFlags always returns four
        // values.
        for(int i=0;i<cb.length;i++){
            castleCheckboxes[i].setChecked(cb[i]);
        }
    }

    @Override
    public void setMoveNum(int moveNumber) {
        // Setting the text fires the move-number watcher, which passes the same number back to the
        // presenter.
        moveNumberEdit.setText(String.valueOf(moveNumber));
    }

    @Override
    public void setSideToMoveRadio(boolean sideToMoveWhite) {
        // Only selects black; white relies on the resetUI call that loadFen makes before this.
        if (!sideToMoveWhite) {
            sideToMoveRadio.check(R.id.black_to_move);//black
        }

    }

    @Override
    public void setTouch(int x, int y) {
        // Marks the touched square and redraws so the edited square shows at once.
        boardView.setTouchedSquare(x, y);
        boardView.redraw();
    }
}
