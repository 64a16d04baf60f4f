/*
 * Represents one checklist entry with an id, a display value and a check flag stored as text. The
 * three strings travel through a Parcel in the same order both ways. CustomField parses lists of
 * these from JSON to see whether any entry is checked.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomFieldCheckListItem implements Parcelable {

    private String id;
    private String value;
    private String check;

    public CustomFieldCheckListItem(Parcel in) {
        id = in.readString();
        value = in.readString();
        check = in.readString();
    }

    public static final Creator<CustomFieldCheckListItem> CREATOR = new Creator<CustomFieldCheckListItem>() {
        @Override
        public CustomFieldCheckListItem createFromParcel(Parcel in) {
            return new CustomFieldCheckListItem(in);
        }

        @Override
        public CustomFieldCheckListItem[] newArray(int size) {
            return new CustomFieldCheckListItem[size];
        }
    };

    public String getValue() {
        return value;
    }

    public boolean getCheck() {
        // Case-insensitive, so "TRUE" and "true" both count as checked; null or any other text,
        // including "1", counts as unchecked.
        return "true".equalsIgnoreCase(check);
    }

    public void setCheck(String check) {
        this.check = check;
    }

    @Override
    public String toString() {
        return "id: " + id + ", value: " + value + ", check: " + check;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
        dest.writeString(check);
    }
}
