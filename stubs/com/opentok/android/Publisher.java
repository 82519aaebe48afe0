// Stand-in for the OpenTok video SDK's Publisher (not served here): see PublisherKit; there is no
// camera to switch.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private Publisher(Context context) {
        super(context);
    }

    public void cycleCamera() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}
