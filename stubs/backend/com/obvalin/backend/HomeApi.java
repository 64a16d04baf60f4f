// Part of the backend stand-in: the home screen's paths - the day's tasks, the month's counts, templates, duty, face check, travel path and support address.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.Backend.TIME;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class HomeApi {

    /** Task statuses that end a task: successful, failed, partial, declined, canceled. */
    static final List<Integer> COMPLETED = Arrays.asList(2, 3, 5, 8, 9);

    HomeApi(Backend backend) {
        final State state = backend.state;
        backend.on("/view_tasks_for_date", (Request request) -> {
            LocalDate date = date(request.get("date"));
            if (date == null) return Reply.error(SHOW_ERROR_MESSAGE, "Please pick a valid date.");
            boolean history = request.getInt("show_history", 0) == 1;
            boolean activeOnly = !history && TaskApi.flag(state.fleet, "is_active_task");
            JsonArray offers = NewTasksApi.newTasks(state, date.toString());
            List<JsonObject> routed = new ArrayList<>(), other = new ArrayList<>();
            for (JsonObject task : tasksOn(state, date.toString())) {
                if (isOffer(task)) continue;
                else if (activeOnly && isCompleted(task)) continue;
                else if (task.has("is_routed") && task.get("is_routed").getAsInt() == 1) routed.add(task);
                else other.add(task);
            }
            JsonObject data = new JsonObject();
            data.add("data", groups(other));
            JsonArray routedGroups = groups(routed);
            data.add("routed_tasks", routedGroups);
            data.add("new_tasks", offers);
            JsonArray polylines = new JsonArray();
            for (JsonElement group : routedGroups) polylines.add(encode(group.getAsJsonArray()));
            data.add("polylines", polylines);
            return Reply.ok("Tasks of the day.", data);
        });
        backend.on("/view_tasks", (Request request) -> {
            int month = request.getInt("month", 0), year = request.getInt("year", 0);
            if (month < 1 || month > 12 || year < 1) return Reply.error(PARAMETER_MISSING, "Month and year are required.");
            JsonArray days = new JsonArray();
            YearMonth yearMonth = YearMonth.of(year, month);
            for (int day = 1; day <= yearMonth.lengthOfMonth(); day++) {
                String date = yearMonth.atDay(day).toString();
                int total = 0, completed = 0;
                for (JsonObject task : tasksOn(state, date)) {
                    if (isOffer(task)) continue;
                    total++;
                    if (isCompleted(task)) completed++;
                }
                JsonObject count = new JsonObject();
                count.addProperty("date", date);
                count.addProperty("total_tasks", total);
                count.addProperty("completed_tasks", completed);
                count.addProperty("incomplete_tasks", total - completed);
                days.add(count);
            }
            return Reply.ok("Tasks of the month.", days);
        });
        backend.on("/get_templates", (Request request) -> {
            if (request.get("layout_type") == null) return Reply.error(PARAMETER_MISSING, "Layout type is required.");
            JsonElement names = state.templates.get(request.get("layout_type"));
            return Reply.ok("Templates.", names == null ? new JsonArray() : names.deepCopy());
        });
        backend.on("/change_fleet_status", (Request request) -> {
            int available = request.getInt("is_available", -1);
            if (available != 0 && available != 1) return Reply.error(PARAMETER_MISSING, "Availability is required.");
            state.fleet.addProperty("is_available", String.valueOf(available));
            return Reply.ok(available == 1 ? "You are on duty now." : "You are off duty now.");
        });
        backend.on("/authenticate_face_image", (Request request) -> {
            if (!request.files.containsKey("fleet_image")) return Reply.error(PARAMETER_MISSING, "A photo is required.");
            if (!TaskApi.flag(state.fleet, "face_authentication")) {
                return Reply.error(203, "Face authentication is turned off for you.");
            }
            if (!state.faceMatches) return Reply.error(202, "Your photo does not match your profile photo. ");
            return Reply.ok("Identity verified.");
        });
        backend.on("/get_fleet_history", (Request request) -> {
            LocalDate date = date(request.get("date"));
            if (date == null) return Reply.error(SHOW_ERROR_MESSAGE, "Please pick a valid date.");
            JsonArray points = new JsonArray();
            double metres = 0;
            long seconds = 0;
            JsonObject first = null, last = null;
            for (JsonElement element : state.path) {
                JsonObject point = element.getAsJsonObject();
                if (!point.get("time").getAsString().startsWith(date.toString())) continue;
                if (first == null) first = point;
                if (last != null) metres += distance(last, point);
                last = point;
                JsonObject latLng = new JsonObject();
                latLng.add("lat", point.get("lat"));
                latLng.add("lng", point.get("lng"));
                points.add(latLng);
            }
            if (first != null) {
                seconds = java.time.Duration.between(LocalDateTime.parse(first.get("time").getAsString(), TIME),
                        LocalDateTime.parse(last.get("time").getAsString(), TIME)).getSeconds();
            }
            int done = 0;
            for (JsonObject task : tasksOn(state, date.toString())) {
                if (task.get("job_status").getAsInt() == 2) done++;
            }
            JsonObject data = new JsonObject();
            data.addProperty("time_in_sec", seconds);
            data.addProperty("distance_in_metres", String.valueOf(Math.round(metres)));
            data.addProperty("completed_tasks", done);
            data.addProperty("distance_in", "KM");
            data.add("path_history", points);
            return Reply.ok("Travel history.", data);
        });
        backend.on("/get_support_email", (Request request) -> {
            JsonObject data = new JsonObject();
            if (state.supportEmail != null) data.addProperty("email", state.supportEmail);
            return Reply.ok("Support email.", data);
        });
    }

    /** The tasks dated on a day ("yyyy-MM-dd"): a delivery by its delivery time, others by their pickup or start time. */
    static List<JsonObject> tasksOn(State state, String date) {
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonElement element : state.tasks) {
            JsonObject task = element.getAsJsonObject();
            if (time(task).startsWith(date)) tasks.add(task);
        }
        tasks.sort(Comparator.comparing(HomeApi::time));
        return tasks;
    }

    /** An offer waits for the agent's answer: assigned, and the agent may accept or decline it. */
    static boolean isOffer(JsonObject task) {
        if (task.get("job_status").getAsInt() != 0 || !task.has("fields")) return false;
        for (JsonElement option : task.getAsJsonObject("fields").getAsJsonArray("app_optional_fields")) {
            JsonObject field = option.getAsJsonObject();
            if (field.get("label").getAsString().equals("accept")) {
                String value = field.get("value").getAsString();
                return value.equals("1") || value.equals("2");
            }
        }
        return false;
    }

    static boolean isCompleted(JsonObject task) {
        return COMPLETED.contains(task.get("job_status").getAsInt());
    }

    private static String time(JsonObject task) {
        String key = "1".equals(task.get("job_type").getAsString()) ? "job_delivery_datetime" : "job_pickup_datetime";
        return task.has(key) ? task.get(key).getAsString() : "";
    }

    /** Tasks grouped as the app shows them together (a pickup with its deliveries), each group in time order. */
    private static JsonArray groups(List<JsonObject> tasks) {
        JsonArray all = new JsonArray();
        for (List<JsonObject> group : byRelationship(tasks).values()) {
            JsonArray copies = new JsonArray();
            for (JsonObject task : group) copies.add(task.deepCopy());
            all.add(copies);
        }
        return all;
    }

    /** The key of the group a task is shown in: its pickup_delivery_relationship, else its own job id. */
    static String relationship(JsonObject task) {
        return task.has("pickup_delivery_relationship") ? task.get("pickup_delivery_relationship").getAsString() : task.get("job_id").getAsString();
    }

    /** Tasks by the group they are shown in, groups and their tasks in the order given. */
    static Map<String, List<JsonObject>> byRelationship(List<JsonObject> tasks) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject task : tasks) groups.computeIfAbsent(relationship(task), key -> new ArrayList<>()).add(task);
        return groups;
    }

    static LocalDate date(String text) {
        try {
            return text == null ? null : LocalDate.parse(text.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static double distance(JsonObject a, JsonObject b) {
        return metres(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(), b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
    }

    /** The great-circle distance between two points in metres. */
    static double metres(double fromLat, double fromLng, double toLat, double toLng) {
        double lat1 = Math.toRadians(fromLat), lat2 = Math.toRadians(toLat);
        double dLat = lat2 - lat1, dLng = Math.toRadians(toLng - fromLng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The route through a group's task points in the encoded polyline format. */
    private static String encode(JsonArray group) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (JsonElement element : group) {
            JsonObject task = element.getAsJsonObject();
            String where = "0".equals(task.get("job_type").getAsString()) ? "job_pickup_" : "job_";
            long lat = Math.round(task.get(where + "latitude").getAsDouble() * 1e5);
            long lng = Math.round(task.get(where + "longitude").getAsDouble() * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
