/*
 * Lists fleet history entries, one per date, each showing the formatted date and its total task
 * count. The first row gets a coloured "today" tag when its date is today. Each row's click
 * handler is set once, when its holder is created. A click passes the entry's raw date to the
 * OnDateClickListener when the count is above zero, and otherwise shows a "nothing found"
 * snackbar.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.databinding.LayoutFleetHistoryBinding;
import com.obvalin.model.FleetHistoryData;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class FleetHistoryAdapter extends RecyclerView.Adapter<FleetHistoryAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<FleetHistoryData> historyDatas = new ArrayList<>();
    private OnDateClickListener listener;
    private static final String TAG = "FleetHistoryAdapter";

    /**
     * Swaps in the caller's list by reference, not as a copy, and then redraws every row.
     */
    public void updateData(ArrayList<FleetHistoryData> historyDatas) {
        this.historyDatas = historyDatas;
        notifyDataSetChanged();
    }

    public FleetHistoryAdapter(Activity activity, ArrayList<FleetHistoryData> fleetHistoryDatas, OnDateClickListener listener) {
        this.activity = activity;
        this.historyDatas = fleetHistoryDatas;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fleet_history,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only position 0 is tested for today. Its raw date string is parsed to a Date, and the
        // millisecond value is checked with the platform's isToday.
        if (position == 0 && android.text.format.DateUtils.isToday(DateUtils.getInstance().getDate(historyDatas.get(position).getDate()).getTime())) {
            holder.historyBinding.tvTimeAndType.setText(historyDatas.get(position).getFormattedDate());
            holder.historyBinding. tvTimeAndType.append("  ");
            holder.historyBinding.tvTimeAndType.append(getColoredString(activity.getString(R.string.today), ContextCompat.getColor(activity, R.color.status_successful)));
        } else {
            holder.historyBinding.tvTimeAndType.setText(historyDatas.get(position).getFormattedDate());
        }

        // Shows the localised "total task" label followed by the count string exactly as stored.
        holder. historyBinding.tvAddress.setText(activity.getString(R.string.total_task)+": "+historyDatas.get(position).getTotalTasks());

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return historyDatas == null ? 0 : historyDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LayoutFleetHistoryBinding historyBinding;
        public ViewHolder(View itemView) {
            super(itemView);
            historyBinding = DataBindingUtil.bind(itemView);
            // The listener is set once per holder and reads getAdapterPosition() at click time, so
            // it follows whichever entry the holder is bound to.
            historyBinding.rlTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION occurs when the holder's item has been removed or a layout is
                    // pending, so the click is dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    try{
                        // The count is stored as a string. A non-numeric value throws
                        // NumberFormatException, which is caught, and the click then does nothing
                        // visible.
                        if (Integer.parseInt(historyDatas.get(getAdapterPosition()).getTotalTasks()) > 0) {
                            listener.onClickItem(historyDatas.get(getAdapterPosition()).getDate());
                        } else {
                            // English builds the message from no_text, the app's name for a task,
                            // and found_text. Other languages use the single no_data_found string.
                            String message = AppManager.getInstance().isEnglishLanguage(activity) ? activity.getString(R.string.no_text) + " " + AppManager.getInstance().callTaskas(activity) + " " + activity.getString(R.string.found_text) : activity.getString(R.string.no_data_found);
                            Utils.snackBar(activity, message, 2);
                        }
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }

                }
            });

        }

    }
    /**
     * Colours the whole string with an exclusive-exclusive span, so text appended after it keeps
     * the default colour.
     */
    public Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }



    /**
     * Receives the entry's unformatted date string, not the formatted text shown in the row.
     */
    public interface OnDateClickListener {
        void onClickItem(String date);
    }
}
