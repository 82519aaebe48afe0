package com.selmetec.webviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dorvinex.chessmoves.model.Player;

/**
 * A screen showing one web page. Subclasses load the page with loadUrl and may set webViewClient
 * (at any time) to decide about tapped links.
 */
public class BaseWebFragment extends Fragment implements WebViewHost {

    protected BaseWebViewClient webViewClient;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (webViewClient == null) {
                    return false;
                }
                webViewClient.setActivity(getActivity());
                return webViewClient.shouldOverrideUrl(request.getUrl().toString());
            }
        });
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Nothing here; screens with a chat open it.
     */
    @Override
    public void openChat(Player player) {
    }
}
