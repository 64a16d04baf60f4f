package com.obvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.backend.Backend;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.metering.FusedLocationReceiverBackgroundHigh;
import com.obvalin.utility.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
        closeScreens(true);
        forgetFileRoots();
        newProcess();
        Backend backend = Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Prefs.with(app).save("obvalin_app_mode", "MANUAL");
        Prefs.with(app).save("obvalin_app_manual_mode", backend.url());
        grantPermissions(app);
        startProviders(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        feedLocation(LATITUDE, LONGITUDE);
        // The clock follows the network's time, as phones have it by default.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-of-this-device");
        return backend;
    }

    /** Runs the app's services it asked the system to start since the last call, as the system does; returns the last. */
    public static Service runStartedServices() {
        Service service = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    /** The alarm manager goes off: sends the PendingIntent of the app's alarm whose intent has this action. */
    public static void fireAlarm(String action) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No alarm set for " + action);
    }

    /** Firebase hands a data message to the app's messaging service. */
    public static void push(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("fcm-sender@fcm.googleapis.com").setData(data).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    /**
     * Play services' fused provider hands a fix to the app's receiver for fused updates, as the
     * PendingIntent it registers is sent (Play services' own client can't connect here).
     */
    public static void feedFusedLocation(double latitude, double longitude) {
        feedFusedLocation(latitude, longitude, false);
    }

    /** As feedFusedLocation; with true, the fix comes from a mock location app. */
    public static void feedFusedLocation(double latitude, double longitude, boolean mock) {
        Location location = fix("fused", latitude, longitude);
        location.setMock(mock);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, FusedLocationReceiverBackgroundHigh.class)
                .putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, location));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system creates the app's content providers (its own and its libraries') as its process starts. */
    private static void startProviders(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (android.content.pm.ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void grantPermissions(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's connection comes and goes. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A fix from the GPS, as the device's location service reports it. */
    public static void feedLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, longitude));
    }

    /** A fix of this provider's, taken now. */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * A phone runs the app in a new process each time; Robolectric keeps the app's classes from one
     * test to the next, so the singletons that hold the last run's context and database go.
     */
    private static void newProcess() {
        String[][] singletons = {{"com.obvalin.appdata.AppManager", "appManager"}, {"com.obvalin.metering.DatabaseMM", "dbInstance"},
                {"com.obvalin.metering.GpsDistanceCalculator", "instance"}, {"com.obvalin.metering.GpsDistanceCalculator", "gpsLocationUpdate"},
                {"com.obvalin.database.RealmOperations", "syncingFail"}, {"com.obvalin.database.RealmOperations", "dataSyncingDialog"},
                {"android.support.design.widget.SnackbarManager", "snackbarManager"}, {"com.obvalin.utility.Utils", "lastClickTime"}};
        try {
            for (String[] singleton : singletons) {
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : field.getType() == long.class ? (Object) (Long.MIN_VALUE / 2) : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.fugu.FuguConfig.getInstance().clearFuguData(null);
    }

    /** Each run of the app is a new process with new folders: FileProvider's static cache of them starts empty. */
    private static void forgetFileRoots() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screens opened and not yet destroyed. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private static ActivityController<? extends Activity> opened(ActivityController<? extends Activity> screen) {
        screens.add(screen);
        return screen;
    }

    /** Destroys the screens that have finished, as the system does; all of them when the app's run is over (its test ends). */
    static void closeScreens(boolean all) {
        for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (all || screen.get().isFinishing()) {
                it.remove();
                try {
                    screen.close();
                } catch (IllegalStateException e) {
                    // A screen of the last run may keep a window whose looper queue has been reset; it is destroyed by then.
                }
            }
        }
    }

    /** Opens the app as its launcher icon does: the manifest's MAIN/LAUNCHER activity. */
    public static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            closeScreens(false);
            return opened(Robolectric.buildActivity(launcher, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the activity the app asked for last, as the system does; null when it asked for none.
     * Activities the app started before it are passed over.
     */
    public static Activity openStarted() {
        return open(null);
    }

    /** As openStarted, for the screen a caller started for a result: it knows its caller, as the system tells it. */
    public static Activity openStartedFor(Activity caller) {
        return open(caller);
    }

    private static Activity open(Activity caller) {
        // Robolectric hands the newest first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // A new task clears the screens of the old one.
            closeScreens((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            ActivityController<? extends Activity> controller = opened(Robolectric.buildActivity(cls, intent));
            if (caller != null) shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread until the app asks for a screen (see waitFor), then opens it as openStarted does. */
    public static Activity waitForStarted(String what) {
        return waitToOpen(what, null);
    }

    /** As waitForStarted, for the screen a caller started for a result (see openStartedFor). */
    public static Activity waitForStartedFor(String what, Activity caller) {
        return waitToOpen(what, caller);
    }

    private static Activity waitToOpen(String what, Activity caller) {
        final Activity[] next = new Activity[1];
        waitFor(what, () -> (next[0] = open(caller)) != null);
        return next[0];
    }

    /** A screen started for a result has finished: the system hands its result to the screen that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The camera app the screen opened takes a photo into the file the app handed it, and returns. */
    public static void takePhoto(Activity screen) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.BLUE);
        // Written through the descriptor's own stream: closing a ParcelFileDescriptor needs java.io opened to Robolectric on Java 17.
        try (java.io.OutputStream out = new java.io.FileOutputStream(screen.getContentResolver().openFileDescriptor(
                (android.net.Uri) request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), "w").getFileDescriptor())) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery the screen opened hands back a picture from the phone's storage. */
    public static void pickPhoto(Activity screen) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gallery.jpg");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.GREEN);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file picker the screen opened hands back a file from the phone's storage. */
    public static void pickFile(Activity screen, String name, String content) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try {
            java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The barcode scanner the screen opened reads a code and returns it, in the result zxing's IntentIntegrator reads. */
    public static void scanBarcode(Activity screen, String code) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, code)
                .putExtra(com.google.zxing.client.android.Intents.Scan.RESULT_FORMAT, "CODE_128"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the app and signs in on its sign-in screen with the agent's credentials, as the agent
     * does; returns the screen the app opens next (Home for a registered agent).
     */
    public static Activity logIn(Backend backend) {
        signIn(signInScreen(), backend.state.email, backend.state.password);
        return waitForStarted("the screen after signing in");
    }

    /** Opens the app and waits for the sign-in screen. */
    public static Activity signInScreen() {
        Activity launcher = launch().get();
        idleFor(1100);
        return launcher;
    }

    /** Types the credentials on the sign-in screen and taps sign in. */
    public static void signIn(Activity launcher, String email, String password) {
        ((EditText) launcher.findViewById(R.id.etEmail)).setText(email);
        ((EditText) launcher.findViewById(R.id.etPassword)).setText(password);
        launcher.findViewById(R.id.btnSignIn).performClick();
    }

    /** The agent switches to another app (the screen pauses and stops) and, with false, back to this one. */
    public static void leaveApp(Activity screen, boolean leave) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() != screen) continue;
            if (leave) controller.pause().stop();
            else controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("Not an open screen: " + screen);
    }

    /** The system rebuilds the screen, as on turning the phone, and the new instance is shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rebuilt(T screen) {
        screen.recreate();
        idleFor(100);
        T turned = null;
        for (Activity shown : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (shown.getClass() == screen.getClass()) turned = (T) shown;
        }
        return turned;
    }

    /** Holds the calling thread, as a server that is slow to answer does. */
    public static void hold(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main thread (posted and delayed work runs). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the app's calls still on their way finish and hands their answers to the main thread, so
     * that the screen has taken in every answer. OkHttp names a thread after the call it runs, until
     * the answer has been handed on.
     */
    private static void settle(long end) throws InterruptedException {
        while (System.currentTimeMillis() < end) {
            boolean calling = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                calling |= thread.getName().startsWith("OkHttp http");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!calling) return;
            Thread.sleep(10);
        }
    }

    /** Runs the main thread until the condition holds, letting answers from the backend arrive; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    settle(end);
                    return;
                }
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
