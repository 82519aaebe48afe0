package com.selmetec.webviews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Decides what happens to a link tapped in a page of a BaseWebFragment. Web links stay in the
 * page; other links (mail, store ...) go to the app that handles them, once an activity is set.
 */
public class BaseWebViewClient {

    private final WebViewHost host;
    private Activity activity;

    public BaseWebViewClient(WebViewHost host) {
        this.host = host;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when the link was handled here and the page must not load it.
     */
    public boolean shouldOverrideUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || activity == null) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
