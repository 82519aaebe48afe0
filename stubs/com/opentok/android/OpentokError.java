// Stand-in for the OpenTok video SDK's OpentokError (not served here): the stand-in session never
// fails, so none is made.
package com.opentok.android;

public class OpentokError {
    private final String message;

    private OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
