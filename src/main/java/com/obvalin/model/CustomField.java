/*
 * Holds one configurable form field as parsed from JSON or a Parcel: raw data and fleet_data
 * values, a data type, visibility and edit settings, dropdown and caption lists, plus
 * edit-tracking state. getData and getFleet_data turn the stored values into text, re-serialising
 * table values with Gson. isInComplete combines those values with the listener's status, isShow,
 * isMandatory and isReadOnly to decide whether the field still blocks completion. The listener is
 * attached at runtime and supplies the view and action status; it and updatedValue are transient,
 * so Gson skips them. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.appdata.Constants;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class CustomField implements Parcelable {

    public static final Parcelable.Creator<CustomField> CREATOR = new Parcelable.Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
    private String label;
    private String display_name;
    private String value;
    private String required;
    private String data_type;
    /**
     * Kept as Object because a table value may arrive either as a JSON string or as a parsed
     * structure; getData handles both.
     */
    private Object data;
    private Object fleet_data;
    private String app_side;
    private String template_id;
    private ArrayList<CustomFieldDropDownItem> dropdown;
    private ArrayList<Caption> caption;
    private boolean isReadableFromProfile;
    /**
     * Working copy of the user's edit; Gson neither reads nor writes it, and the Parcel
     * constructor seeds it from fleet_data rather than reading it from the stream.
     */
    private transient String updatedValue;
    private boolean needsUpdate;
    private boolean needsSync;
    private transient Listener listener;
    private String updatedTimestamp;
    private int attribute;

    protected CustomField(Parcel in) {
        label = in.readString();
        display_name = in.readString();
        value = in.readString();
        required = in.readString();
        data_type = in.readString();
        // readValue needs a class loader to rebuild whatever type data was written as.
        data = in.readValue(getClass().getClassLoader());
        fleet_data = in.readValue(getClass().getClassLoader());
        app_side = in.readString();
        template_id = in.readString();
        updatedTimestamp = in.readString();
        // readTypedList fills an existing list, so each list is created first.
        dropdown = new ArrayList<>();
        in.readTypedList(dropdown, CustomFieldDropDownItem.CREATOR);

        caption = new ArrayList<>();
        in.readTypedList(caption, Caption.CREATOR);

        // Booleans travel as one byte each, 1 meaning true, matching writeToParcel.
        needsUpdate = in.readByte() == 1;
        needsSync = in.readByte() == 1;
        attribute = in.readInt();
        // Placed after data_type and fleet_data are read, because getFleet_data calls
        // getData_type().equalsIgnoreCase and so needs data_type already set.
        updatedValue = Utils.assign(getFleet_data());
    }

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        return dropdown;
    }

    /**
     * Lets the view showing this field report back: getView and getStatus delegate to it and
     * return null when none is set.
     */
    public interface Listener {
        Object getView();

        Constants.ActionEvent getStatus();

        void reflect(CustomField customField);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public String getLabel() {
        return Utils.assign(label);
    }

    public String getDisplayName() {
        // Falls back to the label when display_name is null or empty, e.g. display_name "" with
        // label "Odometer" gives "Odometer".
        return display_name != null && !display_name.isEmpty() ? display_name : Utils.assign(label);
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getData_type() {
        return data_type;
    }

    public String getData() {
        // Table data held as text is returned as it is, other table data is re-serialised with
        // Gson, so callers get JSON; a null data_type throws here.
        // Any other type uses toString, and null data gives "".
        if (getData_type().equalsIgnoreCase("Table")) {
            if (data instanceof String) {
                return data.toString();
            }
            Gson gson = new Gson();
            return data != null ? gson.toJson(data) : "";
        }
        return data != null ? data.toString() : "";
    }

    public void setData(String data) {
        this.data = data;
    }

    public CustomField() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(display_name);
        dest.writeString(value);
        dest.writeString(required);
        dest.writeString(data_type);
        // writeValue tags the runtime type so readValue can restore either a String or parsed
        // table data; every write here must match the Parcel constructor's reads field by field.
        dest.writeValue(data);
        dest.writeValue(fleet_data);
        dest.writeString(app_side);
        dest.writeString(template_id);
        dest.writeString(updatedTimestamp);
        dest.writeTypedList(dropdown);
        dest.writeTypedList(caption);
        dest.writeByte(needsUpdate ? (byte) 1 : 0);
        dest.writeByte(needsSync ? (byte) 1 : 0);
        dest.writeInt(attribute);
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    public boolean isReadOnly() {
        String appSide = Utils.assign(app_side);
        // Read-only when app_side is the text "Read Only" or "0", or when
        // setReadableFromProfile(true) was called.
        return appSide.equals("Read Only") || appSide.equals("0") || isReadableFromProfile;
    }

    public String getTemplateName() {
        return template_id;
    }

    public String getFleet_data() {
        if (getData_type().equalsIgnoreCase("Table")) {
            if (fleet_data instanceof String) {
                return fleet_data.toString();
            } else {
                Gson gson = new Gson();
                return fleet_data != null ? gson.toJson(fleet_data) : "";
            }
        }
        // Unlike getData, a null non-table value gives null rather than "", which is why
        // isInComplete checks for null before isEmpty.
        return fleet_data != null ? fleet_data.toString() : null;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public boolean isShow() {
        // Hidden only when app_side converts to 2; isInComplete treats hidden fields as complete.
        return Utils.toInt(app_side) != 2;
    }

    public Object getView() {
        return listener != null ? listener.getView() : null;
    }

    public Constants.ActionEvent getStatus() {
        return listener != null ? listener.getStatus() : null;
    }

    public boolean isInComplete() {
        Constants.ActionEvent status = getStatus();
        // A field whose action is still processing always counts as incomplete, before any value
        // is checked.
        if (status != null && status.isProcessing()) {
            return true;
        }

        // A mandatory field flagged for update with no edited value counts as incomplete even if
        // stored data exists.
        if (isMandatory() && needsUpdate && Utils.assign(updatedValue).isEmpty()) {
            return true;
        }

        boolean isComplete = true;
        boolean show = isShow();
        boolean required = isMandatory();
        boolean edit = !isReadOnly();

        // Switching on a String means a null data_type throws here.
        switch (data_type) {
            case "Table":
                boolean isComplete2 = true;
                try {
                    TableData tableData;
                    // Prefers fleet_data when it is non-empty, else falls back to data.
                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        tableData = new Gson().fromJson(getFleet_data(), TableData.class);
                    } else {
                        tableData = new Gson().fromJson(getData(), TableData.class);
                    }

                    // each head describes the column at the same index in every body row
                    int column = 0;
                    for (Head heads : tableData.getHead()) {
                        boolean check = heads.isMandatory() && heads.isEditable();

                        for (List<Body> bodies : tableData.getBody()) {
                            // A status column needs every row to hold a value other than "0" or
                            // "", whether or not the column is mandatory or editable.
                            if (heads.getType().equalsIgnoreCase("status")) {
                                if (bodies.get(column).getVal("").equalsIgnoreCase("0") || bodies.get(column).getVal("").equalsIgnoreCase("")) {
                                    isComplete2 = false;
                                    // Leaves only the row loop; isComplete2 stays false, so later
                                    // columns cannot set it back to true.
                                    break;
                                }
                            } else {
                                if (check) {
                                    if (bodies.get(column).getVal("").isEmpty()) {
                                        isComplete2 = false;
                                    }
                                }
                            }
                            if (!isComplete2) {
                                break;
                            }
                        }
                        column++;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or indexing failure, such as a row shorter than the head list,
                    // counts the table as not filled.
                    isComplete2 = false;
                }

                // Hidden, optional or read-only fields are complete whatever their content; e.g. a
                // shown, mandatory, editable field with isComplete2 false gives false, so
                // isInComplete returns true.
                isComplete = !show || !required || !edit || isComplete2;
                break;
            case "Checklist":
                boolean check = false;
                try {
                    ArrayList<CustomFieldCheckListItem> itemList;
                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        itemList = new Gson().fromJson(getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                        }.getType());
                    } else {
                        itemList = new Gson().fromJson(data != null ? data.toString() : "", new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                        }.getType());
                    }

                    // One checked item is enough; a parse failure leaves check false.
                    for (CustomFieldCheckListItem item : itemList) {
                        if (item.getCheck()) {
                            check = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isComplete = !show || !required || !edit || check;
                break;
            default:
                // Each flag is true when that source is empty, so the field is complete when any
                // of data, fleet_data or updatedValue has text; e.g. data "", fleet_data null and
                // updatedValue "5" make data3 false and the field complete.
                boolean data1 = Utils.assign(data != null ? data.toString() : "").isEmpty(),
                        data2 = Utils.assign(getFleet_data()).isEmpty(),
                        data3 = Utils.assign(updatedValue).isEmpty();

                isComplete = !show || !required || !edit || !data1 || !data2 || !data3;
                break;
        }

        // Inverted because the method reports incompleteness.
        return !isComplete;
    }

    @Override
    public String toString() {
        return "label: " + label + ", value: " + value + ", required: " + required + ", data_type: " + data_type + ", data: " + data + ", fleet_data: " + fleet_data
                + ", app_side: " + app_side + ", dropdown: " + (dropdown == null ? null : dropdown.toString()) + ", updatedValue: " + updatedValue + ", needsUpdate: "
                + needsUpdate;
    }

    public int getApp_side() {
        return Utils.toInt(app_side);
    }

    public void setAppSide(String app_side) {
        this.app_side = app_side;
    }

    public ArrayList<Caption> getCaption() {
        return caption;
    }

    public int getAttribute() {
        return attribute;
    }

    public void setReadableFromProfile(boolean isReadableFromProfile) {
        this.isReadableFromProfile = isReadableFromProfile;
    }
}
