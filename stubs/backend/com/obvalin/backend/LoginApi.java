// Part of the backend stand-in: log in with credentials or a stored session, reset a password, agree to the terms.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.INVALID_ACCESS_TOKEN;
import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.util.UUID;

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
                signupSession(state);
                return Reply.ok("Logged in successfully.", loginData(state));
            }
            if (!email.equalsIgnoreCase(state.email) || !password.equals(state.password)) {
                return Reply.error(SHOW_ERROR_MESSAGE, "The email or password is incorrect.");
            }
            state.newSession();
            return Reply.ok("Logged in successfully.", state.loginData());
        });
        backend.onOpen("/fleet_access_token_login", (Request request) -> {
            if (state.accessToken == null || !state.accessToken.equals(request.get("access_token"))) {
                return Reply.error(INVALID_ACCESS_TOKEN, "Your session has expired. Please log in again.");
            }
            return Reply.ok("Logged in successfully.", loginData(state));
        });
        backend.onOpen("/fleet_forgot_password_from_email", (Request request) -> {
            String email = request.get("email");
            if (email == null || email.trim().isEmpty()) return Reply.error(PARAMETER_MISSING, "Please enter your email.");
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
        if (state.signup != null && state.accessToken != null
                && state.accessToken.equals(state.signup.get("access_token").getAsString())) {
            return state.signup;
        }
        return state.fleet;
    }

    /** Hands the session to the signed-up agent. */
    static void signupSession(State state) {
        state.accessToken = UUID.randomUUID().toString();
        state.signup.addProperty("access_token", state.accessToken);
    }

    /** The login answer's data for the agent whose session is current. */
    static JsonObject loginData(State state) {
        JsonObject data = state.loginData();
        if (agent(state) == state.signup) {
            JsonArray fleets = new JsonArray();
            fleets.add(state.signup.deepCopy());
            data.add("fleet_info", fleets);
        }
        return data;
    }
}
