/*
 * Shows a fixed 24-row column with one row per hour, each row labelled with its time in 12-hour
 * form by DateUtils; it holds no data set, so it never needs a refresh.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.DateUtils;

public class HourViewAdapter extends RecyclerView.Adapter<HourViewAdapter.ViewHolder> {
    private Activity activity;

    public HourViewAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View taskView = inflater.inflate(R.layout.hour_view_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(taskView);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.tvTime.setText(interpretTime(position));
    }

    /**
     * Position times 60 minutes always leaves a remainder of 0, so the hour equals the position.
     * For example, position 13 gives 780 minutes, which becomes 13 hours and 0 minutes before it
     * is formatted.
     */
    private String interpretTime(int position) {
        // one row per hour
        int hours_minus_minutes = 60 * position;
        int minutes_remainder = hours_minus_minutes % 60;
        int hours_total = hours_minus_minutes / 60;

        return DateUtils.getInstance().getTimeIn12Hours(hours_total, minutes_remainder);
    }


    @Override
    public int getItemCount() {
        // Positions 0 to 23 give labels from hour 0 to hour 23, so the column never reaches hour
        // 24.
        return 24;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        }
    }

}
