// Part of the backend stand-in: task offers waiting for the agent (/get_new_tasks and the push that announces one; TaskApi's
// /change_job_status takes the answer), tasks got by scanning their barcode (/scan_tasks) and tasks the agent creates (/fleet_create_multiple_tasks).
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.Backend.TIME;
import static com.obvalin.backend.TaskApi.blank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An offer is one of the agent's tasks that is assigned and waits for an answer (HomeApi.isOffer); the tasks offered
 * together share their pickup_delivery_relationship. An offer may carry "accept_button" (0 acknowledge, 1 accept or
 * decline, 2 ok; 1 when absent), "offered_at" and "offer_expires_at" (epoch ms).
 */
public class NewTasksApi {

    /** An offer made this recently shows under "just now". */
    private static final long JUST_NOW_MS = 10 * 60 * 1000;

    NewTasksApi(Backend backend) {
        final State state = backend.state;
        seed(state, LocalDate.now().toString());
        backend.on("/get_new_tasks", (Request request) -> {
            LocalDate date = HomeApi.date(request.get("date"));
            if (date == null) return Reply.error(PARAMETER_MISSING, "Date is required.");
            JsonObject data = new JsonObject();
            data.add("new_tasks", newTasks(state, date.toString()));
            return Reply.ok("New tasks.", data);
        });
        backend.on("/scan_tasks", (Request request) -> {
            String barcode = request.get("barcode");
            if (blank(barcode)) return Reply.error(PARAMETER_MISSING, "Please scan a barcode");
            barcode = barcode.trim();
            for (int i = 0; i < state.unassigned.size(); i++) {
                JsonObject task = state.unassigned.get(i).getAsJsonObject();
                if (task.has("barcode") && barcode.equalsIgnoreCase(task.get("barcode").getAsString())) {
                    state.unassigned.remove(i);
                    state.tasks.add(task);
                    return Reply.ok("Task " + task.get("job_id").getAsString() + " is assigned to you");
                }
            }
            for (JsonElement element : state.tasks) {
                JsonObject task = element.getAsJsonObject();
                if (task.has("barcode") && barcode.equalsIgnoreCase(task.get("barcode").getAsString())) {
                    return Reply.error(SHOW_ERROR_MESSAGE, "Task " + task.get("job_id").getAsString() + " is already assigned to you");
                }
            }
            return Reply.error(SHOW_ERROR_MESSAGE, "No task has the barcode " + barcode);
        });
        backend.on("/fleet_create_multiple_tasks", (Request request) -> {
            if (request.get("fleet_id") == null) return Reply.error(PARAMETER_MISSING, "The agent is missing.");
            if (!state.fleet.get("fleet_id").getAsString().equals(request.get("fleet_id"))) {
                return Reply.error(SHOW_ERROR_MESSAGE, "Tasks can only be created for the signed-in agent.");
            }
            int layout = request.getInt("layout_type", 0);
            List<JsonObject> points = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            try {
                if (layout == 1 || layout == 2) {
                    add(points, types, request.get("appointments"), layout == 1 ? 3 : 2);
                } else {
                    add(points, types, request.get("pickups"), 0);
                    add(points, types, request.get("deliveries"), 1);
                }
            } catch (RuntimeException e) {
                return Reply.error(PARAMETER_MISSING, "The tasks could not be read.");
            }
            if (points.isEmpty()) return Reply.error(PARAMETER_MISSING, "Add at least one task.");
            List<JsonObject> created = new ArrayList<>();
            long id = nextId(state);
            for (int i = 0; i < points.size(); i++) {
                JsonObject point = points.get(i);
                int type = types.get(i);
                boolean appointment = type == 2 || type == 3;
                String address = text(point, "address");
                if (address.isEmpty()) return Reply.error(SHOW_ERROR_MESSAGE, "Address is required.");
                LocalDateTime start = time(text(point, appointment ? "start_time" : "time"));
                LocalDateTime end = appointment ? time(text(point, "end_time")) : start;
                if (start == null || end == null) return Reply.error(SHOW_ERROR_MESSAGE, "Please pick a valid time.");
                if (appointment && !end.isAfter(start)) return Reply.error(SHOW_ERROR_MESSAGE, "The end time must be after the start time.");
                String name = text(point, "name");
                String template = text(point, "template_name");
                JsonObject task = State.task(id + i, type, 0, start.format(TIME), end.format(TIME), name, text(point, "phone"),
                        address, number(point, "latitude"), number(point, "longitude"), template.isEmpty() ? null : template);
                task.addProperty("customer_email", text(point, "email"));
                task.addProperty("job_description", text(point, "description"));
                task.addProperty("pickup_delivery_relationship", String.valueOf(appointment ? id + i : id));
                task.addProperty("has_pickup", !appointment && types.contains(0) ? "1" : "0");
                created.add(task);
            }
            JsonArray ids = new JsonArray();
            for (JsonObject task : created) {
                state.tasks.add(task);
                ids.add(task.get("job_id").getAsLong());
            }
            JsonObject data = new JsonObject();
            data.add("job_ids", ids);
            return Reply.ok(created.size() == 1 ? "Task created." : created.size() + " tasks created.", data);
        });
    }

    /** The offers of a day ("yyyy-MM-dd") still open, each the tasks offered together, in the shape the app's NewTaskData reads. */
    static JsonArray newTasks(State state, String date) {
        takeBackExpired(state);
        List<JsonObject> offers = new ArrayList<>();
        for (JsonObject task : HomeApi.tasksOn(state, date)) {
            if (HomeApi.isOffer(task)) offers.add(task);
        }
        JsonArray groups = new JsonArray();
        for (List<JsonObject> group : HomeApi.byRelationship(offers).values()) {
            JsonArray tasks = new JsonArray();
            for (JsonObject task : group) tasks.add(asOffer(task));
            groups.add(tasks);
        }
        return groups;
    }

    /**
     * Offers a delivery to the agent now, as the dispatcher does, with a countdown of the given seconds (0: none);
     * returns the data of the push the server sends about it.
     */
    public static Map<String, String> offerTask(Backend backend, int acceptButton, int seconds) {
        State state = backend.state;
        synchronized (state) {
            long id = nextId(state);
            LocalDateTime soon = LocalDateTime.now().plusHours(1).withNano(0);
            String time = (soon.toLocalDate().equals(LocalDate.now()) ? soon : LocalDate.now().atTime(23, 59)).format(TIME);
            JsonObject task = State.task(id, 1, 0, time, time, "Noah Klein", "+15550177", "Sonnenallee 120, 12045 Berlin",
                    52.4790, 13.4400, "Parcel");
            setAccept(task, "1");
            task.addProperty("accept_button", acceptButton);
            task.addProperty("offered_at", System.currentTimeMillis());
            if (seconds > 0) task.addProperty("offer_expires_at", System.currentTimeMillis() + seconds * 1000L);
            state.tasks.add(task);
            JsonObject job = asOffer(task);
            JsonObject message = new JsonObject();
            message.addProperty("flag", 1);
            message.addProperty("job_id", id);
            message.addProperty("job_type", "1");
            message.addProperty("accept_button", acceptButton);
            message.addProperty("timer", seconds);
            message.addProperty("vertical", 0);
            message.addProperty("message", "New task: " + task.get("job_address").getAsString());
            message.addProperty("timestamp", LocalDateTime.now().withNano(0).format(TIME));
            message.addProperty("start_time", time);
            message.addProperty("end_address", task.get("job_address").getAsString());
            message.addProperty("cust_name", task.get("customer_username").getAsString());
            message.addProperty("m", job.get("m").getAsString());
            JsonArray jobs = new JsonArray();
            jobs.add(job);
            message.add("jobs", jobs);
            return Collections.singletonMap("message", message.toString());
        }
    }

    /** A pickup with its delivery on offer with a ten-minute countdown, and two parcels waiting to be scanned. */
    private static void seed(State state, String day) {
        JsonObject pickup = State.task(7001, 0, 0, day + " 17:00:00", day + " 17:00:00", "Corner Bakery", "+15550181",
                "Warschauer Strasse 33, 10243 Berlin", 52.5070, 13.4500, "Grocery");
        JsonObject delivery = State.task(7002, 1, 0, day + " 17:30:00", day + " 17:30:00", "Ben Hoffmann", "+15550182",
                "Boxhagener Strasse 70, 10245 Berlin", 52.5110, 13.4620, "Grocery");
        long now = System.currentTimeMillis();
        for (JsonObject task : new JsonObject[]{pickup, delivery}) {
            task.addProperty("pickup_delivery_relationship", "7001");
            setAccept(task, "1");
            task.addProperty("offered_at", now - 60 * 60 * 1000);
            task.addProperty("offer_expires_at", now + 10 * 60 * 1000);
            state.tasks.add(task);
        }
        state.unassigned.add(barcoded(State.task(8001, 1, 0, day + " 18:00:00", day + " 18:00:00", "Sara Koch", "+15550191",
                "Skalitzer Strasse 80, 10997 Berlin", 52.4990, 13.4310, "Parcel"), "PKG-8001"));
        state.unassigned.add(barcoded(State.task(8002, 1, 0, day + " 18:30:00", day + " 18:30:00", "Tom Braun", "+15550192",
                "Gneisenaustrasse 2, 10961 Berlin", 52.4920, 13.3930, "Parcel"), "PKG-8002"));
    }

    private static JsonObject barcoded(JsonObject task, String barcode) {
        task.addProperty("barcode", barcode);
        return task;
    }

    private static void setAccept(JsonObject task, String value) {
        for (JsonElement option : task.getAsJsonObject("fields").getAsJsonArray("app_optional_fields")) {
            if (option.getAsJsonObject().get("label").getAsString().equals("accept")) option.getAsJsonObject().addProperty("value", value);
        }
    }

    /** An offered task in the shape the app's NewTask reads: its answer buttons, "just now", the countdown left and its summary rows. */
    private static JsonObject asOffer(JsonObject task) {
        JsonObject offer = task.deepCopy();
        long now = System.currentTimeMillis();
        offer.remove("offered_at");
        offer.remove("offer_expires_at");
        offer.addProperty("accept_button", task.has("accept_button") ? task.get("accept_button").getAsInt() : 1);
        offer.addProperty("just_now", task.has("offered_at") && now - task.get("offered_at").getAsLong() < JUST_NOW_MS ? 1 : 0);
        offer.addProperty("time_left_in_seconds", task.has("offer_expires_at") ? Math.max(0, (task.get("offer_expires_at").getAsLong() - now) / 1000) : 0);
        StringBuilder summary = new StringBuilder("t_d|").append(text(task, "job_description"));
        for (JsonElement element : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject field = element.getAsJsonObject();
            summary.append('|').append(field.get("display_name").getAsString()).append('|').append(field.get("data").getAsString());
        }
        offer.addProperty("m", summary.toString());
        return offer;
    }

    /** Offers whose countdown ran out unanswered go back to the dispatcher, to be given to someone else. */
    private static void takeBackExpired(State state) {
        for (int i = state.tasks.size() - 1; i >= 0; i--) {
            JsonObject task = state.tasks.get(i).getAsJsonObject();
            if (task.has("offer_expires_at") && task.get("offer_expires_at").getAsLong() <= System.currentTimeMillis() && HomeApi.isOffer(task)) {
                state.unassigned.add(state.tasks.remove(i));
            }
        }
    }

    /** A job id no task has, on the agent's or the dispatcher's side. */
    static long nextId(State state) {
        long max = 0;
        for (JsonArray list : new JsonArray[]{state.tasks, state.unassigned}) {
            for (JsonElement task : list) max = Math.max(max, task.getAsJsonObject().get("job_id").getAsLong());
        }
        return max + 1;
    }

    /** The tasks of one kind the app sent as a JSON array text (none when absent). */
    private static void add(List<JsonObject> points, List<Integer> types, String json, int type) {
        if (blank(json)) return;
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            points.add(element.getAsJsonObject());
            types.add(type);
        }
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString().trim() : "";
    }

    private static double number(JsonObject object, String key) {
        try {
            return Double.parseDouble(text(object, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static LocalDateTime time(String text) {
        try {
            return LocalDateTime.parse(text, TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
