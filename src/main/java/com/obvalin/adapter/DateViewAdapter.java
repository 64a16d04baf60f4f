/*
 * Lists availability dates as tappable text items. The hosting activity must be an
 * AvailabilityNew, because binding casts to it to read edit mode and its days. A tap opens
 * EditAvailability for a result, passing the Day at the same index as the tapped date, so the
 * dates list and the days list must stay in the same order.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.AvailabilityNew;
import com.obvalin.activities.EditAvailability;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.availability.DateData;
import com.obvalin.model.availability.Day;
import com.obvalin.utility.Transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class DateViewAdapter extends RecyclerView.Adapter<DateViewAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<DateData> arrayListDates;
    private Locale mLocale;

    public DateViewAdapter(Activity pActivity, ArrayList<DateData> pArrayListDates) {
        this.activity = pActivity;
        arrayListDates = pArrayListDates;
        // The locale is read once when the adapter is built.
        mLocale = Dependencies.getLocale(activity);
    }

    @Override
    public DateViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the activity, so rows use the activity's theme.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View lItem = inflater.inflate(R.layout.date_view_item, parent, false);
        return new ViewHolder(lItem);
    }

    @Override
    public void onBindViewHolder(DateViewAdapter.ViewHolder holder, int position) {
        final int lPosition = position;
        final DateData dateData = arrayListDates.get(position);
        holder.tvDate.setText(dateData.getDate());
        // Binding throws ClassCastException if the adapter was given any other kind of activity.
        final AvailabilityNew activityAvailabilityNew = (AvailabilityNew) activity;
        // Dates are clickable only in edit mode, because a disabled view does not fire its click
        // listener.
        holder.tvDate.setEnabled(activityAvailabilityNew.getAvailabilityData().isEdit());
        holder.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                Bundle lBundle = new Bundle();
                // The Day is looked up by the same index as the date and stored under Day's class
                // name as its key, so the receiving screen can read it back with that key.
                lBundle.putSerializable(Day.class.getName(), (Serializable) activityAvailabilityNew.getAvailabilityData().getDays().get(lPosition));
                Transition.transitForResult(activityAvailabilityNew, EditAvailability.class, 528, lBundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayListDates.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        }
    }
}
