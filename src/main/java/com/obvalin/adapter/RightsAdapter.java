/*
 * Binds each Rights item's text to a row. On a tap it casts the hosting activity to OnItemListener
 * and passes it the item's right type, so the activity must implement that interface or the first
 * tap throws ClassCastException.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.model.Rights;

import java.util.List;

/**
 * Lists the fleet rights the agent may request. Tapping one passes its right type to the hosting
 * screen.
 */
public class RightsAdapter extends RecyclerView.Adapter<RightsAdapter.ViewHolder> {
    private final Activity activity;
    private final List<Rights> rightsList;

    public RightsAdapter(Activity activity, List<Rights> rightsList) {
        this.activity = activity;
        this.rightsList = rightsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rights_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Final so the click listener sends the right type of the item bound here; a recycled row
        // gets a new listener on its next bind.
        final Rights rights = rightsList.get(position);
        viewHolder.tvRight.setText(rights.getRightText());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnItemListener) activity).onFleetRightSelected(rights.getRightType());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows and never asks to bind
        // one.
        return rightsList == null ? 0 : rightsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvRight;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRight = (TextView) itemView.findViewById(R.id.tvRight);
        }
    }

    /**
     * Implemented by the hosting activity; value is the tapped item's getRightType().
     */
    public interface OnItemListener {
        void onFleetRightSelected(int value);
    }
}
