/*
 * Interface constants, implicitly public static final, holding snake_case key strings shared
 * across the program.
 */
package com.obvalin.appdata;

public interface ApiKeys {

    String RIGHT_TYPE = "right_type";
    String OTP = "otp";
    String ACCESS_TOKEN = "access_token";
    String COMMENTS = "comments";
    String JOB_ID = "job_id";
    String TERMS_AND_CONDITIONS = "terms_and_conditions";

}
