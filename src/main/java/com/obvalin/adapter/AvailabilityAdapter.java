/*
 * Fills a grid of availability cells, each showing up to four status circles coloured from its
 * sub-entries' availability codes. A tap opens EditAvailability for the matching Day, but only
 * when the hosting AvailabilityNew activity reports the data as editable. updateList swaps in a
 * new list and redraws every cell.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvalin.R;
import com.obvalin.activities.AvailabilityNew;
import com.obvalin.activities.EditAvailability;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.Day;
import com.obvalin.utility.Transition;

import java.io.Serializable;
import java.util.ArrayList;

public class AvailabilityAdapter extends RecyclerView.Adapter<AvailabilityAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<AvailabilityCustomData> availabilityList;

    public AvailabilityAdapter(Activity activity, ArrayList<AvailabilityCustomData> list) {
        this.activity = activity;
        this.availabilityList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.availability_item, parent, false);
        // Every cell is given a minimum width of 600 pixels.
        view.setMinimumWidth(600);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        View circles = null;
        ArrayList<AvailabilityCustomData> small = availabilityList.get(position).getAvailabilityCustomDatas();
        View[] allCircles = {holder.vStatus, holder.vStatus2, holder.vStatus3, holder.vStatus4};
        for (int i = 0; i < allCircles.length; i++)
            allCircles[i].setBackgroundDrawable(holder.defaultBackgrounds[i]);
        for (int i = 0; i < small.size(); i++)
        {
            // The sub-entry index chooses the circle: 0 to vStatus, then 1 to 3 to vStatus2 to
            // vStatus4.
            switch (i)
            {
                case 0:
                    circles = holder.vStatus;
                    break;
                case 1:
                    circles = holder.vStatus2;
                    break;
                case 2:
                    circles = holder.vStatus3;
                    break;
                case 3:
                    circles = holder.vStatus4;
                    break;
                default:
                    break;
            }
            // Converts the stored code to an AvailableStatus; statuses other than the three listed
            // leave the circle at its default background.
            Constants.AvailableStatus availableStatus = Constants.AvailableStatus.getStatusByCode(small.get(i).getAvailableStatus());
            switch (availableStatus)
            {
                case AVAILABLE:
                    circles.setBackgroundResource(R.drawable.available_oval);
                    break;
                case UNAVAILABLE:
                    circles.setBackgroundResource(R.drawable.unavailable_oval);
                    break;
                case BUSY:
                    circles.setBackgroundResource(R.drawable.busy_oval);
                    break;
                default:
                    break;
            }
        }
        holder.llParent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast requires the host activity to be AvailabilityNew; any other activity
                // throws ClassCastException on tap.
                AvailabilityNew availabilityNew = (AvailabilityNew) activity;
                if (availabilityNew.getAvailabilityData().isEdit())
                {
                    AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                    Bundle b = new Bundle();
                    // Both branches give position modulo NO_OF_DAYS. With NO_OF_DAYS = 7, position
                    // 3 stays 3 and position 9 maps to day 2, so cells repeat the same days.
                    int pos = position < availabilityNew.NO_OF_DAYS ? position : position % availabilityNew.NO_OF_DAYS;
                    b.putSerializable(Day.class.getName(), (Serializable) availabilityNew.getAvailabilityData().getDays().get(pos));
                    // Request code 528 returns the edit result to the host activity's
                    // onActivityResult.
                    Transition.transitForResult(activity, EditAvailability.class, 528, b);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return availabilityList.size();
    }

    public void updateList(ArrayList<AvailabilityCustomData> list) {
        this.availabilityList = list;
        // notifyDataSetChanged rebinds every cell, because the new list may differ in length and
        // content.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout llParent;
        /**
         * The four circles are filled in sub-entry order by onBindViewHolder.
         */
        View vStatus, vStatus2, vStatus3, vStatus4;
        private Drawable[] defaultBackgrounds;

        public ViewHolder(View view)
        {
            super(view);
            llParent = view.findViewById(R.id.llParent);
            vStatus = view.findViewById(R.id.vStatus);
            vStatus4 = view.findViewById(R.id.vStatus4);
            vStatus2 = view.findViewById(R.id.vStatus2);
            vStatus3 = view.findViewById(R.id.vStatus3);
            defaultBackgrounds = new Drawable[]{vStatus.getBackground(), vStatus2.getBackground(), vStatus3.getBackground(), vStatus4.getBackground()};
        }
    }


}
