// Stand-in for the OpenTok video SDK's SubscriberKit (not served here): receives nothing; its view
// is a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {
    final Context context;
    private final Stream stream;
    SubscriberListener listener;
    private View view;

    SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public View getView() {
        if (view == null) view = new View(context);
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }
}
