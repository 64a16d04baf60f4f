// Stand-in for OpenTok's Stream (video service): one party's audio-video stream in a session.
package com.opentok.android;

public class Stream {

    Stream() {
    }
}
