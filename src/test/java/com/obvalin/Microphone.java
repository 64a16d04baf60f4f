package com.obvalin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's microphone and recorder: a recording that stops leaves its sound in the file the app
 * gave the recorder, as the system's recorder does (robolectric.properties).
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    /** How many bytes of sound the next recordings hold. */
    public static int soundBytes = 24 * 1024;

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[soundBytes]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
