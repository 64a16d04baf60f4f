/*
 * Shows a fixed 96-row column of quarter-hour times across one day, each row labelled in 12-hour
 * form by DateUtils; it holds no data, so the rows depend only on their position.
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

import java.text.SimpleDateFormat;

public class HourViewAdapterForEdit extends RecyclerView.Adapter<HourViewAdapterForEdit.ViewHolder> {
    private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm\na");
    private Activity activity;


    public HourViewAdapterForEdit(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View taskView = inflater.inflate(R.layout.hour_view_item_edit, parent, false);

        ViewHolder viewHolder = new ViewHolder(taskView);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.tvTime.setText(interpretTime(position));
    }

    /**
     * Each position adds 15 minutes, and the total is split into hours and leftover minutes. For
     * example, position 37 gives 555 minutes, which is 9 hours and 15 minutes. The last position,
     * 95, gives 1425 minutes, which is 23 hours and 45 minutes.
     */
    private String interpretTime(int position) {
        // one row per 15 minutes
        int minutes = 15;
        int hours_minus_minutes = minutes * position;
        int minutes_remainder = hours_minus_minutes % 60;
        int hours_total = hours_minus_minutes / 60;

        return DateUtils.getInstance().getTimeIn12Hours(hours_total, minutes_remainder);
    }


    @Override
    public int getItemCount() {

        // With 96 rows the column stops at 23:45, one quarter-hour short of the next day, so the
        // hour passed on stays between 0 and 23.
        return 24 * 4;//96 size with a gap of 15mins each
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        }
    }

}
