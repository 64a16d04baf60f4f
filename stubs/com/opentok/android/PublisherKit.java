// Stand-in for OpenTok's PublisherKit (video service): the local camera's stream, shown in a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    private final View view;
    PublisherListener listener;
    Stream stream;

    PublisherKit(Context context) {
        view = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public interface PublisherListener {

        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }
}
