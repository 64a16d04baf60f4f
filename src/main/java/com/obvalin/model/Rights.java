/*
 * Parcelable pair of a right's integer type code and its text.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rights implements Parcelable {

    private String right_text;
    private int right_type;

    /**
     * Reads the int before the string, mirroring writeToParcel; the two must stay in the same
     * order.
     */
    protected Rights(Parcel in) {
        right_type = in.readInt();
        right_text = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(right_type);
        dest.writeString(right_text);
    }

    public int describeContents() {
        return 0;
    }

    public int getRightType() {
        return right_type;
    }

    public String getRightText() {
        return right_text;
    }

    public static final Creator<Rights> CREATOR = new Creator<Rights>() {
        @Override
        public Rights createFromParcel(Parcel in) {
            return new Rights(in);
        }

        @Override
        public Rights[] newArray(int size) {
            return new Rights[size];
        }
    };
}
