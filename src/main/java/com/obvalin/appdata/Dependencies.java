/*
 * Static helpers that keep session and device data, mostly as Prefs entries under fixed keys.
 * Tokens, device type, the sign-up flag and the fleet id are stored as plain values, while
 * LoginData, Filters and TaskBundle go through Prefs as whole objects and are read back by class.
 * Fleet info has no key of its own: it lives inside the saved LoginData, so getFleetInfo and
 * saveFleetInfo read and rewrite that object. Other methods read device details from Build,
 * TelephonyManager, PackageManager and the default TimeZone, and one Bundle is kept only in
 * memory.
 */
package com.obvalin.appdata;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.TaskBundle;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dependencies {

    /**
     * Fallback that getDeviceType returns until saveDeviceType has stored a value.
     */
    public static final int ANDROID = 656;
    /**
     * Returned by getAppVersionCode, as STORE_VERSION_NAME is by getAppVersionName, only when the
     * package lookup throws NameNotFoundException.
     */
    private static final int STORE_VERSION = 218;
    private static final String STORE_VERSION_NAME = "2.1.8";
    public static final boolean isSignupAvailable = true;
    private static Bundle fuguBundle;

    public static String getAccessToken(Context context) {
        return Prefs.with(context).getString("obvalin_access_token", "");
    }

    public static int getDeviceType(Context context) {
        return Prefs.with(context).getInt("device_type", ANDROID);
    }

    public static void saveDeviceType(Context context, int deviceType) {
        Prefs.with(context).save("device_type", deviceType);
    }

    public static void setSignupEnable(Context context, boolean enable) {
        Prefs.with(context).save("signup_enable", enable);
    }

    public static boolean isSignupEnabled(Context context) {
        // Defaults to isSignupAvailable (true) until setSignupEnable stores a value.
        return Prefs.with(context).getBoolean("signup_enable", isSignupAvailable);
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("obvalin_device_token", "");
    }

    public static String getDeviceName() {
        // Concatenating with "" turns a null MANUFACTURER into the text "null" rather than passing
        // null to capitaliseWords; the model is appended unchanged after one space.
        String name = "" + Build.MANUFACTURER;
        return Utils.capitaliseWords(name) + " " + Build.MODEL;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /*
    For getting DeviceIMEI
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Activity activity) {
        String deviceId;
        // Callers always get a string: the same fixed text stands in for the id when the
        // permission check fails and when the telephony call throws SecurityException.
        if (AppManager.getInstance().isPermissionGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                deviceId = "Permission not granted";
            }
        } else {
            deviceId = "Permission not granted";
        }
        return deviceId;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int versionCode is widened to the long return type.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return STORE_VERSION;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return STORE_VERSION_NAME;
    }

    public static long getTimeZoneInMinutes() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar gCal = GregorianCalendar.getInstance(timeZone);
        // The offset in milliseconds includes daylight saving at the current instant.
        int offset = timeZone.getOffset(gCal.getTimeInMillis());
        // Integer division truncates toward zero: +5:30 gives 19,800,000 / 60,000 = 330, and -3:30
        // gives -210.
        return (long) (offset / (1000 * 60));
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save("obvalin_access_token", accessToken);
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save("obvalin_device_token", deviceToken);
    }

    public static FleetInfo getFleetInfo(Context context) {
        // A null context or no saved login data yields null. Otherwise the first entry of the
        // saved fleet list is returned, which expects that list to hold at least one entry.
        if (context != null && getLoginData(context) != null) {
            return getLoginData(context).getFleetInfo().get(0);
        } else {
            return null;
        }
    }

    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        // With no saved login data (a fresh sign-up) a new one is started. Any other fleet
        // entries are replaced by this single one.
        LoginData loginData = getLoginData(context);
        if (loginData == null) loginData = new LoginData();
        ArrayList<FleetInfo> fleetInfos = new ArrayList<>();
        fleetInfos.add(fleetInfo);
        loginData.setFleetInfo(fleetInfos);
        saveLoginData(context, loginData);
    }

    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save("fleet_id", fleetId);
    }

    public static String getFleetId(Context context) {
        // A null default lets callers tell that no fleet id has been saved yet.
        return Prefs.with(context).getString("fleet_id", null);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        // Stored as a whole object; getLoginData reads it back by class, and callers here treat
        // null as nothing saved.
        Prefs.with(context).save("login_data", loginData);
    }

    public static LoginData getLoginData(Context context) {
        return Prefs.with(context).getObject("login_data", LoginData.class);
    }

    public static Bundle getFuguBundle() {
        // Held only in a static field, not in Prefs, so it is null until setFuguBundle runs and
        // lasts only as long as the process.
        return fuguBundle;
    }

    public static void setFuguBundle(Bundle bundle) {
        fuguBundle = bundle;
    }

    public static Filters getFilters(Context context) {
        return Prefs.with(context).getObject("filters", Filters.class);
    }

    public static void saveFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters", filters);
        // filters must be non-null, since getKeyword is called on it for this log line after the
        // save.
        Log.e("Filters", "filters keyword :: " + filters.getKeyword());
    }

    public static Locale getLocale(Context context) {
        String language = AppManager.getInstance().getLanguage(context);
        // Built from the language alone, with no country part.
        return new Locale(language);
    }

    public static TaskBundle getTaskBundle(Context context) {
        // Read back by class from the "task_bundle" entry that saveTaskBundle writes.
        return Prefs.with(context).getObject("task_bundle", TaskBundle.class);
    }

    public static void saveTaskBundle(Context context, TaskBundle taskBundle) {
        Prefs.with(context).save("task_bundle", taskBundle);
    }
}
