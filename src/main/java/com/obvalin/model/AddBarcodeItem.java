/*
 * A barcode entry in a task's history that converts to and from TaskHistory. A new entry takes the
 * note, the current position from LocationUtils and today's date split into date and time. An
 * entry built from a TaskHistory is marked uploaded and takes its date and time from the creation
 * timestamp after convertToLocal. toTaskHistory turns date and time back into a creation time
 * through convertToUTC and sets the type barcode_added. Parcelling writes nine fields in the order
 * the Parcel constructor reads them. isAnimate and dateUtils are not parceled.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.location.LocationUtils;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class AddBarcodeItem implements Parcelable {
	
	private String note;
	private String id, date, time;
	private double latitude, longitude;
	private boolean isInEditMode;
	/**
	 * The field initializer runs for every constructor, including the Parcel one, so each instance
	 * gets dateUtils from getInstance before any constructor body uses it.
	 */
	public DateUtils dateUtils = DateUtils.getInstance();
	private boolean  isUploaded;
	private String information;
	private boolean isAnimate;

	public AddBarcodeItem(String note) {
		this.note = note;
		latitude = LocationUtils.LATITUDE;
		longitude = LocationUtils.LONGITUDE;
		isAnimate = true;
		// Expects three space-separated tokens. Date is the first, and time joins the second with
		// the lowercased third, so tokens d, t, PM give time "t pm". Fewer tokens throw
		// ArrayIndexOutOfBoundsException.
		String[] arr = dateUtils
				.getTodaysDate().split(" ");
		date = arr[0];
		time = arr[1]+" "+arr[2].toLowerCase();
		isInEditMode=false;
		isUploaded =false;
		information = "Uploading...";
	}

	public TaskHistory toTaskHistory() {
		TaskHistory taskHistory = new TaskHistory();
		taskHistory.setId(id);
		taskHistory.setLatitude(String.valueOf(latitude));
		taskHistory.setLongitude(String.valueOf(longitude));
		taskHistory.setDescription(note);
		// The stored date and time are re-parsed with the pattern matching how date was stored:
		// yyyy-MM-dd from the String constructor, or "dd MMM, yyyy" from the TaskHistory constructor.
		String sourcePattern = date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")
				? "yyyy-MM-dd hh:mm aa" : "dd MMM, yyyy hh:mm aa";
		// The parsed local time goes through convertToUTC before it is stored as the creation
		// time.
		String dateTime = dateUtils.parseDateAs(date + " " + time, sourcePattern,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		taskHistory.setCreation_datetime(dateUtils.convertToUTC(dateTime));
		taskHistory.setType("barcode_added");
		Log.e("history created", taskHistory.getCreation_datetime() + "");
		return taskHistory;
	}

	/**
	 * isAnimate is not in the Parcel, so an item rebuilt from a Parcel has it false.
	 */
	protected AddBarcodeItem(Parcel in) {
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

	public AddBarcodeItem(TaskHistory taskHistory){
		this.id = taskHistory.getId();
		this.latitude =  Utils.toDouble(taskHistory.getLatitude());
		this.longitude =  Utils.toDouble(taskHistory.getLongitude());
		this.note = Utils.assign(taskHistory.getDescription());
		String dateTime = dateUtils.convertToLocal(taskHistory.getCreation_datetime());
		// The quoted T in the output pattern separates date from time, so split gives [date,
		// time]. The date is in the "dd MMM, yyyy" form that toTaskHistory later detects as
		// non-ISO.
		String[] splitDateTime = dateUtils.parseDateAs(dateTime,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd MMM, yyyy'T'hh:mm aa").split("T");
		this.date = splitDateTime[0];
		this.time = splitDateTime[1];
		isInEditMode=false;
		// History items count as already uploaded. information stays null here, unlike in the
		// String constructor.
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

	public static final Parcelable.Creator<AddBarcodeItem> CREATOR = new Parcelable.Creator<AddBarcodeItem>() {
        public AddBarcodeItem createFromParcel(Parcel source) {
            return new AddBarcodeItem(source);
        }
        public AddBarcodeItem[] newArray(int size) {
            return new AddBarcodeItem[size];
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
