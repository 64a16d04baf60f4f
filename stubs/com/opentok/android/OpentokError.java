// Stand-in for OpenTok's OpentokError (video service): the stand-in session reports no errors.
package com.opentok.android;

public class OpentokError {

    OpentokError() {
    }
}
