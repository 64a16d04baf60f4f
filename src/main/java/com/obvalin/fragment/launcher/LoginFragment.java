/*
 * Drives the sign-in screen. It inflates the form, prefills saved credentials, checks that email
 * and password are filled, and passes them to the hosting LauncherActivity, which sends the
 * request. While a request runs, manageVisibilityAccess(true) locks the sign-in and sign-up
 * controls and changes the button label, and passing false undoes this. Non-release builds show a
 * server selector whose dialogs switch the app mode, including a manual scheme/host/port URL that
 * is saved with a device type and a sign-up flag. One shared instance lives in a static field
 * until setInstance replaces it.
 */
package com.obvalin.fragment.launcher;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.structure.BaseFragmentX;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

public class LoginFragment extends BaseFragmentX implements OnClickListener, OptionsDialog.Listener, OnEditorActionListener {

    /**
     * The shared instance returned by getInstance; setInstance overwrites it.
     */
    private static LoginFragment loginFragment;
    private final String TAG = LoginFragment.class.getSimpleName();

    private LauncherActivity activity;
    private TextView tvForgotPassword, tvSignUp, tvServer;
    private Button btnSignIn;
    /**
     * View ids held as final int fields with constant initializers, so they can serve as the case
     * labels in onClick.
     */
    private final int iSignIn = R.id.btnSignIn, iServer = R.id.tvServerName, iForgotPassword = R.id.tvForgotPassword, iSignUp = R.id.tvSignUp;
    private EditText etEmail, etPassword;
    private AlertDialog changeServerDialog;
    /**
     * Whether the password is currently shown as plain text; only the click listener from
     * setPasswordListener flips it.
     */
    private boolean isPasswordShowing = false;

    /**
     * Creates the shared fragment on the first call and returns that same object afterwards; no
     * locking is done.
     */
    public static LoginFragment getInstance() {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        return loginFragment;
    }

    /**
     * The cast throws ClassCastException for a fragment of any other type, and null clears the
     * field so the next getInstance builds a new fragment.
     */
    public static void setInstance(Fragment instance) {
        loginFragment = (LoginFragment) instance;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater infalter, ViewGroup container, Bundle savedInstanceState) {
        View rootView = infalter.inflate(R.layout.fragment_login, container, false);
        // init wires every view before the root is returned, so the view fields are all set once
        // onCreateView has run.
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        // Assumes the host is a LauncherActivity; this field supplies strings, preferences and the
        // sign-in call everywhere below.
        this.activity = (LauncherActivity) getActivity();
        TextView tvSignInText = (TextView) rootView.findViewById(R.id.tvSignInText);

        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        etPassword.setOnEditorActionListener(this);
        // These two calls run each time the view is created, so a device type or sign-up choice
        // saved from the manual dialog is overwritten when the screen is rebuilt.
        Dependencies.saveDeviceType(activity, 656);
        Dependencies.setSignupEnable(activity, true);
        Utils.bindFocusChangeListener(etEmail, etPassword);
        AppManager.getInstance().loadCredentials(activity, etEmail);
        btnSignIn = (Button) rootView.findViewById(R.id.btnSignIn);
        tvForgotPassword = (TextView) rootView.findViewById(R.id.tvForgotPassword);
        TextView tvAppVersionName = (TextView) rootView.findViewById(R.id.tvAppVersionName);
        tvAppVersionName.setText(activity.getString(R.string.version_text) + " " + Dependencies.getAppVersionName(activity));
        // The version label shows only in release builds, while the server selector below shows
        // only in non-release builds.
        tvAppVersionName.setVisibility(Config.isRelease() ? View.VISIBLE : View.GONE);
        tvServer = (TextView) rootView.findViewById(R.id.tvServerName);
        tvServer.setText(Config.getCurrentAppModeName(activity));
        tvServer.setOnClickListener(this);
        tvServer.setVisibility(Config.isRelease() ? View.GONE : View.VISIBLE);
        tvSignUp = (TextView) rootView.findViewById(R.id.tvSignUp);
        // Sign-up was just enabled above, so the link starts visible; the manual dialog can hide
        // it later.
        tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);
        // The link text is two spans appended to any text the layout already holds: the prompt in
        // a muted colour, then the action word in the accent colour.
        tvSignUp.append(getColoredString(getString(R.string.new_user), ContextCompat.getColor(activity, R.color.black_30)));
        tvSignUp.append(getColoredString(" " + getString(R.string.sign_up), ContextCompat.getColor(activity, R.color.accent)));
        // The server label's listener was set earlier, so all four clickable views end up in
        // onClick.
        Utils.setOnClickListener(this, btnSignIn, tvForgotPassword, tvSignUp);

        setPasswordListener();
    }

    @Override
    public void onClick(View view) {
        // Any id not matched falls through with no action.
        switch (view.getId()) {
            case iSignIn:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in");
                attemptLogin();
                break;
            case iServer:
                openChangeServerDialog();
                break;
            case iForgotPassword:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password");
                gotoForgotPasswordScreen();
                break;
            case iSignUp:
                Transition.startActivity(activity, SignUpActivity.class);
                break;
        }
    }

    private void openManualServerDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_manual_server, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        final EditText etScheme = (EditText) view.findViewById(R.id.etScheme);
        final EditText etHost = (EditText) view.findViewById(R.id.etHost);
        final EditText etPort = (EditText) view.findViewById(R.id.etPort);
        final EditText etDeviceType = (EditText) view.findViewById(R.id.etDeviceType);
        CheckBox cbSignup = (CheckBox) view.findViewById(R.id.cbSignup);
        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        TextView tvManualUrl = (TextView) view.findViewById(R.id.tvManualUrl);
        final TextView tvUrlError = (TextView) view.findViewById(R.id.tvUrlError);
        tvUrlError.setVisibility(View.GONE);

        // The fields start from the stored values, so pressing Done without edits keeps them.
        etDeviceType.setText(String.valueOf(Dependencies.getDeviceType(activity)));
        cbSignup.setChecked(Dependencies.isSignupEnabled(activity));

        // Since the dialog can't be cancelled, only Done or Cancel closes it.
        builder.setCancelable(false);
        if (!Utils.isEmpty(etScheme)) {
            tvManualUrl.setText(etScheme.getText());
        }
        final AlertDialog alertDialog = builder.create();

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The change-server list has already set the label to MANUAL, so cancelling
                // restores the name of the mode that is still stored.
                tvServer.setText(Config.getCurrentAppModeName(activity));
            }
        });

        View.OnClickListener doneClickListener;
        btnDone.setOnClickListener(doneClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty device type falls back to 656. Text that is not a number saves nothing
                // and leaves the dialog open.
                int deviceType;
                try {
                    deviceType = Utils.isEmpty(etDeviceType) ? 656 : Integer.valueOf(Utils.get(etDeviceType));
                } catch (NumberFormatException e) {
                    return;
                }
                String appMode = etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/";
                // The URL is stored under a fixed preference key before the mode is switched to
                // MANUAL.
                Prefs.with(getContext()).save("obvalin_app_manual_mode", appMode);
                Config.setAppMode(getContext(), Config.AppMode.MANUAL.name());
                Dependencies.saveDeviceType(activity, deviceType);
                Dependencies.setSignupEnable(activity, cbSignup.isChecked());
                // Refreshes the sign-up link right away from the flag that was just saved.
                tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);
                Log.e("app mode: ", appMode);

                alertDialog.dismiss();
            }
        });

        // Each of the three watchers hides the error label before an edit and rebuilds the preview
        // during it, using the same format as Done.
        etScheme.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etHost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        alertDialog.show();
        // Called after show so the host field is already in a displayed window when the keyboard
        // is requested.
        Utils.showSoftKeyboard(getActivity(), etHost);
    }

    /**
     * Lists every AppMode name as a single choice, with the current mode preselected. If the
     * current name matches none of them, index 0 is preselected.
     */
    private void openChangeServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        Config.AppMode[] appModeArray = Config.AppMode.values();
        int size = appModeArray.length;
        final String[] appModes = new String[size];
        int selectedIndex = 0;
        String currentAppModeName = Config.getCurrentAppModeName(activity);
        for (int i = 0; i < size; i++) {
            appModes[i] = appModeArray[i].name();
            // Exact string match, so the current mode name must equal an enum constant's name() to
            // be highlighted.
            if (currentAppModeName.equals(appModes[i])) {
                selectedIndex = i;
            }
        }

        builder.setSingleChoiceItems(appModes, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appMode = appModes[which];
                tvServer.setText(appMode);
                // Picking MANUAL does not change the stored mode here; that happens only when the
                // manual dialog's Done succeeds. Any other pick takes effect at once.
                if (appMode.equalsIgnoreCase("MANUAL")) {
                    changeServerDialog.dismiss();
                    openManualServerDialog();
                } else {
                    Config.setAppMode(activity, appMode);
                }
                changeServerDialog.dismiss();
            }
        });

        changeServerDialog = builder.create();
        changeServerDialog.show();
    }

    /**
     * forgot password functionality
     */
    private void gotoForgotPasswordScreen() {
        // Ignores the tap while the activity's flag is false; delayClickable is called before
        // navigating.
        if (!activity.forgotPasswordClickable) {
            return;
        }
        activity.delayClickable();
        Bundle bundle = new Bundle();

        // Passes the current email text, which may be empty, under the key email.
        bundle.putString("email", Utils.get(etEmail));
        activity.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(bundle));
    }

    /**
     * validate data for sign in by email
     */
    private void attemptLogin() {
        // Checks email before password and stops at the first empty field, so only that one is
        // reported.
        if (Utils.isEmpty(etEmail, activity.getString(R.string.please_enter_username_text))) {
            return;
        }

        if (Utils.isEmpty(etPassword, activity.getString(R.string.please_enter_password_text))) {
            return;
        }

        loginViaEmail();
    }

    /**
     * sign in request api
     */
    public void loginViaEmail() {
        Utils.hideSoftKeyboard(activity);
        // Locks the controls before handing over the credentials, so sign-in can't be tapped again
        // while the request is under way.
        manageVisibilityAccess(true);
        activity.loginViaEmailPassword(Utils.get(etEmail), Utils.get(etPassword));
    }

    /**
     * handles visibility of views while response come from server
     *
     * @param clickable true while a sign-in request is in progress
     */
    public void manageVisibilityAccess(boolean clickable) {
        // INVISIBLE rather than GONE keeps the forgot-password link's space, so the layout doesn't
        // shift during a request.
        Utils.setVisibility(clickable ? View.INVISIBLE : View.VISIBLE, tvForgotPassword);
        btnSignIn.setClickable(!clickable);
        tvSignUp.setEnabled(!clickable);
        btnSignIn.setText(clickable ? R.string.signing_in_text : R.string.sign_in);
    }

    @Override
    public void performPositiveAction(int requestCode, Bundle bundle) {
        // Only request code 605 retries sign-in; other codes do nothing.
        if (requestCode == 605) {
            loginViaEmail();
        }
    }

    @Override
    public void performNegativeAction(int requestCode, Bundle bundle) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action on the password field behaves like tapping sign-in, including
        // validation and the logged event.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btnSignIn.performClick();
        }
        // Returns false so the editor's default handling of the action also runs.
        return false;
    }

    /**
     * Colours the whole text with one span; EXCLUSIVE_EXCLUSIVE leaves text inserted at either
     * edge uncoloured. Empty text yields a zero-length span.
     */
    public static Spannable getColoredString(String text, int color) {
        Spannable word = new SpannableString(text);
        word.setSpan(new ForegroundColorSpan(color), 0, word.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }

    /**
     * Each tap on the password field swaps between masked and plain text. The end icon is the show
     * icon while masked and the hide icon while visible.
     */
    private void setPasswordListener() {
        etPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, etPassword);
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, etPassword);
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end of the text after the input type changes.
                etPassword.setSelection(etPassword.getText().length());
            }
        });
    }
}
