/*
 * Covers the screen where a new sign-up enters the code sent to the phone. It tests the local
 * check before any request, the server's answer to a wrong and a right code, resending, and
 * logging out. The shared type helper fills the four boxes with one character each.
 * signUpAndVerify chains the sign-up from SignUpActivityTest with the code the backend expects, so
 * other tests can start past this screen.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OTPActivityTest extends Hosted {

    /** Types the code into the four boxes; the last box sends it. */
    static void type(Activity otp, String code) {
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        // Boxes past the end of the code are cleared, so "12" fills the first two boxes and
        // empties the last two.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) otp.findViewById(boxes[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
    }

    /** Signs up and verifies the texted code as a user does; returns the verification screen. */
    static Activity signUpAndVerify(Backend backend) {
        Activity otp = SignUpActivityTest.signUp();
        // The backend's state holds the code it expects, so the right code is typed without
        // reading any message.
        type(otp, backend.state.signupOtp);
        return Host.waitForStarted("the screen after the code");
    }

    @Test
    public void theCodeIsCheckedInTheBoxesThenByTheServerThenVerificationOpens() {
        final Activity otp = SignUpActivityTest.signUp();
        otp.findViewById(R.id.btnVerify).performClick();
        // A short idle lets the snackbar and the focus change appear before they are checked.
        Host.idleFor(100);
        assertTrue(snackbars(otp).contains(otp.getString(R.string.verification_code_field_required)));
        assertTrue(otp.findViewById(R.id.etOTP1).hasFocus());
        // Empty boxes are refused on the phone, so no verification request reaches the server.
        assertTrue(backend.calls("/verify_fleet_signup_otp").isEmpty());

        // The wrong code only has to differ from the expected one: 2222 when the expected code is
        // 1111, otherwise 1111.
        String wrong = backend.state.signupOtp.equals("1111") ? "2222" : "1111";
        type(otp, wrong);
        Host.waitFor("the server's refusal", () -> snackbars(otp).contains("The code is not correct."));
        // A refused code opens no new screen.
        assertNull(Host.openStarted());

        type(otp, backend.state.signupOtp);
        Activity next = Host.waitForStarted("the screen after the code");
        assertTrue(next instanceof VerificationActivity);
        assertEquals(3, backend.state.signup.get("registration_status").getAsInt());
    }

    @Test
    public void resendingTheCodeShowsTheServersMessage() {
        final Activity otp = SignUpActivityTest.signUp();
        otp.findViewById(R.id.tvResendOTP).performClick();
        Host.waitFor("the server's message", () -> snackbars(otp).contains("A new code has been sent to +15550123."));
        assertEquals(1, backend.calls("/resend_signup_otp").size());
    }

    @Test
    public void loggingOutFromTheCodeScreenReturnsToSignIn() {
        Activity otp = SignUpActivityTest.signUp();
        otp.findViewById(R.id.tvLogout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming with the dialog's positive button carries out the logout.
        confirm.findViewById(R.id.btnPositive).performClick();

        Activity next = Host.waitForStarted("the screen after logging out");
        assertTrue(next instanceof LauncherActivity);
        assertTrue(next.findViewById(R.id.btnSignIn).isShown());
        // The stored access token becomes the empty string, and the backend no longer holds a
        // session.
        assertEquals("", Dependencies.getAccessToken(next));
        assertNull(backend.state.accessToken);
    }
}
