package com.obvalin.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Day cells of the home screen's month calendar: the day number, the day's pending task count,
 * and the shown date marked. Tapping a day of the month selects it on the home screen.
 */
public class CalendarAdapter extends BaseAdapter {

    private HomeActivity activity;
    private ArrayList<DateInfo> dateInfoList;

    public CalendarAdapter(HomeActivity activity, ArrayList<DateInfo> dateInfoList) {
        this.activity = activity;
        this.dateInfoList = dateInfoList;
    }

    @Override
    public int getCount() {
        return dateInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return dateInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.calendar_item, parent, false);
        }
        final DateInfo dateInfo = dateInfoList.get(position);
        DateItem dateItem = dateInfo.getDateItem();
        TextView tvDay = (TextView) view.findViewById(R.id.tvDay);
        TextView tvTaskCount = (TextView) view.findViewById(R.id.tvTaskCount);
        tvDay.setText(String.format(Locale.getDefault(), "%d", dateItem.getDay()));
        // Padding cells of the months before and after are only shown, never selected.
        if (dateInfo.isExtra()) {
            tvDay.setBackgroundResource(0);
            tvDay.setTextColor(ContextCompat.getColor(activity, R.color.action_bar_dull_color));
            tvTaskCount.setVisibility(View.INVISIBLE);
            view.setOnClickListener(null);
            view.setClickable(false);
            return view;
        }
        DateTasks dateTasks = dateInfo.getDateTasks();
        String pendingTasks = dateTasks == null ? "0" : dateTasks.getIncomplete_tasks();
        tvTaskCount.setText(pendingTasks);
        tvTaskCount.setVisibility("0".equals(pendingTasks) ? View.INVISIBLE : View.VISIBLE);
        markSelected(view, activity.isDateSelected(dateItem));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to select until the month's counts have arrived.
                if (dateInfo.getDateTasks() == null) {
                    return;
                }
                // The tapped cell is marked in place; the next refresh of the adapter marks the
                // date that is shown on the home screen again.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View cell = parent.getChildAt(i);
                    if (cell.isClickable()) {
                        markSelected(cell, cell == v);
                    }
                }
                activity.updateCalender(dateInfo.getDateTasks());
            }
        });
        return view;
    }

    private void markSelected(View cell, boolean isSelected) {
        TextView tvDay = (TextView) cell.findViewById(R.id.tvDay);
        tvDay.setBackgroundResource(isSelected ? R.drawable.black_color_oval : 0);
        tvDay.setTextColor(ContextCompat.getColor(activity, isSelected ? R.color.white : R.color.app_text_color));
    }
}
