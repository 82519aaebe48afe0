/*
 * Shows a web page in a dialog. newInstance stores the URL in the fragment's arguments, and
 * onCreateView builds a WebView with JavaScript turned on and loads that URL.
 */
package com.selmetec.leagues;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * The league-over popover: the league result page at the URL sent with the notification.
 */
public class LeagueDialogFragment extends DialogFragment {

    public static LeagueDialogFragment newInstance(String url) {
        LeagueDialogFragment fragment = new LeagueDialogFragment();
        Bundle args = new Bundle();
        // The URL is kept in the arguments bundle so it comes back when the system recreates the
        // fragment.
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(requireArguments().getString("url"));
        return webView;
    }
}
