/*
 * Gson-mapped reply body shared by every call. Its untyped data and polylines fields are turned
 * into caller-chosen classes by writing them back to JSON and parsing that again.
 */
package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common envelope for every endpoint: status code, message, and a data payload read as the class a caller asks for.
 */
public class CommonResponse {

    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("status")
    private int status;
    @Expose
    @SerializedName("data")
    private Object data;
    @Expose
    @SerializedName("polylines")
    private Object polylines;
    @Expose
    @SerializedName("app_id")
    private String appId;

    public String getMessage() {
        return message;
    }

    /**
     * data holds Gson's generic maps and lists, so it is reserialized and read into the requested
     * class. A null data serializes to "null" and yields null.
     */
    public <T> T toResponseModel(Class<T> typeParameterClass) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        return gson.fromJson(json, typeParameterClass);
    }

    public <T> T toResponsePolyline(Class<T> typeParameterClass) {
        Gson gson = new Gson();
        String json = gson.toJson(polylines);
        return gson.fromJson(json, typeParameterClass);
    }

    @Override
    public String toString() {
        return status + " " + message + "\n" + data;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null when data is not a JSON object, including null data (serialized as "null") or
     * an array, because the JSONException is caught.
     */
    public JSONObject getJson() {
        try {
            return new JSONObject(new Gson().toJson(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getData() {
        // Requires data to be non-null; otherwise this throws NullPointerException.
        return data.toString();
    }

    public String getAppId() {
        // Maps a missing or empty app_id to "" so callers need no null check.
        return appId != null && !appId.isEmpty() ? appId : "";
    }
}
