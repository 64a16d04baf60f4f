// Part of the backend stand-in: an agent signs up, verifies the texted code, sends the sign-up template with its files, and enters once the admin approves.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.TaskApi.blank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.util.Random;

class SignupApi {

    /** registration_status: 2 code to verify, 3 template to fill, 4 awaiting the admin, 7 approved, 1 registered. */
    static final int OTP = 2, TEMPLATE = 3, PENDING = 4, APPROVED = 7, REGISTERED = 1;

    private final Random random = new Random();

    SignupApi(final Backend backend) {
        final State state = backend.state;
        backend.onOpen("/fleet_signup", (Request request) -> {
            for (String key : new String[]{"name", "email", "phone", "country_code", "password"}) {
                if (blank(request.get(key))) {
                    return Reply.error(PARAMETER_MISSING, "Please fill in your " + key.replace('_', ' ') + ".");
                }
            }
            String email = request.get("email").trim();
            if (email.equalsIgnoreCase(state.email)
                    || state.signup != null && email.equalsIgnoreCase(state.signup.get("email").getAsString())) {
                return Reply.error(SHOW_ERROR_MESSAGE, "An account with this email already exists.");
            }
            if (request.get("password").length() < 6) {
                return Reply.error(SHOW_ERROR_MESSAGE, "The password must have at least 6 characters.");
            }
            state.signup = agent(request.get("name").trim(), email, request.get("country_code") + request.get("phone").trim());
            state.signupPassword = request.get("password");
            state.signupOtp = newCode();
            state.newSession(state.signup);
            JsonObject data = new JsonObject();
            data.addProperty("access_token", state.accessToken);
            data.add("fleet_info", state.signup.deepCopy());
            return Reply.ok("Your account is created. Enter the code we sent to your phone.", data);
        });
        backend.on("/verify_fleet_signup_otp", (Request request) -> {
            JsonObject agent = signedUp(state);
            if (agent == null) return Reply.error(SHOW_ERROR_MESSAGE, "There is no sign-up to verify.");
            if (request.get("otp") == null) return Reply.error(PARAMETER_MISSING, "Please enter the code.");
            if (status(agent) != OTP) return Reply.error(SHOW_ERROR_MESSAGE, "Your phone is verified already.");
            if (!request.get("otp").equals(state.signupOtp)) {
                return Reply.error(SHOW_ERROR_MESSAGE, "The code is not correct.");
            }
            agent.addProperty("registration_status", TEMPLATE);
            return Reply.ok("Your phone is verified.", status(agent, new JsonObject()));
        });
        backend.on("/resend_signup_otp", (Request request) -> {
            JsonObject agent = signedUp(state);
            if (agent == null || status(agent) != OTP) return Reply.error(SHOW_ERROR_MESSAGE, "There is no code to send.");
            state.signupOtp = newCode();
            return Reply.ok("A new code has been sent to " + agent.get("phone").getAsString() + ".");
        });
        backend.on("/submit_signup_template", (Request request) -> {
            JsonObject agent = LoginApi.agent(state);
            JsonArray sent;
            try {
                sent = JsonParser.parseString(request.get("fields")).getAsJsonArray();
            } catch (RuntimeException e) {
                return Reply.error(PARAMETER_MISSING, "The template's fields are missing.");
            }
            int status = status(agent);
            if (status != TEMPLATE && status != 6 && status != REGISTERED) {
                return Reply.error(SHOW_ERROR_MESSAGE, "Your details can't be changed now.");
            }
            JsonArray items = agent.getAsJsonArray("signup_template_data");
            for (JsonElement item : items) {
                JsonObject field = item.getAsJsonObject();
                String data = dataOf(sent, field.get("label").getAsString());
                if ("1".equals(string(field, "required")) && data.isEmpty()) {
                    return Reply.error(SHOW_ERROR_MESSAGE, "Please fill in " + field.get("display_name").getAsString() + ".");
                }
            }
            for (JsonElement item : items) {
                JsonObject field = item.getAsJsonObject();
                field.addProperty("fleet_data", dataOf(sent, field.get("label").getAsString()));
            }
            String team = request.get("team");
            if (team != null && !team.isEmpty()) agent.addProperty("team", team);
            if (status != REGISTERED) {
                agent.addProperty("registration_status", PENDING);
                agent.addProperty("fleet_signup_info", "Your details are with the admin for approval.");
            }
            return Reply.ok("Your details are sent.", status(agent, new JsonObject()));
        });
        backend.on("/upload_reference_images", (Request request) -> upload(backend, request, "ref_image"));
        backend.on("/upload_docs", (Request request) -> upload(backend, request, "ref_doc"));
        backend.on("/acknowledge_signup_verification", (Request request) -> {
            JsonObject agent = signedUp(state);
            if (agent == null || status(agent) != APPROVED) {
                return Reply.error(SHOW_ERROR_MESSAGE, "Your account is not approved yet.");
            }
            agent.addProperty("registration_status", REGISTERED);
            return Reply.ok("Welcome aboard.", state.loginData());
        });
    }

    /** A file part stored under the server's uploads, answered with its address under the same key. */
    private static Reply upload(Backend backend, Request request, String part) {
        String name = request.files.get(part);
        if (name == null) return Reply.error(PARAMETER_MISSING, "Please attach a file.");
        JsonObject data = new JsonObject();
        data.addProperty(part, backend.upload(name));
        return Reply.ok("The file is uploaded.", data);
    }

    /** The signed-up agent when it holds the session. */
    private static JsonObject signedUp(State state) {
        return LoginApi.agent(state) == state.signup ? state.signup : null;
    }

    private String newCode() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private static int status(JsonObject agent) {
        return agent.get("registration_status").getAsInt();
    }

    private static JsonObject status(JsonObject agent, JsonObject data) {
        data.addProperty("registration_status", status(agent));
        return data;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /** The data sent for a label, "" when none; an empty image or document list counts as none. */
    private static String dataOf(JsonArray sent, String label) {
        for (JsonElement element : sent) {
            JsonObject field = element.getAsJsonObject();
            if (label.equals(string(field, "label"))) {
                String data = string(field, "data");
                return data.equals("[]") ? "" : data;
            }
        }
        return "";
    }

    /** A new agent as sign-up makes it: the phone to verify, then the company's sign-up template to fill. */
    private static JsonObject agent(String name, String email, String phone) {
        JsonObject agent = State.agent("102", name, email, phone, OTP);
        agent.add("taxi_tasks", new JsonArray());
        agent.addProperty("fleet_signup", 1);
        agent.addProperty("is_team_enabled", 1);
        agent.addProperty("signup_template_name", "Driver documents");
        JsonArray template = new JsonArray();
        template.add(field("licence_number", "Licence number", "Text", "1", null));
        JsonObject vehicle = field("vehicle", "Vehicle", "Dropdown", "1", null);
        vehicle.add("dropdown", State.dropdown("Bicycle", "Car", "Van"));
        template.add(vehicle);
        template.add(field("smartphone", "I have a smartphone", "Checkbox", "0", "false"));
        template.add(field("equipment", "Equipment", "Checklist", "1",
                "[{\"id\":\"1\",\"value\":\"Helmet\",\"check\":\"false\"},{\"id\":\"2\",\"value\":\"Thermal bag\",\"check\":\"false\"}]"));
        template.add(field("photo_id", "Photo ID", "Image", "1", null));
        template.add(field("licence_scan", "Licence scan", "Document", "0", null));
        agent.add("signup_template_data", template);
        return agent;
    }

    private static JsonObject field(String label, String displayName, String type, String required, String data) {
        JsonObject field = State.field(label, displayName, type, data == null ? "" : data, "1");
        field.addProperty("required", required);
        return field;
    }
}
