/*
 * Tests app-wide checks that act outside any one screen: the network time and location checks when
 * the app comes back, a warning for fixes from a mock location app, and sign-out when the session
 * has expired. Each test changes the system through Robolectric shadows or the test backend, then
 * looks at which dialogs are showing and which intents were started.
 */
package com.obvalin.appdata;

import static com.obvalin.Screen.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest extends Hosted {

    /** The phone's Play services answer that its location settings can't be changed from a dialog here. */
    @Implements(SettingsClient.class)
    public static class HostLocationSettings {

        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            // Every location settings check fails with SETTINGS_CHANGE_UNAVAILABLE, so the app
            // cannot turn location on from a dialog and must open the settings screen.
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }

    @Test
    @Config(shadows = HostLocationSettings.class)
    public void onReturnTheAppAsksForNetworkTimeAndLocation() {
        Activity home = Host.logIn(backend);
        // The app goes to the background (true) before network time and GPS are turned off, then
        // returns (false), so the checks run on return.
        Host.leaveApp(home, true);
        Settings.Global.putInt(home.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        Host.leaveApp(home, false);
        Dialog time = dialogSaying(home.getString(R.string.app_needs_network_time));
        // One tap on the time dialog's action starts two screens, date settings first and location
        // settings second.
        time.findViewById(R.id.btnAction).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.getAction());
        Intent location = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());

        // Restores both settings, then leaves and returns again.
        Settings.Global.putInt(home.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.leaveApp(home, true);
        Host.leaveApp(home, false);
        assertEquals(null, dialogSaying(home.getString(R.string.app_needs_network_time)));
        // Nothing started now may carry an action, so no settings screen is opened.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertTrue(next.getAction() == null);
        }
    }

    @Test
    public void aFixFromAMockLocationAppAsksToTurnMockLocationsOff() {
        // On duty, so the tracker started below receives the fixes.
        backend.state.fleet.addProperty("is_available", "1");
        Activity home = Host.logIn(backend);
        Host.runStartedServices();
        String warning = home.getString(R.string.fake_locations_text) + " " + home.getString(R.string.app_name) + ". "
                + home.getString(R.string.mock_locations_setting_path);

        // The third argument marks the fix as mock; a real fix at the same spot then closes the
        // warning.
        Host.feedFusedLocation(52.5300, 13.4100, true);
        assertTrue(dialogSaying(warning) != null);
        Host.feedFusedLocation(52.5300, 13.4100, false);
        assertEquals(null, dialogSaying(warning));
    }

    @Test
    public void anExpiredSessionAsksToSignInAgainAndLogsOut() {
        Activity home = Host.logIn(backend);
        // A new session on the server makes the app's token stale; the next request, from tapping
        // fleet status, meets the expiry.
        backend.state.newSession();
        home.findViewById(R.id.vFleetStatus).performClick();
        Host.waitFor("the re-login message", () -> dialogSaying(home.getString(R.string.please_re_login_session_expired)) != null);

        dialogSaying(home.getString(R.string.please_re_login_session_expired)).findViewById(R.id.btnAction).performClick();
        assertTrue(home.isFinishing());
        // The stored access token is cleared.
        assertEquals("", Prefs.with(RuntimeEnvironment.getApplication()).getString("obvalin_access_token", ""));
        Activity launcher = Host.openStarted();
        assertTrue(launcher instanceof LauncherActivity);
        Host.idleFor(100);
        // The launcher fills its email field with the signed-in account's email.
        assertEquals(backend.state.email, ((TextView) launcher.findViewById(R.id.etEmail)).getText().toString());
    }
}
