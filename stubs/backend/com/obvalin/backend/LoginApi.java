// Part of the backend stand-in: log in with credentials or a stored session, reset a password, agree to the terms.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.TaskApi.blank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

class LoginApi {

    LoginApi(Backend backend) {
        final State state = backend.state;
        backend.onOpen("/fleet_login", (Request request) -> {
            String email = request.get("email"), password = request.get("password");
            if (email == null || password == null) {
                return Reply.error(PARAMETER_MISSING, "Email and password are required.");
            }
            if (state.signup != null && email.equalsIgnoreCase(state.signup.get("email").getAsString())
                    && password.equals(state.signupPassword)) {
                state.newSession(state.signup);
                return Reply.ok("Logged in successfully.", state.loginData());
            }
            if (!email.equalsIgnoreCase(state.email) || !password.equals(state.password)) {
                return Reply.error(SHOW_ERROR_MESSAGE, "The email or password is incorrect.");
            }
            state.newSession();
            return Reply.ok("Logged in successfully.", state.loginData());
        });
        backend.onOpen("/fleet_access_token_login", (Request request) -> {
            if (!state.isCurrent(request.get("access_token"))) return Backend.expired();
            return Reply.ok("Logged in successfully.", state.loginData());
        });
        backend.onOpen("/fleet_forgot_password_from_email", (Request request) -> {
            String email = request.get("email");
            if (blank(email)) return Reply.error(PARAMETER_MISSING, "Please enter your email.");
            boolean known = email.trim().equalsIgnoreCase(state.email)
                    || state.signup != null && email.trim().equalsIgnoreCase(state.signup.get("email").getAsString());
            if (!known) return Reply.error(SHOW_ERROR_MESSAGE, "There is no account with this email.");
            return Reply.ok("A link to reset your password has been sent to " + email.trim() + ".");
        });
        backend.on("/update_fleet_consent", (Request request) -> {
            if (request.getInt("terms_and_conditions", 0) != 1) {
                return Reply.error(PARAMETER_MISSING, "Please agree to the terms and conditions.");
            }
            agent(state).addProperty("terms_and_conditions", 1);
            return Reply.ok("Thank you for agreeing to the terms and conditions.");
        });
    }

    /** The agent whose session is current: the signed-up one when it holds the session, else the registered one. */
    static JsonObject agent(State state) {
        JsonElement token = state.signup == null ? null : state.signup.get("access_token");
        return token != null && state.isCurrent(token.getAsString()) ? state.signup : state.fleet;
    }
}
