// Stand-in for OpenTok's Subscriber (video service): shows another party's stream in a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Subscriber {

    private final View view;
    private final Stream stream;

    private Subscriber(Context context, Stream stream) {
        // A blank View that never shows video, where OpenTok's subscriber renders the stream.
        this.view = new View(context);
        this.stream = stream;
    }

    public View getView() {
        return view;
    }

    public static class Builder {

        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }
}
