// Stand-in for the OpenTok video SDK's PublisherKit (not served here): no camera or microphone is
// opened; its view is a plain View. Its stream tells subscribers whether audio and video are on.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    final Context context;
    PublisherListener listener;
    Stream stream;
    boolean publishAudio = true, publishVideo = true;
    private View view;

    PublisherKit(Context context) {
        this.context = context;
    }

    public View getView() {
        if (view == null) view = new View(context);
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }
}
