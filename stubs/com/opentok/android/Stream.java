// Stand-in for the OpenTok video SDK's Stream (not served here).
package com.opentok.android;

public class Stream {
    private final String streamId;

    Stream(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
}
