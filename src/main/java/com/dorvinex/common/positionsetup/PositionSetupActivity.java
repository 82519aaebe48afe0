/*
 * Hosts PositionSetupFragment2 full-screen, building it from the intent's FEN, board color, flip
 * and font extras, and returns the edited position to its caller: RESULT_OK with the FEN under
 * KEY_FEN, or RESULT_CANCELED. Back presses go to the fragment first, which holds them back while
 * the board has unsaved changes.
 */
package com.dorvinex.common.positionsetup;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.dorvinex.common.ui.CommonNoToolbarActivity;

public class PositionSetupActivity extends CommonNoToolbarActivity implements PositionSetupFragment2.PositionSetupListener {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the tagged
        // fragment, so adding again would stack a second one.
        if(savedInstanceState==null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            Intent intent = getIntent();
            String startFen = intent.getStringExtra("KEY_FEN");
            int boardColor = intent.getIntExtra("extra_board_color", 0);
            boolean flipped = intent.getBooleanExtra("flipped", false);
            int font = intent.getIntExtra("fnt", 0);
            PositionSetupFragment2 frag = PositionSetupFragment2.newInstance(startFen, boardColor, flipped, font);
            transaction.add(android.R.id.content, frag, "posfrag");
            transaction.commit();
        }
    }

    @Override
    public void onPositionCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPositionDone(String fen) {
        Intent data = new Intent();
        data.putExtra("KEY_FEN", fen);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        PositionSetupFragment2 posFrag2 = (PositionSetupFragment2) getSupportFragmentManager().findFragmentByTag("posfrag");
        // onBackPress returns false after opening the discard prompt, leaving the dialog's choices
        // to reach onPositionDone or onPositionCancelled.
        if (posFrag2.onBackPress()) {
            super.onBackPressed();
        }
    }
}
