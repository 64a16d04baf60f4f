/*
 * Runs the fleet signup verification screen. When opened with the profile flag, it instead lets
 * the user view or edit the same signup template. onCreate loads a FleetInfo from saved state or
 * the intent and builds the field list. render() then shows exactly one status panel chosen from
 * the registration status, or the template details in profile mode. Start or restart builds the
 * custom-field views, after fetching teams when teams are enabled. The upload button validates and
 * submits them, and each server reply or pushed notification updates fleetInfo and calls render()
 * again.
 */
package com.obvalin.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.adapter.VerificationDocumentsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.customview.SignupTemplateCheckbox;
import com.obvalin.customview.SignupTemplateChecklist;
import com.obvalin.customview.SignupTemplateDocumentView;
import com.obvalin.customview.SignupTemplateDropDown;
import com.obvalin.customview.SignupTemplateImageView;
import com.obvalin.customview.SignupTemplateTextView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.SignupTemplateData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * View ids held as final fields initialized from R.id constants, so onClick can use them as
     * switch case labels.
     */
    private final int iStartVerification = R.id.btnStartVerification;
    private final int iUploadDocuments = R.id.btnUploadDocuments;
    private final int iRestartVerification = R.id.btnRestartVerification;
    private final int iAcknowledgeVerification = R.id.btnContinue;
    private final int iRefresh = R.id.btnRefresh;
    private final String TAG = VerificationActivity.class.getName();
    /**
     * Created in showPendingVerificationUI to swap the progress bar for the refresh button after a
     * delay; askUserToLogout clears its pending callbacks. It stays null until the pending panel
     * has been shown once.
     */
    private Handler handler;
    private ProgressBar progressbar;
    private View layoutEnterDetails, layoutStartVerification, layoutVerificationPending, layoutReVerification,
            layoutVerificationSuccessful, layoutVerificationFailed;
    private Button btnRefresh, btnUploadDocuments;
    private TextView tvPendingMessage, tvReVerificationReason, tvFailReason, tvSignInText, tvLabel, tvDropDownValue;
    private LinearLayout llBack, llCustomFields;
    private RelativeLayout rlEnterVerification, rlDropDownParent;
    private AppManager appManager;
    private RecyclerView rvVerificationList;
    private FleetInfo fleetInfo;
    private ArrayList<CustomField> custom_field;
    private ImageUtils imageUtils;
    /**
     * True when the extras carry true under the ProfileActivity class name; it switches the screen
     * between the signup-status flow and the profile view of the template.
     */
    private boolean isProfile;
    /**
     * Read from the is_editable extra. In profile mode it decides whether the upload button is
     * shown, and it picks the template name and is_editable value that submitTemplate sends.
     */
    private boolean isEditable;
    /**
     * Index into getSignupTemplate() of the field whose view receives the next camera, gallery,
     * document, delete, manual-barcode or scan result. A value outside the list makes every lookup
     * return null.
     */
    private int signupTemplatePosition;
    /**
     * Compared in the scan branch of onActivityResult; only 525 hands the scanned text to a field.
     */
    private int barcodeRequestCode;
    private ImageView ivTeams;
    private View layoutTeams, layoutTags;
    private Spinner spnCustomFieldValues;
    private ArrayList<String> dropdownList;
    /**
     * Spinner index preselected by setTeams. It keeps its last value, 0 at first, when no team
     * matches the saved one.
     */
    private int lastPosition;
    /**
     * Teams fetched by getTeamandTagsDetails. It stays null until that call succeeds, and
     * showCustomFields adds the team picker only when it holds a non-empty team list.
     */
    private UniversalPojo teamAndTagPojo;
    /**
     * Template name from the intent, sent instead of the fleet's own template name when isEditable
     * is true.
     */
    private String templateName;

    /**
     * Order matters here. Extras are read before initId, and fleetInfo is resolved before the
     * profile branch writes the passed field list into it. In profile mode showEnterDocumentsUI
     * builds the field views before render() hides all panels and then animates the details panel
     * back in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        if (getIntent().getExtras() != null) {
            isProfile = getIntent().getExtras().getBoolean(ProfileActivity.class.getName());
            isEditable = getIntent().getExtras().getBoolean("is_editable");
            templateName = getIntent().getExtras().getString(SignupTemplateData.class.getName());
        }
        initId();
        try {
            // get data from savedInstanceState first.
            Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            // Publishing fleetInfo to the AppManager matters because getSignupTemplate() and the
            // start button read the AppManager's copy, not this field.
            appManager.setFleetInfo(fleetInfo);
        } catch (Exception e) {
            // Reached when the bundle is null or reading it fails, for example on a first launch
            // with no extras and no saved state. The FleetInfo already held by the AppManager is
            // used instead.
            fleetInfo = appManager.getFleetInfo();
        }
        RelativeLayout.LayoutParams layoutDetailsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Profile mode takes its fields from the intent and uses a 67dp top margin. Otherwise the
        // header row is hidden, the fields come from the stored template and the margin is 30dp.
        if (isProfile) {
            custom_field = getIntent().getExtras().getParcelableArrayList(UniversalPojo.class.getName());
            fleetInfo.setSignup_template_data(custom_field);
            tvSignInText.setVisibility(View.GONE);
            rlEnterVerification.setVisibility(View.VISIBLE);
            btnUploadDocuments.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            btnUploadDocuments.setText(isEditable ? R.string.edit : R.string.continue_text);
            layoutDetailsParams.setMargins(0, Utils.dpToPx(this, 67.0F), 0, 0);
            showEnterDocumentsUI();
        } else {
            rlEnterVerification.setVisibility(View.GONE);
            custom_field = getSignupTemplate();
            layoutDetailsParams.setMargins(0, Utils.dpToPx(this, 30.0F), 0, 0);
        }
        rvVerificationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvVerificationList.setNestedScrollingEnabled(false);
        // The recycler lists only fields that are shown and not read-only. They are taken from the
        // AppManager's template rather than from custom_field.
        ArrayList<CustomField> viewableCustomField = new ArrayList<>();
        List<CustomField> customFieldViewModels = getSignupTemplate();
        for(CustomField field : customFieldViewModels){
            if(field.isShow() && !field.isReadOnly()){
                viewableCustomField.add(field);
            }
        }
        VerificationDocumentsAdapter adapter = new VerificationDocumentsAdapter(this, viewableCustomField);
        rvVerificationList.setAdapter(adapter);
        // Registers llBack here. initId already registered the other buttons plus
        // rlDropDownParent, so together the two calls cover every case in onClick.
        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments), findViewById(iRestartVerification),
                findViewById(iAcknowledgeVerification), btnRefresh, llBack);
        render();
        layoutEnterDetails.setLayoutParams(layoutDetailsParams);
        // In profile mode the team row appears only for team-enabled fleets. It is prefilled with
        // the saved team and locked: the parent is disabled and the arrow becomes a lock icon.
        if (isProfile) {
            layoutTeams.setVisibility(fleetInfo.isTeamEnabled() ? View.VISIBLE : View.GONE);
            tvDropDownValue.setText(fleetInfo.getSelectedTeam(this));
            rlDropDownParent.setEnabled(false);
            ivTeams.setImageResource(R.drawable.ic_icon_lock_field);
        }
    }

    /**
     * Saves fleetInfo under the same key onCreate reads, so a recreated activity restores it from
     * savedInstanceState ahead of the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
    }

    /**
     * Finds the views and attaches this activity as click listener. It also sets appManager, which
     * onCreate uses right after, so it must run before anything touches these fields.
     */
    private void initId() {
        appManager = getAppManager();
        rvVerificationList = (RecyclerView) findViewById(R.id.rvVerificationList);
        llCustomFields = (LinearLayout) findViewById(R.id.llCustomFields);
        layoutEnterDetails = findViewById(R.id.layoutEnterVerificationDetails);
        layoutStartVerification = findViewById(R.id.layoutStartVerification);
        layoutVerificationPending = findViewById(R.id.layoutVerificationPending);
        layoutReVerification = findViewById(R.id.layoutReVerification);
        layoutVerificationSuccessful = findViewById(R.id.layoutVerificationSuccessful);
        layoutVerificationFailed = findViewById(R.id.layoutVerificationFailed);
        btnRefresh = findViewById(R.id.btnRefresh);
        progressbar = findViewById(R.id.progressBar);
        tvPendingMessage = findViewById(R.id.tvMessage);
        tvReVerificationReason = findViewById(R.id.tvReVerificationReason);
        tvFailReason = findViewById(R.id.tvFailReason);
        llBack = findViewById(R.id.llBack);
        tvSignInText = findViewById(R.id.tvSignInText);
        btnRefresh = findViewById(R.id.btnRefresh);
        progressbar = findViewById(R.id.progressBar);
        tvPendingMessage = findViewById(R.id.tvMessage);
        tvReVerificationReason = findViewById(R.id.tvReVerificationReason);
        tvFailReason = findViewById(R.id.tvFailReason);
        rlEnterVerification = findViewById(R.id.rlEnterVerification);
        layoutTeams = findViewById(R.id.layoutTeams);
        tvLabel = findViewById(R.id.tvLabel);
        tvDropDownValue = findViewById(R.id.tvDropDownValue);
        spnCustomFieldValues = findViewById(R.id.spnCustomFieldValues);
        rlDropDownParent = findViewById(R.id.rlDropDownParent);
        ivTeams = findViewById(R.id.vDownArrow);
        btnUploadDocuments = findViewById(R.id.btnUploadDocuments);
        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments), findViewById(iRestartVerification),
                findViewById(iAcknowledgeVerification), btnRefresh, rlDropDownParent);
    }

    /**
     * Redraws the screen from fleetInfo, reloading it from the AppManager singleton when it is
     * null.
     */
    private void render() {
        if (this.fleetInfo == null) {
            this.fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        // All six panels are hidden first so only the one picked below ends up visible. An
        // unrecognised status leaves them all hidden.
        Utils.setVisibility(View.GONE, layoutEnterDetails, layoutStartVerification, layoutVerificationPending, layoutReVerification,
                layoutVerificationSuccessful, layoutVerificationFailed);
        // Outside profile mode the panel follows the status: VERIFIED leaves for HomeActivity, and
        // each other listed status reveals its own panel.
        if (!isProfile) {
            // registration status as sent by the server
            switch (this.fleetInfo.getRegistration_status()) {
                case Constants.RegistrationStatus.VERIFIED:
                    goToHome();
                    break;
                case Constants.RegistrationStatus.OTP_VERIFIED:
                    layoutStartVerification.setVisibility(View.VISIBLE);
                    break;
                case Constants.RegistrationStatus.VERIFICATION_PENDING:
                    showPendingVerificationUI();
                    break;
                case Constants.RegistrationStatus.REJECTED:
                    layoutVerificationFailed.setVisibility(View.VISIBLE);
                    break;
                case Constants.RegistrationStatus.RESUBMIT_VERIFICATION:
                    layoutReVerification.setVisibility(View.VISIBLE);
                    break;
                case Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING:
                    layoutVerificationSuccessful.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The texts are set whatever the status, so they are already filled when a later
            // render() reveals their panel. REJECTED and RESUBMIT_VERIFICATION both show the admin
            // action message.
            tvPendingMessage.setText(this.fleetInfo.getFleet_signup_info());
            tvReVerificationReason.setText(this.fleetInfo.getAdmin_action_message());
            tvFailReason.setText(this.fleetInfo.getAdmin_action_message());
        } else {
            showTemplateDetails();
        }
    }

    /**
     * Opens HomeActivity with fleetInfo in the bundle, first recording availability through the
     * AppManager. When fleetInfo is null an empty bundle is passed.
     */
    private void goToHome() {
        Bundle bundle = new Bundle();
        if (fleetInfo != null) {
            // Only a converted value of exactly 1 counts as available; any other value sets the
            // fleet unavailable.
            boolean isAvailable = Utils.toInt(this.fleetInfo.getIs_available()) == 1;
            getAppManager().setFleetStatus(this, isAvailable);
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        }
        Transition.transit(this, HomeActivity.class, bundle);
    }

    /**
     * Rebuilds the form in llCustomFields from custom_field, adding one view per field whose
     * isShow() is true, chosen by its data type. In profile mode each field is marked
     * readable-from-profile when the argument is false. Passing true therefore opens the fields
     * for editing, and false shows them for viewing.
     */
    private void showCustomFields(boolean isEditable) {
        // Clearing first lets this run again, for example when toggling between edit and save,
        // without duplicating views.
        llCustomFields.removeAllViews();
        for (final CustomField field : custom_field) {
            Log.e(TAG, field.toString());
            if(field.isShow()) {
                View view = null;
                if (isProfile) {
                    field.setReadableFromProfile(!isEditable);
                }
                // Every date, text, phone, number, email, URL and barcode type shares the text
                // view renderer.
                switch (field.getData_type()) {
                    case"Image":
                        view = new SignupTemplateImageView(this).render(field);
                        break;
                    case"Checkbox":
                        view = new SignupTemplateCheckbox(this).render(field);
                        break;
                    case"Checklist":
                        view = new SignupTemplateChecklist(this).render(field);
                        break;
                    // Table fields are shown but get no view.
                    case"Table":
                        break;
                    case"Dropdown":
                        view = new SignupTemplateDropDown(this).render(field);
                        break;
                    case"Date":
                    case"Date-Today":
                    case"Date-Future":
                    case"Date-Past":
                    case"Date-Time":
                    case"Datetime-Future":
                    case"Datetime-Past":
                    case"Telephone":
                    case"Text":
                    case"Number":
                    case"Email":
                    case"URL":
                    case"Barcode":
                        view = new SignupTemplateTextView(this).render(field);
                        break;
                    case"Document":
                        view = new SignupTemplateDocumentView(this).render(field);
                        break;
                    // An unrecognised data type gets no view and has its required value set to
                    // "0".
                    default:
                        field.setRequired("0");
                        break;
                }
                if(view != null) {
                    llCustomFields.addView(view);
                }
            }
        }
        // The team picker is added only for team-enabled fleets whose fetched team list is
        // non-empty.
        if(fleetInfo.isTeamEnabled() && teamAndTagPojo != null && teamAndTagPojo.getTeams() != null && !teamAndTagPojo.getTeams().isEmpty()) {
            setTeams(teamAndTagPojo);
        }
    }

    /**
     * <p>This method is called when user clicks on logout.</p>
     *
     * @param view the view which was clicked.
     */
    public void logout(View view) {
        askUserToLogout();
    }

    /**
     * <p>Asks user if he/she actually wants to logout. If the user replies yes, this method
     * calls <tt>performLogoutAction()</tt> method.</p>
     *
     * @see #performLogoutAction(Activity)
     */
    private void askUserToLogout() {
        // Stopping the pending-panel timer keeps it from toggling the progress bar while the
        // dialog is open. The progress bar is hidden and the refresh button shown at once instead.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            progressbar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
        }

        new OptionsDialog.Builder(this).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int dialogId, Bundle optionalBundle) {
                performLogoutAction(VerificationActivity.this);
            }

            // Declining only logs an analytics event through the AppManager.
            @Override
            public void performNegativeAction(int dialogId, Bundle optionalBundle) {
                getAppManager().logFirebaseEvent("task_list_action_icon_logout_no");
            }
        }).build().show();
    }

    /**
     * Sends the access token to the logout endpoint. Only a successful reply ends the session
     * through invalidateSession; a failure changes nothing here.
     */
    public void performLogoutAction(final Activity activity) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();
        RestClient.getApiInterface(activity).fleetLogout(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                getAppManager().invalidateSession(activity, false);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Dispatches the button ids captured as fields. Each case either changes panels locally or
     * starts a request whose reply updates the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iStartVerification:
            case iRestartVerification:
                // Team-enabled fleets must fetch the team list first. The panel switch then
                // happens in that request's success callback, so a failed fetch leaves the current
                // panel in place.
                if(getAppManager().getFleetInfo().isTeamEnabled()){
                    getTeamandTagsDetails();
                }else {
                    layoutReVerification.setVisibility(View.GONE);
                    showEnterDocumentsUI();
                }
                break;
            case iUploadDocuments:
                // The upload button is a two-state toggle keyed on its label. When it reads the
                // edit string, the fields reopen for editing and the label becomes save. Any other
                // label validates and submits, so changing these strings or setting the label
                // elsewhere changes this behaviour.
                if (btnUploadDocuments.getText().toString().equals(getString(R.string.edit))) {
                    showCustomFields(true);
                    btnUploadDocuments.setText(R.string.save);
                } else {
                    // Submission happens only when every template field is complete. Otherwise
                    // checkTaskForCompletion has already shown the list of missing fields.
                    if (checkTaskForCompletion()) {
                        submitTemplate();
                    }
                }
                break;
            case iAcknowledgeVerification:
                acknowledgeVerification();
                break;
            case iRefresh:
                loginViaAccessToken();
                break;
            // The back row exits only in profile mode.
            case R.id.llBack:
                if (isProfile) {
                    goToProfile();
                }
                break;
            // Taps on the team row open the spinner's dropdown.
            case R.id.rlDropDownParent:
                spnCustomFieldValues.performClick();
                break;
        }
    }

    private void goToProfile() {
        Transition.exit(this);
    }

    /**
     * In profile mode, back exits through Transition.exit and then the default handler. In the
     * signup flow back does nothing, keeping the user on this screen.
     */
    @Override
    public void onBackPressed() {
        if (isProfile) {
            goToProfile();
            super.onBackPressed();
        }
    }

    /**
     * Confirms a finished verification. The reply is stored as the new login data and parsed
     * before going home; a failure leaves the screen unchanged.
     */
    private void acknowledgeVerification() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        RestClient.getApiInterface(this).acknowledgeSignupVerification(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                LoginData loginData = commonResponse.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(VerificationActivity.this, loginData);
                new LoginDataParser(VerificationActivity.this).parseLoginData2(loginData);
                // fleetInfo is read back from Dependencies after parsing, so goToHome passes the
                // stored copy.
                fleetInfo = Dependencies.getFleetInfo(VerificationActivity.this);
                goToHome();
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Sends every entry of custom_field, hidden ones included, as a JSON array of label and data
     * objects, together with the team, template name and edit flag. On success the new status,
     * team and fields are stored. Profile mode then returns to the read-only view with the edit
     * label; otherwise render() shows the panel for the new status.
     */
    private void submitTemplate() {
        JSONArray signup_template_data = new JSONArray();
        for (CustomField customField : custom_field) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("label", customField.getLabel());
                // The data value is Utils.assign applied to the fleet's saved value and the
                // field's own data.
                jsonObject.put("data", Utils.assign(customField.getFleet_data(), customField.getData()));
                signup_template_data.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CommonParams.Builder builder = new CommonParams.Builder();
        // The team is sent as the empty string while the label still shows the select placeholder;
        // otherwise the label's text is sent.
        builder.add("access_token", Dependencies.getAccessToken(this))
                .add("fields", signup_template_data.toString())
                .add("team", tvDropDownValue.getText().toString().equals(getString(R.string.select_text)) ? getString(R.string.empty) : tvDropDownValue.getText())
                .add("template_name", isEditable ? templateName : Utils.assign(fleetInfo.getSignup_template_name()))
                .add("is_editable", isEditable ? 1 : 0);
        RestClient.getApiInterface(this).submitSignUpTemplate(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                // Only the status comes from the reply. The team and fields saved are the local
                // values that were just sent.
                fleetInfo.setRegistration_status(universalPojo.getRegistration_status());
                fleetInfo.setSelectedTeam(tvDropDownValue.getText().toString());
                fleetInfo.setSignup_template_data(custom_field);
                Dependencies.saveFleetInfo(VerificationActivity.this, fleetInfo);
                if (isProfile) {
                    btnUploadDocuments.setText(R.string.edit);
                    showCustomFields(false);
                } else {
                    render();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Slides in the pending panel over 400 ms. As the animation starts, it hides the details panel
     * and shows the progress bar for 5000 ms before swapping it for the refresh button.
     */
    private void showPendingVerificationUI() {
        YoYo.with(Techniques.SlideInUp).duration(400).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutVerificationPending.setVisibility(View.VISIBLE);
                layoutEnterDetails.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
                btnRefresh.setVisibility(View.GONE);
                // Kept in the field so askUserToLogout can cancel the delayed swap.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(View.GONE);
                        btnRefresh.setVisibility(View.VISIBLE);
                    }
                }, 5000);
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
        }).playOn(layoutVerificationPending);
    }

    /**
     * Builds the fields in view mode. Outside profile mode it also reveals the details panel; in
     * profile mode render() does that.
     */
    private void showEnterDocumentsUI() {
        showCustomFields(false);
        if (!isProfile) {
            showTemplateDetails();
        }
    }

    /**
     * Makes the details panel visible at the start of a 400 ms slide-up animation played on it.
     */
    private void showTemplateDetails() {
        YoYo.with(Techniques.SlideInUp).duration(400).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutEnterDetails.setVisibility(View.VISIBLE);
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
        }).playOn(layoutEnterDetails);
    }

    /**
     * Sets the index used by the image, document and barcode lookups directly. The overload below
     * derives it from a field instead.
     */
    public void setCustomFieldPosition(int signupTemplatePosition) {
        this.signupTemplatePosition = signupTemplatePosition;
    }

    /**
     * Only RESULT_OK results are handled; any other result is dropped without reaching the
     * superclass. Requests 512 and 513 use the camera and gallery codes set in
     * onRequestPermissionsResult, and other codes are tried as a scan result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(TAG, "onActivityResult==" + requestCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A picked file is accepted only if its path resolves and its MIME type is one of
                // the listed document or text types. It is then uploaded by the document field at
                // signupTemplatePosition; anything else shows the unsupported-document alert.
                case 546:
                    String path = Utils.getFilePath(this, intent.getData());
                    if (path != null && !path.isEmpty() && Utils.getMimeType(path) != null) {
                        if (Utils.getMimeType(path).equals("application/pdf") ||
                                Utils.getMimeType(path).equals("text/csv") ||
                                Utils.getMimeType(path).equals("text/comma-separated-values") ||
                                Utils.getMimeType(path).equals("application/msword") ||
                                Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                                Utils.getMimeType(path).equals("application/vnd.ms-powerpoint") ||
                                Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                                Utils.getMimeType(path).equals("application/vnd.ms-excel") ||
                                Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                                Utils.getMimeType(path).equals("text/plain")) {
                            SignupTemplateDocumentView customFieldDocumentView = getCustomFieldDocumentView();
                            customFieldDocumentView.uploadCustomFieldImage(path);
                        } else {
                            new AlertDialog.Builder(VerificationActivity.this).message(getString(R.string.unsupported_documented_added))
                                    .button(R.string.ok_text)
                                    .listener(new AlertDialog.Listener() {
                                        @Override
                                        public void performPostAlertAction(int purpose, Bundle optionalBundle) {
                                        }
                                    }).build().show();
                        }
                    } else {
                        new AlertDialog.Builder(VerificationActivity.this).message(getString(R.string.unsupported_documented_added))
                                .button(R.string.ok_text)
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int purpose, Bundle optionalBundle) {
                                    }
                                }).build().show();
                    }
                    break;
                case 512:
                    // method for saving the bitmap in stream.
                    SignupTemplateImageView customFieldImageView = getCustomFieldImageView();
                    // Null means the stored position does not point at an image field, and the
                    // result is ignored.
                    if (customFieldImageView != null) {
                        customFieldImageView.compressAndSaveImageBitmap();
                    }
                    break;
                case 513:
                    // method for saving the bitmap in stream.
                    SignupTemplateImageView customFieldImageView1 = getCustomFieldImageView();
                    if (customFieldImageView1 != null) {
                        try {
                            // The gallery URI is copied through the field's own ImageUtils before
                            // compression. A read failure shows a try-again snackbar instead.
                            customFieldImageView1.imageUtils.copyFileFromUri(intent.getData());
                            customFieldImageView1.compressAndSaveImageBitmap();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.snackBar(VerificationActivity.this, getString(R.string.could_not_read_from_source_text) + " , " + getString(R.string.please_try_again_later), 0);
                        }
                    }
                    break;
                // A null parse result means the request was not a scan, and it goes to the
                // superclass. A result with null contents means the scan was cancelled.
                default:
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (result != null) {
                        if (result.getContents() == null) {
                            Toast.makeText(this, getString(R.string.canceled_text), Toast.LENGTH_LONG).show();
                        } else {
                            // The scanned text goes to the barcode field only when
                            // barcodeRequestCode is 525; any other code drops it.
                            switch (barcodeRequestCode) {
                                // barcode scanned for a custom field
                                case 525:
                                    SignupTemplateTextView cFBarcode = getCustomFieldBarcode();
                                    if (cFBarcode != null) {
                                        cFBarcode.addBarcode(result.getContents());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, intent);
                    }
                    break;
            }
        }
    }

    /**
     * Continues a camera, gallery or image-save action after a permission prompt. Only the first
     * grant result is checked, so a multi-permission request counts as granted when its first
     * permission is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Created lazily on the first permission result and reused afterwards.
        if (imageUtils == null) {
            imageUtils = new ImageUtils(this);
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Camera captures are tagged 512 so onActivityResult compresses them directly.
                // Gallery picks are tagged 513 so they are copied before compression.
                case 2:
                    imageUtils.setCameraRequestCode(512);
                    imageUtils.startCamera();
                    break;
                case 4:
                    imageUtils.setGalleryRequestCode(513);
                    imageUtils.openGallery();
                    break;
                // Codes 3 and 5 go straight to compressing the image field at
                // signupTemplatePosition.
                case 3:
                case 5:
                    getCustomFieldImageView().compressAndSaveImageBitmap();
                    break;
            }
        } else {
            // Any denial, or an empty result array from an interrupted prompt, shows a snackbar.
            Utils.snackBar(this, getString(R.string.permission_was_not_granted_text), this.getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    /**
     * Removes the image at the given index from the image field at signupTemplatePosition. It does
     * nothing when that position holds no image field.
     */
    public void deleteCustomFieldImage(int position) {
        SignupTemplateImageView customFieldImageView = getCustomFieldImageView();
        if (customFieldImageView != null) {
            customFieldImageView.deleteImage(position);
        }
    }

    /**
     * Calls deleteImage on the document field at signupTemplatePosition with the given index. It
     * does nothing when that position holds no document field.
     */
    public void deleteCustomFieldDocument(int position) {
        SignupTemplateDocumentView customFieldDocumentView = getCustomFieldDocumentView();
        if (customFieldDocumentView != null) {
            customFieldDocumentView.deleteImage(position);
        }
    }

    /**
     * Applies a pushed status change. The work is posted to the UI thread because render() touches
     * views and the caller may be on another thread.
     */
    public void updateRegistrationStatus(final AppNotification appNotification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fleetInfo.setRegistration_status(appNotification.getRegistration_status());
                fleetInfo.setAdmin_action_message(appNotification.getAdmin_action_message());
                render();
            }
        });
    }

    /**
     * Logs in again with the stored access token to refresh the status. The progress bar replaces
     * the refresh button until the callback from getResponseResolver swaps them back, on success
     * or failure.
     */
    private void loginViaAccessToken() {
        progressbar.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.GONE);
        CommonParams.Builder builder = new CommonParams.Builder();
        // Device, location, version and battery details are sent with the token, and the version
        // parameter is fixed at "v2".
        builder.add("device_type", Integer.toString(Dependencies.getDeviceType(this)))
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("device_desc", Dependencies.getDeviceName())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2");
        RestClient.getApiInterface(this).fleetAccessTokenLogin(builder.build().getMap()).enqueue(getResponseResolver());
    }

    /**
     * Builds the callback for the access-token login. On success it stores the login data and
     * makes the reply's fleet info the new fleetInfo for both this screen and the AppManager. It
     * then reloads custom_field from it and calls render(), so a status changed on the server
     * shows its panel.
     */
    private ResponseResolver<CommonResponse> getResponseResolver() {
        Log.e(TAG, "getResponseResolver");
        return new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                final LoginData loginData = commonResponse.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(VerificationActivity.this, loginData);
                // Only the first entry of the fleet list is used.
                fleetInfo = loginData.getFleetInfo().get(0);
                appManager.setFleetInfo(fleetInfo);
                custom_field = fleetInfo.getSignup_template_data();
                tvPendingMessage.setText(fleetInfo.getFleet_signup_info());
                progressbar.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.VISIBLE);
                render();
            }

            @Override
            public void failure(APIError error) {
                progressbar.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Finds the field's index in the AppManager's template with indexOf, so matching goes by
     * equals. A field not in that list gives -1, which every lookup treats as no field.
     */
    public void setCustomFieldPosition(CustomField cf) {
        this.signupTemplatePosition = getSignupTemplate().indexOf(cf);
        Log.i("signupTemplatePosition", "==" + signupTemplatePosition);
        Log.i("getSignup_template_data", "==" + getSignupTemplate().size());
    }

    /**
     * Set before a scan so onActivityResult knows whether the scanned text goes to a barcode
     * field.
     */
    public void setBarcodeRequestCode(int barcodeRequestCode) {
        this.barcodeRequestCode = barcodeRequestCode;
    }

    /**
     * Asks whether to scan a barcode or enter it by hand, showing the given text as the dialog
     * message.
     */
    public void scanBarcodePopup(final String barcodeDataToDisplay) {
        Utils.hideSoftKeyboard(this);
        new OptionsDialog.Builder(this).message(barcodeDataToDisplay)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    // Scan opens the ZXing scanner with rotation allowed, and its result arrives
                    // in onActivityResult's default branch.
                    @Override
                    public void performPositiveAction(int dialogId, Bundle optionalBundle) {
                        IntentIntegrator intentIntegrator = new IntentIntegrator(VerificationActivity.this);
                        intentIntegrator.setOrientationLocked(false);
                        intentIntegrator.initiateScan();
                    }

                    // Manual entry switches the barcode field at signupTemplatePosition to typing
                    // and opens the keyboard, only when such a field exists.
                    @Override
                    public void performNegativeAction(int dialogId, Bundle optionalBundle) {
                        SignupTemplateTextView cfBarcode = getCustomFieldBarcode();
                        Log.i("cfBarcode", "==" + cfBarcode);
                        if (cfBarcode != null) {
                            cfBarcode.addBarcodeManually();
                            Utils.showSoftKeyboard(VerificationActivity.this);
                        }
                    }
                }).build().show();
    }

    /**
     * Returns true only when no field of the AppManager's template reports isInComplete().
     * Otherwise it lists each incomplete field in a mandatory-fields dialog and returns false,
     * which keeps onClick from calling submitTemplate.
     */
    private boolean checkTaskForCompletion() {
        ArrayList<String> customFields = new ArrayList<>();
        boolean isTaskComplete = true;
        for (CustomField customField : getSignupTemplate()) {
            if (customField.isInComplete()) {
                isTaskComplete = false;
                Constants.ActionEvent status = customField.getStatus();
                // Each entry is Utils.assign of the display name and the generic custom-field
                // label. The status message follows in parentheses unless the status is null, NONE
                // or SUCCESSFUL. For example, a field named "Licence" whose status message is
                // "Uploading" gives "Licence (Uploading...)".
                customFields.add(Utils.assign(customField.getDisplayName(), getString(R.string.custom_field_text)) +
                        (status == null || status == Constants.ActionEvent.NONE || status == Constants.ActionEvent.SUCCESSFUL ?
                                "" :
                                " (" + status.getMessage(this) + "..." + ")"));
            }
        }
        if (!isTaskComplete) {
            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
            builder.message(getString(R.string.fields_mandatory_text));
            if (!isTaskComplete) {
                builder.add(getString(R.string.custom_fields_text), customFields.toArray(new String[customFields.size()]),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
            }
            // Items use '*' and sub-items '-'. The item click and the dialog listener do nothing
            // further.
            builder.itemBullet('*');
            builder.subItemBullet('-');
            builder.listener(new TaskMandatoryFieldsDialog.Listener() {
                @Override
                public void performPostAlertAction(Bundle optionalBundle) {

                }
            }).build().show();
        }
        return isTaskComplete;
    }

    /**
     * Opens the phone dialer with the support number from resources.
     */
    public void callSupport(View view) {
        Utils.openCallDialer(this, getString(R.string.support_phone));
    }

    /**
     * Reads the template from the AppManager's FleetInfo, not from this activity's fleetInfo or
     * custom_field, so callers see whatever was last stored there.
     */
    public ArrayList<CustomField> getSignupTemplate() {
        return getAppManager().getFleetInfo().getSignup_template_data();
    }

    /**
     * Returns the view of the field at signupTemplatePosition only when it is a
     * SignupTemplateTextView, else null. A null or empty template also gives null.
     */
    private SignupTemplateTextView getCustomFieldBarcode() {
        List<CustomField> customField = getSignupTemplate();
        // This lookup also rejects a negative position.
        if (customField != null && !customField.isEmpty() && signupTemplatePosition >= 0 && signupTemplatePosition < customField.size()) {
            Object view = signupTemplatePosition < customField.size() ? customField.get(signupTemplatePosition).getView() : null;
            return view instanceof SignupTemplateTextView ? (SignupTemplateTextView) view : null;
        }
        return null;
    }

    /**
     * Same lookup for image fields, returning null unless the view is a SignupTemplateImageView.
     */
    private SignupTemplateImageView getCustomFieldImageView() {
        List<CustomField> customField = getSignupTemplate();
        if (customField != null && !customField.isEmpty()) {
            // A position of -1 fails this bound and yields null.
            Object view = signupTemplatePosition >= 0 && signupTemplatePosition < customField.size() ? customField.get(signupTemplatePosition).getView() : null;
            return view instanceof SignupTemplateImageView ? (SignupTemplateImageView) view : null;
        }
        return null;
    }

    /**
     * Same lookup for document fields, returning null unless the view is a
     * SignupTemplateDocumentView.
     */
    private SignupTemplateDocumentView getCustomFieldDocumentView() {
        List<CustomField> customField = getSignupTemplate();
        if (customField != null && !customField.isEmpty()) {
            Object view = signupTemplatePosition >= 0 && signupTemplatePosition < customField.size() ? customField.get(signupTemplatePosition).getView() : null;
            return view instanceof SignupTemplateDocumentView ? (SignupTemplateDocumentView) view : null;
        }
        return null;
    }

    /**
     * Fetches teams and tags. On success it stores them, hides the re-verification panel and
     * builds the fields, which adds the team picker through showCustomFields. A failure leaves the
     * current panel.
     */
    public void getTeamandTagsDetails() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(VerificationActivity.this));
        RestClient.getApiInterface(this).getTeamTagsOnSignup(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                teamAndTagPojo = response.toResponseModel(UniversalPojo.class);
                layoutReVerification.setVisibility(View.GONE);
                showEnterDocumentsUI();
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Shows the team row and fills the spinner. It preselects the saved team, matched after
     * trimming and ignoring case; if several teams match, the last one wins.
     */
    private void setTeams(UniversalPojo object) {
        layoutTeams.setVisibility(View.VISIBLE);
        tvLabel.setText(R.string.select_your_team);
        dropdownList = object.getTeams();
        spnCustomFieldValues.setAdapter(new ArrayAdapter<>(VerificationActivity.this, R.layout.layout_custom_field_drop_down_list_item, dropdownList));
        spnCustomFieldValues.setOnItemSelectedListener(VerificationActivity.this);
        for (int i = 0; i < dropdownList.size(); i++) {
            if (fleetInfo.getSelectedTeam(this).trim().equalsIgnoreCase(dropdownList.get(i).trim())) {
                lastPosition = i;
            }
        }
        // Once the spinner reports this selection, onItemSelected copies that team into
        // tvDropDownValue, the text submitTemplate sends.
        spnCustomFieldValues.setSelection(lastPosition);
        // The row is enabled only outside profile mode.
        layoutTeams.setEnabled(!isProfile);
    }

    /**
     * Copies the chosen team into the visible label. submitTemplate and its save callback read the
     * team back from that label.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        tvDropDownValue.setText(dropdownList.get(i));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Hides the keyboard when a touch ends or moves outside the focused EditText. Returns false if
     * the dispatch throws IllegalArgumentException.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            View view = getCurrentFocus();
            if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText) {
                int scrcoords[] = new int[2];
                view.getLocationOnScreen(scrcoords);
                // Converts the raw screen touch into the view's parent coordinates. For example, a
                // view at screen x 100 with left 20, touched at raw x 150, gives x = 150 + 20 -
                // 100 = 70, which is then compared against left 20 and the right edge.
                float x = ev.getRawX() + view.getLeft() - scrcoords[0];
                float y = ev.getRawY() + view.getTop() - scrcoords[1];

                // For every such up or move event, inside or outside the field, the content root
                // is made focusable in touch mode and clearFocus is called on it.
                findViewById(android.R.id.content).setFocusableInTouchMode(true);
                findViewById(android.R.id.content).clearFocus();
                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                    Utils.hideSoftKeyboard(VerificationActivity.this);
                }
            }
            // The event always reaches the normal dispatch after the keyboard check.
            ret = super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
