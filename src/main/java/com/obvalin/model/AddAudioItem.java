/*
 * A Parcelable audio entry that holds an id, an audio reference and an upload status event. A new
 * item starts at NONE, and setting the audio switches it to UPLOADING. The two strings are
 * parceled first and the enum last through writeSerializable, in the same order the Parcel
 * constructor reads them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;

public class AddAudioItem implements Parcelable {
	
	private String 		id;
	private Constants.ActionEvent event;
	private String audio;

	public AddAudioItem() {
		event = Constants.ActionEvent.NONE;
	}

	protected AddAudioItem(Parcel in) {
		this.id 		= in.readString();
		this.audio 	= in.readString();
		this.event 		= (Constants.ActionEvent) in.readSerializable();
	}
	
	public Constants.ActionEvent getEvent() {
		return event;
	}
	
	public void setEvent(Constants.ActionEvent event) {
		this.event = event;
	}
	
	public String getaudio() {
		return audio;
	}
	
	/**
	 * Setting the audio also marks the item as UPLOADING, so call setEvent afterwards to record
	 * any later status.
	 */
	public void setaudio(String audio) {
		this.audio = audio;
		this.event = Constants.ActionEvent.UPLOADING;
	}

	public static final Parcelable.Creator<AddAudioItem> CREATOR = new Parcelable.Creator<AddAudioItem>() {
        public AddAudioItem createFromParcel(Parcel source) {
            return new AddAudioItem(source);
        }
        public AddAudioItem[] newArray(int size) {
            return new AddAudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	
    	dest.writeString(id);
    	dest.writeString(audio);
    	dest.writeSerializable(event);
    }
}
