package com.dorvinex.chessapp.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ui.MainActivity;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

/**
 * Hosts the terms, sign-up, sign-in and forgot-password screens in content_main. A player already
 * stored from an earlier sign-in goes straight on to MainActivity.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Stores the signed-in player and opens MainActivity with the deep link; this activity is
     * finished so back does not return to sign-up.
     */
    public static void startNextScreen(Activity activity, Player player, String deeplink) {
        AppUtils.setPlayer(activity, player);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("deeplink", deeplink);
        intent.putExtra("shouldshowhl", true);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content_main);
        setContentView(content);
        String deeplink = getIntent().getStringExtra("deeplink");
        Player player = AppUtils.getPlayer(this);
        if (player != null) {
            startNextScreen(this, player, deeplink);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, TermsConditionDialogFragment.newInstance(deeplink))
                    .commit();
        }
    }
}
