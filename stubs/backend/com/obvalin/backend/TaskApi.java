// Part of the backend stand-in: one task and its statuses - view a task, change its status (with the history entry it leaves), the customer's code, related tasks, masked calls, earnings, ratings and invoices.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.Backend.UTC;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class TaskApi {

    static final int TASK_DELETED = 205, PICK_UP_INCOMPLETE = 206;
    static final int ASSIGNED = 0, STARTED = 1, SUCCESSFUL = 2, FAILED = 3, ARRIVED = 4, ACCEPTED = 7,
            DECLINED = 8, CANCELED = 9, IGNORED = 11, OK = 12;
    /** The statuses each status may move to: the app's flow (accept, start, arrive, end) and the taxi flow (arrive before start). */
    static final Map<Integer, List<Integer>> NEXT = new HashMap<>();
    static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NEXT.put(ASSIGNED, Arrays.asList(ACCEPTED, OK, STARTED, DECLINED, CANCELED, IGNORED));
        NEXT.put(ACCEPTED, Arrays.asList(STARTED, ARRIVED, CANCELED));
        NEXT.put(STARTED, Arrays.asList(ARRIVED, SUCCESSFUL, FAILED, CANCELED));
        NEXT.put(ARRIVED, Arrays.asList(STARTED, SUCCESSFUL, FAILED, CANCELED));
        String[] names = {"Assigned", "Started", "Successful", "Failed", "Arrived", "Partial", "", "Accepted", "Declined",
                "Canceled", "", "Ignored"};
        for (int i = 0; i < names.length; i++) NAMES.put(i, names[i]);
    }

    TaskApi(Backend backend) {
        final State state = backend.state;
        backend.onTask("/view_task_via_id", (Request request, JsonObject task) -> {
            JsonArray data = new JsonArray();
            data.add(task.deepCopy());
            return Reply.ok("Task details.", data);
        });
        backend.on("/change_job_status", (Request request) -> {
            int status = request.getInt("job_status", -1);
            if (request.get("job_id") == null || status < 0) return Reply.error(PARAMETER_MISSING, "Task and status are required.");
            JsonObject task = find(state, request.get("job_id"));
            if (task == null) return deleted();
            Reply badMove = badMove(task, status);
            if (badMove != null) return badMove;
            JsonObject pickup = pendingPickup(state, task);
            if (pickup != null && (status == ACCEPTED || status == STARTED)) {
                JsonObject data = new JsonObject();
                data.add("job_id", pickup.get("job_id"));
                return Reply.error(PICK_UP_INCOMPLETE, "Please complete the pickup first.", data);
            }
            if (status == STARTED && flag(state.fleet, "is_customer_otp_enabled") && flag(task, "is_otp_generated")) {
                return Reply.error(SHOW_ERROR_MESSAGE, "Please verify the customer's code first.");
            }
            if ((status == FAILED || status == CANCELED) && blank(request.get("reason"))) {
                return Reply.error(PARAMETER_MISSING, "Please give a reason.");
            }
            if (status == SUCCESSFUL && !blank(request.get("custom_fields"))) {
                setCustomFields(task, JsonParser.parseString(request.get("custom_fields")).getAsJsonArray());
            }
            int stored = status == OK ? ACCEPTED : status;
            setStatus(task, stored, request, request.get("reason"));
            if (stored == ACCEPTED || stored == DECLINED) {
                for (JsonElement element : state.tasks) {
                    JsonObject other = element.getAsJsonObject();
                    if (other != task && related(other, task) && other.get("job_status").getAsInt() == ASSIGNED) {
                        setStatus(other, stored, request, request.get("reason"));
                    }
                }
            }
            if (stored == SUCCESSFUL) {
                JsonObject report = report(state, task);
                task.addProperty("driver_job_total", report.get("total_fields").getAsString());
                return Reply.ok("Task completed.", report);
            }
            return Reply.ok("Status changed to " + NAMES.get(stored) + ".");
        });
        backend.onTask("/verify_task_otp", (Request request, JsonObject task) -> {
            if (blank(request.get("otp"))) return Reply.error(PARAMETER_MISSING, "The code is required.");
            if (!request.get("otp").trim().equals(state.customerOtps.get(task.get("job_id").getAsString()))) {
                return Reply.error(SHOW_ERROR_MESSAGE, "The code is not correct.");
            }
            task.addProperty("is_otp_generated", 0);
            return Reply.ok("Code verified.");
        });
        backend.onTask("/get_related_tasks_fleet", (Request request, JsonObject task) -> {
            JsonArray data = new JsonArray();
            for (JsonElement element : state.tasks) {
                if (related(element.getAsJsonObject(), task)) data.add(element.deepCopy());
            }
            return Reply.ok("Related tasks.", data);
        });
        backend.onTask("/masking", (Request request, JsonObject task) -> {
            String phone = phone(task);
            if (blank(phone)) return Reply.error(SHOW_ERROR_MESSAGE, "This customer has no phone number.");
            JsonObject call = new JsonObject();
            call.add("job_id", task.get("job_id"));
            call.addProperty("from", state.fleet.get("phone").getAsString());
            call.addProperty("to", phone);
            state.maskedCalls.add(call);
            return Reply.ok("You will get a call shortly that connects you to the customer.");
        });
        backend.onTask("/fetch_fleet_job_report", (Request request, JsonObject task) -> {
            if (task.get("job_status").getAsInt() != SUCCESSFUL) return Reply.error(SHOW_ERROR_MESSAGE, "This task has no earnings yet.");
            return Reply.ok("Earnings of the task.", report(state, task));
        });
        backend.onTask("/add_ratings", (Request request, JsonObject task) -> {
            float rating;
            try {
                rating = Float.parseFloat(request.get("rating"));
            } catch (Exception e) {
                return Reply.error(PARAMETER_MISSING, "A rating is required.");
            }
            if (rating < 1 || rating > 5) return Reply.error(SHOW_ERROR_MESSAGE, "Please rate the customer from 1 to 5 stars.");
            if (task.get("job_status").getAsInt() != SUCCESSFUL) return Reply.error(SHOW_ERROR_MESSAGE, "Only a completed task can be rated.");
            task.addProperty("customer_rating", rating);
            task.addProperty("customer_comment", String.valueOf(request.get("comment")));
            return Reply.ok("Thanks for your rating.");
        });
        backend.onTask("/get_extras", (Request request, JsonObject task) -> {
            JsonObject extras = new JsonObject();
            if (task.get("job_status").getAsInt() == SUCCESSFUL && flag(state.fleet, "invoicing_module_status")) {
                extras.addProperty("invoice_html", invoice(state, task));
            }
            return Reply.ok("Task extras.", extras);
        });
    }

    /** The task with this job id, or null (a deleted task is gone). */
    static JsonObject find(State state, String jobId) {
        if (jobId == null) return null;
        for (JsonElement element : state.tasks) {
            JsonObject task = element.getAsJsonObject();
            if (task.get("job_id").getAsString().equals(jobId.trim())) return task;
        }
        return null;
    }

    static Reply deleted() {
        return Reply.error(TASK_DELETED, "This task has been deleted.");
    }

    /** The refusal of a move from the task's status to one its flow doesn't allow, or null when it is allowed. */
    static Reply badMove(JsonObject task, int status) {
        int current = task.get("job_status").getAsInt();
        if (NEXT.containsKey(current) && NEXT.get(current).contains(status)) return null;
        return Reply.error(SHOW_ERROR_MESSAGE, "This task is " + NAMES.get(current).toLowerCase(Locale.ENGLISH)
                + " and can't be moved to " + String.valueOf(NAMES.get(status)).toLowerCase(Locale.ENGLISH) + ".");
    }

    /** Sets the agent's data of the task's custom fields the changes name (custom_field_label, data); other labels are ignored. */
    static void setCustomFields(JsonObject task, JsonArray changes) {
        for (JsonElement element : changes) {
            JsonObject change = element.getAsJsonObject();
            JsonObject field = customField(task, change.get("custom_field_label").getAsString());
            if (field != null) field.add("fleet_data", change.get("data"));
        }
    }

    /** The custom field of a task with this label, or null. */
    static JsonObject customField(JsonObject task, String label) {
        for (JsonElement element : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (element.getAsJsonObject().get("label").getAsString().equals(label)) return element.getAsJsonObject();
        }
        return null;
    }

    /** A new history entry of a task, stamped now in UTC, where the agent said it was. */
    static JsonObject addHistory(JsonObject task, String type, String description, Request request) {
        int id = 1;
        JsonArray history = task.getAsJsonArray("task_history");
        for (JsonElement element : history) id = Math.max(id, element.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(id));
        entry.add("job_id", task.get("job_id"));
        entry.addProperty("fleet_id", "101");
        entry.addProperty("type", type);
        entry.addProperty("description", description);
        entry.addProperty("latitude", String.valueOf(request.get("lat")));
        entry.addProperty("longitude", String.valueOf(request.get("lng")));
        entry.addProperty("creation_datetime", LocalDateTime.now(ZoneOffset.UTC).format(UTC));
        history.add(entry);
        return entry;
    }

    /** Moves a task to a status, with the history entry that leaves (the reason given, if any, as its extra_fields). */
    static JsonObject setStatus(JsonObject task, int status, Request request, String reason) {
        task.addProperty("job_status", String.valueOf(status));
        JsonObject entry = addHistory(task, "state_changed", NAMES.get(status) + " at", request);
        if (!blank(reason)) entry.addProperty("extra_fields", reason);
        return entry;
    }

    /** The pickup a delivery waits for while that pickup is not completed, or null. */
    private static JsonObject pendingPickup(State state, JsonObject task) {
        if (!"1".equals(task.get("job_type").getAsString()) || !task.has("pickup_job_id")) return null;
        JsonObject pickup = find(state, task.get("pickup_job_id").getAsString());
        return pickup == null || HomeApi.isCompleted(pickup) ? null : pickup;
    }

    private static boolean related(JsonObject a, JsonObject b) {
        return a.has("pickup_delivery_relationship") && b.has("pickup_delivery_relationship")
                && a.get("pickup_delivery_relationship").getAsString().equals(b.get("pickup_delivery_relationship").getAsString());
    }

    private static String phone(JsonObject task) {
        String key = "0".equals(task.get("job_type").getAsString()) && task.has("job_pickup_phone") ? "job_pickup_phone" : "customer_phone";
        return task.has(key) ? task.get(key).getAsString() : null;
    }

    /**
     * The earnings of a completed task from its history: a base pay and a pay per km from where it
     * started to where it ended for the agent, and the customer's price lines ("pricing"; shown as the
     * customer's formula fields beside the agent's when the fleet has earnings).
     */
    static JsonObject report(State state, JsonObject task) {
        JsonObject start = null, end = null;
        for (JsonElement element : task.getAsJsonArray("task_history")) {
            JsonObject entry = element.getAsJsonObject();
            if (!entry.get("type").getAsString().equals("state_changed")) continue;
            if (entry.get("description").getAsString().startsWith(NAMES.get(STARTED)) && start == null) start = entry;
            if (entry.get("description").getAsString().startsWith(NAMES.get(SUCCESSFUL))) end = entry;
        }
        double km = start == null || end == null ? 0 : distanceKm(start, end);
        long minutes = start == null || end == null ? 0 : Duration.between(
                LocalDateTime.parse(start.get("creation_datetime").getAsString(), UTC),
                LocalDateTime.parse(end.get("creation_datetime").getAsString(), UTC)).toMinutes();
        double pay = 4.0 + 0.8 * km, price = 6.0 + 1.2 * km;
        JsonObject report = new JsonObject();
        JsonArray earnings = new JsonArray(), pricing = new JsonArray();
        pricing.add(line("Delivery fee", 6.0));
        pricing.add(line("Distance charge", 1.2 * km));
        if (flag(state.fleet, "is_earnings_enabled")) {
            earnings.add(line("Base pay", 4.0));
            earnings.add(line("Distance pay", 0.8 * km));
        }
        report.add("formula_fields", earnings);
        report.add("customer_formula_fields", earnings.size() == 0 ? new JsonArray() : pricing);
        report.add("pricing", pricing);
        report.addProperty("total_fields", money(pay));
        report.addProperty("customer_total", money(price));
        report.addProperty("total_distance", String.format(Locale.ENGLISH, "%.2f km", km));
        report.addProperty("total_duration", minutes + " min");
        return report;
    }

    /** The invoice of a completed task as the customer's price lines in HTML. */
    private static String invoice(State state, JsonObject task) {
        JsonObject report = report(state, task);
        StringBuilder html = new StringBuilder("<html><body><h1>Invoice for task ").append(task.get("job_id").getAsString())
                .append("</h1><table>");
        for (JsonElement element : report.getAsJsonArray("pricing")) {
            JsonObject line = element.getAsJsonObject();
            html.append("<tr><td>").append(line.get("display_name").getAsString()).append("</td><td>")
                    .append(line.get("sum").getAsString()).append("</td></tr>");
        }
        return html.append("<tr><td>Total</td><td>").append(report.get("customer_total").getAsString())
                .append("</td></tr></table></body></html>").toString();
    }

    private static JsonObject line(String name, double sum) {
        JsonObject line = new JsonObject();
        line.addProperty("display_name", name);
        line.addProperty("sum", money(sum));
        return line;
    }

    static String money(double amount) {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    private static double distanceKm(JsonObject a, JsonObject b) {
        try {
            return HomeApi.metres(Double.parseDouble(a.get("latitude").getAsString()), Double.parseDouble(a.get("longitude").getAsString()),
                    Double.parseDouble(b.get("latitude").getAsString()), Double.parseDouble(b.get("longitude").getAsString())) / 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsString().equals("1");
    }

    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
