/*
 * An image entry in task history that holds an id, an image reference, a caption, a position and a
 * status event. A new item starts at NONE. setImage records the image, switches the event to
 * UPLOADING and stamps the current position from LocationUtils. An item built from a TaskHistory
 * starts at LOADING, reads the image from description and the caption from extra_fields, and
 * toTaskHistory maps the same fields back with the type image_added. The Parcel order is id,
 * image, caption, latitude, longitude, event.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;
import com.obvalin.location.LocationUtils;
import com.obvalin.utility.Utils;

public class AddImageItem implements Parcelable {

    private String id;
    private double latitude, longitude;
    private Constants.ActionEvent event;
    private String image;
    private String caption;

    public AddImageItem() {
        event = Constants.ActionEvent.NONE;
    }

    public AddImageItem(TaskHistory taskHistory) {
        id = taskHistory.getId();
        image = Utils.assign(taskHistory.getDescription());
        latitude = Utils.toDouble(taskHistory.getLatitude());
        longitude = Utils.toDouble(taskHistory.getLongitude());
        caption  = taskHistory.getExtra_fields();
        event = Constants.ActionEvent.LOADING;
    }

    protected AddImageItem(Parcel in) {
        this.id = in.readString();
        this.image = in.readString();
        this.caption = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.event = (Constants.ActionEvent) in.readSerializable();
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }

    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(this.id);
        taskHistory.setType("image_added");
        taskHistory.setDescription(image);
        taskHistory.setLatitude(String.valueOf(latitude));
        taskHistory.setLongitude(String.valueOf(longitude));
        taskHistory.setExtra_fields(caption);
        return taskHistory;
    }

    public String getId() {
        // Returns "" for a null id, so callers can concatenate or compare without a null check.
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    /**
     * The position is stamped here rather than in the constructor, so it records where the image
     * was set.
     */
    public void setImage(String image) {
        this.image = image;
        this.event = Constants.ActionEvent.UPLOADING;
        this.latitude = LocationUtils.LATITUDE;
        this.longitude = LocationUtils.LONGITUDE;
    }

    public static final Parcelable.Creator<AddImageItem> CREATOR = new Parcelable.Creator<AddImageItem>() {
        public AddImageItem createFromParcel(Parcel source) {
            return new AddImageItem(source);
        }

        public AddImageItem[] newArray(int size) {
            return new AddImageItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(image);
        dest.writeString(caption);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The event is serialized last, and the Parcel constructor casts it back to ActionEvent.
        dest.writeSerializable(event);
    }

    public void setCaptions(String captions) {
        this.caption = captions;
    }


    /**
     * Passes the caption through Utils.assign, unlike getImage, which returns the raw value.
     */
    public String getCaption() {
        return Utils.assign(caption);
    }

}
