package com.selmetec.gamesetting;

import androidx.fragment.app.DialogFragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.MyApplication;
import com.dorvinex.chessapp.ui.GameSettingDialog;
import com.dorvinex.chessmoves.model.Player;

/**
 * The challenge settings dialog for a player picked from a list (a Lichess bot), titled with the
 * player's name. It must be shown from a fragment that is a ChallengeCreateListener.
 */
public class GameSettingDialogFactory {

    public static DialogFragment newInstance(String name, String description, Player player, Integer position) {
        return GameSettingDialog.newInstance(player, name, MyApplication.instance.getString(R.string.lets_play), false);
    }
}
