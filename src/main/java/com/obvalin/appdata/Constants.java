/*
 * Defines the app's shared constants: plain string and int values, plus enums that link a numeric
 * or string code to Android string, color, drawable and mipmap resource ids. Most enums have a
 * static lookup that walks values() in declaration order, keeps the first constant whose code
 * matches, and returns a fixed default when nothing matches, so unknown input never produces null.
 * User-facing text is never stored in the enums; it is resolved from the held resource id through
 * a Context or Activity when getMessage, getActive or getPassive is called.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;

import com.obvalin.R;

/**
 * Fields declared in an interface are implicitly public static final, and nested types are
 * implicitly public static, so any class can read these through Constants or implement Constants
 * to use them unqualified.
 */
public interface Constants {
    String REQUEST_BODY = "Request Body :: ";
    String FRAGMENT_DATA = "fragment_data";
    String KEY_CATEGORY_POSITION = "category_position";
    String MIME_TYPE_IMAGE_JPG = "image/pjpeg";
    String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    String MIME_TYPE_IMAGE_PNG = "image/png";
    String MIME_TYPE_PDF = "application/pdf";
    String MIME_TYPE_TXT = "text/plain";
    String MIME_TYPE_DOC = "application/msword";
    String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    String MIME_TYPE_CSV_1 = "text/csv";
    String MIME_TYPE_CSV_2 = "text/comma-separated-values";
    String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    String MIME_TYPE_XLS = "application/vnd.ms-excel";
    String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    String METERING_NOTIFICATION = "notification_metering";
    String EMPTY_STRING = "";
    String ACKNOWLEDGE_ACTION = "acknowledge";
    String ACCEPT_ACTION = "accept";
    String DECLINE_ACTION = "decline";
    String OK_ACTION = "ok";
    String OPEN_ACTION = "open";
    String BUSINESS_NAME = "business name";
    String CASH_TO_BE_COLLECTED = "cash to be collected";

    /**
     * Progress states of a load, upload, update or delete operation, each holding the string
     * resource shown for that state.
     */
    enum ActionEvent {
        NONE(R.string.empty),

        FAILED(R.string.failed_text), SUCCESSFUL(R.string.successful_text),
        LOADING(R.string.loading_text),
        UPLOADING(R.string.uploading), UPDATING(R.string.changing), DELETING(R.string.deleting),

        FAILED_TO_LOAD(R.string.failed_to_load), FAILED_TO_UPLOAD(R.string.failed_to_upload),
        FAILED_TO_UPDATE(R.string.failed_to_update), FAILED_TO_DELETE(R.string.failed_to_delete),

        RETRYING_TO_LOAD(R.string.retrying), RETRYING_TO_UPLOAD(R.string.retrying),
        RETRYING_TO_UPDATE(R.string.retrying), RETRYING_TO_DELETE(R.string.retrying),

        SUCCESSFULLY_LOADED(R.string.loaded), SUCCESSFULLY_UPLOADED(R.string.uploaded),
        SUCCESSFULLY_UPDATED(R.string.updated), SUCCESSFULLY_DELETED(R.string.deleted);

        private final int message;

        ActionEvent(int message) {
            this.message = message;
        }

        /**
         * Exact negation of isProcessing, so NONE, LOADING and every FAILED_* and SUCCESSFULLY_*
         * state, as well as FAILED and SUCCESSFUL, count as idle.
         */
        public boolean isIdle() {
            return !isProcessing();
        }

        /**
         * Resolves the resource against the given Activity, so the text follows that Activity's
         * resources and locale; a null Activity throws a NullPointerException.
         */
        public String getMessage(Activity activity) {
            return activity.getString(message);
        }

        /**
         * Only these seven states count as processing; LOADING is not in the set, so a state of
         * LOADING reports idle.
         */
        public boolean isProcessing() {
            return this == ActionEvent.UPLOADING || this == ActionEvent.UPDATING || this == ActionEvent.DELETING
                    || this == ActionEvent.RETRYING_TO_LOAD || this == ActionEvent.RETRYING_TO_UPLOAD
                    || this == ActionEvent.RETRYING_TO_UPDATE || this == ActionEvent.RETRYING_TO_DELETE;
        }
    }

    enum LoginStatus {
        NO_INTERNET(R.string.not_connected_to_internet_text),
        NO_ACCESS_TOKEN(R.string.please_login_via_email_password_text),
        NO_DEVICE_TOKEN(R.string.registering_device_text),
        WAITING_FOR_LOCATIONS(R.string.waiting_for_locations_text),
        GPS_DISABLED(R.string.gps_disabled_text),
        MOCK_LOCATIONS_ENABLED(R.string.fake_locations_text),
        PLAY_SERVICES_UNAVAILABLE(R.string.please_install_google_play_services_text),
        MOBILE_DATA_DISABLED(R.string.mobile_data_disabled_text),
        SUCCESS(R.string.clear_to_login_text), FAILED(R.string.failed_to_login_please_retry_text),
        IN_PROGRESS(R.string.logging_in_text);

        private final int resourceId;

        LoginStatus(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Looks the held resource id up through the Context at call time rather than caching the
         * text.
         */
        public String getMessage(Context context) {
            return context.getString(resourceId);
        }
    }

    enum LoginMode {
        ACCESS_TOKEN, CREDENTIALS, NONE;
    }

    /**
     * Pairs a display name with the int code that getNavigationApp matches against.
     */
    enum NavigationApps {
        GOOGLEMAP("Google Map", 0), WAZE("Waze", 1);

        public final String name;
        public final int code;

        NavigationApps(String name, int code) {
            this.code = code;
            this.name = name;
        }

        /**
         * Returns the first constant whose code matches, otherwise GOOGLEMAP; for example 1 gives
         * WAZE, while 0 or any other value such as 7 gives GOOGLEMAP.
         */
        public static NavigationApps getNavigationApp(int code) {
            NavigationApps navigationApp = null;
            for (NavigationApps language : values()) {
                if (language.code == code) {
                    navigationApp = language;
                    break;
                }
            }
            if (navigationApp == null) {
                navigationApp = GOOGLEMAP;
            }
            return navigationApp;
        }
    }

    /**
     * Each constant pairs a display label with the language code string that getLanguageByCode
     * matches against.
     */
    enum AppLanguage {
        ARABIC("العربية", "ar"),
        CHINESE("中国（北京话）", "zh"),
        CZECH("čeština", "cs"),
        DANISH("dansk", "da"),
        DUTCH("Nederlands", "nl"),
        ENGLISH("English", "en"),
        FILIPINO("Pilipino", "fil"),
        FRENCH("français", "fr"),
        GEORGIAN("ქართული", "ka"),
        GERMAN("Deutsche", "de"),
        GREEK("ελληνικά", "el"),
        HINDI("हिंदी", "hi"),
        HUNGARAIAN("Magyar", "hu"),
        INDONESIAN("bahasa Indonesia", "in"),
        ITALIAN("italiano", "it"),
        JAPANESE("日本語", "ja"),
        MALAY("Malay", "ms"),
        PORTUGUESE("português", "pt"),
        RUSSIAN("русский", "ru"),
        SPANISH("Español", "es"),
        SWAHILI("Kiswahili", "sw"),
        THAI("ไทย", "th"),
        TURKISH("Türk", "tr"),
        VIETNAMESE("Tiếng Việt", "vi"),
        KOREAN("한국어", "ko");

        public final String name;
        public final String code;

        AppLanguage(String name, String code) {
            this.code = code;
            this.name = name;
        }

        /**
         * The match uses a case-sensitive equals on the stored code, so "fr" gives FRENCH but
         * "FR", an unknown code or null match nothing and fall back to ENGLISH.
         */
        public static AppLanguage getLanguageByCode(String code) {
            AppLanguage language = null;
            for (AppLanguage _language : values()) {
                if (_language.code.equals(code)) {
                    language = _language;
                    break;
                }
            }
            if (language == null) {
                language = ENGLISH;
            }
            return language;
        }
    }

    /**
     * The constructor takes (name, code) while the constants are written as (resource, number), so
     * name holds a string resource id and code holds 0 or 1.
     */
    enum MapStyleApps {
        DAY_VIEW(R.string.day_view, 0), NIGHT_VIEW(R.string.night_view, 1);

        public final int code;
        public final int name;

        MapStyleApps(int name, int code) {
            this.code = code;
            this.name = name;
        }

        /**
         * Unmatched codes fall back to DAY_VIEW; for example 1 gives NIGHT_VIEW and 5 gives
         * DAY_VIEW.
         */
        public static MapStyleApps getMapStyleApp(int code) {
            MapStyleApps navigationApp = null;
            for (MapStyleApps language : values()) {
                if (language.code == code) {
                    navigationApp = language;
                    break;
                }
            }
            if (navigationApp == null) {
                navigationApp = DAY_VIEW;
            }
            return navigationApp;
        }
    }

    /**
     * Network and parsing outcomes, each mapped to a string resource; CUSTOM uses -1 in place of a
     * resource id and carries its text in message instead.
     */
    enum StatusDescription {
        CUSTOM(-1), NONE(R.string.empty),

        HTTP_ERROR(R.string.http_error), CONNECTION_REFUSED(R.string.connection_refused_error),
        SSL_HANDSHAKE_FAILED(R.string.ssl_handshake_error),

        NO_INTERNET(R.string.not_connected_to_internet_text), SOCKET_TIMED_OUT(R.string.slow_internet),
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),

        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),

        PARSING_ERROR(R.string.an_error_was_procured_while_parsing), RUNTIME_ERROR(R.string.an_unexpected_error_occurred), UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error), UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);

        private final int resourceId;
        /**
         * Mutable state on an enum constant is shared by every reference to that constant across
         * the app, so a later setMessage replaces the text for all readers.
         */
        private String message;

        StatusDescription(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Only CUSTOM ever returns this value from getMessage; setting it on any other constant
         * has no visible effect there.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * A resourceId of -1 selects the stored message, which is null if setMessage was never
         * called; any other id is resolved through the Context.
         */
        public String getMessage(Context context) {
            return resourceId == -1 ? message : context.getString(resourceId);
        }
    }

    /**
     * The constructor order is (positionInList, text, icon, code, navigationMode), so the first
     * number on each constant is its list position and the fourth is its code; for example, CAR
     * sits at position 5 but has code 1.
     */
    enum TransportType {
        SELECT(0, R.string.foot_text, R.drawable.walk_large, 0, GoogleMapsNavigationModes.WALKING),
        FOOT(1, R.string.foot_text, R.drawable.walk_large, 5, GoogleMapsNavigationModes.WALKING),
        BICYCLE(2, R.string.bicycle_text, R.drawable.cycle_large, 3, GoogleMapsNavigationModes.BICYCLING),
        SCOOTER(3, R.string.scooter_text, R.drawable.scooter_large, 4, GoogleMapsNavigationModes.DRIVING),
        BIKE(4, R.string.motor_cycle_text, R.drawable.bike_large, 2, GoogleMapsNavigationModes.DRIVING),
        CAR(5, R.string.car_text, R.drawable.car_large, 1, GoogleMapsNavigationModes.DRIVING),
        TRUCK(6, R.string.truck, R.drawable.truck_large, 6, GoogleMapsNavigationModes.DRIVING);

        public final int code;
        public final int positionInList;
        public final int textResourceId;
        public final int smallIconResourceId;
        /**
         * Holds one of the GoogleMapsNavigationModes letters; SCOOTER, BIKE, CAR and TRUCK all
         * share DRIVING.
         */
        public final String navigationMode;

        TransportType(int positionInList, int textResourceId, int smallIconResourceId, int code, String navigationMode) {
            this.code = code;
            this.positionInList = positionInList;
            this.textResourceId = textResourceId;
            this.smallIconResourceId = smallIconResourceId;
            this.navigationMode = navigationMode;
        }

        /**
         * Matches against code, not positionInList. A code of 0 would find SELECT, but the extra
         * check forces FOOT, so SELECT is never returned; for example 1 gives CAR, 0 gives FOOT
         * and 9 gives FOOT.
         */
        public static TransportType getTransportTypeByCode(int code) {
            TransportType transportType = null;
            for (TransportType _transportType : values()) {
                if (_transportType.code == code) {
                    transportType = _transportType;
                    break;
                }
            }
            if (transportType == null || code == 0) {
                transportType = FOOT;
            }
            return transportType;
        }

        public String getMessage(Context context) {
            return context.getString(textResourceId);
        }
    }

    /**
     * Has no static lookup, so turning a stored int back into a constant has to compare against
     * code directly.
     */
    enum VibrationLevel {
        LONG(0, R.string.long_text), SYSTEM(1, R.string.system_text);

        public final int code;
        private final int resourceId;

        VibrationLevel(int code, int resourceId) {
            this.code = code;
            this.resourceId = resourceId;
        }

        public String getMessage(Context context) {
            return context.getString(resourceId);
        }
    }

    enum TaskSortingFilter {
        DEFAULT(0, R.string.default_text), TIME(1, R.string.time_text), DISTANCE(2, R.string.distance_text);

        public final int code;
        private final int resourceId;

        TaskSortingFilter(int code, int resourceId) {
            this.code = code;
            this.resourceId = resourceId;
        }

        /**
         * The fallback is TIME, not DEFAULT, so code 0 gives DEFAULT but an unknown code such as 7
         * gives TIME.
         */
        public static TaskSortingFilter getTaskFilterByCode(int code) {
            TaskSortingFilter transportType = null;
            for (TaskSortingFilter _transportType : values()) {
                if (_transportType.code == code) {
                    transportType = _transportType;
                    break;
                }
            }
            if (transportType == null)
                transportType = TIME;
            return transportType;
        }

        public String getMessage(Context context) {
            return context.getString(resourceId);
        }
    }

    /**
     * Each constant holds a directory name and an extension string; IMAGE_FILE, AUDIO_FILE,
     * PDF_FILE and DOCUMENTS hold an empty extension.
     */
    enum FileType {
        LOG_FILE("logs", ".log"), IMAGE_FILE("snapshots", ""), GENERAL_FILE("public", ".txt"),
        PRIVATE_FILE("system", ".sys"), AUDIO_FILE("recordings", ""), PDF_FILE("pdf", ""), DOCUMENTS("Document", "");

        public final String extension;
        public final String directory;

        FileType(String directory, String extension) {
            this.extension = extension;
            this.directory = directory;
        }
    }

    enum AppStatus {
        IN_FOREGROUND, IN_BACKGROUND
    }

    enum StateChange {
        GPS_STATE_CHANGED, NETWORK_STATE_CHANGED
    }

    /**
     * Arguments are (type, refresh frequency, update frequency, requireGps); FOREGROUND_MODE is
     * declared first but has type 3, so its ordinal and its type differ.
     */
    enum LocationMode {
        FOREGROUND_MODE(3, 60, 60, true),
        LOW_ACCURACY(0, 60, 120, false),
        MEDIUM_ACCURACY(1, 30, 60, true),
        HIGH_ACCURACY(2, 1, 30, true);

        /**
         * The fields are not final, but within this enum they are assigned only in the constructor
         * and read only through the getters below.
         */
        private int locationModeType, locationRefreshFrequency, locationUpdateFrequency;
        private boolean requireGps;

        LocationMode(int locationModeType, int locationRefreshFrequency, int locationUpdateFrequency, boolean requireGps) {
            this.locationModeType = locationModeType;
            this.locationRefreshFrequency = locationRefreshFrequency;
            this.locationUpdateFrequency = locationUpdateFrequency;
            this.requireGps = requireGps;
        }

        /**
         * Maps by type with a switch instead of scanning values(); any type outside 0 to 3, for
         * example -1 or 4, gives MEDIUM_ACCURACY.
         */
        public static LocationMode getLocationMode(int locationModeType) {
            switch (locationModeType) {
                case 0:
                    return LOW_ACCURACY;
                case 1:
                    return MEDIUM_ACCURACY;
                case 2:
                    return HIGH_ACCURACY;
                case 3:
                    return FOREGROUND_MODE;
                default:
                    return MEDIUM_ACCURACY;
            }
        }

        public int getLocationModeType() {
            return locationModeType;
        }

        public int getLocationRefreshFrequency() {
            return locationRefreshFrequency;
        }

        public int getLocationUpdateFrequency() {
            return locationUpdateFrequency;
        }

        public boolean requireGps() {
            return requireGps;
        }
    }

    enum LaunchScreen {
        SPLASH, LOGIN, FORGOT_PASSWORD
    }

    /**
     * One-letter mode values that TransportType stores in navigationMode.
     */
    interface GoogleMapsNavigationModes {
        String DRIVING = "d";
        String WALKING = "w";
        String BICYCLING = "b";
    }

    interface Number {
        int VIBRATION_TIME = 1000;
        int NOTIFICATION_RINGTONE = 2000;
    }

    /**
     * The constructor order is (value, active, taxi, passive, color, marker, selectedMarker), so
     * the third column on each constant is the taxi label and the fourth is the passive label; for
     * example, STARTED shows start_text when active, start_ride for taxi and started_text when
     * passive.
     */
    enum TaskStatus {
        NONE(-1, R.string.empty, R.string.empty, R.string.empty, R.color.transparent, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text, R.color.status_assigned, R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),
        STARTED(1, R.string.start_text, R.string.start_ride, R.string.started_text, R.color.status_started, R.mipmap.marker_intransit, R.mipmap.marker_selected_intransit),
        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride, R.string.successful_text, R.color.status_successful, R.mipmap.marker_completed, R.mipmap.marker_selected_completed),
        FAILED(3, R.string.fail_text, R.string.fail_ride, R.string.failed_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ARRIVED(4, R.string.arrive_text, R.string.arrived_text, R.string.arrived_text, R.color.status_arrived, R.mipmap.marker_arrived, R.mipmap.marker_selected_arrived),
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ACCEPTED(7, R.string.accept_text, R.string.accept_text, R.string.accepted_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        ACKNOWLEDGED(7, R.string.acknowledge_text, R.string.acknowledge_text, R.string.acknowledged_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        DECLINED(8, R.string.decline_text, R.string.decline_text, R.string.declined_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        CANCELED(9, R.string.cancel_text, R.string.cancel_ride, R.string.canceled_text, R.color.status_canceled, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        IGNORED(11, R.string.ignored_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        OK(12, R.string.ok_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed);

        public final int value;
        public final int activeResourceId;
        public final int passiveResourceId;
        /**
         * Has no getter here, unlike the active and passive labels, so callers read the id
         * directly and resolve it themselves.
         */
        public final int taxiResourceId;
        public final int colorResourceId, markerResourceId, selectedMarkerResourceId;

        TaskStatus(int value, int activeResourceId, int taxiResourceId, int passiveResourceId, int colorResourceId, int markerResourceId, int selectedMarkerResourceId) {
            this.value = value;
            this.activeResourceId = activeResourceId;
            this.taxiResourceId = taxiResourceId;
            this.passiveResourceId = passiveResourceId;
            this.colorResourceId = colorResourceId;
            this.markerResourceId = markerResourceId;
            this.selectedMarkerResourceId = selectedMarkerResourceId;
        }

        /**
         * The first match wins. ACCEPTED and ACKNOWLEDGED both hold 7, and since ACCEPTED is
         * declared first, 7 always gives ACCEPTED. Values with no constant, such as 6 or 10, give
         * NONE.
         */
        public static TaskStatus getTaskStatusByValue(int statusValue) {
            TaskStatus taskStatus = null;
            for (TaskStatus status : values()) {
                if (status.value == statusValue) {
                    taskStatus = status;
                    break;
                }
            }
            if (taskStatus == null) {
                taskStatus = NONE;
            }
            return taskStatus;
        }

        /**
         * Shared helper behind getActive and getPassive; the id is resolved through the Context on
         * each call.
         */
        private String getMessage(Context context, int resourceId) {
            return context.getString(resourceId);
        }

        public String getActive(Context context) {
            return getMessage(context, activeResourceId);
        }

        public String getPassive(Context context) {
            return getMessage(context, passiveResourceId);
        }
    }

    enum TaskType {
        NONE(-1, R.string.empty, R.color.transparent),
        PICK_UP(0, R.string.pickup_text, R.color.task_pickup),
        DELIVERY(1, R.string.delivery_text, R.color.task_delivery),
        MOBILE_WORKFORCE(2, R.string.mobile_workforce_text, R.color.transparent),
        APPOINTMENT(3, R.string.appointment_text, R.color.transparent);

        public final int value, resourceId, colorResourceId;

        TaskType(int value, int resourceId, int colorResourceId) {
            this.value = value;
            this.resourceId = resourceId;
            this.colorResourceId = colorResourceId;
        }

        /**
         * Unknown values fall back to NONE; for example 1 gives DELIVERY and 4 gives NONE.
         */
        public static TaskType getTaskByValue(int value) {
            TaskType taskType = null;
            for (TaskType task : values()) {
                if (task.value == value) {
                    taskType = task;
                    break;
                }
            }
            if (taskType == null) {
                taskType = NONE;
            }
            return taskType;
        }
    }

    /**
     * Status codes are 0, 1, 2, 4 and 5, with no constant for 3; centreImageBackground holds a
     * drawable id for some constants and the transparent color id for others.
     */
    enum AvailableStatus {
        AVAILABLE(0, R.drawable.available_background, R.drawable.ic_tick),
        UNAVAILABLE(1, R.drawable.unavailable_background, R.color.transparent),
        BUSY(2, R.drawable.busy_background, R.drawable.ic_big_lock),
        AVAILABLE_SELECTED(4, R.drawable.available_selected_background, R.color.transparent),
        UNAVAILABLE_SELECTED(5, R.drawable.unavailable_selected_background, R.drawable.ic_tick);

        public final int status, background, centreImageBackground;

        AvailableStatus(int status, int background, int centreImageBackground) {
            this.status = status;
            this.background = background;
            this.centreImageBackground = centreImageBackground;
        }

        /**
         * Unmatched codes, including 3, fall back to AVAILABLE.
         */
        public static AvailableStatus getStatusByCode(int code) {
            AvailableStatus availableStatus = null;
            for (AvailableStatus status : values()) {
                if (status.status == code) {
                    availableStatus = status;
                    break;
                }
            }
            if (availableStatus == null) {
                availableStatus = AVAILABLE;
            }
            return availableStatus;
        }

        /**
         * Reads the field of the given constant, so a null argument throws a NullPointerException.
         */
        public static int getStatus(AvailableStatus availableStatus) {
            return availableStatus.status;
        }
    }

    enum RelatedTaskType {
        SINGLE(0, R.string.empty),
        GOTO_PICKUP(1, R.string.go_to_pickup_text),
        GOTO_DELIVERY(2, R.string.go_to_delivery_text),
        GOTO_RELATED(3, R.string.see_related_task);

        public final int value;
        public final int resourceId;

        RelatedTaskType(int value, int resourceId) {
            this.value = value;
            this.resourceId = resourceId;
        }

        /**
         * A static method may share its enum's name because Java keeps method names and type names
         * apart. Unknown values fall back to SINGLE; for example 3 gives GOTO_RELATED and 9 gives
         * SINGLE.
         */
        public static RelatedTaskType RelatedTaskType(int value) {
            RelatedTaskType RelatedTaskType = null;
            for (RelatedTaskType task : values()) {
                if (task.value == value) {
                    RelatedTaskType = task;
                    break;
                }
            }
            if (RelatedTaskType == null) {
                RelatedTaskType = SINGLE;
            }
            return RelatedTaskType;
        }

        /**
         * Unlike the lookup above, this returns 0 when nothing matches instead of SINGLE's
         * resource. Since 0 is not a valid Android resource id, passing it to getString would
         * fail.
         */
        public static int getTextByValue(int value) {
            int resourceId = 0;
            for (RelatedTaskType task : values()) {
                if (task.value == value) {
                    resourceId = task.resourceId;
                    break;
                }
            }
            return resourceId;
        }
    }

    /**
     * Holds only NONE, and its fields are public and non-final, so a write to any of them changes
     * the single shared constant for every reader.
     */
    enum FestivalTheme {
        NONE(0, R.mipmap.splash_logo, R.color.action_bar_color, R.color.action_bar_dull_color, R.color.status_bar_color, R.color.transparent);

        public int value, splash_logo, action_bar_color, action_bar_dull_color, status_bar_color, overlay;

        FestivalTheme(int value, int splash_logo, int action_bar_color, int action_bar_dull_color, int status_bar_color, int overlay) {
            this.value = value;
            this.splash_logo = splash_logo;
            this.action_bar_color = action_bar_color;
            this.action_bar_dull_color = action_bar_dull_color;
            this.status_bar_color = status_bar_color;
            this.overlay = overlay;
        }

        /**
         * Returns NONE on every call; nothing is selected from outside input.
         */
        public static FestivalTheme getTheme() {
            FestivalTheme festivalTheme = null;
            festivalTheme = NONE;
            return festivalTheme;
        }
    }

    enum TASK_LINKING_STATUS {
        NONE(0), ONLY_TASK(1), FIRST_TASK(2), LAST_TASK(3);
        public int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }

        /**
         * Unknown values fall back to NONE; for example 2 gives FIRST_TASK and 4 gives NONE.
         */
        public static TASK_LINKING_STATUS getLinkingSatusByValue(int statusValue) {
            TASK_LINKING_STATUS taskStatus = null;
            for (TASK_LINKING_STATUS status : values()) {
                if (status.status == statusValue) {
                    taskStatus = status;
                    break;
                }
            }
            if (taskStatus == null) {
                taskStatus = NONE;
            }
            return taskStatus;
        }
    }

    /**
     * The numbers do not follow declaration order (ACKNOWLEDGMENT_PENDING is 7, REJECTED is 5), so
     * compare by value and never by position.
     */
    interface RegistrationStatus {
        int VERIFIED = 1, OTP_PENDING = 2, OTP_VERIFIED = 3, VERIFICATION_PENDING = 4,
                ACKNOWLEDGMENT_PENDING = 7, REJECTED = 5, RESUBMIT_VERIFICATION = 6;
    }

    interface LocationPriority {
        int LOW = 0, BALANCED = 1, BEST = 2;
    }

    /**
     * In these SimpleDateFormat-style patterns, HH is the 24-hour clock and hh is the 12-hour
     * clock paired with the aa marker, and quoted letters such as 'T' are literal text.
     */
    interface DateFormat {
        String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        String END_USER_DATE_FORMAT = "dd MMM, yyyy'T'hh:mm aa";
        String END_USER_DATE_TIME_FORMAT = "dd MMM, yyyy, hh:mm aa";
        String END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR = "dd MMMM, hh:mm aa";
        String END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR_WITH_MMM = "dd MMM, hh:mm aa";
        String TIME_FORMAT_12 = "hh:mm aa";
        String TIME_FORMAT_24 = "HH:mm";
        String HISTORY_FORMAT = "dd MMMM yyyy (EEE)";
        String HISTORY_DATE_FORMAT = "yyyy-MM-dd";
        String CUSTOM_FIELD_DATE_TIME = "yyyy/MM/dd hh:mm aa";
        String CUSTOM_FIELD_DATE = "yyyy/MM/dd";
        String ONLY_DATE = "dd-MMM-yy";
        String STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa";
        /**
         * The trailing 'Z' is a quoted literal, not a zone field, so the text always ends in Z
         * whatever zone the formatter is actually set to.
         */
        String STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    }

    interface TimeRange {
        long LOCATION_REFRESH_INTERVAL = 5000, LOCATION_FETCH_INTERVAL = 1000, LOCATION_FASTEST_INTERVAL = 3000;
    }

    /**
     * The flag numbers have gaps (11 to 13, 17 and 19 are not defined here), so a flag cannot be
     * treated as an index into a dense range.
     */
    interface NotificationFlags {
        int JOB_ASSIGN = 1, REASSIGN = 2, TASK_REMINDER = 3, JOB_DELETED = 4, BUILD_UPDATE = 5,
                TASK_UPDATE = 6, FLEET_STATUS_CHANGED = 7, SILENT_REFRESH = 8, WAKEFUL_NOTIFICATION = 9,
                RESTART_LOCATION_SERVICES = 10, UPDATE_TEAM_SETTINGS = 14, UPDATE_SIGNUP_STATUS = 15,
                ALERT_MESSAGE = 16, FLAG_OPENTOK_INITIATE_CALL = 18, FLAG_OPENTOK_MISSED_CALL = 20,
                FLAG_OPENTOK_DECLINE_CALL = 21, FLAG_OPENTOK_END_CALL = 22, FLAG_FORCE_DISCONNECT = 23;
    }

    interface Symbol {
        /**
         * Holds an HTML fragment with a leading space, so it shows as a red asterisk only where
         * the text is rendered as HTML; as plain text the tag appears literally.
         */
        String MANDATORY_SYMBOL = " <font color=\"red\">*</font>";
    }

    interface Vertical {
        int TAXI = 1;
    }

    interface AddNewTaskLayoutType {
        int PICKUP_DELIVERY = 0, APPOINTMENT = 1, FOS = 2, PICKUP = 3, DELIVERY = 4;
    }

    interface OpenTokConstants {
        int CALL_INITIATED_BY_FLEET = 2, CALL_INITIATED_BY_VENDOR = 3, CALL_ACCEPT = 4,
                CALL_ENDED_BY_FLEET = 5, CALL_ENDED_BY_VENDOR = 6, CALL_DECLINE_BY_FLEET = 7,
                CALL_DECLINE_BY_VENDOR = 8, CALL_FAILED = 9, CALL_MISSED = 10, CALL_DISCONNECTED = 11;
    }

    interface ExtraKeys {
        String REFRESH = "refresh_data";
    }

    interface AdditionalKeysType {
        int TRUE = 0, STATUS = 1, FARE = 2;
    }

    /**
     * Status values are kept as digit strings paired with upper-case labels, for matching status
     * text rather than ints.
     */
    enum StatusType {
        ASSIGNED("0", "ASSIGNED"), STARTED("1", "STARTED"), ENDED("2", "ENDED"), UNFULFILLED("3", "UNFULFILLED"),
        ARRIVED("4", "ARRIVED"), PARTIAL("5", "PARTIAL"), UNASSIGNED("6", "UNASSIGNED"), ASSIGNING("7", "ASSIGNING"),
        DECLINE("8", "DECLINE"), CANCEL("9", "CANCEL"), DELETED("10", "DELETED"), START_END("11", "START_END");
        public final String value, StatusType;

        StatusType(String value, String StatusType) {
            this.value = value;
            this.StatusType = StatusType;
        }

        /**
         * equalsIgnoreCase returns false for null, so null and unknown strings fall back to
         * ASSIGNED; for example "10" gives DELETED and "12" gives ASSIGNED.
         */
        public static StatusType getStatusByValue(String statusValue) {
            StatusType status = null;
            for (StatusType type : values()) {
                if (type.value.equalsIgnoreCase(statusValue)) {
                    status = type;
                    break;
                }
            }
            if (status == null) {
                status = ASSIGNED;
            }
            return status;
        }
    }

    int NO_OF_HOURS = 24;
    int MINIMUM_PASSWORD_LENGTH = 6;
}
