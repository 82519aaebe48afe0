/*
 * Builds the Wi-Fi form in code: a description, a network-name field, a masked password field and
 * a connect button. Tapping connect sends the name and password to the board, using the command
 * set chosen for MainActivity.defaultLabel. It then replaces the content_main screen with
 * ProUpdateWifiFragment for the same ProUpdate, passing false as its second argument. The
 * ProUpdate travels in the fragment's arguments under "proupdate", so the fragment is meant to be
 * created through newInstance.
 */
package com.selmetec.wifisetup;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valledor.chess.R;
import com.dorvinex.chessapp.ui.MainActivity;
import com.selmetec.ble.commands.BoardCommand;
import com.selmetec.squareoffpro.ProUpdate;
import com.selmetec.squareoffpro.ProUpdateWifiFragment;

/**
 * Sets up the board's Wi-Fi: the network name and password go to the board, then the Wi-Fi update
 * of the carried ProUpdate starts.
 */
public class WifiSetupFragment extends Fragment {

    /**
     * The update is kept as a parcelable argument, so the framework restores it when the fragment
     * is recreated; onClick reads it back under the same key.
     */
    public static WifiSetupFragment newInstance(ProUpdate update) {
        Bundle args = new Bundle();
        args.putParcelable("proupdate", update);
        WifiSetupFragment fragment = new WifiSetupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView description = new TextView(getContext());
        description.setText(R.string.setup_wifi_long_description);
        final EditText ssid = new EditText(getContext());
        ssid.setHint(R.string.wifi_name);
        final EditText password = new EditText(getContext());
        password.setHint(R.string.wifi_password);
        // The password variation hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button connect = new Button(getContext());
        connect.setText(R.string.wifi_connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read when the button is tapped, so the values sent are whatever
                // was typed up to then; an empty field is sent as an empty string.
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
                        .sendWifiDataToBoard(ssid.getText().toString(), password.getText().toString());
                ProUpdate update = getArguments().getParcelable("proupdate");
                // Using replace rather than add takes this form out of content_main while the
                // update screen is shown.
                getParentFragmentManager().beginTransaction().replace(R.id.content_main,
                        ProUpdateWifiFragment.newInstance(update, false)).commit();
            }
        });
        root.addView(description);
        root.addView(ssid);
        root.addView(password);
        root.addView(connect);
        return root;
    }
}
