package com.obvalin.model;

/**
 * The app update notice sent with login: title, text, store address, and is_force "1" when the
 * update may not be skipped.
 */
public class Popup {

    private String title;
    private String text;
    private String app_url;
    private String is_force;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getApp_url() {
        return app_url;
    }

    public String getIs_force() {
        return is_force;
    }
}
