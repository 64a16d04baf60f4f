/*
 * Error value handed to failure callbacks, built from a status code and a message, with getters
 * that fall back to other fields when those two are unset.
 */
package com.obvalin.retrofit2;

public class APIError {
    private String message;
    private int statusCode;
    private int code;
    private String error;
    private String error_message;
    private String status;
    private Object data;

    public APIError(int statusCode, String message) {
        this.message = message;
        this.statusCode = statusCode;
    }

    /**
     * Zero means unset: falls back to code, and if code is also zero it stores 900 and returns it,
     * so later calls also see 900.
     */
    public int getStatusCode() {
        if (statusCode == 0) {
            if (code != 0) {
                return code;
            } else {
                statusCode = 900;
            }
        }
        return statusCode;
    }

    /**
     * Tries message, then error, then error_message, and finally a fixed generic text, so the
     * result is never null.
     */
    public String getMessage() {
        if (message == null) {
            if (error != null) {
                return error;
            } else if (error_message != null) {
                return error_message;
            } else {
                return "Something went wrong. Please try again later";
            }
        } else {
            return message;
        }
    }

    public boolean isEmptyObject() {
        return statusCode == 0
                && code == 0
                && message == null
                && error == null
                && error_message == null
                && status == null
                && data == null;
    }
}
