/*
 * Runs the app's start-up and login flow. If this activity is not the root of its task, it closes
 * at once; otherwise it shows a splash screen and then a sign-in fragment when no access token is
 * stored, or logs in with the stored token. Each login attempt first passes evaluateLoginStatus,
 * which checks connectivity (credentials only), Play services, the device token, GPS and a saved
 * location. A status that is not SUCCESS is shown in a snackbar, and performLoginAction repeats
 * the attempt when the missing piece arrives. loginMode and loginStatus are shared by every path
 * and decide which login a retry repeats and whether a request is sent. currentScreen and the
 * three added flags are saved and restored so the fragments are added to the container only once.
 */
package com.obvalin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fcm.FCMTokenInterface;
import com.obvalin.fcm.MyFirebaseInstanceIdService;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.fragment.launcher.ForgotPasswordFragment;
import com.obvalin.fragment.launcher.LoginFragment;
import com.obvalin.fragment.launcher.SplashFragment;
import com.obvalin.listener.OnLoginFailedListener;
import com.obvalin.location.LocationAccess;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.LoginData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * First activity of the app.
 */

public class LauncherActivity extends BaseActivity implements View.OnClickListener, LocationFetcher.OnLocationChangedListener, FCMTokenInterface,
        OnLoginFailedListener {

    /**
     * Declared final with a constant initializer so it can serve as a case label in onClick, like
     * iRefresh below.
     */
    private final int iBack = R.id.llBack;
    private final int FRAGMENT_CONTAINER = R.id.flContainer;
    private final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * Keys under which onSaveInstanceState stores, and onRestoreInstanceState reads back, the
     * screen, flags, login mode and status.
     */
    private final String CURRENT_SCREEN = "current_screen";
    private final String IS_ACTION_RESOLVED = "is_action_resolved";
    private final String IS_SPLASH_SCREEN_ADDED = "is_splash_screen_added";
    private final String IS_SIGN_IN_SCREEN_ADDED = "is_sign_in_screen_added";
    private final String IS_FORGOT_PASSWORD_SCREEN_ADDED = "is_forgot_password_screen_added";
    private final String LOGIN_MODE = "login_mode";
    private final String LOGIN_STATUS = "login_status";
    /**
     * Cleared by delayClickable for 500 ms after each on-screen back click, so repeated taps in
     * that window are ignored.
     */
    public boolean forgotPasswordClickable = true;
    /**
     * Kept after a login starts so performLoginAction can repeat the same attempt with the same
     * token or credentials.
     */
    private String accessToken, email, password;
    private LinearLayout llBack;
    private FragmentManager manager;
    /**
     * The fragment in front; displayStatus, showRetryDialog, onLoginFailed and onActivityResult
     * each branch on it.
     */
    private Constants.LaunchScreen currentScreen;
    private LocationFetcher locationFetcher;
    /**
     * Set by resolveAction so onResume routes the start-up only once; it survives recreation
     * through the saved state.
     */
    private boolean isActionResolved;
    /**
     * NONE until a login starts; while NONE, performLoginAction does nothing.
     */
    private Constants.LoginMode loginMode;
    /**
     * Null until the first evaluation; IN_PROGRESS blocks further requests until a response
     * arrives.
     */
    private Constants.LoginStatus loginStatus;
    /**
     * Time of the last back press on the sign-in screen, used for the tap-twice-to-exit check.
     */
    private long lastTimeStamp;
    private Snackbar snackbar;
    /**
     * Record whether each fragment is already in the container, so the show methods call add only
     * the first time.
     */
    private boolean isSplashScreenAdded, isSignInScreenAdded, isForgotPasswordScreenAdded;
    private AppManager appManager;
    /**
     * Set in onDestroy and cleared in onResume; while true, showSignInScreen builds its
     * transaction but does not commit it.
     */
    private boolean isDestroyed;

    private final int iRefresh = R.id.btnRefresh;
    private Button btnRefresh;
    private ImageView imgNoInternet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // A launch that lands on top of an existing task ends here, so the start-up flow never
        // runs twice in one task.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_launcher);
        // The intent extras are handed to Dependencies before init, so they are in place before
        // any later Dependencies call in the login paths.
        Dependencies.setFuguBundle(getIntent().getExtras());
        init();
    }

    private void init() {
        Log.e(TAG, "init");
        Log.e(TAG, "currentTimeMillis=" + System.currentTimeMillis());
        // Location helpers are set up before any fragment or login code reads
        // LocationUtils.LATITUDE and LONGITUDE.
        LocationUtils.init(this);
        manager = getSupportFragmentManager();
        loginMode = Constants.LoginMode.NONE;
        appManager = getAppManager();
        llBack = (LinearLayout) findViewById(iBack);
        llBack.setOnClickListener(this);


        btnRefresh = (Button) findViewById(iRefresh);
        imgNoInternet = (ImageView) findViewById(R.id.imgNoInternet);
        btnRefresh.setOnClickListener(this);

        // The device-token callback is registered only when Play services is usable; otherwise
        // checkPlayServices has already shown a dialog or a snackbar.
        if (checkPlayServices()) {
            MyFirebaseInstanceIdService.setCallback(this, this);
        }
        MyFirebaseMessagingService.clearNotification(this);
    }

    @Override
    public void onClick(View v) {
        Log.e(TAG, "onClick");
        switch (v.getId()) {
            // Back clicks arriving while the 500 ms guard is active are dropped.
            case iBack:
                if (!forgotPasswordClickable) {
                    return;
                }
                delayClickable();

                performBackAction();
                break;

            // Hides the retry button and offline image, then repeats the last login attempt in its
            // current mode.
            case iRefresh:
                btnRefresh.setVisibility(View.INVISIBLE);
                imgNoInternet.setVisibility(View.INVISIBLE);
                performLoginAction();
                break;
        }
    }

    /**
     * to delay click listener on views
     */
    public void delayClickable() {

        // The Handler is bound to the calling (main) thread, and the flag is cleared right after
        // posting, so the reset always runs after the flag went false.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                forgotPasswordClickable = true;
            }
        }, 500);
        // after 500 milliseconds, the task will be active again.

        forgotPasswordClickable = false;

    }

    private void performBackAction() {
        Log.e(TAG, "performBackAction");
        // The back arrow is visible only on the forgot-password screen, so this branch returns to
        // sign-in with the reverse animation and removes that fragment.
        if(llBack.getVisibility() == View.VISIBLE){
            showSignInScreen(ForgotPasswordFragment.getInstance(null), false);
        }else {
            getAppManager().logFirebaseEvent("sign_in_view_android_back");
            long timeStamp = System.currentTimeMillis();
            // Two presses within 2000 ms exit: a press at 10000 shows the hint and stores 10000; a
            // press at 11500 differs by 1500 and exits, while one at 12500 differs by 2500 and
            // shows the hint again.
            if (timeStamp - lastTimeStamp > 2000L) {
                Utils.snackBar(this, getString(R.string.tap_again_to_exit_text), findViewById(R.id.rlParent), 2);
                lastTimeStamp = timeStamp;
            } else {
                Transition.exit(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the screen, fragment flags and login state so a recreated activity can re-show the
        // same screen and retry in the same mode.
        outState.putBoolean(IS_ACTION_RESOLVED, isActionResolved);
        outState.putSerializable(CURRENT_SCREEN, currentScreen);
        outState.putBoolean(IS_SPLASH_SCREEN_ADDED, isSplashScreenAdded);
        outState.putBoolean(IS_SIGN_IN_SCREEN_ADDED, isSignInScreenAdded);
        outState.putBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, isForgotPasswordScreenAdded);
        outState.putSerializable(LOGIN_MODE, loginMode);
        outState.putSerializable(LOGIN_STATUS, loginStatus);
        Log.e(TAG, loginStatus + ", " + loginMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(TAG, "onRestoreInstanceState");
        // Both flags and both enums fall back to their defaults or null when the keys are missing.
        isActionResolved = savedInstanceState.getBoolean(IS_ACTION_RESOLVED, false);
        currentScreen = (Constants.LaunchScreen) savedInstanceState.getSerializable(CURRENT_SCREEN);
        isSplashScreenAdded = savedInstanceState.getBoolean(IS_SPLASH_SCREEN_ADDED, false);
        isSignInScreenAdded = savedInstanceState.getBoolean(IS_SIGN_IN_SCREEN_ADDED, false);
        isForgotPasswordScreenAdded = savedInstanceState.getBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, false);
        loginMode = (Constants.LoginMode) savedInstanceState.getSerializable(LOGIN_MODE);
        loginStatus = (Constants.LoginStatus) savedInstanceState.getSerializable(LOGIN_STATUS);
        displayStatus();
        Log.e(TAG, loginStatus + ", " + loginMode + ", " + currentScreen.toString());
        Log.e(TAG, "onRestoreInstanceState: "
                + "SPLASH(" + isSplashScreenAdded + "), "
                + "LOGIN(" + isSignInScreenAdded + "), "
                + "FORGOT(" + isForgotPasswordScreenAdded + ")");

        // Each fragment the manager restored is passed to its class's setInstance before the
        // switch below calls getInstance; any failure is only printed.
        try {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LoginFragment) {
                    LoginFragment.setInstance(fragment);
                } else if (fragment instanceof SplashFragment) {
                    SplashFragment.setInstance(fragment);
                } else if (fragment instanceof ForgotPasswordFragment) {
                    ForgotPasswordFragment.setInstance(fragment);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Re-shows the saved screen; because the added flags were restored, the show methods do
        // not add the fragments a second time.
        switch (currentScreen) {
            case SPLASH:
                showSplashScreen();
                break;

            case LOGIN:
                showSignInScreen(SplashFragment.getInstance(), true);
                break;

            case FORGOT_PASSWORD:
                showForgotPasswordScreen(ForgotPasswordFragment.getInstance(null));
                break;

            default:
                break;
        }
        // Runs the committed transactions now, so the screens are in place before the login retry
        // below.
        manager.executePendingTransactions();
        // Repeats the interrupted login in the restored mode; with NONE nothing happens.
        performLoginAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isDestroyed = false;
        // Location fetching restarts on every resume because onPause destroys it.
        startLocationFetcher();
        checkIMEIPermissions();
        // Start-up routing runs on the first resume only; later resumes and restored activities
        // skip it.
        if (!isActionResolved) {
            resolveAction();
        }
    }

    private void startLocationFetcher() {
        // Without location permission nothing starts; the grant arrives in
        // onRequestPermissionsResult under request code 1, which calls this again.
        if (!checkLocationPermissions()) {
            return;
        }
        // The first call creates the fetcher; later calls reconnect the one that onPause
        // destroyed.
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this, 1000L, 2);
        } else {
            locationFetcher.connect();
        }
    }

    private boolean checkLocationPermissions() {
        final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Returns whether the permissions are granted, passing request code 1, the code
        // onRequestPermissionsResult handles.
        return appManager.askUserToGrantPermission(this, permissions, getString(R.string.please_grant_permission_location_text),
                1);
    }

    private boolean checkIMEIPermissions() {
        final String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // Uses request code 6, which has no case in onRequestPermissionsResult, so a grant here
        // does not itself restart anything.
        return appManager.askUserToGrantPermission(this, permissions, getString(R.string.please_grant_permission_phone_text), 6);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            case 1:
                // Only the first result is checked, which is coarse location, the first entry of
                // the array asked for in checkLocationPermissions.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationFetcher();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the activity is not in the foreground; onResume reconnects
        // them.
        if (locationFetcher != null) {
            locationFetcher.destroy();
        }
    }

    private void resolveAction() {
        // Set before routing so that any later onResume does not route again, even if routing
        // fails.
        isActionResolved = true;
        Log.e(TAG, "resolveAction");
        accessToken = Dependencies.getAccessToken(this);
        // An empty stored token means no session, so the sign-in screen is shown; otherwise the
        // token login starts.
        if (accessToken.trim().isEmpty()) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                try {
                    // The manual_logout extra, read as false when absent, skips the splash and
                    // opens sign-in at once.
                    if (bundle.getBoolean("manual_logout", false)) { // Do not show splash screen if user logout manually
                        showSignInScreen(SplashFragment.getInstance(), true);
                    } else {
                        showSplashScreen();
                        // Otherwise the splash stays for 1000 ms before sign-in; if the activity
                        // is destroyed by then, showSignInScreen does not commit.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSignInScreen(SplashFragment.getInstance(), true);
                            }
                        }, 1000L);
                    }
                } catch (Exception e) {
                    // Any failure while reading the extras falls back to showing sign-in directly.
                    e.printStackTrace();
                    showSignInScreen(SplashFragment.getInstance(), true);
                }
            } else {
                showSplashScreen();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSignInScreen(SplashFragment.getInstance(), true);
                    }
                }, 1000L);
            }
        } else {
            loginViaAccessToken(accessToken);
        }
    }

    private void loginViaAccessToken(String accessToken) {
        Log.e(TAG, "loginViaAccessToken");
        // The splash stays in front for the whole token login, which is why failures here use the
        // refresh button rather than the retry dialog.
        showSplashScreen();
        loginMode = Constants.LoginMode.ACCESS_TOKEN;
        // The connectivity check is skipped here; a network failure is handled instead in the
        // response resolver's failure method.
        loginStatus = evaluateLoginStatus(false);
        displayStatus();
        // A missing location or phone-state permission ends the attempt through onLoginFailed with
        // code 0.
        if (!checkLocationPermissions()) {
            onLoginFailed();
            return;
        }
        if (!checkIMEIPermissions()) {
            onLoginFailed();
            return;
        }

        // When caching is required, the saved login data is parsed locally and no request is sent,
        // whatever the current status.
        if (appManager.isCachingRequired(this)) {
            new LoginDataParser(this).parseLoginData2(Dependencies.getLoginData(this));
            return;
        }

        // Only SUCCESS sends a request; any other status waits for its trigger (location update,
        // token callback, activity result or refresh) to call performLoginAction.
        if (loginStatus == Constants.LoginStatus.SUCCESS) {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("device_type", Integer.toString(Dependencies.getDeviceType(this)))
                    .add("access_token", accessToken)
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("latitude", LocationUtils.LATITUDE)
                    .add("longitude", LocationUtils.LONGITUDE)
                    .add("app_version", Dependencies.getAppVersionCode(this))
                    .add("device_os", Dependencies.getDeviceOSVersion())
                    .add("device_desc", Dependencies.getDeviceName())
                    .add("imei_number", Dependencies.getDeviceId(this))
                    .add("store_version", Dependencies.getAppVersionName(this))
                    .add("bat_lvl", Utils.getBatteryLevel(this))
                    .add("version", "v2")
                    .build();
            // getResponseResolver sets IN_PROGRESS before the call is queued, so a repeat attempt
            // meanwhile evaluates to IN_PROGRESS and sends nothing.
            RestClient.getApiInterface(this).fleetAccessTokenLogin(commonParams.getMap()).enqueue(getResponseResolver());
        }
    }

    private void displayStatus() {
        // On the splash with a festival theme, no status is shown and any existing snackbar is
        // left as it is.
        if ((currentScreen == Constants.LaunchScreen.SPLASH) && Constants.FestivalTheme.getTheme() != Constants.FestivalTheme.NONE) {
            return;
        }
        String text = "";
        // A null status gives an empty text, which dismisses the snackbar below.
        if (loginStatus != null) {
            text = loginStatus.getMessage(this);
        }
        // The message shows unless it is empty or the sign-in screen is in front with IN_PROGRESS
        // or SUCCESS; for example WAITING_FOR_LOCATIONS on the sign-in screen shows, but
        // IN_PROGRESS there dismisses.
        if (!text.equalsIgnoreCase("") && !(currentScreen == Constants.LaunchScreen.LOGIN && (loginStatus == Constants.LoginStatus.IN_PROGRESS || loginStatus == Constants.LoginStatus.SUCCESS))) {
            // A snackbar already showing is reused by swapping its text, so successive statuses do
            // not stack.
            if (snackbar != null && snackbar.isShown()) {
                snackbar.setText(text);
            } else {
                try {
                    // Indefinite length: it stays until a later displayStatus, a failure or
                    // showForgotPasswordScreen dismisses it.
                    snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE);
                    View view = snackbar.getView();
                    TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                    textView.setMaxLines(3);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setTextAppearance(this, R.style.CustomTextAppearance_Light);

                    textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                    view.setBackgroundColor(ContextCompat.getColor(this, R.color.black_30));
                    snackbar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    private ResponseResolver<CommonResponse> getResponseResolver() {
        Log.e(TAG, "getResponseResolver");
        // The status is set and shown here, before the request is queued by the caller.
        loginStatus = Constants.LoginStatus.IN_PROGRESS;
        displayStatus();
        return new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                // Only a credentials login stores the email, lowercased.
                if (loginMode == Constants.LoginMode.CREDENTIALS) {
                    appManager.saveCredentials(LauncherActivity.this, email.toLowerCase());
                }
                // The response is converted, saved for offline use, then handed to
                // LoginDataParser, which reports unusable data back through onLoginFailed(int,
                // String).
                LoginData loginData = commonResponse.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(LauncherActivity.this, loginData);
                new LoginDataParser(LauncherActivity.this).parseLoginData2(loginData);
            }

            @Override
            public void failure(APIError error) {
                // Every failure starts as FAILED; only a network error turns it into NO_INTERNET.
                loginStatus = Constants.LoginStatus.FAILED;
                switch (Codes.StatusCode.get(error.getStatusCode())) {
                    case NETWORK_ERROR:
                        loginStatus = Constants.LoginStatus.NO_INTERNET;
                        // With caching enabled and saved login data present, a network error still
                        // proceeds with that data; with none, the user gets the retry dialog and
                        // the offline state.
                        if(appManager.isCachingEnable(LauncherActivity.this)) {
                            LoginData recievedLoginData = Dependencies.getLoginData(LauncherActivity.this);
                            if (recievedLoginData != null) {
                                new LoginDataParser(LauncherActivity.this).parseLoginData2(recievedLoginData);
                            } else {
                                showRetryDialog();
                                displayStatus();
                                onLoginFailed(error.getStatusCode());
                            }
                        }else{
                            showRetryDialog();
                            displayStatus();
                            onLoginFailed(error.getStatusCode());
                        }
                        break;

                    default:
                        // Other errors remove the status snackbar and leave the reaction to
                        // onLoginFailed by status code.
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        onLoginFailed(error.getStatusCode());
                        break;
                }
            }
        };
    }

    private void showRetryDialog() {
        // No dialog on the splash; there onLoginFailed shows the refresh button instead.
        if (currentScreen == Constants.LaunchScreen.SPLASH) {
            return;
        }
        OptionsDialog alertDialog = new OptionsDialog.Builder(this).message(R.string.error_login_request_unsuccessful_text).positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int requestCode, Bundle bundle) {
                // Retry repeats the last login mode; Cancel leaves the screen as it is.
                performLoginAction();
            }

            @Override
            public void performNegativeAction(int requestCode, Bundle bundle) {
            }
        }).build();
        alertDialog.show();
    }

    public void onLoginFailed() {
        // Code 0 marks failures that have no server status, such as missing permissions.
        onLoginFailed(0);
    }

    /**
     * Login data the server sent that cannot be used (801, 802, 803): the message shows and the
     * login can be tried again.
     */
    @Override
    public void onLoginFailed(int errorCode, String errorMessage) {
        loginStatus = Constants.LoginStatus.FAILED;
        Utils.snackBar(this, errorMessage, 0);
        onLoginFailed(errorCode);
    }

    public void onLoginFailed(int iStatusCode) {
        Log.e(TAG, "onLoginFailed");
        // In credentials mode only the login fragment is reset, reversing the
        // manageVisibilityAccess(true) call made before the request.
        if(loginMode == Constants.LoginMode.CREDENTIALS){
            LoginFragment.getInstance().manageVisibilityAccess(false);
        }else {
            // An invalid access token leaves no retry, so the retry controls are hidden and the
            // user is moved to sign-in unless already there.
            if (Codes.StatusCode.get(iStatusCode) == Codes.StatusCode.INVALID_ACCESS_TOKEN) {
                btnRefresh.setVisibility(View.GONE);
                imgNoInternet.setVisibility(View.GONE);
                if (currentScreen != Constants.LaunchScreen.LOGIN) {
                    showSignInScreen(SplashFragment.getInstance(), true);
                }
            }else{
                // Any other token-login failure offers the refresh button; the offline image is
                // added only when the status is NO_INTERNET.
                btnRefresh.setVisibility(View.VISIBLE);
                if (loginStatus == Constants.LoginStatus.NO_INTERNET) {
                    imgNoInternet.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void loginViaEmailPassword(String email, String password) {
        Log.e(TAG, "fleetLoginViaEmailPassword");
        // Mode and credentials are stored first so that the dialogs and callbacks below can repeat
        // this attempt through performLoginAction.
        loginMode = Constants.LoginMode.CREDENTIALS;
        this.email = email;
        this.password = password;
        // Here the evaluation includes the connectivity check, which shows its own retry dialog
        // when offline.
        loginStatus = evaluateLoginStatus(true);
        Log.i("loginStatus","=="+loginStatus.getMessage(this));
        displayStatus();

        if (!checkLocationPermissions()) {
            onLoginFailed();
            return;
        }

        if (!checkIMEIPermissions()) {
            onLoginFailed();
            return;
        }

        // For any status other than SUCCESS, the status is already on screen and the attempt waits
        // for its trigger.
        if (loginStatus != Constants.LoginStatus.SUCCESS) {
            return;
        }

        fleetLoginViaEmailPassword(email, password);
    }

    private void fleetLoginViaEmailPassword(String email, String password) {
        // Skips sending while a request is already in flight.
        if (loginStatus == Constants.LoginStatus.IN_PROGRESS) {
            return;
        }
        // Puts the login fragment into its busy state before the request; onLoginFailed undoes it
        // in credentials mode.
        LoginFragment.getInstance().manageVisibilityAccess(true);
        CommonParams commonParams = new CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_type", Integer.toString(Dependencies.getDeviceType(this)))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("device_desc", Dependencies.getDeviceName())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                .build();
        RestClient.getApiInterface(this).fleetLogin(commonParams.getMap()).enqueue(getResponseResolver());
    }

    /**
     * The checks run in a fixed order and the first one that fails decides the result; for example
     * online, Play services available, token present and GPS on but latitude 0 gives
     * WAITING_FOR_LOCATIONS, which onLocationChanged later retries.
     */
    private Constants.LoginStatus evaluateLoginStatus(boolean checkInternetStatusRequired) {
        Log.e(TAG, "evaluateLoginStatus");
        // An in-flight request is reported as is, so the callers send nothing new.
        if (loginStatus == Constants.LoginStatus.IN_PROGRESS) {
            return Constants.LoginStatus.IN_PROGRESS;
        }

        if (checkInternetStatusRequired) {
            if (!NetworkUtils.isDeviceOnline(this)) {
                // Retry repeats the login, and Cancel ends it through onLoginFailed with code 0.
                new OptionsDialog.Builder(this).message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                        .positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int requestCode, Bundle bundle) {
                                performLoginAction();
                            }

                            @Override
                            public void performNegativeAction(int requestCode, Bundle bundle) {
                                onLoginFailed();
                            }
                        }).build().show();
                return Constants.LoginStatus.NO_INTERNET;
            }
        }

        if (!checkPlayServices()) {
            return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE;
        }

        // With no device token yet, the token callback is registered again after 500 ms, and
        // onTokenReceived retries the login when this status is still set.
        if (Dependencies.getDeviceToken(this).trim().isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyFirebaseInstanceIdService.setCallback(LauncherActivity.this, LauncherActivity.this);
                }
            }, 500L);
            return Constants.LoginStatus.NO_DEVICE_TOKEN;
        }

        // With GPS off, the accuracy dialog is shown and the attempt stops until a retry.
        if (!LocationUtils.isGPSEnabled(this)) {
            LocationAccess.showImproveAccuracyDialog(this);
            return Constants.LoginStatus.GPS_DISABLED;
        }

        // A coordinate of exactly 0 on either axis counts as no location yet, matching the 0,0
        // fixes that onLocationChanged discards.
        if (LocationUtils.LATITUDE == 0d || LocationUtils.LONGITUDE == 0d) {
            return Constants.LoginStatus.WAITING_FOR_LOCATIONS;
        }

        return Constants.LoginStatus.SUCCESS;
    }

    /**
     * from is the fragment being left; animate selects the forward entry (true) or the return from
     * forgot-password (false).
     */
    public void showSignInScreen(Fragment from, boolean animate) {
        Log.e(TAG, "showSignInScreen(" + isSignInScreenAdded + ")");
        FragmentTransaction transaction = manager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out);
            // Only the forward path adds the login fragment, and only the first time; the reverse
            // path assumes it is already in the container.
            if (!isSignInScreenAdded) {
                isSignInScreenAdded = true;
                transaction.add(FRAGMENT_CONTAINER, LoginFragment.getInstance());
            }
        } else {
            transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out);
        }

        // The splash is hidden and kept, while the forgot-password fragment is removed and its
        // flag cleared, so the next showForgotPasswordScreen adds it again.
        if (from != null) {
            if (from instanceof SplashFragment) {
                transaction.hide(from);
            } else if (from instanceof ForgotPasswordFragment) {
                isForgotPasswordScreenAdded = false;
                transaction.remove(from);
            }
        } else {
            // With no source fragment, the login fragment is hidden here and shown again by the
            // line below.
            if (isSignInScreenAdded) {
                transaction.hide(LoginFragment.getInstance());
            }
        }
        transaction.show(LoginFragment.getInstance());
        // After onDestroy the transaction is built but not committed, while the screen state below
        // is still updated; commitAllowingStateLoss lets it commit after the state was saved.
        if (!isDestroyed) {
            transaction.commitAllowingStateLoss();
        }
        currentScreen = Constants.LaunchScreen.LOGIN;
        // Hiding the back arrow is how performBackAction tells that sign-in, not forgot-password,
        // is in front.
        llBack.setVisibility(View.GONE);
    }

    private void showSplashScreen() {
        Log.e(TAG, "showSplashScreen");
        FragmentTransaction transaction = manager.beginTransaction();
        // The splash fragment is added on first use only; later calls just show it again.
        if (!isSplashScreenAdded) {
            isSplashScreenAdded = true;
            transaction.add(FRAGMENT_CONTAINER, SplashFragment.getInstance());
        }
        transaction.show(SplashFragment.getInstance());
        transaction.commitAllowingStateLoss();
        currentScreen = Constants.LaunchScreen.SPLASH;
    }

    public void showForgotPasswordScreen(ForgotPasswordFragment fragment) {
        Log.e(TAG, "showForgotPasswordScreen");
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out);
        // Both other fragments are hidden, so the forgot-password fragment is the only one
        // visible.
        transaction.hide(LoginFragment.getInstance());
        transaction.hide(SplashFragment.getInstance());
        if (!isForgotPasswordScreenAdded) {
            isForgotPasswordScreenAdded = true;
            transaction.add(FRAGMENT_CONTAINER, fragment);
        }
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
        currentScreen = Constants.LaunchScreen.FORGOT_PASSWORD;
        // The visible back arrow routes the next back press back to sign-in.
        llBack.setVisibility(View.VISIBLE);
        // The status snackbar is dropped so it does not cover the forgot-password screen.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location, int priority) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this, location));
        // Null fixes and fixes at exactly 0,0 are ignored and not saved.
        if (location == null) {
            return;
        }

        if (location.getLatitude() == 0d && location.getLongitude() == 0d) {
            return;
        }
        LocationUtils.saveLocation(LauncherActivity.this, location);
        // Only a login that is waiting for a location is retried by a new fix; other fixes are
        // just saved.
        if (loginStatus == Constants.LoginStatus.WAITING_FOR_LOCATIONS) {
            // A mock location stops fetching and sends the user toward developer settings; the
            // login is not retried.
            if (LocationUtils.isMockLocation(this, location)) {
                askUserToDisableSettings(this, getString(R.string.fake_locations_text) + " " + getString(R.string.app_name) + ". " + getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? R.string.mock_locations_setting_path : R.string.mock_locations_setting_path_below_m));
                locationFetcher.destroy();
            } else {
                performLoginAction();
            }
        }
    }

    private void askUserToDisableSettings(final Activity activity, String message) {
        // A single-button dialog whose button opens the developer settings through Utils.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).message(message).button(activity.getString(R.string.go_to_settings_text)).listener(new AlertDialog.Listener() {
            @Override
            public void performPostAlertAction(int requestCode, Bundle bundle) {
                Utils.redirectToDeveloperSetting(activity);
            }
        }).build();
        alertDialog.show();
    }

    private void performLoginAction() {
        Log.e(TAG, "performLoginAction");
        // Replays whichever login started last, with the stored token or credentials; in NONE mode
        // nothing is sent.
        switch (loginMode) {
            case ACCESS_TOKEN:
                loginViaAccessToken(accessToken);
                break;

            case CREDENTIALS:
                loginViaEmailPassword(email, password);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Flagged before super so that showSignInScreen calls from delayed runnables skip their
        // commit.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request code 502, a success restarts location fetching and retries the login; a
            // refusal shows the accuracy dialog again on the splash and fails the login elsewhere.
            case 502:
                if (resultCode == RESULT_OK) {
                    startLocationFetcher();
                    performLoginAction();
                } else {
                    if (currentScreen == Constants.LaunchScreen.SPLASH) {
                        LocationAccess.showImproveAccuracyDialog(this);
                    } else {
                        onLoginFailed();
                    }
                }
                break;

            case 503:
                // Request code 503 retries the login whatever the result code is.
                performLoginAction();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The system back button follows the same path as the on-screen back arrow, without the
        // 500 ms click guard.
        performBackAction();
    }


    @Override
    public void onTokenReceived(String token) {
        Log.e(TAG, "onDeviceTokenReceived");
        // The token is saved before the check, so the retry finds it when evaluateLoginStatus
        // reads it back.
        Dependencies.saveDeviceToken(this, token);
        Log.i("loginStatus","==="+loginStatus);
        // Only a login blocked on the device token is retried, on the UI thread because
        // performLoginAction updates views.
        if (loginStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    performLoginAction();
                }
            });
        }
    }

    @Override
    public void onFailure() {
        // A failed token request registers the callback again, unless the activity is finishing.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyFirebaseInstanceIdService.setCallback(LauncherActivity.this, LauncherActivity.this);
            }
        });

    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int connectionResult = googleAPI.isGooglePlayServicesAvailable(this);
        // A user-resolvable problem shows the Play services error dialog (request code 16061); any
        // other problem shows a not-supported snackbar; both cases return false.
        if (connectionResult != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(connectionResult)) {
                Dialog errorDialog = googleAPI.getErrorDialog(this, connectionResult, 16061);
                errorDialog.show();
            } else {
                Utils.snackBar(this, getString(R.string.error_device_not_supported), 0);
            }
            return false;
        }
        return true;
    }
}
