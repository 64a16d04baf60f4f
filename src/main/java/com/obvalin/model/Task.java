package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.RelatedTaskType;
import com.obvalin.appdata.Constants.TaskStatus;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.obvalin.utility.Utils.assign;
import static com.obvalin.utility.Utils.toDouble;
import static com.obvalin.utility.Utils.toInt;

/**
 * Values are stored as they were received, mostly as text, and converted on each getter call, not
 * when assigned. Only taskType is cached between calls.
 */
public class Task implements Parcelable {

    //region Variables
    private String customer_email;
    private String customer_phone;
    private String customer_username;
    private String job_address;
    private String job_delivery_datetime;
    private String job_description;
    /**
     * Held as a long, so getJob_id returns its decimal text, never null. equals compares it and
     * hashCode is derived from it alone.
     */
    private long job_id;
    private String job_latitude;
    private String job_longitude;
    private String has_pickup;
    private String job_pickup_address;
    private String job_pickup_datetime;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_pickup_name;
    private String job_pickup_phone;
    /**
     * Parsed through toInt by getTaskStatus on every call and never cached, so setJob_status takes
     * effect at once in every status check.
     */
    private String job_status;
    private String job_time;
    /**
     * Parsed into taskType the first time getTaskType runs.
     */
    private String job_type;
    private String session_id;
    /**
     * Zero means no linked delivery job, as hasDelivery tests. pickup_job_id below follows the
     * same rule for hasPickup.
     */
    private long delivery_job_id;
    private long pickup_job_id;
    private String pickup_delivery_relationship;
    private String has_field_input;
    private String payment_status;
    private String fare;
    private String total_distance_travelled;
    private String total_time;
    private String vertical;
    private int related_job_type;
    private int related_job_count;
    private int is_routed;
    /**
     * Set only through setLinkedLineStatus; absorb and the parcel methods carry it over.
     */
    private int linkedStatus;
    private ArrayList<AppointmentDetails> job_details_by_fleet;
    private ArrayList<Integer> related_job_indexes;
    private ArrayList<AcknowledgedImage> acknowledged_images;
    /**
     * Source of the app optional fields and custom fields used by the flag checks. It may be null,
     * and every lookup tests for that first.
     */
    private Fields fields;
    private ResponsiveList<TaskHistory> task_history;
    private boolean isAnimate;
    public boolean isPaymentDone;
    private String driver_job_total;
    private String customer_job_total;
    /**
     * Boxed and starting at 0f; writeToParcel unboxes it with writeFloat, so it must be non-null
     * when the task is parceled.
     */
    private Float customer_rating = 0f;
    private int created_by;
    private String order_id;
    private String task_status_text;
    private String task_status_color;
    /**
     * A value of 1 is what isOtpNotVerified treats as not yet verified; setOtpVerified stores the
     * caller's value unchanged.
     */
    private int is_otp_generated;


    /**
     * Cache for getTaskType. The Parcel constructor never sets it, so a restored task derives its
     * type again on first use.
     */
    private TaskType taskType;
    //endregion

    public Task() {
    }

    //region Getter & Setters
    public String getDelivery_job_id() {
        // Concatenation gives "0" when no delivery job is linked, never null.
        return delivery_job_id + "";
    }

    public String getOrder_id() {
        // order_id is a String, so when it is null the concatenation produces the text "null"
        // rather than an empty string.
        return order_id + "";
    }

    public Integer getCreated_by() {
        // The int is boxed on return, so the Integer is never null.
        return created_by;
    }

    public Fields getFields() {
        return fields;
    }

    /**
     * Copies every persisted field from the given task; lists, fields and history are shared by
     * reference, not copied. The cached taskType is cleared, so the type is derived again from the
     * new job_type.
     */
    public void absorb(Task task) {
        customer_email = task.customer_email;
        customer_phone = task.customer_phone;
        customer_username = task.customer_username;
        job_address = task.job_address;
        job_delivery_datetime = task.job_delivery_datetime;
        job_description = task.job_description;
        job_id = task.job_id;
        job_latitude = task.job_latitude;
        job_longitude = task.job_longitude;
        has_pickup = task.has_pickup;
        job_pickup_address = task.job_pickup_address;
        job_pickup_datetime = task.job_pickup_datetime;
        job_pickup_latitude = task.job_pickup_latitude;
        job_pickup_longitude = task.job_pickup_longitude;
        job_pickup_name = task.job_pickup_name;
        job_pickup_phone = task.job_pickup_phone;
        job_status = task.job_status;
        job_time = task.job_time;
        job_type = task.job_type;
        taskType = null;
        session_id = task.session_id;
        delivery_job_id = task.delivery_job_id;
        pickup_job_id = task.pickup_job_id;
        pickup_delivery_relationship = task.pickup_delivery_relationship;
        has_field_input = task.has_field_input;
        payment_status = task.payment_status;
        fare = task.fare;
        total_distance_travelled = task.total_distance_travelled;
        total_time = task.total_time;
        vertical = task.vertical;
        related_job_type = task.related_job_type;
        related_job_count = task.related_job_count;
        is_routed = task.is_routed;
        linkedStatus = task.linkedStatus;
        job_details_by_fleet = task.job_details_by_fleet;
        related_job_indexes = task.related_job_indexes;
        acknowledged_images = task.acknowledged_images;
        fields = task.fields;
        task_history = task.task_history;
        isAnimate = task.isAnimate;
        isPaymentDone = task.isPaymentDone;
        driver_job_total = task.driver_job_total;
        customer_job_total = task.customer_job_total;
        customer_rating = task.customer_rating;
        order_id = task.order_id;
        created_by = task.created_by;
        task_status_text = task.task_status_text;
        task_status_color = task.task_status_color;
        is_otp_generated = task.is_otp_generated;
    }

    public String getJob_description() {
        return job_description != null ? job_description : "";
    }

    public String getJob_id() {
        return job_id + "";
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    @Override
    public String toString() {
        // Serializes the whole object with Gson, nested lists and history included, so each call
        // costs a full JSON pass.
        return new Gson().toJson(this);
    }

    public ResponsiveList<TaskHistory> getTask_history() {
        // When history is null, a fresh empty list is returned but not stored, so anything a
        // caller adds to it is not kept on the task.
        return task_history != null ? task_history : new ResponsiveList<TaskHistory>();
    }

    public String getTimeOfTask(Context context) {
        String dateText = "";
        // Pickup and delivery format a single stored time. Appointment and mobile workforce return
        // a range from the pickup datetime to the delivery datetime, joined by the localized "to"
        // text. Any other type keeps dateText empty.
        switch (getTaskType()) {
            case PICK_UP:
                dateText = job_pickup_datetime;
                break;
            case DELIVERY:
                dateText = job_delivery_datetime;
                break;
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                return getStartTime() + " " + context.getString(R.string.to_text) + " " + getEndTime();
        }
        // Inside RelatedTaskActivity the day and month are shown before the clock time; every
        // other context gets only "hh:mm aa". The locale comes from Dependencies.
        return DateUtils.getInstance().parseDateAs(assign(dateText, "N/A"), context instanceof RelatedTaskActivity ? "dd MMMM, hh:mm aa" : "hh:mm aa", Dependencies.getLocale(context));
    }

    /**
     * Unlike getTimeOfTask, no locale is passed, and every type other than pickup and delivery
     * returns getStartTime. The result is formatted clock text, not a Date.
     */
    public String getTimeOfTaskForSorting() {
        String dateText = "";
        switch (getTaskType()) {
            case PICK_UP:
                dateText = job_pickup_datetime;
                break;
            case DELIVERY:
                dateText = job_delivery_datetime;
                break;
            default:
                return getStartTime();
        }
        return DateUtils.getInstance().parseDateAs(assign(dateText, "N/A"), "hh:mm aa");
    }

    /**
     * The date is the text before the first space of the stored datetime. Delivery reads the
     * delivery datetime; all other types, appointments included, read the pickup datetime. The
     * chosen datetime must be non-null, since split is called on it directly.
     */
    public Date getOnlyDateOfTask() {
        switch (getTaskType()) {
            case DELIVERY:
                String[] dateAndTime = job_delivery_datetime.split(" ");
                return DateUtils.getInstance().getDate(dateAndTime[0]);
            default:
                String[] pickupDateAndTime = job_pickup_datetime.split(" ");
                return DateUtils.getInstance().getDate(pickupDateAndTime[0]);
        }

    }

    /**
     * Same selection as getOnlyDateOfTask, but it returns the raw date text unparsed. For a value
     * of the form date, space, time, index 0 is the date part.
     */
    public String getDateAsString() {
        switch (getTaskType()) {
            case DELIVERY:
                String[] dateAndTime = job_delivery_datetime.split(" ");
                return dateAndTime[0];
            default:
                String[] pickupDateAndTime = job_pickup_datetime.split(" ");
                return pickupDateAndTime[0];
        }

    }


    /**
     * Start and end come from the pickup and delivery datetimes respectively, whatever the task
     * type.
     */
    public String getStartTime() {
        return DateUtils.getInstance().parseDateAs(assign(job_pickup_datetime, "N/A"), "hh:mm aa");
    }

    public String getEndTime() {
        return DateUtils.getInstance().parseDateAs(assign(job_delivery_datetime, "N/A"), "hh:mm aa");
    }

    /**
     * The type is derived from job_type and cached; absorb clears the cache, so a changed job_type
     * is reflected.
     */
    public TaskType getTaskType() {
        if (taskType == null) {
            taskType = TaskType.getTaskByValue(toInt(job_type));
        }
        return taskType;
    }

    /**
     * Pickup tasks show the pickup address and every other type shows job_address. Null becomes an
     * empty string either way.
     */
    public String getJobAddress() {
        switch (getTaskType()) {
            case PICK_UP:
                return job_pickup_address != null ? job_pickup_address : "";
            default:
                return job_address != null ? job_address : "";
        }
    }

    /**
     * Pickup tasks name the pickup contact, NONE yields an empty string, and every other type uses
     * the customer name.
     */
    public String getCustomerName() {
        switch (getTaskType()) {
            case PICK_UP:
                return job_pickup_name != null ? job_pickup_name : "";
            case NONE:
                return "";
            default:
                return customer_username != null ? customer_username : "";
        }
    }

    /**
     * Five statuses count as finished. Anything else, including ASSIGNED and ACKNOWLEDGED, is not
     * completed.
     */
    public boolean isCompleted() {
        TaskStatus taskStatus = getTaskStatus();
        return taskStatus == TaskStatus.SUCCESSFUL || taskStatus == TaskStatus.FAILED || taskStatus == TaskStatus.PARTIAL || taskStatus == TaskStatus.DECLINED
                || taskStatus == TaskStatus.CANCELED;
    }

    public String getFare() {
        return fare;
    }

    /**
     * STARTED allows editing only when no arrive step is configured. With an arrive step, editing
     * waits until ARRIVED.
     */
    public boolean isEditable() {
        TaskStatus taskStatus = getTaskStatus();
        return ((taskStatus == TaskStatus.STARTED && !hasArriveOption()) || taskStatus == TaskStatus.ARRIVED);
    }

    public boolean isInProgress() {
        TaskStatus taskStatus = getTaskStatus();
        return ((taskStatus == TaskStatus.ACCEPTED) || (taskStatus == TaskStatus.STARTED || taskStatus == TaskStatus.ARRIVED)) || (taskStatus == TaskStatus.ACKNOWLEDGED);
    }

    public boolean isSuccessful() {
        return getTaskStatus() == TaskStatus.SUCCESSFUL;
    }

    public boolean isAssigned() {
        return getTaskStatus() == TaskStatus.ASSIGNED;
    }


    public TaskStatus getTaskStatus() {
        return TaskStatus.getTaskStatusByValue(toInt(job_status));
    }

    /**
     * When decline is not allowed, an accepted task is labelled as acknowledged. The returned int
     * is a string resource id, not a status value.
     */
    public int getTaskStatusDescription() {
        TaskStatus status = getTaskStatus();
        TaskStatus resultStatus = status == TaskStatus.ACCEPTED && !isDecline() ? TaskStatus.ACKNOWLEDGED : status;
        return resultStatus.passiveResourceId;
    }

    /**
     * Generic flow: ASSIGNED goes to ACCEPTED, or to STARTED when there is no accept step. STARTED
     * goes to ARRIVED when the arrive flag is set, otherwise to SUCCESSFUL. For example, accept
     * value 2 makes hasAcceptOption false, so an assigned task moves straight to STARTED. Terminal
     * and unknown statuses give NONE.
     */
    public TaskStatus getNextPositiveStatus() {
        TaskStatus status = getTaskStatus();
        TaskStatus finalStatus;
        switch (status) {
            case ASSIGNED:
                finalStatus = hasAcceptOption() ? TaskStatus.ACCEPTED : TaskStatus.STARTED;
                break;
            case ACCEPTED:
                finalStatus = TaskStatus.STARTED;
                break;
            case STARTED:
                finalStatus = hasArriveOption() ? TaskStatus.ARRIVED : TaskStatus.SUCCESSFUL;
                break;
            case ARRIVED:
                finalStatus = TaskStatus.SUCCESSFUL;
                break;
            default:
                finalStatus = TaskStatus.NONE;
        }
        return finalStatus;
    }

    /**
     * Taxi flow puts arrival before start: ACCEPTED goes to ARRIVED, ARRIVED to STARTED, and
     * STARTED to SUCCESSFUL. The arrive flag is not consulted here.
     */
    public TaskStatus getNextPositiveTaxiStatus() {
        TaskStatus status = getTaskStatus();
        TaskStatus finalStatus;
        switch (status) {
            case ASSIGNED:
                finalStatus = hasAcceptOption() ? TaskStatus.ACCEPTED : TaskStatus.STARTED;
                break;
            case ACCEPTED:
                finalStatus = TaskStatus.ARRIVED;
                break;
            case STARTED:
                finalStatus = TaskStatus.SUCCESSFUL;
                break;
            case ARRIVED:
                finalStatus = TaskStatus.STARTED;
                break;
            default:
                finalStatus = TaskStatus.NONE;
        }
        return finalStatus;
    }

    public boolean isTaxiTask() {
        return getVertical() == Constants.Vertical.TAXI;
    }

    /**
     * The negative outcome depends on the current status and, for ASSIGNED and non-taxi STARTED,
     * on the accept or arrived flag values annotated below. ACCEPTED always cancels and ARRIVED
     * always fails.
     */
    public TaskStatus getNextNegativeStatus() {
        TaskStatus status = getTaskStatus();
        TaskStatus finalStatus;
        switch (status) {
            case ASSIGNED:
                AppOptionalField field = getAppOptionalField("accept");
                int value = field != null ? toInt(field.getValue()) : 0;
                // With no accept field the value is 0, so an assigned task is DECLINED.
                finalStatus = value == 2 ? TaskStatus.CANCELED : TaskStatus.DECLINED; // 2:canceled
                break;
            case ACCEPTED:
                finalStatus = TaskStatus.CANCELED;
                break;
            case STARTED:
                if (getVertical() == Constants.Vertical.TAXI) {
                    finalStatus = TaskStatus.FAILED;
                } else {
                    field = getAppOptionalField("arrived");
                    value = field != null ? toInt(field.getValue()) : 0;
                    // A taxi task that has started always fails. Other verticals cancel only when
                    // the arrived flag is 1.
                    finalStatus = value == 1 ? TaskStatus.CANCELED : TaskStatus.FAILED; // 1:canceled
                }
                break;
            case ARRIVED:
                finalStatus = TaskStatus.FAILED;
                break;
            default:
                finalStatus = TaskStatus.NONE;
        }
        return finalStatus;
    }

    /**
     * Uses the active label of the next status, with two exceptions. ARRIVED uses its passive
     * label. ACCEPTED reads as accept when decline is allowed and as acknowledge otherwise.
     */
    public int getNextPositiveStatusText() {
        TaskStatus status = getNextPositiveStatus();
        int value;
        switch (status) {
            case ACCEPTED:
                value = isDecline() ? TaskStatus.ACCEPTED.activeResourceId : TaskStatus.ACKNOWLEDGED.activeResourceId;
                break;
            case ARRIVED:
                value = TaskStatus.ARRIVED.passiveResourceId;
                break;
            default:
                value = status.activeResourceId;
        }
        return value;
    }

    /**
     * The label is keyed on the next positive status, not the current one. For example, a STARTED
     * task with an arrive step has next status ARRIVED, so it gets the cancel label. One without
     * an arrive step has next status SUCCESSFUL and gets the failed passive label.
     */
    public int getNextNegativeStatusText() {
        TaskStatus status = getNextPositiveStatus();
        int value;
        switch (status) {
            case ACCEPTED:
                value = TaskStatus.DECLINED.activeResourceId;
                break;
            case STARTED:
                value = TaskStatus.CANCELED.activeResourceId;
                break;
            case ARRIVED:
                value = TaskStatus.CANCELED.activeResourceId;
                break;
            case SUCCESSFUL:
                value = TaskStatus.FAILED.passiveResourceId;
                break;
            default:
                value = TaskStatus.NONE.activeResourceId;
        }
        return value;
    }

    /**
     * Each status carries its own taxi label, so no special cases are needed here.
     */
    public int getNextPositiveStatusTaxiText() {
        TaskStatus status = getNextPositiveTaxiStatus();
        return status.taxiResourceId;
    }

    /**
     * Unlike the non-taxi version, the label is chosen from the current status.
     */
    public int getNextNegativeStatusTaxiText() {
        TaskStatus status = getTaskStatus();
        int value;
        switch (status) {
            case ASSIGNED:
                value = TaskStatus.DECLINED.taxiResourceId;
                break;
            case ACCEPTED:
                value = TaskStatus.CANCELED.taxiResourceId;
                break;
            case STARTED:
                value = TaskStatus.FAILED.taxiResourceId;
                break;
            case ARRIVED:
                value = TaskStatus.CANCELED.taxiResourceId;
                break;
            case SUCCESSFUL:
                value = TaskStatus.FAILED.taxiResourceId;
                break;
            default:
                value = TaskStatus.NONE.taxiResourceId;
        }
        return value;
    }

    /**
     * Only delivery tasks with custom fields are scanned. The first field labelled
     * is_returned_delivery decides, and its data must parse to 1.
     */
    public boolean isReturnedDelivery() { // For Delivery
        if (getTaskType() == TaskType.DELIVERY && hasCustomFields()) {
            ArrayList<CustomField> list = getFields().getCustom_field();
            for (CustomField field : list) {
                if (field.getLabel().equals("is_returned_delivery")) {
                    return toInt(field.getData()) == 1;
                }
            }
        }
        return false;
    }

    public boolean isDeliveryDisable() {
        AppOptionalField field = getAppOptionalField("is_delivery_disabled");
        if (field != null) {
            return toInt(field.getValue()) == 1;
        }
        return false;
    }

    /**
     * For pickups an empty pickup phone falls back to customer_phone exactly as stored. Other
     * types return the customer phone through assign.
     */
    public String getPhoneNumber() {
        String phone;
        switch (getTaskType()) {
            case PICK_UP:
                phone = assign(job_pickup_phone);
                phone = phone.isEmpty() ? customer_phone : phone;
                break;
            default:
                phone = assign(customer_phone);
        }
        return phone;
    }

    /**
     * Pickup tasks use the pickup coordinates and all other types use the job coordinates.
     */
    public LatLng getLatLng() {
        String lat;
        String lng;
        switch (getTaskType()) {
            case PICK_UP:
                lat = job_pickup_latitude;
                lng = job_pickup_longitude;
                break;
            default:
                lat = job_latitude;
                lng = job_longitude;
        }
        double latitude = toDouble(lat);
        double longitude = toDouble(lng);
        // Null is returned only when both parts parse to 0. A point such as latitude 0 and
        // longitude 5 is still returned, so callers must handle null.
        if (latitude != 0 || longitude != 0) {
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    /**
     * Equality compares customer, address, time, status and type text with nulls treated as empty;
     * fields, history and amounts are ignored. hashCode follows the job id, so equal tasks hash
     * alike.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof Task) {
            Task task = (Task) o;
            return assign(customer_email).equals(assign(task.customer_email)) && assign(customer_phone).equals(assign(task.customer_phone)) &&
                    assign(customer_username).equals(assign(task.customer_username)) && assign(job_address).equals(assign(task.job_address)) &&
                    assign(job_delivery_datetime).equals(assign(task.job_delivery_datetime)) && assign(job_description).equals(assign(task.job_description)) &&
                    assign(job_id + "").equals(assign(task.job_id + "")) && assign(job_latitude).equals(assign(task.job_latitude)) &&
                    assign(job_longitude).equals(assign(task.job_longitude)) && assign(has_pickup).equals(assign(task.has_pickup)) &&
                    assign(job_pickup_address).equals(assign(task.job_pickup_address)) && assign(job_pickup_datetime).equals(assign(task.job_pickup_datetime)) &&
                    assign(job_pickup_latitude).equals(assign(task.job_pickup_latitude)) && assign(job_pickup_longitude).equals(assign(task.job_pickup_longitude)) &&
                    assign(job_pickup_name).equals(assign(task.job_pickup_name)) && assign(job_pickup_phone).equals(assign(task.job_pickup_phone)) &&
                    assign(job_status).equals(assign(task.job_status)) && assign(job_time).equals(assign(task.job_time)) &&
                    assign(job_type).equals(assign(task.job_type)) && assign(job_id + "").equals(assign(task.job_id + ""));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id by XOR-ing its high and low halves. For example, job_id 5 hashes to
        // 5. Tasks that are equal share a job_id, so they hash alike.
        return (int) (job_id ^ (job_id >>> 32));
    }

    public String getTaskTypeText(Context context) {
        // The taxi vertical overrides the per-type label.
        return context.getString(getVertical() == Constants.Vertical.TAXI ? R.string.taxi : getTaskType().resourceId);
    }

    /**
     * Both marker icons come straight from the current status, so they change as soon as
     * job_status does.
     */
    public int getSelectedMarkerIcon() {
        return getTaskStatus().selectedMarkerResourceId;
    }

    public int getMarkerIcon() {
        return getTaskStatus().markerResourceId;
    }

    /**
     * Accept values 1 and 2 allow a negative action. Value 2 makes getNextNegativeStatus choose
     * CANCELED instead of DECLINED.
     */
    public boolean isDecline() {
        AppOptionalField field = getAppOptionalField("accept");
        if (field != null) {
            int value = toInt(field.getValue());
            return value == 1 || value == 2;
        }
        return false;
    }

    public boolean isFailedOption() {
        AppOptionalField field = getAppOptionalField("failed_btn");
        if (field != null) {
            return toInt(field.getValue()) == 1;
        }
        return false;
    }

    public boolean isCancelOption() {
        AppOptionalField field = getAppOptionalField("cancel_btn");
        if (field != null) {
            return toInt(field.getValue()) == 1;
        }
        return false;
    }

    public boolean hasReferenceImages() {
        // True only when the reference image list exists and holds at least one entry.
        return fields != null && fields.getRef_images() != null && !fields.getRef_images().isEmpty();
    }

    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    public boolean hasImages() {
        return hasAppOptionalField("images");
    }


    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    public boolean hasImagesCaption() {
        return hasAppOptionalField("images_caption");
    }

    /**
     * A flag counts as on only when its field is present and its value parses to exactly 1. Any
     * other value, or no field, counts as off.
     */
    public boolean hasAppOptionalField(String key) {
        AppOptionalField field = getAppOptionalField(key);
        return field != null && (toInt(field.getValue()) == 1);
    }

    /**
     * Linear scan that returns the first entry whose label matches. It returns null when the key,
     * fields or the list is missing. Each entry's label must be non-null, since equals is called
     * on it.
     */
    public AppOptionalField getAppOptionalField(String key) {
        if (key == null) {
            return null;
        }
        if (fields == null) {
            return null;
        }
        ArrayList<AppOptionalField> optionalFieldsList = fields.getApp_optional_fields();
        if (optionalFieldsList == null) {
            return null;
        }
        AppOptionalField finalField = null;
        for (AppOptionalField hasField : optionalFieldsList) {
            if (hasField.getLabel().equals(key)) {
                finalField = hasField;
                break;
            }
        }
        return finalField;
    }

    public boolean hasCustomFields() {
        if (fields == null) {
            return false;
        }
        ArrayList<CustomField> fieldArrayList = fields.getCustom_field();
        // True only for a non-null, non-empty custom field list.
        return fieldArrayList != null && fieldArrayList.size() > 0;
    }

    /**
     * A linked job counts only for the matching type: a delivery id on a pickup task, and a pickup
     * id on a delivery task.
     */
    public boolean hasDelivery() {
        return getTaskType() == TaskType.PICK_UP && delivery_job_id != 0;
    }

    public boolean hasPickup() {
        return getTaskType() == TaskType.DELIVERY && pickup_job_id != 0;
    }

    /**
     * Built from a long, so it is "0" when no pickup job is linked.
     */
    public String getPickupJobId() {
        return assign(pickup_job_id + "");
    }

    public boolean hasArriveOption() {
        AppOptionalField field = getAppOptionalField("arrived");
        return (field == null ? 0 : toInt(field.getValue())) == 1;
    }

    /**
     * Read together with isDecline: value 0 gives an accept step without decline, value 1 gives
     * both, and value 2 gives decline (as cancel) with no accept step.
     */
    public boolean hasAcceptOption() {
        AppOptionalField field = getAppOptionalField("accept");
        int value = field == null ? 0 : toInt(field.getValue());
        return value == 0 || value == 1;
    }

    public boolean hasSliders() {
        AppOptionalField field = getAppOptionalField("slider");

        return (field == null ? 0 : Utils.toInt(field.getValue())) == 1;
    }

    public boolean hasMasking() {
        AppOptionalField field = getAppOptionalField("masking");

        return (field == null ? 0 : Utils.toInt(field.getValue())) == 1;
    }

    public double getDistance() {
        // Null gives 0. Any other text goes straight to Double.parseDouble, which throws on
        // non-numeric text.
        return total_distance_travelled == null ? 0 : Double.parseDouble(total_distance_travelled);
    }

    /**
     * The stored time is scaled by 1000 and truncated; for example "12.5" becomes 12500. Null or
     * unparsable text yields 0, and the parse error is only printed.
     */
    public long getRideTimeTillArrived() {
        long toRet = 0;
        try {
            if (total_time != null)
                toRet = (long) (Double.parseDouble(total_time) * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toRet;
    }

    public int getVertical() {
        // Null gives 0, which never matches the taxi vertical in the checks above.
        return vertical == null ? 0 : toInt(vertical);
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    public int getRelated_job_type() {
        return related_job_type;
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    public boolean isRoutedTask() {
        return is_routed == 1;
    }

    public int getRelatedTaskText() {
        // Maps the stored related job type to its label resource.
        return RelatedTaskType.RelatedTaskType(related_job_type).resourceId;
    }

    public boolean isNegativeButtonEnable() {
        // For ASSIGNED the button follows isDecline. In an editable state it is enabled unless the
        // failed flag is 1, and otherwise unless the cancel flag is 1.
        return getTaskStatus() == TaskStatus.ASSIGNED ? isDecline() : isEditable() ? !isFailedOption() : !isCancelOption();
    }

    public List<Integer> getRelated_job_indexes() {
        return related_job_indexes;
    }

    public String getDriverJobTotal() {
        return driver_job_total;
    }

    public void setDriver_job_total(String driver_job_total) {
        this.driver_job_total = driver_job_total;
    }

    public String getCustomerJobTotal() {
        return customer_job_total;
    }

    public Float getCustomer_rating() {
        return customer_rating;
    }

    public void setCustomerRating(Float customer_rating) {
        this.customer_rating = customer_rating;
    }

    public boolean isRatingAndCommentEnable() {
        // Both the task's own flag and the fleet setting from AppManager must be on; missing fleet
        // info disables it.
        return fields != null && fields.get_is_rating_comment_enabled() == 1 && AppManager.getInstance().getFleetInfo() != null &&
                AppManager.getInstance().getFleetInfo().isRatingAndCommentEnable();
    }

    public boolean hasInvoice(Context context) {
        // The invoicing module check runs first, then every level from fields down to the invoice
        // is tested before use.
        return AppManager.getInstance().isInVoicingModuleEnabled(context) && fields != null && fields.hasExtras() && fields.getExtras().hasInvoice();
    }

    /**
     * Distance for automatic arrival, or -1 when it is not set.
     */
    public int getAutoArrivalDistance() {
        AppOptionalField field = getAppOptionalField("auto_arrival_distance");
        if (field != null) {
            return Utils.toInt(field.getValue());
        } else {
            return -1;
        }
    }

    public String getTaskStatusColor() {
        // Both status display strings go through assign, the same as the text comparisons in
        // equals.
        return assign(task_status_color);
    }

    public String getTaskStatusText() {
        return assign(task_status_text);
    }
    //endregion

    public void setOtpVerified(int is_otp_generated) {
        this.is_otp_generated = is_otp_generated;
    }

    /**
     * The name inverts the stored meaning: 1 is read as not yet verified.
     */
    public boolean isOtpNotVerified() {
        return is_otp_generated == 1;
    }

    //region Parcelable
    public Task(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. A new field must be added
        // at the same position in both, or every later value is read into the wrong field. Note
        // that related_job_count comes before related_job_type on both sides.
        customer_email = in.readString();
        customer_phone = in.readString();
        customer_username = in.readString();
        job_address = in.readString();
        job_delivery_datetime = in.readString();
        job_description = in.readString();
        job_id = in.readLong();
        job_latitude = in.readString();
        job_longitude = in.readString();
        has_pickup = in.readString();
        job_pickup_address = in.readString();
        job_pickup_datetime = in.readString();
        job_pickup_latitude = in.readString();
        job_pickup_longitude = in.readString();
        job_pickup_name = in.readString();
        job_pickup_phone = in.readString();
        job_status = in.readString();
        job_time = in.readString();
        job_type = in.readString();
        session_id = in.readString();
        delivery_job_id = in.readLong();
        pickup_job_id = in.readLong();
        pickup_delivery_relationship = in.readString();
        has_field_input = in.readString();
        payment_status = in.readString();
        fare = in.readString();
        total_distance_travelled = in.readString();
        total_time = in.readString();
        vertical = in.readString();
        related_job_count = in.readInt();
        related_job_type = in.readInt();
        is_routed = in.readInt();
        linkedStatus = in.readInt();
        // readTypedList fills an existing list, so each typed list is created just before it is
        // read.
        job_details_by_fleet = new ArrayList<AppointmentDetails>();
        in.readTypedList(job_details_by_fleet, AppointmentDetails.CREATOR);
        // The class loader lets the boxed Integer entries that writeList wrote be restored.
        related_job_indexes = in.readArrayList(Integer.class.getClassLoader());
        acknowledged_images = new ArrayList<AcknowledgedImage>();
        in.readTypedList(acknowledged_images, AcknowledgedImage.CREATOR);
        fields = in.readParcelable(Fields.class.getClassLoader());
        task_history = new ResponsiveList<TaskHistory>();
        in.readTypedList(task_history, TaskHistory.CREATOR);
        // Booleans travel as single bytes, with 1 meaning true.
        isAnimate = in.readByte() == 1;
        isPaymentDone = in.readByte() == 1;
        driver_job_total = in.readString();
        customer_job_total = in.readString();
        customer_rating = in.readFloat();
        created_by = in.readInt();
        order_id = in.readString();
        task_status_text = in.readString();
        task_status_color = in.readString();
        is_otp_generated = in.readInt();
    }

    /**
     * Write order is the contract with the Parcel constructor, so change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customer_email);
        dest.writeString(customer_phone);
        dest.writeString(customer_username);
        dest.writeString(job_address);
        dest.writeString(job_delivery_datetime);
        dest.writeString(job_description);
        dest.writeLong(job_id);
        dest.writeString(job_latitude);
        dest.writeString(job_longitude);
        dest.writeString(has_pickup);
        dest.writeString(job_pickup_address);
        dest.writeString(job_pickup_datetime);
        dest.writeString(job_pickup_latitude);
        dest.writeString(job_pickup_longitude);
        dest.writeString(job_pickup_name);
        dest.writeString(job_pickup_phone);
        dest.writeString(job_status);
        dest.writeString(job_time);
        dest.writeString(job_type);
        dest.writeString(session_id);
        dest.writeLong(delivery_job_id);
        dest.writeLong(pickup_job_id);
        dest.writeString(pickup_delivery_relationship);
        dest.writeString(has_field_input);
        dest.writeString(payment_status);
        dest.writeString(fare);
        dest.writeString(total_distance_travelled);
        dest.writeString(total_time);
        dest.writeString(vertical);
        dest.writeInt(related_job_count);
        dest.writeInt(related_job_type);
        dest.writeInt(is_routed);
        dest.writeInt(linkedStatus);
        dest.writeTypedList(job_details_by_fleet);
        dest.writeList(related_job_indexes);
        dest.writeTypedList(acknowledged_images);
        dest.writeParcelable(fields, flags);
        dest.writeTypedList(task_history);
        dest.writeByte((byte) (isAnimate ? 1 : 0));
        dest.writeByte((byte) (isPaymentDone ? 1 : 0));
        dest.writeString(driver_job_total);
        dest.writeString(customer_job_total);
        // Unboxes customer_rating, which is why it must be non-null here.
        dest.writeFloat(customer_rating);
        dest.writeInt(created_by);
        dest.writeString(order_id);
        dest.writeString(task_status_text);
        dest.writeString(task_status_color);
        dest.writeInt(is_otp_generated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform and by typed parcel reads to rebuild tasks through the Parcel
     * constructor.
     */
    public static Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
    //endregion
}
