/*
 * Sends a password-reset request for the email typed in, or prefilled from the "email" argument,
 * and returns to sign-in once the user dismisses the success alert. One instance is kept in a
 * static field and handed out by getInstance. Arguments are attached to it only if it has none
 * yet, and setInstance can swap in another instance. The submit button acts as both trigger and
 * lock: it is made unclickable with a wait label while a request runs. The keyboard Done action
 * only clicks the button when it is clickable, so a second request cannot be sent while one is
 * pending.
 */
package com.obvalin.fragment.launcher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseFragmentX;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class ForgotPasswordFragment extends BaseFragmentX implements View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {

    private static final String TAG = "ForgotPasswordFragment";
    /**
     * Shared instance returned by getInstance; it lives beyond a single view, so its fields refer
     * to the last created view.
     */
    private static ForgotPasswordFragment forgotPasswordFragment;
    private final int iSubmit = R.id.btnSubmit;
    private EditText etEmail;
    private Button btnSubmit;
    private LauncherActivity activity;
    private boolean prefillPending;

    public ForgotPasswordFragment() {
    }

    public static ForgotPasswordFragment getInstance(final Bundle bundle) {
        if (forgotPasswordFragment == null) {
            forgotPasswordFragment = new ForgotPasswordFragment();
        }

        // Arguments are set only on the first call that brings a bundle; later bundles are ignored
        // once arguments exist.
        if (forgotPasswordFragment.getArguments() == null && bundle != null) {
            forgotPasswordFragment.setArguments(bundle);
        }

        return forgotPasswordFragment;
    }

    public static void setInstance(final Fragment fragment) {
        // The cast means only a ForgotPasswordFragment may be passed; any other Fragment throws
        // ClassCastException.
        forgotPasswordFragment = (ForgotPasswordFragment) fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        init(view);
    }

    private void init(final View rootView) {
        Log.e(TAG, "init");
        activity = (LauncherActivity) getActivity();

        final TextView tvInformationText = (TextView) rootView.findViewById(R.id.tvInformationText);
        final TextView tvForgotPasswordText = (TextView) rootView.findViewById(R.id.tvForgotPasswordText);

        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        etEmail.setOnEditorActionListener(this);
        // Set each time the view is created so the next onStart prefills the field once; later
        // starts leave the user's text alone.
        prefillPending = true;

        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!prefillPending) {
            return;
        }
        prefillPending = false;
        final Bundle bundle = getArguments();
        final String email = bundle.getString("email", "");
        // An argument that fails the email check leaves the field empty rather than showing an
        // invalid value.
        etEmail.setText(Utils.assign(Utils.isEmailValid(email) ? email : ""));
        Utils.adjustCursor(etEmail);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == iSubmit) {
            AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit");
            sendRequestToResetPassword();
        }
    }

    private void sendRequestToResetPassword() {
        // An invalid email never reaches the network; the error is shown on the field instead.
        if (Utils.isEmailValid(Utils.get(etEmail))) {
            performResetPasswordAction();
        } else {
            Utils.setErrorOn(etEmail, activity.getString(R.string.please_enter_valid_email_text));
        }
    }

    private void performResetPasswordAction() {
        // Locks the button before the request is queued so a double tap cannot send a second
        // request.
        lockVisibilityAccess(true);
        final ResponseResolver<CommonResponse> callback = new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                new AlertDialog.Builder(activity).message(commonResponse.getMessage()).listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(final int requestCode, final Bundle bundle) {
                        performBackAction();
                    }
                }).build().show();
                // The button keeps the done label and stays unclickable after success, so the
                // request cannot be repeated from this screen.
                btnSubmit.setText(R.string.done_capital_text);
            }

            @Override
            public void failure(final APIError error) {
                // Only a failure unlocks the button and restores the submit label, allowing
                // another attempt.
                lockVisibilityAccess(false);
            }
        };

        final CommonParams commonParams = new CommonParams.Builder()
                .add("email", Utils.get(etEmail))
                .build();
        RestClient.getApiInterface(activity).fleetForgotPassword(commonParams.getMap()).enqueue(callback);
    }

    private void lockVisibilityAccess(final boolean activateProgress) {
        btnSubmit.setText(activateProgress ? R.string.please_wait_text : R.string.submit);
        btnSubmit.setClickable(!activateProgress);
    }

    private void performBackAction() {
        activity.showSignInScreen(this, false);
    }

    @Override
    public void performPositiveAction(final int requestCode, final Bundle data) {
        switch (requestCode) {
            // Request code 606 retries the reset with the email currently in the field; other
            // codes are ignored.
            case 606:
                performResetPasswordAction();
                break;
        }
    }

    @Override
    public void performNegativeAction(final int requestCode, final Bundle data) {
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
        // Done is forwarded as a click only while the button is unlocked.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSubmit.isClickable()) {
            btnSubmit.performClick();
        }
        // Returning false leaves the default handling of the editor action in place.
        return false;
    }
}
