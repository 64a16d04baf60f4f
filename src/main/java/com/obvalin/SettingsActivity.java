/*
 * Runs the settings screen. It reads stored preferences through AppManager, shows them as
 * switches, labels and highlighted rows, and saves each change as soon as the user makes it.
 * Option panels for language, ringtone, vibration, navigation app, map style, rights and vehicle
 * slide in and out over a shared overlay view. The vehicle panel keeps its pending choice in the
 * selected* fields and sends it to the server through editProfile. Leaving the screen returns the
 * FleetInfo and a map-style-changed flag as the result. render fills the vehicle fields using
 * views that init looks up, so init must run first.
 */
package com.obvalin;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.obvalin.adapter.LanguageAdapter;
import com.obvalin.adapter.RightsAdapter;
import com.obvalin.adapter.RingtoneAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TextInputDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Besides handling clicks, the activity receives callbacks from three adapters: the language list
 * calls onLanguageSelected, the ringtone list calls closeNotificationSoundChooser, and the rights
 * list calls onFleetRightSelected.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, LanguageAdapter.LanguageSelected, RingtoneAdapter.RingtoneSelected, RightsAdapter.OnItemListener {

    /**
     * These ids are final fields with constant initializers, so Java treats them as constants and
     * onClick can use them as switch case labels. Other cases in onClick use R.id values directly.
     */
    private final int iBack = R.id.llBack, iToggleMapTraffic = R.id.rlToggleMapTraffic,
            iChangeNavigationApp = R.id.llSelectApp,
            iToggleNotificationSound = R.id.rlToggleNotificationSound,
            iToggleNotificationVibrations = R.id.rlToggleNotificationVibrations,
            iChangeLanguage = R.id.llChangeLanguage, iTogglePowerSaver = R.id.rlTogglePowerSaver,
            iRepeatNotifications = R.id.rlRepeatNotifications,
            iNavHelper = R.id.rlNavHelper, iChangeMapStyle = R.id.llMapStyle,
            irlGoogleMap = R.id.rlGoogleMap, irlWaze = R.id.rlWaze;
    /**
     * Found by render in the saved state or the launching intent. openRightsSelector,
     * openVehicleInfo, saveVehicleInfo and onVehicleInfoChange dereference it with no check, so
     * they rely on render having found one.
     */
    private FleetInfo fleetInfo;
    private RelativeLayout rlFoot,
            rlCycle,
            rlScooter,
            rlBike,
            rlCar,
            rlTrucke;
    private SwitchCompat chkToggleMapTraffic, chkTogglePowerSaver, chkNavHelper, chkRepeatNotifications;
    private TextView tvChangeLanguage, tvVehicleName, tvNotificationsTone, tvNotificationVibrations, tvNavigationApp, tvMapStyleApp,
            tvGoogleMap, tvWaze, tvLightMap, tvDarkMap;
    /**
     * Holds one label per Constants.VibrationLevel, in enum order. vibrationLevel and the
     * positions passed to selectVibrationLevel index into it, so they must lie between 0 and its
     * length minus one.
     */
    private String[] vibrationLevels;
    /**
     * selectedVehicleName, together with selectedVehicleType and selectedVehicleIcon, holds the
     * choice currently made in the vehicle panel. It is set by manageIconUI and can differ from
     * fleetInfo until a save succeeds.
     */
    private String notificationTone, selectedVehicleName;
    /**
     * isMapStyleChanged is 0 until closeMapStyleSelector stores a different style, which sets it
     * to 1. performBackAction passes it back under "map_style_changed".
     */
    private int vibrationLevel, selectedVehicleType, selectedVehicleIcon, isMapStyleChanged;
    /**
     * isVehicleInfoSaving is true from the moment saveVehicleInfo sends a request until the
     * request succeeds (via onVehicleInfoChange) or the user cancels the failure dialog. While it
     * is true, performBackAction refuses to leave the screen.
     */
    private boolean mapTraffic, powerSaving, repeatNotifications, isVehicleInfoSaving;
    private EditText etModel, etLicensePlate, etColor;
    private RecyclerView rvLanguageList, rvRingtoneList;
    private RecyclerView rvRights;
    private AppManager appManager;
    private Constants.AppLanguage language;
    private Constants.MapStyleApps mapStyleApp;
    private Constants.NavigationApps navigationApp;
    private View vVehicleIcon, vOverlay, layoutVehicleSetting, layoutVibrationSetting, layoutRingtoneSetting, layoutLanguageSetting,
            layoutNavigationAppSetting, layoutMapStyleSetting, layoutRights;
    private ImageView imgFoot, imgCycle, imgScooter, imgBike, imgCar, imgTruck,
            imageGoogleMap,
            imageWaze, imageLightMap, imageDarkMap, imageSystem, imageLong;
    private TextInputLayout textInputLayoutLicensePlate, textInputLayoutModel, textInputLayoutColor;

    @Override
    protected void init(int savedInstanceState) {
        // The activity passes its own layout to the base class, whatever value the parameter
        // holds.
        super.init(R.layout.activity_settings);
        // initData has to run before the setText calls below, because they read navigationApp,
        // mapStyleApp, language, notificationTone and vibrationLevels.
        initData();
        isMapStyleChanged = 0;

        View rlRights = findViewById(R.id.rlRights);
        RelativeLayout rlLongVibration = findViewById(R.id.rlLongVibration);
        RelativeLayout rlSystemVibration = findViewById(R.id.rlSystemVibration);
        layoutMapStyleSetting = findViewById(R.id.layout_settings_map_style);
        layoutNavigationAppSetting = findViewById(R.id.layout_settings_navigation);
        RelativeLayout rlGoogleMap = findViewById(R.id.rlGoogleMap);
        RelativeLayout rlWaze = findViewById(R.id.rlWaze);
        imageLightMap = findViewById(R.id.imageLightMap);
        imageDarkMap = findViewById(R.id.imageDarkMap);
        imageGoogleMap = findViewById(R.id.imageGoogleMap);
        imageWaze = findViewById(R.id.imageWaze);
        tvLightMap = findViewById(R.id.tvLightMap);
        tvDarkMap = findViewById(R.id.tvDarkMap);
        tvGoogleMap = findViewById(R.id.tvGoogleMap);
        tvWaze = findViewById(R.id.tvWaze);
        RelativeLayout rlDarkMap = findViewById(R.id.rlDarkMap);
        RelativeLayout rlLightMap = findViewById(R.id.rlLightMap);
        textInputLayoutModel = findViewById(R.id.textInputLayoutModel);
        textInputLayoutColor = findViewById(R.id.textInputLayoutColor);
        textInputLayoutLicensePlate = findViewById(R.id.textInputLayoutLicensePlate);
        imgFoot = findViewById(R.id.imgFoot);
        imgCycle = findViewById(R.id.imgCycle);
        imgScooter = findViewById(R.id.imgScooter);
        imgBike = findViewById(R.id.imgBike);
        imgCar = findViewById(R.id.imgCar);
        imgTruck = findViewById(R.id.imgTruck);
        etModel = findViewById(R.id.etModel);
        etLicensePlate = findViewById(R.id.etLicensePlate);
        etColor = findViewById(R.id.etColor);
        rlFoot = findViewById(R.id.rlFoot);
        rlCycle = findViewById(R.id.rlCycle);
        rlScooter = findViewById(R.id.rlScooter);
        rlBike = findViewById(R.id.rlBike);
        rlCar = findViewById(R.id.rlCar);
        rlTrucke = findViewById(R.id.rlTrucke);
        rvLanguageList = findViewById(R.id.rvLanguage);
        rvRingtoneList = findViewById(R.id.rvRingtone);
        rvRights = findViewById(R.id.settings_rv_rights);
        Button btnSubmitVehicleType = findViewById(R.id.btnSubmitVehicleType);
        imageLong = findViewById(R.id.imageLong);
        imageSystem = findViewById(R.id.imageSystem);
        layoutVibrationSetting = findViewById(R.id.layout_settings_vibration);
        layoutLanguageSetting = findViewById(R.id.layout_settings_language);
        layoutVehicleSetting = findViewById(R.id.layout_settings_vehicle);
        layoutRingtoneSetting = findViewById(R.id.layout_settings_ringtone);
        vOverlay = findViewById(R.id.vOverlay);
        RelativeLayout rlEditVehicle = findViewById(R.id.rlEditVehicle);
        vVehicleIcon = findViewById(R.id.vVehicleIcon);
        tvVehicleName = findViewById(R.id.tvVehicleName);
        RelativeLayout rlToggleMapTraffic = findViewById(R.id.rlToggleMapTraffic);
        chkToggleMapTraffic = findViewById(R.id.chkToggleMapTraffic);
        RelativeLayout llSelectApp = findViewById(R.id.llSelectApp);
        tvNavigationApp = findViewById(R.id.tvNavigationApp);
        tvNavigationApp.setText(navigationApp.name);
        RelativeLayout llMapStyle = findViewById(R.id.llMapStyle);
        layoutRights = findViewById(R.id.layout_settings_right);
        tvMapStyleApp = findViewById(R.id.tvMapStyle);
        tvMapStyleApp.setText(mapStyleApp.name);
        RelativeLayout rlToggleNotificationSound = findViewById(R.id.rlToggleNotificationSound);
        tvNotificationsTone = findViewById(R.id.tvNotificationsTone);
        tvNotificationsTone.setText(Utils.assign(notificationTone, getString(R.string.default_text)));
        RelativeLayout rlToggleNotificationVibrations = findViewById(R.id.rlToggleNotificationVibrations);
        tvNotificationVibrations = findViewById(R.id.tvNotificationVibrations);
        // vibrationLevel comes straight from storage and is used as an array index. A stored value
        // outside the enum's range would throw here.
        tvNotificationVibrations.setText(vibrationLevels[vibrationLevel]);
        RelativeLayout llChangeLanguage = findViewById(R.id.llChangeLanguage);
        tvChangeLanguage = findViewById(R.id.tvChangeLanguage);
        tvChangeLanguage.setText(language.name);
        RelativeLayout rlTogglePowerSaver = findViewById(R.id.rlTogglePowerSaver);
        chkTogglePowerSaver = findViewById(R.id.chkTogglePowerSaver);
        RelativeLayout rlNavHelper = findViewById(R.id.rlNavHelper);
        chkNavHelper = findViewById(R.id.chkNavHelper);
        View vNavHelperSeperator = findViewById(R.id.vNavHelperSeperator);
        chkRepeatNotifications = findViewById(R.id.chkRepeatNotifications);
        RelativeLayout rlRepeatNotifications = findViewById(R.id.rlRepeatNotifications);
        LinearLayout llBack = findViewById(R.id.llBack);
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        // The label text and the version name are joined with one space.
        String appVersion = getString(R.string.version_text) + " " + Dependencies.getAppVersionName(this);
        tvAppVersion.setText(appVersion);
        // One listener serves every row. onClick tells them apart by view id. The three EditTexts
        // are registered too, so that tapping them reopens the keyboard after onClick has hidden
        // it.
        Utils.setOnClickListener(this, rlEditVehicle, rlToggleMapTraffic, llSelectApp, llMapStyle, rlToggleNotificationSound, rlToggleNotificationVibrations,
                llChangeLanguage, rlTogglePowerSaver, rlRepeatNotifications, llBack, rlNavHelper, rlLongVibration, rlSystemVibration,
                btnSubmitVehicleType, etColor, etLicensePlate, etModel, vOverlay, rlGoogleMap, rlWaze, rlDarkMap, rlLightMap, rlRights);

        // These setChecked calls run before the change listeners below are attached, so they do
        // not recolor the tracks. The four if blocks that follow apply the green tint for the
        // initial state instead.
        chkToggleMapTraffic.setChecked(mapTraffic);
        chkTogglePowerSaver.setChecked(powerSaving);
        chkRepeatNotifications.setChecked(repeatNotifications);

        // Settings.canDrawOverlays and the overlay permission screen exist only from API 23 (M).
        // Below that, this code neither shows the row nor sets its switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rlNavHelper.setVisibility(View.VISIBLE);
            vNavHelperSeperator.setVisibility(View.VISIBLE);
            chkNavHelper.setChecked(Settings.canDrawOverlays(this));
        }

        // A switch that starts unchecked keeps its default track color until its listener runs for
        // the first time.
        if (chkToggleMapTraffic.isChecked()) {
            chkToggleMapTraffic.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
        }

        if (chkTogglePowerSaver.isChecked()) {
            chkTogglePowerSaver.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
        }

        if (chkNavHelper.isChecked()) {
            chkNavHelper.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
        }

        if (chkRepeatNotifications.isChecked()) {
            chkRepeatNotifications.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
        }

        // This listener runs on every checked change, including programmatic ones from
        // changeSetting. It tints the track green when checked and with the separator color when
        // unchecked. The other three switches use the same pattern.
        chkToggleMapTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (chkToggleMapTraffic.isChecked()) {
                    chkToggleMapTraffic.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else {
                    chkToggleMapTraffic.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
                }

            }
        });

        chkTogglePowerSaver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (chkTogglePowerSaver.isChecked()) {
                    chkTogglePowerSaver.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else {
                    chkTogglePowerSaver.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
                }

            }
        });

        chkNavHelper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (chkNavHelper.isChecked()) {
                    chkNavHelper.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else {
                    chkNavHelper.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
                }

            }
        });

        chkRepeatNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (chkRepeatNotifications.isChecked()) {
                    chkRepeatNotifications.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                } else {
                    chkRepeatNotifications.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
                }

            }
        });
        // The stored values are read again to mark the selected row in each panel. Only 0 marks
        // the first row blue. Any other value marks the second row; a stored vibration level of 1,
        // for example, highlights imageSystem and leaves imageLong black.
        vibrationLevel = appManager.getNotificationVibration(this);
        int storedNavigationApp = appManager.getNavigationApp(this);

        if (vibrationLevel == 0) {
            imageLong.setImageResource(R.drawable.ic_right_traingle_blue);
            imageSystem.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageSystem.setImageResource(R.drawable.ic_right_traingle_blue);
            imageLong.setImageResource(R.drawable.ic_right_triangle_black);
        }

        // 0 highlights the tvGoogleMap row and any other value highlights the tvWaze row.
        // closeNavigationAppSelector stores the same indices.
        if (storedNavigationApp == 0) {
            imageGoogleMap.setImageResource(R.drawable.ic_right_traingle_blue);
            imageWaze.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageWaze.setImageResource(R.drawable.ic_right_traingle_blue);
            imageGoogleMap.setImageResource(R.drawable.ic_right_triangle_black);
        }

        // 0 highlights the light style and any other value highlights the dark one.
        // closeMapStyleSelector writes these values.
        if (appManager.getMapStyleApp(this) == 0) {
            imageLightMap.setImageResource(R.drawable.ic_right_traingle_blue);
            imageDarkMap.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageLightMap.setImageResource(R.drawable.ic_right_triangle_black);
            imageDarkMap.setImageResource(R.drawable.ic_right_traingle_blue);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void render(Bundle savedInstanceState) {
        // A restored state takes priority. The launching intent's extras are used only when there
        // is nothing to restore.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null) {
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
        }

        // Without a FleetInfo the vehicle fields and summary row are left as laid out.
        if (fleetInfo == null) {
            return;
        }

        // The stored transport type is a string, converted to an int with 0 as the fallback, and
        // then mapped to a Constants.TransportType.
        Constants.TransportType transportTypeObj = Constants.TransportType
                .getTransportTypeByCode(Utils.toInt(fleetInfo.getTransport_type(), 0));
        // manageIconUI can clear the text fields, for example for FOOT. The stored texts are
        // therefore written after it, so they win over that clearing.
        manageIconUI(transportTypeObj);

        String vehicleDescStr = Utils.assign(fleetInfo.getTransport_desc());
        etModel.setText(vehicleDescStr);

        String vehicalColorStr = Utils.assign(fleetInfo.getColor());
        etColor.setText(vehicalColorStr);

        String licensePateStr = Utils.assign(fleetInfo.getLicense());
        etLicensePlate.setText(licensePateStr);

        // This shows the saved vehicle in the summary row and resets the saving flag.
        onVehicleInfoChange();
    }

    private void initData() {
        isVehicleInfoSaving = false;
        appManager = getAppManager();
        // The local array shadows the String field, so this.vibrationLevels is used for the field
        // throughout the loop.
        Constants.VibrationLevel[] vibrationLevels = Constants.VibrationLevel.values();

        int levelsLength = vibrationLevels.length;
        this.vibrationLevels = new String[levelsLength];
        for (int x = 0; x < levelsLength; x++) {
            this.vibrationLevels[x] = vibrationLevels[x].getMessage(this);
        }

        mapTraffic = appManager.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP);
        powerSaving = appManager.getSetting(this, Keys.Setting.POWER_SAVING);
        repeatNotifications = appManager.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS);
        // notificationTone is left null when no tone name is stored. init then shows the default
        // text for it.
        if (appManager.getNotificationToneName(this) != null) {
            notificationTone = appManager.getNotificationToneName(this);
        }
        vibrationLevel = appManager.getNotificationVibration(this);
        // Each stored code or index is mapped to its enum constant, whose name is shown in the
        // summary labels by init.
        language = Constants.AppLanguage.getLanguageByCode(appManager.getLanguage(this));

        navigationApp = Constants.NavigationApps.getNavigationApp(appManager.getNavigationApp(this));
        mapStyleApp = Constants.MapStyleApps.getMapStyleApp(appManager.getMapStyleApp(this));
    }

    @Override
    public void onBackPressed() {
        // The system back key is logged under its own event name, then handled the same way as the
        // on-screen back row.
        getAppManager().logFirebaseEvent("action_settings_android_back");
        performBackAction();
    }

    private void performBackAction() {
        // Panels are checked in a fixed order, and only the first visible one is closed per press.
        // The screen is left only when no panel is visible. A panel counts as visible until its
        // slide-out animation ends.
        if (layoutVehicleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting);
        } else if (layoutRingtoneSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting);
        } else if (layoutLanguageSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting);
        } else if (layoutVibrationSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting);
        } else if (layoutNavigationAppSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting);
        } else if (layoutMapStyleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting);
        } else if (layoutRights.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights);
        } else {
            // Leaving is blocked while a vehicle save is in flight. A snackbar explains why, and
            // the screen stays.
            if (isVehicleInfoSaving) {
                Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), findViewById(R.id.rlParent), 2);
                return;
            }
            // Hand back the fleet info and whether the map style was changed
            Bundle bundle = new Bundle();
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            // Receives 1 if a different map style was stored during this visit, otherwise 0.
            bundle.putInt("map_style_changed", isMapStyleChanged);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.exit(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click first. The EditText cases below then show it again
        // for the tapped field.
        Utils.hideSoftKeyboard(this);
        switch (v.getId()) {
            case iChangeNavigationApp:
                openNavigationAppSelector();
                break;

            case irlGoogleMap:
                // 0 is the first navigation option and 1 is the second. The position is stored as
                // given.
                closeNavigationAppSelector(0);
                break;

            case irlWaze:
                closeNavigationAppSelector(1);
                break;

            case iChangeMapStyle:
                openMapStyleSelector();
                break;

            // This opens the system overlay-permission screen. The switch is updated only when
            // that screen returns, in onActivityResult.
            case iNavHelper:
                openOverlayPermission();
                break;
            case iTogglePowerSaver:
                // Each toggle row follows the same order: flip the field, persist it and set the
                // switch through changeSetting, then log the new value. setChecked triggers the
                // track-tint listener.
                powerSaving = !powerSaving;
                changeSetting(Keys.Setting.POWER_SAVING, chkTogglePowerSaver, powerSaving);
                logEvent("hamburger_settings_battery_power_saving", powerSaving);
                break;

            case R.id.rlRights:
                openRightsSelector();
                break;

            case iRepeatNotifications:
                repeatNotifications = !repeatNotifications;
                logEvent("setting_notifications_repeat", repeatNotifications);
                changeSetting(Keys.Setting.REPEAT_NOTIFICATIONS, chkRepeatNotifications, repeatNotifications);
                break;

            case iToggleMapTraffic:
                mapTraffic = !mapTraffic;
                changeSetting(Keys.Setting.TRAFFIC_ON_MAP, chkToggleMapTraffic, mapTraffic);
                logEvent("hamburger_settings_map_show_traffic", mapTraffic);
                break;

            case iToggleNotificationSound:
                getAppManager().logFirebaseEvent("setting_notifications_tone");
                openNotificationSoundChooser();
                break;

            case iToggleNotificationVibrations:
                openVibrationLevelSelector();
                break;
            case iChangeLanguage:
                openLanguageSelector();
                break;

            case R.id.rlLongVibration:
                // Position 0 is the imageLong row and 1 is the imageSystem row, matching the
                // highlight logic in init.
                selectVibrationLevel(0);
                break;
            case R.id.rlSystemVibration:
                selectVibrationLevel(1);
                break;
            case R.id.rlLightMap:
                // 0 is light and 1 is dark. closeMapStyleSelector stores the value only if it
                // differs from the stored one.
                closeMapStyleSelector(0);
                break;
            case R.id.rlDarkMap:
                closeMapStyleSelector(1);
                break;
            case R.id.rlEditVehicle:
                openVehicleInfo();
                break;

            case R.id.btnSubmitVehicleType:
                // Submitting closes the panel and sends the pending vehicle choice. See
                // closeVehicleInfo.
                closeVehicleInfo();
                break;

            case R.id.etModel:
                Utils.showSoftKeyboard(this, etModel);
                break;

            case R.id.etColor:
                Utils.showSoftKeyboard(this, etColor);
                break;

            case R.id.etLicensePlate:
                Utils.showSoftKeyboard(this, etLicensePlate);
                break;

            case R.id.vOverlay:
                // Tapping the dimmed overlay closes the topmost visible panel but never leaves the
                // screen.
                closeOverlayLayout();
                break;

            case iBack:
                getAppManager().logFirebaseEvent("action_settings_back");
                performBackAction();
                break;
        }
    }

    private void openOverlayPermission() {
        try {
            // The package: URI opens the permission page for this app. Request code 527 is what
            // onActivityResult checks.
            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(i, 527);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (Exception ignored) {
        }
    }

    private void openRightsSelector() {
        // A new adapter is built from fleetInfo's rights each time the panel opens, so the list
        // reflects the current FleetInfo.
        rvRights.setLayoutManager(new LinearLayoutManager(this));
        rvRights.setAdapter(new RightsAdapter(this, fleetInfo.getFleetRights()));
        openLayoutWithAnimation(layoutRights);
    }

    /**
     * Sends a named analytics event with the new boolean under the key "selected".
     */
    private void logEvent(String event, boolean param) {
        Bundle params = new Bundle();
        params.putBoolean("selected", param);
        getAppManager().logFirebaseEvent(event, params);
    }

    private void openVibrationLevelSelector() {
        openLayoutWithAnimation(layoutVibrationSetting);
        getAppManager().logFirebaseEvent("hamburger_settings_vibration");
    }

    /**
     * position is used both as the stored level and as the index into vibrationLevels. With 1, for
     * example, imageSystem turns blue, the label shows vibrationLevels[1], and 1 is saved before
     * the panel closes.
     */
    private void selectVibrationLevel(int position) {
        vibrationLevel = position;
        if (vibrationLevel == 0) {
            imageLong.setImageResource(R.drawable.ic_right_traingle_blue);
            imageSystem.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageSystem.setImageResource(R.drawable.ic_right_traingle_blue);
            imageLong.setImageResource(R.drawable.ic_right_triangle_black);
        }

        tvNotificationVibrations.setText(vibrationLevels[position]);
        appManager.setNotificationVibration(this, position);
        Bundle bundle = new Bundle();
        bundle.putString("Selected Vibration level", vibrationLevels[position]);
        getAppManager().logFirebaseEvent("hamburger_settings_vibration_selected", bundle);
        closeLayoutWithAnimation(layoutVibrationSetting);
    }

    private void openLanguageSelector() {
        rvLanguageList.setLayoutManager(new LinearLayoutManager(this));
        rvLanguageList.setAdapter(new LanguageAdapter(this));
        openLayoutWithAnimation(layoutLanguageSetting);
        getAppManager().logFirebaseEvent("hamburger_settings_language");
    }

    @Override
    public void onLanguageSelected(String languageStr, String languageCode) {
        tvChangeLanguage.setText(languageStr);
        closeLayoutWithAnimation(layoutLanguageSetting);
        Bundle bundle = new Bundle();
        bundle.putString("language", languageStr);
        getAppManager().logFirebaseEvent("hamburger_settings_language_selected", bundle);
        AppManager.getInstance().setLanguage(this, languageCode);
        onResume();
        Utils.snackBar(this, getString(R.string.language_affects_after_restart_text), findViewById(R.id.rlParent), 2);
    }


    public void openNavigationAppSelector() {
        openLayoutWithAnimation(layoutNavigationAppSetting);
        getAppManager().logFirebaseEvent("hamburger_settings_navigaton");
    }

    /**
     * The summary label copies the text of the tapped option row, so it matches whatever that row
     * shows. The value is saved immediately, and the analytics bundle uses the key
     * "selected_app:".
     */
    public void closeNavigationAppSelector(int position) {
        Bundle bundle = new Bundle();
        if (position == 0) {
            imageGoogleMap.setImageResource(R.drawable.ic_right_traingle_blue);
            imageWaze.setImageResource(R.drawable.ic_right_triangle_black);
            tvNavigationApp.setText(tvGoogleMap.getText());
            appManager.setNavigationApp(this, position);
            bundle.putString("selected_app:", tvGoogleMap.getText() + "");
        } else {
            imageWaze.setImageResource(R.drawable.ic_right_traingle_blue);
            imageGoogleMap.setImageResource(R.drawable.ic_right_triangle_black);
            tvNavigationApp.setText(tvWaze.getText());
            appManager.setNavigationApp(this, position);
            bundle.putString("selected_app:", tvWaze.getText() + "");
        }
        getAppManager().logFirebaseEvent("hamburger_settings_navigation_selected", bundle);
        closeLayoutWithAnimation(layoutNavigationAppSetting);
    }

    private void openMapStyleSelector() {
        getAppManager().logFirebaseEvent("hamburger_settings_map_style");
        openLayoutWithAnimation(layoutMapStyleSetting);
    }

    /**
     * Nothing happens when position equals the stored style: nothing is saved, the flag is not
     * set, and the open panel stays unchanged. For example, with 0 stored and the dark row tapped
     * (1), the dark row is highlighted, 1 is saved, and isMapStyleChanged becomes 1.
     */
    private void closeMapStyleSelector(int position) {
        Bundle bundle = new Bundle();
        if (appManager.getMapStyleApp(this) != position) {
            if (position == 0) {
                imageLightMap.setImageResource(R.drawable.ic_right_traingle_blue);
                imageDarkMap.setImageResource(R.drawable.ic_right_triangle_black);
                appManager.setMapStyleApp(this, position);
                bundle.putString("selected_app:", tvLightMap.getText() + "");
                tvMapStyleApp.setText(tvLightMap.getText());
            } else {
                imageLightMap.setImageResource(R.drawable.ic_right_triangle_black);
                imageDarkMap.setImageResource(R.drawable.ic_right_traingle_blue);
                bundle.putString("selected_app:", tvDarkMap.getText() + "");
                appManager.setMapStyleApp(this, position);
                tvMapStyleApp.setText(tvDarkMap.getText());
            }

            isMapStyleChanged = 1;
            getAppManager().logFirebaseEvent("hamburger_settings_map_style_selected", bundle);
            closeLayoutWithAnimation(layoutMapStyleSetting);
        }
    }

    private void openNotificationSoundChooser() {
        // The ringtone adapter reports the chosen tone back through closeNotificationSoundChooser.
        rvRingtoneList.setLayoutManager(new LinearLayoutManager(this));
        rvRingtoneList.setAdapter(new RingtoneAdapter(this));
        openLayoutWithAnimation(layoutRingtoneSetting);
    }

    @Override
    public void closeNotificationSoundChooser(String tone) {
        // This only updates the label and closes the panel. A null tone is shown with the default
        // text, as in init.
        tvNotificationsTone.setText(Utils.assign(tone, getString(R.string.default_text)));
        closeLayoutWithAnimation(layoutRingtoneSetting);
    }

    private void changeSetting(Keys.Setting key, SwitchCompat chkSetting, boolean value) {
        // The value is saved first. setChecked then fires the switch's listener, which recolors
        // the track.
        appManager.saveSetting(this, key, value);
        chkSetting.setChecked(value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 527 matches the request in openOverlayPermission. The switch is set from the current
        // permission state, whatever resultCode was returned.
        if (requestCode == 527 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            chkNavHelper.setChecked(Settings.canDrawOverlays(this));
        }
    }

    /**
     * The summary row is built from fleetInfo, the saved state, not from the pending selected*
     * fields. It runs after render and after each successful save, and it ends the saving state.
     */
    private void onVehicleInfoChange() {
        Constants.TransportType transportTypeObj = Constants.TransportType
                .getTransportTypeByCode(Utils.toInt(fleetInfo.getTransport_type(), 0));
        vVehicleIcon.setBackgroundResource(transportTypeObj.smallIconResourceId);
        tvVehicleName.setVisibility(View.VISIBLE);
        tvVehicleName.setText(getString(transportTypeObj.textResourceId));
        isVehicleInfoSaving = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // render reads this same key on recreation, so the last known vehicle data survives.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    private void openVehicleInfo() {
        // The panel and overlay become visible as the slide starts. When it ends, the panel is
        // reset to fleetInfo's saved type, so an earlier unsubmitted choice does not carry over.
        YoYo.with(Techniques.SlideInUp)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutVehicleSetting.setVisibility(View.VISIBLE);
                        vOverlay.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Constants.TransportType transportTypeObj = Constants.TransportType
                                .getTransportTypeByCode(Utils.toInt(fleetInfo.getTransport_type(), 0));
                        manageIconUI(transportTypeObj);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .duration(400L)
                .playOn(layoutVehicleSetting);
    }

    /**
     * The summary shows the pending choice right away, before the server answers.
     * onVehicleInfoChange replaces it with the saved values after success.
     */
    private void closeVehicleInfo() {
        Utils.hideSoftKeyboard(this);
        tvVehicleName.setVisibility(View.VISIBLE);
        tvVehicleName.setText(selectedVehicleName);
        vVehicleIcon.setBackgroundResource(selectedVehicleIcon);
        closeLayoutWithAnimation(layoutVehicleSetting);
        saveVehicleInfo();
    }

    /**
     * All tiles are reset first, then only the chosen one is highlighted. The selected* fields
     * record the choice that saveVehicleInfo will compare and send.
     */
    private void manageIconUI(Constants.TransportType transportTypeObj) {
        resetVehicleIconUI();
        selectedVehicleType = transportTypeObj.code;
        selectedVehicleIcon = transportTypeObj.smallIconResourceId;
        selectedVehicleName = getString(transportTypeObj.textResourceId);

        switch (transportTypeObj) {
            // SELECT falls through to FOOT. Both hide and clear all three text fields, since no
            // vehicle details apply.
            case SELECT:
            case FOOT:
                imgFoot.setBackgroundResource(R.drawable.walk_large_selected);
                rlFoot.setBackgroundResource(R.drawable.green_rounded_border);
                etColor.setVisibility(View.GONE);
                etColor.setText("");
                etModel.setText("");
                etLicensePlate.setText("");
                etModel.setVisibility(View.GONE);
                etLicensePlate.setVisibility(View.GONE);
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate);
                break;

            // For a bicycle only the color field stays visible. The model and license fields are
            // cleared and hidden, and the keyboard goes to color.
            case BICYCLE:
                etModel.setVisibility(View.GONE);
                etModel.setText("");
                etLicensePlate.setText("");
                etLicensePlate.setVisibility(View.GONE);
                rlCycle.setBackgroundResource(R.drawable.green_rounded_border);
                textInputLayoutModel.setVisibility(View.GONE);
                textInputLayoutLicensePlate.setVisibility(View.GONE);
                imgCycle.setBackgroundResource(R.drawable.cycle_large_selected);
                Utils.showSoftKeyboard(this, etColor);
                break;

            // Scooter, bike, car and truck keep all three fields visible and cleared of nothing,
            // and the keyboard goes to the model field.
            case SCOOTER:
                rlScooter.setBackgroundResource(R.drawable.green_rounded_border);
                imgScooter.setBackgroundResource(R.drawable.scooter_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case BIKE:
                rlBike.setBackgroundResource(R.drawable.green_rounded_border);
                imgBike.setBackgroundResource(R.drawable.bike_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case CAR:
                rlCar.setBackgroundResource(R.drawable.green_rounded_border);
                imgCar.setBackgroundResource(R.drawable.car_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case TRUCK:
                rlTrucke.setBackgroundResource(R.drawable.green_rounded_border);
                imgTruck.setBackgroundResource(R.drawable.truck_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            default:
                break;
        }
    }

    /**
     * Every tile returns to its unselected drawable and grey border, and all fields and their
     * layouts are made visible again. manageIconUI then hides what the chosen type does not use.
     */
    private void resetVehicleIconUI() {
        rlFoot.setBackgroundResource(R.drawable.grey_rounded_border);
        rlCycle.setBackgroundResource(R.drawable.grey_rounded_border);
        rlScooter.setBackgroundResource(R.drawable.grey_rounded_border);
        rlBike.setBackgroundResource(R.drawable.grey_rounded_border);
        rlCar.setBackgroundResource(R.drawable.grey_rounded_border);
        rlTrucke.setBackgroundResource(R.drawable.grey_rounded_border);
        imgCar.setBackgroundResource(R.drawable.car_large);
        imgBike.setBackgroundResource(R.drawable.bike_large);
        imgScooter.setBackgroundResource(R.drawable.scooter_large);
        imgCycle.setBackgroundResource(R.drawable.cycle_large);
        imgFoot.setBackgroundResource(R.drawable.walk_large);
        imgTruck.setBackgroundResource(R.drawable.truck_large);
        etColor.setVisibility(View.VISIBLE);
        etModel.setVisibility(View.VISIBLE);
        etLicensePlate.setVisibility(View.VISIBLE);
        textInputLayoutLicensePlate.setVisibility(View.VISIBLE);
        textInputLayoutColor.setVisibility(View.VISIBLE);
        textInputLayoutModel.setVisibility(View.VISIBLE);
        etColor.clearFocus();
    }

    private void saveVehicleInfo() {
        // Each value is compared with fleetInfo. Missing stored texts are passed through
        // Utils.assign before the comparison, and the type uses the same fallback of 0 as render.
        boolean isDpChanged = selectedVehicleType != Utils.toInt(fleetInfo.getTransport_type(), 0);
        boolean isModelChanged = !Utils.get(etModel).equals(Utils.assign(fleetInfo.getTransport_desc()));
        boolean isColorChanged = !Utils.get(etColor).equals(Utils.assign(fleetInfo.getColor()));
        boolean isLicenseChanged = !Utils.get(etLicensePlate).equals(Utils.assign(fleetInfo.getLicense()));
        boolean isEdited = isDpChanged || isModelChanged || isColorChanged || isLicenseChanged;

        // When nothing differs, no request is sent and isVehicleInfoSaving is left as it is.
        if (!isEdited) {
            return;
        }

        isVehicleInfoSaving = true;
        Constants.TransportType transportTypeObj = Constants.TransportType.getTransportTypeByCode(selectedVehicleType);
        // Fields that the type does not use are emptied before being read. A bicycle, for example,
        // is sent with an empty model and license and only its color.
        switch (transportTypeObj) {
            case SELECT:
            case FOOT:
                etLicensePlate.setText("");
                etModel.setText("");
                etColor.setText("");
                break;

            case BICYCLE:
                etLicensePlate.setText("");
                etModel.setText("");
                break;

            default:
                break;
        }

        final String licencePlate = Utils.get(etLicensePlate);
        final String color = Utils.get(etColor);
        final String model = Utils.get(etModel);
        // The request carries the session and device parameters along with the four vehicle
        // values.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("transport_type", selectedVehicleType)
                .add("transport_desc", model)
                .add("license", licencePlate)
                .add("color", color)
                .build();
        // On success the sent values are copied into fleetInfo, and onVehicleInfoChange refreshes
        // the summary and clears the saving flag.
        RestClient.getApiInterface(this).editProfile(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
            @Override
            public void success(CommonResponse commonResult) {
                fleetInfo.setTransport_type(String.valueOf(selectedVehicleType));
                fleetInfo.setTransport_desc(model);
                fleetInfo.setColor(color);
                fleetInfo.setLicense(licencePlate);
                onVehicleInfoChange();
            }

            @Override
            public void failure(APIError error) {
                // On failure the flag stays true while the dialog is open; cancel clears it so the
                // screen can be left again.
                new OptionsDialog.Builder(SettingsActivity.this)
                        .message(getString(R.string.failed_to_save_profile_text) + error.getMessage())
                        .positiveButton(R.string.retry_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int dialogId, Bundle optionBundle) {
                                // The flag is cleared before the retry so that saveVehicleInfo
                                // starts clean. If it returns with the flag still false, nothing
                                // differed any more, so the summary is refreshed here. Otherwise
                                // the new request's callbacks take over.
                                isVehicleInfoSaving = false;
                                saveVehicleInfo();
                                if (!isVehicleInfoSaving) {
                                    onVehicleInfoChange();
                                }
                            }

                            @Override
                            public void performNegativeAction(int dialogId, Bundle optionBundle) {
                                isVehicleInfoSaving = false;
                            }
                        })
                        .build()
                        .show();
            }
        });
    }

    /**
     * Tapping the tile of the type already selected does nothing, except for the bicycle tile.
     * That tile always reruns manageIconUI, and it shows the keyboard on color only when switching
     * from another type.
     */
    public void onSelectVehicleType(View view) {
        switch (view.getId()) {
            case R.id.rlFoot:
                if (selectedVehicleType != Constants.TransportType.FOOT.code) {
                    manageIconUI(Constants.TransportType.FOOT);
                }
                break;

            case R.id.rlCycle:
                if (selectedVehicleType != Constants.TransportType.BICYCLE.code) {
                    Utils.showSoftKeyboard(this, etColor);
                }
                manageIconUI(Constants.TransportType.BICYCLE);
                break;

            case R.id.rlScooter:
                if (selectedVehicleType != Constants.TransportType.SCOOTER.code) {
                    manageIconUI(Constants.TransportType.SCOOTER);
                }
                break;

            case R.id.rlBike:
                if (selectedVehicleType != Constants.TransportType.BIKE.code) {
                    manageIconUI(Constants.TransportType.BIKE);
                }
                break;

            case R.id.rlCar:
                if (selectedVehicleType != Constants.TransportType.CAR.code) {
                    manageIconUI(Constants.TransportType.CAR);
                }
                break;

            case R.id.rlTrucke:
                if (selectedVehicleType != Constants.TransportType.TRUCK.code) {
                    manageIconUI(Constants.TransportType.TRUCK);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The view and the shared overlay are hidden only when the 400 ms slide ends. Until then the
     * panel still counts as visible to performBackAction and closeOverlayLayout.
     */
    public void closeLayoutWithAnimation(final View view) {
        YoYo.with(Techniques.SlideOutDown)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        vOverlay.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .duration(400L)
                .playOn(view);
    }

    /**
     * The view and overlay are made visible when the slide starts, so the animation is seen.
     * Nothing runs when it ends.
     */
    private void openLayoutWithAnimation(final View view) {
        YoYo.with(Techniques.SlideInUp)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        vOverlay.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .duration(400L)
                .playOn(view);
    }

    /**
     * Closes the first visible panel, checking them in the same order as performBackAction.
     */
    private void closeOverlayLayout() {
        if (layoutVehicleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting);
        } else if (layoutRingtoneSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting);
        } else if (layoutLanguageSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting);
        } else if (layoutVibrationSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting);
        } else if (layoutNavigationAppSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting);
        } else if (layoutMapStyleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting);
        } else if (layoutRights.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights);
        }
    }

    @Override
    public void onFleetRightSelected(final int value) {
        YoYo.with(Techniques.SlideOutDown)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        vOverlay.setVisibility(View.GONE);
                        layoutRights.setVisibility(View.GONE);
                        new TextInputDialog.Builder(SettingsActivity.this)
                                .hint(getString(R.string.add_a_reason_text))
                                .positiveButton(getString(R.string.submit))
                                .negativeButton(getString(R.string.discard_text))
                                .listener(new TextInputDialog.Listener() {
                                    @Override
                                    public void performPositiveAction(int dialogId, Bundle optionBundle) {
                                        ProgressDialog.dismiss();
                                        Utils.hideSoftKeyboard(SettingsActivity.this);
                                        closeLayoutWithAnimation(layoutRights);
                                        submitFleetRights(optionBundle.getString("message"), value);
                                    }

                                    @Override
                                    public void performNegativeAction(int dialogId, Bundle optionBundle) {
                                    }
                                })
                                .build()
                                .show();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .duration(400L)
                .playOn(layoutRights);
    }

    private void submitFleetRights(String comments, int rightType) {
        // Only the session token, the reason text and the right type are sent.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("comments", comments)
                .add("right_type", rightType)
                .build();
        RestClient.getApiInterface(this).submitFleetRight(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // On success the server's own message is shown in a snackbar. Nothing here reacts
                // to a failure.
                Utils.snackBar(SettingsActivity.this, commonResponse.getMessage(), 1);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }
}
