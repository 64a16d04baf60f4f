// Part of the backend stand-in: what the agent adds to a task - notes, images, signatures and barcodes in its history, custom field values and table cells.
package com.obvalin.backend;

import static com.obvalin.backend.Backend.PARAMETER_MISSING;
import static com.obvalin.backend.Backend.SHOW_ERROR_MESSAGE;
import static com.obvalin.backend.TaskApi.blank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obvalin.backend.Backend.Reply;
import com.obvalin.backend.Backend.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Locale;

class TaskDetailApi {

    TaskDetailApi(Backend backend) {
        onChange(backend, "/add_task_details", (Request request, JsonObject task) -> {
            String type = String.valueOf(request.get("type"));
            String description;
            switch (type) {
                case "text_added":
                case "barcode_added":
                    if (blank(request.get("text"))) return Reply.error(PARAMETER_MISSING, type.startsWith("text") ? "Please enter a note." : "Please enter a barcode.");
                    description = request.get("text").trim();
                    break;
                case "image_added":
                case "signature_image_added":
                    if (!request.files.containsKey("image")) return Reply.error(PARAMETER_MISSING, "The image is missing.");
                    description = backend.upload(request.files.get("image"));
                    break;
                default:
                    return Reply.error(PARAMETER_MISSING, "Unknown detail type.");
            }
            JsonObject entry = TaskApi.addHistory(task, type, description, request);
            if (!blank(request.get("extra_fields"))) entry.addProperty("extra_fields", request.get("extra_fields"));
            return Reply.ok("Added.", inserted(entry));
        });
        onChange(backend, "/update_task_detail", (Request request, JsonObject task) -> {
            String type = String.valueOf(request.get("type"));
            JsonObject entry = entry(task, request.get("id"), type.startsWith("text") ? "text_" : type.startsWith("barcode") ? "barcode_" : "signature_image_");
            if (entry == null) return Reply.error(SHOW_ERROR_MESSAGE, "This entry doesn't exist any more.");
            switch (type) {
                case "text_updated":
                case "barcode_updated":
                    if (blank(request.get("text"))) return Reply.error(PARAMETER_MISSING, "The text is missing.");
                    entry.addProperty("type", type);
                    entry.addProperty("description", request.get("text").trim());
                    return Reply.ok("Updated.", inserted(entry));
                case "signature_image_updated":
                    if (!request.files.containsKey("image")) return Reply.error(PARAMETER_MISSING, "The image is missing.");
                    task.getAsJsonArray("task_history").remove(entry);
                    return Reply.ok("Updated.", inserted(TaskApi.addHistory(task, type, backend.upload(request.files.get("image")), request)));
                default:
                    return Reply.error(PARAMETER_MISSING, "Unknown detail type.");
            }
        });
        onChange(backend, "/delete_task_detail", (Request request, JsonObject task) -> {
            String type = String.valueOf(request.get("type"));
            if (!type.endsWith("_deleted")) return Reply.error(PARAMETER_MISSING, "Unknown detail type.");
            JsonObject entry = entry(task, request.get("id"), type.substring(0, type.length() - "deleted".length()));
            if (entry == null) return Reply.error(SHOW_ERROR_MESSAGE, "This entry doesn't exist any more.");
            task.getAsJsonArray("task_history").remove(entry);
            return Reply.ok("Deleted.");
        });
        onChange(backend, "/update_custom_fields", (Request request, JsonObject task) -> {
            JsonObject field = request.get("custom_field_label") == null ? null : TaskApi.customField(task, request.get("custom_field_label"));
            if (field == null) return Reply.error(PARAMETER_MISSING, "This task has no such field.");
            String appSide = field.has("app_side") ? field.get("app_side").getAsString() : "";
            if (appSide.equals("0") || appSide.equals("Read Only")) return Reply.error(SHOW_ERROR_MESSAGE, "This field is read only.");
            String type = field.get("data_type").getAsString();
            String file = request.files.containsKey("custom_image") ? request.files.get("custom_image") : request.files.get("custom_audio");
            if ("delete".equals(request.get("status"))) {
                if (type.equals("Audio")) {
                    field.addProperty("fleet_data", "");
                } else {
                    JsonArray urls = urls(field);
                    if (!urls.remove(new JsonPrimitive(String.valueOf(request.get("data"))))) {
                        return Reply.error(SHOW_ERROR_MESSAGE, "This file is not in the field.");
                    }
                    field.addProperty("fleet_data", urls.toString());
                }
                return Reply.ok("Deleted.");
            }
            if (file != null) {
                String url = backend.upload(file);
                if (type.equals("Audio")) {
                    field.addProperty("fleet_data", url);
                } else if (type.equals("Image") || type.equals("Document")) {
                    JsonArray urls = urls(field);
                    urls.add(url);
                    field.addProperty("fleet_data", urls.toString());
                    if (!blank(request.get("captions"))) {
                        JsonObject caption = new JsonObject();
                        caption.addProperty("image_url", url);
                        caption.addProperty("caption_data", request.get("captions"));
                        if (!field.has("caption")) field.add("caption", new JsonArray());
                        field.getAsJsonArray("caption").add(caption);
                    }
                } else {
                    return Reply.error(SHOW_ERROR_MESSAGE, "This field takes no file.");
                }
                return Reply.ok("Uploaded.", new JsonPrimitive(url));
            }
            String data = request.get("data") == null ? "" : request.get("data").trim();
            String problem = check(field, type, data);
            if (problem != null) return Reply.error(SHOW_ERROR_MESSAGE, problem);
            field.addProperty("fleet_data", type.equals("Checkbox") && !data.equalsIgnoreCase("true") ? "" : data);
            return Reply.ok("Saved.");
        });
        onChange(backend, "/update_tb_custom_field", (Request request, JsonObject task) -> {
            JsonObject field = request.get("custom_field_label") == null ? null : TaskApi.customField(task, request.get("custom_field_label"));
            if (field == null || !field.get("data_type").getAsString().equals("Table")) return Reply.error(PARAMETER_MISSING, "This task has no such table.");
            if (request.get("data") == null) return Reply.error(PARAMETER_MISSING, "The value is missing.");
            JsonObject table = table(field);
            JsonArray body = table.getAsJsonArray("body");
            if (request.getInt("flag", 0) == 1) {
                JsonArray rows;
                try {
                    rows = JsonParser.parseString(request.get("data")).getAsJsonArray();
                } catch (RuntimeException e) {
                    return Reply.error(SHOW_ERROR_MESSAGE, "The table could not be read.");
                }
                if (rows.size() != body.size()) return Reply.error(SHOW_ERROR_MESSAGE, "The table has " + body.size() + " rows.");
                table.add("body", rows);
            } else {
                int row = request.getInt("row", -1), col = request.getInt("col", -1);
                if (row < 0 || row >= body.size() || col < 0 || col >= body.get(row).getAsJsonArray().size()) {
                    return Reply.error(SHOW_ERROR_MESSAGE, "There is no such cell.");
                }
                body.get(row).getAsJsonArray().get(col).getAsJsonObject().addProperty("val", request.get("data"));
            }
            field.addProperty("fleet_data", table.toString());
            return Reply.ok("Saved.");
        });
    }

    /** Routes a path that changes a task: a task not found is deleted, a completed one can't be changed. */
    private static void onChange(Backend backend, String path, Backend.TaskRoute route) {
        backend.onTask(path, (Request request, JsonObject task) -> HomeApi.isCompleted(task)
                ? Reply.error(SHOW_ERROR_MESSAGE, "This task is completed and can't be changed.") : route.answer(request, task));
    }

    /**
     * Gives a seeded task what its details show: barcodes and captioned images among its options,
     * reference images, a note in its history and custom fields of every type.
     */
    static void addDetails(JsonObject task) {
        JsonObject fields = task.getAsJsonObject("fields");
        for (String label : new String[]{"barcode", "images_caption"}) {
            fields.getAsJsonArray("app_optional_fields").add(State.option(label, "1"));
        }
        fields.getAsJsonArray("ref_images").add("http://127.0.0.1:9/ref/door.jpg");
        fields.getAsJsonArray("ref_images").add("http://127.0.0.1:9/ref/parcel.jpg");
        JsonObject note = new JsonObject();
        note.addProperty("id", "1");
        note.add("job_id", task.get("job_id"));
        note.addProperty("type", "text_added");
        note.addProperty("description", "Ring twice, then wait.");
        note.addProperty("creation_datetime", "2020-01-01T08:00:00.000Z");
        task.getAsJsonArray("task_history").add(note);
        JsonArray custom = fields.getAsJsonArray("custom_field");
        String[][] plain = {{"parcel_weight", "Parcel weight (kg)", "Number"}, {"receiver_email", "Receiver email", "Email"},
                {"tracking_page", "Tracking page", "URL"}, {"receiver_phone", "Receiver phone", "Telephone"},
                {"fragile", "Fragile", "Checkbox"}, {"delivery_date", "Delivery date", "Date"},
                {"next_visit", "Next visit", "Datetime-Future"}, {"voice_note", "Voice note", "Audio"},
                {"damage_photos", "Damage photos", "Image"}, {"delivery_papers", "Delivery papers", "Document"},
                {"handover", "Handed over to", "Dropdown"}, {"packing_list", "Packing list", "Checklist"},
                {"items", "Items", "Table"}, {"seal_code", "Seal code", "Barcode"}};
        for (String[] spec : plain) {
            JsonObject field = State.field(spec[0], spec[1], spec[2], "", "1");
            field.addProperty("required", "0");
            custom.add(field);
        }
        TaskApi.customField(task, "handover").add("dropdown", State.dropdown("In person", "Neighbour", "Safe place"));
        TaskApi.customField(task, "packing_list").addProperty("data",
                "[{\"id\":\"1\",\"value\":\"Box sealed\",\"check\":\"false\"},{\"id\":\"2\",\"value\":\"Label attached\",\"check\":\"false\"}]");
        TaskApi.customField(task, "items").add("data", JsonParser.parseString("{\"head\":["
                + "{\"label\":\"Item\",\"type\":\"text\",\"required\":0,\"editable\":0},"
                + "{\"label\":\"Count\",\"type\":\"number\",\"required\":1,\"editable\":1}],\"body\":["
                + "[{\"val\":\"Chair\",\"head\":\"Item\"},{\"val\":\"\",\"head\":\"Count\"}],"
                + "[{\"val\":\"Lamp\",\"head\":\"Item\"},{\"val\":\"\",\"head\":\"Count\"}]]}"));
    }

    private static JsonObject inserted(JsonObject entry) {
        JsonObject data = new JsonObject();
        data.addProperty("insertedID", entry.get("id").getAsInt());
        return data;
    }

    /** The history entry with this id whose type starts with the prefix, or null. */
    private static JsonObject entry(JsonObject task, String id, String typePrefix) {
        if (id == null) return null;
        for (Iterator<JsonElement> it = task.getAsJsonArray("task_history").iterator(); it.hasNext(); ) {
            JsonObject entry = it.next().getAsJsonObject();
            if (entry.get("id").getAsString().equals(id.trim()) && entry.get("type").getAsString().startsWith(typePrefix)) return entry;
        }
        return null;
    }

    /** A table field's table: its fleet_data once the agent changed it, else its data; as text or as JSON. */
    private static JsonObject table(JsonObject field) {
        JsonElement value = field.has("fleet_data") && !(field.get("fleet_data").isJsonPrimitive() && field.get("fleet_data").getAsString().isEmpty())
                ? field.get("fleet_data") : field.get("data");
        return value.isJsonObject() ? value.getAsJsonObject().deepCopy() : JsonParser.parseString(value.getAsString()).getAsJsonObject();
    }

    /** The URLs an image or document field holds, as its fleet_data's JSON list. */
    private static JsonArray urls(JsonObject field) {
        String value = field.has("fleet_data") ? field.get("fleet_data").getAsString() : "";
        if (value.isEmpty()) return new JsonArray();
        try {
            return JsonParser.parseString(value).getAsJsonArray();
        } catch (RuntimeException e) {
            JsonArray single = new JsonArray();
            single.add(value);
            return single;
        }
    }

    /** What is wrong with a value for a field of this type, or null when it fits (an empty value clears it). */
    private static String check(JsonObject field, String type, String data) {
        if (data.isEmpty()) return null;
        switch (type) {
            case "Number":
                return data.matches("-?\\d+(\\.\\d+)?") ? null : "Please enter a number.";
            case "Email":
                return data.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "Please enter a valid email.";
            case "URL":
                return data.matches("(?i)(https?://)?[\\w-]+(\\.[\\w-]+)+(/\\S*)?") ? null : "Please enter a valid URL.";
            case "Telephone":
                return data.matches("\\+?[\\d\\s-]{6,16}") ? null : "Please enter a valid phone number.";
            case "Checkbox":
                return data.equalsIgnoreCase("true") || data.equalsIgnoreCase("false") ? null : "A checkbox is true or false.";
            case "Dropdown":
                for (JsonElement item : field.getAsJsonArray("dropdown")) {
                    if (item.getAsJsonObject().get("value").getAsString().equals(data)) return null;
                }
                return "Please pick one of the options.";
            case "Checklist":
                try {
                    JsonParser.parseString(data).getAsJsonArray();
                    return null;
                } catch (RuntimeException e) {
                    return "The checklist could not be read.";
                }
            case "Date":
            case "Date-Today":
            case "Date-Future":
            case "Date-Past":
                try {
                    LocalDate.parse(data.replace('-', '/'), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                    return null;
                } catch (RuntimeException e) {
                    return "Please pick a valid date.";
                }
            case "Date-Time":
            case "Datetime-Future":
            case "Datetime-Past":
                try {
                    LocalDateTime.parse(data.replace('-', '/').toUpperCase(Locale.ENGLISH), DateTimeFormatter.ofPattern("yyyy/MM/dd hh:mm a", Locale.ENGLISH));
                    return null;
                } catch (RuntimeException e) {
                    return "Please pick a valid date and time.";
                }
            default:
                return null;
        }
    }
}
