/*
 * Checks the settings screen opened from Home's side menu. Local choices (map traffic, power
 * saver, navigation app, map style, vibration, ringtone, language, the navigation helper's overlay
 * right) must be stored and shown again the next time the screen opens. The vehicle must reach the
 * server only when something changed, a failed save must leave the screen usable, and a right must
 * be asked for with a reason and only once. settings signs in only on its first call, so reopening
 * within a test goes through the same Home. tap waits 500 ms after each click so sliding panels
 * finish before the next read.
 */
package com.obvalin;

import static com.obvalin.Screen.snackbars;
import static com.obvalin.Screen.text;
import static com.obvalin.activities.AvailabilityNewTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Keys;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends Hosted {

    private Activity home;

    /** Opens the settings from Home's side menu (signing in first). */
    private SettingsActivity settings() {
        // Home is created once per test; a second call reuses it, which lets a test close the
        // screen, return to Home and reopen.
        if (home == null) home = Host.logIn(backend);
        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.tvSettings).performClick();
        return (SettingsActivity) Host.openStartedFor(home);
    }

    /** Taps a control and lets its panel slide in or out. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The 500 ms idle lets a panel finish sliding before its controls are clicked or read.
        Host.idleFor(500);
    }

    private static boolean on(Activity screen, int id) {
        return ((SwitchCompat) screen.findViewById(id)).isChecked();
    }

    @Test
    public void theLocalSettingsAreKeptAndShownTheNextTime() {
        SettingsActivity settings = settings();
        // The switches' first states are read so the test can expect their opposites after one tap
        // each, whatever they started as.
        boolean traffic = on(settings, R.id.chkToggleMapTraffic), saver = on(settings, R.id.chkTogglePowerSaver);
        tap(settings, R.id.rlToggleMapTraffic);
        tap(settings, R.id.rlTogglePowerSaver);
        tap(settings, R.id.rlRepeatNotifications);
        tap(settings, R.id.llSelectApp);
        tap(settings, R.id.rlWaze);
        tap(settings, R.id.llMapStyle);
        tap(settings, R.id.rlLightMap);
        tap(settings, R.id.rlToggleNotificationVibrations);
        tap(settings, R.id.rlSystemVibration);
        tap(settings, R.id.rlToggleNotificationSound);
        // Row 0 of the ringtone list is expected below to show as the default tone.
        row((RecyclerView) settings.findViewById(R.id.rvRingtone), 0).performClick();
        Host.idleFor(500);
        tap(settings, R.id.llChangeLanguage);
        // Row 9 of the language list must leave the stored language as "de", checked after
        // reopening; the change also brings up a snackbar saying it applies after a restart.
        row((RecyclerView) settings.findViewById(R.id.rvLanguage), 9).performClick();
        Host.idleFor(500);
        assertTrue(snackbars(settings).contains(settings.getString(R.string.language_affects_after_restart_text)));

        tap(settings, R.id.rlNavHelper);
        // Turning on the navigation helper first sends the agent to the system's overlay
        // permission screen.
        Intent permission = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The right is granted before the result arrives, and the result is RESULT_CANCELED, so
        // the switch turning on must follow from the overlay right, not from the result code.
        shadowOf(settings).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertTrue(on(settings, R.id.chkNavHelper));

        tap(settings, R.id.llBack);
        assertTrue(settings.isFinishing());
        // A changed map style makes the screen finish with map_style_changed set to 1 in its
        // result.
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("map_style_changed", 0));
        Host.returnResult(home, settings);

        settings = settings();
        assertEquals(!traffic, on(settings, R.id.chkToggleMapTraffic));
        assertEquals(!saver, on(settings, R.id.chkTogglePowerSaver));
        // This switch is only checked against the stored setting, not against its earlier state.
        assertEquals(AppManager.getInstance().getSetting(settings, Keys.Setting.REPEAT_NOTIFICATIONS), on(settings, R.id.chkRepeatNotifications));
        assertEquals(text(settings, R.id.tvWaze), text(settings, R.id.tvNavigationApp));
        assertEquals(text(settings, R.id.tvLightMap), text(settings, R.id.tvMapStyle));
        // Picking system vibration stores the value 1.
        assertEquals(1, AppManager.getInstance().getNotificationVibration(settings));
        assertEquals("de", AppManager.getInstance().getLanguage(settings));
        assertEquals(settings.getString(R.string.default_text), text(settings, R.id.tvNotificationsTone));
    }

    @Test
    public void theVehicleIsSavedOnlyWhenChanged() {
        final SettingsActivity settings = settings();
        assertEquals(settings.getString(R.string.car_text), text(settings, R.id.tvVehicleName));
        tap(settings, R.id.rlEditVehicle);
        assertEquals("Golf", text(settings, R.id.etModel));
        tap(settings, R.id.btnSubmitVehicleType);
        // Submitting the vehicle untouched sends no /edit_profile_information2 request.
        assertTrue(backend.calls("/edit_profile_information2").isEmpty());

        tap(settings, R.id.rlEditVehicle);
        tap(settings, R.id.rlBike);
        ((EditText) settings.findViewById(R.id.etModel)).setText("Vespa GTS");
        ((EditText) settings.findViewById(R.id.etLicensePlate)).setText("B-XY 9");
        tap(settings, R.id.btnSubmitVehicleType);
        // The save is awaited on the server's record: transport type "2" follows from picking the
        // bike.
        Host.waitFor("the vehicle saved", () -> "2".equals(backend.state.fleet.get("transport_type").getAsString()));
        assertEquals(settings.getString(R.string.motor_cycle_text), text(settings, R.id.tvVehicleName));
        Backend.Request sent = backend.calls("/edit_profile_information2").get(0);
        assertEquals("Vespa GTS", sent.get("transport_desc"));
        assertEquals("B-XY 9", backend.state.fleet.get("license").getAsString());
        // The colour was not typed, yet it is sent as "Blue", so fields the agent leaves alone go
        // out with their earlier values.
        assertEquals("Blue", sent.get("color"));
    }

    @Test
    public void aVehicleSaveThatFailsCanBeCancelledAndTheSettingsLeft() {
        final SettingsActivity settings = settings();
        tap(settings, R.id.rlEditVehicle);
        tap(settings, R.id.rlBike);
        // With the backend stopped the save fails; the test waits for the dialog whose message
        // starts with the failure text.
        backend.stop();
        tap(settings, R.id.btnSubmitVehicleType);
        final String failed = settings.getString(R.string.failed_to_save_profile_text);
        Host.waitFor("the failed save", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString().startsWith(failed));
        // The backend resumes before the dialog is cancelled, so any later request can succeed.
        backend.resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();

        tap(settings, R.id.llBack);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aRightIsAskedForWithAReasonAndOnlyOnce() {
        final SettingsActivity settings = settings();
        // The same request is made twice: the first must be sent, the second must be refused as
        // already asked.
        for (int i = 0; i < 2; i++) {
            tap(settings, R.id.rlRights);
            RecyclerView rights = settings.findViewById(R.id.settings_rv_rights);
            assertEquals("Edit my schedule", ((TextView) row(rights, 1).findViewById(R.id.tvRight)).getText().toString());
            row(rights, 1).performClick();
            Host.idleFor(500);
            Dialog reason = ShadowDialog.getLatestDialog();
            reason.findViewById(R.id.btnOk).performClick();
            // OK with an empty reason keeps the dialog open; only a filled reason sends the
            // request.
            assertTrue(reason.isShowing());
            ((EditText) reason.findViewById(R.id.etMessage)).setText("I plan my own week");
            reason.findViewById(R.id.btnOk).performClick();
            final String answer = i == 0 ? "Your request is sent to your manager." : "You have already asked for this right.";
            Host.waitFor(answer, () -> snackbars(settings).contains(answer));
        }
        // Only one request of right type 2 is stored, and its comments carry the reason.
        assertEquals(1, backend.state.rightRequests.size());
        assertEquals(2, backend.state.rightRequests.get(0).getAsJsonObject().get("right_type").getAsInt());
        assertFalse(backend.calls("/submit_fleet_right").get(0).get("comments").isEmpty());
    }
}
