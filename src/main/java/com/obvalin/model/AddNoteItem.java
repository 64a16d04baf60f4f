/*
 * A text note in task history that converts to and from TaskHistory. A new note takes the current
 * position from LocationUtils and today's date split into date and time, and starts not uploaded
 * with the information "Uploading...". A note built from a TaskHistory is marked uploaded and
 * formats its local creation time as yyyy-MM-dd plus hh:mm aa. toTaskHistory parses date and time
 * with that same pattern and stores the result through convertToUTC with the type text_added.
 * Parcelling writes nine fields in the order the Parcel constructor reads them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.location.LocationUtils;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class AddNoteItem implements Parcelable {

	private String 		note;
	private String 		id, date, time;
	private double 		latitude, longitude;
	private boolean 	isInEditMode;
	public DateUtils 	dateUtils = DateUtils.getInstance();
	private boolean 	isUploaded;
	private String 		information;
	private boolean 	isAnimate;
	
	
	public AddNoteItem(String note) {
		this.note = note;
		latitude = LocationUtils.LATITUDE;
		longitude = LocationUtils.LONGITUDE;
		isAnimate = true;
		// The first token becomes date, and time joins the second with the lowercased third. Fewer
		// than three tokens throw ArrayIndexOutOfBoundsException.
		String[] arr = dateUtils.getTodaysDate().split(" ");
		date = arr[0];
		time = arr[1]+" "+arr[2].toLowerCase();
		isInEditMode = false;
		isUploaded = false;
		information = "Uploading...";
		
	}
	
	public TaskHistory toTaskHistory() {
		TaskHistory taskHistory = new TaskHistory();
		taskHistory.setId(id);
		taskHistory.setLatitude(String.valueOf(latitude));
		taskHistory.setLongitude(String.valueOf(longitude));
		taskHistory.setDescription(note);
		// Assumes date is in yyyy-MM-dd form, which the TaskHistory constructor's output pattern
		// produces. For a new note it depends on what getTodaysDate returns.
		String dateTime = dateUtils.parseDateAs(date + " " + time, "yyyy-MM-dd hh:mm aa","yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		taskHistory.setCreation_datetime(dateUtils.convertToUTC(dateTime));
		taskHistory.setType("text_added");
		Log.e("history created", taskHistory.getCreation_datetime() + "");
		return taskHistory;
	}
	
	/**
	 * isAnimate is not parceled, so an unparceled note has it false.
	 */
	protected AddNoteItem(Parcel in) {
		this.id 		= in.readString();
		this.note 		= in.readString();
		this.date 		= in.readString();
		this.time 		= in.readString();
		this.latitude 	= in.readDouble();
		this.longitude 	= in.readDouble();
		this.information = in.readString();
		this.isInEditMode = in.readByte() == 1;
		this.isUploaded = in.readByte() ==1;
	}
	
	public AddNoteItem(TaskHistory taskHistory){
		this.id = taskHistory.getId();
		this.latitude =  Utils.toDouble(taskHistory.getLatitude());
		this.longitude =  Utils.toDouble(taskHistory.getLongitude());
		this.note = Utils.assign(taskHistory.getDescription());
		String dateTime = dateUtils.convertToLocal(taskHistory.getCreation_datetime());
		// The quoted T in the output pattern splits the formatted value into a yyyy-MM-dd date and
		// an hh:mm aa time, matching what toTaskHistory parses.
		String[] arr = dateUtils.parseDateAs(dateTime,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'hh:mm aa").split("T");
		this.date = arr[0];
		this.time = arr[1];
		isInEditMode=false;
		// Notes from history count as already uploaded. information stays null here.
		isUploaded =true;
	}
	
	public void setInformation(String information){
	    this.information = information;
	  }
	  
	public void setUploaded(boolean uploaded) {
		isUploaded = uploaded;
	}
	
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public static final Parcelable.Creator<AddNoteItem> CREATOR = new Parcelable.Creator<AddNoteItem>() {
        public AddNoteItem createFromParcel(Parcel source) {
            return new AddNoteItem(source);
        }
        public AddNoteItem[] newArray(int size) {
            return new AddNoteItem[size];
        }
    };
 

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(id);
    	dest.writeString(note);
    	dest.writeString(date);
    	dest.writeString(time);
    	dest.writeDouble(latitude);
    	dest.writeDouble(longitude);
    	dest.writeString(information);
    	// Each boolean is written as one byte, 1 for true, and read back by comparing it to 1.
    	dest.writeByte((byte) (isInEditMode ? 1 : 0));
    	dest.writeByte((byte) (isUploaded? 1 :0));
	}
	
}
