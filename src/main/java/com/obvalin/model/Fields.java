/*
 * Groups the pieces of a form: custom fields, app optional fields, reference image URLs, an
 * optional Extras block and a rating-comment switch. The whole group moves through a Parcel, with
 * each custom field written by its own writeToParcel. The Parcel constructor reads the five
 * members in the order writeToParcel writes them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Fields implements Parcelable {

    public static final Creator<Fields> CREATOR = new Creator<Fields>() {
        @Override
        public Fields createFromParcel(Parcel in) {
            return new Fields(in);
        }

        @Override
        public Fields[] newArray(int size) {
            return new Fields[size];
        }
    };

    private ArrayList<CustomField> custom_field;
    private ArrayList<AppOptionalField> app_optional_fields;
    private ArrayList<String> ref_images;
    private Extras extras;
    /**
     * Stays 0 when a parsed source omits it; get_is_rating_comment_enabled returns the raw int.
     */
    private int is_rating_comment_enabled = 0;

    protected Fields(Parcel in) {
        // createTypedArrayList builds a new list, unlike readTypedList, which fills an existing
        // one.
        custom_field = in.createTypedArrayList(CustomField.CREATOR);
        app_optional_fields = in.createTypedArrayList(AppOptionalField.CREATOR);
        ref_images = in.createStringArrayList();
        // Extras may be null; hasExtras reports which, and writeParcelable writes a null marker in
        // that case.
        extras = in.readParcelable(Extras.class.getClassLoader());
        is_rating_comment_enabled = in.readInt();
    }

    public ArrayList<String> getRef_images() {
        return ref_images;
    }

    public ArrayList<AppOptionalField> getApp_optional_fields() {
        return app_optional_fields;
    }

    public ArrayList<CustomField> getCustom_field() {
        return custom_field;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public boolean hasExtras() {
        return extras != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(custom_field);
        dest.writeTypedList(app_optional_fields);
        dest.writeStringList(ref_images);
        dest.writeParcelable(extras, flags);
        dest.writeInt(is_rating_comment_enabled);
    }

    public int get_is_rating_comment_enabled() {
        return is_rating_comment_enabled;
    }
}
