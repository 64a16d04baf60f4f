// Stand-in for OpenTok's Publisher (video service): a publisher with a front and a back camera.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private boolean backCamera;

    private Publisher(Context context) {
        super(context);
    }

    public void cycleCamera() {
        backCamera = !backCamera;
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
