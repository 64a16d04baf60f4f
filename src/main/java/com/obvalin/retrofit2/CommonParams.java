/*
 * Collects request fields into a string map through a builder that drops nulls and logs the map
 * when built.
 */
package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.util.HashMap;

/**
 * Model Class to structure the parameter of  API
 */

public class CommonParams {

    HashMap<String, String> map = new HashMap<>();

    private CommonParams(Builder builder) {
        // Takes the builder's map itself, not a copy, so later add calls on the same builder also
        // change this map.
        this.map = builder.map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public static class Builder {
        HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {

            if (value == null) {
                return this;
            }
            // Stringifies the value, so add("page", 2) stores "2". A repeated key overwrites the
            // earlier value.
            map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParams build() {
            Utils.logRequestBody(map);
            return new CommonParams(this);
        }
    }
}
