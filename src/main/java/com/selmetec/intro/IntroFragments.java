/*
 * Builds a centred screen in code with the app name in large text and one start button. Its single
 * argument is the deep link passed through newInstance. Pressing the button saves the intro flag
 * in the default preferences and hands the stored deep link to the sign-up start. It then finishes
 * the host activity.
 */
package com.selmetec.intro;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ui.SplashActivity;

/**
 * App intro shown inside SplashActivity on first launch. Its button marks the intro as shown
 * ("isappintroshown") and goes on to sign-up with the deep link kept from the splash screen.
 */
public class IntroFragments extends Fragment {

    /**
     * The link may be null; it is stored as given and read back unchanged when the button is
     * pressed.
     */
    public static IntroFragments newInstance(String deeplink) {
        Bundle args = new Bundle();
        args.putString("deeplink", deeplink);
        IntroFragments fragment = new IntroFragments();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView title = new TextView(getContext());
        title.setText(R.string.app_name);
        // Sets the title size to 28 sp, the unit the float overload of setTextSize uses.
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        Button start = new Button(getContext());
        start.setText(R.string.lets_play);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the flag before leaving the screen; apply writes it in the background.
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putBoolean("isappintroshown", true).apply();
                // getArguments is only set when the fragment was created through newInstance.
                SplashActivity.startSignUpActivity(requireActivity(), getArguments().getString("deeplink"));
                // Finishing the activity keeps Back from returning to the intro after sign-up
                // starts.
                requireActivity().finish();
            }
        });
        root.addView(title);
        root.addView(start);
        return root;
    }
}
