/*
 * Side menu entry holding icon, name and type strings, passed between components as a Parcelable.
 * Only those three strings go through the parcel, and toString lists all four fields.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used as model class of side menu items
 */

public class SideMenuItem implements Parcelable {

    private String icon;
    private String name;
    private String type;
    /**
     * Not written to the parcel, so it is null in unparcelled copies and shows up only in
     * toString.
     */
    private Functionalize functionalize;

    /**
     * Reads icon, name and type in the same order that writeToParcel writes them.
     */
    protected SideMenuItem(Parcel in) {
        icon = in.readString();
        name = in.readString();
        type = in.readString();
    }

    public static final Creator<SideMenuItem> CREATOR = new Creator<SideMenuItem>() {
        @Override
        public SideMenuItem createFromParcel(Parcel in) {
            return new SideMenuItem(in);
        }

        @Override
        public SideMenuItem[] newArray(int size) {
            return new SideMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(icon);
        parcel.writeString(name);
        parcel.writeString(type);
    }

    public String toString() {
        return "ClassPojo [icon = " + icon + ", name = " + name + ", type = " + type + ", functionalize = " + functionalize + "]";
    }
}
