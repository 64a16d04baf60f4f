/*
 * Holds the endpoint paths used by ApiInterface's POST annotations. They are compile-time
 * constants because annotation values must be. The interface is package-private, so only this
 * package can reference it.
 */
package com.obvalin.retrofit2;

interface ApiInventory {
    /**
     * The only path without a leading slash. Retrofit resolves it under the base URL's own path,
     * while slash-prefixed paths resolve from the host root and drop any path the base URL has.
     * For example, with a base path of /x/ this becomes /x/api/v2/fleet_signup, but FLEET_SIGNUP
     * becomes /fleet_signup.
     */
    String FLEET_SIGNUP_MULTIPART = "api/v2/fleet_signup";
    String FLEET_SIGNUP = "/fleet_signup";
    /**
     * Paths are sent exactly as written, so each must match the server's route character for
     * character.
     */
    String VERIFY_OTP = "/verify_fleet_signup_otp";
    String FLEET_LOGIN = "/fleet_login";
    String FLEET_FORGOT_PASSWORD_FROM_EMAIL = "/fleet_forgot_password_from_email";
    String FLEET_ACCESS_TOKEN_LOGIN = "/fleet_access_token_login";
    String UPDATE_FLEET_CONSENT = "/update_fleet_consent";
    String FLEET_LOGOUT = "/fleet_logout";
    String UPDATE_OFFLINE_DATA = "/update_offline_data";
    String GET_SUPPORT_EMAIL = "/get_support_email";
    String GET_NEW_TASKS = "/get_new_tasks";
    String VIEW_TASKS = "/view_tasks";
    String VIEW_TASKS_FOR_DATE = "/view_tasks_for_date";
    String VIEW_TASK_VIA_ID = "/view_task_via_id";
    String RESEND_OTP = "/resend_signup_otp";
    String STOP_RECORDING = "/stop_recording";
    String UPDATE_TABLE_CUSTOM_FIELDS = "/update_tb_custom_field";
    String UPDATE_CUSTOM_FIELDS = "/update_custom_fields";
    String GET_EXTRAS = "/get_extras";
    String UPLOAD_REFERENCE_IMAGES = "/upload_reference_images";
    String UPLOAD_REFERENCE_DOCUMENTS = "/upload_docs";
    String GET_TEAMS_TAGS_ONSIGNUP = "/get_teams_tags_onsignup";
    String GET_TEMPLATES = "/get_templates";
    String GET_FLEET_HISTORY = "/get_fleet_history";
    String ACKNOWLEDGE_SIGNUP_VERIFICATION = "/acknowledge_signup_verification";
    String GET_RELATED_TASK = "/get_related_tasks_fleet";
    String CHANGE_JOB_STATUS = "/change_job_status";
    String FLEET_CHANGE_PASSWORD = "/fleet_change_password";
    String FETCH_FLEET_JOB_REPORT = "/fetch_fleet_job_report";
    String SCAN_TASKS = "/scan_tasks";
    String GET_ATTENDANCE_HISTORY = "/get_attendance_history";
    String GENERATE_OPENTOK_SESSION = "/generate_fleet_to_customer_opentok_session";
    String CHANGE_OPENTOK_STATUS = "/change_opentok_status";
    String PUNCH_IN_OUT = "/punch_in_out";
    String AUTHENTICATE_FACE_IMAGE = "/authenticate_face_image";
    String MASKING = "/masking";
    String VERIFY_TASK_OTP = "/verify_task_otp";
    String FETCH_FLEET_WEEKLY_JOB_REPORT = "/fetch_fleet_weekly_job_report";
    String SUBMIT_SIGNUP_TEMPLATE = "/submit_signup_template";
    String SUBMIT_FLEET_RIGHT = "/submit_fleet_right";
    String CHANGE_FLEET_STATUS = "/change_fleet_status";
    String REPORT_PUNCH_IN_ISSUE = "/report_punch_in_issue";
    String UPDATE_FLEET_LOCATION = "/update_fleet_location";
    String RECORD_VIDEO = "/record_opentok_video_call";
    /**
     * Shared by editProfile (form fields) and uploadProfilePic (multipart).
     */
    String EDIT_PROFILE_INFORMATION = "/edit_profile_information2";
    String VIEW_SIGNUP_FLEET = "/view_signup_fleet";
    String FLEET_CREATE_TASK = "/fleet_create_multiple_tasks";
    String UPDATE_TASK_DETAIL = "/update_task_detail";
    String ADD_TASK_DETAILS = "/add_task_details";
    String DELETE_TASK_DETAIL = "/delete_task_detail";
    String SET_DAY_AVAILABILITY = "/set_day_availablilty";
    String GET_WEEK_AVAILABILITY = "/get_week_availablilty";
    String UPLOAD_USER_RATING = "/add_ratings";
}
