/*
 * Runs the driver's screen for one taxi-style task: it shows the pickup, the drop-off, customer
 * contact actions and a ride timer over a Google map, and moves the task through its statuses with
 * a slide control. The Task comes in as a parcelable intent extra. init binds the views and calls
 * render, which rebuilds every status-dependent view and redraws the map once onMapReady has
 * supplied it. Releasing the slider runs onSlideCompleted, then resolveAction, an optional
 * confirmation, then a reason or OTP dialog where needed; changeTaskStatus posts the change and
 * updateTask applies it and picks the next screen. currentTask, destinationLatLng, isEditable and
 * the accumulated ride distance are shared fields that most of these steps read or write.
 */
package com.obvalin.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fugu.CaptureUserData;
import com.fugu.FuguColorConfig;
import com.fugu.FuguConfig;
import com.fugu.FuguNotificationConfig;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.plugin.PausableChronometer;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map readiness, clicks, the slide SeekBar, task status
 * notifications (onTaskStatusChanged) and chronometer callbacks (updateFare). All of these
 * callbacks therefore work on the same currentTask and view fields.
 */
public class TaxiActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        TaskNotificationDialog.Listener, PausableChronometer.Listener {

    /**
     * Passed to Utils.searchPlace and matched in onActivityResult, where the chosen Place becomes
     * the new drop-off through updateDestination.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private final String TAG = TaxiActivity.class.getName();
    private GoogleMap googleMap;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Read from the intent in init. It is replaced wholesale by getTaskFromServer and changed in
     * place by updateTask and getUpdatableCustomFields, so render must be called after any of
     * these to bring the views back in line.
     */
    private Task currentTask;
    private LinearLayout llBack;
    private TextView tvHeader, tvAddressMinimized, tvTaskTimeAndType, tvTaskStatusMinimized, tvChangingStatus;
    private TextView tvNegativeSlider, tvPositiveSlider, tvName, tvTaskAddress, tvTaskStatus, tvTimeAndTypeMinimized, tvDestinationAddress, tvDistance, tvDestination;
    private LinearLayout llDestinationAddress, llEnterAddress;
    private RelativeLayout rlCall, rlMessage, rlAddressMinimized, rlShimmerSlider, rlVideoCall, rlDestinationAddress;
    /**
     * Last non-zero location used for the running distance. It stays null until the first usable
     * reading, so the first call to updateDistanceFareTexts only records a point and adds nothing.
     */
    private LatLng lastLatLng;
    private FrameLayout frameBottomSheet;
    private ImageView imgPickup, imgDestinationIcon;
    private FleetInfo fleetInfo;
    private SeekBar slider;
    private AppManager appManager;
    private View vDestinationLine, layoutSlider;
    /**
     * Drop-off point. It is filled from the destination custom fields or the place picker, and
     * drawPath and the navigation button use it as the target while the task is STARTED.
     */
    private LatLng destinationLatLng;
    /**
     * isEditable is true only while the task is STARTED (set in render); it switches the camera
     * logic and the navigation target. isExpanded records whether the bottom sheet last settled
     * expanded, so a drag that starts from the expanded sheet does not hide the minimized address
     * row.
     */
    private boolean isEditable, isExpanded;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private LinearLayout llSlider;
    private FrameLayout frameRideStarted;
    private PausableChronometer rideTimeChronometer;
    private OtpDialog otpDialog;
    /**
     * Starts false. It becomes true after the first animated fit of driver and pickup finishes;
     * after that, camera changes jump instead of animating.
     */
    private boolean noZoom;
    /**
     * Filled only by a successful change to SUCCESSFUL. updateTask and openEarningsActivity read
     * it to decide on and populate the earnings screen.
     */
    private JobEarningsReport jobEarningsReport;
    private String distanceUnit;
    /**
     * distanceConversionFactor stays 0 until the custom field parses, and while it is 0 the shown
     * distance is 0. totalDistance is kept in whatever unit MapUtils.distance returns and is
     * seeded from the task in setInRideData.
     */
    private double distanceConversionFactor, totalDistance;
    /**
     * Ids of the address row and the slide handle. They are kept in final fields and used as case
     * labels in onClick next to the plain R.id constants.
     */
    private final int iAddress = R.id.rlAddress, iSlide = R.id.rlSlide;


    /**
     * The last alert opened by showAlert, kept so the next call can dismiss it before showing
     * another.
     */
    AlertDialog alertdialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Activity Name", TaxiActivity.class.getName());
        setContentView(R.layout.activity_taxi);
        // init, and the render it triggers, run before appManager and fleetInfo are assigned on
        // the next lines. This is why setContactDetailsVisibility loads fleetInfo itself when it
        // is still null.
        init();
        appManager = getAppManager();
        fleetInfo = appManager.getFleetInfo();
        // The chat library is set up only when chat is enabled for the fleet and no user is
        // registered with it yet, so coming back to this screen does not register the driver
        // again.
        if (fleetInfo != null && fleetInfo.isFuguChatEnable() && FuguConfig.getInstance().getUserData() == null) {
            initializeFugu();
        }
    }

    /**
     * Registers the driver with the chat library in a fixed order: push token first, then a user
     * profile built from fleet info and the last known coordinates, then reseller initialisation,
     * any pending push bundle, the back icon and finally the colours. The "driver" plus integer
     * fleet id key built here is the same key onClick passes to showPeerChat, so the two must stay
     * in step.
     */
    private void initializeFugu() {
        FuguNotificationConfig.updateFcmRegistrationToken(Dependencies.getDeviceToken(this));
        // fleetInfo is non-null here because onCreate checks it before calling this method. The
        // coordinates are the static LocationUtils values read at this moment, not a live
        // location.
        CaptureUserData userData = new CaptureUserData.Builder().userUniqueKey("driver" + Utils.toInt(fleetInfo.getFleet_id())).fullName(fleetInfo.getName()).
                email(fleetInfo.getEmail()).phoneNumber(fleetInfo.getPhone()).latitude(LocationUtils.LATITUDE).longitude(LocationUtils.LONGITUDE).build();
        Log.i("user_id", "==" + fleetInfo.getUser_id());
        Config.isRelease();
        FuguConfig.initReseller(fleetInfo.getFugu_token(), fleetInfo.getUser_id(),
                1, this, "live", userData, "com.driver.dataplus.provider", true);

        FuguNotificationConfig.handleFuguPushNotification(this, Dependencies.getFuguBundle());
        FuguConfig.getInstance().setHomeUpIndicatorDrawableId(R.drawable.ic_go_back_black);

        // Handle color configurations
        FuguColorConfig fuguColorConfig = new FuguColorConfig.Builder()
                .fuguActionBarBg("#ffffff")
                .fuguActionBarText("#000000")
                .fuguBgMessageYou("#ffffff")
                .fuguBgMessageFrom("#f5f5f5")
                .fuguPrimaryTextMsgYou("#000000")
                .fuguMessageRead("#2496A4")
                .fuguPrimaryTextMsgFrom("#000000")
                .fuguSecondaryTextMsgYou("#8e8e8e")
                .fuguSecondaryTextMsgFrom("#8e8e8e")
                .fuguTextColorPrimary("#000000")
                .fuguChannelDateText("#c7c7c7")
                .fuguChatBg("#ffffff")
                .fuguBorderColor("#c7c7c7")
                .fuguChatDateText("#7c7c7c")
                .fuguThemeColorPrimary("#2496A4")
                .fuguThemeColorSecondary("#2496A4")
                .fuguTypeMessageBg("#ffffff")
                .fuguTypeMessageHint("#c7c7c7")
                .fuguTypeMessageText("#2c2333")
                .fuguChannelBg("#ffffff")
                .build();
        // Applies the colour set built above to the shared chat configuration instance. Chat
        // screens opened later from onClick use it.
        FuguConfig.getInstance().setColorConfig(fuguColorConfig);
    }

    private void init() {
        // The task is read only when none is set yet. With no extras, getExtras() returns null and
        // the call throws; the catch finishes the activity, and the return keeps the view binding
        // and render below from running against a missing task.
        try {
            if (currentTask == null) {
                currentTask = getIntent().getExtras().getParcelable(Task.class.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        llBack = (LinearLayout) findViewById(R.id.llBack);
        tvHeader = (TextView) findViewById(R.id.tvHeader);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        // The map loads asynchronously. Until onMapReady stores it, googleMap is null and
        // updateMap and drawPath return early, so the render at the end of init draws no map
        // content.
        mapFragment.getMapAsync(this);

        frameBottomSheet = (FrameLayout) findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = (ImageView) findViewById(R.id.imgSlide);
        // The bottom sheet behaviour belongs to the parent of the task details content, which the
        // layout must provide as a FrameLayout set up as a bottom sheet.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) findViewById(R.id.content_taxi_task_details).getParent());
        // The sheet's height is the screen height minus the 190dp peek set below. For example, on
        // a 1920 px tall screen where dpToPx(190) gives 570 px, the sheet is 1350 px high.
        int height = getResources().getDisplayMetrics().heightPixels;
        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 190);
        frameBottomSheet.requestLayout();
        fabNavigation = (FloatingActionButton) findViewById(R.id.fabNavigation);
        fabCurrentLocation = (FloatingActionButton) findViewById(R.id.fabCurrentLocation);

        tvTaskTimeAndType = (TextView) findViewById(R.id.tvTimeAndType);
        tvTaskStatus = (TextView) findViewById(R.id.tvTaskStatus);
        rlShimmerSlider = (RelativeLayout) findViewById(R.id.rlShimmerSlider);
        rlCall = (RelativeLayout) findViewById(R.id.rlCall);
        rlMessage = (RelativeLayout) findViewById(R.id.rlMessage);
        rlVideoCall = (RelativeLayout) findViewById(R.id.rlVideoCall);
        tvName = (TextView) findViewById(R.id.tvName);
        tvTaskAddress = (TextView) findViewById(R.id.tvAddress);
        rlDestinationAddress = (RelativeLayout) findViewById(R.id.rlDestinationAddress);
        tvDestinationAddress = (TextView) findViewById(R.id.tvDestination);
        imgPickup = (ImageView) findViewById(R.id.imgPickupIcon);
        imgDestinationIcon = (ImageView) findViewById(R.id.imgDestinationIcon);
        vDestinationLine = findViewById(R.id.vDestinationLine);

        // The peek height equals the 190dp taken off the sheet height above, so the collapsed
        // sheet shows a 190dp strip and the expanded one leaves 190dp of map visible.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 190));
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    setUIonStateChange(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // Turns the arrow with the drag: a slideOffset of 0 (collapsed) gives 0
                    // degrees and 1 (expanded) gives -180, so the arrow flips as the sheet opens.
                    imgSlide.setRotationX(-slideOffset * 180);
                }
            });
        }
        // The sheet opens expanded. The arrow's rotation is set directly so it matches that state
        // without waiting for a slide callback.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);

        rlAddressMinimized = (RelativeLayout) findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = (TextView) findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = (TextView) findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = (TextView) findViewById(R.id.tvTaskStatusMinimized);

        layoutSlider = findViewById(R.id.layoutSlider);
        tvPositiveSlider = (TextView) findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = (TextView) findViewById(R.id.tvNegativeSlider);
        slider = (SeekBar) findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = (TextView) findViewById(R.id.tvChangingStatus);
        llSlider = (LinearLayout) findViewById(R.id.llSlider);

        frameRideStarted = (FrameLayout) findViewById(R.id.frameRideStarted);
        rideTimeChronometer = (PausableChronometer) findViewById(R.id.rideChronometer);
        rideTimeChronometer.setListener(this);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDestination = (TextView) findViewById(R.id.tvDestinationAddress);
        llDestinationAddress = (LinearLayout) findViewById(R.id.llDestinationAddress);
        llEnterAddress = (LinearLayout) findViewById(R.id.llEnterAddress);

        // Every clickable view shares this activity's onClick, which dispatches on the view id.
        Utils.setOnClickListener(this, rlCall, rlMessage, rlVideoCall, findViewById(iAddress), findViewById(iSlide), fabNavigation, fabCurrentLocation, llEnterAddress, llDestinationAddress, rlDestinationAddress, llBack);
        // render runs last, after every view field above is bound, because it writes to nearly all
        // of them.
        render();
    }

    /**
     * Rebuilds every status-dependent part of the screen from currentTask. It is called again from
     * updateTask, getTaskFromServer, onActivityResult and the location-error path of
     * changeTaskStatus, so each visibility and text is set outright rather than toggled.
     */
    private void render() {
        String name = Utils.assign(currentTask.getCustomerName());
        String address = Utils.assign(currentTask.getJobAddress());
        String timing;
        Constants.TaskType taskType = currentTask.getTaskType();
        // Only delivery and pickup tasks get the type appended: the time in lower case, then " -
        // ", then the task type text. Other types show the time alone.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            timing = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask.getTaskTypeText(this);
        } else {
            timing = currentTask.getTimeOfTask(this).toLowerCase();
        }

        tvTaskTimeAndType.setText(timing);
        tvTimeAndTypeMinimized.setText(timing);
        // The regex "\\n" matches newline characters, so multi-line addresses are joined into a
        // single line for both the full and minimized address views.
        tvTaskAddress.setText(address.replaceAll("\\n", ""));
        tvAddressMinimized.setText(address.replaceAll("\\n", ""));

        tvTaskStatus.setText(currentTask.getTaskStatusDescription());
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvTaskStatusMinimized.setText(currentTask.getTaskStatusDescription());
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));

        tvName.setText(name);

        // An empty name is replaced only in this view; the header set further down still uses the
        // raw name.
        if (name.isEmpty()) {
            tvName.setText(R.string.no_recipient_text);
        }

        setContactDetailsVisibility();
        manageActionButtonsVisibility();

        // The pickup radius comes from the "minPickupDistance" custom field. When the field is
        // missing, getCustomFieldData returns "", parsing throws, and the earlier value is kept
        // (500 at first).
        try {
            minPickDistance = Double.parseDouble(getCustomFieldData("minPickupDistance"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvPositiveSlider.setText(currentTask.getNextPositiveStatusTaxiText());
        tvNegativeSlider.setText(currentTask.getNextNegativeStatusTaxiText());

        // On ARRIVED the destination row appears and the pickup marker becomes a dot. Only STARTED
        // makes isEditable true, and that switches the screen to the in-ride panel.
        rlDestinationAddress.setVisibility(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ? View.VISIBLE : View.GONE);
        imgPickup.setBackgroundResource(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ? R.drawable.dot_black : R.drawable.ic_black_pin);
        isEditable = currentTask.getTaskStatus() == Constants.TaskStatus.STARTED;

        if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
            manageDestinationVisibility();
        }

        // The header reads the "drop" text plus the name while STARTED, and the "pick" text plus
        // the name otherwise.
        tvHeader.setText(getString(isEditable ? R.string.drop : R.string.pick) + " " + name);
        // While STARTED the bottom sheet is hidden and the ride panel with the timer and distance
        // is shown in its place.
        frameBottomSheet.setVisibility(isEditable ? View.GONE : View.VISIBLE);
        frameRideStarted.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        // The sheet callback fires only when the state changes, so on a re-render with the sheet
        // already expanded the buttons are hidden here instead.
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            fabCurrentLocation.hide();
            fabNavigation.hide();
        }
        // Riding: setInRideData restarts the timer and distance display. If no drop-off has been
        // set yet by the place picker or by manageDestinationVisibility, the destination custom
        // fields are tried. A parse failure leaves destinationLatLng null and the destination text
        // empty.
        if (isEditable) {
            setInRideData();
            Log.e("Navigation", "reach to this point :: " + destinationLatLng);
            fabNavigation.hide();
            String destinationAddress = tvDestinationAddress.getText().toString();
            if (destinationLatLng == null) {
                try {
                    double destinationLatitude = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                    double destinationLongitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                    destinationAddress = getCustomFieldData("destinationAddress");
                    destinationLatLng = new LatLng(destinationLatitude, destinationLongitude);
                    Log.e("Navigation", "reach to this point  null :: " + destinationLatLng);
                } catch (Exception e) {
                    e.printStackTrace();
                    tvDestination.setText("");
                }
            }
            // With a known drop-off, the entered address replaces the "enter address" prompt, and
            // navigation is offered unless the task is already completed.
            if (destinationLatLng != null) {
                Log.e("Navigation", "reach to this point not null :: " + destinationLatLng);
                llDestinationAddress.setVisibility(View.VISIBLE);
                llEnterAddress.setVisibility(View.GONE);
                if (!currentTask.isCompleted()) {
                    fabNavigation.show();
                }
                tvDestination.setText(destinationAddress);
                tvDestination.setSelected(true);
            }
            fabCurrentLocation.show();
        }

        // Redraws the map for the new state; this does nothing until onMapReady has stored the
        // map.
        updateMap();

        // The floating buttons sit higher while riding, because the ride panel is taller than the
        // collapsed sheet: navigation at 220dp instead of 162dp from the bottom, current location
        // at 265dp instead of 210dp.
        CoordinatorLayout.LayoutParams marginFabNavigation = (CoordinatorLayout.LayoutParams) fabNavigation.getLayoutParams();
        marginFabNavigation.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, isEditable ? 220 : 162));
        fabNavigation.setLayoutParams(marginFabNavigation);

        CoordinatorLayout.LayoutParams marginFabCurrentLocation = (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
        marginFabCurrentLocation.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, isEditable ? 265 : 210));
        fabCurrentLocation.setLayoutParams(marginFabCurrentLocation);

        // A cancelled task leaves at once for the home screen. The rest of render still runs on
        // this instance.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.CANCELED) {
            performBackAction();
        }
        // canGoBack hides the back arrow during STARTED and ARRIVED, matching the block in
        // onBackPressed.
        llBack.setVisibility(canGoBack() ? View.VISIBLE : View.GONE);
        // Completed tasks lose the navigation row, and the address row is disabled so tapping it
        // no longer opens the navigation app.
        findViewById(R.id.rlNavigation).setVisibility(currentTask.isCompleted() ? View.GONE : View.VISIBLE);
        findViewById(iAddress).setEnabled(!currentTask.isCompleted());
    }

    /**
     * Used on ARRIVED. An empty destination address marks the row with a red line and red pin as a
     * prompt to enter one. Otherwise the address is shown and the coordinates are parsed into
     * destinationLatLng. A parse failure clears the shown address but leaves any earlier
     * destinationLatLng in place.
     */
    private void manageDestinationVisibility() {
        tvDestinationAddress.setText(getCustomFieldData("destinationAddress"));
        if (getCustomFieldData("destinationAddress").isEmpty()) {
            vDestinationLine.setBackgroundResource(R.color.red);
            imgDestinationIcon.setBackgroundResource(R.drawable.ic_red_pin);
        } else {
            tvDestination.setText(getCustomFieldData("destinationAddress"));
            tvDestination.setSelected(true);
            try {
                double destinationLatitude = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                double destinationLongitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                destinationLatLng = new LatLng(destinationLatitude, destinationLongitude);
            } catch (Exception e) {
                e.printStackTrace();
                tvDestination.setText("");
            }
            vDestinationLine.setBackgroundResource(R.color.black_05);
            imgDestinationIcon.setBackgroundResource(R.drawable.ic_black_pin);

            try {
                double destinationLatitude = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                double destinationLongitude = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                destinationLatLng = new LatLng(destinationLatitude, destinationLongitude);
            } catch (Exception e) {
                e.printStackTrace();
                tvDestination.setText("");
            }
        }

    }

    /**
     * Finds the first custom field whose label matches, ignoring case, and returns the value
     * Utils.assign picks from its fleet data and data. It returns "" when the task has no custom
     * fields or no label matches, so callers that parse numbers get a NumberFormatException and
     * fall into their catch blocks.
     */
    private String getCustomFieldData(String label) {
        String data = "";
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.getLabel().equalsIgnoreCase(label)) {
                    data = Utils.assign(customField.getFleet_data(), customField.getData());
                    break;
                }
            }
        }
        return data;
    }

    /**
     * Puts the in-ride panel into its starting state from the task: elapsed time, distance, unit
     * and conversion factor. It then starts the chronometer, whose listener calls updateFare and
     * so updateDistanceFareTexts.
     */
    private void setInRideData() {
        long elapsedTime = currentTask.getRideTimeTillArrived();
        rideTimeChronometer.eclipsedTime = elapsedTime;

        // Splits milliseconds into hh:mm:ss. Example: 3,725,000 ms gives 1 hour, then (3,725,000 -
        // 3,600,000) / 60,000 = 2 minutes, then 5,000 / 1000 = 5 seconds, shown as "01:02:05".
        // Values under 10 get a leading zero, and hours of 100 or more show three digits.
        int hours = (int) (elapsedTime / (1000 * 60 * 60));
        int minutes = (int) (elapsedTime - (hours * (1000 * 60 * 60))) / (1000 * 60);
        int seconds = (int) ((elapsedTime - (hours * (1000 * 60 * 60)) - (minutes * (1000 * 60))) / 1000);

        String hoursString = (hours < 10) ? ("0" + hours) : (hours + "");

        String minutesString = (minutes < 10) ? ("0" + minutes) : (minutes + "");

        String secondsString = (seconds < 10) ? ("0" + seconds) : (seconds + "");

        rideTimeChronometer.setText(hoursString + ":" + minutesString + ":" + secondsString);
        // Each call reseeds the total from the task's stored distance, replacing any distance
        // added locally since the last render. The unit and factor come from custom fields.
        totalDistance = currentTask.getDistance();
        distanceUnit = getCustomFieldData("distanceUnit");
        try {
            distanceConversionFactor = Double.parseDouble(getCustomFieldData("distanceConversionFactor"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateDistanceFareTexts();
        // Starts the chronometer from the elapsed time preset above, so the timer continues from
        // where the ride stands instead of from zero.
        rideTimeChronometer.start();
    }

    /**
     * "#.#" gives at most one decimal place and no trailing zero: 1.5 prints "1.5", 2.0 prints
     * "2", and 0.96 rounds to "1".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");

    /**
     * Synchronized because updateFare can call it repeatedly while render also calls it through
     * setInRideData. Each call recentres the camera on the last location, adds the straight-line
     * distance since the previous usable location, and rewrites the distance label.
     */
    public synchronized void updateDistanceFareTexts() {

        // Follows the driver at zoom 13 while riding. This is also why moveMapCameraPosition does
        // nothing while isEditable is true.
        if (googleMap != null) {
            googleMap.animateCamera(
                    CameraUpdateFactory.
                            newCameraPosition(
                                    new CameraPosition.Builder().target(LocationUtils.getLastLatLng(this)).zoom(13).build()
                            )
            );
        }

        Location currentLocation = LocationUtils.getLastGoodLocation(this);

        // Take care of device sending location 0,0 in between
        if (Utils.compareDouble(currentLocation.getLatitude(), 0) != 0 && Utils.compareDouble(currentLocation.getLongitude(), 0) != 0) {
            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Adds the straight-line segment between successive readings, so the total grows with
            // each tick that brings a new location; a reading at either zero coordinate is skipped
            // and does not become lastLatLng.
            if (lastLatLng != null) {
                totalDistance += MapUtils.distance(lastLatLng, currentLatLng);
            }
            lastLatLng = currentLatLng;
        }


        // Converted for display. Example: with totalDistance 1500 and a factor of 0.001 the label
        // reads "1.5" plus the unit plus "s".
        double distance = Math.abs(totalDistance) * distanceConversionFactor;

        // The unit is left singular only when the formatted value is exactly "1", so 0.96 shows "1
        // mile", while 0 and 1.5 show "0 miles" and "1.5 miles" for a unit of "mile".
        if (decimalFormat.format(distance).equalsIgnoreCase("1")) {
            tvDistance.setText(decimalFormat.format(distance) + " " + distanceUnit);
        } else {
            tvDistance.setText(decimalFormat.format(distance) + " " + distanceUnit + "s");

        }

    }

    /**
     * Decides which contact actions to show. All of them need the task to be active (ACCEPTED,
     * STARTED or ARRIVED). The call row also needs a phone number or masking. Chat and video
     * depend on fleet settings and on the task's creator. fleetInfo is loaded here if it is still
     * null, because the first render runs before onCreate assigns it.
     */
    private void setContactDetailsVisibility() {
        if (fleetInfo == null) {
            fleetInfo = getAppManager().getFleetInfo();
        }

        // Only these three statuses count as active; every other status hides the call and video
        // actions.
        boolean isActiveTask = (
                currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED ||
                        currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ||
                        currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED
        );


        boolean showMasking;
        boolean showMessage;

        if (isActiveTask) {

            boolean phoneExist = !currentTask.getPhoneNumber().isEmpty();

            // Without a phone number, calling is only possible through masking
            showMasking = phoneExist || currentTask.hasMasking();
        } else {
            showMasking = false;
        }

        rlCall.setVisibility(showMasking ? View.VISIBLE : View.GONE);

        // With Java's precedence this evaluates as (active and chat enabled and created_by equal
        // to 4) or (no masking and the call row shown), so a task with a plain phone number can
        // message even when chat is off.
        if (isActiveTask && (fleetInfo != null && fleetInfo.isFuguChatEnable()) && currentTask.getCreated_by() == 4 || (!currentTask.hasMasking() && showMasking)) {
            showMessage = true;
        } else {
            showMessage = false;
        }
        rlMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);
        // Both rows take their enabled state from showMasking, the same flag that decides whether
        // the call row is visible.
        rlCall.setEnabled(showMasking);
        rlMessage.setEnabled(showMasking);
        // Video calls need an active task, loaded fleet info with video enabled, and created_by
        // equal to 4; any other case hides the row.
        rlVideoCall.setVisibility(!isActiveTask || fleetInfo == null ? View.GONE : (fleetInfo.isVideoCallEnabled() && currentTask.getCreated_by() == 4 ? View.VISIBLE : View.GONE));

    }


    /**
     * Keeps the map and the floating buttons in step with the sheet. Expanded centres on the
     * pickup above the sheet. Collapsed fits driver and pickup in view and shows the minimized
     * address. Dragging or settling hides the buttons. States not listed are ignored.
     */
    private void setUIonStateChange(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_EXPANDED: {
                fabNavigation.hide();
                fabCurrentLocation.hide();
                moveMapCameraPosition(false);
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
                break;
            }
            // The minimized row is hidden during a drag only when the drag starts from collapsed;
            // from expanded it is already gone.
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING: {
                fabNavigation.hide();
                fabCurrentLocation.hide();
                if (!isExpanded) {
                    rlAddressMinimized.setVisibility(View.GONE);
                }
                break;
            }
            // Collapsing also hides the keyboard, and shows navigation only for tasks that are not
            // completed.
            case BottomSheetBehavior.STATE_COLLAPSED: {
                moveMapCameraPosition(true);
                Utils.hideSoftKeyboard(this);
                rlAddressMinimized.setVisibility(View.VISIBLE);
                if (!currentTask.isCompleted()) {
                    fabNavigation.show();
                }
                fabCurrentLocation.show();
                isExpanded = false;
                break;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        updateMap();
    }

    /**
     * Clears the map, applies the style, traffic and location layer, sets a default camera on the
     * last known coordinates, then lets moveMapCameraPosition and drawPath place the camera and
     * the route. The my-location calls are wrapped for SecurityException because location
     * permission may not have been granted, which is why the missing-permission lint warning is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    private void updateMap() {
        if (googleMap == null) {
            return;
        }
        googleMap.clear();

        // A map style of 0 keeps the default map with a black header. Any other value loads the
        // dark raw style and turns the header white so it stays readable over it.
        if (appManager.getMapStyleApp(this) == 0) {
            tvHeader.setTextColor(ContextCompat.getColor(this, R.color.black));
            googleMap.setMapStyle(null);
        } else {
            tvHeader.setTextColor(ContextCompat.getColor(this, R.color.white_100));
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
        }
        googleMap.getUiSettings().setCompassEnabled(false);
        // The built-in location button is turned off below; the activity's own fabCurrentLocation
        // does that job through moveToCurrentPosition.
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        boolean trafficOn = AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP);
        googleMap.setTrafficEnabled(trafficOn);

        // A starting camera at zoom 13 with a 41.25 degree tilt. The calls that follow usually
        // replace it: a pickup fit when not riding, and a route fit whenever a destination exists.
        LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(13)
                .tilt(41.25f)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // The location layer is enabled again only when checkLocationPermissions reports that
        // permission is in place; that method may also prompt the user.
        try {
            if (checkLocationPermissions()) {
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            moveMapCameraPosition(false);
            drawPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current leg. While STARTED the leg runs to the drop-off; otherwise it runs to the
     * pickup. With no target, for example when riding before any drop-off is chosen, the map is
     * left cleared with nothing drawn.
     */
    private void drawPath() {
        if (googleMap == null) {
            return;
        }
        LatLng sourceLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        LatLng destination;
        if (currentTask.getTaskStatus() == Constants.TaskStatus.STARTED) {
            destination = destinationLatLng;
        } else {
            destination = currentTask.getLatLng();
        }
        // Clearing here removes the old marker and route line before the new ones are added, so
        // repeated renders do not pile up polylines.
        googleMap.clear();
        if (destination != null) {

            // The route line arrives later: GetRouteTask fetches directions off the main thread
            // and getPath adds the polyline when it finishes. The marker and camera fit below
            // appear straight away.
            new GetRouteTask(sourceLatLng, destination).execute();
            MarkerOptions endMarker = new MarkerOptions();
            endMarker.position(destination).icon(BitmapDescriptorFactory.fromResource(R.mipmap.selected_icon));
            googleMap.addMarker(endMarker);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(destination);
            builder.include(sourceLatLng);
            CameraUpdate cu;
            // Fits both the driver and the target on screen with 70dp of padding around them.
            cu = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(this, 70));
            googleMap.animateCamera(cu);

        }
    }

    /**
     * Fetches driving directions for one source and destination pair. The URL is built on the
     * calling thread in the constructor, the HTTP request runs in doInBackground, and
     * onPostExecute passes the JSON to getPath on the main thread. A null result draws no route.
     */
    private class GetRouteTask extends AsyncTask<Void, Void, String> {
        LatLng source, destination;
        String url;

        public GetRouteTask(LatLng s, LatLng d) {
            source = s;
            destination = d;
            // The URL is fixed when the task is created, so later location changes do not affect a
            // request already in flight.
            url = MapUtils.makeDirectionsURL(s, d);

        }

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... urls) {
            HttpRequester jParser = new HttpRequester();
            return jParser.getJSONFromUrl(url);
        }

        /**
         * Runs on the main thread, which is why getPath can add the polyline to the map directly.
         */
        protected void onPostExecute(String result) {
            if (result == null) {
            } else {
                Log.e(TAG, "Directions url:" + url);
                Log.e(TAG, "Directions url:" + url);
                getPath(result);
            }
        }
    }

    /**
     * Maximum straight-line distance from the pickup allowed when sliding to ARRIVED, in
     * MapUtils.distance units. render overwrites it from the "minPickupDistance" custom field when
     * that field parses.
     */
    private double minPickDistance = 500.0;


    /**
     * Asks for coarse and fine location through AppManager using request code 1 and a rationale
     * message. updateMap uses the returned boolean to decide whether to switch the location layer
     * on again.
     */
    private boolean checkLocationPermissions() {
        String[] permissions = {
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        };
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, getString(R.string.please_grant_permission_location_text), 1);
    }


    /**
     * Aims the camera at the pickup for the non-riding states; while riding it returns straight
     * away and updateDistanceFareTexts and drawPath handle the camera.
     */
    private void moveMapCameraPosition(boolean drawPath) {
        if (isEditable) {
            return;
        }
        // Collapsed sheet: fits driver and pickup with 100dp padding. The first time it animates,
        // then scrolls 40dp and sets noZoom, so later calls jump to the fit without animating.
        if (drawPath) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE));
            builder.include(currentTask.getLatLng());
            LatLngBounds bounds = builder.build();
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100));
                if (noZoom) {
                    googleMap.moveCamera(cu);
                } else {
                    googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaxiActivity.this, 40));
                            googleMap.animateCamera(scroll);
                            noZoom = true;
                        }

                        @Override
                        public void onCancel() {
                            Log.v(TAG, "onCancel Pressed");
                        }
                    });
                }
            } catch (Exception e) {
                // Bounds updates can throw when the map view has no size yet or the padding is too
                // large for it. The retry uses a smaller 50dp padding. This path never sets
                // noZoom.
                e.printStackTrace();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50));
                if (noZoom) {
                    googleMap.moveCamera(cu);
                } else {
                    try {
                        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaxiActivity.this, 40));
                                googleMap.animateCamera(scroll);
                            }

                            @Override
                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            // Expanded sheet: centres on the pickup, then scrolls down by half the sheet height
            // plus 20dp so the pickup shows above the sheet. Example: a 1350 px sheet with
            // dpToPx(20) giving 60 px scrolls 735 px.
            LatLng latLng = currentTask.getLatLng();
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                    .zoom(13)
                    .tilt(41.25f)
                    .build();
            if (noZoom) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                CameraUpdate cu = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2) + Utils.dpToPx(this, 20));
                googleMap.animateCamera(cu);
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        CameraUpdate scroll = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2) + Utils.dpToPx(TaxiActivity.this, 20));
                        googleMap.animateCamera(scroll);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabCurrentLocation: {
                moveToCurrentPosition();
                break;
            }
            case R.id.llBack: {
                performBackAction();
                break;
            }
            // The navigation app receives the drop-off while riding and the pickup otherwise.
            case R.id.fabNavigation:
            case iAddress: {
                Utils.openNavigationApp(this, isEditable ? destinationLatLng : currentTask.getLatLng());
                break;
            }
            case R.id.llDestinationAddress:
            case R.id.llEnterAddress:
            case R.id.rlDestinationAddress: {
                // Any tap on the destination rows opens place search with
                // PLACE_AUTOCOMPLETE_REQUEST_CODE; the result comes back in onActivityResult.
                Utils.searchPlace(this, PLACE_AUTOCOMPLETE_REQUEST_CODE, 2);
                break;
            }
            case R.id.rlCall: {

                // A masked task routes the call through the server via callMe. Otherwise the
                // dialer opens with the task's number, and nothing happens when the number is
                // empty.
                if (currentTask.hasMasking()) {
                    AppManager.getInstance().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else {
                    if (currentTask.getPhoneNumber().isEmpty()) {
                        return;
                    }
                    Utils.openCallDialer(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_detail_view_call");
                }
                break;
            }
            case R.id.rlMessage: {
                // Chat tasks open a peer chat keyed by job id, with the "driver" plus fleet id
                // user (matching initializeFugu), the "cust" plus order id peer, and two tags.
                // Other tasks open the SMS app with the customer's number.
                if (fleetInfo != null && fleetInfo.isFuguChatEnable() && currentTask.getCreated_by() == 4) {
                    Log.i("Open", "Fugiu");
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add("Customer Support");
                    tags.add("Dispatch Hub");
                    FuguConfig.getInstance().showPeerChat(currentTask.getJob_id(), "driver" + Utils.toInt(fleetInfo.getFleet_id()), "cust" + currentTask.getOrder_id(), currentTask.getJob_id(), tags);

                } else {
                    Log.i("Open", "Messagfe");
                    Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_defFtail_view_message");
                }
                break;
            }
            // Toggles the sheet. Anything other than expanded, including collapsed or dragging,
            // goes to expanded.
            case iSlide: {
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                break;
            }
            case R.id.rlVideoCall: {
                // Video calls first need connectivity, then camera and microphone permissions
                // through requestPermissions.
                if (NetworkUtils.isDeviceOnline(this)) {
                    requestPermissions();
                } else {
                    new AlertDialog.Builder(this)
                            .message(getString(R.string.error_no_internet_for_video_call))
                            .build()
                            .show();
                }
                break;
            }
        }
    }

    /**
     * Recentres on the static last-known coordinates with the same zoom and tilt used by
     * updateMap.
     */
    private void moveToCurrentPosition() {
        LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(13)
                .tilt(41.25f)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Shows an informational alert first, then asks the server to set up a masked call for this
     * job. Both result callbacks are empty, so success or failure is not shown to the driver.
     */
    private void callMe() {
        showAlert(getString(R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {

            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Dismisses any earlier alert first so only one is on screen at a time.
     */
    private void showAlert(String errorMessage) {
        if (alertdialog != null)
            alertdialog.dismiss();
        alertdialog = new AlertDialog.Builder(this).message(errorMessage).button(R.string.ok_text).listener(new AlertDialog.Listener() {
            @Override
            public void performPostAlertAction(int purpose, Bundle bundle) {

            }
        }).build();
        alertdialog.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() > 80) {
            seekBar.setProgress(100);
        } else if (seekBar.getProgress() < 20) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(50);
        }
        onSlideCompleted(seekBar.getProgress());
    }

    /**
     * Gives live feedback while sliding. It hides the resting labels and fades in the status that
     * a release would commit, using the colour for success or failure.
     */
    public void onSlide(int progress) {

        llSlider.setVisibility(View.GONE);
        // Two-way slider resting at 50. Moving right fades in the positive text with alpha (p -
        // 50) / 50, so 75 gives 0.5. Moving left fades in the negative text with the absolute
        // value of the same formula, so 25 also gives 0.5. Exactly 50 changes nothing except
        // hiding the labels.
        if (currentTask.isNegativeButtonEnable()) {
            if (progress > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(currentTask.getNextPositiveStatusTaxiText());
                tvChangingStatus.setAlpha(((progress - 50) / 100.0f) * 2f);
            } else if (progress < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(currentTask.getNextNegativeStatusText());
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                tvChangingStatus.setAlpha(Math.abs(((progress - 50) / 100.0f) * 2f));
            }
        } else {
            // One-way slider resting at 5. Positions of 5 or less are pushed back to 5, so the
            // thumb cannot go left, and the alpha is p / 100, for example 0.6 at 60.
            if (progress > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(currentTask.getNextPositiveStatusText());
                tvChangingStatus.setAlpha(((progress) / 100.0f));
            } else {
                slider.setProgress(5);
            }
        }
    }


    /**
     * Acts on the snapped value from onStopTrackingTouch. 100 commits positive, 0 commits negative
     * when a negative action exists, and every other value resets the slider.
     */
    public void onSlideCompleted(int progress) {
        switch (progress) {
            case 100: {
                // Guards the arrival step: when the next taxi status is ARRIVED and the driver is
                // farther from the pickup than minPickDistance, the slide is refused. Example:
                // with a 500 radius and a distance of 750, a snackbar appears and the slider
                // resets.
                if (
                        currentTask.getNextPositiveTaxiStatus() ==
                                Constants.TaskStatus.ARRIVED &&
                                MapUtils.distance(
                                        LocationUtils.getLastLatLng(this),
                                        currentTask.getLatLng()
                                ) > minPickDistance
                        ) {
                    resetSliders();
                    Utils.snackBar(this, getString(R.string.outside_pickup_radius_error), 2);
                    return;
                }
                tvChangingStatus.setText(getString(R.string.changing));
                slider.setVisibility(View.GONE);
                resolveAction(true);
                break;
            }
            // On a one-way slider a snap to 0 has no meaning and only resets.
            case 0: {
                if (currentTask.isNegativeButtonEnable()) {
                    tvChangingStatus.setText(getString(R.string.changing));
                    slider.setVisibility(View.GONE);
                    resolveAction(false);
                } else {
                    resetSliders();
                }
                break;
            }
            // Reached for 50, the neutral snap point.
            default: {
                resetSliders();
            }
        }
    }


    /**
     * Positive changes first pass the mandatory-field check, which opens its own dialog on
     * failure. The "confirm" optional field decides whether the driver must confirm before the
     * change is sent.
     */
    private void resolveAction(boolean isPositive) {

        boolean canProceed = true;

        if (isPositive) {
            canProceed = checkTaskForCompletion();
        }

        if (canProceed) {
            // A missing optional field, or one that is not set to show, skips the confirmation and
            // changes the status directly.
            AppOptionalField appOptionalField = currentTask.getAppOptionalField("confirm");
            if (appOptionalField != null && appOptionalField.isShow()) {
                askUserToChangeTaskStatus(isPositive);
            } else {
                performChangeTaskStatusAction(isPositive);
            }
        }
    }

    /**
     * Blocks completion while required custom fields are incomplete or hold an invalid email, URL
     * or phone value. It lists each problem field in a dialog and returns false so resolveAction
     * stops. Any other next status returns true at once.
     */
    private boolean checkTaskForCompletion() {

        // The check uses getNextPositiveStatus, while the slider and changeTaskStatus use the taxi
        // variant getNextPositiveTaxiStatus.
        if (currentTask.getNextPositiveStatus().value != Constants.TaskStatus.SUCCESSFUL.value) {
            return true;
        }

        boolean stateComplete = true;
        List<String> mandatoryCustomFields = null;

        // With no custom fields nothing can be incomplete, mandatoryCustomFields stays null and
        // the method returns true.
        if (currentTask.hasCustomFields()) {
            mandatoryCustomFields = new ArrayList<>();
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.isInComplete()) {
                    stateComplete = false;
                    String status = "";

                    Constants.ActionEvent actionEvent = customField.getStatus();
                    // Fields whose action is still running (any status other than NONE or
                    // SUCCESSFUL) get that action's message in parentheses, followed by an
                    // ellipsis, after their name.
                    if (actionEvent != null && actionEvent != Constants.ActionEvent.NONE && actionEvent != Constants.ActionEvent.SUCCESSFUL) {
                        status = " (" + actionEvent.getMessage(this) + "...)";
                    }
                    mandatoryCustomFields.add(Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) + status);
                }
                if (customField.needsUpdate()) {
                    // The value checked is the one Utils.assign picks from the pending updated
                    // value and the stored fleet data or data, the same choice
                    // getUpdatableCustomFields later sends.
                    String text = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                    try {
                        String failErrorMesage = null;
                        // Only Email, URL and Telephone are validated, and empty values pass. A
                        // null data type makes the string switch throw; the catch absorbs it and
                        // leaves that field unvalidated.
                        switch (customField.getData_type()) {
                            case "Email": {
                                if (!text.isEmpty() && !Utils.isEmailValid(text)) {
                                    failErrorMesage = "Invalid email";
                                }
                                break;
                            }
                            case "URL": {
                                if (!text.isEmpty() && !Utils.isUrlValid(text)) {
                                    failErrorMesage = "Invalid URL";
                                }
                                break;
                            }
                            case "Telephone": {
                                if (!text.isEmpty() && !Utils.isValidPhoneNumber(text)) {
                                    failErrorMesage = "Invalid phone number";
                                }
                                break;
                            }
                        }
                        if (failErrorMesage != null) {
                            stateComplete = false;
                            mandatoryCustomFields.add(Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) + "(" + failErrorMesage + ")");
                            stateComplete = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Expands the sheet behind the dialog so the fields are in view. Closing the dialog resets
        // the slider so the driver can try again.
        if (!stateComplete) {

            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);

            builder.message(getString(R.string.fields_mandatory_text));

            if (mandatoryCustomFields != null && !stateComplete) {
                builder.add(getString(R.string.custom_fields_text), mandatoryCustomFields.toArray(new String[mandatoryCustomFields.size()]), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            // The sheet is expanded before the dialog is shown so that the custom fields listed in
            // it are in view.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            builder.itemBullet('*')
                    .subItemBullet('-')
                    .listener(new TaskMandatoryFieldsDialog.Listener() {
                        @Override
                        public void performPostAlertAction(Bundle bundle) {
                            resetSliders();
                        }
                    })
                    .build()
                    .show();
        }

        return stateComplete;
    }


    /**
     * Either choice ends the flow here: confirm continues to performChangeTaskStatusAction, cancel
     * puts the slider back.
     */
    public void askUserToChangeTaskStatus(final boolean isPositive) {
        new ConfirmationDialog.Builder(this)
                .listener(new ConfirmationDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle optionalData) {
                        performChangeTaskStatusAction(isPositive);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle optionalData) {
                        resetSliders();
                    }
                })
                .build()
                .show();
    }

    /**
     * A negative move to CANCELED or FAILED needs a written reason first. Every other change,
     * positive or negative, goes straight to the location upload and status call.
     */
    public void performChangeTaskStatusAction(final boolean isPositive) {
        if (!isPositive ? checkTaskForFailure() : false) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null);
        }
    }

    /**
     * Collects the required reason before failing or cancelling. The dialog cannot be dismissed by
     * touching outside or pressing back, so only Submit (non-empty text) or Discard (which resets
     * the slider) closes it, and both log an analytics event carrying the target status.
     */
    public void addReasonDialog() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.add_a_reason_text));

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(), false);
        // Set up the input
        final EditText input = (EditText) dialogView.findViewById(R.id.input);
        input.setHint(getString(R.string.add_a_reason_text));
        alert.setView(dialogView);
        // The keyboard is shown together with the dialog so the reason can be typed at once; both
        // buttons hide it again.
        Utils.showSoftKeyboard(this);
        alert.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //  Handled by the button's own click listener set after show()
            }
        });

        // Discarding abandons the status change, so the slider is reset for another try.
        alert.setNegativeButton(R.string.discard_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideSoftKeyboard(TaxiActivity.this, input);
                Bundle bundle = new Bundle();
                bundle.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                AppManager.getInstance().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                dialog.cancel();
                resetSliders();
            }
        });
        final android.support.v7.app.AlertDialog dialog = alert.create();

        //  Please note its IMPORTANT to call .show() before using getButton(),
        // otherwise you'll get a NullPointerException, because the button will not exist
        dialog.show();
        // Not cancelable, so the slider is always restored through Discard or continues through
        // Submit, never stuck hidden by a stray dismissal.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Replacing the positive button's listener after show() stops the dialog from closing
        // automatically, so an empty reason can show an error while the dialog stays open.
        Button button = dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
        //  Changing the behavior of the PositiveButton
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is trimmed, so input made only of spaces counts as empty and is
                // refused.
                String message = input.getText().toString().trim();
                if (message.isEmpty()) {
                    input.setError(getString(
                            R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(TaxiActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                    AppManager.getInstance().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    sendLocationAndChangeTaskStatus(false, message);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Makes sure the server has a recent track before the status change. If the last location
     * upload is more than 5000 ms old, the pending paths are uploaded first and the change is
     * handed to PathUploadReceiver with the same arguments. Otherwise the change goes ahead at
     * once with no location error.
     */
    public void sendLocationAndChangeTaskStatus(boolean isPositive, String message) {
        long lastLocationUpdated = PathUploadReceiver.getLastLocationUpdated(this);
        // Example: an upload 3 seconds ago goes straight to performChangeTaskStatus, while one 8
        // seconds ago uploads paths first.
        if ((System.currentTimeMillis() - lastLocationUpdated) > 5000) {
            showLoading(true);
            // The "hit_in_progress" preference is cleared before the path upload starts.
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositive, message);
        } else {
            performChangeTaskStatus(isPositive, message, false);
        }
    }

    /**
     * Only the false case has an effect: it refreshes the slider row after a flow ends. Passing
     * true shows nothing.
     */
    public void showLoading(boolean showLoading) {
        if (!showLoading) {
            manageActionButtonsVisibility();
        }
    }

    /**
     * True when the next negative status is CANCELED or FAILED, the two cases that need a reason.
     */
    private boolean checkTaskForFailure() {
        int taskStatus = currentTask.getNextNegativeStatus().value;
        return (taskStatus == Constants.TaskStatus.CANCELED.value ||
                taskStatus == Constants.TaskStatus.FAILED.value);
    }

    /**
     * Opens the earnings screen with the task, fleet info and earnings report. The extras also
     * mark it as a taxi task and set "change_rating" to forceToShow.
     */
    private void openEarningsActivity(boolean forceToShow) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putString("show_details", "earning");
        bundle.putBoolean("change_rating", forceToShow);
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putBoolean("is_taxi_task", true);
        Transition.transit(this, TaskEarningDetailsActivity.class, bundle);
    }

    /**
     * Sends the entered OTP to the server. On success the task is marked verified, the dialog is
     * hidden and the change continues through changeTaskStatus, which skips the OTP check. On
     * failure the entered digits are cleared so the driver can type them again.
     */
    private void checkOtp(String otp, final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        RestClient.getApiInterface(this).verifyTaskOtp(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Updating the local task means that any later performChangeTaskStatus on it sees
                // isOtpNotVerified as false and does not ask again.
                currentTask.setOtpVerified(0);
                if (otpDialog != null) {
                    otpDialog.hide();
                }
                changeTaskStatus(isPositive, reason, errorInLocationUpdate);
            }

            @Override
            public void failure(APIError error) {
                // The dialog stays open after a failed check; only its input is cleared.
                if (otpDialog != null) {
                    otpDialog.clearOtp();
                }
            }
        });
    }

    /**
     * Starting the ride can require the customer's OTP: when the target is STARTED, the fleet has
     * customer OTP enabled and the task is not verified yet, a dialog must succeed first. Every
     * other change goes straight to changeTaskStatus.
     */
    public void performChangeTaskStatus(final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        Constants.TaskStatus taskStatus = isPositive ? currentTask.getNextPositiveTaxiStatus() : currentTask.getNextNegativeStatus();
        // The target here comes from the taxi status chain for positive moves, the same value
        // changeTaskStatus later sends.
        if (taskStatus.value == Constants.TaskStatus.STARTED.value && getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled() && currentTask.isOtpNotVerified()) {
            // The dialog work is posted to the UI thread so callers on other threads can use this
            // method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without a connection the OTP cannot be checked, so a snackbar explains this
                    // and the dialog is never opened.
                    if (!NetworkUtils.isDeviceOnline(TaxiActivity.this)) {
                        Utils.snackBar(TaxiActivity.this, getString(R.string.not_connected_to_internet_text));
                        return;
                    }
                    otpDialog = new OtpDialog.Builder(TaxiActivity.this)
                            .listener(new OtpDialog.Listener() {
                                @Override
                                public void performPositiveAction(int purpose, Bundle optionalData) {
                                    checkOtp(optionalData.getString("message"), isPositive, reason, errorInLocationUpdate);
                                }

                                @Override
                                public void performNegativeAction(int purpose, Bundle optionalData) {
                                    showLoading(false);
                                    resetSliders();
                                }
                            })
                            .build();
                    otpDialog.show();
                }
            });
        } else {
            changeTaskStatus(isPositive, reason, errorInLocationUpdate);
        }
    }

    /**
     * Loads fleet info from AppManager the first time it is needed and keeps it in the field.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    /**
     * Sends the status change and handles the reply. errorInLocationUpdate set to true means the
     * location upload before it failed; in that case nothing is sent and a retry dialog runs the
     * whole upload-and-change sequence again.
     */
    public void changeTaskStatus(final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        if (!errorInLocationUpdate) {

            final int intendedStatus = isPositive ? currentTask.getNextPositiveTaxiStatus().value : currentTask.getNextNegativeStatus().value;
            // A -1 status means no next step. The slider is hidden and no request is sent.
            if (intendedStatus == -1) {
                showLoading(false);
                resetSliders();
                Utils.setVisibility(View.GONE, layoutSlider);
                return;
            }
            // "reason" is null for positive changes. "custom_fields" is sent only for SUCCESSFUL
            // and only when some field needs an update. lat and lng come from LocationUtils at the
            // time of sending.
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", intendedStatus)
                    .add("job_id", currentTask.getJob_id())
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(intendedStatus))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
                @Override
                public void success(CommonResponse response) {
                    // A deleted task is reported and the slider reset, but the local task is left
                    // as it was.
                    if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                        Utils.snackBar(TaxiActivity.this, response.getMessage(), 0);
                        resetSliders();
                        return;
                    }

                    // Only the completion reply carries earnings data. It is stored for
                    // updateTask, which may open the earnings screen with it.
                    if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                        jobEarningsReport = response.toResponseModel(JobEarningsReport.class);
                    }
                    updateTask(intendedStatus);
                    // Runs after updateTask, which may already have started another screen, so the
                    // stored copy of the task holds the new status and history.
                    RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                }

                @Override
                public void failure(APIError error) {
                    Utils.snackBar(TaxiActivity.this, error.getMessage(), 0);
                    resetSliders();
                }
            });
        } else {

            // Re-renders to undo the slider's "changing" state before the retry dialog appears.
            render();

            // Retry repeats the location upload and the status change with the same direction and
            // reason.
            new AlertDialog.Builder(this).message(getString(R.string.remote_server_failed_error)).button(R.string.retry_text).listener(new AlertDialog.Listener() {
                @Override
                public void performPostAlertAction(int purpose, Bundle bundle) {
                    sendLocationAndChangeTaskStatus(isPositive, reason);
                }
            }).build().show();

            // Records the failed location upload as an analytics event.
            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            AppManager.getInstance().logFirebaseEvent("api_failure", bundle);
        }

    }


    /**
     * Builds the custom-field payload for completion: one object with "custom_field_label" and
     * "data" for each field that needs an update. It returns null for any other target status, or
     * when nothing needs sending.
     */
    private JSONArray getUpdatableCustomFields(int intendedStatus) {
        Log.e(TAG, "getUpdatableCustomFields");
        // Custom fields are only sent with a completion, so every other status change sends no
        // custom_fields value.
        if (intendedStatus != Constants.TaskStatus.SUCCESSFUL.value) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.needsUpdate()) {
                    try {
                        String label = customField.getLabel();
                        String data = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("custom_field_label", label);
                        jsonObject.put("data", data);
                        // The sent value is also written back to the local field, so the task
                        // shown and stored afterwards already holds it.
                        customField.setFleet_data(data);

                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + jsonArray);
        // An empty array becomes null. For example, two changed fields give a two-element array,
        // and none give null.
        return (jsonArray.length() == 0 ? null : jsonArray);
    }

    /**
     * Applies a confirmed status locally: sets the new status, appends a "state_changed" history
     * entry stamped in UTC, then chooses the next screen. Earnings comes first, then an invoice,
     * then home for completed tasks without a delivery, and otherwise a re-render.
     */
    public void updateTask(int intendedStatus) {
        currentTask.setJob_status(intendedStatus + "");
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType("state_changed");

        // The description is the new status text followed by the "at" text, read after the status
        // is set so it names the new state.
        taskHistory.setDescription(getString(currentTask.getTaskStatusDescription()) + " " + getString(R.string.at_text));
        String utc = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc = DateUtils.getInstance().convertToUTC(utc);
        taskHistory.setCreation_datetime(utc);
        currentTask.getTask_history().add(taskHistory);

        // Computed before the branch so the invoice path applies only to successful tasks that
        // have an invoice.
        boolean hasInvoice = currentTask.isSuccessful() && currentTask.hasInvoice(this);

        // The earnings screen opens only for completed tasks whose report has driver or customer
        // formula fields, or when rating and comments are enabled.
        if (currentTask.isCompleted() && jobEarningsReport != null && (
                jobEarningsReport.hasFormulaFields() ||
                        jobEarningsReport.hasCustomerFormulaFields() ||
                        currentTask.isRatingAndCommentEnable())) {

            // The task's driver total is replaced with the report's totals only when the task
            // already has one.
            if (currentTask.getDriverJobTotal() != null) {
                currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
            }
            openEarningsActivity(true);
        } else {
            // Invoice first, then home for completed tasks without a delivery leg, and otherwise
            // stay and re-render.
            if (hasInvoice) {
                showInvoice();
            } else if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
                performBackAction();
            } else {
                render();
            }
        }
    }

    /**
     * Fetches the job extras. With invoice HTML the ride-completed web view opens. Without it the
     * invoice is cleared and the screen goes home, or re-renders when the task has a delivery. Any
     * failure goes home.
     */
    public void showInvoice() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse response) {
                Extras extras = response.toResponseModel(Extras.class);
                // The fetched extras replace the task's own only when they carry invoice HTML;
                // that copy is passed on to the web view.
                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
                    Transition.transit(TaxiActivity.this, RideCompletedWebView.class, bundle);
                } else {
                    // Without HTML the invoice is cleared on the task's existing extras. The
                    // nested block repeats the same delivery check, so the result is home without
                    // a delivery and a re-render with one.
                    currentTask.getFields().getExtras().setInvoice("");

                    if (!currentTask.hasDelivery()) {
                        performBackAction();
                    } else {

                        currentTask.getFields().getExtras().setInvoice("");
                        if (!currentTask.hasDelivery()) {
                            performBackAction();
                        } else {
                            render();
                        }
                    }

                }
            }

            @Override
            public void failure(APIError error) {
                // A failed invoice request still leaves the screen, since the ride is already
                // complete.
                performBackAction();
            }
        });
    }


    /**
     * Hides the keyboard and moves to the home screen, passing the fleet info from Dependencies.
     */
    public void performBackAction() {
        Utils.hideSoftKeyboard(this);

        Utils.hideSoftKeyboard(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        Transition.transit(this, HomeActivity.class, true, bundle);
    }


    /**
     * Puts the slider back in its resting state for the current status. Setting the progress makes
     * onSlide hide the labels and show the "changing" text, so the 50 ms delayed step runs after
     * that and restores the labels and hides the status text.
     */
    public void resetSliders() {
        if (slider == null) {
            return;
        }
        // This also sets the resting progress and thumb, so it must run before the slider is made
        // visible.
        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);
        // The delay lets the onSlide call triggered by setProgress finish first, so its visibility
        // changes do not overwrite the restored ones.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);

    }

    /**
     * Chooses between a two-way slider (negative label shown, thumb at 50, two-way thumb, positive
     * label pushed right with 40dp padding) and a one-way slider (negative hidden, thumb at 5,
     * single-direction thumb, label centred). Which flag decides depends on the task's state.
     */
    private void manageNegativeButtonsVisibility(View visibleNegativeButton) {

        // For ASSIGNED tasks, the decline permission decides whether the slider is two-way.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            visibleNegativeButton.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isDecline() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isDecline() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, currentTask.isDecline() ? Utils.dpToPx(this, 40) : 0, 0);
            tvPositiveSlider.setGravity(currentTask.isDecline() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        } else if (currentTask.isEditable()) {
            visibleNegativeButton.setVisibility(!currentTask.isFailedOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(!currentTask.isFailedOption() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, !currentTask.isFailedOption() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, currentTask.isFailedOption() ? 0 : Utils.dpToPx(this, 40), 0);
            tvPositiveSlider.setGravity(!currentTask.isFailedOption() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        } else if (currentTask.isCompleted()) {
            visibleNegativeButton.setVisibility(View.GONE);
        } else {
            visibleNegativeButton.setVisibility(!currentTask.isCancelOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(!currentTask.isCancelOption() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, !currentTask.isCancelOption() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, currentTask.isCancelOption() ? 0 : Utils.dpToPx(this, 40), 0);
            tvPositiveSlider.setGravity(!currentTask.isCancelOption() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        }
    }

    /**
     * A next positive status of -1 means no further step, so the slider row is hidden; otherwise
     * it is shown and reset. The shimmer hint margin then depends on the negative label that
     * resetSliders has just shown or hidden.
     */
    private void manageActionButtonsVisibility() {

        // The visibility check below reads the negative label's state, so it must run after
        // resetSliders has set it.
        if (currentTask.getNextPositiveStatus().value == -1) {
            Utils.setVisibility(View.GONE, layoutSlider);
        } else {
            layoutSlider.setVisibility(View.VISIBLE);
            resetSliders();
        }

        // The shimmer starts further right (60dp) on a one-way slider than on a two-way one
        // (25dp).
        if (tvNegativeSlider.getVisibility() != View.VISIBLE) {
            ((RelativeLayout.LayoutParams) rlShimmerSlider.getLayoutParams()).setMargins(Utils.dpToPx(this, 60), 0, 0, 0);
        } else {
            ((RelativeLayout.LayoutParams) rlShimmerSlider.getLayoutParams()).setMargins(Utils.dpToPx(this, 25), 0, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (canGoBack()) {
            performBackAction();
        } else {
            Utils.snackBar(this, getString(R.string.complete_ride_first), findViewById(R.id.rlParent), 2);
        }
    }

    @Override
    public void updateFare() {
        updateDistanceFareTexts();
    }

    /**
     * Only STARTED and ARRIVED keep the driver on this screen.
     */
    private boolean canGoBack() {
        Constants.TaskStatus taskStatus = currentTask.getTaskStatus();
        return !(taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED);
    }

    /**
     * Request code whose result only re-renders the task.
     */
    private static final int REQUEST_TO_UPDATE_TASK = 533;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TO_UPDATE_TASK) {
            render();
        } else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // Only RESULT_OK carries a Place; cancellation falls through without any message.
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                updateDestination(place.getLatLng(), place.getAddress().toString());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Utils.snackBar(this, PlaceAutocomplete.getStatus(this, data).getStatusMessage(), findViewById(R.id.rlParent), 0);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Makes a picked place the drop-off: updates both address views and destinationLatLng, saves
     * the three destination custom fields to the server, restores the normal line and pin, and
     * redraws the route while riding.
     */
    private void updateDestination(LatLng latLng, String address) {
        tvDestination.setText(address);
        tvDestinationAddress.setText(address);
        tvDestination.setSelected(true);
        destinationLatLng = latLng;
        llEnterAddress.setVisibility(View.GONE);
        llDestinationAddress.setVisibility(View.VISIBLE);
        // Starts the chain that saves the address, then the latitude, then the longitude.
        updateFleetData("destinationAddress", address, 0);
        vDestinationLine.setBackgroundResource(R.color.black_05);
        imgDestinationIcon.setBackgroundResource(R.drawable.ic_black_pin);

        // Navigation to the new drop-off is offered only during an unfinished ride.
        if (isEditable && !currentTask.isCompleted()) {
            fabNavigation.show();
        }
        if (isEditable) {
            drawPath();
        }
    }

    // Uploads address, then latitude, then longitude one after another
    private void updateFleetData(final String label, String data, final int callInfo) {
        // The current driver coordinates are sent along with each field update.
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", label)
                .add("data", data)
                .add("job_id", currentTask.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse response) {
                // Each success triggers the next step: 0 sends the latitude as step 1, 1 sends the
                // longitude as step 2, and 2 ends the chain. destinationLatLng is read when each
                // reply arrives, so a newer pick made in between sends its coordinates. A failure
                // stops the chain silently.
                if (callInfo == 0) {
                    updateFleetData("destinationLatitude", destinationLatLng.latitude + "", 1);
                } else if (callInfo == 1) {
                    updateFleetData("destinationLongitude", destinationLatLng.longitude + "", 2);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }


    @Override
    public void onTaskStatusChanged(int status, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        AppNotification appNotification = bundle.getParcelable(AppNotification.class.getName());
        // The notification's job id is an integer, so the task's string id is converted before
        // comparing.
        if (appNotification != null && appNotification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
            getTaskFromServer(currentTask.getJob_id());
        }
    }

    /**
     * Loads the task by id. The first task returned replaces currentTask and the screen
     * re-renders; an empty result changes nothing, and a failed request goes home.
     */
    private void getTaskFromServer(String job_id) {


        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", job_id)
                .build();
        RestClient.getApiInterface(this).viewTaskViaId(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
            @Override
            public void success(CommonResponse response) {
                // The reply is an array; only its first element is used.
                Task[] tasks = response.toResponseModel(Task[].class);
                if (tasks.length > 0) {
                    currentTask = tasks[0];
                    render();
                }
            }

            @Override
            public void failure(APIError error) {
                // If the task can no longer be loaded, the driver is sent back to the home screen.
                performBackAction();
            }
        });
    }


    /**
     * Draws the route line from a Directions reply: decodes routes[0].overview_polyline.points and
     * adds it as an 8-wide polyline in the accent colour. Any parse problem, such as an empty
     * routes array, is caught and no line is drawn.
     */
    private synchronized void getPath(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            String status = jsonObject.getString("status");
            JSONObject jsonRoute = null;
            JSONArray jsonArray = jsonObject.getJSONArray("routes");
            // Only the first route is drawn; alternatives are ignored.
            jsonRoute = jsonArray.getJSONObject(0);
            JSONObject overViewPolyLinesObject = jsonRoute
                    .getJSONObject("overview_polyline");
            String encodedString = overViewPolyLinesObject.getString("points");

            // The encoded points are decoded into the ordered list of coordinates along the route.
            List<LatLng> list = MapUtils.decodeDirectionsPolyline(encodedString);
            int width = 8;
            int color = ContextCompat.getColor(this, R.color.accent);
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(width).color(color);

            // Each consecutive pair is appended in turn. A list of zero or one point adds no
            // segments, and the polyline is added empty.
            for (int z = 0; z < list.size() - 1; z++) {

                LatLng src = list.get(z);
                LatLng dest = list.get(z + 1);
                polylineOptions.add(new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude));
            }
            // Adds the line to the map; drawPath cleared the map before this request started.
            googleMap.addPolyline(polylineOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 72 is the one routed to the video-call permission helper.
            case 72: {
                OpenTokPermission.getInstance().OnRequestPermissionResult(this, requestCode, permissions, grantResults);
                break;
            }

        }
    }

    /**
     * Opens the video call at once when camera and microphone permissions are already granted;
     * otherwise it asks for them with an explanation.
     */
    private void requestPermissions() {
        if (OpenTokPermission.getInstance().hasPermissions(this)) {
            openObvalinTok(true);
        } else {
            OpenTokPermission.getInstance().requestPermission(this, getString(R.string.error_request_access_video_call));
        }
    }

    /**
     * Starts the video-call screen with the driver's user id, the customer's name and the job id.
     * The show argument is passed as the "is_ongoing" extra.
     */
    private void openObvalinTok(boolean show) {
        Intent obvalinIntent = new Intent(TaxiActivity.this, OpenTokActivity.class);
        obvalinIntent.putExtra("user_id", "" + fleetInfo.getUser_id());
        obvalinIntent.putExtra("name", currentTask.getCustomerName());
        obvalinIntent.putExtra("job_id", currentTask.getJob_id());
        obvalinIntent.putExtra("is_ongoing", show);
        startActivity(obvalinIntent);
    }
}
