package com.obvalin.adapter;

/**
 * Response model for a task's additional history info: each Datum is one key/value row whose
 * type tells how the value is shown (1 status, 2 money, else plain text).
 */
public class AdditionalResponseModel {

    public static class Datum {
        private String key;
        private int type;
        private String value;

        public String getKey() {
            return key;
        }

        public int getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
