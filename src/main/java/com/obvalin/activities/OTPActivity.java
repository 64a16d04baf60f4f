/*
 * Runs the one-time-code step of sign-in: a code typed across four fields is sent with the stored
 * access token and, if accepted, the app moves on into login. onCreate loads an optional
 * FleetInfo, then initData binds the views and setFilters attaches listeners that move focus
 * forward as text arrives and back on delete. Filling the last field clicks Verify, which goes
 * through validate and verifyOTP. On success, either the updated FleetInfo goes to LoginDataParser
 * or loginViaAccessToken runs a second request. Resend and logout each send their own request. The
 * clickable flags on Verify, Resend and Logout block new actions while a verify request is
 * running.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;

public class OTPActivity extends BaseActivity implements View.OnClickListener, Constants {

    private EditText etOTP1;
    private EditText etOTP2;
    private EditText etOTP3;
    private EditText etOTP4;
    private Button btnVerify;
    private TextView tvResndOTP, tvLogout;
    /**
     * Stays null if no bundle or extra exists. Whether it is non-null with a non-null name decides
     * which success path verifyOTP takes.
     */
    private FleetInfo fleetInfo;
    /**
     * These view ids are held as instance fields so onClick can compare them with if/else rather
     * than a switch.
     */
    private final int iVerify = R.id.btnVerify;
    private final int iResendOTP = R.id.tvResendOTP;
    private final String TAG = SubTaskActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        // Any exception while reading the extra is only printed, which leaves fleetInfo null. A
        // later verification success then goes to the access-token login path.
        try {
            Bundle bundle;
            // On a fresh start the FleetInfo comes from the launching intent. On recreation it is
            // read from the saved state bundle under the same key.
            if (savedInstanceState == null) {
                bundle = getIntent().getExtras();
            } else {
                bundle = savedInstanceState;
            }
            if (bundle != null) {
                fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // initData must run before setFilters, because setFilters uses the EditText fields that
        // initData assigns.
        initData();
        setFilters();
    }

    private void initData() {
        etOTP1 = (EditText) findViewById(R.id.etOTP1);
        etOTP2 = (EditText) findViewById(R.id.etOTP2);
        etOTP3 = (EditText) findViewById(R.id.etOTP3);
        etOTP4 = (EditText) findViewById(R.id.etOTP4);
        btnVerify = (Button) findViewById(R.id.btnVerify);
        tvResndOTP = (TextView) findViewById(R.id.tvResendOTP);
        tvLogout = (TextView) findViewById(R.id.tvLogout);
        // Only Verify and Resend get this activity as their click listener. tvLogout is only
        // switched clickable and unclickable around verification.
        Utils.setOnClickListener(this, btnVerify, tvResndOTP);
    }

    public void setFilters() {
        etOTP1.addTextChangedListener(new GenericTextWatcher(etOTP1));
        etOTP2.addTextChangedListener(new GenericTextWatcher(etOTP2));
        etOTP3.addTextChangedListener(new GenericTextWatcher(etOTP3));
        etOTP4.addTextChangedListener(new GenericTextWatcher(etOTP4));
        etOTP1.setOnKeyListener(new GenericKeyListener(etOTP1));
        etOTP2.setOnKeyListener(new GenericKeyListener(etOTP2));
        etOTP3.setOnKeyListener(new GenericKeyListener(etOTP3));
        etOTP4.setOnKeyListener(new GenericKeyListener(etOTP4));
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == iVerify) {
            validate();
        } else if (id == iResendOTP) {
            resendOTP();
        }
    }

    /**
     * The fields are checked from last to first. Each empty field shows the same snackbar and
     * overwrites focusView, so focus ends on the leftmost empty field. For example, if fields 2
     * and 4 are empty, two snackbars are shown and etOTP2 gets focus.
     */
    private void validate(){
        View focusView = null;
        boolean cancel = false;
        if (TextUtils.isEmpty(etOTP4.getText().toString())) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), Toast.LENGTH_SHORT);
            focusView = etOTP4;
            cancel = true;
        }
        if (TextUtils.isEmpty(etOTP3.getText().toString())) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), Toast.LENGTH_SHORT);
            focusView = etOTP3;
            cancel = true;
        }
        if (TextUtils.isEmpty(etOTP2.getText().toString())) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), Toast.LENGTH_SHORT);
            focusView = etOTP2;
            cancel = true;
        }
        if (TextUtils.isEmpty(etOTP1.getText().toString())) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), Toast.LENGTH_SHORT);
            focusView = etOTP1;
            cancel = true;
        }
        if (cancel) {
            // focusView is always set when cancel is true, because every branch that sets cancel
            // also assigns it.
            focusView.requestFocus();
        } else {
            verifyOTP();
        }
    }

    @Override
    public void onBackPressed() {
        // prevent back press
    }

    /**
     * Handles only the delete key: pressing it in an already empty field 2, 3 or 4 moves focus to
     * the field before it. Field 1 has no earlier field, so it falls to default.
     */
    private class GenericKeyListener implements View.OnKeyListener {

        private EditText editText;

        private GenericKeyListener(EditText view) {
            editText = view;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The switch uses the field passed to the constructor, not the v argument.
            switch (editText.getId()) {
                case R.id.etOTP2:
                    if (keyCode == KeyEvent.KEYCODE_DEL && etOTP2.getText().toString().trim().length() == 0) {
                        etOTP1.requestFocus();
                    }
                    break;
                case R.id.etOTP3:
                    if (keyCode == KeyEvent.KEYCODE_DEL && etOTP3.getText().toString().trim().length() == 0) {
                        etOTP2.requestFocus();
                    }
                    break;
                case R.id.etOTP4:
                    if (keyCode == KeyEvent.KEYCODE_DEL && etOTP4.getText().toString().trim().length() == 0) {
                        etOTP3.requestFocus();
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the key event unconsumed, so the field still handles the
            // delete itself.
            return false;
        }
    }

    /**
     * Moves focus forward once a field holds text and back once it is emptied. It works together
     * with GenericKeyListener, which covers delete on a field that is already empty.
     */
    private class GenericTextWatcher implements TextWatcher {

        private EditText editText;

        private GenericTextWatcher(EditText view) {
            editText = view;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // For example, typing into etOTP1 moves focus to etOTP2, and clearing etOTP3 moves
            // focus back to etOTP2.
            if (charSequence.length() >= 1) {
                switch (editText.getId()) {
                    case R.id.etOTP1:
                        etOTP2.requestFocus();
                        break;
                    case R.id.etOTP2:
                        etOTP3.requestFocus();
                        break;
                    case R.id.etOTP3:
                        etOTP4.requestFocus();
                        break;
                    case R.id.etOTP4:
                        // Filling the last field submits the code without a tap: focus is cleared,
                        // the keyboard is hidden, and Verify is clicked through validate.
                        etOTP4.clearFocus();
                        Utils.hideSoftKeyboard(OTPActivity.this);
                        // verifyOTP makes the button unclickable until the request fails, so text
                        // changes during a running request start no second call.
                        if (btnVerify.isClickable()) {
                            btnVerify.performClick();
                        }
                        break;
                    default:
                        break;
                }
            } else if (charSequence.length() == 0) {
                switch (editText.getId()) {
                    case R.id.etOTP2:
                        etOTP1.requestFocus();
                        break;
                    case R.id.etOTP3:
                        etOTP2.requestFocus();
                        break;
                    case R.id.etOTP4:
                        etOTP3.requestFocus();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private void verifyOTP() {
        // Verify, Resend and Logout stay unclickable until a failure callback turns them back on.
        // On success they are never turned back on here.
        btnVerify.setClickable(false);
        btnVerify.setText(R.string.verifying);
        tvResndOTP.setClickable(false);
        tvLogout.setClickable(false);
        // The code is the four fields joined in order 1 to 4. validate only checked that each
        // field is non-empty, not what characters it holds.
        String otp = etOTP1.getText().toString() + etOTP2.getText().toString() + etOTP3.getText().toString() + etOTP4.getText().toString();
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("otp", otp);
        builder.add("access_token", Dependencies.getAccessToken(this));
        Call<CommonResponse> responseCall = RestClient.getApiInterface(this).verifyOTP(builder.build().getMap());
        responseCall.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // When a named FleetInfo was passed in, it takes the registration status from the
                // response and goes to LoginDataParser. Otherwise the access token is used for a
                // full login.
                if (fleetInfo != null && fleetInfo.getName() != null) {
                    UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    fleetInfo.setRegistration_status(universalPojo.getRegistration_status());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    new LoginDataParser(OTPActivity.this).enBundleAndPassData(fleetInfo);
                } else {
                    loginViaAccessToken();
                }
            }

            @Override
            public void failure(APIError error) {
                // Restores the controls that verifyOTP disabled so the user can retry, resend or
                // log out.
                btnVerify.setClickable(true);
                btnVerify.setText(R.string.verify);
                tvResndOTP.setClickable(true);
                tvLogout.setClickable(true);
            }
        });
    }

    /**
     * Sends only the access token. On success the server's message is shown as a long snackbar,
     * and failure takes no action here.
     */
    private void resendOTP() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        Call<CommonResponse> responseCall = RestClient.getApiInterface(this).resendOTP(builder.build().getMap());
        responseCall.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Utils.snackBar(OTPActivity.this, commonResponse.getMessage(), Toast.LENGTH_LONG);
            }

            @Override
            public void failure(APIError error) {
            }
        });

    }

    public void logout(View view) {
        askUserToLogout();
    }

    /**
     * When isCachingRequired returns true, only a no-connection snackbar is shown and no dialog
     * opens, so logout is not offered.
     */
    private void askUserToLogout() {
        getAppManager().logFirebaseEvent("task_list_action_icon_logout");
        if (getAppManager().isCachingRequired(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), Toast.LENGTH_SHORT);
        } else {
            new OptionsDialog.Builder(this)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int action, Bundle extras) {
                            // A positive answer starts the logout request with this activity as
                            // the context.
                            performLogoutAction(OTPActivity.this);
                        }

                        @Override
                        public void performNegativeAction(int action, Bundle extras) {
                            getAppManager().logFirebaseEvent("task_list_action_icon_logout_no");
                        }
                    })
                    .build().show();
        }
    }

    /**
     * Posts the access token to the logout endpoint and invalidates the session only after the
     * server confirms. A failed request leaves the session as it is.
     */
    public void performLogoutAction(Activity context) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .build();
        Call<CommonResponse> responseCall = RestClient.getApiInterface(context).fleetLogout(commonParams.getMap());
        responseCall.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                getAppManager().invalidateSession(context, false);
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Second step after a verification success with no named FleetInfo. The latitude and longitude
     * sent are the LocationUtils static values read at call time, and the version is fixed at
     * "v2".
     */
    private void loginViaAccessToken() {
        Log.e(TAG, "loginViaAccessToken");
        CommonParams commonParams = new CommonParams.Builder()
                .add("device_type", Integer.toString(Dependencies.getDeviceType(this)))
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
                .add("version", "v2")
                .build();
        Call<CommonResponse> responseCall = RestClient.getApiInterface(this).fleetAccessTokenLogin(commonParams.getMap());
        responseCall.enqueue(getResponseResolver());
    }

    /**
     * The login data is saved before LoginDataParser parses it. Failure restores the same controls
     * as verifyOTP's failure, because they are still disabled from the verify request that led
     * here.
     */
    private ResponseResolver<CommonResponse> getResponseResolver() {
        Log.e(TAG,"getResponseResolver");
        return new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                LoginData loginData = commonResponse.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(OTPActivity.this, loginData);
                new LoginDataParser(OTPActivity.this).parseLoginData2(loginData);

            }

            @Override
            public void failure(APIError error) {
                btnVerify.setClickable(true);
                btnVerify.setText(R.string.verify);
                tvResndOTP.setClickable(true);
                tvLogout.setClickable(true);
            }
        };
    }

    private String parseCode(String message) {
        Pattern p = Pattern.compile("\\b\\d{4}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

}
