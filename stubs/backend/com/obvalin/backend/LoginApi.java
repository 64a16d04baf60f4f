// Part of the backend stand-in: log in with credentials or a stored session.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.INVALID_ACCESS_TOKEN;
import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;

import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

class LoginApi {

    LoginApi(Backend backend) {
        final State state = backend.state;
        backend.onOpen("/fleet_login", (Request request) -> {
            if (request.get("email") == null || request.get("password") == null) {
                return Reply.error(PARAMETER_MISSING, "Email and password are required.");
            }
            if (!request.get("email").equalsIgnoreCase(state.email) || !request.get("password").equals(state.password)) {
                return Reply.error(SHOW_ERROR_MESSAGE, "The email or password is incorrect.");
            }
            state.newSession();
            return Reply.ok("Logged in successfully.", state.loginData());
        });
        backend.onOpen("/fleet_access_token_login", (Request request) -> {
            if (state.accessToken == null || !state.accessToken.equals(request.get("access_token"))) {
                return Reply.error(INVALID_ACCESS_TOKEN, "Your session has expired. Please log in again.");
            }
            return Reply.ok("Logged in successfully.", state.loginData());
        });
    }
}
