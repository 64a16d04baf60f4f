/*
 * Turns a login response into saved session state and then picks the screen to open next.
 * parseLoginData2 takes the first fleet entry and reports a missing entry or access token through
 * the activity's OnLoginFailedListener. Otherwise it stores the fleet id, token and mode flags,
 * then either shows an update popup or goes straight to routing. enBundleAndPassData does the
 * routing: a terms dialog comes first when required, and the consent upload calls back into it.
 * Otherwise the registration status chooses the taxi, home, OTP or verification screen. Any
 * exception thrown while parsing, including from the popup setup, is reported as code 802.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TermsConditionDialog;
import com.obvalin.listener.OnLoginFailedListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.Popup;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class LoginDataParser {
    private final String TAG = getClass().getSimpleName();
    /**
     * Serves as the context for prefs and dialogs, the starting point for transitions, and, when
     * it implements OnLoginFailedListener, the receiver of login errors.
     */
    private Activity activity;

    public LoginDataParser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Early returns skip the success log, while the catch block falls through to it.
     */
    public void parseLoginData2(LoginData loginData) {
        AppManager appManager = AppManager.getInstance();

        // Written before any validation, so it is already true when a later check fails.
        Prefs.with(activity).save("login_status", true);

        try {
            // Only the first entry is used; an empty list throws and is reported as 802 by the
            // catch below.
            FleetInfo fleetInfo = loginData.getFleetInfo().get(0);
            Popup popup = loginData.getPopup();
            // A popup without a title counts as no popup, as does a missing popup.
            popup = popup == null || popup.getTitle() == null ? null : popup;

            // Error codes seen by the listener: 801 means no fleet info, 803 means no token, and
            // 802 means any other exception.
            if (fleetInfo == null) {
                throwLoginError(801, "FleetInfo = null.");
                return;
            }

            if (fleetInfo.getAccess_token() == null) {
                throwLoginError(803, "Access token not found in FleetInfo");
                return;
            }

            // Saving important data
            Dependencies.saveFleetId(activity, fleetInfo.getFleet_id());
            Dependencies.saveAccessToken(activity, fleetInfo.getAccess_token());
            appManager.setLocationMode(activity, fleetInfo.getLocationModeType());
            // Numeric flags count as on only when exactly 1, so a routing status of 2 gives false.
            appManager.setRouting(activity, fleetInfo.getRoutingStatus() == 1);
            appManager.setInvoicingModule(activity, fleetInfo.getInvoicingModuleStatus() == 1);
            appManager.setCaching(activity, fleetInfo.getApp_caching() == 1);
            appManager.setUdpMode(activity, fleetInfo.isUdpEnable());

            // With a popup, whether routing continues depends on the dialog button the user picks.
            if (popup != null) analyseUpdate(popup, fleetInfo);
            else enBundleAndPassData(fleetInfo);
        } catch (Exception e) {
            e.printStackTrace();
            throwLoginError(802, activity.getString(R.string.failed_to_extract_login_data));
        }

        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY");
    }

    private void analyseUpdate(Popup popup, final FleetInfo fleetInfo) {
        String header = popup.getTitle();
        String message = popup.getText();
        final String app_url = popup.getApp_url();

        // A null is_force throws here; because this runs inside parseLoginData2's try, it is
        // reported as 802.
        if (popup.getIs_force().equals("1")) {
            // Forced update: the only button opens app_url, and no path from this dialog reaches
            // enBundleAndPassData.
            new AlertDialog.Builder(activity).purpose(604)
                    .title(header).message(message).button(R.string.update_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle bundle) {
                            Utils.redirectUserToUrl(activity, app_url);
                        }
                    }).build().show();
        } else {
            // Optional update: Update opens app_url, and Cancel carries on with normal routing.
            new OptionsDialog.Builder(activity).purpose(603)
                    .title(header).message(message).positiveButton(R.string.update_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle bundle) {
                            Utils.redirectUserToUrl(activity, app_url);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle bundle) {
                            enBundleAndPassData(fleetInfo);
                        }
                    }).build().show();
        }
    }

    /**
     * If the activity does not implement the listener, the error is dropped without notice.
     */
    private void throwLoginError(int errorCode, String errorMessage) {
        if (activity instanceof OnLoginFailedListener)
            ((OnLoginFailedListener) activity).onLoginFailed(errorCode, errorMessage);
    }

    /**
     * Public because updateFleetConsent re-enters it after consent succeeds, and because it may be
     * called from outside.
     */
    public void enBundleAndPassData(final FleetInfo fleetInfo) {
        // Crash-report user details are set only in release builds.
        if (Config.isRelease())
            sendDataToFabric(fleetInfo);

        // The terms dialog appears only when both flags are true; routing by registration status
        // waits until consent is saved.
        if (fleetInfo.showTermsAndConditions() && fleetInfo.isTNCEnabled()) {
            showTermsAndCondition(fleetInfo);
        } else {
            switch (fleetInfo.getRegistration_status()) {
                case Constants.RegistrationStatus.VERIFIED:
                    // The availability value is converted to an int, so only a value equal to 1
                    // marks the fleet available, and that value is saved before routing.
                    boolean status = Utils.toInt(fleetInfo.getIs_available()) == 1;
                    AppManager.getInstance().setFleetStatus(activity, status);

                    // The taxi screen needs three things: the taxi flag, a task in STARTED or
                    // ARRIVED state, and an available fleet. The task placed in the bundle comes
                    // from getTaxiTask() on fleetInfo, not from the search result.
                    if (fleetInfo.isTaxiTask() && getTaxiTask(fleetInfo) != null &&
                            AppManager.getInstance().getFleetStatus(activity)) {
                        Bundle mBundle = new Bundle();
                        mBundle.putParcelable(Task.class.getName(), fleetInfo.getTaxiTask());
                        Transition.transit(activity, TaxiActivity.class, mBundle);
                    } else {
                        Bundle mBundle = new Bundle();
                        mBundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                        Transition.transit(activity, HomeActivity.class, mBundle);
                    }

                    break;

                case Constants.RegistrationStatus.OTP_PENDING:
                    Bundle bundle2 = new Bundle();
                    bundle2.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    Transition.transit(activity, OTPActivity.class, bundle2);
                    break;

                // Every status other than VERIFIED and OTP_PENDING leads to the verification
                // screen.
                default:
                    Bundle bundle1 = new Bundle();
                    bundle1.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    Transition.transit(activity, VerificationActivity.class, bundle1);
                    break;
            }
        }
    }

    /**
     * Returns the first STARTED or ARRIVED task in list order, or null if there is none.
     */
    private Task getTaxiTask(FleetInfo fleetInfo) {
        for (Task task : fleetInfo.getTaxiTaskList()) {
            Constants.TaskStatus status = task.getTaskStatus();
            if (status == Constants.TaskStatus.STARTED || status == Constants.TaskStatus.ARRIVED)
                return task;
        }

        return null;
    }

    private void showTermsAndCondition(final FleetInfo fleetInfo) {

        // Agreeing sends the consent; the dialog shows the page at the fleet's terms URL.
        new TermsConditionDialog.Builder(activity).button(R.string.agree_text)
                .termUrl(fleetInfo.getTNCUrl())
                .listener(new TermsConditionDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle bundle) {
                        updateFleetConsent(fleetInfo);
                    }
                }).build().show();
    }

    private void updateFleetConsent(final FleetInfo fleetInfo) {
        // The token used is the one saved earlier by parseLoginData2.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("terms_and_conditions", 1)
                .build();

        RestClient.getApiInterface(activity).updateFleetConsent(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The local copy is updated and saved before re-entering routing, so the
                        // terms check sees the new value.
                        fleetInfo.setTermsAndCondition(1);
                        Dependencies.saveFleetInfo(activity, fleetInfo);
                        enBundleAndPassData(fleetInfo);
                    }

                    // On failure nothing happens, so routing does not continue from here.
                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void sendDataToFabric(FleetInfo fleetInfo) {
        Crashlytics.setUserName(Utils.assign(fleetInfo.getName()));
        Crashlytics.setUserIdentifier(Utils.assign(fleetInfo.getFleet_id()));
        Crashlytics.setUserEmail(Utils.assign(fleetInfo.getEmail()));
    }
}
