/*
 * Holds the agent's login data and feature switches and carries them between components as a
 * Parcelable. The Parcel constructor and writeToParcel walk the same field order, so a new field
 * has to go at the same position in both. Most int switches are read through getters that are true
 * only for exactly 1, so an unset 0 or any other code reads as off. terms_and_conditions works the
 * other way round, and a few settings getters return the raw code instead.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * The logged-in agent (fleet) as the login answer gives it: identity, session, vehicle,
 * registration state, sign-up template and the features the admin has switched on. Flags arrive
 * as 0/1.
 */
public class FleetInfo implements Parcelable {

    /**
     * Android looks up this static field by name to rebuild a FleetInfo from a Parcel. It hands
     * the work to the protected Parcel constructor.
     */
    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel in) {
            return new FleetInfo(in);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };

    /**
     * String fields keep the value as received. Some of them look numeric (is_available,
     * layout_type), and only layout_type is converted, inside its getter.
     */
    private String fleet_id;
    private String user_id;
    private String access_token;
    private String name;
    private String phone;
    private String email;
    private String fleet_image;
    private String fugu_token;
    private String is_available;
    private String call_tasks_as;

    private int registration_status;
    private String admin_action_message;
    private String fleet_signup_info;
    private int fleet_signup;
    private String signup_template_name;
    private ArrayList<CustomField> signup_template_data;
    private int is_team_enabled;
    private String team;

    private String transport_type;
    private String transport_desc;
    private String color;
    private String license;

    private String layout_type;
    private int battery_usage;
    private int routing_status;
    private int invoicing_module_status;
    private int app_caching;
    private int is_udp_enabled;
    /**
     * This is the only double in the parcel, so its writeDouble and readDouble must sit at the
     * same position.
     */
    private double distancefactor;
    private int availability_days_limit;

    private int terms_and_conditions;
    private int is_tnc_enabled;
    private String tnc_url;

    private int is_taxi_task;
    private ArrayList<Task> taxi_tasks;

    private int face_authentication;
    private int is_face_profile_image;

    private int is_active_task;
    private int is_on_demand;
    private int is_customer_otp_enabled;
    private int is_earnings_enabled;
    private int is_create_task_enabled;
    private int is_scan_task_enabled;
    private int fleet_calendar__view_status;
    private int is_fugu_chat_enabled;
    private int is_video_call_enabled;
    private int is_task_view;
    private int is_punched;
    private int is_rating_comment_enabled;

    /**
     * Both lists can be null when the source data had none, and they stay null across parceling.
     */
    private ArrayList<Rights> fleet_rights;
    private ArrayList<DynamicMenuOptions> app_web_view_token;

    /**
     * The read order must match writeToParcel.
     */
    protected FleetInfo(Parcel in) {
        fleet_id = in.readString();
        user_id = in.readString();
        access_token = in.readString();
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        fleet_image = in.readString();
        fugu_token = in.readString();
        is_available = in.readString();
        call_tasks_as = in.readString();
        // This int sits between strings in the stream. Reading it with the wrong Parcel method
        // would shift every later field.
        registration_status = in.readInt();
        admin_action_message = in.readString();
        fleet_signup_info = in.readString();
        fleet_signup = in.readInt();
        signup_template_name = in.readString();
        // createTypedArrayList returns null when a null list was written, so signup_template_data
        // can come back null.
        signup_template_data = in.createTypedArrayList(CustomField.CREATOR);
        is_team_enabled = in.readInt();
        team = in.readString();
        transport_type = in.readString();
        transport_desc = in.readString();
        color = in.readString();
        license = in.readString();
        layout_type = in.readString();
        battery_usage = in.readInt();
        routing_status = in.readInt();
        invoicing_module_status = in.readInt();
        app_caching = in.readInt();
        is_udp_enabled = in.readInt();
        distancefactor = in.readDouble();
        availability_days_limit = in.readInt();
        terms_and_conditions = in.readInt();
        is_tnc_enabled = in.readInt();
        tnc_url = in.readString();
        is_taxi_task = in.readInt();
        // Each Task is rebuilt by its own CREATOR, so a change to Task's parcel layout also
        // changes how this stream reads.
        taxi_tasks = in.createTypedArrayList(Task.CREATOR);
        face_authentication = in.readInt();
        is_face_profile_image = in.readInt();
        is_active_task = in.readInt();
        is_on_demand = in.readInt();
        is_customer_otp_enabled = in.readInt();
        is_earnings_enabled = in.readInt();
        is_create_task_enabled = in.readInt();
        is_scan_task_enabled = in.readInt();
        fleet_calendar__view_status = in.readInt();
        is_fugu_chat_enabled = in.readInt();
        is_video_call_enabled = in.readInt();
        is_task_view = in.readInt();
        is_punched = in.readInt();
        is_rating_comment_enabled = in.readInt();
        // The two lists are read last, so a field appended here must also be written after the
        // last writeTypedList.
        fleet_rights = in.createTypedArrayList(Rights.CREATOR);
        app_web_view_token = in.createTypedArrayList(DynamicMenuOptions.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in exactly the order the Parcel constructor reads. The flags argument is not
        // used.
        dest.writeString(fleet_id);
        dest.writeString(user_id);
        dest.writeString(access_token);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(fleet_image);
        dest.writeString(fugu_token);
        dest.writeString(is_available);
        dest.writeString(call_tasks_as);
        dest.writeInt(registration_status);
        dest.writeString(admin_action_message);
        dest.writeString(fleet_signup_info);
        dest.writeInt(fleet_signup);
        dest.writeString(signup_template_name);
        // writeTypedList also accepts a null list and marks it, so the reading side gets null back
        // rather than an empty list.
        dest.writeTypedList(signup_template_data);
        dest.writeInt(is_team_enabled);
        dest.writeString(team);
        dest.writeString(transport_type);
        dest.writeString(transport_desc);
        dest.writeString(color);
        dest.writeString(license);
        dest.writeString(layout_type);
        dest.writeInt(battery_usage);
        dest.writeInt(routing_status);
        dest.writeInt(invoicing_module_status);
        dest.writeInt(app_caching);
        dest.writeInt(is_udp_enabled);
        dest.writeDouble(distancefactor);
        dest.writeInt(availability_days_limit);
        dest.writeInt(terms_and_conditions);
        dest.writeInt(is_tnc_enabled);
        dest.writeString(tnc_url);
        dest.writeInt(is_taxi_task);
        dest.writeTypedList(taxi_tasks);
        dest.writeInt(face_authentication);
        dest.writeInt(is_face_profile_image);
        dest.writeInt(is_active_task);
        dest.writeInt(is_on_demand);
        dest.writeInt(is_customer_otp_enabled);
        dest.writeInt(is_earnings_enabled);
        dest.writeInt(is_create_task_enabled);
        dest.writeInt(is_scan_task_enabled);
        dest.writeInt(fleet_calendar__view_status);
        dest.writeInt(is_fugu_chat_enabled);
        dest.writeInt(is_video_call_enabled);
        dest.writeInt(is_task_view);
        dest.writeInt(is_punched);
        dest.writeInt(is_rating_comment_enabled);
        dest.writeTypedList(fleet_rights);
        dest.writeTypedList(app_web_view_token);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    //region identity and session
    public String getFleet_id() {
        return fleet_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public String getFugu_token() {
        return fugu_token;
    }

    /**
     * "1" when the agent is on duty.
     */
    public String getIs_available() {
        return is_available;
    }

    /**
     * What the admin calls a task (Task, Job, Fare...); the generic word when none is set.
     */
    public String getTaskName(Context context) {
        // The fallback string resource is looked up on every call, even when call_tasks_as is set.
        // Which value wins depends on Utils.assign.
        return Utils.assign(call_tasks_as, context.getString(R.string.task));
    }
    //endregion

    //region registration and sign-up
    /**
     * 1 registered, 2 phone to verify by OTP; 3 to 7 are the verification states (start,
     * pending, failed, re-verify, verified).
     */
    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        // No range check is made: any int is stored and parceled as it is.
        this.registration_status = registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    public String getFleet_signup_info() {
        return fleet_signup_info;
    }

    /**
     * 1 when the agent joined through the app's sign-up.
     */
    public int getFleet_Signup() {
        return fleet_signup;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(ArrayList<CustomField> signup_template_data) {
        this.signup_template_data = signup_template_data;
    }

    public boolean isTeamEnabled() {
        return is_team_enabled == 1;
    }

    public void setIsTeamenabled(boolean teamEnabled) {
        // Stores true as 1 and false as 0, so isTeamEnabled reads back the value that was set. Any
        // other code stored before is lost.
        this.is_team_enabled = teamEnabled ? 1 : 0;
    }

    public boolean showTeam() {
        // Gives the same answer as isTeamEnabled on every call.
        return isTeamEnabled();
    }

    /**
     * The agent's team, or the "Select" placeholder when there is none.
     */
    public String getSelectedTeam(Context context) {
        // As in getTaskName, the placeholder resource is looked up even when a team is set.
        return Utils.assign(team, context.getString(R.string.select_text));
    }

    public void setSelectedTeam(String team) {
        this.team = team;
    }
    //endregion

    //region vehicle
    public String getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(String transport_type) {
        this.transport_type = transport_type;
    }

    public String getTransport_desc() {
        return transport_desc;
    }

    public void setTransport_desc(String transport_desc) {
        this.transport_desc = transport_desc;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
    //endregion

    //region settings
    /**
     * 0 pickup and delivery, 1 appointment, 2 field workforce; the create task screen sets 3
     * (pickup point) or 4 (delivery point).
     */
    public int getLayoutType() {
        // Converts the stored string with Utils.toInt on each call. setLayoutType keeps the string
        // unchanged, so the value read back is whatever Utils.toInt makes of the string that was
        // passed.
        return Utils.toInt(layout_type);
    }

    public void setLayoutType(String layoutType) {
        this.layout_type = layoutType;
    }

    /**
     * The location mode code, see Constants.LocationMode.
     */
    public int getLocationModeType() {
        // Backed by the battery_usage field, which is the value the parcel carries for the
        // location mode.
        return battery_usage;
    }

    public int getRoutingStatus() {
        return routing_status;
    }

    public int getInvoicingModuleStatus() {
        return invoicing_module_status;
    }

    public int getApp_caching() {
        return app_caching;
    }

    public boolean isUdpEnable() {
        // True only for exactly 1.
        return is_udp_enabled == 1;
    }

    /**
     * Multiplier that turns metres into the fleet's distance unit times 1000 (1 for km).
     */
    public double getDistancefactor() {
        // Defaults to 0.0 when unset, and any distance multiplied by 0.0 gives 0.
        return distancefactor;
    }

    public int getAvailability_days_limit() {
        return availability_days_limit;
    }

    public ArrayList<Rights> getFleetRights() {
        // Can return null: unlike getTaxiTaskList, it has no empty-list fallback.
        return fleet_rights;
    }
    //endregion

    //region terms and conditions
    /**
     * True until the agent has agreed to the terms.
     */
    public boolean showTermsAndConditions() {
        // Only the value 1 hides the terms. The default 0, or any other code, keeps them showing,
        // and setTermsAndCondition(1) stops them.
        return terms_and_conditions != 1;
    }

    public void setTermsAndCondition(int termsAndConditions) {
        this.terms_and_conditions = termsAndConditions;
    }

    public boolean isTNCEnabled() {
        // True only for exactly 1.
        return is_tnc_enabled == 1;
    }

    public String getTNCUrl() {
        return tnc_url;
    }
    //endregion

    //region taxi
    public boolean isTaxiTask() {
        return is_taxi_task == 1;
    }

    /**
     * The agent's open taxi rides; empty when there are none.
     */
    public ArrayList<Task> getTaxiTaskList() {
        // When a list is present, the stored list itself is returned, so changes to it change this
        // object. The fallback is a new list on each call, so anything added to it is not kept.
        return taxi_tasks != null ? taxi_tasks : new ArrayList<Task>();
    }

    /**
     * The first open taxi ride, or null.
     */
    public Task getTaxiTask() {
        // Null is checked before isEmpty, so an absent list gives null instead of throwing.
        return taxi_tasks == null || taxi_tasks.isEmpty() ? null : taxi_tasks.get(0);
    }
    //endregion

    //region face authentication
    public boolean isFaceAuthenticationEnabled() {
        // True only for exactly 1. setFace_authentication stores any int, and a value such as 2
        // reads as off.
        return face_authentication == 1;
    }

    public void setFace_authentication(int face_authentication) {
        this.face_authentication = face_authentication;
    }

    public boolean isFaceProfileImageAvailable() {
        return is_face_profile_image == 1;
    }

    public void setIs_face_profile_image(int is_face_profile_image) {
        this.is_face_profile_image = is_face_profile_image;
    }
    //endregion

    //region features
    /**
     * Active task mode: finished tasks leave the list.
     */
    public boolean isActiveTask() {
        // These feature getters are each true only for exactly 1, so a 0 left unset by the login
        // data means the feature is off.
        return is_active_task == 1;
    }

    public boolean isOnDemand() {
        return is_on_demand == 1;
    }

    public boolean isCustomerOtpEnabled() {
        return is_customer_otp_enabled == 1;
    }

    public boolean isEarningsEnable() {
        return is_earnings_enabled == 1;
    }

    public boolean isCreateTaskEnable() {
        return is_create_task_enabled == 1;
    }

    public boolean isScanTaskEnable() {
        return is_scan_task_enabled == 1;
    }

    public boolean isViewSchedule() {
        return fleet_calendar__view_status == 1;
    }

    public boolean isFuguChatEnable() {
        return is_fugu_chat_enabled == 1;
    }

    public boolean isVideoCallEnabled() {
        return is_video_call_enabled == 1;
    }

    public boolean isTaskView() {
        return is_task_view == 1;
    }

    public boolean isPunched() {
        return is_punched == 1;
    }

    public boolean isRatingAndCommentEnable() {
        return is_rating_comment_enabled == 1;
    }

    public boolean isAppWebViewEnable() {
        // True only when at least one menu page exists. Both null and empty lists read as off, so
        // no separate flag decides it.
        return app_web_view_token != null && !app_web_view_token.isEmpty();
    }

    public ArrayList<DynamicMenuOptions> getApp_web_view_token() {
        // Returns the stored list, which can be null. A true isAppWebViewEnable means it is
        // non-null and non-empty.
        return app_web_view_token;
    }
    //endregion
}
