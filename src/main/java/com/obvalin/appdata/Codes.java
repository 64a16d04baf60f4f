package com.obvalin.appdata;

/**
 * Status codes of the server's response envelope, plus the local codes the app gives to network
 * and parsing failures.
 */
public interface Codes {

    enum StatusCode {
        NONE(0),
        PARAMETER_MISSING(100),
        INVALID_ACCESS_TOKEN(101),
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        TASK_DELETED(205),
        PICK_UP_INCOMPLETE(206),
        AVAIBALITY_STATUS_CHANGED(207),
        REQUEST_ERROR(400),
        NETWORK_ERROR(1000),
        PARSING_ERROR(1001);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * The constant with this code; NONE when no constant has it.
         */
        public static StatusCode get(int statusCode) {
            for (StatusCode code : values()) {
                if (code.statusCode == statusCode) {
                    return code;
                }
            }
            return NONE;
        }
    }
}
