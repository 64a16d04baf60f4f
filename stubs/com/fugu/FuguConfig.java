// Stand-in for the chat service's FuguConfig (com.fugu), whose server can't be had: records the chat set-up and requests, answers no unread messages, shows no chat screen.
package com.fugu;

import android.app.Activity;

import java.util.ArrayList;

public class FuguConfig {

    private static final FuguConfig INSTANCE = new FuguConfig();

    private String resellerToken;
    private String userId;
    private int appType;
    private String environment;
    private String providerAuthority;
    private boolean enabled;
    private CaptureUserData userData;
    private int homeUpIndicatorDrawableId;
    private FuguColorConfig colorConfig;
    private UnreadCount unreadCountListener;
    private String lastRequest;

    public static FuguConfig getInstance() {
        return INSTANCE;
    }

    public static void initReseller(String resellerToken, String userId, int appType, Activity activity,
                                    String environment, CaptureUserData userData, String providerAuthority, boolean enabled) {
        INSTANCE.resellerToken = resellerToken;
        INSTANCE.userId = userId;
        INSTANCE.appType = appType;
        INSTANCE.environment = environment;
        INSTANCE.userData = userData;
        INSTANCE.providerAuthority = providerAuthority;
        INSTANCE.enabled = enabled;
    }

    /** The user handed over by initReseller, or null before it and after clearFuguData. */
    public CaptureUserData getUserData() {
        return userData;
    }

    /** The chat screen asked for last ("conversations:" title or "peer:" details), or null. */
    public String getLastRequest() {
        return lastRequest;
    }

    public void setHomeUpIndicatorDrawableId(int drawableId) {
        homeUpIndicatorDrawableId = drawableId;
    }

    public void setColorConfig(FuguColorConfig colorConfig) {
        this.colorConfig = colorConfig;
    }

    /** With no chat server there are no messages, so the count given is 0. */
    public void setCallbacListener(UnreadCount listener) {
        unreadCountListener = listener;
        listener.count(0);
    }

    public void showConversations(Activity activity, String title) {
        lastRequest = "conversations:" + title;
    }

    public void showPeerChat(String transactionId, String userUniqueKey, String otherUserUniqueKey,
                             String channelName, ArrayList<String> tags) {
        lastRequest = "peer:" + transactionId + ":" + userUniqueKey + ":" + otherUserUniqueKey + ":" + channelName + ":" + tags;
    }

    public void clearFuguData(Activity activity) {
        resellerToken = null;
        userId = null;
        userData = null;
        unreadCountListener = null;
        lastRequest = null;
    }
}
