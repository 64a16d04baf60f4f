/*
 * Template name and selection flag. The flag is kept as text and parsed to an int when read, so it
 * travels through the parcel as a string.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

public class Template implements Parcelable {

    private String templateName,isSelected;

    public String getTemplateName() {
        return templateName;
    }

    protected Template(Parcel in) {
        templateName = in.readString();
        isSelected = in.readString();
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    /**
     * A null flag reads as 0; otherwise the text is parsed, for example "1" gives 1.
     */
    public Integer getIsSelected() {
        return isSelected == null ? 0 : Utils.toInt(isSelected);
    }

    /**
     * String.valueOf turns 1 into "1", but a null argument stores the text "null" rather than
     * null, so the getter's null branch does not apply to it.
     */
    public void setIsSelected(Integer isSelected) {
        this.isSelected = String.valueOf(isSelected);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(templateName);
        parcel.writeString(isSelected);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
