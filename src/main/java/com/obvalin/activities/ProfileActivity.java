/*
 * Shows the signed-in fleet user's profile and lets them edit name, phone, team and password,
 * change the profile picture, open signup details and log out. render fills the views bound in
 * init from a FleetInfo, which is taken from saved state, then intent extras, then AppManager. The
 * edit button switches the screen into edit mode through performEditAction, and
 * performCancelAction switches it back. updateProfile checks the fields and sends the edit
 * request, and a successful reply writes the values into fleetInfo. A picture goes from the camera
 * or gallery through onActivityResult, then compression, then a multipart upload. The
 * isProfileUpdating flag is shared by both requests and blocks leaving the screen while one is in
 * flight, and fleetInfo is handed back as the activity result on exit.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.SignupTemplateData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.CircleTransform;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener and editor-action listener, so a single onClick switch handles
 * every registered view, and the Done key on the retype field can submit the form.
 */
public class ProfileActivity extends BaseActivity implements OnClickListener, TextView.OnEditorActionListener {

    /**
     * Declared final with an R.id initializer so it can serve as a switch case label in onClick;
     * that works only while R.id values are compile-time constants.
     */
    private final int iBack = R.id.llBack;

    private final int iLogout = R.id.tvLogout;
    private ImageView imgUserImage;
    private TextView tvCancel;
    private ProgressBar loadingSpinner;
    private TextView tvContactAdmin;

    /**
     * Each of these three flags records whether its password field currently shows plain text;
     * performEditAction resets all of them to false when it re-masks the fields.
     */
    private boolean isPasswordShowing = false;
    private boolean isNewPasswordShowing = false;
    private boolean isConfirmPasswordShowing = false;
    /**
     * True from the moment a picture upload or profile edit request is sent until its reply
     * arrives; performBackAction refuses to close the screen while it is set.
     */
    private boolean isProfileUpdating;
    private LinearLayout llEdit;
    private MaterialEditText metName;
    private MaterialEditText metEmail;
    private MaterialEditText metPassword;
    private MaterialEditText metPhone;
    private ScrollView scrollProfile;
    private Button btndoneEditing;
    private RelativeLayout rlSignupdetails;
    private ImageView imgRightLockName;
    private ImageView imgRightLockPassword;
    private ImageView imgRightLockPhone;
    private ImageView imgLeftPassword, imgLeftPhone, imgLeftUser;
    private MaterialEditText metNewPassword, metRetypePassword;
    private TextView tvAccountDetails;
    private LinearLayout llNewPassword, llRetypePassword;

    private LinearLayout llTeams;
    private MaterialEditText metTeam;
    private Spinner spnTeams;
    private ImageView imgRightLockTeam, imgLeftTeam;

    private FleetInfo fleetInfo;
    private ImageUtils imageUtils;

    /**
     * Binds every view used later, so render and all handlers depend on this running first; the
     * layout passed to super is fixed to the profile layout.
     */
    @Override
    protected void init(int pos) {
        super.init(R.layout.activity_profile);
        getAppManager().logFirebaseEvent("hamburger_profile");
        // The ImageUtils instance owns the file that camera and gallery results are written into,
        // which compressAndSaveImageBitmap later reads through compressImage.
        imageUtils = new ImageUtils(this);
        tvCancel = findViewById(R.id.tvCancel);
        imgUserImage = findViewById(R.id.profileImg);
        loadingSpinner = findViewById(R.id.loading_spinner);
        tvContactAdmin = findViewById(R.id.tvContactAdmin);

        tvCancel = findViewById(R.id.tvCancel);
        imgUserImage = findViewById(R.id.profileImg);
        loadingSpinner = findViewById(R.id.loading_spinner);
        final RelativeLayout profileLayout = findViewById(R.id.profileRl);

        tvAccountDetails = findViewById(R.id.tvAccountDetails);
        llNewPassword = findViewById(R.id.llNewPassword);
        llRetypePassword = findViewById(R.id.llRetypePassword);
        llTeams = findViewById(R.id.llTeams);
        metName = findViewById(R.id.metName);
        metEmail = findViewById(R.id.metEmail);
        metPassword = findViewById(R.id.metPassword);
        metPhone = findViewById(R.id.metPhone);
        metNewPassword = findViewById(R.id.metNewPassword);
        metRetypePassword = findViewById(R.id.metRetypePassword);
        btndoneEditing = findViewById(R.id.btnDoneEditing);
        llEdit = findViewById(R.id.llEdit);
        imgRightLockName = findViewById(R.id.imgRightLockUser);
        imgRightLockPassword = findViewById(R.id.imgRightLockPassword);
        imgRightLockPhone = findViewById(R.id.imgRightLockPhone);
        imgLeftPassword = findViewById(R.id.imgLeftPassword);
        imgLeftPhone = findViewById(R.id.imgLeftPhone);
        imgLeftUser = findViewById(R.id.imgLeftUser);
        scrollProfile = findViewById(R.id.scrollProfile);
        rlSignupdetails = findViewById(R.id.rlSignupdetails);
        imgRightLockTeam = findViewById(R.id.imgRightLockTeam);
        imgLeftTeam = findViewById(R.id.imgLeftTeam);

        metTeam = findViewById(R.id.metTeam);
        spnTeams = findViewById(R.id.spnTeams);
        imgRightLockTeam = findViewById(R.id.imgRightLockTeam);
        imgLeftTeam = findViewById(R.id.imgLeftTeam);
        final TextView logoutView = findViewById(R.id.tvLogout);

        scrollProfile.setSmoothScrollingEnabled(true);

        // Lets the IME Done action on the last password field reach onEditorAction, which submits
        // the form.
        metRetypePassword.setOnEditorActionListener(this);

        // metTeam stays disabled outside edit mode, and a disabled view gets no clicks, so its
        // entry in onClick (opening the spinner) only fires while editing.
        Utils.setOnClickListener(this, findViewById(iBack), logoutView, profileLayout,
                llEdit, btndoneEditing, tvCancel, rlSignupdetails, metTeam);

        setPasswordListener();
        setNewPasswordListener();
        setConfirmPasswordListner();
    }

    private void setPasswordListener() {
        // Removes any drawables from the current-password field so it shows no eye icon in view
        // mode; performEditAction adds the icon when editing starts.
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword);
        metPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole field acts as the toggle: a shown password is masked again with the
                // show icon, and a hidden one becomes plain text with the hide icon.
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end of the text after the input type change.
                metPassword.setSelection(metPassword.getText().length());
            }
        });
    }

    private void setNewPasswordListener() {
        metNewPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the current-password field, driven by its own flag so the three
                // fields can be revealed independently.
                if (isNewPasswordShowing) {
                    isNewPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metNewPassword);
                    metNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isNewPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metNewPassword);
                    metNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metNewPassword.setSelection(metNewPassword.getText().length());
            }
        });
    }

    private void setConfirmPasswordListner() {
        metRetypePassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the retype field; tapping it changes visibility, while the Done
                // key on it submits the form through onEditorAction.
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metRetypePassword);
                    metRetypePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isConfirmPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metRetypePassword);
                    metRetypePassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metRetypePassword.setSelection(metRetypePassword.getText().length());
            }
        });
    }

    @Override
    protected void render(Bundle bundle) {
        // A saved instance state takes priority over the launching intent, so a recreated screen
        // keeps the fleetInfo saved in onSaveInstanceState, including an uploaded image URL.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        // If a bundle exists but holds no FleetInfo under the class-name key, fleetInfo ends up
        // null and AppManager is not consulted.
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
        } else {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        // With no fleet data the fields stay as the layout left them and no team request is made.
        if (fleetInfo == null) {
            return;
        }
        final String name = Utils.assign(fleetInfo.getName());
        metName.setText(name);
        final String phone = Utils.assign(fleetInfo.getPhone());
        metPhone.setText(phone);
        String email = Utils.assign(fleetInfo.getEmail());
        // An empty email shows the R.string.email text in its place instead of a blank field.
        metEmail.setText(email.isEmpty() ? getString(R.string.email) : email);
        final String image = Utils.assign(fleetInfo.getFleet_image());
        // This only ever makes the signup row visible; when the flag is not 1 or signup is
        // disabled, its visibility stays whatever the layout set.
        if (fleetInfo.getFleet_Signup() == 1 && Dependencies.isSignupEnabled(this)) {
            rlSignupdetails.setVisibility(View.VISIBLE);
        }
        // Picasso shows the placeholder while it loads and then applies CircleTransform; with no
        // image URL, the image view keeps its layout image.
        if (image != null && !image.isEmpty()) {
            Picasso.get().load(image).transform(new CircleTransform())
                    .placeholder(R.mipmap.profile_placeholder).into(imgUserImage);
        }

        // The team row appears only when showTeam is true, and metTeam starts disabled so it
        // cannot open the spinner until edit mode enables it.
        llTeams.setVisibility(fleetInfo.showTeam() ? View.VISIBLE : View.GONE);
        metTeam.setEnabled(false);
        metTeam.setText(fleetInfo.getSelectedTeam(this));

        // The team list is fetched only for fleets that show teams, and setTeams fills the spinner
        // from it when it arrives.
        if (fleetInfo != null && fleetInfo.showTeam())
            getTeamandTagsDetails();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id among the views registered in init.
        switch (v.getId()) {
            case iLogout:
                askUserToLogout();
                break;

            case R.id.profileRl:
                // When face authentication is on and a face profile image already exists, the
                // picture cannot be replaced here and only the contact-admin text is revealed.
                if (fleetInfo.isFaceAuthenticationEnabled() && fleetInfo.isFaceProfileImageAvailable()) {
                    tvContactAdmin.setVisibility(View.VISIBLE);
                } else {
                    getAppManager().logFirebaseEvent("open_profile_image_choser_dialog");
                    Utils.hideSoftKeyboard(this);
                    // Face authentication requires a live camera capture, so the gallery is
                    // offered only when it is off.
                    if (fleetInfo.isFaceAuthenticationEnabled()) {
                        // Request code 301 makes onActivityResult treat the result as a camera
                        // capture written straight into the ImageUtils file.
                        imageUtils.cameraRequestCode = 301;
                        imageUtils.startCamera();
                    } else {
                        imageUtils.pickImage();
                    }
                }
                break;
            case R.id.tvCancel:
                performCancelAction();
                break;

            case iBack:
                performBackAction();
                break;
            case R.id.llEdit:
                getAppManager().logFirebaseEvent("hamburger_profile_edit");
                performEditAction();

                break;

            case R.id.btnDoneEditing:
                updateProfile();
                break;

            case R.id.rlSignupdetails:
                signupData();
                break;

            // Opens the spinner dropdown; the listener installed in setTeams writes the chosen
            // team back into metTeam.
            case R.id.metTeam:
                spnTeams.performClick();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before the screen loses focus.
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    /**
     * Enters edit mode: it hides the lock icons and the edit button, shows the new-password and
     * retype rows and the done button, and makes name, phone and password editable.
     */
    private void performEditAction() {
        tvCancel.setVisibility(View.VISIBLE);
        ViewUtils.hide(imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam, llEdit);
        ViewUtils.show(llNewPassword, llRetypePassword, btndoneEditing);
        ViewUtils.setFocusableInTouchMode(true, metName, metPhone, metPassword);
        // All three password fields start masked with the show icon, matching the flags reset just
        // below, so the first tap on each one reveals it.
        ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword, metNewPassword, metRetypePassword);
        ViewUtils.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, metPassword, metNewPassword, metRetypePassword);
        isPasswordShowing = false;
        isConfirmPasswordShowing = false;
        isNewPasswordShowing = false;
        metName.requestFocus();
        metPassword.setHint(getString(R.string.current_password));
        // Clearing is required because view mode puts a sample string in this field, and
        // updateProfile treats any non-empty password field as a request to change the password.
        metPassword.setText("");
        metNewPassword.setText("");
        metRetypePassword.setText("");

        // Enabling metTeam lets its clicks reach onClick, which opens the team spinner.
        metTeam.setEnabled(true);

        metTeam.setFloatingLabelText(getString(R.string.select_your_team));

        tvAccountDetails.setText(R.string.edit);

        tvAccountDetails.setText(R.string.edit_account_details);

        metName.requestFocus();

        // Puts focus and the keyboard on the name field; setEditIcons then swaps the left icons to
        // their edit-mode versions.
        Utils.showSoftKeyboard(this, metName);
        setEditIcons();
    }

    /**
     * Returns to view mode; it runs on the cancel button, after a successful save, when nothing
     * changed, and when the user declines a retry.
     */
    private void performCancelAction() {
        ViewUtils.show(llEdit, imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam);
        ViewUtils.hide(tvCancel, llNewPassword, llRetypePassword, btndoneEditing);
        ViewUtils.setFocusableInTouchMode(false, metName, metPhone, metPassword);
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword);
        metPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tvAccountDetails.setText(R.string.account_details);
        Utils.hideSoftKeyboard(this);
        setNormalIcons();
        metPassword.setHint(getString(R.string.password_hint));
        // In view mode the field holds a masked sample string, which performEditAction clears
        // before editing.
        metPassword.setText(getString(R.string.sample_password));
        metName.clearFocus();
        metPhone.clearFocus();
        metPassword.clearFocus();

        metTeam.setEnabled(false);

        metTeam.setFloatingLabelText(getString(R.string.team));

        // Name and phone are reloaded from fleetInfo, which discards any unsaved edits; after a
        // successful save they already hold the new values.
        if (fleetInfo != null) {
            metName.setText(fleetInfo.getName());
            metPhone.setText(fleetInfo.getPhone());
        }
        scrollProfile.smoothScrollTo(0, 0);
    }

    private void askUserToLogout() {
        getAppManager().logFirebaseEvent("task_list_action_icon_logout");
        // When isCachingRequired is true, only a not-connected snackbar is shown and no logout
        // dialog is offered.
        if (getAppManager().isCachingRequired(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), findViewById(R.id.rlParent), 0);
        } else {
            new OptionsDialog.Builder(this).listener(new OptionsDialog.Listener() {
                @Override
                public void performPositiveAction(int id, Bundle args) {
                    // When the device is online and Realm still holds pending tasks, those are
                    // synced with the logout tag instead of logging out here; in every other case
                    // the logout request goes out.
                    if (NetworkUtils.isDeviceOnline(ProfileActivity.this) && RealmOperations.isPending(ProfileActivity.this)) {
                        RealmOperations.syncPendingTask(ProfileActivity.this, false, "logout");
                    } else {
                        getAppManager().logFirebaseEvent("task_list_action_icon_logout_yes");
                        performLogoutAction(ProfileActivity.this);
                    }
                }

                @Override
                public void performNegativeAction(int id, Bundle args) {
                    getAppManager().logFirebaseEvent("task_list_action_icon_logout_no");
                }
            }).build().show();
        }
    }

    /**
     * Sends the access token to the logout endpoint; only a successful reply invalidates the
     * session, and a failure leaves the user logged in.
     */
    public void performLogoutAction(final Activity activity) {

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();
        RestClient.getApiInterface(activity).fleetLogout(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                getAppManager().invalidateSession(activity, false);
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same class-name key that render reads first, so a recreated screen
        // restores this fleetInfo.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back button through performBackAction, so it also returns the result
        // and respects the in-flight guard.
        performBackAction();
    }

    private void performBackAction() {
        // While an upload or edit is running, the user gets a wait message and the screen stays
        // open.
        if (isProfileUpdating) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), imgUserImage, 2);

        } else {
            Utils.hideSoftKeyboard(this);
            Bundle args = new Bundle();
            // The caller receives the possibly updated fleetInfo under the class-name key with
            // RESULT_OK.
            args.putParcelable(FleetInfo.class.getName(), fleetInfo);
            setResult(Activity.RESULT_OK, new Intent().putExtras(args));
            Transition.exit(this);
        }
    }

    /**
     * Results with any other code than RESULT_OK are ignored. Code 301 means the camera wrote into
     * imageUtils' own file. Code 302 means a gallery URI that must be copied into that file first.
     * Codes 508 and 530 return updated fleet info.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 301:
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("profile_image_camera");
                    break;
                case 302:
                    try {
                        // The gallery URI is copied into the ImageUtils file first, so compression
                        // reads the same file as it does after a camera capture; a read failure
                        // shows a snackbar and nothing is uploaded.
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        getAppManager().logFirebaseEvent("profile_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
                    }
                    break;
                case 508:
                case 530:
                    // Replaces fleetInfo with the object the child screen returns; 530 is the
                    // request code signupData uses when it opens VerificationActivity.
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    break;
            }
        }
    }

    private void compressAndSaveImageBitmap() {
        // A null path from compressImage means the image could not be read, so the user sees an
        // error and no upload happens.
        final String compressedPath = imageUtils.compressImage();
        if (compressedPath == null) {
            Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
        } else {
            // The preview is loaded from the local compressed file at once, before the upload
            // finishes, so the new picture shows even while the request is pending.
            Picasso.get().load(new File(compressedPath)).transform(new CircleTransform()).placeholder(R.mipmap.profile_placeholder).into(imgUserImage,
                    new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
            uploadProfilePic(compressedPath);
        }
    }

    /**
     * Shows the spinner and sets isProfileUpdating, then sends the compressed file as the
     * fleet_image part together with the token, timezone and device fields.
     */
    private void uploadProfilePic(final String userImage) {
        isProfileUpdating = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .addFile("fleet_image", new File(userImage))
                .build();
        RestClient.getApiInterface(this).uploadProfilePic(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                isProfileUpdating = false;
                loadingSpinner.setVisibility(View.GONE);
                // On success the server's image URL replaces the one in fleetInfo, and the
                // face-profile-image flag is set to 1, so the caller gets both back on exit.
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                fleetInfo.setFleet_image(universalPojo.getFleetImage());
                fleetInfo.setIs_face_profile_image(1);
            }

            @Override
            public void failure(APIError error) {
                isProfileUpdating = false;
                loadingSpinner.setVisibility(View.GONE);
                // A failure clears the busy state and offers a retry, which uploads the same
                // compressed path again; cancel just closes the dialog.
                new OptionsDialog.Builder(ProfileActivity.this)
                        .message(getString(R.string.failed_to_save_profile_text) + error.getMessage())
                        .positiveButton(R.string.retry_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int id, Bundle args) {
                                uploadProfilePic(userImage);
                            }

                            @Override
                            public void performNegativeAction(int id, Bundle args) {
                            }
                        }).build().show();
            }
        });
    }

    private void updateProfile() {
        Utils.hideSoftKeyboard(this);
        // Strips every character that is not a digit or a dot before validating, so "+1 (555)
        // 123-4567" becomes "15551234567".
        final String phone = Utils.get(metPhone).replaceAll("[^\\d.]", "");
        if (!Utils.isValidPhoneNumber(phone)) {
            Utils.setErrorOn(metPhone, getString(R.string.invalid_phone_number));
        } else {
            final String username = Utils.get(metName);
            // An empty name stops the save here; the error shown on the field comes from
            // Utils.isEmpty.
            if (Utils.isEmpty(metName, getString(R.string.required))) {
                return;
            }
            // The first element is sent as first_name, and the second, when present, as last_name;
            // with a single element last_name is sent empty.
            final String[] nameArray = Utils.splitViaFirstCharacter(username, ' ');
            final String firstName = nameArray[0];
            final String lastName = nameArray.length > 1 ? nameArray[1] : "";

            // Each change is measured against fleetInfo, and a team change counts only for fleets
            // that show teams.
            final boolean isNameChanged = !username.equals(Utils.assign(fleetInfo.getName()));
            final boolean isPhoneChanged = !phone.equals(Utils.assign(fleetInfo.getPhone()));
            final boolean isTeamChanged = fleetInfo.showTeam() && !fleetInfo.getSelectedTeam(this).equals(metTeam.getText().toString());

            String oldPassword = null, newPassword = null;
            // Typing in any one of the three password fields starts a password change, and from
            // then on all three are required.
            if (!metPassword.getText().toString().equals("") ||
                    !metNewPassword.getText().toString().equals("") ||
                    !metRetypePassword.getText().toString().equals("")) {

                if (Utils.areEmpty(metPassword, metNewPassword, metRetypePassword)) {
                    return;
                }

                oldPassword = Utils.get(metPassword);
                newPassword = Utils.get(metNewPassword);
                final String retypedPassword = Utils.get(metRetypePassword);
                // Rejects a new password that, once trimmed, equals the current password; every
                // password error is shown on the retype field.
                if (newPassword.trim().equals(oldPassword)) {
                    Utils.setErrorOn(metRetypePassword, getString(R.string.use_another_password));
                    return;
                }
                // The length check uses the untrimmed new password against
                // Constants.MINIMUM_PASSWORD_LENGTH.
                if (newPassword.length() < Constants.MINIMUM_PASSWORD_LENGTH) {
                    Utils.setErrorOn(metRetypePassword, getString(R.string.password_too_short));
                    return;
                }
                // Both the retype and the new password are trimmed before comparison, so
                // surrounding spaces do not cause a mismatch.
                if (!retypedPassword.trim().equals(newPassword.trim())) {
                    Utils.setErrorOn(metRetypePassword, getString(R.string.password_not_match));
                    return;
                }
                getAppManager().logFirebaseEvent("hamburger_password");
                getAppManager().logFirebaseEvent("hamburger_retype_password");
            } else if (!isPhoneChanged && !isNameChanged && !isTeamChanged) {
                performCancelAction();
                return;
            }
            // Set before the request so performBackAction blocks leaving until a success or
            // failure callback clears it.
            isProfileUpdating = true;

            if (isNameChanged) {
                getAppManager().logFirebaseEvent("hamburger_profile_edit_name");
            }

            if (isPhoneChanged) {
                getAppManager().logFirebaseEvent("hamburger_profile_edit_phone");
            }

            final CommonParams params;
            // The two parameter sets differ only by old_password and new_password, which are sent
            // only after the password checks have passed.
            if (oldPassword != null) {
                params = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("timezone", Dependencies.getTimeZoneInMinutes())
                        .add("device_type", Dependencies.getDeviceType(this))
                        .add("device_token", Dependencies.getDeviceToken(this))
                        .add("username", username)
                        .add("first_name", firstName)
                        .add("last_name", lastName)
                        .add("phone", phone)
                        .add("old_password", oldPassword)
                        .add("new_password", newPassword)
                        .add("team", metTeam.getText().toString().equals(getString(R.string.select_text)) ? getString(R.string.empty) : metTeam.getText())
                        .build();
            } else {
                params = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("timezone", Dependencies.getTimeZoneInMinutes())
                        .add("device_type", Dependencies.getDeviceType(this))
                        .add("device_token", Dependencies.getDeviceToken(this))
                        .add("username", username)
                        .add("first_name", firstName)
                        .add("last_name", lastName)
                        .add("phone", phone)
                        .add("team", metTeam.getText().toString().equals(getString(R.string.select_text)) ? getString(R.string.empty) : metTeam.getText())
                        .build();
            }

            RestClient.getApiInterface(this).editProfile(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // On success the new name, phone and team are copied into fleetInfo, the
                    // access token from the reply is stored, and performCancelAction then reloads
                    // the fields from fleetInfo and leaves edit mode.
                    final UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    isProfileUpdating = false;
                    fleetInfo.setName(username);
                    fleetInfo.setPhone(phone);
                    metName.setText(fleetInfo.getName());
                    metPhone.setText(fleetInfo.getPhone());
                    fleetInfo.setSelectedTeam(metTeam.getText().toString());

                    Dependencies.saveAccessToken(ProfileActivity.this, universalPojo.getAccessToken());
                    performCancelAction();
                }

                @Override
                public void failure(APIError error) {
                    Log.e("performSave: ", "hit fail");
                    isProfileUpdating = false;
                    // Retry runs updateProfile again, which re-reads the fields because they are
                    // still filled in; cancel drops the edits through performCancelAction.
                    new OptionsDialog.Builder(ProfileActivity.this)
                            .message(getString(R.string.failed_to_save_profile_text) + error.getMessage())
                            .positiveButton(R.string.retry_text)
                            .negativeButton(R.string.cancel_text)
                            .listener(new OptionsDialog.Listener() {
                                @Override
                                public void performPositiveAction(int id, Bundle args) {
                                    updateProfile();
                                }

                                @Override
                                public void performNegativeAction(int id, Bundle args) {
                                    performCancelAction();
                                }
                            }).build().show();
                }
            });
        }
    }

    /**
     * Edit-mode icon set; performEditAction applies it and performCancelAction swaps back to
     * setNormalIcons.
     */
    private void setEditIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone);
        imgLeftUser.setImageResource(R.drawable.ic_user);
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field);

        imgLeftTeam.setImageResource(R.drawable.team_icon);

    }

    private void setNormalIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone_light);
        imgLeftUser.setImageResource(R.drawable.ic_user_light);
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field_light);

        imgLeftTeam.setImageResource(R.drawable.team_icon_light);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // The Done key acts as a click on the done button, which reaches updateProfile through
        // onClick; returning false leaves the event unconsumed, so the framework still applies its
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btndoneEditing.performClick();
            return false;
        }
        return false;
    }


    /**
     * Requests the fleet's signup template, sending the fleet token, the numeric fleet id and a
     * mobile_device value of 1.
     */
    private void signupData() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("fleet_access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Utils.toInt(fleetInfo.getFleet_id()))
                .add("mobile_device", 1)
                .build();
        RestClient.getApiInterface(this).viewSignupFleet(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                SignupTemplateData signupTemplateData = response.toResponseModel(SignupTemplateData.class);
                // A null or empty item list shows a no-data snackbar; otherwise
                // VerificationActivity opens with request code 530, and its result reaches
                // onActivityResult.
                if (signupTemplateData.getSignup_template_items() != null && !signupTemplateData.getSignup_template_items().isEmpty()) {
                    Bundle bundle = new Bundle();
                    // fleetInfo takes the template's team-enabled flag before it is bundled, so
                    // the next screen sees the current value.
                    fleetInfo.setIsTeamenabled(signupTemplateData.isTeamEnabled());
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    bundle.putParcelableArrayList(UniversalPojo.class.getName(), signupTemplateData.getSignup_template_items());
                    bundle.putString(SignupTemplateData.class.getName(), signupTemplateData.getSignup_template_name());
                    // The true boolean under this class's name, along with is_editable, is passed
                    // to VerificationActivity in the same bundle as the template items and name.
                    bundle.putBoolean(ProfileActivity.class.getName(), true);
                    bundle.putBoolean("is_editable", signupTemplateData.isEditable());
                    Transition.transitForResult(ProfileActivity.this, VerificationActivity.class, 530, bundle);
                } else {
                    Utils.snackBar(ProfileActivity.this, getString(R.string.no_data_found), rlSignupdetails, 0);
                }
            }

            @Override
            public void failure(APIError error) {
                error.getMessage();
            }
        });
    }

    /**
     * Fetches the team list with the access token and passes it to setTeams; on failure the
     * spinner gets no adapter, and metTeam keeps the team set by render.
     */
    public void getTeamandTagsDetails() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build();

        RestClient.getApiInterface(this).getTeamTagsOnSignup(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(final CommonResponse response) {
                final UniversalPojo pojo = response.toResponseModel(UniversalPojo.class);
                setTeams(pojo);

            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private void setTeams(UniversalPojo pojo) {
        final ArrayList<String> dropdownList = pojo.getTeams();
        // The adapter is built over the same list that the selection listener and the matching
        // loop below index into, so their positions line up.
        spnTeams.setAdapter(new ArrayAdapter<>(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList));
        spnTeams.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Every spinner selection, including the one made programmatically below,
                // overwrites metTeam with the list entry.
                metTeam.setText(dropdownList.get(arg2));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Picks the entry that matches the current team, ignoring case and surrounding spaces, and
        // the last match wins; with no match the first entry is chosen. For example, with
        // ["North", "South"] and a saved team of " south ", the selection becomes 1.
        int selection = 0;
        for (int j = 0; j < dropdownList.size(); j++) {
            if (fleetInfo.getSelectedTeam(this).trim().equalsIgnoreCase(dropdownList.get(j).trim())) {
                selection = j;
            }
        }
        spnTeams.setSelection(selection);
    }
}
