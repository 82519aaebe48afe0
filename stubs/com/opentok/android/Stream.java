// Stand-in for the OpenTok video SDK's Stream (not served here): a published stream, with the audio
// and video its publisher sends now.
package com.opentok.android;

public class Stream {
    private final String streamId;
    private final PublisherKit publisher;

    Stream(String streamId, PublisherKit publisher) {
        this.streamId = streamId;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean hasAudio() {
        return publisher.publishAudio;
    }

    public boolean hasVideo() {
        return publisher.publishVideo;
    }
}
