/*
 * Runs the sign-up screen. It collects name, email, phone, password with confirmation, a country
 * dial code and a profile photo, then validates them locally. Before posting to fleetSignUp it
 * checks connectivity, Google Play Services and the presence of an FCM device token. The result of
 * those checks is kept in registrationStatus, so a token that arrives later through
 * onTokenReceived can resume the same attempt. On success the access token and a login_status flag
 * are saved, and the user is sent on to OTPActivity with the returned fleet info.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fcm.FCMTokenInterface;
import com.obvalin.fcm.MyFirebaseInstanceIdService;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.CircleTransform;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.io.File;
import java.io.IOException;

public class SignUpActivity extends BaseActivity implements View.OnClickListener, CountryPickerListener, TextView.OnEditorActionListener, FCMTokenInterface {

    /**
     * The view ids are private final ints set from R.id values, which lets onClick use them as
     * switch case labels.
     */
    private final int iSignIn = R.id.tvSignIn;
    private final int iProfile = R.id.profileRl;
    private final int iSignUP = R.id.btnSignUp;
    private final int iCountryCode = R.id.rlCountryCode;
    private final String TAG = SignUpActivity.class.getName();

    private EditText metName;
    private EditText metEmail;
    private ImageView profileImg;
    private EditText metPhone, metPassword, metConfirmPassword;
    private TextView tvCountryCode;
    /**
     * Created in onCreate; onClick rebuilds it with the same title and listener if the reference
     * is ever null.
     */
    private CountryPicker countryPicker;
    /**
     * A flag to control show/hide password text
     */
    private boolean isPasswordShowing = false, isConfirmPasswordShowing = false;
    private ImageUtils imageUtils;
    private TextView tvSignIn;
    private Button btnSignUp;
    /**
     * Holds the outcome of the last evaluateLoginStatus call. onTokenReceived retries sign-up only
     * while this equals NO_DEVICE_TOKEN, so a token arriving after a success or a different
     * failure does not start a second request.
     */
    private Constants.LoginStatus registrationStatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        metName = findViewById(R.id.metName);
        metEmail = findViewById(R.id.metEmail);
        profileImg = findViewById(R.id.profileImg);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        countryPicker = CountryPicker.newInstance("Select Country");  // dialog title
        countryPicker.setListener(this);

        // Prefills the dial code from the SIM's country; when no country can be read it falls back
        // to "+1".
        Country country = Country.getCountryFromSIM(this);
        tvCountryCode.setText(country != null ? country.getDialCode() : "+1");
        metPhone = findViewById(R.id.metPhone);
        metPassword = findViewById(R.id.metPassword);

        RelativeLayout profileLayout = findViewById(iProfile);

        metConfirmPassword = findViewById(R.id.metConfirmPassword);
        imageUtils = new ImageUtils(this);
        // Lets the keyboard's Done action on the last field submit the form through
        // onEditorAction.
        metConfirmPassword.setOnEditorActionListener(this);

        TextView tvTAndC = findViewById(R.id.tvTAndC);
        // The terms line is built from two separately coloured spans joined by a plain space, so
        // only the second part takes the accent colour.
        tvTAndC.append(getColoredString(getString(R.string.read_and_accept), ContextCompat.getColor(this, R.color.black_30)));
        tvTAndC.append(" ");
        tvTAndC.append(getColoredString(getString(R.string.t_and_c), ContextCompat.getColor(this, R.color.accent)));

        tvSignIn = findViewById(R.id.tvSignIn);
        tvSignIn.append(getColoredString(getString(R.string.have_an_account), ContextCompat.getColor(this, R.color.black_30)));
        // The leading space is part of the accent span, so the gap sits inside the coloured text
        // rather than in the grey one.
        tvSignIn.append(getColoredString(" " + getString(R.string.sign_in), ContextCompat.getColor(this, R.color.accent)));

        btnSignUp = findViewById(R.id.btnSignUp);

        // Extra top padding for the country code layout on API 21 and 22
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            LinearLayout countryLayout = findViewById(iCountryCode);
            // setPadding takes raw pixels, so this is 8px of top padding, not 8dp.
            countryLayout.setPadding(0, 8, 0, 0);
        }


        // One listener serves all five clickable views; onClick tells them apart by view id.
        Utils.setOnClickListener(this, tvSignIn, btnSignUp, tvTAndC, findViewById(iCountryCode), profileLayout);

        setPasswordListener();
        setConfirmPasswordListener();

    }

    /**
     * A tap on the password field flips isPasswordShowing. It swaps the trailing icon and switches
     * between a masked text variation and plain TYPE_CLASS_TEXT, which shows the characters.
     */
    private void setPasswordListener() {
        metPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end of the text after the input type has been
                // replaced.
                metPassword.setSelection(metPassword.getText().length());
            }
        });
    }

    /**
     * Same show/hide toggle as the password field, but with its own flag so the two fields switch
     * independently.
     */
    private void setConfirmPasswordListener() {
        metConfirmPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metConfirmPassword);
                    metConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isConfirmPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metConfirmPassword);
                    metConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metConfirmPassword.setSelection(metConfirmPassword.getText().length());
            }
        });
    }

    private void compressAndSaveImageBitmap() {
        // compressImage gives a file path, or null when nothing could be read; null shows a
        // snackbar and leaves the current picture unchanged.
        String imagePath = imageUtils.compressImage();
        if (imagePath == null) {
            Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }

        // Loads the compressed file into the avatar, cropped to a circle by CircleTransform, with
        // the placeholder shown until loading finishes.
        Picasso.get().load(new File(imagePath))
                .transform(new CircleTransform())
                .placeholder(R.mipmap.profile_placeholder)
                .into(profileImg, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception ex) {

                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled capture, are ignored, so the previous
        // image stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 301 matches the cameraRequestCode set in onClick. The captured photo is already
                // held by imageUtils, so it goes straight to compression.
                case 301:
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("profile_image_camera");
                    break;

                case 302:
                    try {
                        // A gallery pick is first copied from its content Uri into imageUtils. An
                        // IOException shows the same "could not read" snackbar as a failed
                        // compression and skips the analytics event.
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        getAppManager().logFirebaseEvent("profile_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
                    }
                    break;
            }
        }
    }

    /**
     * Wraps the whole string in one foreground colour span; for "Sign in" that covers indices 0 to
     * 7. SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge uncoloured.
     */
    public static Spannable getColoredString(String string, int color) {
        Spannable spannable = new SpannableString(string);
        spannable.setSpan(new ForegroundColorSpan(color), 0,
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iCountryCode:
                Utils.hideSoftKeyboard(this, tvCountryCode);
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance("Select Country");  // dialog title
                    countryPicker.setListener(this);
                }
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                break;

            case iProfile:
                Utils.hideSoftKeyboard(this);
                imageUtils.cameraRequestCode = 301;
                imageUtils.startCamera();
                break;

            case iSignIn:
                // The sign-in link does not open a new screen; it leaves this one the same way the
                // back button does.
                performBackAction();
                break;

            case iSignUP:
                attemptSignUp();
                break;

            case R.id.tvTAndC:
                Utils.redirectUserToUrl(this, getString(R.string.t_and_c_url));
                break;
        }
    }

    /**
     * Checks run in a fixed order: empty fields, email format, phone format, password length, then
     * password match. The first failure marks its own field and stops, so at most one error is set
     * per attempt. For example, passwords "secret12" and "secret13" of sufficient length pass the
     * length check but fail the match, and the error lands on the confirm field.
     */
    private void attemptSignUp() {
        if (Utils.areEmpty(metName, metEmail, metPhone, metPassword, metConfirmPassword))
            return;

        if (!Utils.isEmailValid(Utils.get(metEmail))) {
            Utils.setErrorOn(metEmail, getString(R.string.please_enter_valid_email_text));
            return;
        }
        else if (!Utils.isValidPhoneNumber(metPhone.getText().toString())) {
            Utils.setErrorOn(metPhone, getString(R.string.invalid_phone_number));
            return;
        }
        else if (Utils.get(metPassword).length() < Constants.MINIMUM_PASSWORD_LENGTH) {
            Utils.setErrorOn(metPassword, getString(R.string.password_too_short));
            return;
        }
        else if (!Utils.get(metPassword).equals(Utils.get(metConfirmPassword))) {
            Utils.setErrorOn(metConfirmPassword, getString(R.string.password_not_match));
            return;
        }
        registerUserOnServer();
    }

    private void performBackAction() {
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void registerUserOnServer() {
        // Hides the keyboard first, so the network dialog or error UI shown by the checks below is
        // not covered.
        Utils.hideSoftKeyboard(this);

        registrationStatus = evaluateLoginStatus();
        // Any non-SUCCESS status stops here with the button still active. The check itself has
        // already shown a dialog or snackbar, or registered for a token callback that may call
        // this method again.
        if (registrationStatus != Constants.LoginStatus.SUCCESS) {
            return;
        }

        // Disables the button and the sign-in link while the request is in flight. onEditorAction
        // also checks isClickable, so the Done key cannot send a duplicate request; failure()
        // restores all three.
        btnSignUp.setText(R.string.signing_up);
        btnSignUp.setClickable(false);
        tvSignIn.setEnabled(false);

        // country_code is read from the label text, so it is the dial code string shown there, for
        // example "+1".
        CommonParams params = new CommonParams.Builder()
                .add("name", Utils.get(metName))
                .add("phone", Utils.get(metPhone))
                .add("email", Utils.get(metEmail))
                .add("device_type", Dependencies.getDeviceType(this))
                .add("country_code", Utils.get(tvCountryCode))
                .add("password", Utils.get(metPassword))
                .add("device_token", Dependencies.getDeviceToken(this))
                .build();


        RestClient.getApiInterface(this).fleetSignUp(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                // The access token and login flag are saved before navigating, so the next screen
                // starts with them stored.
                Dependencies.saveAccessToken(SignUpActivity.this, pojo.getAccessToken());
                Prefs.with(SignUpActivity.this).save("login_status", true);
                getAppManager().logFirebaseEvent("signup_completed");
                Bundle bundle = new Bundle();
                bundle.putParcelable(FleetInfo.class.getName(), pojo.getFleet_info());
                Transition.transit(SignUpActivity.this, OTPActivity.class, bundle);
                // finishAffinity closes this activity and the ones below it in the task, so going
                // back from the OTP screen does not return to sign-up.
                finishAffinity();
            }

            @Override
            public void failure(APIError error) {
                btnSignUp.setText(R.string.sign_up);
                btnSignUp.setClickable(true);
                tvSignIn.setEnabled(true);
            }
        });

    }

    @Override
    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
        // Only the dial code is kept; the country name, ISO code and flag resource are not used.
        tvCountryCode.setText(dialCode);
        Utils.hideSoftKeyboard(this, tvCountryCode);
        countryPicker.dismiss();
    }

    /**
     * Returns the first precondition that fails, checked in order: network, Play Services, device
     * token. With no network, a dialog's Retry button reruns registerUserOnServer and Cancel does
     * nothing. With no token, this activity registers as the FCM callback so onTokenReceived can
     * continue later.
     */
    private Constants.LoginStatus evaluateLoginStatus() {
        Log.e(TAG, "evaluateLoginStatus");
        if (!NetworkUtils.isDeviceOnline(this)) {
            new OptionsDialog.Builder(this).message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int id, Bundle bundle) {
                            registerUserOnServer();
                        }

                        @Override
                        public void performNegativeAction(int id, Bundle bundle) {

                        }
                    }).build().show();
            return Constants.LoginStatus.NO_INTERNET;
        }
        if (!checkPlayServices()) {
            return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE;
        }
        // trim() makes a token made only of whitespace count as missing.
        if (Dependencies.getDeviceToken(this).trim().isEmpty()) {
            MyFirebaseInstanceIdService.setCallback(this, this);
            return Constants.LoginStatus.NO_DEVICE_TOKEN;
        }

        return Constants.LoginStatus.SUCCESS;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done submits only when the sign-up button is clickable, meaning no request is pending.
        // Either way the method returns false, which leaves the editor action marked as not
        // consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSignUp.isClickable()) {
            btnSignUp.performClick();
            return false;
        }
        return false;
    }

    @Override
    public void onTokenReceived(String deviceToken) {
        Log.e(TAG, "onDeviceTokenReceived");
        // The token is saved before the retry so evaluateLoginStatus finds it non-empty; without
        // this the retry would stop again at NO_DEVICE_TOKEN.
        Dependencies.saveDeviceToken(this, deviceToken);
        if (registrationStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) {
            registerUserOnServer();
        }
    }

    @Override
    public void onFailure() {
        // Does nothing once the activity is finishing. Otherwise it registers as the callback
        // again on the UI thread, so a later token can still resume sign-up.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyFirebaseInstanceIdService.setCallback(SignUpActivity.this, SignUpActivity.this);
            }
        });

    }

    /**
     * Checks whether Google Play Services is available, showing a resolution dialog or an error otherwise.
     *
     * @return true if Google Play Service is available otherwise false.
     */
    private boolean checkPlayServices() {
        // A user-resolvable error shows Google's own resolution dialog; any other error shows a
        // "device not supported" snackbar. Both cases return false, which stops sign-up at
        // PLAY_SERVICES_UNAVAILABLE.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 16061).show();
            } else {
                Utils.snackBar(this, getString(R.string.error_device_not_supported), 0);
            }
            return false;
        }
        return true;
    }


}
