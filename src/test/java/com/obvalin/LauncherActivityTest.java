/*
 * Tests of the launcher's splash, sign-in, stored-session, update-popup, terms, forgot-password
 * and session-ended paths, each against the fake backend that Hosted starts fresh for every test.
 * A test shapes the backend's state first, then drives the screens through Host and Screen
 * helpers. It checks what the agent sees and which calls the backend recorded. Screens the app
 * asks for are opened only when a test calls openStarted or waitForStarted, so an unopened Home
 * never runs by itself.
 */
package com.obvalin;

import static com.obvalin.Host.signIn;
import static com.obvalin.Host.signInScreen;
import static com.obvalin.Screen.dialog;
import static com.obvalin.Screen.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.appdata.Dependencies;
import com.obvalin.fragment.launcher.ForgotPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends Hosted {

    @Test
    public void withNoSessionTheSplashGivesWayToTheLoginScreen() {
        // Just after launch the splash logo is shown and the sign-in views are not yet inflated,
        // so the button lookup gives null.
        Activity launcher = Host.launch().get();
        assertNotNull(launcher.findViewById(R.id.imgSplashLogo));
        assertNull(launcher.findViewById(R.id.btnSignIn));

        // Running 1.1 s of posted and delayed main-thread work lets the splash hand over to the
        // sign-in form.
        Host.idleFor(1100);

        assertEquals(View.VISIBLE, launcher.findViewById(R.id.etEmail).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.etPassword).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btnSignIn).getVisibility());
    }

    @Test
    public void aStoredSessionSignsInAgainAndRefreshRetriesWhenTheServerIsDown() {
        // The first sign-in leaves a session with the app; stopping the backend makes the next
        // launch's attempt to reuse it fail.
        Host.logIn(backend);
        backend.stop();

        // The failed attempt shows the no-internet image and refresh button instead of the sign-in
        // form, which is never inflated.
        final Activity launcher = Host.launch().get();
        Host.waitFor("the refresh button", () -> launcher.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.imgNoInternet).getVisibility());
        assertNull(launcher.findViewById(R.id.btnSignIn));

        backend.resume();
        // The first sign-in's Home opened its new offers by itself; that screen is behind the agent now.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Refresh retries the stored-session sign-in, now against the resumed backend.
        launcher.findViewById(R.id.btnRefresh).performClick();
        Activity next = Host.waitForStarted("the screen after signing in");
        assertTrue(next instanceof HomeActivity);
        // The backend recorded one token-login call, the refresh's; the attempt made while it was
        // stopped is not among its calls.
        assertEquals(1, backend.calls("/fleet_access_token_login").size());
    }

    @Test
    public void anOptionalUpdateCanBeSkippedAndTheTermsAreAgreedToBeforeHome() {
        // An is_force of "0" marks the update as optional, and a terms_and_conditions of 0 marks
        // the terms as not yet agreed.
        backend.state.popup.addProperty("title", "New version");
        backend.state.popup.addProperty("text", "Version 2 is out.");
        backend.state.popup.addProperty("app_url", "https://apps.example/obvalin");
        backend.state.popup.addProperty("is_force", "0");
        backend.state.fleet.addProperty("terms_and_conditions", 0);
        Activity launcher = signInScreen();
        signIn(launcher, backend.state.email, backend.state.password);

        Dialog update = dialog();
        assertEquals("Version 2 is out.", ((TextView) update.findViewById(R.id.tvMessage)).getText().toString());
        // Skipping with the negative button lets sign-in go on to the terms dialog.
        update.findViewById(R.id.btnNegative).performClick();

        Dialog terms = dialog();
        terms.findViewById(R.id.btnAction).performClick();
        // Tapping the action with the box unticked leaves the dialog showing; ticking the row
        // enables agreeing.
        assertTrue("the terms stay until the box is ticked", terms.isShowing());
        terms.findViewById(R.id.llCheckbox).performClick();
        terms.findViewById(R.id.btnAction).performClick();

        Activity next = Host.waitForStarted("the screen after the terms");
        assertTrue(next instanceof HomeActivity);
        // Agreeing sends "1" to the consent endpoint, and the backend's fleet keeps it as 1.
        assertEquals("1", backend.calls("/update_fleet_consent").get(0).get("terms_and_conditions"));
        assertEquals(1, backend.state.fleet.get("terms_and_conditions").getAsInt());
    }

    @Test
    public void aLoginThatCarriesNoUpdatePopupOpensHome() {
        // With no popup object in the login answer, sign-in goes straight to Home.
        backend.state.popup = null;
        Activity next = Host.logIn(backend);
        assertTrue(next instanceof HomeActivity);
    }

    @Test
    public void aForcedUpdateOnlyLeadsToTheStore() {
        backend.state.popup.addProperty("title", "New version");
        backend.state.popup.addProperty("text", "Please update to go on.");
        backend.state.popup.addProperty("app_url", "https://apps.example/obvalin");
        // With is_force "1" the dialog offers only the store link.
        backend.state.popup.addProperty("is_force", "1");
        Activity launcher = signInScreen();
        signIn(launcher, backend.state.email, backend.state.password);

        dialog().findViewById(R.id.btnAction).performClick();
        // The action button starts an ACTION_VIEW intent for app_url; taking it off the queue
        // leaves openStarted to find no other screen, so Home is never started.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://apps.example/obvalin", store.getDataString());
        assertNull(Host.openStarted());
    }

    @Test
    public void aSessionEndedOnTheServerLeadsBackToSignIn() {
        Host.logIn(backend);
        // Changing the backend's token makes the stored one stale, as if the agent had signed in
        // on another phone.
        backend.state.accessToken = "a-session-on-another-phone";

        final Activity launcher = Host.launch().get();
        Host.waitFor("the sign-in screen", () -> launcher.findViewById(R.id.btnSignIn) != null && launcher.findViewById(R.id.btnSignIn).isShown());
        // After the dialog is acknowledged the stored access token is empty and the refresh button
        // is hidden.
        dialog().findViewById(R.id.btnAction).performClick();
        assertEquals("", Dependencies.getAccessToken(launcher));
        assertEquals(View.GONE, launcher.findViewById(R.id.btnRefresh).getVisibility());
    }

    @Test
    public void signingInChecksTheFieldsShowsTheServersRefusalThenOpensHome() {
        final Activity launcher = signInScreen();
        EditText email = launcher.findViewById(R.id.etEmail), password = launcher.findViewById(R.id.etPassword);
        // Empty fields give the email error first; only with an email filled in does the password
        // error appear.
        signIn(launcher, "", "");
        assertEquals(launcher.getString(R.string.please_enter_username_text), String.valueOf(email.getError()));
        signIn(launcher, backend.state.email, "");
        assertEquals(launcher.getString(R.string.please_enter_password_text), String.valueOf(password.getError()));
        // Neither check reaches the backend, so no login call is recorded.
        assertTrue(backend.calls("/fleet_login").isEmpty());

        // A wrong password reaches the server, whose refusal text is shown as a snackbar.
        signIn(launcher, backend.state.email, "wrong-password");
        Host.waitFor("the server's refusal", () -> snackbars(launcher).contains("The email or password is incorrect."));
        assertEquals(launcher.getString(R.string.sign_in), ((TextView) launcher.findViewById(R.id.btnSignIn)).getText().toString());
        // After the refusal no screen was started, and the button reads sign in.
        assertNull(Host.openStarted());

        signIn(launcher, backend.state.email, backend.state.password);
        Activity next = Host.waitForStarted("the screen after signing in");
        assertTrue(next instanceof HomeActivity);
    }

    @Test
    public void forgotPasswordChecksTheEmailShowsTheServersAnswerAndReturnsToSignIn() {
        final Activity launcher = signInScreen();
        ((EditText) launcher.findViewById(R.id.etEmail)).setText("agent@");
        // "agent@" is not a valid email, so the forgot-password field does not take it over.
        launcher.findViewById(R.id.tvForgotPassword).performClick();
        // 600 ms of main-thread time lets the fragment switch finish before its view is read.
        Host.idleFor(600);
        View screen = ForgotPasswordFragment.getInstance(null).getView();
        EditText email = screen.findViewById(R.id.etEmail);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.llBack).getVisibility());
        assertEquals("an invalid email is not carried over", "", email.getText().toString());

        // Submitting an empty field sets the valid-email error without a call.
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals(launcher.getString(R.string.please_enter_valid_email_text), String.valueOf(email.getError()));
        // A well-formed but unknown email gets the server's refusal as a snackbar.
        email.setText("nobody@obvalin.example");
        screen.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor("the server's refusal", () -> snackbars(launcher).contains("There is no account with this email."));

        // A registered email brings the confirmation dialog quoting the address.
        email.setText(backend.state.email);
        screen.findViewById(R.id.btnSubmit).performClick();
        Dialog answer = dialog();
        assertEquals("A link to reset your password has been sent to " + backend.state.email + ".",
                ((TextView) answer.findViewById(R.id.tvMessage)).getText().toString());
        answer.findViewById(R.id.btnAction).performClick();
        // Acknowledging and letting 600 ms pass returns to sign-in: the back row is gone and the
        // sign-in button shows again.
        Host.idleFor(600);
        assertEquals(View.GONE, launcher.findViewById(R.id.llBack).getVisibility());
        assertTrue(launcher.findViewById(R.id.btnSignIn).isShown());
    }

    @Test
    public void theServerPickerStaysHiddenInRelease() {
        // On the sign-in screen the server name stays hidden while the version name shows.
        Activity launcher = signInScreen();
        assertEquals(View.GONE, launcher.findViewById(R.id.tvServerName).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.tvAppVersionName).getVisibility());
    }
}
