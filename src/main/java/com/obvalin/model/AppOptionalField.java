package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

/**
 * A task option switched on or off by the admin (notes, images, signature, accept, arrived...),
 * read from a task's fields.app_optional_fields.
 */
public class AppOptionalField implements Parcelable {

    public static final Creator<AppOptionalField> CREATOR = new Creator<AppOptionalField>() {
        @Override
        public AppOptionalField createFromParcel(Parcel in) {
            return new AppOptionalField(in);
        }

        @Override
        public AppOptionalField[] newArray(int size) {
            return new AppOptionalField[size];
        }
    };

    private String label;
    private String value;
    private String required;

    protected AppOptionalField(Parcel in) {
        label = in.readString();
        value = in.readString();
        required = in.readString();
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * An option is shown (switched on) when its value is 1.
     */
    public boolean isShow() {
        return Utils.toInt(value) == 1;
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(required);
    }
}
