package com.selmetec.squareoffpro;

import android.os.Bundle;

/**
 * The firmware update over Wi-Fi, started at once (the board is already on Wi-Fi): the update
 * screen ProUpdateWifiFragment with "viable" false, so that it starts the update itself.
 */
public class ProUpdateInfoFragment extends ProUpdateWifiFragment {

    public static ProUpdateInfoFragment newInstance(ProUpdate update) {
        Bundle b = new Bundle();
        b.putParcelable("proupdate", update);
        b.putBoolean("viable", false);
        ProUpdateInfoFragment f = new ProUpdateInfoFragment();
        f.setArguments(b);
        return f;
    }
}
