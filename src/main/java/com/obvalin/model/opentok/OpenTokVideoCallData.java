package com.obvalin.model.opentok;

/**
 * The server's answer when it starts recording a video call: the recording's ids.
 */
public class OpenTokVideoCallData {

    private String video_id;
    private String archive_id;

    public String getVideoId() {
        return video_id;
    }

    public String getArchiveId() {
        return archive_id;
    }
}
