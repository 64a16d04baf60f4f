/*
 * Carries an image URL with its caption text and moves both through an Android Parcel. The Parcel
 * constructor and writeToParcel handle the two strings in one fixed order, and CREATOR rebuilds
 * instances from that stream.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Caption implements Parcelable {

    /**
     * Reads image_url then caption_data, the order writeToParcel writes them; swapping either side
     * would mix up the two values.
     */
    protected Caption(Parcel in) {
        image_url = in.readString();
        caption_data = in.readString();
    }

    public static final Creator<Caption> CREATOR = new Creator<Caption>() {
        @Override
        public Caption createFromParcel(Parcel in) {
            return new Caption(in);
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };

    private String image_url;
    private String caption_data;

    public String getImage_url() {
        return image_url;
    }

    public String getCaption_data() {
        return caption_data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image_url);
        dest.writeString(caption_data);
    }
}
