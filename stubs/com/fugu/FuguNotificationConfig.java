// Stand-in for the chat service's FuguNotificationConfig (com.fugu): tells chat pushes from the app's own and records them; shows nothing.
package com.fugu;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public class FuguNotificationConfig {

    /** A chat push carries this key in its data; the app's own pushes do not. */
    static final String CHAT_PUSH_KEY = "fugu_chat";

    private static String fcmToken;
    private static Bundle pendingPush;

    private int smallIcon;
    private int largeIcon;
    private boolean soundEnabled;
    private int priority;
    private Map<String, String> lastPush;

    public static void updateFcmRegistrationToken(String token) {
        fcmToken = token;
    }

    /** Takes the extras a chat push's tray notification opened the app with (none without one). */
    public static void handleFuguPushNotification(Context context, Bundle extras) {
        pendingPush = extras != null && extras.containsKey(CHAT_PUSH_KEY) ? extras : null;
    }

    public boolean isFuguNotification(Map<String, String> data) {
        return data != null && data.containsKey(CHAT_PUSH_KEY);
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setNotificationSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void showNotification(Context context, Map<String, String> data) {
        lastPush = data;
    }
}
