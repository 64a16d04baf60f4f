package com.obvalin.plugin;

import android.content.Context;
import android.media.MediaRecorder;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into the app's recordings folder, one file per id, named id.mp3, the
 * path that CustomFieldAudioView plays and uploads.
 */
public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();
    private MediaRecorder mediaRecorder;

    public AudioRecorder(Context context) {
    }

    /**
     * Starts a new recording for the id, replacing its earlier file; a recording still running is
     * ended first.
     */
    public void startRecording(String uniqueId) {
        release();
        File file = getFile(uniqueId);
        Utils.deleteFile(file);
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start recording " + uniqueId + ": " + e.getMessage());
            release();
        }
    }

    /**
     * Ends the recording and keeps the file; a recording too short to hold any sound leaves no
     * file.
     */
    public void stopRecording(String uniqueId) {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "Recording " + uniqueId + " held no data: " + e.getMessage());
            Utils.deleteFile(getFile(uniqueId));
        } finally {
            release();
        }
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private File getFile(String uniqueId) {
        return new File(Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + uniqueId + ".mp3");
    }
}
