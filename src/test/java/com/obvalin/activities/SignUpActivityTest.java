/*
 * Drives the sign-up screen through its widgets, as a user would, under Robolectric. openSignUp
 * starts from the sign-in screen, and fill types all five fields and presses the button. The test
 * first submits one invalid field at a time and checks that field's error, and confirms that no
 * /fleet_signup request reached the fake server. It then picks a country in the picker and submits
 * valid data. Last, it checks the next screen, the request fields and the phone the server stored.
 * signUp and error are static so other tests can reach the OTP screen the same way.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends Hosted {

    /**
     * PASSWORD has eight characters, and the test expects it to pass the length check while the
     * five-character "short" fails.
     */
    static final String EMAIL = "new.agent@obvalin.example", PASSWORD = "newpass1";

    /** Opens the app and taps "sign up" on the sign-in screen. */
    static Activity openSignUp() {
        Host.signInScreen().findViewById(R.id.tvSignUp).performClick();
        // The test asserts that the activity this returns is a SignUpActivity.
        return Host.openStarted();
    }

    /**
     * Each call overwrites every field and then submits, so one call with a single bad value
     * checks just that field's error.
     */
    static void fill(Activity signUp, String name, String email, String phone, String password, String confirm) {
        ((EditText) signUp.findViewById(R.id.metName)).setText(name);
        ((EditText) signUp.findViewById(R.id.metEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.metPhone)).setText(phone);
        ((EditText) signUp.findViewById(R.id.metPassword)).setText(password);
        ((EditText) signUp.findViewById(R.id.metConfirmPassword)).setText(confirm);
        signUp.findViewById(R.id.btnSignUp).performClick();
    }

    /** Signs up a new agent from the app's start as a user does; returns the OTP screen. */
    static Activity signUp() {
        Activity signUp = openSignUp();
        // These are the values the test later shows pass every check: a seven-digit phone and
        // matching passwords.
        fill(signUp, "Sam Rider", EMAIL, "5550123", PASSWORD, PASSWORD);
        return Host.waitForStarted("the screen after signing up");
    }

    static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into the string "null" instead of throwing, so a
        // field without an error just fails the assertEquals.
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    @Test
    public void signingUpChecksTheFieldsTakesThePickedCountryAndOpensOtp() {
        Activity signUp = openSignUp();
        assertTrue(signUp instanceof SignUpActivity);

        // Only the name error is checked for the all-empty form.
        fill(signUp, "", "", "", "", "");
        assertEquals(signUp.getString(R.string.required), error(signUp, R.id.metName));
        // "new.agent@" has no domain part, so only the email should be refused.
        fill(signUp, "Sam Rider", "new.agent@", "5550123", PASSWORD, PASSWORD);
        assertEquals(signUp.getString(R.string.please_enter_valid_email_text), error(signUp, R.id.metEmail));
        // Two digits are expected to be too few for a phone number.
        fill(signUp, "Sam Rider", EMAIL, "55", PASSWORD, PASSWORD);
        assertEquals(signUp.getString(R.string.invalid_phone_number), error(signUp, R.id.metPhone));
        fill(signUp, "Sam Rider", EMAIL, "5550123", "short", "short");
        assertEquals(signUp.getString(R.string.password_too_short), error(signUp, R.id.metPassword));
        fill(signUp, "Sam Rider", EMAIL, "5550123", PASSWORD, "other-pass");
        assertEquals(signUp.getString(R.string.password_not_match), error(signUp, R.id.metConfirmPassword));
        // None of the five invalid submissions may reach the server.
        assertTrue(backend.calls("/fleet_signup").isEmpty());

        signUp.findViewById(R.id.rlCountryCode).performClick();
        // The idle lets the fragment transaction commit, so the picker can be found by its
        // "COUNTRY_PICKER" tag.
        Host.idleFor(100);
        DialogFragment picker = (DialogFragment) ((AppCompatActivity) signUp).getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        // The picker's root view is expected to hold the search box at child 0 and the country
        // list at child 1.
        ViewGroup list = (ViewGroup) picker.getView();
        ((EditText) list.getChildAt(0)).setText("Germany");
        Host.idleFor(100);
        ListView countries = (ListView) list.getChildAt(1);
        // After filtering on "Germany", position 0 is the only match.
        countries.performItemClick(null, 0, 0);
        Host.idleFor(100);
        assertEquals("+49", ((TextView) signUp.findViewById(R.id.tvCountryCode)).getText().toString());

        fill(signUp, "Sam Rider", EMAIL, "5550123", PASSWORD, PASSWORD);
        Activity next = Host.waitForStarted("the screen after signing up");
        assertTrue(next instanceof OTPActivity);
        Backend.Request sent = backend.calls("/fleet_signup").get(0);
        assertEquals("+49", sent.get("country_code"));
        assertEquals("fcm-token-of-this-device", sent.get("device_token"));
        assertEquals("+495550123", backend.state.signup.get("phone").getAsString());
    }
}
