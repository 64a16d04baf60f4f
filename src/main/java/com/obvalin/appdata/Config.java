/*
 * Chooses the server base URL the app calls and records the chosen mode name in Prefs under
 * "obvalin_app_mode". getServerUrl first reads the stored name. MANUAL leads to a URL the user has
 * set, and any other name goes through getCurrentAppMode, which picks a mode and writes its name
 * back. Because isRelease returns true, that path always yields APP and overwrites the stored name
 * with it.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.utility.Prefs;

public class Config {

    public static boolean isWhiteLabel = true;
    public static boolean isPunched = false;

    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;

    /**
     * Each constant's base URL is what getServerUrl returns while that mode is current.
     */
    public enum AppMode {
        OPENTOK_TEST("https://dev1-api.service.example:444/", "test"),
        APP("https://api.service.example/", "app"),
        DEV("https://dev2-api.service.example:444/", "dev"),
        TEST("https://test-api.service.example:444/", "test"),
        BETA("https://node1-api.service.example:444/", "beta"),
        NADEEM("https://dev3-api.service.example:444/", "test"),
        SIDDHARTHA("https://dev4-api.service.example:444/", "test"),
        RISHABH("https://dev5-api.service.example:444/", "test"),
        MANUAL("", "manual");

        private final String serverUrl;

        AppMode(String serverUrl, String mode) {
            this.serverUrl = serverUrl;
        }
    }

    private static AppMode getDefaultAppMode() {
        return AppMode.APP;
    }

    /**
     * In release builds the default APP is chosen whatever the preference holds. Either way the
     * chosen name is written back to "obvalin_app_mode", so later getCurrentAppModeName calls
     * report it.
     */
    private static AppMode getCurrentAppMode(Context context) {
        AppMode mode;
        if (isRelease()) {
            mode = getDefaultAppMode();
        } else {
            mode = getAppMode(context);
        }
        setAppMode(context, mode.name());
        return mode;
    }

    public static String getServerUrl(Context context) {
        // MANUAL has an empty URL of its own, so its address comes from the
        // "obvalin_app_manual_mode" preference and falls back to the APP URL when unset.
        if (getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name())) {
            return Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().serverUrl);
        } else {
            return getCurrentAppMode(context).serverUrl;
        }
    }

    public static void setAppMode(Context context, String mode) {
        Prefs.with(context).save("obvalin_app_mode", mode);
    }

    private static AppMode getAppMode(Context context) {
        // valueOf is case-sensitive and throws IllegalArgumentException when the stored name
        // matches no constant exactly.
        String mode = getCurrentAppModeName(context);
        return AppMode.valueOf(mode);
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }

    /**
     * Constant true, so getCurrentAppMode never takes the branch that reads the stored mode.
     */
    public static boolean isRelease() {
        return true;
    }
}
