// Part of the backend stand-in: the agent's own paths - availability, weekly earnings, profile and vehicle, sign-up details, fleet rights and logout.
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AccountApi {

    /** The server's answer when the admin changed the agent's calendar rights. */
    static final int AVAILABILITY_STATUS_CHANGED = 207;
    /** Statuses of a task the agent has taken on and not finished: started, arrived, accepted. */
    private static final List<Integer> TAKEN = Arrays.asList(1, 4, 7);
    /** Task groups in one page of the weekly report. */
    private static final int PAGE = 10;

    AccountApi(final Backend backend) {
        final State state = backend.state;
        backend.on("/get_week_availablilty", (Request request) -> {
            LocalDate from = day(request.get("local_date_time"));
            if (from == null) return Reply.error(PARAMETER_MISSING, "The date is required.");
            if (flag(state, "fleet_calendar__view_status") != 1) return rightsChanged(state);
            JsonArray days = new JsonArray();
            for (int i = 0; i < flag(state, "availability_days_limit"); i++) days.add(day(state, from.plusDays(i)));
            JsonObject data = new JsonObject();
            data.add("days", days);
            data.addProperty("fleet_calendar__edit_status", flag(state, "fleet_calendar__edit_status"));
            return Reply.ok("Availability.", data);
        });
        backend.on("/set_day_availablilty", (Request request) -> {
            LocalDate date = day(request.get("local_date_time"));
            if (date == null || request.get("calendar_information_json") == null) {
                return Reply.error(PARAMETER_MISSING, "The day and its slots are required.");
            }
            if (flag(state, "fleet_calendar__view_status") != 1 || flag(state, "fleet_calendar__edit_status") != 1) {
                return rightsChanged(state);
            }
            int[] sent = new int[96];
            Arrays.fill(sent, -1);
            List<LocalDate> dates = new ArrayList<>();
            dates.add(date);
            try {
                for (JsonElement element : JsonParser.parseString(request.get("calendar_information_json")).getAsJsonArray()) {
                    JsonObject slot = element.getAsJsonObject();
                    String[] time = slot.get("slot_timming").getAsString().split(":");
                    int status = slot.get("available_status").getAsInt();
                    if (status != 0 && status != 1) return Reply.error(SHOW_ERROR_MESSAGE, "A slot can only be available or unavailable.");
                    sent[Integer.parseInt(time[0]) * 4 + Integer.parseInt(time[1]) / 15] = status;
                }
                String copies = request.get("copy_to_date_json");
                if (copies != null) {
                    boolean everyWeek = request.getInt("every_week_status", 0) == 1;
                    for (JsonElement element : JsonParser.parseString(copies).getAsJsonArray()) {
                        LocalDate copy = day(element.getAsJsonObject().get("local_date_time").getAsString());
                        for (int week = 0; week < (everyWeek ? 52 : 1); week++) dates.add(copy.plusWeeks(week));
                    }
                }
            } catch (RuntimeException e) {
                return Reply.error(PARAMETER_MISSING, "The slots or the days to repeat them on can't be read.");
            }
            for (LocalDate each : dates) {
                int[] slots = state.availability.computeIfAbsent(each.toString(), k -> new int[96]);
                for (int i = 0; i < 96; i++) if (sent[i] >= 0) slots[i] = sent[i];
            }
            return Reply.ok("Your availability is saved.");
        });
        backend.on("/fetch_fleet_weekly_job_report", (Request request) -> {
            LocalDate from = day(request.get("start_date"));
            int days = request.getInt("num_of_days", 0), offset = request.getInt("offset", 0);
            if (from == null || days < 1) return Reply.error(PARAMETER_MISSING, "The start date and number of days are required.");
            JsonArray report = new JsonArray();
            Map<String, JsonArray> groups = new LinkedHashMap<>();
            double total = 0;
            for (int i = 0; i < days; i++) {
                LocalDate date = from.plusDays(i);
                double dayTotal = 0;
                for (JsonObject task : HomeApi.tasksOn(state, date.toString())) {
                    if (task.get("job_status").getAsInt() != 2) continue;
                    JsonObject earned = TaskApi.report(state, task);
                    dayTotal += Double.parseDouble(earned.get("total_fields").getAsString());
                    groups.computeIfAbsent(HomeApi.relationship(task), k -> new JsonArray()).add(weekTask(task, date, earned));
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("day", date.getDayOfWeek().toString().substring(0, 1));
                entry.addProperty("date", String.valueOf(date.getDayOfMonth()));
                entry.addProperty("total", Math.round(dayTotal * 100) / 100.0);
                report.add(entry);
                total += dayTotal;
            }
            List<JsonArray> all = new ArrayList<>(groups.values());
            JsonArray page = new JsonArray();
            for (int i = Math.max(offset, 0); i < Math.min(all.size(), offset + PAGE); i++) page.add(all.get(i));
            JsonObject data = new JsonObject();
            data.addProperty("week_total", TaskApi.money(total));
            data.addProperty("offset", offset + PAGE < all.size() ? offset + PAGE : -1);
            data.add("week_report", report);
            data.add("week_tasks", page);
            return Reply.ok("Earnings.", data);
        });
        backend.on("/edit_profile_information2", (Request request) -> {
            JsonObject agent = LoginApi.agent(state);
            if (request.files.containsKey("fleet_image")) {
                String url = backend.url() + "fleet_images/" + request.files.get("fleet_image");
                agent.addProperty("fleet_image", url);
                agent.addProperty("is_face_profile_image", 1);
                JsonObject data = new JsonObject();
                data.addProperty("fleetImage", url);
                return Reply.ok("Your photo is saved.", data);
            }
            if (request.get("transport_type") != null) {
                int type = request.getInt("transport_type", -1);
                if (type < 0 || type > 6) return Reply.error(SHOW_ERROR_MESSAGE, "Please pick a vehicle type.");
                agent.addProperty("transport_type", String.valueOf(type));
                for (String key : new String[]{"transport_desc", "license", "color"}) {
                    agent.addProperty(key, request.get(key) == null ? "" : request.get(key));
                }
                return Reply.ok("Your vehicle is saved.");
            }
            String name = request.get("username"), phone = request.get("phone"), team = request.get("team");
            if (blank(name) || phone == null) return Reply.error(PARAMETER_MISSING, "Name and phone are required.");
            if (!phone.matches("\\d{6,15}")) return Reply.error(SHOW_ERROR_MESSAGE, "Please enter a valid phone number.");
            if (team != null && !team.isEmpty() && !state.teams.contains(new com.google.gson.JsonPrimitive(team))) {
                return Reply.error(SHOW_ERROR_MESSAGE, "There is no team " + team + ".");
            }
            String oldPassword = request.get("old_password"), newPassword = request.get("new_password");
            boolean registered = agent == state.fleet;
            if (oldPassword != null || newPassword != null) {
                if (!(registered ? state.password : state.signupPassword).equals(oldPassword)) {
                    return Reply.error(SHOW_ERROR_MESSAGE, "Your current password is not correct.");
                }
                if (newPassword == null || newPassword.length() < 6) return Reply.error(SHOW_ERROR_MESSAGE, "The new password is too short.");
                if (registered) state.password = newPassword;
                else state.signupPassword = newPassword;
            }
            agent.addProperty("name", name.trim());
            agent.addProperty("phone", phone);
            if (team != null) agent.addProperty("team", team);
            state.newSession(agent);
            JsonObject data = new JsonObject();
            data.addProperty("access_token", state.accessToken);
            return Reply.ok("Your profile is saved.", data);
        });
        backend.on("/get_teams_tags_onsignup", (Request request) -> {
            JsonObject data = new JsonObject();
            data.add("teams", state.teams.deepCopy());
            data.add("tags", new JsonArray());
            return Reply.ok("Teams.", data);
        });
        backend.on("/view_signup_fleet", (Request request) -> {
            if (!state.isCurrent(request.get("fleet_access_token"))) return Backend.expired();
            JsonObject agent = LoginApi.agent(state), data = new JsonObject();
            data.add("signup_template_name", agent.get("signup_template_name"));
            JsonElement items = agent.get("signup_template_data");
            data.add("signup_template_items", items == null ? new JsonArray() : items.deepCopy());
            data.addProperty("is_editable", flag(state, "is_signup_editable"));
            data.addProperty("is_team_enabled", flag(state, "is_team_enabled"));
            return Reply.ok("Sign-up details.", data);
        });
        backend.on("/submit_fleet_right", (Request request) -> {
            int type = request.getInt("right_type", -1);
            String comments = request.get("comments");
            if (blank(comments)) return Reply.error(PARAMETER_MISSING, "Please give a reason.");
            boolean known = false;
            JsonObject agent = LoginApi.agent(state);
            for (JsonElement right : agent.has("fleet_rights") ? agent.getAsJsonArray("fleet_rights") : new JsonArray()) {
                known |= right.getAsJsonObject().get("right_type").getAsInt() == type;
            }
            if (!known) return Reply.error(SHOW_ERROR_MESSAGE, "There is no such right.");
            for (JsonElement asked : state.rightRequests) {
                if (asked.getAsJsonObject().get("right_type").getAsInt() == type) {
                    return Reply.error(SHOW_ERROR_MESSAGE, "You have already asked for this right.");
                }
            }
            JsonObject asked = new JsonObject();
            asked.addProperty("right_type", type);
            asked.addProperty("comments", comments.trim());
            state.rightRequests.add(asked);
            return Reply.ok("Your request is sent to your manager.");
        });
        backend.on("/fleet_logout", (Request request) -> {
            if (request.get("access_token") == null) return Reply.error(PARAMETER_MISSING, "The session is required.");
            LoginApi.agent(state).remove("access_token");
            state.accessToken = null;
            return Reply.ok("You are logged out.");
        });
    }

    /** A day's availability as the app reads it: slots taken by the agent's tasks are busy (2). */
    private static JsonObject day(State state, LocalDate date) {
        int[] set = state.availability.get(date.toString());
        boolean[] busy = busy(state, date);
        boolean blocked = true;
        JsonArray slots = new JsonArray();
        for (int i = 0; i < 96; i++) {
            int status = busy[i] ? 2 : set == null ? 0 : set[i];
            blocked &= status == 1;
            JsonObject slot = new JsonObject();
            slot.addProperty("slot_timming", String.format(Locale.ENGLISH, "%02d:%02d", i / 4, i % 4 * 15));
            slot.addProperty("available_status", status);
            slots.add(slot);
        }
        JsonObject day = new JsonObject();
        day.addProperty("date_time", date + "T00:00:00.000Z");
        day.add("slots", slots);
        day.addProperty("is_day_blocked", blocked ? 1 : 0);
        return day;
    }

    /** The quarter-hours of a day from the start to the end of each task the agent has taken on. */
    private static boolean[] busy(State state, LocalDate date) {
        boolean[] busy = new boolean[96];
        for (JsonObject task : HomeApi.tasksOn(state, date.toString())) {
            if (!TAKEN.contains(task.get("job_status").getAsInt())) continue;
            LocalDateTime start = time(task, "job_pickup_datetime", "job_delivery_datetime");
            LocalDateTime end = time(task, "job_delivery_datetime", "job_pickup_datetime");
            int first = start.getHour() * 4 + start.getMinute() / 15;
            int last = end.toLocalDate().isAfter(date) ? 95 : end.getHour() * 4 + end.getMinute() / 15;
            for (int i = first; i <= Math.max(first, last); i++) busy[i] = true;
        }
        return busy;
    }

    /** The agent's calendar rights as the admin set them, with the status that tells the app they changed. */
    private static Reply rightsChanged(State state) {
        JsonObject rights = new JsonObject();
        rights.addProperty("fleet_calendar__view_status", flag(state, "fleet_calendar__view_status"));
        rights.addProperty("fleet_calendar__edit_status", flag(state, "fleet_calendar__edit_status"));
        String message = rights.get("fleet_calendar__view_status").getAsInt() == 1
                ? "Your manager no longer lets you edit your schedule." : "Your manager no longer shows you your schedule.";
        return Reply.error(AVAILABILITY_STATUS_CHANGED, message, rights);
    }

    /** A row of the weekly report: a successful task with what it earned (TaskApi's earnings of a task). */
    private static JsonObject weekTask(JsonObject task, LocalDate date, JsonObject earned) {
        JsonObject row = new JsonObject();
        row.addProperty("job_id", task.get("job_id").getAsInt());
        row.addProperty("job_type", new String[]{"Pickup", "Delivery", "Field work", "Appointment"}[task.get("job_type").getAsInt()]);
        row.addProperty("time", time(task, "job_pickup_datetime", "job_delivery_datetime")
                .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)));
        row.addProperty("date", date.format(DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH)));
        row.add("total", earned.get("total_fields"));
        row.add("duration", earned.get("total_duration"));
        row.add("distance", earned.get("total_distance"));
        row.addProperty("job_status", task.get("job_status").getAsInt());
        return row;
    }

    /** A time of a task, or its other time when it has not this one. */
    private static LocalDateTime time(JsonObject task, String key, String otherwise) {
        return LocalDateTime.parse(task.get(task.has(key) ? key : otherwise).getAsString(), TIME);
    }

    /** A setting of the agent whose session is current, 0 when not set. */
    private static int flag(State state, String key) {
        JsonObject agent = LoginApi.agent(state);
        return agent.has(key) ? agent.get(key).getAsInt() : 0;
    }

    /** The day a date text starts with ("yyyy-MM-dd..."), or null. */
    private static LocalDate day(String text) {
        try {
            return text == null ? null : LocalDate.parse(text.trim().substring(0, 10));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
