package com.obvalin.mapfiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.obvalin.R;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;

/**
 * The alerts a map screen shows when it cannot locate the user: Play services missing, or the
 * device's location switched off.
 */
public class LocationDialogs {

    public void showGooglePlayErrorAlert(Activity activity) {
        new AlertDialog.Builder(activity)
                .message(R.string.please_install_google_play_services_text)
                .button(R.string.ok_text)
                .build().show();
    }

    /**
     * Asks for the location settings only while location is off; with it on, nothing shows.
     */
    public void showLocationSettingsAlert(final Activity activity) {
        if (LocationUtils.isGPSEnabled(activity)) {
            return;
        }
        new OptionsDialog.Builder(activity)
                .message(R.string.gps_disabled_text)
                .positiveButton(R.string.go_to_settings_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                    }
                }).build().show();
    }
}
