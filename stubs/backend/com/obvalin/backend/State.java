// Part of the backend stand-in: the server's data for this run - one registered agent and what the calls change.
package com.obvalin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

public class State {

    /** The registered agent's credentials. */
    public String email = "agent@obvalin.example";
    public String password = "secret123";
    /** The session the last login handed out; null before any login. */
    public String accessToken;
    /** The agent as fleet_info, the shape the app's FleetInfo reads. */
    public final JsonObject fleet = agent("101", "Alex Agent", email, "+15550100", 1);
    /** An update popup the next login carries (title, text, app_url, is_force), or none. */
    public JsonObject popup = new JsonObject();
    /** The agent the app's sign-up created (fleet_info shape; its registration_status is the admin's to set), or null. */
    public JsonObject signup;
    /** That agent's password and the code last texted to its phone. */
    public String signupPassword, signupOtp;
    /** The agent's tasks in the shape the app's Task reads; the seed is dated today. */
    public final JsonArray tasks = new JsonArray();
    /** Template names of each layout type (the fleet's layout_type as key). */
    public final JsonObject templates = new JsonObject();
    /** The points the agent travelled (lat, lng, time "yyyy-MM-dd HH:mm:ss"), oldest first. */
    public final JsonArray path = new JsonArray();
    /** The support address the admin set, or null for none. */
    public String supportEmail = "help@obvalin.example";
    /** Whether the face check finds the agent in the next photo sent (no face matching here). */
    public boolean faceMatches = true;
    /** The code each task's customer holds for its start when the fleet has customer codes, by job id. */
    public final java.util.Map<String, String> customerOtps = new java.util.HashMap<>();
    /** The masked calls the server set up (job_id, from, to), oldest first. */
    public final JsonArray maskedCalls = new JsonArray();
    /** Tasks no agent has yet, each with the "barcode" on its parcel (NewTasksApi /scan_tasks). */
    public final JsonArray unassigned = new JsonArray();
    /** The agent's availability by day ("yyyy-MM-dd"): 96 quarter-hour statuses, 0 available, 1 unavailable; a day not set is available. */
    public final java.util.Map<String, int[]> availability = new java.util.HashMap<>();
    /** The teams an agent may be in. */
    public final JsonArray teams = new JsonArray();
    /** The fleet rights the agent asked for (right_type, comments), oldest first; the admin answers later. */
    public final JsonArray rightRequests = new JsonArray();
    /** The video calls between the agent and customers (call_log_id, job_id, session_id, status, recordings), oldest first. */
    public final JsonArray videoCalls = new JsonArray();

    State() {
        fleet.addProperty("is_active_task", 1);
        fleet.addProperty("is_create_task_enabled", 1);
        fleet.addProperty("is_scan_task_enabled", 1);
        fleet.addProperty("fleet_calendar__view_status", 1);
        fleet.addProperty("is_earnings_enabled", 1);
        fleet.addProperty("is_fugu_chat_enabled", 1);
        fleet.addProperty("fugu_token", "fugu-app-secret");
        seedAccount();
        seedTasks(java.time.LocalDate.now().toString());
    }

    private void seedTasks(String day) {
        tasks.add(task(2001, 0, 7, day + " 09:00:00", day + " 09:00:00", "Mia Becker", "+15550111", "Alexanderplatz 1, 10178 Berlin", 52.5219, 13.4132, "Grocery"));
        tasks.get(0).getAsJsonObject().addProperty("delivery_job_id", 2002);
        tasks.add(task(2002, 1, 0, day + " 10:30:00", day + " 10:30:00", "Jonas Weber", "+15550122", "Torstrasse 50, 10119 Berlin", 52.5290, 13.4010, "Grocery"));
        tasks.get(1).getAsJsonObject().addProperty("pickup_job_id", 2001);
        for (int i = 0; i < 2; i++) {
            tasks.get(i).getAsJsonObject().addProperty("related_job_type", i == 0 ? 2 : 1);
            tasks.get(i).getAsJsonObject().addProperty("related_job_count", 2);
        }
        tasks.add(task(2003, 1, 4, day + " 12:00:00", day + " 12:00:00", "Lena Fischer", "+15550133", "Kurfuerstendamm 21, 10719 Berlin", 52.5030, 13.3320, "Parcel"));
        TaskDetailApi.addDetails(tasks.get(2).getAsJsonObject());
        tasks.add(task(2004, 3, 2, day + " 14:00:00", day + " 15:00:00", "Paul Wagner", "+15550144", "Friedrichstrasse 100, 10117 Berlin", 52.5200, 13.3880, null));
        tasks.add(task(2005, 1, 0, day + " 16:00:00", day + " 16:00:00", "Emma Schulz", "+15550155", "Oranienstrasse 10, 10997 Berlin", 52.5010, 13.4180, "Parcel"));
        tasks.get(4).getAsJsonObject().getAsJsonObject("fields").getAsJsonArray("app_optional_fields").get(0).getAsJsonObject().addProperty("value", "1");
        JsonArray layout0 = new JsonArray();
        layout0.add("Grocery");
        layout0.add("Parcel");
        templates.add("0", layout0);
        double[][] points = {{52.5200, 13.4050}, {52.5219, 13.4132}, {52.5290, 13.4010}};
        for (int i = 0; i < points.length; i++) {
            JsonObject point = new JsonObject();
            point.addProperty("lat", points[i][0]);
            point.addProperty("lng", points[i][1]);
            point.addProperty("time", day + " 0" + (8 + i) + ":30:00");
            path.add(point);
        }
    }

    /** An agent in fleet_info shape with the settings every agent here starts with, off duty. */
    static JsonObject agent(String fleetId, String name, String email, String phone, int registrationStatus) {
        JsonObject agent = new JsonObject();
        agent.addProperty("fleet_id", fleetId);
        agent.addProperty("user_id", "1001");
        agent.addProperty("name", name);
        agent.addProperty("phone", phone);
        agent.addProperty("email", email);
        agent.addProperty("is_available", "0");
        agent.addProperty("call_tasks_as", "Task");
        agent.addProperty("registration_status", registrationStatus);
        agent.addProperty("layout_type", "0");
        agent.addProperty("battery_usage", 1);
        agent.addProperty("distancefactor", 1);
        agent.addProperty("terms_and_conditions", 1);
        agent.addProperty("is_tnc_enabled", 1);
        agent.addProperty("tnc_url", "http://127.0.0.1/terms");
        return agent;
    }

    /** A task of a type (0 pickup, 1 delivery, 3 appointment) and status; the contact is the pickup's for a pickup, else the customer's. */
    static JsonObject task(long id, int type, int status, String start, String end, String name, String phone,
                                   String address, double lat, double lng, String template) {
        JsonObject task = new JsonObject();
        String who = type == 0 ? "job_pickup_" : "customer_";
        String where = type == 0 ? "job_pickup_" : "job_";
        task.addProperty("job_id", id);
        task.addProperty("job_type", String.valueOf(type));
        task.addProperty("job_status", String.valueOf(status));
        task.addProperty("job_pickup_datetime", start);
        task.addProperty("job_delivery_datetime", end);
        task.addProperty("job_time", start);
        task.addProperty(type == 0 ? "job_pickup_name" : "customer_username", name);
        task.addProperty(who + "phone", phone);
        task.addProperty("customer_email", name.toLowerCase().replace(' ', '.') + "@mail.example");
        task.addProperty(type == 0 ? "job_pickup_address" : "job_address", address);
        task.addProperty(where + "latitude", String.valueOf(lat));
        task.addProperty(where + "longitude", String.valueOf(lng));
        task.addProperty("job_description", "Order " + id);
        task.addProperty("has_pickup", type == 0 ? "1" : "0");
        task.addProperty("pickup_delivery_relationship", String.valueOf(id < 2003 ? 2001 : id));
        task.addProperty("vertical", "0");
        JsonObject fields = new JsonObject();
        JsonArray options = new JsonArray();
        for (String label : new String[]{"accept", "arrived", "notes", "images", "signature"}) {
            options.add(option(label, label.equals("accept") ? "0" : "1"));
        }
        fields.add("app_optional_fields", options);
        JsonArray custom = new JsonArray();
        if (template != null) {
            JsonObject field = field("order_size", "Order size", "Text", "3 crates", "0");
            field.addProperty("template_id", template);
            custom.add(field);
        }
        fields.add("custom_field", custom);
        fields.add("ref_images", new JsonArray());
        task.add("fields", fields);
        task.add("task_history", new JsonArray());
        return task;
    }

    /** An option of a task's app_optional_fields, not required. */
    static JsonObject option(String label, String value) {
        JsonObject option = new JsonObject();
        option.addProperty("label", label);
        option.addProperty("value", value);
        option.addProperty("required", "0");
        return option;
    }

    /** A custom field as the app's CustomField reads it; app_side "1" lets the agent change it, "0" shows it only. */
    static JsonObject field(String label, String displayName, String type, String data, String appSide) {
        JsonObject field = new JsonObject();
        field.addProperty("label", label);
        field.addProperty("display_name", displayName);
        field.addProperty("data_type", type);
        field.addProperty("data", data);
        field.addProperty("app_side", appSide);
        return field;
    }

    /** A dropdown field's options: the values in order, with ids from 1. */
    static JsonArray dropdown(String... values) {
        JsonArray options = new JsonArray();
        for (int i = 0; i < values.length; i++) {
            JsonObject option = new JsonObject();
            option.addProperty("id", String.valueOf(i + 1));
            option.addProperty("value", values[i]);
            options.add(option);
        }
        return options;
    }

    /** The agent's account: schedule, vehicle, team, sign-up details and the rights the agent may ask for. */
    private void seedAccount() {
        fleet.addProperty("availability_days_limit", 7);
        fleet.addProperty("fleet_calendar__edit_status", 1);
        fleet.addProperty("transport_type", "1");
        fleet.addProperty("transport_desc", "Golf");
        fleet.addProperty("color", "Blue");
        fleet.addProperty("license", "B-OB 101");
        teams.add("North");
        teams.add("South");
        fleet.addProperty("is_team_enabled", 1);
        fleet.addProperty("team", "North");
        JsonArray rights = new JsonArray();
        String[] texts = {"Create tasks", "Edit my schedule"};
        for (int i = 0; i < texts.length; i++) {
            JsonObject right = new JsonObject();
            right.addProperty("right_type", i + 1);
            right.addProperty("right_text", texts[i]);
            rights.add(right);
        }
        fleet.add("fleet_rights", rights);
        fleet.addProperty("fleet_signup", 1);
        fleet.addProperty("signup_template_name", "Driver documents");
        fleet.addProperty("is_signup_editable", 1);
        JsonArray signup = new JsonArray();
        JsonObject licence = field("licence_number", "Licence number", "Text", "", "1");
        licence.addProperty("fleet_data", "DL-4471");
        signup.add(licence);
        fleet.add("signup_template_data", signup);
    }

    /** Hands out a new session token to the registered agent. */
    public String newSession() {
        return newSession(fleet);
    }

    /** Hands out a new session token to an agent (the registered or the signed-up one). */
    String newSession(JsonObject agent) {
        accessToken = UUID.randomUUID().toString();
        agent.addProperty("access_token", accessToken);
        return accessToken;
    }

    /** Whether a token is the current session's. */
    boolean isCurrent(String token) {
        return accessToken != null && accessToken.equals(token);
    }

    /** The login answer's data for the agent whose session is current, as LoginDataParser reads it; the rides are the registered agent's. */
    public JsonObject loginData() {
        JsonObject data = new JsonObject();
        JsonArray fleets = new JsonArray();
        JsonObject agent = LoginApi.agent(this).deepCopy();
        if (LoginApi.agent(this) == fleet) {
            JsonArray rides = new JsonArray();
            for (com.google.gson.JsonElement task : tasks) {
                JsonObject ride = task.getAsJsonObject();
                if (ride.has("vertical") && "1".equals(ride.get("vertical").getAsString()) && !HomeApi.isCompleted(ride)) rides.add(ride.deepCopy());
            }
            agent.add("taxi_tasks", rides);
        }
        fleets.add(agent);
        data.add("fleet_info", fleets);
        if (popup != null) data.add("popup", popup.deepCopy());
        return data;
    }
}
