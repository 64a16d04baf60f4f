package com.obvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.obvalin.backend.Backend;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.utility.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part, what a phone and the world around the app give it: the backend, reached through
 * the app's own server setting, granted permissions, a location fix, Play services (PlayServices) and
 * the FCM token. The app's own work is left to the app.
 */
public class Host {

    public static final double LATITUDE = 52.5200, LONGITUDE = 13.4050;

    /** Starts the backend stand-in and makes the device ready; call once per test, before the app starts. */
    public static Backend start() {
        Backend backend = Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Prefs.with(app).save("obvalin_app_mode", "MANUAL");
        Prefs.with(app).save("obvalin_app_manual_mode", backend.url());
        grantPermissions(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        feedLocation(LATITUDE, LONGITUDE);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-of-this-device");
        return backend;
    }

    private static void grantPermissions(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fix from the GPS, as the device's location service reports it. */
    public static void feedLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Opens the app as its launcher icon does: the manifest's MAIN/LAUNCHER activity. */
    public static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the activity the app asked for last, as the system does; null when it asked for none.
     * Activities the app started before it are passed over.
     */
    public static Activity openStarted() {
        Intent intent = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        if (intent == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the app and signs in on its sign-in screen with the agent's credentials, as the agent
     * does; returns the screen the app opens next (Home for a registered agent).
     */
    public static Activity logIn(Backend backend) {
        Activity launcher = launch().get();
        idleFor(1100);
        ((EditText) launcher.findViewById(R.id.etEmail)).setText(backend.state.email);
        ((EditText) launcher.findViewById(R.id.etPassword)).setText(backend.state.password);
        launcher.findViewById(R.id.btnSignIn).performClick();
        final Activity[] next = new Activity[1];
        waitFor("the screen after signing in", () -> (next[0] = openStarted()) != null);
        return next[0];
    }

    /** Lets time pass on the main thread (posted and delayed work runs). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, letting answers from the backend arrive; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
                Thread.sleep(20);
                idleFor(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
