/*
 * A Parcelable holder for eight string fields of an acknowledged image record, so the record can
 * be passed between Android components. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them. Adding or reordering a field means changing both together, or
 * values land in the wrong fields.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AcknowledgedImage implements Parcelable {

    private String creation_datetime;
    private String image;
    private String jobs_image_id;
    private String longitude;
    private String latitude;
    private String datetime;
    private String notes;
    private String acknowledge_type;

    public AcknowledgedImage(Parcel in) {
        this.creation_datetime = in.readString();
        this.image = in.readString();
        this.jobs_image_id = in.readString();
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.datetime = in.readString();
        this.notes = in.readString();
        this.acknowledge_type = in.readString();
    }

    /**
     * The platform calls this to rebuild an instance from a Parcel and to allocate typed arrays of
     * AcknowledgedImage.
     */
    public static Parcelable.Creator<AcknowledgedImage> CREATOR = new Creator<AcknowledgedImage>() {
        public AcknowledgedImage createFromParcel(Parcel source) {
            return new AcknowledgedImage(source);
        }

        public AcknowledgedImage[] newArray(int size) {
            return new AcknowledgedImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(creation_datetime);
        dest.writeString(image);
        dest.writeString(jobs_image_id);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(datetime);
        dest.writeString(notes);
        dest.writeString(acknowledge_type);
    }
}
