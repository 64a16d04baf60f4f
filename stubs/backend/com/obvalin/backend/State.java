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
    public final JsonObject fleet = new JsonObject();
    /** An update popup the next login carries (title, text, app_url, is_force), or none. */
    public JsonObject popup = new JsonObject();

    State() {
        fleet.addProperty("fleet_id", "101");
        fleet.addProperty("user_id", "1001");
        fleet.addProperty("name", "Alex Agent");
        fleet.addProperty("phone", "+15550100");
        fleet.addProperty("email", email);
        fleet.addProperty("is_available", "0");
        fleet.addProperty("call_tasks_as", "Task");
        fleet.addProperty("registration_status", 1);
        fleet.addProperty("layout_type", "0");
        fleet.addProperty("battery_usage", 1);
        fleet.addProperty("distancefactor", 1);
        fleet.addProperty("terms_and_conditions", 1);
        fleet.addProperty("is_tnc_enabled", 1);
        fleet.addProperty("tnc_url", "http://127.0.0.1/terms");
        fleet.add("taxi_tasks", new JsonArray());
    }

    /** Hands out a new session token to the agent. */
    public String newSession() {
        accessToken = UUID.randomUUID().toString();
        fleet.addProperty("access_token", accessToken);
        return accessToken;
    }

    /** The login answer's data, as LoginDataParser reads it. */
    public JsonObject loginData() {
        JsonObject data = new JsonObject();
        JsonArray fleets = new JsonArray();
        fleets.add(fleet.deepCopy());
        data.add("fleet_info", fleets);
        data.add("popup", popup.deepCopy());
        return data;
    }
}
