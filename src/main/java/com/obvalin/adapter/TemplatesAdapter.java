/*
 * Shows template strings as a picker: tapping a row returns that string to the calling activity as
 * "selected_template" with RESULT_OK and finishes the host activity. The list is the caller's own
 * object, not a copy.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<String> templatesArray;

    public TemplatesAdapter(Activity mActivity, ArrayList<String> templatesArray) {
        this.templatesArray = templatesArray;
        this.activity = mActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.template_item_create_task, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the holder's current adapter position, which is the same value the click handler
        // uses later.
        holder.tvTemplate.setText(templatesArray.get(holder.getAdapterPosition()));

        holder.rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION occurs while the row is being removed or awaits layout; the tap is
                // ignored so the list is never indexed with -1.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Intent intent = new Intent();
                Bundle extras = new Bundle();

                String selectedTemplateFullAddress = templatesArray.get(holder.getAdapterPosition());

                extras.putString("selected_template", selectedTemplateFullAddress);

                intent.putExtras(extras);
                // The result is set before finish so the caller's onActivityResult receives the
                // chosen template.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                Utils.hideSoftKeyboard(activity, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return templatesArray.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTemplate;
        private final RelativeLayout rlParent;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTemplate = (TextView) itemView.findViewById(R.id.tvTemplate);
            rlParent = (RelativeLayout) itemView.findViewById(R.id.rlParent);

        }

    }
}
