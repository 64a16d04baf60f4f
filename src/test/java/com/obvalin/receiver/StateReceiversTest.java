/*
 * Checks that the home screen reports changes in device state. Turning the GPS provider off must
 * show a snackbar and post notification 2 with the location error text. Losing the network and
 * getting it back must each show a snackbar. setOnline first sets the shadow ConnectivityManager's
 * active network and only then broadcasts CONNECTIVITY_ACTION. Receivers that query the manager
 * when the broadcast arrives therefore already see the new state.
 */
package com.obvalin.receiver;

import static com.obvalin.Screen.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class StateReceiversTest extends Hosted {

    /** The phone loses or finds its network and tells the apps that listen. */
    private static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        // One NetworkInfo describes connected or disconnected Wi-Fi and travels in the broadcast's
        // extras. It becomes the active network only when online; offline leaves no active
        // network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        Host.idleFor(100);
    }

    @Test
    public void turningGpsOffAndLosingTheNetworkAreToldOnTheScreen() {
        // The agent is on duty (is_available 1 on the backend's fleet record) from sign-in onward.
        backend.state.fleet.addProperty("is_available", "1");
        Activity home = Host.logIn(backend);

        LocationManager locationManager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled through the shadow LocationManager and the looper is idled, so the app
        // has reacted before the snackbar and notification are checked.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idleFor(100);
        assertTrue(snackbars(home).contains("Location settings changed: GPS Disabled"));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The warning is looked up by notification id 2.
        Notification warning = shadowOf(manager).getNotification(2);
        assertEquals(home.getString(R.string.error_in_fetching_locations_message), warning.extras.getString(Notification.EXTRA_TEXT));

        setOnline(false);
        assertTrue(snackbars(home).contains("Internet status: Disconnected"));
        setOnline(true);
        assertTrue(snackbars(home).contains("Internet status: Connected"));
    }
}
