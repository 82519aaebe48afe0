/*
 * Shows a bottom sheet asking whether a streamed game should be played on a connected board or on
 * the phone, and returns the choice to the parent fragment. onCreateView decides whether the board
 * option is offered, using the stored board type, the connected device's scan result from
 * BleDeviceManager and the connection state, and preselects an option. A later coming-soon check
 * can still disable the board. The two select methods keep the radio buttons and boardSelected in
 * step. Play now saves that flag as "isboardselected" and sends it as "is_onboard" to the parent's
 * onActivityResult with request code 1.
 */
package com.dorvinex.chessapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valledor.chess.R;
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager;
import com.dorvinex.chessapp.ble.dfu.BoardUtil;
import com.dorvinex.chessapp.util.AppUtils;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class StreamGameDialog extends BottomSheetDialogFragment
        implements View.OnClickListener {

    private RadioButton boardRadio;
    private RadioButton mobileRadio;
    private RelativeLayout boardOption;
    private RelativeLayout mobileOption;
    private Button playNowButton;
    private ImageView boardImage;
    private boolean boardSelected;
    private TextView boardText;
    private TextView notSupportedText;

    /**
     * The connected device counts as usable unless BoardUtil marks its scan result as unsupported
     * or as restricted for streaming; both checks read the same connectedDevice.
     */
    private boolean isScanResultUsable() {
        ScanResult scanResult = BleDeviceManager.getInstance().connectedDevice;

        if(BoardUtil.isStreamUnsupported(scanResult))
            return false;

        if(BoardUtil.isStreamRestricted(scanResult))
            return false;

        return true;
    }

    private void trackEvent(String eventName) {
        AppUtils.logEvent(getContext(), "streamdlg", eventName);
    }

    public static DialogFragment newInstance() {
        DialogFragment f = new StreamGameDialog();

        return f;
    }

    /**
     * Picking the board sets boardSelected true.
     */
    private void selectBoardOption() {
        boardRadio.setChecked(true);
        mobileRadio.setChecked(false);

        // Only the chosen option's tick is visible; the other radio is hidden as well as
        // unchecked.
        boardRadio.setVisibility(View.VISIBLE);
        mobileRadio.setVisibility(View.GONE);
        trackEvent( "board");
        boardSelected = true;
    }

    private void selectMobileOption() {
        boardRadio.setChecked(false);
        mobileRadio.setChecked(true);

        boardRadio.setVisibility(View.GONE);
        mobileRadio.setVisibility(View.VISIBLE);
        trackEvent( "mobile");
        boardSelected = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelicon:
                dismiss();
                break;
            case R.id.board:
                selectBoardOption();
                break;
            case R.id.mobile:
                selectMobileOption();
                break;
            // Persists the choice first so it outlives the dialog, then returns it.
            // getParentFragment must be non-null, so the dialog has to be shown by a fragment.
            case R.id.play_now:
                trackEvent("stream");
                AppUtils.saveBoolean("isboardselected", boardSelected, getContext());

                Intent intent = new Intent();
                intent.putExtra("is_onboard", boardSelected);
                getParentFragment().onActivityResult(1, Activity.RESULT_OK, intent);
                dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME,  R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.layout_stream_game_dialog, container, false);
        boardRadio = (RadioButton) v.findViewById(R.id.boardtick);
        mobileRadio = (RadioButton) v.findViewById(R.id.mobiletick);
        boardOption = (RelativeLayout) v.findViewById(R.id.board);
        mobileOption = (RelativeLayout) v.findViewById(R.id.mobile);
        playNowButton = (Button) v.findViewById(R.id.play_now);
        boardImage = (ImageView) v.findViewById(R.id.brd_img);
        boardText = (TextView) v.findViewById(R.id.board_text);
        notSupportedText = (TextView) v.findViewById(R.id.not_supported);

        ImageView cancelIcon = (ImageView) v.findViewById(R.id.cancelicon);
        cancelIcon.setOnClickListener(this);

        notSupportedText.setVisibility(View.GONE);

        boardOption.setOnClickListener(this);
        mobileOption.setOnClickListener(this);
        playNowButton.setOnClickListener(this);

        AppUtils.initLog();

        // The checks run in order. A stored board type of "KDS" or an unusable scan result
        // disables the board with the default not-supported text. Otherwise, no connection
        // disables it with the not-connected text, and an active connection preselects the board.
        if(isKdsBoard() || !isScanResultUsable()) {
            selectMobileOption();
            boardOption.setEnabled(false);
            boardImage.setAlpha(0.4f);
            boardText.setAlpha(0.4f);
            notSupportedText.setVisibility(View.VISIBLE);
            boardSelected = false;
        }
        else if(!isBoardConnected())
        {
            selectMobileOption();
            boardOption.setEnabled(false);
            boardImage.setAlpha(0.4f);
            boardText.setAlpha(0.4f);
            notSupportedText.setVisibility(View.VISIBLE);
            notSupportedText.setText(R.string.not_connected);
            boardSelected = false;

        } else if(isBoardConnected()) {
            selectBoardOption();
            boardSelected = true;
        } else {
            selectMobileOption();
            boardSelected = false;
        }

        // Runs after the branch above and overrides it, so a coming-soon board is disabled even
        // when connected.
        if(isComingSoon()) {
            selectMobileOption();
            boardOption.setEnabled(false);
            boardImage.setAlpha(0.4f);
            boardText.setAlpha(0.4f);
            notSupportedText.setVisibility(View.VISIBLE);
            boardSelected = false;
            notSupportedText.setText(R.string.coming_soon);
        }

        return v;
    }

    /**
     * Reads the board type saved in default shared preferences under "boardtype"; a missing value
     * counts as not "KDS".
     */
    public boolean isKdsBoard() {

        String kdsBoard = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        kdsBoard = sharedPreferences.getString("boardtype", null);
        return "KDS".equals(kdsBoard);
    }

    /**
     * Null-checks the manager singleton before asking whether it is connected.
     */
    boolean isBoardConnected() {
        if(BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected())
            return true;
        return false;

    }

    /**
     * A scan result that BoardUtil reports as stream-ready is never coming soon. Otherwise the
     * stored version string is reduced to its digits: "3.2.0" gives 320, which is below 321, so a
     * "GKS" board type returns true, while "3.2.1" gives 321 and returns false. With no stored
     * version the answer is false.
     */
    public boolean isComingSoon() {

        ScanResult sr = BleDeviceManager.getInstance().connectedDevice;
        if (BoardUtil.isStreamReady(sr))
            return false;

        String boardType = null, boardVersion = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boardVersion = sharedPreferences.getString("version", null);
        boardType =  sharedPreferences.getString("boardtype",null);

        if(boardVersion!=null) {
            // Dropping every non-digit means a version with no digits becomes an empty string,
            // which Integer.parseInt rejects with NumberFormatException.
            int nVersion = Integer.parseInt(boardVersion.replaceAll("[^0-9]", ""));
            return (nVersion < 321) && boardType.equals("GKS");
        }

        return false;
    }
}
