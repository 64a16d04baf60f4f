/*
 * Shows one row per formula field, with its display name as the label and its sum as the value.
 * The adapter keeps the caller's list reference without copying it, so changes the caller makes
 * appear only after a notify call, which this class never makes itself.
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
import com.obvalin.model.FormulaField;

import java.util.ArrayList;

public class JobEarningReportAdapter extends
        RecyclerView.Adapter<JobEarningReportAdapter.ViewHolder> {
    private Activity activity;
    /**
     * This is the caller's own list rather than a copy, and it may be null.
     */
    private ArrayList<FormulaField> formulaFieldList;

    public JobEarningReportAdapter(Activity activity, ArrayList<FormulaField> formulaFieldList) {
        super();
        this.activity=activity;
        this.formulaFieldList=formulaFieldList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentView = inflater.inflate(R.layout.layout_job_earning_report_item, parent, false);
        return new ViewHolder(currentView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FormulaField formulaField=formulaFieldList.get(position);
        holder.tvLabel.setText(formulaField.getDisplay_name());
        holder.tvValue.setText(formulaField.getSum());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be built before the data exists, and
        // onBindViewHolder is never reached while the list is null.
        if (formulaFieldList!=null){
            return formulaFieldList.size();
        }else{
            return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvLabel;
        private final TextView tvValue;

        public ViewHolder(View itemView) {
            super(itemView);
            tvLabel= (TextView) itemView.findViewById(R.id.tvLabel);
            tvValue= (TextView) itemView.findViewById(R.id.tvValue);
        }
    }
}
