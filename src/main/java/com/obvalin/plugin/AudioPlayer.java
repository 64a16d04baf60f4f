/*
 * Wraps one MediaPlayer at a time. startPlayAudio releases the previous player, picks a local file
 * or the URL, and prepares it asynchronously; the prepared, completion and error callbacks then
 * report back through the two listeners. The flags prepared, playing and stopRequested are shared
 * by those callbacks and the control methods, and release clears all three together. Position and
 * duration queries go to the player only once it is prepared. Before that, they fall back to
 * lastPosition, which stopPlay and setCurrentPosition keep up to date.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obvalin.listener.OnAudioListener;
import com.obvalin.utility.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays one audio clip, from the local file when it exists, otherwise from its URL. A stopped
 * clip keeps its position, so getCurrentPosition tells where to resume.
 */
public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playing;
    /**
     * Set when stopPlay arrives while the clip is still preparing, so that onPrepared then seeks
     * but does not start.
     */
    private boolean stopRequested;
    private int lastPosition;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * Drops any clip loaded before, so the player starts empty.
     */
    public void reset() {
        release();
        lastPosition = 0;
    }

    /**
     * Prepares the clip and starts it at position (ms). The listener hears onStartListener while it
     * loads, onMediaPlayerStarted once it plays, and onStatusListener(false) when it cannot play;
     * the completion listener hears the end of the clip. These may arrive off the main thread.
     */
    public void startPlayAudio(final int position, String url, String localPath,
                               final MediaPlayer.OnCompletionListener onCompletionListener,
                               final OnAudioListener onAudioListener) {
        release();
        // The local file is used only if it exists on disk; for example, a localPath naming a
        // missing file falls back to url.
        String source = localPath != null && new File(localPath).exists() ? localPath : url;
        if (source == null || source.trim().isEmpty()) {
            onAudioListener.onStatusListener(false);
            return;
        }
        onAudioListener.onStartListener();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek happens before the stop check, so the player sits at the requested
                // position even when it is not started.
                mp.seekTo(position);
                if (stopRequested) {
                    return;
                }
                mp.start();
                playing = true;
                onAudioListener.onMediaPlayerStarted();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                onCompletionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Playback error " + what + "/" + extra);
                playing = false;
                onAudioListener.onStatusListener(false);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        try {
            Uri uri = source.startsWith("http://") || source.startsWith("https://") ? Uri.parse(source) : Uri.fromFile(new File(source));
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot play " + source + ": " + e.getMessage());
            // Dropping the half-built player here keeps the flags from describing a player that
            // never prepared.
            release();
            onAudioListener.onStatusListener(false);
        }
    }

    /**
     * Pauses playback and keeps the position.
     */
    public void stopPlay() {
        if (mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // Kept so that getCurrentPosition still answers after a later release.
            lastPosition = mediaPlayer.getCurrentPosition();
        } else if (mediaPlayer != null) {
            stopRequested = true;
        }
        playing = false;
    }

    public int getCurrentPosition() {
        // Before preparation, or after release, the saved lastPosition is returned instead, for
        // example 0 after reset.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : lastPosition;
    }

    public void setCurrentPosition(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        }
        // Stored even while unprepared, but startPlayAudio starts from its own position argument
        // and does not read this value.
        lastPosition = position;
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isAudioPlaying() {
        return playing;
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playing = false;
        // Cleared so that the next startPlayAudio does not inherit a stop request meant for the
        // previous clip.
        stopRequested = false;
    }
}
