/*
 * Shows a list of tag strings as checkboxes and keeps which positions are checked in a
 * SparseBooleanArray rather than in the views. Binding reads the stored state for each position,
 * and each checkbox's click listener writes it back. The tag list is held by reference and not
 * changed here.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;

import java.util.ArrayList;

/**
 * <h1>TagsListViewAdapter</h1>
 * <p>This adapter shows the tags as checklist items.</p>
 */

public class TagListViewAdapter extends RecyclerView.Adapter<TagListViewAdapter.ViewHolder> {

    private ArrayList<String> tagsList;
    private VerificationActivity activity;
    /**
     * Positions never clicked read as false, the default of SparseBooleanArray.get. Entries are
     * keyed by position, so they do not follow a tag if the list is reordered.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    /**
     * The Constructor.
     *
     * @param activity the activity
     * @param tagsList the tags list
     */
    public TagListViewAdapter(Activity activity, ArrayList<String> tagsList) {
        this.tagsList = tagsList;
        // The activity must be a VerificationActivity or the cast throws.
        this.activity = (VerificationActivity) activity;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatCheckBox cbCheckListItem;

        public ViewHolder(View itemView) {
            super(itemView);
            cbCheckListItem = (AppCompatCheckBox) itemView.findViewById(R.id.cbCheckListItem);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.layout_checklist_item, null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.cbCheckListItem.setText(tagsList.get(position));
        // setChecked does not fire the click listener, so rebinding never writes back into
        // checkedItems.
        holder.cbCheckListItem.setChecked(checkedItems.get(position));
        // A listener is attached on every bind. It records the checkbox state by position so
        // that it is kept across recycling.
        holder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so the state is
                // stored under the row's current index.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    checkedItems.put(pos, ((AppCompatCheckBox) v).isChecked());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tagsList.size();
    }
}
