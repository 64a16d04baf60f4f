package com.obvalin.model.opentok;

/**
 * What a video call needs to join its session: the session, the token and the API key, plus the
 * server's id for the call's log.
 */
public class OpentokData {

    private String session_id;
    private String token;
    private String api_key;
    private String call_log_id;

    public String getSessionId() {
        return session_id;
    }

    public void setSessionId(String sessionId) {
        this.session_id = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApiKey() {
        return api_key;
    }

    public void setApiKey(String apiKey) {
        this.api_key = apiKey;
    }

    public String getCallLogId() {
        return call_log_id;
    }
}
