// Part of the backend stand-in: what runs beside the tasks - the agent's uploaded path, video calls with customers
// (sessions, call states, recordings) and the replay of work the app queued while offline.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.Backend.TIME;
import static com.obvalin.backend.Backend.UTC;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;

public class RideApi {

    /** The call states the server keeps: the app's codes for answered, ended, rejected and not answered. */
    private static final String[] CALL_STATES = {"", "", "", "", "answered", "ended", "", "rejected", "", "", "not answered", "not answered"};

    RideApi(Backend backend) {
        final State state = backend.state;
        backend.on("/update_fleet_location", (Request request) -> {
            JsonArray points;
            try {
                points = JsonParser.parseString(request.get("location")).getAsJsonArray();
            } catch (RuntimeException e) {
                return Reply.error(PARAMETER_MISSING, "The locations are required.");
            }
            for (JsonElement element : points) {
                JsonObject fix = element.getAsJsonObject();
                if (!fix.has("lat") || !fix.has("lng")) return Reply.error(SHOW_ERROR_MESSAGE, "Each location needs lat and lng.");
            }
            for (JsonElement element : points) {
                JsonObject fix = element.getAsJsonObject();
                long time = fix.has("tm_stmp") ? fix.get("tm_stmp").getAsLong() : System.currentTimeMillis();
                JsonObject point = new JsonObject();
                point.addProperty("lat", fix.get("lat").getAsDouble());
                point.addProperty("lng", fix.get("lng").getAsDouble());
                point.addProperty("time", LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).format(TIME));
                state.path.add(point);
                state.fleet.addProperty("latitude", fix.get("lat").getAsString());
                state.fleet.addProperty("longitude", fix.get("lng").getAsString());
            }
            return Reply.ok("Location updated.");
        });
        backend.onTask("/generate_fleet_to_customer_opentok_session", (Request request, JsonObject task) -> {
            JsonObject call = newCall(state, task);
            JsonObject data = new JsonObject();
            for (String key : new String[]{"session_id", "token", "api_key", "call_log_id"}) data.add(key, call.get(key));
            return Reply.ok("Calling the customer.", data);
        });
        backend.on("/change_opentok_status", (Request request) -> {
            JsonObject call = call(state, "call_log_id", request.get("call_log_id"));
            if (call == null) return Reply.error(SHOW_ERROR_MESSAGE, "This call is over.");
            int status = request.getInt("opentok_status", -1);
            if (status < 0 || status >= CALL_STATES.length || CALL_STATES[status].isEmpty()) {
                return Reply.error(PARAMETER_MISSING, "A call state is required.");
            }
            call.addProperty("status", CALL_STATES[status]);
            if (request.get("call_duration") != null) call.addProperty("call_duration", request.get("call_duration"));
            return Reply.ok("Call " + CALL_STATES[status] + ".");
        });
        backend.on("/record_opentok_video_call", (Request request) -> {
            JsonObject call = call(state, "session_id", request.get("session_id"));
            if (call == null) return Reply.error(SHOW_ERROR_MESSAGE, "This call is over.");
            JsonObject recording = new JsonObject();
            recording.addProperty("video_id", String.valueOf(call.getAsJsonArray("recordings").size() + 1));
            recording.addProperty("archive_id", UUID.randomUUID().toString());
            recording.addProperty("recording", true);
            call.getAsJsonArray("recordings").add(recording);
            JsonObject data = new JsonObject();
            data.add("video_id", recording.get("video_id"));
            data.add("archive_id", recording.get("archive_id"));
            return Reply.ok("Recording started.", data);
        });
        backend.on("/stop_recording", (Request request) -> {
            for (JsonElement element : state.videoCalls) {
                for (JsonElement each : element.getAsJsonObject().getAsJsonArray("recordings")) {
                    JsonObject recording = each.getAsJsonObject();
                    if (recording.get("archive_id").getAsString().equals(request.get("archive_id"))
                            && recording.get("video_id").getAsString().equals(request.get("video_id"))) {
                        if (!recording.get("recording").getAsBoolean()) return Reply.error(SHOW_ERROR_MESSAGE, "This recording is already saved.");
                        recording.addProperty("recording", false);
                        return Reply.ok("Recording saved.");
                    }
                }
            }
            return Reply.error(SHOW_ERROR_MESSAGE, "No such recording.");
        });
        backend.onTask("/update_offline_data", (Request request, JsonObject task) -> {
            JsonObject queued;
            try {
                queued = JsonParser.parseString(request.get("data")).getAsJsonObject();
            } catch (RuntimeException e) {
                return Reply.error(PARAMETER_MISSING, "The offline changes are required.");
            }
            for (JsonElement element : list(queued, "statuses")) {
                JsonObject change = element.getAsJsonObject();
                int status = change.get("job_status").getAsInt();
                Reply badMove = TaskApi.badMove(task, status);
                if (badMove != null) return badMove;
                offline(TaskApi.setStatus(task, status, request, string(change, "reason")), change);
            }
            TaskApi.setCustomFields(task, list(queued, "custom_field"));
            JsonArray entries = new JsonArray();
            entries.addAll(list(queued, "notes"));
            entries.addAll(list(queued, "barcode"));
            for (JsonElement element : entries) {
                JsonObject change = element.getAsJsonObject();
                String type = change.get("type").getAsString();
                if (type.endsWith("_added")) {
                    offline(TaskApi.addHistory(task, type, change.get("data").getAsString(), request), change);
                    continue;
                }
                JsonArray history = task.getAsJsonArray("task_history");
                for (int i = 0; i < history.size(); i++) {
                    if (!history.get(i).getAsJsonObject().get("id").getAsString().equals(string(change, "id"))) continue;
                    if (type.endsWith("_deleted")) history.remove(i);
                    else history.get(i).getAsJsonObject().add("description", change.get("data"));
                    break;
                }
            }
            JsonObject data = new JsonObject();
            data.add("job_id", task.get("job_id"));
            return Reply.ok("Offline changes saved.", data);
        });
    }

    /**
     * The dispatcher books a taxi ride for the agent: the customer waits about 100 m north of where the
     * agent is, the ride is accepted and set for now; returns its job id.
     */
    public static long bookRide(Backend backend) {
        State state = backend.state;
        synchronized (state) {
            long id = NewTasksApi.nextId(state);
            String now = LocalDateTime.now().withNano(0).format(TIME);
            JsonObject ride = State.task(id, 0, TaskApi.ACCEPTED, now, now, "Sam Richter", "+15550166",
                    "Invalidenstrasse 50, 10115 Berlin", 52.5209, 13.4050, null);
            ride.addProperty("vertical", "1");
            JsonArray fields = ride.getAsJsonObject("fields").getAsJsonArray("custom_field");
            // The meter's unit and factor are the dispatcher's; the agent sets the destination.
            String[][] values = {{"distanceUnit", "km", "0"}, {"distanceConversionFactor", "0.001", "0"},
                    {"destinationAddress", "", "1"}, {"destinationLatitude", "", "1"}, {"destinationLongitude", "", "1"}};
            for (String[] value : values) fields.add(State.field(value[0], value[0], "Text", value[1], value[2]));
            state.tasks.add(ride);
            return id;
        }
    }

    private static JsonArray list(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    /** An entry the app queued offline keeps where and when the agent made it (local "yyyy-MM-dd HH:mm:ss"). */
    private static void offline(JsonObject entry, JsonObject change) {
        entry.addProperty("latitude", string(change, "latitude"));
        entry.addProperty("longitude", string(change, "longitude"));
        try {
            entry.addProperty("creation_datetime", LocalDateTime.parse(string(change, "timestamp"), TIME)
                    .atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(UTC));
        } catch (RuntimeException e) {
            // The time the server got it stands.
        }
    }

    /**
     * A customer calls the agent about a task: the server opens a call and returns the "message" of the push (flag 18)
     * that rings the agent's phone.
     */
    public static JsonObject callAgent(Backend backend, String jobId) {
        synchronized (backend.state) {
            JsonObject task = TaskApi.find(backend.state, jobId);
            JsonObject call = newCall(backend.state, task);
            JsonObject message = new JsonObject();
            message.addProperty("flag", 18);
            message.addProperty("message", "Video call from " + task.get("customer_username").getAsString());
            message.addProperty("date", LocalDateTime.now(ZoneOffset.UTC).format(UTC));
            message.add("job_id", task.get("job_id"));
            for (String key : new String[]{"session_id", "token", "api_key", "call_log_id"}) message.add(key, call.get(key));
            message.addProperty("vendor_id", "cust" + jobId);
            message.add("name", task.get("customer_username"));
            message.addProperty("image", "");
            message.addProperty("user_id", backend.state.fleet.get("user_id").getAsString());
            return message;
        }
    }

    private static JsonObject newCall(State state, JsonObject task) {
        JsonObject call = new JsonObject();
        call.addProperty("call_log_id", String.valueOf(state.videoCalls.size() + 1));
        call.add("job_id", task.get("job_id"));
        call.addProperty("session_id", "session-" + UUID.randomUUID());
        call.addProperty("token", UUID.randomUUID().toString());
        call.addProperty("api_key", "video-api-key");
        call.addProperty("status", "ringing");
        call.add("recordings", new JsonArray());
        state.videoCalls.add(call);
        return call;
    }

    private static JsonObject call(State state, String key, String value) {
        for (JsonElement element : state.videoCalls) {
            JsonObject call = element.getAsJsonObject();
            if (call.get(key).getAsString().equals(value)) return call;
        }
        return null;
    }
}
