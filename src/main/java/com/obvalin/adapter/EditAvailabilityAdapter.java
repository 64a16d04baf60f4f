/*
 * Shows one day's time slots as tappable tiles, each drawn from its availability status. A tap
 * flips a tile between a status and its selected counterpart, then redraws all rows. After each
 * flip the working slots are compared with the Day stored in preferences under
 * "current_day_slots", and EditAvailability is told to show its reset and save controls only while
 * they differ.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvalin.R;
import com.obvalin.activities.EditAvailability;
import com.obvalin.appdata.Constants;
import com.obvalin.model.availability.Day;
import com.obvalin.model.availability.Slot;
import com.obvalin.utility.Prefs;

import java.util.ArrayList;
import java.util.List;

public class EditAvailabilityAdapter extends RecyclerView.Adapter<EditAvailabilityAdapter.ViewHolder> {

    private EditAvailability activity;
    private List<Slot> slots;
    /**
     * The baseline Day used by compare(). It is read from preferences here and again in
     * updateDay().
     */
    private Day day;

    /**
     * The list is copied, but the Slot objects inside it are shared. Status changes from taps are
     * therefore also visible to whoever passed the slots in.
     */
    public EditAvailabilityAdapter(EditAvailability activity, ArrayList<Slot> slots) {
        this.activity = activity;
        this.slots = new ArrayList<>();
        this.slots.addAll(slots);
        day = Prefs.with(activity).getObject("current_day_slots", Day.class);

    }

    public void reset(ArrayList<Slot> slots) {
        this.slots.clear();
        this.slots.addAll(slots);
        notifyDataSetChanged();
    }

    /**
     * Replaces the slots without notifyDataSetChanged, so the tiles on screen keep their old look
     * until something else redraws them.
     */
    public void resetOnError(ArrayList<Slot> slots){
        this.slots.clear();
        this.slots.addAll(slots);
    }

    /**
     * Re-reads the saved Day so that later compare() calls measure against the new baseline rather
     * than the one loaded in the constructor.
     */
    public void updateDay(){
        this.day = Prefs.with(activity).getObject("current_day_slots", Day.class);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_availability_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Slot slot = slots.get(position);
        // The status code picks both the tile background and the centre image background.
        holder.rlChild.setBackgroundResource(Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus()).background);
        holder.imgLock.setBackgroundResource(Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus()).centreImageBackground);

        holder.rlChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggles are AVAILABLE↔AVAILABLE_SELECTED and
                // UNAVAILABLE↔UNAVAILABLE_SELECTED. Any other status neither redraws nor runs
                // compare(), so such tiles ignore taps.
                switch (Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus())) {
                    case AVAILABLE:
                        slot.setAvailableStatus(Constants.AvailableStatus.AVAILABLE_SELECTED.status);
                        notifyDataSetChanged();

                        compare();
                        break;
                    case UNAVAILABLE:
                        slot.setAvailableStatus(Constants.AvailableStatus.UNAVAILABLE_SELECTED.status);
                        notifyDataSetChanged();
                        compare();
                        break;
                    case AVAILABLE_SELECTED:
                        slot.setAvailableStatus(Constants.AvailableStatus.AVAILABLE.status);
                        notifyDataSetChanged();
                        compare();
                        break;
                    case UNAVAILABLE_SELECTED:
                        slot.setAvailableStatus(Constants.AvailableStatus.UNAVAILABLE.status);
                        notifyDataSetChanged();

                        compare();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Walks the baseline's slots by index and stops at the first mismatch, so the working list
     * must be at least as long as the baseline. For example, a baseline of [AVAILABLE,
     * UNAVAILABLE] against a working list of [AVAILABLE_SELECTED, UNAVAILABLE] differs at index 0,
     * so the controls show. Tapping that tile again restores equality and hides them.
     */
    public void compare() {
        Boolean isEqual = true;
        for (int i = 0; i < day.getSlots().size(); i++) {
            if (day.getSlots().get(i).getAvailableStatus() != slots.get(i).getAvailableStatus()){
                isEqual = false;
                break;
            }
        }
        activity.setResetSaveVisibility(!isEqual);
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rlChild;
        private ImageView imgLock;

        public ViewHolder(View itemView) {
            super(itemView);
            rlChild = (RelativeLayout) itemView.findViewById(R.id.rlChild);
            imgLock = (ImageView) itemView.findViewById(R.id.imgLock);

        }
    }
}
