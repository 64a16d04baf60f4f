/*
 * Shows one row per CustomField, displaying only its display name. The list is the caller's own
 * object, so changes to it reach the screen only after the caller notifies the adapter.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.model.CustomField;

import java.util.ArrayList;

public class VerificationDocumentsAdapter extends RecyclerView.Adapter<VerificationDocumentsAdapter.ViewHolder> {

    private final String TAG = getClass().getSimpleName();
    private Activity activity;
    ArrayList<CustomField> customFields;

    public VerificationDocumentsAdapter(Activity activity,ArrayList<CustomField> customFields) {
        this.activity=activity;
        this.customFields=customFields;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.verification_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Row i shows the display name of field i and nothing else, so no per-row state needs
        // resetting when holders are reused.
        viewHolder.tvVerificationItem.setText(customFields.get(i).getDisplayName());
    }

    @Override
    public int getItemCount() {
        return customFields.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvVerificationItem;

        public ViewHolder(View itemView) {
            super(itemView);
            tvVerificationItem=(TextView) itemView.findViewById(R.id.tvVerificationItem);
        }
    }
}
