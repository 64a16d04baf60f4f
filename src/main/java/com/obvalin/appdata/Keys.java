/*
 * Defines the app's shared string and integer constants, grouped by area in nested interfaces,
 * plus one enum that pairs each user setting with its key and default value. Nothing here holds
 * state or runs logic beyond the enum's constructor and getters. Code elsewhere reads these
 * constants by name, so both sides use the same literal. Fields in an interface are implicitly
 * public static final, and nested interfaces and the enum are implicitly public and static, so
 * they are reached as, for example, Keys.Prefs.ACCESS_TOKEN without an instance.
 */
package com.obvalin.appdata;

/**
 * Only an interface is used, with no implementing class. Every member below is a compile-time
 * constant, so the literal is copied into each class that uses it at compile time, and a class
 * compiled against an older literal keeps the old string until it is recompiled.
 */
public interface Keys {
    /**
     * Names for values passed between screens. A reader must ask for the exact literal the writer
     * used; the constant name alone does not decide the match.
     */
    interface Extras {
        String EMAIL = "email";
        String COMPLETED_TASKS = "queued_tasks";
        String SELECTED_LATLNG = "selected_latlng";
        String SELECTED_ADDRESS = "selected_address";
        String ADDRESS_TYPE = "address_type";
        String IS_VIEW_SCHEDULE = "is_view_scheduled";
        String REPEAT_JSON = "repeat_json";
        String IS_TASK_STATUS_CHANGED = "is_task_status_changed";
        String UPDATE_ALL_DATA = "update_all_data";
        String IS_MULTIPLE_TASK = "is_multiple_task";         // "true" marks if more than one task is associated with DEL id
        String IS_TAXI_TASK = "is_taxi_task";                     // "true" marks if taxi is enabled
        String IS_ANY_TASK_IN_PROGRESS = "is_task_in_progress";       // "true" marks if any task is currently in progress
        String PARENT_TASKS_LIST = "parent_tasks_list";
        String CURRENT_TASK = "current_task";
        String IMAGE = "image";
        String CAPTIONS = "captions";
        String QUEUED_TASKS = "queued_tasks";
        String IS_TASK_COMPLETED = "is_task_completed";
        String RELOAD_TASKS_LIST = "reload_tasks_list";
        String RELOAD_RELATED_TASKS = "reload_related_task";
        String URL_WEBVIEW = "url_webview";
        String MANUAL_LOGOUT = "manual_logout";
        String HEADER_WEBVIEW = "header_webview";
        String RELOAD_AVAILABILITY = "reload_availability";
        String EVERY_WEEK_STATUS = "every_week_status";
        String REPEAT_AVAILABILITY_TEXT = "repeat_availability_text";
        String SELECTED_TEMPLATE = "selected_template";
        String TEMPLATES_ARRAY = "templates_array";
        String IS_EDITABLE = "is_editable";
        String REQUIRED = "required";
        String CURRENT_DATE = "current_date";
    }

    /**
     * Keys for notification payload fields. All but VERTICAL carry the "obvalin_" prefix, so a
     * search by prefix will miss VERTICAL.
     */
    interface AppNotification {
        String MESSAGE = "obvalin_notification_message";
        String JOB_ID = "obvalin_notification_job_id";
        String END_ADDRESS = "obvalin_notification_end_address";
        String START_ADDRESS = "obvalin_notification_start_address";
        String CUSTOMER_NAME = "obvalin_customer_name";
        String PICK_NAME = "obvalin_pick_name";
        String JOB_TYPE = "obvalin_notification_job_type";
        String ACCEPT_BUTTON = "obvalin_notification_accept_button";
        String IS_NOTIFICATION_AVAILABLE = "obvalin_notification_available";
        String START_TIME = "obvalin_notification_start_time";
        String END_TIME = "obvalin_notification_end_time";
        String ADDITIONAL_FIELDS = "obvalin_notification_additional_fields";
        String NOTIFICATION_CREATED_TIME_STAMP = "obvalin_notification_created_time_stamp";
        String IS_USER_ONLINE = "obvalin_notification_is_available";
        String VERTICAL = "vertical";
        String FLAG = "obvalin_notification_flag";
        String VALIDITY_TIMER = "obvalin_notification_validity_timer";
        String NOTIFICATION_ARRIVED_TIME_STAMP = "obvalin_notification_arrived_time_stamp";
    }

    /**
     * Key strings for persisted values. Changing a literal changes the key itself, so any value
     * already stored under the old string is no longer found under the new one. The prefix is not
     * uniform: some keys start with "obvalin_" and others, such as "login_status", do not.
     */
    interface Prefs {
        String LATITUDE = "obvalin_latitude";
        String LONGITUDE = "obvalin_longitude";
        String APP_MANUAL_MODE = "obvalin_app_manual_mode";
        String ACCESS_TOKEN = "obvalin_access_token";
        String DEVICE_TOKEN = "obvalin_device_token";
        String SIGNUP_ENABLE = "signup_enable";
        String OBVALIN_USER_EMAIL = "obvalin_user_email";
        String OBVALIN_LOCATION_MODE = "obvalin_location_mode";
        String APP_MODE = "obvalin_app_mode";
        String OBVALIN_FLEET_STATUS = "obvalin_fleet_online_status";
        String LOGIN_STATUS = "login_status";
        String IS_SESSION_EXPIRED = "is_session_expired";
        String DEVICE_TYPE = "device_type";
        String IS_INVOICE_ENABLED = "is_inVoice_enabled";
        String IS_ROUTING_ENABLED = "is_routing_enabled";
        String IS_FLOATING_TUTORIAL_SHOWED = "is_floating_tutorial_showed";
        String LOGIN_DATA = "login_data";
        String PATH_SUMMARY_COUNTS = "path_summary_counts";
        String NEXT_TASK = "next_task";
        String TASK_BUNDLE = "task_bundle";
        String CURRENT_DAY_SLOTS = "current_day_slots";
        String FILTERS = "filters";
        String IS_CACHING_ENABLED = "is_caching_enabled";
        String CANCEL_COUNT = "cancel_count";
        String FLEET_ID = "fleet_id";
        String IS_UDP_ENABLED = "is_udp_enabled";
        String GOOD_LATITUDE = "good_latitude";
        String GOOD_LONGITUDE = "good_longitude";
        String LAST_LOCATION_UPDATE_TIMESTAMP = "last_location_update_timestamp";
    }

    /**
     * Field names for one location sample: position, altitude, time, network and GPS state,
     * battery, accuracy and speed. Each name is distinct within this group, so all of them can sit
     * side by side in one map or bundle.
     */
    interface AppLocation {
        String LATITUDE = "location_latitude";
        String LONGITUDE = "location_longitude";
        String ALTITUDE = "location_altitude";
        String MOCK = "location_mock";
        String TIMESTAMP = "location_timestamp";
        String NET = "location_internet";
        String GPS = "location_gps";
        String BATTERY_LEVEL = "battery_level";
        String ACCURACY = "location_accuracy";
        String SPEED = "location_speed";
        String HIT_IN_PROGRESS = "hit_in_progress";
    }

    /**
     * Each constant pairs a string key with a default, so one lookup gives both the name to read
     * and the value to fall back on. Enum order is fixed by declaration, and values() returns the
     * constants in that order.
     */
    enum Setting {
        /**
         * Defaults are autoboxed: false becomes a Boolean, 0 an Integer and "en" a String. The
         * getter returns Object, so callers must cast to the matching wrapper. Casting
         * NAVIGATION_APP's default to Boolean would throw ClassCastException, because it holds
         * Integer 0.
         */
        TRAFFIC_ON_MAP("traffic_on_map", false),
        NAVIGATION_APP("navigation_app", 0),
        NOTIFICATIONS("notifications_enabled", true),
        NOTIFICATIONS_SOUND("notifications_sound_enabled", true),
        NOTIFICATIONS_VIBRATIONS("notifications_vibrations_enabled", true),
        POWER_SAVING("power_saving_enabled", true),
        ON_BOARDING("on_boarding_status", true),
        /**
         * This is the only setting whose default is null. A caller that unboxes or dereferences
         * getDefaultValue() here without a null check gets a NullPointerException.
         * NOTIFICATIONS_TONE_NAME supplies "Default" as the display text in its place.
         */
        NOTIFICATIONS_TONE("notifications_tone", null),
        NOTIFICATIONS_TONE_NAME("notification_tone_name", "Default"),
        NOTIFICATIONS_VIBRATION_LEVEL("notifications_vibrations", 0),

        LANGUAGE("language", "en"),
        MAP_STYLE("mapStyle", 1),
        REPEAT_NOTIFICATIONS("repeat_notifications", true);

        /**
         * The key is set once in the constructor and is final, so it cannot change after the enum
         * is loaded.
         */
        private final String key;
        /**
         * Typed as Object so one field can hold a Boolean, an Integer, a String or null. The final
         * modifier fixes the reference, not any state inside the object it points to.
         */
        private final Object defaultValue;

        /**
         * Enum constructors are implicitly private, so the constants declared above are the only
         * instances.
         */
        Setting(String key, Object defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the storage key, which differs from name(). For MAP_STYLE, name() gives
         * "MAP_STYLE" while this returns "mapStyle".
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns the boxed default exactly as declared, or null for NOTIFICATIONS_TONE. The
         * caller picks the cast from the setting it asked for.
         */
        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Strings that describe custom fields: what kind of value a field holds, which named fields
     * carry fare and distance inputs, and how editable a field is.
     */
    interface CustomField {
        /**
         * Matching is case- and hyphen-sensitive. DATETIME is "Date-Time" but DATETIME_PAST is
         * "Datetime-Past", so a value of "DateTime" or "datetime-past" equals none of these
         * constants.
         */
        interface DataType {
            String TEXT = "Text";
            String NUMBER = "Number";
            String EMAIL = "Email";
            String TELEPHONE = "Telephone";
            String URL = "URL";
            String DATE = "Date";
            String DATETIME = "Date-Time";
            String CHECKLIST = "Checklist";
            String CHECKBOX = "Checkbox";
            String DROP_DOWN = "Dropdown";
            String IMAGE = "Image";
            String DATE_PAST = "Date-Past";
            String DATE_TODAY = "Date-Today";
            String DATE_FUTURE = "Date-Future";
            /**
             * The date and datetime variants are distinct literals, so code that handles DATE does
             * not also catch DATE_PAST, DATE_TODAY or DATE_FUTURE unless it checks each one.
             */
            String DATETIME_PAST = "Datetime-Past";
            String DATETIME_FUTURE = "Datetime-Future";
            String AUDIO = "Audio";
            String DOCUMENT = "Document";
            String BARCODE = "Barcode";
            String TABLE = "Table";
        }

        /**
         * Label strings for the fare and distance inputs. Several constant names differ from their
         * literals, so a field is found only by its literal.
         */
        interface Label {
            String MIN_PICK_UP_DISTANCE = "minPickupDistance";
            String DISTANCE_CONVERSION_FACTOR = "distanceConversionFactor";
            String DESTINATION_ADDRESS = "destinationAddress";
            String DESTINATION_LATITUDE = "destinationLatitude";
            String DESTINATION_LONGITUDE = "destinationLongitude";
            String DISTANCE_UNIT = "distanceUnit";
            /**
             * Constant name and literal differ here: FIXED_FARE holds "baseFare",
             * FARE_PER_DISTANCE holds "distanceFare" and FREE_MINUTES holds "thresholdTime".
             * Search by the literal when tracing where a value comes from.
             */
            String FIXED_FARE = "baseFare";
            String FARE_PER_DISTANCE = "distanceFare";
            String FARE_PER_MIN = "timeFare";
            String SURGE_FACTOR = "surgeFactor";
            String THRESHOLD_DISTANCE = "thresholdDistance";
            String FREE_MINUTES = "thresholdTime";
        }

        /**
         * READABLE is the string "0", not the int 0, so it must be compared with equals. Integer 0
         * or a char will not match.
         */
        interface EditableType {
            String READ_ONLY = "Read Only";
            String READABLE = "0";
        }
    }

    /**
     * Change-type strings for task detail updates, one per kind of item (image, barcode, text,
     * state, audio, signature, custom field) and per action on it.
     */
    interface TaskDetailType {
        String IMAGE_ADDED = "image_added";
        String IMAGE_DELETED = "image_deleted";
        String IMAGE_UPDATED = "image_updated";
        String BARCODE_ADDED = "barcode_added";
        String BARCODE_DELETED = "barcode_deleted";
        String BARCODE_UPDATED = "barcode_updated";
        String TEXT_ADDED = "text_added";
        String TEXT_DELETED = "text_deleted";
        String TEXT_UPDATED = "text_updated";
        String STATE_CHANGED = "state_changed";
        String AUDIO_ADDED = "audio_added";
        String SIGNATURE_IMAGE_ADDED = "signature_image_added";
        String SIGNATURE_IMAGE_UPDATED = "signature_image_updated";
        String CUSTOM_FIELD_IMAGE_ADDED = "custom_field_image_added";
        String CUSTOM_FIELD_IMAGE_DELETED = "delete";
        String CUSTOM_FIELD_AUDIO_DELETED = "delete";
    }

    /**
     * The only int group in the file. The three values are distinct, so one int can select camera,
     * gallery or both, and a switch over them can use them directly as case labels.
     */
    interface ImagePickerType {
        int BOTH = 0;
        int CAMERA = 1;
        int GALLERY = 2;
    }

    /**
     * Keys for optional app features. Each literal is unique within this group, so they can serve
     * as keys in one map without clashing.
     */
    interface AppOptionalFields {
        String CANCEL_BUTTON = "cancel_btn";
        String FAILED_BUTTON = "failed_btn";
        String MASKING = "masking";
        String NOTES = "notes";
        String IMAGES = "images";
        String SIGNATURE = "signature";
        String BARCODE = "barcode";
        String ARRIVE = "arrived";
        String SLIDER = "slider";
        String ACCEPT = "accept";
        String DISABLE_DELIVERY = "is_delivery_disabled";
        String IMAGES_CAPTION = "images_caption";
        String AUTO_ARRIVAL_DISTANCE = "auto_arrival_distance";
        String CONFIRM="confirm";

    }

    /**
     * Strings for table-type custom fields: the type of each column and the state of a row's
     * action button.
     */
    interface TablesTask {
        /**
         * Unlike CustomField.DataType, these literals are all lower case, so "Number" from that
         * group does not equal NUMBER here.
         */
        interface TableDataType {
            String NUMBER = "number";
            String STATUS = "status";
            String PHONE = "phone";
            String LOCATION = "location";
        }

        /**
         * States are numeric strings: "0" initial, "1" completed, "2" cancelled. Compare with
         * equals; the == operator tests identity, not content, for strings that are not interned.
         */
        interface ActionButtonUI {
            String CANCELLED = "2";
            String COMPLETED = "1";
            String INITIAL = "0";
        }
    }

    /**
     * Event name strings, mostly prefixed by the screen or menu they belong to, such as
     * hamburger_, task_detail_, sched_, filter_ and sign_in_. The prefix is part of the name, so
     * two events from different screens stay distinct even when their suffixes match.
     */
    interface FirebaseEvents {
        String ADMIN_SIGNUP = "signup_completed";
        String DEFAULT_BACK_FROM_SETTINGS = "action_settings_android_back";
        String BACK_FROM_SETTINGS = "action_settings_back";
        String OPEN_NOTIFICATIONS = "hamburger_notificatons";
        String OPEN_PROFILE = "hamburger_profile";
        String OPEN_SETTINGS = "hamburger_settings";
        String LOGOUT_POPUP = "task_list_action_icon_logout";
        String LOGOUT_YES = "task_list_action_icon_logout_yes";
        String LOGOUT_NO = "task_list_action_icon_logout_no";
        String OPEN_SCHEDULE = "hamburger_schedule";
        String CREATE_NEW_TASK = "hamburger_create_new_task";
        String ON_DUTY = "hamburger_on_duty";
        String OFF_DUTY = "hamburger_off_duty";
        String SEND_EMAIL = "task_list_action_icon_support";
        String OPEN_TASK_FROM_LIST = "task_list_task_card";
        String FILTER = "task_list_filter_icon";
        String OPEN_CALLER_FROM_TASK_DETAIL = "task_detail_view_call";
        String OPEN_MESSAGE_FROM_TASK_DETAIL = "task_defFtail_view_message";
        String OPEN_NAVIAGTION_APP = "task_detail_map_navigation_start";
        String ADD_IMAGE_USING_CAMERA = "task_detail_add_image_camera";
        String ADD_IMAGE_FROM_GALLERY = "task_detail_add_image_gallery";
        String ADD_BARCODE = "barcode_add";
        String SCAN_BARCODE = "barcode_add_scan";
        String ADD_BARCODE_MANUAL = "barcode_add_manual";
        String CHANGE_JOB_STATUS = "task_detail_view_task_status";
        String FAB_GOT_IT = "floating_widget_got_it";
        String FAB_I_AM_IN = "floating_widget_i_am_in";
        String FAB_NOT_NOW = "floating_widget_not_now";
        String API_FAILURE = "api_failure";
        String OPEN_MESSAGE_APP = "task_detail_view_message";
        String CHANGE_POWER_SAVE_MODE = "hamburger_settings_battery_power_saving";
        String CHANGE_MAP_TRAFFIC_MODE = "hamburger_settings_map_show_traffic";
        String CALL_MASKING = "task_detail_masking_call";
        String OPEN_CALENDAR = "open_calendar";
        String OPEN_FILTER = "open_filter";
        String CALENDER_VIEW_TASKS = "calender_view_tasks";
        String CHANGE_MONTH = "task_calendar_view_change_month";
        String REPEAT_DAY = "sched_repeat_on_day_click";
        String OPEN_REPEAT_DIALOG = "sched_repeat_on";
        String REPEAT_FOREVER = "sched_repeat_on_forever";
        String REPEAT_ONCE = "sched_repeat_on_once";
        String MARK_FULL_DAY_UNAVAILABLE = "sched_unavailable";
        String SCHEDULE_OPEN_EDIT = "sched_date_selected";
        String SCHEDULE_EDIT_RESET = "sched_available_reset";
        String SCHEDULE_EDIT_SAVE = "sched_available_save";
        String DISSMISS_REPEAT_DIALOG = "sched_repeat_on_cross";
        String DONE_REPEAT_DIALOG = "sched_repeat_on_done";
        String FORGOT_PASSWORD_SUBMIT_BUTTON = "sign_in_forgot_password_submit";
        String CHANGE_REPEAT_NOTIFICATIONS_SETTING = "setting_notifications_repeat";
        String OPEN_SETTINGS_MAP_STYLE = "hamburger_settings_map_style";
        String SETTINGS_MAP_STYLE_SELECTED = "hamburger_settings_map_style_selected";
        String OPEN_SETTINGS_NAVIGATION = "hamburger_settings_navigaton";
        String SETTINGS_NAVIGATION_SELECTED = "hamburger_settings_navigation_selected";
        String OPEN_SETTINGS_VIBRATION = "hamburger_settings_vibration";
        String SETTINGS_VIBRATION_SELECTED = "hamburger_settings_vibration_selected";
        String OPEN_SETTINGS_LANGUAGE = "hamburger_settings_language";
        String SETTINGS_LANGUAGE_SELECTED = "hamburger_settings_language_selected";
        String TASK_CREATED = "create_task_created";
        String HARDWARE_BACK_FROM_SIGNIN = "sign_in_view_android_back";
        String FORGOT_PASSWORD = "sign_in_view_forgot_password";
        String EMAIL_LOGIN = "sign_in_view_sign_in";
        String OPEN_EARNING_DETAILS = "open_earning_details";
        String AUDIO_UPLOAD_FAILED = "audio_upload_failed";
        String AUDIO_SUCCESSFULLY_UPLOADED = "audio_successfully_uploaded";
        String CLEAR_SIGNATURE_PAD = "signature_reset";
        String ADD_SIGNATURE = "signature_done";
        String ADD_CUSTOM_FIELD_AUDIO = "add_custom_field_audio";
        String DELETE_CUSTOM_FIELD_AUDIO = "delete_custom_field_audio";
        String FILTER_SORTING = "filter_sorting";
        String FILTER_STATUS = "filter_status";
        String FILTER_TEMPLATE = "filter_template";
        String LANGUAGE_SELECTED = "setting_select_language_selected";
        String OPEN_NOTIFICATION_SOUNDS_CHOOSER = "setting_notifications_tone";
        String DISCARD_FAILURE_CANCEL_REASON = "task_failed_reason_cancelled";
        String ADD_FAILURE_CANCEL_REASON = "task_failed_reason_submitted";
        String PROFILE_EDIT = "hamburger_profile_edit";
        String PROFILE_EDIT_NAME = "hamburger_profile_edit_name";
        String PROFILE_EDIT_PASSWORD = "hamburger_password";
        String PROFILE_EDIT_RETYPE_PASSWORD = "hamburger_retype_password";
        String PROFILE_EDIT_PHONE = "hamburger_profile_edit_phone";
        String CLOSE_FILTER = "close_filter";
        String BACK_FROM_TABLE = "custom_field_table_back";
        String NAVIGATION_FROM_TABLE = "custom_field_table_navigation";
        String CHANGE_TABLE_STATUS = "custom_field_table_status";
        String OPEN_CALL_DIALER_FROM_TABLE = "custom_field_table_call";
        String EDIT_TABLE = "custom_field_table_edit";
        String CLOSE_CALENDAR = "close_calendar";
        String BACK_TO_APP_USING_FAB = "back_using_floating_widget";
        String SELECT_PROFILE_PIC_USING_CAMERA = "profile_image_camera";
        String SELECT_PROFILE_PIC_FROM_GALLERY = "profile_image_gallery";
        String OPEN_IMAGE_CHOOSER_FROM_PROFILE = "open_profile_image_choser_dialog";
        String OPEN_LANGUAGE_SELECTOR = "setting_select_language";
        String OPEN_TUTORIAL = "hamburger_tutorial";
        /**
         * The FILTER_SORTING_* and FILTER_STATUS_* names extend the shorter FILTER_SORTING and
         * FILTER_STATUS events, one per sort option and per task status. The broad event and the
         * specific one are separate strings.
         */
        String FILTER_SORTING_DISTANCE = "filter_sorting_distance";
        String FILTER_SORTING_TIME = "filter_sorting_time";
        String FILTER_STATUS_STARTED = "filter_status_started";
        String FILTER_STATUS_ARRIVED = "filter_status_arrived";
        String FILTER_STATUS_FAILED = "filter_status_failed";
        String FILTER_STATUS_CANCELLED = "filter_status_cancelled";
        String FILTER_STATUS_ASSIGNED = "filter_status_assigned";
        String FILTER_STATUS_ACCEPTED = "filter_status_accepted";
        String FILTER_STATUS_DECLINED = "filter_status_declined";
        String FILTER_STATUS_SUCCESSFUL = "filter_status_successful";
        /**
         * This event's name is not tied to any screen, unlike most names above that begin with a
         * screen or menu prefix.
         */
        String DOUBLE_DISTANCE_EXCEPTION="double_distance_parse_exception";

    }
}
