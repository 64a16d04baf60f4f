// Stand-in for OpenTok's Session (video service, which can't be reached here): a session with one other party, calling back its listeners on the main thread.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Connecting reports the connection and then the other party's stream; publishing reports the
 * local stream as created; disconnecting destroys the published stream and reports the
 * disconnection. Each callback is posted to the main Looper, as the video service delivers them.
 */
public class Session {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private SessionListener listener;
    private String token;
    private boolean connected;
    private PublisherKit publisher;
    private Subscriber subscriber;

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the token and reaches no server, so connecting always succeeds and yields one remote
     * stream; OpenTok checks the token and reports failures to onError.
     */
    public void connect(String token) {
        this.token = token;
        connected = true;
        final Stream remoteStream = new Stream();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected(Session.this);
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && listener != null) {
                    listener.onStreamReceived(Session.this, remoteStream);
                }
            }
        });
    }

    /**
     * Does not check for a connection, where OpenTok reports an error when publishing on a session
     * that isn't connected.
     */
    public void publish(final PublisherKit publisher) {
        this.publisher = publisher;
        publisher.stream = new Stream();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (publisher.listener != null) {
                    publisher.listener.onStreamCreated(publisher, publisher.stream);
                }
            }
        });
    }

    /**
     * Only stores the subscriber and plays nothing, where OpenTok starts receiving the stream.
     */
    public void subscribe(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        final PublisherKit published = publisher;
        publisher = null;
        subscriber = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (published != null && published.listener != null) {
                    published.listener.onStreamDestroyed(published, published.stream);
                }
                if (listener != null) {
                    listener.onDisconnected(Session.this);
                }
            }
        });
    }

    public interface SessionListener {

        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {

        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }
}
