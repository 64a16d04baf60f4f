/*
 * A Parcelable pair of strings that can travel in Intents or Bundles. Its only constructor reads a
 * Parcel, so its values come from one.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A web page the admin adds to the side menu: its title and address.
 */
public class DynamicMenuOptions implements Parcelable {

    public static final Creator<DynamicMenuOptions> CREATOR = new Creator<DynamicMenuOptions>() {
        @Override
        public DynamicMenuOptions createFromParcel(Parcel in) {
            return new DynamicMenuOptions(in);
        }

        @Override
        public DynamicMenuOptions[] newArray(int size) {
            return new DynamicMenuOptions[size];
        }
    };

    /**
     * Either field can be null: writeString and readString carry a null through the parcel
     * unchanged.
     */
    private String name;
    private String url;

    /**
     * Reads name and then url, the order writeToParcel writes them, so swapping either side alone
     * would swap the two values.
     */
    protected DynamicMenuOptions(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }
}
