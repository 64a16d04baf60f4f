/*
 * Represents one dropdown option as an id and a display value, parcelled as two strings that the
 * Parcel constructor reads back in the order writeToParcel writes them; CustomField carries a list
 * of these.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomFieldDropDownItem implements Parcelable {

    public static final Parcelable.Creator<CustomFieldDropDownItem> CREATOR = new Parcelable.Creator<CustomFieldDropDownItem>() {
        @Override
        public CustomFieldDropDownItem createFromParcel(Parcel in) {
            return new CustomFieldDropDownItem(in);
        }

        @Override
        public CustomFieldDropDownItem[] newArray(int size) {
            return new CustomFieldDropDownItem[size];
        }
    };
    private String id;
    private String value;

    /**
     * Only id and value are stored; getValue exposes the value, and id has no getter here.
     */
    protected CustomFieldDropDownItem(Parcel in) {
        id = in.readString();
        value = in.readString();
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
    }
}
